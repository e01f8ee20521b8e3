/*
 * Holds a QR operation and a scanned flag for a QR screen; scanned starts false and operation
 * starts null.
 */
package app.passkey.viewmodel;

import com.garletra.fido2.client.hybrid.qr.QrContents;

public class QrOperationViewModel extends BaseViewModel {
    public QrContents.Operation operation;
    public boolean scanned;

    public QrContents.Operation getOperation() {
        return operation;
    }

    public boolean isScanned() {
        return scanned;
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    public void setOperation(QrContents.Operation operation) {
        this.operation = operation;
    }
}
