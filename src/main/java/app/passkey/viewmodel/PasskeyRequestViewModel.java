/*
 * Carries the credential, QR operation, two messengers and selected position for a passkey request
 * screen. It extends ThreadSafeViewModel directly rather than BaseViewModel, so it has no
 * Fido2Client and makes no client calls. It inherits the hidden flag and postValue, and otherwise
 * holds values only.
 */
package app.passkey.viewmodel;

import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;

/**
 * Request data for one screen. It keeps two messengers apart. selectedPosition is 0 and the references
 * are null until set; nothing is copied.
 */
public class PasskeyRequestViewModel extends ThreadSafeViewModel {
    public PasskeyRequestData.Credential credential;
    public QrContents.Operation operation;
    public InternalMessenger messenger;
    public InternalMessenger secondaryMessenger;
    /**
     * No range check is made here. setSelectedPosition stores any int, including negative values.
     */
    public int selectedPosition = 0;

    public PasskeyRequestData.Credential getCredential() {
        return credential;
    }

    public QrContents.Operation getOperation() {
        return operation;
    }

    public InternalMessenger getMessenger() {
        return messenger;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public InternalMessenger getSecondaryMessenger() {
        return secondaryMessenger;
    }

    public void setCredential(PasskeyRequestData.Credential credential) {
        this.credential = credential;
    }

    public void setOperation(QrContents.Operation operation) {
        this.operation = operation;
    }

    public void setMessenger(InternalMessenger messenger) {
        this.messenger = messenger;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSecondaryMessenger(InternalMessenger secondaryMessenger) {
        this.secondaryMessenger = secondaryMessenger;
    }
}
