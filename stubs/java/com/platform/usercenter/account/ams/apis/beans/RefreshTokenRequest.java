// Stand-in for the account SDK's token refresh body (vendor SDK, not on Maven).
package com.platform.usercenter.account.ams.apis.beans;

public class RefreshTokenRequest {
    public final String refreshToken;
    public final String accessToken;

    public RefreshTokenRequest(String refreshToken, String accessToken) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }
}
