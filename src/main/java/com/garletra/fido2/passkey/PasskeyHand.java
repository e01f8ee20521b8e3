/*
 * Device implementation of AbstractPasskeyHand. It gates support on Fido2Utils checks and the
 * TeeVersion, hands byte messages to FidoDaemonManager, and broadcasts notifications to the
 * package in CODEBOOK_PACKAGE_NAME. It also judges whether an account relying party is bound to a
 * known user.
 */
package com.garletra.fido2.passkey;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.vendor.fido.FidoDaemonManager;

import androidx.annotation.Keep;

import app.account.AccountUtils;
import app.util.Fido2Utils;
import app.util.FidoLogger;

import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.passkey.hand.DetectionRequest;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.platform.usercenter.account.ams.ipc.AcAccountInfo;

import resources.StringRes;

@Keep
public class PasskeyHand extends AbstractPasskeyHand {

    /**
     * Fido2PasskeyService also uses this name to decide which caller may use its binder interface.
     */
    public final static String CODEBOOK_PACKAGE_NAME = "com.coloros.codebook";

    private static final String TAG = "PasskeyHand";


    public PasskeyHand(Context context) {
        super(context);
    }

    @Override
    public DetectionResponse detection(DetectionRequest detectionRequest) {
        DetectionResponse response = new com.garletra.fido2.passkey.hand.DetectionResponse();
        // Only relying parties that AccountUtils recognises get the account binding check; all
        // others are marked safe with no message.
        if (AccountUtils.isAccountRp(mContext, detectionRequest.getRpId())) {
            AcAccountInfo info = AccountUtils.getAccountInfo(mContext, (long) 6);
            FidoLogger.debug(TAG, "ssoid: " + info.getSsoid());
            FidoLogger.debug(TAG, "accname: " + info.getAccountName());
            FidoLogger.debug(TAG, "name: " + info.getUserName());
            String ssoid = info.getSsoid();
            // An empty ssoid fails without consulting isAccountUser, and the response then carries
            // the localized account_exception text.
            if (!TextUtils.isEmpty(ssoid) && AccountUtils.isAccountUser(mContext, ssoid)) {
                // 如果此设备已经绑定了Account账号
                response.setSafe(true);
                response.setAccount(info.getUserName());
            } else {
                // 否则返回账号异常提示
                response.setSafe(false);
                response.setMessage(mContext.getString(StringRes.account_exception));
            }
            return response;
        }
        // 如果不是account账号 默认返回No Exception
        response.setSafe(true);
        return response;
    }


    @Override
    public byte[] execCA(byte[] message) throws Exception {
        FidoLogger.info(TAG, "execCA");
        // Returns whatever the daemon manager call returns; any exception propagates to the
        // caller.
        return FidoDaemonManager.c().b(message);
    }

    @Override
    public boolean isDeviceSupported(Context context) {
        // All three checks must pass, and a null TeeVersion counts as unsupported. The context
        // argument is not consulted.
        if (!Fido2Utils.isTeAvailable()) {
            return false;
        }
        if (!Fido2Utils.isTeEnabled()) {
            return false;
        }
        TeeVersion teeVersion = Fido2Utils.getTeeVersion();
        FidoLogger.info(TAG, "TeeVersion:" + teeVersion);
        return teeVersion != null && teeVersion.getCode() >= TeeVersion.CODE_2.getCode();
    }

    @Override
    public void passkeyNotify(String msg) {
        FidoLogger.info(TAG, "passkeyNotify sendBroadcast: " + msg);
        Intent intent = new Intent();
        // Lets the broadcast reach the target package even while that package is in the stopped
        // state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("android.fido2.action.PASSKEY");
        intent.setPackage(CODEBOOK_PACKAGE_NAME);
        intent.putExtra("message", msg);
        // Only receivers holding the named permission get the broadcast.
        mContext.sendBroadcast(intent, "com.oppo.permission.safe.SECURITY");
    }

}
