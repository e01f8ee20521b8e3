package com.garletra.fido2.param.model;

/**
 * Base for the relying-party and user entities. Holds the shared display name and the optional
 * icon, and either may be null.
 */
public class PublicKeyCredentialEntity {

    /**
     * A human-palatable name for the entity. Its function depends on what the PublicKeyCredentialEntity represents:
     * When inherited by PublicKeyCredentialRpEntity it is a human-palatable identifier for the Relying Party, intended only for display.
     * When inherited by PublicKeyCredentialUserEntity, it is a a human-palatable name for the user account, intended only for display.
     *
     */
    public String name;

    /**
     * icon (of type USVString) optional
     */
    public String icon;

    /**
     * Creates a new entity.
     */
    public PublicKeyCredentialEntity(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    /**
     * Same state as the two-argument constructor called with nulls.
     */
    public PublicKeyCredentialEntity() {
        this.name = null;
        this.icon = null;
    }
}
