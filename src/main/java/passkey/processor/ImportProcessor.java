/*
 * Packs passkeys given as JSON strings into one import command and returns the hand's status. Each
 * entry is parsed into PasskeyData and encoded, then copied as a fixed 690-byte record. The
 * records follow a 34-byte header whose first two bytes are 15 and the import command.
 */
package passkey.processor;

import android.content.Context;

import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.PasskeyData;
import com.garletra.fido2.passkey.PasskeyException;

import java.util.List;

import app.util.FidoLogger;
import app.util.JsonConverter;

public class ImportProcessor extends AbstractProcessor {
    public ImportProcessor(Context context, AbstractPasskeyHand hand) {
        super(context, hand);
    }

    /**
     * 导入Passkey
     *
     * @param uid  调用者uid
     * @param pkcs 导入Passkey json 数组
     */
    public int importPasskeys(int uid, List pkcs) throws PasskeyException {
        FidoLogger.info("ImportProcessor", "execute");
        getPackageForUid(uid);
        checkHandReady();
        // An empty or null list is rejected before anything is built or sent.
        if (pkcs == null || pkcs.isEmpty()) {
            throw new PasskeyException((byte) 3);
        }
        FidoLogger.info("ImportProcessor", "execute passkeys size=" + pkcs.size());
        byte[] commandData = new byte[34 + (690 * pkcs.size())];
        commandData[0] = 15;
        commandData[1] = Command.COMMAND_PASSKEY_IMPORT;
        for (int i = 0; i < pkcs.size(); i++) {
            // Elements must be Strings; any other type throws ClassCastException at this cast.
            PasskeyData passkey = JsonConverter.fromJson((String) pkcs.get(i), PasskeyData.class);
            if (passkey == null) {
                throw new PasskeyException((byte) 3);
            }
            byte[] encodeBytes = passkey.encode();
            // Record i starts at 34 + 690*i, e.g. 724 for the second; encode() must return at
            // least 690 bytes or arraycopy throws.
            System.arraycopy(encodeBytes, 0, commandData, 34 + (690 * i), 690);
        }
        byte[] responseData = sendData(commandData);
        int status = parseStatus(responseData);
        FidoLogger.info("ImportProcessor", "ta status " + status);
        if (status != 0) {
            status += 256;
        }
        return status;
    }
}
