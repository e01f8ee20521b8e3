// Stand-in for the account SDK's config (com.platform.usercenter.account.ams, vendor SDK, not on
// Maven): the app id and key a client of the account app is built with, and its request timeout.
package com.platform.usercenter.account.ams;

public class AcAccountConfig {

    /** Milliseconds a client waits for the account app when the config names no timeout. */
    public static final long DEFAULT_REQ_TIMEOUT = 10_000L;

    private final String appId;
    private final String appKey;
    private final long timeout;
    private final boolean isOpHeytap;

    private AcAccountConfig(Builder builder) {
        this.appId = builder.appId;
        this.appKey = builder.appKey;
        this.timeout = builder.timeout;
        this.isOpHeytap = builder.isOpHeytap;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isOpHeytap() {
        return isOpHeytap;
    }

    public static class Builder {
        private String appId;
        private String appKey;
        private long timeout = DEFAULT_REQ_TIMEOUT;
        private boolean isOpHeytap;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public AcAccountConfig create() {
            return new AcAccountConfig(this);
        }
    }
}
