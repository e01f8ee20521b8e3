/*
 * Requests passkeys from the hand and returns them as a list of JSON strings. The command is a
 * 34-byte header, optionally followed by a credential id decoded from base64; the header holds 15
 * and the export command in its first two bytes, then zeros. A nonzero status throws. Otherwise
 * the reply after its first byte is cut into 690-byte records, and each is decoded into
 * PasskeyData and serialized to JSON.
 */
package passkey.processor;

import android.content.Context;
import android.text.TextUtils;

import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.PasskeyData;
import com.garletra.fido2.passkey.PasskeyException;

import java.util.ArrayList;
import java.util.List;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;

public class ExportProcessor extends AbstractProcessor {
    public ExportProcessor(Context context, AbstractPasskeyHand hand) {
        super(context, hand);
    }

    /**
     * 导出Passkey
     *
     * @param uid          调用者Uid
     * @param assertionReq 不为空，就根据credential导出指定的Passkey
     */
    public List export(int uid, String assertionReq) throws PasskeyException {
        FidoLogger.info("ExportProcessor", "execute");
        getPackageForUid(uid);
        checkHandReady();
        byte[] commandData;
        if (TextUtils.isEmpty(assertionReq)) {
            // No request: header only, bytes 2 to 33 stay zero and no credential id follows.
            commandData = new byte[34];
            commandData[0] = 15;
            commandData[1] = Command.COMMAND_PASSKEY_EXPORT;
        } else {
            byte[] credentialId = ByteUtils.base64Decode(assertionReq);
            commandData = new byte[34 + credentialId.length];
            commandData[0] = 15;
            commandData[1] = Command.COMMAND_PASSKEY_EXPORT;
            // The credential id starts at offset 34, after the zeroed header bytes.
            System.arraycopy(credentialId, 0, commandData, 34, credentialId.length);
        }
        byte[] responseData = sendData(commandData);
        int status = parseStatus(responseData);
        FidoLogger.info("ExportProcessor", "ta status " + status);
        if (status != 0) {
            status += 256;
            // Unlike delete and import, a nonzero status is thrown as the shifted code rather than
            // returned.
            throw new PasskeyException(status);
        }
        byte[] passkeysTotal = new byte[responseData.length - 1];
        System.arraycopy(responseData, 1, passkeysTotal, 0, responseData.length - 1);
        List passkeys = new ArrayList();
        // Integer division drops a partial trailing record, e.g. a 1400-byte payload gives 2
        // records and its last 20 bytes are ignored.
        int size = passkeysTotal.length / 690;
        FidoLogger.info("ExportProcessor", "passkeys size = " + size + ",passkeysTotal Length=" + passkeysTotal.length);
        for (int i = 0; i < size; i++) {
            byte[] passkeyData = new byte[690];
            System.arraycopy(passkeysTotal, i * passkeyData.length, passkeyData, 0, passkeyData.length);
            PasskeyData passkey = new PasskeyData();
            passkey.decode(passkeyData);
            passkeys.add(JsonConverter.toJson(passkey));
        }
        return passkeys;
    }
}
