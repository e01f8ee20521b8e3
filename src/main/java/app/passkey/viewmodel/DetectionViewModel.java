/*
 * Keeps the detection response, relying-party id, relying-party name, display name and messenger
 * for a detection screen, and reaches the shared client through BaseViewModel.
 */
package app.passkey.viewmodel;

import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.passkey.hand.DetectionResponse;

/**
 * Detection state kept for one screen. References stay null and fromQrActivity stays false until set.
 * Objects are stored and returned as given, not copied.
 */
public class DetectionViewModel extends BaseViewModel {
    public DetectionResponse detectionResponse;
    /**
     * Set by the caller to record that the screen was opened from the QR activity. This class does
     * not read it.
     */
    public boolean fromQrActivity;
    public String rpId;
    public String rpName;
    public String displayName;
    /**
     * This messenger is separate from the client in BaseViewModel. Setting one does not change the
     * other.
     */
    public InternalMessenger messenger;

    public InternalMessenger getMessenger() {
        return messenger;
    }

    public DetectionResponse getDetectionResponse() {
        return detectionResponse;
    }

    public String getRpId() {
        return rpId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isFromQrActivity() {
        return fromQrActivity;
    }

    public void setMessenger(InternalMessenger messenger) {
        this.messenger = messenger;
    }

    public void setDetectionResponse(DetectionResponse detectionResponse) {
        this.detectionResponse = detectionResponse;
    }

    public void setFromQrActivity(boolean fromQrActivity) {
        this.fromQrActivity = fromQrActivity;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public void setRpName(String rpName) {
        this.rpName = rpName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
