// Stand-in for the OEM account SDK's account entry (vendor SDK, not on Maven).
package com.heytap.usercenter.accountsdk.model;

public class IpcAccountEntity {
    public String accountName;
    public String ssoid;
    public String authToken;
    public String showUserName;
    public String avatar;
}
