// Stand-in for the account SDK's auth request body (vendor SDK, not on Maven), sent as JSON with
// request -1001.
package com.platform.usercenter.account.ams.ipc;

public class AuthRequestBean {
    private final String appId;
    private final String appKey;
    private final boolean isForeground;
    private final boolean isShowPage;
    private final String scope;
    private final String extra;

    public AuthRequestBean(String appId, String appKey, boolean isForeground, boolean isShowPage, String scope, String extra) {
        this.appId = appId;
        this.appKey = appKey;
        this.isForeground = isForeground;
        this.isShowPage = isShowPage;
        this.scope = scope;
        this.extra = extra;
    }
}
