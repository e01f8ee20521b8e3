/*
 * Request options with no fields; the type alone marks the request.
 */
package com.garletra.fido2.param.client;

public class PlatformSupportOptions extends RequestOptions {
}
