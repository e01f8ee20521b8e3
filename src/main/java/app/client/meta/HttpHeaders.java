/*
 * Holds the Accept request header name as a static, non-final string.
 */
package app.client.meta;

public abstract class HttpHeaders {
    public static String acceptHeader = "Accept";
}
