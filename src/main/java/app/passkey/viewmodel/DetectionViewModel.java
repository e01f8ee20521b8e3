package app.passkey.viewmodel;

import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.passkey.hand.DetectionResponse;

/**
 * Detection state kept for one screen. References stay null and ready stays false until set.
 * Objects are stored and returned as given, not copied.
 */
public class DetectionViewModel extends BaseViewModel {
    public DetectionResponse detectionResponse;
    public boolean ready;
    public String passkeyId;
    public String origin;
    public String qrUrl;
    public InternalMessenger messenger;

    public InternalMessenger getMessenger() {
        return messenger;
    }

    public DetectionResponse getDetectionResponse() {
        return detectionResponse;
    }

    public String getPasskeyId() {
        return passkeyId;
    }

    public String getQrUrl() {
        return qrUrl;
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

    public void setPasskeyId(String passkeyId) {
        this.passkeyId = passkeyId;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setQrUrl(String qrUrl) {
        this.qrUrl = qrUrl;
    }
}
