/*
 * Checked exception that carries a one-byte authenticator error code; the message is that code,
 * with the details appended in parentheses when they are given.
 */
package com.garletra.fido2.ak.sdk.exception;

public class AuthenticatorException extends Exception {

	private String mDetails;
	private final byte mError;

	public AuthenticatorException(byte error) {
		super(String.valueOf(error));
		mError = error;
	}

	public AuthenticatorException(byte error, String details) {
		super(error + (details != null ? " (" +  details + ")" : ""));
		mError = error;
	}

	public byte getError() {
		return mError;
	}
}
