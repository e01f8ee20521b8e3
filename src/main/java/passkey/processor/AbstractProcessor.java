/*
 * Shared base for the passkey processors: it holds the Android Context and the hand that carries
 * byte commands, and supplies the steps subclasses chain. They call checkHandReady before building
 * a command, pass the bytes to sendData, then give its reply to parseStatus. sendData turns any
 * exception into null, and parseStatus turns null or an empty reply into PasskeyException(4), so a
 * failed exchange surfaces as that exception.
 */
package passkey.processor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.PasskeyException;

import java.util.Arrays;

import app.util.ByteUtils;
import app.util.FidoLogger;

public abstract class AbstractProcessor {

    public Context context;
    public AbstractPasskeyHand hand;

    public AbstractProcessor(Context context, AbstractPasskeyHand hand) {
        this.context = context;
        this.hand = hand;
    }

    /**
     * 获取调用者包名
     *
     * @param uid 调用者Uid
     */
    public String getPackageForUid(int uid) {
        PackageManager packageManager = context.getPackageManager();
        String[] callingPackages = packageManager.getPackagesForUid(uid);
        FidoLogger.info("AbstractProcessor", "callingPackages=" + Arrays.toString(callingPackages));
        if (callingPackages == null || callingPackages.length == 0) {
            return null;
        }
        // When several packages share the uid only the first is returned; null or no packages
        // gives null.
        return callingPackages[0];
    }

    /**
     * 检查hand是否存在
     */
    public void checkHandReady() throws PasskeyException {
        if (hand == null) {
            FidoLogger.error("AbstractProcessor", "Failed to AbstractPasskeyHand is null");
            throw new PasskeyException((byte) 1);
        }
    }


    /**
     * 解析TA 执行状态
     */
    public int parseStatus(byte[] responseData) throws PasskeyException {
        if (responseData == null || responseData.length == 0) {
            throw new PasskeyException((byte) 4);
        }
        int status = 0;
        if (responseData.length == 1) {
            status = ByteUtils.fromBcd(responseData[0]);
        }
        // Only a one-byte reply is decoded; any longer reply yields 0, so callers treat it as
        // success and read its payload.
        return status;
    }

    public byte[] sendData(byte[] requestData) {
        byte[] responseData;
        try {
            FidoLogger.debug("AbstractProcessor", "requestData:" + ByteUtils.toHex(requestData));
            responseData = hand.execCA(requestData);
            FidoLogger.debug("AbstractProcessor", "responseData:" + ByteUtils.toHex(responseData));
            return responseData;
        } catch (Exception e) {
            FidoLogger.error("AbstractProcessor", "sendData: " + e.getMessage());
        }
        return null;
    }
}
