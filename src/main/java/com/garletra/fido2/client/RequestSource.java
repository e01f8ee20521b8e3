/*
 * Tags where a request came from: either PROVIDER or PUBLIC.
 */
package com.garletra.fido2.client;

import androidx.annotation.Keep;

@Keep
public enum RequestSource {
    PROVIDER,
    PUBLIC,
}
