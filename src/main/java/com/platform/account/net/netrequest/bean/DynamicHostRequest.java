/*
 * Request body for the dynamic host configuration call; every new instance is signed as it is
 * constructed.
 */
package com.platform.account.net.netrequest.bean;

import androidx.annotation.Keep;

import request.BaseRequest;

@Keep
public class DynamicHostRequest extends BaseRequest {
    {
        // The instance initializer runs after the BaseRequest constructor returns, so each
        // constructor path ends with a signed object.
        sign(this);
    }

    @Override
    public String toString() {
        return "DynamicHostRequest{" +
                "bizk='" + getBizk() + '\'' +
                ", timestamp=" + getTimestamp() +
                ", sign='" + getSign() + '\'' +
                '}';
    }
}
