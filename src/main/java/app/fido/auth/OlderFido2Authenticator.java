/*
 * Authenticator for TEEs whose version code is below CODE_2, built on SafetyKeyAuthenticator. It
 * keeps registered credential ids in a local Fido2Cache. execRegister stores the new id after a
 * successful make-credential. queryCredentials rebuilds GetCredentialObject entries from the
 * cached base64 ids, filtered by the request's credential list, into the shared matchedCredentials
 * field.
 */
package app.fido.auth;

import android.text.TextUtils;

import analytics.TrackHelper;

import app.util.ByteUtils;
import app.util.FidoLogger;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import fido.client.Fido2Cache;

import java.util.ArrayList;
import java.util.List;

public class OlderFido2Authenticator extends SafetyKeyAuthenticator {

    public OlderFido2Authenticator(AbstractTeeTransport device, Object request,TrackHelper trackHelper) {
        super(device, request,trackHelper);

    }
    @Override
    public byte[] execRegister(AuthenticatorMakeCredentialRequest request) {
        // Caching failures are only logged inside saveCacheCredential, so the register result is
        // returned even when nothing was stored.
        byte[] result = super.execRegister(request);
        saveCacheCredential(result);
        return result;
    }

    @Override
    public String getName() {
        return "OlderFido2Authenticator";
    }

    @Override
    public AuthenticatorTransport[] getTransports() {
        return new AuthenticatorTransport[] {AuthenticatorTransport.INTERNAL};
    }

    @Override
    public boolean isTeAvailable() {
        if (targetAk == -1) {
            FidoLogger.info("OlderFido2Authenticator", "isEnable: TARGET_AK_UNKNOWN");
            return false;
        }
        // All three conditions must hold: a selected index, TE support, and a non-null version
        // below CODE_2; a null version gives false.
        if(!device.isTeSupported()){
            return false;
        }
        TeeVersion version = device.getTeeVersion();
        FidoLogger.info("OlderFido2Authenticator", "TeeVersion:"+version);
        return version != null && version.getCode() < TeeVersion.CODE_2.getCode();
    }

    @Override
    public List queryCredentials(AuthenticatorGetCredentialRequest request) {

        FidoLogger.info("OlderFido2Authenticator", "queryCredentials");
        matchedCredentials = new ArrayList<>();
        List<String> keyIds = Fido2Cache.getLocalCacheKeyIds(device.mContext);
        if(keyIds != null && !keyIds.isEmpty()){
            for(String keyId: keyIds){
                //credentials 匹配
                if( request.credentials != null && !request.credentials.isEmpty()) {
                    boolean remove = true;
                    for(byte[] credentialId : request.credentials){
                        if(TextUtils.equals(keyId,  ByteUtils.base64Encode(credentialId))) {
                            remove = false;
                            break;
                        }
                    }
                    if(remove){
                        continue;
                    }
                }
                // Only credentialID is filled in, so the objects carry no userId, and the
                // request's userId is not used for matching.
                GetCredentialObject credentialObject = new GetCredentialObject();
                credentialObject.credentialID = ByteUtils.base64Decode(keyId);
                matchedCredentials.add(credentialObject);
            }
        }

        FidoLogger.info("OlderFido2Authenticator", "queryCredentials end:"+matchedCredentials.size());
        return matchedCredentials;
    }

    public final void saveCacheCredential(byte[] result) {
        try {

            // A decode failure, a non-zero status or a missing nested field all end in the catch
            // or the early return, and nothing is saved.
            AuthenticatorMakeCredentialResponse makeCredResp = new AuthenticatorMakeCredentialResponse();
            makeCredResp.decode(result);
            if (makeCredResp.status != 0) {
                FidoLogger.warn("OlderFido2Authenticator", "saveCacheCredential failed");
                return;
            }
            // The id is stored base64-encoded, matching the form queryCredentials compares against
            // and decodes.
            String keyId = ByteUtils.base64Encode(makeCredResp.object.authData.getAttData().credentialId);
            Fido2Cache.saveLocalCache(device.mContext,keyId);
        } catch (Exception e) {
            FidoLogger.errorWithCause("OlderFido2Authenticator", "saveCacheCredential error ", e);
        }
    }
}
