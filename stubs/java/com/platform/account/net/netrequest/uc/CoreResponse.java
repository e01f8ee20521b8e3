// Stand-in for the account network library's reply envelope (vendor SDK, not on Maven): code 200
// is success.
package com.platform.account.net.netrequest.uc;

public class CoreResponse<T> {
    public int code;
    public String message;
    public T data;

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
