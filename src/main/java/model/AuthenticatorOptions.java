package model;

/**
 * Extra options of an authenticator configuration (AuthenticatorInfo2.getOptions); the default
 * configuration has none.
 */
public class AuthenticatorOptions {
}
