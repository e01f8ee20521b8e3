/*
 * Application entry point that sets up logging, initializes the account manager and then runs
 * security setup on a pool thread. initSecurity first resets the FIDO state, then sets
 * resetChecked and releases resetLock, both inherited from AbstractFido2Application, and only then
 * checks whether a key must be written.
 */
package com.garletra.fido2;

import com.garletra.fido2.client.logical.AkException;
import com.heytap.log.Settings;
import com.platform.usercenter.account.ams.AcAccountConfig;
import com.platform.usercenter.account.ams.AcAccountManager;

import fido.TaskExecutor;

import app.fido2.AbstractFido2Application;

import openid.OpenIdHelper;

import app.util.Fido2Utils;
import app.util.FidoLogger;

import app.writekey.WriteKeyUtils;

public class Fido2Application extends AbstractFido2Application {

    /**
     * Feeds device identifiers to the logging settings by delegating to OpenIdHelper with
     * appContext; getGuid always returns an empty string.
     */
    public Settings.IOpenIdProvider openIdProvider = new Settings.IOpenIdProvider() {
        @Override
        public String getDuid() {
            return OpenIdHelper.getDuid(appContext);
        }

        @Override
        public String getOuid() {
            return OpenIdHelper.getOuid(appContext);
        }

        @Override
        public String getGuid() {
            return "";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the debug call below so that call goes through the configured logger.
        initLogger();
        FidoLogger.debug("Fido2Application", "onCreate");
        AcAccountManager.init(this,
                new AcAccountConfig.Builder()
                        .setAppId("YOUR_APP_ID")
                        .setAppKey("YOUR_APP_KEY")
                        .create());
        // Runs off the main thread so reset and key writing do not block onCreate.
        TaskExecutor.getInstance().executeOnPool(this::initSecurity);
    }

    public final void initLogger() {
        Settings settings = new Settings.Builder(appContext, "fido2client", "2303", "YOUR_LOG_APP_SECRET", null, openIdProvider)
                .consoleLogLevel(3)
                .fileLogLevel(2)
                .build();
        FidoLogger.init(settings);
    }

    public final void initSecurity() {
        try {
            Fido2Utils.resetFido(this);

        } finally {
            resetChecked.set(true);
            resetLock.release();
        }
        try {
            WriteKeyUtils.checkAndWriteKey(this, false);
        } catch (AkException e) {
            FidoLogger.error("Fido2Application", "checkNeedWriteKeyOnline: " + e);
        }
    }

}
