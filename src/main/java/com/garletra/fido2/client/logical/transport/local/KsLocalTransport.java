/*
 * Local transport that passes request bytes from exec straight to a KsAkProcessor built with the
 * fingerprint authenticator descriptor. init only stores the connect callback, and stop does
 * nothing. hasLocalAuth compares the credential ids the processor has registered against the allow
 * list of the request saved by initRequest, so initRequest must be called first.
 */
package com.garletra.fido2.client.logical.transport.local;

import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.garletra.fido2.ak.KsAkProcessor;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.ITransport;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import app.util.FidoLogger;

import java.util.Arrays;
import java.util.List;

public class KsLocalTransport extends AbstractLocalTransport {
    private final static String TAG = "LocalTransport";
    private final KsAkProcessor processor;
    private ITransport.IConnect callback;
    private RequestOptions request;

    public KsLocalTransport(Context context) {
        super(context);
        processor = new KsAkProcessor(context, new FingerprintAuthenticatorDescriptor());
    }

    @Override
    public boolean forceLocal() {
        return false;
    }

    @Override
    public void init(final Context ctx, final ITransport.IConnect callback) throws AkException {
        this.callback = callback;
    }

    @Override
    public void stop() throws AkException {

    }

    @Override
    public byte[] exec(final String requestId, final byte[] data) throws AkException {
        return processor.process(data);
    }

    @Override
    public boolean support(final Context context) {
        // Requires a version above M, while FingerprintMatcher.supported also accepts M itself. It
        // also requires a successful canAuthenticate check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            BiometricManager manager = BiometricManager.from(context);
            if (manager != null) {
                return manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
        }
        return false;
    }

    @Override
    public boolean hasLocalAuth(final Context context) {
        FidoLogger.debug(TAG, "hasLocalAuth");
        List<byte[]> localReged = processor.getRegs();
        if (localReged == null || localReged.size() == 0) {
            FidoLogger.debug(TAG, "hasLocalAuth size is null");
            return false;
        }
        // Precondition: initRequest has stored a PublicKeyCredentialRequestOptions, since any
        // other request type fails this cast.
        PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) request;
        if (options.getAllowList() != null) {
            // Returns true when any allow-list id equals any stored registration byte for byte.
            // For example, stored {A, B} and an allow list {C, B} return true at B. With no allow
            // list, or no match, the result is false.
            for (PublicKeyCredentialDescriptor descriptor : options.getAllowList()) {
                final byte[] credentialId = descriptor.id;
                for (byte[] local : localReged) {
                    if (Arrays.equals(local,credentialId)) {
                        FidoLogger.debug(TAG, "hasLocalAuth already reged");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void initRequest(RequestOptions request) {
        this.request = request;
    }
}
