// Stand-in for the account SDK's token bean (vendor SDK, not on Maven): the signed-in account's
// access token and the ids the account app issued with it.
package com.platform.usercenter.account.ams.apis.beans;

public class AcAccountToken {
    private final String accessToken;
    private final String deviceId;
    private final String id;
    private final String brand;
    private final String country;
    private final String idc;

    public AcAccountToken(String accessToken, String deviceId, String id, String brand, String country, String idc) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.id = id;
        this.brand = brand;
        this.country = country;
        this.idc = idc;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getId() {
        return id;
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
}
