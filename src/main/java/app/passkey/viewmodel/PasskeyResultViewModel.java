package app.passkey.viewmodel;

import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.passkey.hand.DetectionResponse;

import java.util.ArrayList;

/**
 * Result state for one screen. selectedPosition is 0 and the references are null until their setters
 * run. results is returned as the same list that was stored.
 */
public class PasskeyResultViewModel extends BaseViewModel {
    public DetectionResponse detectionResponse;
    public int selectedPosition = 0;
    public String passkeyId;
    public String origin;
    public ArrayList results;
    public boolean ready;
    public InternalMessenger messenger;

    public InternalMessenger getMessenger() {
        return messenger;
    }

    public DetectionResponse getDetectionResponse() {
        return detectionResponse;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getPasskeyId() {
        return passkeyId;
    }

    public String getOrigin() {
        return origin;
    }

    public ArrayList getResults() {
        return results;
    }

    public boolean isReady() {
        return ready;
    }

    public void setMessenger(InternalMessenger messenger) {
        this.messenger = messenger;
    }

    public void setDetectionResponse(DetectionResponse detectionResponse) {
        this.detectionResponse = detectionResponse;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setPasskeyId(String passkeyId) {
        this.passkeyId = passkeyId;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setResults(ArrayList results) {
        this.results = results;
    }
}
