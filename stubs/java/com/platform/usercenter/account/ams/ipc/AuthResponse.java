// Stand-in for the account SDK's auth result (vendor SDK, not on Maven): the tokens the account app
// grants (request -1001), kept by the SDK as "AuthLocal". Expiry times in ms, advances in seconds.
package com.platform.usercenter.account.ams.ipc;

public class AuthResponse {
    private String accessToken;
    private String refreshToken;
    private String idToken;
    private String deviceId;
    private String id;
    private String brand;
    private String country;
    private String idc;
    private String host;
    private String pkgSign;
    private Long accessTokenExp;
    private Long refreshTokenExp;
    private Long accessTokenRfAdv;
    private Long refreshTokenRfAdv;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBrand() {
        return brand;
    }

    public String getCountry() {
        return country;
    }

    public String getIdc() {
        return idc;
    }

    public String getHost() {
        return host;
    }

    public String getPkgSign() {
        return pkgSign;
    }

    public Long getAccessTokenExp() {
        return accessTokenExp;
    }

    public Long getRefreshTokenExp() {
        return refreshTokenExp;
    }

    public Long getAccessTokenRfAdv() {
        return accessTokenRfAdv;
    }

    public Long getRefreshTokenRfAdv() {
        return refreshTokenRfAdv;
    }
}
