/*
 * Converts between Android Intents and the FIDO2 request and response objects. parseRequest reads
 * the operation extra. For reg and sign it deserializes the JSON message extra into creation or
 * request options; for reset, delete and platform support it returns a fresh options object.
 * Unknown operations and parse errors yield null. makeResponse builds the reply Intent from the
 * serialized result, the request id and the status. parseMessenger and parseRequestId recover the
 * reply channel and the id carried on the request.
 */
package com.garletra.fido2.client;

import android.content.Intent;
import android.os.Messenger;

import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.DeleteOptions;
import com.garletra.fido2.param.client.PlatformSupportOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.utils.JsonAdapter;
import app.util.FidoLogger;

public class Fido2Intent {
    /**
     * Fido2Service stores the reply Messenger under this key, and parseMessenger reads it back
     * from the same key.
     */
    protected static final String EXTRA_MESSENGER = "messenge";
    protected static final String EXTRA_MSG = "message";
    protected static final String EXTRA_OPERATION = "operation";
    protected static final String EXTRA_REQUEST_ID = "requestid";
    protected static final String EXTRA_STATUS = "status";
    private static final String TAG = "Fido2Intent";

    protected static final String OPERATION_REG = "reg";
    protected static final String OPERATION_SIGN = "sign";
    protected static final String OPERATION_RESET = "reset";
    protected static final String OPERATION_DEL = "del";
    protected static final String OPERATION_PLATFORM_SUPPORT = "platform_support";

    public static Messenger parseMessenger(Intent request) {
        return (Messenger) request.getParcelableExtra(Fido2Intent.EXTRA_MESSENGER);
    }

    public static int parseRequestId(Intent request) {
        // Returns 0 when the request carries no request id extra.
        int requestId = request.getIntExtra(Fido2Intent.EXTRA_REQUEST_ID, 0);
        test(-1);
        return requestId;
    }

    private static void test(long i) {
    }

    public static RequestOptions parseRequest(Intent request) {
        String message = request.getStringExtra(Fido2Intent.EXTRA_MSG);
        String operation = request.getStringExtra(Fido2Intent.EXTRA_OPERATION);

        try {
            FidoLogger.info(TAG, "message:" + message + " operation:" + operation);
            // A missing operation extra leaves operation null, and a switch on a null String
            // throws NullPointerException. The catch below then turns that into a null return.
            switch (operation) {

                case OPERATION_REG: {
                    FidoLogger.debug(TAG, "process reg now!");
                    // A malformed JSON message throws into the catch, so the caller gets null
                    // instead of an exception.
                    return JsonAdapter.fromJson(message,
                            PublicKeyCredentialCreationOptions.class);
                }
                case OPERATION_SIGN: {
                    FidoLogger.debug(TAG, "process sign now!");
                    return JsonAdapter.fromJson(message,
                            PublicKeyCredentialRequestOptions.class);
                }

                case OPERATION_RESET: {
                    FidoLogger.debug(TAG, "process reset!");
                    // Reset, delete and platform support carry no payload, so the message extra is
                    // ignored for them.
                    return new ResetOptions();
                }

                case OPERATION_DEL: {
                    FidoLogger.debug(TAG, "process del!");
                    return new DeleteOptions();
                }

                case OPERATION_PLATFORM_SUPPORT: {
                    FidoLogger.debug(TAG, "process platform check!");
                    return new PlatformSupportOptions();
                }

                default: {
                    FidoLogger.debug(TAG, "process failed by unknown operation:" + operation);
                    break;
                }
            }
        } catch (Exception e) {
            FidoLogger.error(TAG, "parseRequest failed message:" + message + " operation:" + operation);
        }
        // Reached for an unknown operation or any exception, so callers must check for null.
        return null;
    }

    public static Intent makeResponse(int status, AuthenticatorResponse result, int requestId) {
        Intent resultIntent = new Intent();
        // Without a result, the reply holds only the request id and the status, with no message
        // extra.
        if (result != null) {
            resultIntent.putExtra(EXTRA_MSG, JsonAdapter.toJson(result));
        }
        resultIntent.putExtra(EXTRA_REQUEST_ID, requestId);
        resultIntent.putExtra(EXTRA_STATUS, status);
        return resultIntent;
    }

}
