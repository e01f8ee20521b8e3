/*
 * Routes FIDO exchanges to a local authenticator daemon, choosing a one-byte authenticator index
 * from the current request's extensions and an operation from the exchange's first byte.
 * initRequest must store the options before forceLocal or exec run, since both derive the index
 * from them. For registration and authentication on the default or fingerprint indexes, the
 * fingerprint matcher must succeed before the exchange is forwarded, and its failure becomes an
 * AkException. Each forwarded exchange is prefixed with the index and passed to FidoDaemonManager,
 * and stop cancels a pending fingerprint prompt.
 */
package com.garletra.fido2.ak.qsee;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.vendor.fido.FidoDaemonManager;

import com.garletra.fido2.ak.qsee.matcher.IMatcher;
import com.garletra.fido2.ak.qsee.matcher.fp.FPTMatcher;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.client.DelOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.util.Arrays;
import java.util.Map;

public class TeeTransport extends AbstractLocalTransport {

    private static final String TAG = "TeeTransport";

    /**
     * The only matcher; it also decides support() and is the one cancelled by stop().
     */
    private final IMatcher fingerMatcher;

    private final Context context;

    /**
     * Set by initRequest and read by forceLocal and exec; while it is null, exchanges go to
     * INDEX_DEFAULT.
     */
    private RequestOptions options;

    public TeeTransport(Context context) {
        super(context);
        this.context = context;
        fingerMatcher = new FPTMatcher(context);
    }

    @Override
    public boolean support(Context context) {
        // Support depends solely on the fingerprint matcher, even for requests aimed at PIN or
        // face indexes.
        return fingerMatcher.isSupport(context);
    }

    @Override
    public void initRequest(RequestOptions options) {
        FidoLogger.debug(TAG, "initRequest options");
        this.options = options;
    }

