package com.platform.usercenter.account.ams;

import android.content.Context;
import android.os.UserManager;

import com.calnotec.AccountClientWrapper;
import com.platform.usercenter.account.ams.clients.IAcAccountClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account SDK's entry: keeps the config of each app id given to init and hands out the SDK's
 * client for it (com.calnotec.AccountClientWrapper, which picks the guest, provider or old-SDK
 * client per call).
 */
public final class AcAccountManager {

    /** Receives the SDK's trace events (eventId, categoryId, table, fields). */
    public interface TraceUploader {
        void upload(String eventId, String categoryId, String tableName, Map<String, Object> extend);
    }

    private static final Map<String, AcAccountConfig> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, IAcAccountClient> CLIENTS = new ConcurrentHashMap<>();
    private static volatile Context sContext;

    private AcAccountManager() {
    }

    public static void init(Context context, AcAccountConfig config) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CONFIGS.put(config.getAppId(), config);
        // A client is built on the context of the last init.
        CLIENTS.remove(config.getAppId());
    }

    /** Null when init was never called for this app id. */
    public static AcAccountConfig getConfig(String appId) {
        return appId == null ? null : CONFIGS.get(appId);
    }

    /** One client per app id, built on the context given to init. */
    public static IAcAccountClient getClient(String appId) {
        if (sContext == null) {
            throw new IllegalStateException("AcAccountManager.init was not called");
        }
        return CLIENTS.computeIfAbsent(appId, id -> new AccountClientWrapper(id, sContext));
    }

    /** The device runs as a guest user, who has no account. */
    public static boolean isGuest() {
        Context context = sContext;
        if (context == null) {
            return false;
        }
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager != null && userManager.isGuestUser();
    }

    /** Null: no trace server is set up, so the SDK logs and drops its trace events. */
    public static TraceUploader getTraceUploader() {
        return null;
    }
}
