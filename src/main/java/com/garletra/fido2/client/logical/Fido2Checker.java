/*
 * Declares a request-options check and a helper that accepts an rpId only when it is non-null and
 * non-empty.
 */
package com.garletra.fido2.client.logical;

import android.text.TextUtils;

import com.garletra.fido2.param.client.RequestOptions;

public class Fido2Checker {

    public boolean check(RequestOptions options) {

        return false;
    }

    private boolean checkRpId(String rpId) {
        return TextUtils.isEmpty(rpId) ? false : true;
    }
}
