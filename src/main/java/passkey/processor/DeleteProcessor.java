/*
 * Builds and sends a delete command for stored passkeys and maps the reply to a status code.
 * Without a request string it sends a fixed two-byte command. Otherwise the JSON is parsed into
 * PasskeyData, and its rpId and optional base64 credential go into a CBOR-encoded delete request
 * that follows a two-byte header. The reply passes through the base class's sendData and
 * parseStatus.
 */
package passkey.processor;

import android.content.Context;
import android.text.TextUtils;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.PasskeyData;
import com.garletra.fido2.passkey.PasskeyException;

import java.util.ArrayList;

import app.util.ByteUtils;
import app.util.FidoLogger;
import app.util.JsonConverter;

public class DeleteProcessor extends AbstractProcessor {
    public DeleteProcessor(Context context, AbstractPasskeyHand hand) {
        super(context, hand);
    }

    /**
     * 删除Passkey
     *
     * @param uid          调用者Uid
     * @param assertionReq 为空就删除所有Passkey，否则按rpId删除，
     *                     PasskeyData.credential不为空时附带该credential
     */
    public int delete(int uid, String assertionReq) throws PasskeyException {
        FidoLogger.info("DeleteProcessor", "execute " + assertionReq);
        getPackageForUid(uid);
        checkHandReady();
        byte[] commandData;
        if (TextUtils.isEmpty(assertionReq)) {
            // Empty or null request: the fixed command {15, 7} with no payload.
            commandData = new byte[]{15, 7};
        } else {
            PasskeyData passkeyData = JsonConverter.fromJson(assertionReq, PasskeyData.class);
            // A request without an rpId is rejected before anything is sent.
            if (passkeyData == null || TextUtils.isEmpty(passkeyData.getRpID())) {
                throw new PasskeyException((byte) 3);
            }
            AuthenticatorDeleteCredentialRequest deleteCredentialRequest = new AuthenticatorDeleteCredentialRequest();
            deleteCredentialRequest.rpId = passkeyData.getRpID();
            if (!TextUtils.isEmpty(passkeyData.getCredential())) {
                deleteCredentialRequest.credentials = new ArrayList<>();
                // At most one credential is attached, decoded from base64 into raw bytes.
                deleteCredentialRequest.credentials.add(ByteUtils.base64Decode(passkeyData.getCredential()));
            }

            try {
                byte[] encodeBytes = deleteCredentialRequest.encode();
                commandData = new byte[encodeBytes.length + 2];
                commandData[0] = 15;
                commandData[1] = Command.COMMAND_DELETE_CREDENTIAL;
                // Byte 0 is 15, byte 1 the command, then the CBOR payload; e.g. a 40-byte payload
                // gives a 42-byte command.
                System.arraycopy(encodeBytes, 0, commandData, 2, encodeBytes.length);
            } catch (CborException e) {
                throw new PasskeyException((byte) 5);
            }
        }

        byte[] responseData = sendData(commandData);
        int status = parseStatus(responseData);
        FidoLogger.info("DeleteProcessor", "ta status " + status);
        if (status != 0) {
            // Nonzero statuses are shifted by 256, e.g. 3 becomes 259, so only 0 means success.
            status += 256;
        }
        return status;
    }
}
