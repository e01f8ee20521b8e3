// Stand-in for the account SDK's callback type (vendor SDK, not on Maven): one answer per request.
package com.platform.usercenter.account.ams.apis;

public interface AcCallback<T> {
    void call(T response);
}
