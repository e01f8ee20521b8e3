package ctap;

import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.logical.transport.TransportView;

/**
 * The screen side of a QR authenticator session: the transport's biometric, passkey and
 * safety-key steps, plus the loading, Bluetooth permission and error events of the session.
 */
public interface HybridCallback extends TransportView {
    void onPrepareLoading(QrContents.Operation operation);

    void onCloseLoading();

    void onBlePermissionGranted(String[] permissions);

    /** The permissions are still to be granted; the screen asks the user for them. */
    void onBlePermissionDenied(String[] permissions);

    void onHybridError(Fido2QRAuthenticatorClient.Status status);
}
