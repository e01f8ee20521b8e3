/*
 * Adapts an IsoDep connection to the Transport contract. init wraps the connection in an
 * IsoDepHelper, exec encodes a command and routes it to the U2F or FIDO path, and stop closes the
 * connection. init must run before exec, since helper stays null until then. exec turns
 * IOException and APDUError into AkException 0x0B, except status 0x6D00, which it answers with the
 * single byte 1. Reported transports come from the key's getInfo answer when it lists any known
 * ones, and otherwise NFC alone is reported.
 */
package nfc;

import android.content.Context;
import android.nfc.tech.IsoDep;

import co.nstant.in.cbor.CborException;

import app.util.FidoLogger;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Transport;
import com.garletra.fido2.client.logical.transport.nfc.APDUError;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NfcTransport extends Transport {
    public final IsoDep isoDep;
    public IsoDepHelper helper;

    public NfcTransport(IsoDep isoDep) {
        this.isoDep = isoDep;
    }




    @Override
    public void init(Context context) throws AkException {
        try {
            // Creating the helper connects and selects, so an IOException from either step is
            // caught here.
            this.helper = new IsoDepHelper(isoDep);
        } catch (IOException e) {
            FidoLogger.errorWithCause("NfcTransport", "init IOException", e);
            throw new AkException((byte) 0x0B);
        }
    }

    @Override
    public String getTAG() {
        return "NfcTransport";
    }

    @Override
    public byte[] exec(byte cmd,Request request) throws CborException, AkException {
        byte[] encodedRequest = Command.combine(cmd,request == null ? null : request.encode());

        byte[] res = new byte[0];
        try {
            // An empty encoded request is never sent, and exec returns an empty array for it.
            if (encodedRequest.length>0) {
                // Only a leading 0x00 takes the U2F path, whose result still ends with its status
                // bytes; every other first byte goes through chunked FIDO framing.
                if (encodedRequest[0] == 0x00) {//u2f
                    res = this.helper.execU2f(encodedRequest);
                } else {
                    res = this.helper.execFido(encodedRequest);
                }
            }
        } catch (IOException e) {
            FidoLogger.errorWithCause("NfcTransport", "exec IOException", e);
            throw new AkException((byte) 0x0B);
        } catch (APDUError e) {
            FidoLogger.errorWithCause("NfcTransport", "exec APDUError", e);
            // transceiveChecked also raises 0x6D00 when an answer is shorter than two bytes.
            if (e.getCode() == 0x6D00) {
                return new byte[]{1};
            }
            throw new AkException((byte) 0x0B);
        }
        return res;
    }

    @Override
    public Attachment getAuthenticatorAttachment() {
        return Attachment.CROSS_PLATFORM;
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        List<AuthenticatorTransport> authenticatorTransport = getAuthenticatorTransport();
        // An empty list also results when getInfo named only unknown transports, and then NFC
        // alone is reported.
        if (authenticatorTransport == null || authenticatorTransport.isEmpty()){
            return new AuthenticatorTransport[]{AuthenticatorTransport.NFC};
        }else {
            return authenticatorTransport.toArray(new AuthenticatorTransport[authenticatorTransport.size()]);
        }
    }

    /**
     * The transports the key named in its getInfo answer; null before getInfo or when it named
     * none. Names the client does not know are left out.
     */
    public List<AuthenticatorTransport> getAuthenticatorTransport() {
        GetInfoObject info = getAuthenticatorInfo();
        if (info == null || info.transports == null) {
            return null;
        }
        List<AuthenticatorTransport> transports = new ArrayList<>();
        for (String name : info.transports) {
            if (AuthenticatorTransport.decode(name) != null) {
                transports.add(AuthenticatorTransport.decode(name));
            }
        }
        return transports;
    }

    public void stop() {
        FidoLogger.info("NfcTransport", "stop()");
        try {
            // Any exception from close is ignored, so stop never throws.
            if (this.isoDep != null) {
                this.isoDep.close();
            }
        } catch (Exception e) {
        }
    }

}
