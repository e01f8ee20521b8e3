/*
 * Reset request options with no fields; the constructor only runs the parent's.
 */
package com.garletra.fido2.param.client;

public class ResetOptions extends RequestOptions {

    public ResetOptions(){

    }

}
