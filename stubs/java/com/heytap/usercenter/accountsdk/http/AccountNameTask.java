// Stand-in for the OEM account SDK's account request task (vendor SDK, not on Maven): its callback.
package com.heytap.usercenter.accountsdk.http;

public final class AccountNameTask {
    private AccountNameTask() {
    }

    public interface onReqAccountCallback {
        void onReqLoading();

        void onReqStart();

        void onReqFinish(Object data);
    }
}
