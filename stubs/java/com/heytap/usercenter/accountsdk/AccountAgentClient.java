// Stand-in for the OEM account SDK's client holder (vendor SDK, not on Maven): the current config.
package com.heytap.usercenter.accountsdk;

public final class AccountAgentClient {
    private static final AccountAgentClient INSTANCE = new AccountAgentClient();
    private volatile AccountSDKConfig config = new AccountSDKConfig.Builder().create();

    public static AccountAgentClient get() {
        return INSTANCE;
    }

    public AccountSDKConfig getConfig() {
        return config;
    }

    public void init(AccountSDKConfig config) {
        this.config = config;
    }
}
