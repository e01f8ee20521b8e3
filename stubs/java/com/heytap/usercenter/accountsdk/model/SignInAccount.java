// Stand-in for the OEM account SDK's sign-in result (vendor SDK, not on Maven).
package com.heytap.usercenter.accountsdk.model;

public class SignInAccount {
    public boolean isLogin;
    public String token;
    public String deviceId;
    public BasicUserInfo userInfo;
    public int resultCode;
    public String resultMsg;
}
