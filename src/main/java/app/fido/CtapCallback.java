/*
 * Passes a CTAP run's outcome back to QrAuthenticatorExecutor. A response or an auth error byte
 * becomes the completed response, and a lack of support ends the session with NOT_SUPPORTED.
 */
package app.fido;

import com.garletra.fido2.client.Fido2QRAuthenticatorClient;

import app.util.ByteUtils;
import app.util.FidoLogger;

import ctap.CtapClient;

public class CtapCallback implements CtapClient.CtapResponseHandler {
  private static final String TAG = "QrAuthenticatorExecutor";

  private final QrAuthenticatorExecutor executor;

  public CtapCallback(QrAuthenticatorExecutor executor) {
    this.executor = executor;
  }

  @Override
  public void onCtapSend(byte[] data) {
    FidoLogger.info(TAG, "CTAP send: " + ByteUtils.base64Encode(data));
    executor.onCompleted(data);
  }

  @Override
  public void onAuthError(byte error) {
    FidoLogger.error(TAG, "CTAP onAuthError");
    // The error byte alone forms the response, so onCompleted reads it as the status code at index
    // 0.
    executor.onCompleted(new byte[]{error});
  }

  @Override
  public void onNotSupport() {
    FidoLogger.error(TAG, "CTAP onNotSupport");
    executor.callHybridError(Fido2QRAuthenticatorClient.Status.NOT_SUPPORTED);
  }
}