    @Override
    public boolean forceLocal() {
        FidoLogger.debug(TAG, "forceLocal");

        if (options instanceof ResetOptions || options instanceof DelOptions) {
            FidoLogger.debug(TAG, "forceLocal reset options");
            return true;
        }

        // Stays -1 if getTargetAk throws, for example when GMCert is present without a usable
        // CUVM, so such requests are not forced local.
        int ak = -1;
        try {
            ak = getTargetAk(options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The device-id index and every certificate index force local handling; only INDEX_DEFAULT
        // returns false.
        if (ak == AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE
                || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE
                || ak == AuthenticatorConstants.INDEX_CERTIFICATE_PIN_TEE
                || ak == AuthenticatorConstants.INDEX_CERTIFICATE_PIN_SE
                || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FACE_TEE
                || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FACE_SE
                || ak == AuthenticatorConstants.INDEX_DEVICE_ID) {
            FidoLogger.debug(TAG, "forceLocal certificate or deviceid");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void init(Context context, ITransport.IConnect connect) throws AkException {

    }

    @Override
    public byte[] exec(String transportID, byte[] exchange) throws AkException {
        FidoLogger.info(TAG, "exec");
        // Both values are computed before the switch, so a GMCert request with a missing or short
        // CUVM throws here before anything is sent.
        byte ak = getTargetAk(options);
        short op = getOperation(exchange);
        byte[] resp = new byte[0];
        IMatcher.RESULT result;
        switch (op) {
            case AuthenticatorConstants.OP_REG:
                // Only the default and fingerprint indexes prompt the matcher, and options must
                // then be creation options for the cast to succeed. A non-success result throws in
                // parseMatcherResult, so send is skipped. PIN and face indexes go straight to the
                // daemon.
                if (ak == AuthenticatorConstants.INDEX_DEFAULT
                        || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE
                        || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE) {
                    result = fingerMatcher.register(context, (PublicKeyCredentialCreationOptions) options, exchange);
                    parseMatcherResult(result);
                }
                resp = send(ak, exchange);
                break;
            case AuthenticatorConstants.OP_AUTH:
                if (ak == AuthenticatorConstants.INDEX_DEFAULT
                        || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE
                        || ak == AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE) {
                    // Same gate as registration, but here options must be request options.
                    result = fingerMatcher.authenticate(context, (PublicKeyCredentialRequestOptions) options, exchange);
                    parseMatcherResult(result);
                }
                resp = send(ak, exchange);
                break;

            case AuthenticatorConstants.OP_NORMAL:
                resp = send(ak, exchange);
                break;
            // Sends the same exchange to indexes 0 through 3 and to the PIN and face indexes, and
            // ignores their responses. The caller always gets the single byte 0x00.
            case AuthenticatorConstants.OP_RESET:
                byte default_ak = AuthenticatorConstants.INDEX_DEFAULT;
                for (byte i = 0; i < 4; i++) {
                    default_ak = i;
                    send(default_ak, exchange);
                }
                for (byte extra_ak : new byte[]{AuthenticatorConstants.INDEX_CERTIFICATE_PIN_TEE,
                        AuthenticatorConstants.INDEX_CERTIFICATE_PIN_SE,
                        AuthenticatorConstants.INDEX_CERTIFICATE_FACE_TEE,
                        AuthenticatorConstants.INDEX_CERTIFICATE_FACE_SE}) {
                    send(extra_ak, exchange);
                }
                return new byte[]{0x00};
            default:
                FidoLogger.error(TAG, "op not support");
                throw new AkException((short) 127);
        }

        return resp;
    }

    /**
     * Prepends the index byte: index 2 with exchange {01, AA} sends {02, 01, AA}. The daemon reply
     * is returned unchanged.
     */
    private byte[] send(byte targetAk, byte[] exchange) {
        byte[] request = ByteUtils.concat(new byte[]{targetAk}, exchange);
        FidoLogger.info(TAG, "exec request:"+ ByteUtils.toHex(request));
        byte[] resp = FidoDaemonManager.getInstance().execute(request);
        FidoLogger.info(TAG, "exec response:" + ByteUtils.toHex(resp));
        return resp;

    }

    @Override
    public void stop() throws AkException {
        // Cancels a fingerprint prompt that register or authenticate may be waiting on.
        fingerMatcher.cancel();
    }

    /**
     * The device id takes precedence: if GMKeyID is present, the certificate extensions are not
     * examined. Options other than creation or request options, or options without extensions,
     * yield INDEX_DEFAULT.
     */
    private byte getTargetAk(RequestOptions options) throws AkException {
        //获取extension
        byte ak = AuthenticatorConstants.INDEX_DEFAULT;
        if (options == null) {
            return ak;
        }
        Map<String, Object> extension = null;
        if (options instanceof PublicKeyCredentialCreationOptions) {
            extension = ((PublicKeyCredentialCreationOptions) options).getExtensions();
        }

        if (options instanceof PublicKeyCredentialRequestOptions) {
            extension = ((PublicKeyCredentialRequestOptions) options).getExtensions();
        }

        if (extension == null) {
            return ak;
        }

        if (extension.containsKey(AuthenticatorConstants.EXTENSION_DEVICE_ID)) {
            return AuthenticatorConstants.INDEX_DEVICE_ID;
        }

        if (extension.containsKey(AuthenticatorConstants.EXTENSION_CERTIFICATE)) {
            if (!extension.containsKey(AuthenticatorConstants.EXTENSION_CERTIFICATE_UVM)) {
                throw new AkException((short) -1, "uvm extension is null");
            }
            String uvmVal = (String) extension.get(AuthenticatorConstants.EXTENSION_CERTIFICATE_UVM);
            // CUVM must be a Base64 string that decodes to at least six bytes: four bytes of
            // user-verification method followed by two of key protection. Any extra bytes are
            // ignored.
            byte[] uvm = Base64.decode(uvmVal, Base64.DEFAULT);
            Log.wtf(TAG, "uvm hex val:" + ByteUtils.toHex(uvm));
            if (uvm == null || uvm.length < 6) {
                throw new AkException((short) -1, "uvm extension is invalid");
            }
            byte[] userVerifyMethod = new byte[4];
            System.arraycopy(uvm, 0, userVerifyMethod, 0, userVerifyMethod.length);
            byte[] keyProtectionType = new byte[2];
            System.arraycopy(uvm, 4, keyProtectionType, 0, keyProtectionType.length);

            // Example: decoded bytes 00 00 00 04 00 08 match passcode and secure element, giving
            // INDEX_CERTIFICATE_PIN_SE (5). A pattern with no match in either part leaves
            // INDEX_DEFAULT.
            if (Arrays.equals(userVerifyMethod, AuthenticatorConstants.USER_VERIFY_FINGERPRINT)) {
                if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_TEE)) {
                    ak = AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_TEE;
                } else if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_SECURE_ELEMENT)) {
                    ak = AuthenticatorConstants.INDEX_CERTIFICATE_FINGERPRINT_SE;
                }
            } else if (Arrays.equals(userVerifyMethod, AuthenticatorConstants.USER_VERIFY_PASSCODE)) {
                if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_TEE)) {
                    ak = AuthenticatorConstants.INDEX_CERTIFICATE_PIN_TEE;
                } else if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_SECURE_ELEMENT)) {
                    ak = AuthenticatorConstants.INDEX_CERTIFICATE_PIN_SE;
                }
            } else if (Arrays.equals(userVerifyMethod, AuthenticatorConstants.USER_VERIFY_FACEPRINT)) {
                if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_TEE)) {
                    ak = AuthenticatorConstants.INDEX_CERTIFICATE_FACE_TEE;
                } else if (Arrays.equals(keyProtectionType, AuthenticatorConstants.KEY_PROTECTION_SECURE_ELEMENT)) {
                    ak = AuthenticatorConstants.INDEX_CERTIFICATE_FACE_SE;
                }
            }
        }
        return ak;

    }

    /**
     * Only the first byte is inspected, and a null exchange is treated as NORMAL.
     */
    private short getOperation(byte[] exchange) {
        //0:normal 1:reg 2:auth 3:reset
        if (exchange != null) {
            if (exchange[0] == 0x01) {
                Log.wtf(TAG, "operation type REG");
                return AuthenticatorConstants.OP_REG;
            } else if (exchange[0] == 0x02) {
                Log.wtf(TAG, "operation type AUTH");
                return AuthenticatorConstants.OP_AUTH;
            } else if (exchange[0] == 0x07) {
                Log.wtf(TAG, "operation type RESET");
                return AuthenticatorConstants.OP_RESET;
            }
        }
        Log.wtf(TAG, "operation type NORMAL");
        return AuthenticatorConstants.OP_NORMAL;
    }

    /**
     * Maps matcher outcomes to AkException codes: ERRORAUTH and CANCEL give 39, TIMEOUT gives 47,
     * and any other non-success result, such as MISMATCH or TOOMANYATTEMPTS, gives 127. SUCCESS
     * returns normally.
     */
    private void parseMatcherResult(IMatcher.RESULT result) throws AkException {
        if (result == IMatcher.RESULT.ERRORAUTH) {
            throw new AkException((short) 39);
        }
        if (result == IMatcher.RESULT.CANCEL) {
            throw new AkException((short) 39);
        }
        if (result == IMatcher.RESULT.TIMEOUT) {
            throw new AkException((short) 47);
        }
        if (result != IMatcher.RESULT.SUCCESS) {
            throw new AkException((short) 127);
        }
    }

}
