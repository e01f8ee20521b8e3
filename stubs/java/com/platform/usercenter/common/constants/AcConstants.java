// Stand-in for the account SDK's constants (vendor SDK, not on Maven): package names of the account
// apps the SDK talks to and the logout broadcast. The SDK keeps some of them xor-encoded; the names
// here are our own plain ones.
package com.platform.usercenter.common.constants;

public final class AcConstants {
    public static final String PACKAGE_NAME_OPS_ACCOUNT = "com.platform.ops.account";
    public static final String PACKAGE_NAME_OPUSERCENTER = "com.platform.opusercenter";
    public static final String ACTION_USERCENTER_ACCOUNT_LOGOUT = "com.platform.usercenter.action.ACCOUNT_LOGOUT";

    private AcConstants() {
    }

    public static String getHTPackageName() {
        return "com.platform.htusercenter";
    }

    public static String getGreenPackageName() {
        return "com.platform.greenusercenter";
    }

    public static String getPackageNameNewUserCenterXor8() {
        return "com.platform.usercenter";
    }

    public static String getPackageNameNewAccountUserCenterXor8() {
        return "com.platform.account.usercenter";
    }

    public static String getProviderUsercenterAccountLogoutXor8() {
        return "com.platform.usercenter.provider.logout";
    }
}
