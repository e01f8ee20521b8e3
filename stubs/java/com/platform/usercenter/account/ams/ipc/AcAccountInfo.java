// Stand-in for the account SDK's profile bean (vendor SDK, not on Maven): what the account app
// tells of the signed-in account (request -1002). Read from its JSON by Gson.
package com.platform.usercenter.account.ams.ipc;

public class AcAccountInfo {
    private String avatar;
    private String userName;
    private String accountName;
    private String ssoid;
    private String sex;
    private String classifyByAge;
    private String status;
    private String maskedMobile;
    private String maskedEmail;
    private String country;
    private boolean nameHasModified;
    private Long registerTime;

    public AcAccountInfo(String avatar, String userName, String accountName, String ssoid) {
        this.avatar = avatar;
        this.userName = userName;
        this.accountName = accountName;
        this.ssoid = ssoid;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getSsoid() {
        return ssoid;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setClassifyByAge(String classifyByAge) {
        this.classifyByAge = classifyByAge;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMaskedMobile(String maskedMobile) {
        this.maskedMobile = maskedMobile;
    }

    public void setMaskedEmail(String maskedEmail) {
        this.maskedEmail = maskedEmail;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setNameHasModified(boolean nameHasModified) {
        this.nameHasModified = nameHasModified;
    }

    public void setRegisterTime(Long registerTime) {
        this.registerTime = registerTime;
    }
}
