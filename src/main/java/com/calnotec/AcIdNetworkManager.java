/*
 * Supplies the account network configuration as one shared, lazily created instance built on
 * BaseNetworkConfig. getInstance creates the instance with double-checked locking, then runs the
 * base init once if the static initPending flag is set. The overrides make isOpen always false,
 * decide the overseas OnePlus case from region, brand and account app version, and attach an
 * AccountEnvProvider to each network builder.
 */
package com.calnotec;

import android.content.Context;

import com.platform.account.net.utils.AppPackages;
import com.platform.account.net.utils.BrandConfig;
import com.platform.account.net.utils.DeviceUtils;
import com.platform.account.net.utils.PackageUtils;
import com.platform.usercenter.common.net.BaseNetworkConfig;
import app.util.FidoLogger;

import network.NetworkClient;

public class AcIdNetworkManager extends BaseNetworkConfig {

    /**
     * Cleared by both getInstance and init, so a pending base init runs at most once per time the
     * flag is set.
     */
    public static boolean initPending = false;
    public static volatile AcIdNetworkManager instance;

    public AcIdNetworkManager(Context context) {
        super(context);
    }

    public static AcIdNetworkManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AcIdNetworkManager.class) {
                // Only the first caller's context builds the instance; later contexts are used
                // only for a pending init.
                if (instance == null) {
                    instance = new AcIdNetworkManager(context);
                }
            }
        }
        if (initPending) {
            instance.superInit(context);
            initPending = false;
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        initPending = false;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    /**
     * 是否海外OnePlus版本
     */
    @Override
    public boolean isOverseaOnePlus() {
        // All three checks must pass, e.g. an overseas OnePlus device with account version 82799
        // gets false; the version lookup runs only when the first two hold.
        final boolean isOverseaOp = DeviceUtils.isOverseaRegion(mContext) && BrandConfig.isOnePlus &&
                PackageUtils.getVersionCode(mContext, AppPackages.getAccountPackageName()) >= 82800;
        FidoLogger.info("AcIDNetworkUtil", "set isOverseaOp " + isOverseaOp);
        return isOverseaOp;
    }

    @Override
    public NetworkClient.Builder setNetworkBuilder(String url, NetworkClient.Builder networkBuilder) {
        // A null builder is returned as null, with no provider set.
        if (networkBuilder != null) {
            networkBuilder.setProvider(new AccountEnvProvider(mContext));
        }
        return networkBuilder;
    }

    // Runs the base class init directly, bypassing this class's override.
    private void superInit(Context context) {
        super.init(context);
    }

}
