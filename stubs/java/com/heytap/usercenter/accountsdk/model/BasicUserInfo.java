// Stand-in for the OEM account SDK's user profile (com.heytap.usercenter.accountsdk, vendor SDK, not
// on Maven).
package com.heytap.usercenter.accountsdk.model;

public class BasicUserInfo {
    public String ssoid;
    public String country;
    public String avatarUrl;
    public String userName;
    public String accountName;
    public String gender;
    public String classifyByAge;
    public String status;
    public String boundPhone;
    public String boundEmail;
    public Boolean userNameNeedModify;
    public Long registerTime;
}
