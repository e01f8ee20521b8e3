/*
 * Keeps a detection response, result list, selected position, relying-party data and messenger for
 * a result screen, and reaches the shared client through BaseViewModel.
 */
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
    public String rpId;
    public String rpName;
    /**
     * This is a raw ArrayList. Its element type is not checked at compile time, so readers must
     * cast what they take out.
     */
    public ArrayList results;
    public boolean fromQrActivity;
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

    public String getRpId() {
        return rpId;
    }

    public String getRpName() {
        return rpName;
    }

    public ArrayList getResults() {
        return results;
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

    /**
     * The position is not checked against the size of results. Keeping them consistent is up to
     * the caller.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public void setRpName(String rpName) {
        this.rpName = rpName;
    }

    /**
     * Stores the caller's list itself. Changes the caller makes later appear through getResults.
     */
    public void setResults(ArrayList results) {
        this.results = results;
    }
}
