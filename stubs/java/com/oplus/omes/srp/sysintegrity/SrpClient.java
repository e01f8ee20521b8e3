// Stand-in for the vendor device-integrity attestation SDK (com.oplus.omes.srp.sysintegrity), used
// by HybridHand.getDevAttestInfo for the tunnel URL's bizToken and by QrAuthenticatorExecutor's
// support check. The device attestation key is an EC P-256 key made once per process; an
// attestation signs the caller's nonce with it and answers {"bizToken": ..., "compatMode": ...},
// the token being base64url(nonce) "." base64url(SHA256withECDSA signature) "." base64url(public key).
package com.oplus.omes.srp.sysintegrity;

import android.content.Context;
import android.util.Base64;

import com.oplus.omes.srp.sysintegrity.core.AttestInfo;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class SrpClient {
    private static SrpClient instance;
    private final KeyPair deviceKey;
    private boolean compatMode;

    private SrpClient() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        deviceKey = generator.generateKeyPair();
    }

    public static synchronized SrpClient getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new SrpClient();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** The attestation service here is present and current. */
    public boolean needUpgrade() {
        return false;
    }

    public void setCompatMode(boolean compatMode) {
        this.compatMode = compatMode;
    }

    public AttestInfo devAttestSync(AttestParam param) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(deviceKey.getPrivate());
        signature.update(param.nonce);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String token = Base64.encodeToString(param.nonce, flags) + "."
                + Base64.encodeToString(signature.sign(), flags) + "."
                + Base64.encodeToString(deviceKey.getPublic().getEncoded(), flags);
        JSONObject result = new JSONObject().put("bizToken", token).put("compatMode", compatMode || param.compatMode);
        return new AttestInfo(result.toString());
    }
}
