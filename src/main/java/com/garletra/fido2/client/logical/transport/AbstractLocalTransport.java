/*
 * Base for transports that run on the device itself: subclasses report support for a context and a
 * forceLocal flag, and prepare each request in initRequest. init stores the request options before
 * handing them to initRequest, and hasLocalAuth later checks those stored options against the
 * local credential cache.
 */
package com.garletra.fido2.client.logical.transport;

import android.content.Context;

import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import app.util.FidoLogger;
import app.util.ByteUtils;

import java.util.List;

public abstract class AbstractLocalTransport implements ITransport {

    private static final String TAG = "AbstractLocalTransport";
    private RequestOptions requestOptions = null;

    public abstract boolean support(Context context);

    public abstract boolean forceLocal();

    public abstract void initRequest(RequestOptions options);

    public AbstractLocalTransport(Context ctx) {
    }

    /**
     * True only when the stored options are a PublicKeyCredentialRequestOptions whose allow list
     * holds at least one credential id that, Base64-encoded, Fido2Cache reports as cached; before
     * init, with other options, or with a null or empty allow list, it returns false.
     */
    public boolean hasLocalAuth(Context context) {
        FidoLogger.info(TAG, "hasLocalAuth");
        if (requestOptions != null && requestOptions instanceof PublicKeyCredentialRequestOptions) {
            PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) requestOptions;
            List<PublicKeyCredentialDescriptor> allowList = options.getAllowList();
            if ((allowList != null) && (allowList.size() > 0)) {
                for (PublicKeyCredentialDescriptor credentialDescriptor : allowList) {
                    boolean result = Fido2Cache.isLocalCache(context, ByteUtils.base64Encode(credentialDescriptor.id));
                    FidoLogger.info(TAG, "hasLocalAuth result:" + result);
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void init(RequestOptions entity) {
        this.requestOptions = entity;
        initRequest(entity);
    }

}
