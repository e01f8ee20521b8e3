/*
 * Carries one credential operation: the incoming intent, parsed options, caller origin and
 * signatures, source, mode, messenger and SDK version, plus any Fido2Exception found while
 * building it. Subclass factories fill these through the setters. The two response methods build
 * result or error intents through Fido2IntentHandler, each copying the request id from the
 * incoming intent.
 */
package app.credential.request;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Messenger;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.RequestOptions;

public class CredentialRequest {
    /**
     * Null unless a factory records a failure; factories in CreateRequest store errors here
     * instead of throwing.
     */
    public Fido2Exception exception;
    public String operation;
    public String origin;
    /**
     * intent is the incoming Intent, fixed at construction. origin holds the string set by
     * setOrigin.
     */
    public final Intent intent;
    public int mode;
    public Messenger messenger;
    /**
     * Can be null when a factory returned early, as CreateRequest.createFromIntent does when the
     * provider request is missing.
     */
    public RequestOptions options;
    public int sdkVersion;
    public Signature[] signatures;
    /**
     * Chooses the response shape in subclasses such as CreateRequest, where a null source yields
     * null responses.
     */
    public RequestSource source;
	
	
	public String getOrigin(){
		return origin;
	}
	
	public Fido2Exception getException(){
		return exception;
	}
	
	public int getSdkVersion(){
		return sdkVersion;
	}
	
	public Messenger getMessenger(){
		return messenger;
	}
	
	public String getOperation(){
		return operation;
	}
	
	public Intent getIntent(){
		return intent;
	}
	
	public RequestOptions getOptions(){
		return options;
	}
	
	public RequestSource getSource(){
		return source;
	}
	
    public CredentialRequest(Intent intent) {
        this.intent = intent;
    }

    public Intent makeErrorResponse(Exception e) {
        Intent errorIntent = Fido2IntentHandler.buildErrorIntent(e);
        Fido2IntentHandler.copyRequestId(this.intent, errorIntent);
        return errorIntent;
    }

    /**
     * The success intent always carries ClientStatus.OK together with the given response.
     */
    public Intent makeSuccessResponse(AuthenticatorResponse authenticatorResponse) {
        Intent resultIntent = Fido2IntentHandler.buildResultIntent(ClientStatus.OK, authenticatorResponse);
        Fido2IntentHandler.copyRequestId(this.intent, resultIntent);
        return resultIntent;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOptions(RequestOptions requestOptions) {
        this.options = requestOptions;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setSignatures(Signature[] signatures) {
        this.signatures = signatures;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setException(Fido2Exception exception) {
        this.exception = exception;
    }

    public void setSource(RequestSource requestSource) {
        this.source = requestSource;
    }

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
