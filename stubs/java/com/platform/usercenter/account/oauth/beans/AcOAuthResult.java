// Stand-in for the account SDK's OAuth result (vendor SDK, not on Maven).
package com.platform.usercenter.account.oauth.beans;

public class AcOAuthResult {
    public String authCode;
}
