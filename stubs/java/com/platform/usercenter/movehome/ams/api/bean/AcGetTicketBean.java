// Stand-in for the account SDK's authn-ticket request/response bodies (vendor SDK, not on Maven).
package com.platform.usercenter.movehome.ams.api.bean;

public class AcGetTicketBean {
    public static class Request {
        public final String token;
        public final String guid;
        public final String sign;
        public final String appKey;
        public final String deviceId;

        public Request(String token, String guid, String sign, String appKey, String deviceId) {
            this.token = token;
            this.guid = guid;
            this.sign = sign;
            this.appKey = appKey;
            this.deviceId = deviceId;
        }
    }

    public static class Response {
    }
}
