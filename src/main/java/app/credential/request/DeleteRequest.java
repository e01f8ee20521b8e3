/*
 * Builds delete requests either bare from an intent, leaving the options null, or with
 * DeleteOptions deserialized from JSON. Neither path validates input or records an exception.
 */
package app.credential.request;

import android.content.Intent;

import app.util.JsonConverter;

import com.garletra.fido2.param.client.DeleteOptions;

public class DeleteRequest extends CredentialRequest {
    public DeleteRequest(Intent intent) {
        super(intent);
    }

    public static CredentialRequest fromIntent(Intent intent) {
        return new DeleteRequest(intent);
    }

    public static CredentialRequest fromDeleteJson(Intent intent, String json) {
        CredentialRequest request = new DeleteRequest(intent);
        request.setOptions(JsonConverter.fromJson(json, DeleteOptions.class));
        return request;
    }
}
