package com.calnotec;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.util.FidoLogger;
import com.platform.usercenter.common.util.AcRequestHelper;

/**
 * The account SDK's sign-in state query: asks the account app's provider. 1 signed in, 2 signed
 * out, 0 when the app does not answer.
 */
public final class LoginStatusChecker {
    public static final String METHOD_LOGIN_STATUS = "ams_login_status";

    private LoginStatusChecker() {
    }

    public static int getLoginStatus(Context context) {
        try {
            Bundle reply = context.getContentResolver().call(
                    Uri.parse("content://" + AcRequestHelper.AUTHORITY), METHOD_LOGIN_STATUS, null, null);
            return reply == null ? 0 : reply.getInt("status", 0);
        } catch (RuntimeException e) {
            FidoLogger.error("LoginStatusChecker", "getLoginStatus failed: " + e);
            return 0;
        }
    }
}
