/*
 * Runs the authenticator side of a QR-started hybrid session. startExecution sets RUNNING and
 * hands runExecution to the disk-IO thread, which checks support, installs MyCableListener and
 * connects the cable channel; once connected, the listener starts BLE advertising. Incoming cable
 * data first drives the handshake in cableCodec; after that, each decrypted message is parsed into
 * a MessageProtocol, and a CTAP request runs on the disk-IO thread through ctapClient.
 * CtapCallback feeds the result to onCompleted, which encrypts it, sends it as the final message,
 * sets END and releases. Errors are posted to the main thread and end the session in
 * finishWithError, and most later callbacks return early once isEnd holds; setListener creates
 * hybridListener and ctapClient, which the run and data paths use without null checks.
 */
package app.fido;

import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.executor.Fido2Executor;
import com.garletra.fido2.client.hybrid.AbstractHybridHand;
import com.garletra.fido2.client.hybrid.MessageProtocol;
import com.garletra.fido2.client.hybrid.QrAuthenticatorCrypto;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.InternalMessenger;
import com.garletra.fido2.client.logical.transport.local.PasskeyCreationData;
import com.garletra.fido2.client.logical.transport.local.PasskeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyResult;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.oplus.omes.srp.sysintegrity.SrpClient;

import java.util.concurrent.atomic.AtomicInteger;

import app.fido.auth.BaseAuthenticator;
import app.qrcode.QrDataDecoder;
import app.util.ByteUtils;
import app.util.FidoLogger;
import analytics.TrackHelper;
import fido.FidoUtil;
import fido.TaskExecutor;
import ble.task.HybridBleAdvertise;
import ble.task.TaskCallback;
import ctap.CtapClient;
import ctap.HybridCallback;
import ctap.HybridSessionImpl;

public class QrAuthenticatorExecutor extends CableExecutor {
  private static final String TAG = "QrAuthenticatorExecutor";

  /**
   * Decoded QR contents, which supply the salt, the QR key, the operation and the BLE service
   * data, and which seed cableCodec.
   */
  public final QrDataDecoder qrCodeData;
  /**
   * Built from the QR data in the constructor; isReady tells whether the handshake has completed,
   * and after that it encrypts and decrypts every cable message.
   */
  public final QrAuthenticatorCrypto cableCodec;
  /**
   * Volatile so that a replacement made by startBleAdvertise on one thread is seen by
   * stopBleAdvertise on another.
   */
  public volatile HybridBleAdvertise bleAdvertiser;
  /**
   * Created lazily in setListener and kept across calls; it filters callbacks through the
   * executor's END state.
   */
  public HybridListenerProxy hybridListener;
  public final AbstractLocalTransport localTransport;
  /**
   * Counts cable connection attempts; connectCable and onDisconnected compare it with 3, and only
   * finishWithError resets it.
   */
  public final AtomicInteger retryCount = new AtomicInteger(0);
  /**
   * The last decoded cable message, replaced on each post-handshake message and read by
   * getPendingRequest.
   */
  public MessageProtocol protocol;
  /**
   * Set once, on the first data that arrives after the handshake; onDisconnected uses it to decide
   * whether a drop ends the session.
   */
  public boolean handshakeDone = false;
  /**
   * Passed to hybridHand and localTransport, and lets checkSupport succeed without the other
   * checks.
   */
  public final boolean ksAccepted;
  /**
   * Rebuilt as a HybridSessionImpl on every setListener call.
   */
  public CtapClient ctapClient;

  public QrAuthenticatorExecutor(
      Fido2QRAuthenticatorClient client,
      AbstractLocalTransport localTransport,
      AbstractHybridHand hybridHand,
      AbstractPasskeyHand passkeyHand,
      QrDataDecoder qrCodeData,
      boolean accepted) {
    super(client, hybridHand, passkeyHand);
    this.localTransport = localTransport;
    this.qrCodeData = qrCodeData;
    this.ksAccepted = accepted;
    // The flag reaches hybridHand before the codec is built from the QR data.
    hybridHand.setKsAccepted(accepted);
    this.cableCodec = new QrAuthenticatorCrypto(qrCodeData);
  }

  /**
   * Runs on the disk-IO thread. The QR key is set from the server domain before connectCable reads
   * it as hex, and the listener is installed first so that connection events reach
   * MyCableListener; when connecting fails, connectCable has already reported the error, so this
   * just returns.
   */
  private void runExecution() {
    FidoLogger.info(TAG, "execute start");
    if (isEnd()) return;
    if (!checkSupport()) {
      callHybridError(Fido2QRAuthenticatorClient.Status.NOT_SUPPORTED);
      return;
    }
    qrCodeData.setQrKey(hybridHand.getCableServerDomain());
    hybridHand.setOnCableListener(new MyCableListener());
    TrackHelper.startWssConnect(client.getSession());
    if (!connectCable(false)) return;
    hybridListener.onPrepareLoading(qrCodeData.getOperation());
    FidoLogger.info(TAG, "execute end");
  }

  /**
   * Posting to the main thread lets IO and BLE callback threads report errors while
   * finishWithError itself always runs on main.
   */
  public final void callHybridError(Fido2QRAuthenticatorClient.Status status) {
    FidoLogger.error(TAG, "callHybridError status:" + status);
    TaskExecutor.getInstance().postToMain(() -> finishWithError(status));
  }

  /**
   * Requires both hands. Example: with ksAccepted false, no credential manager, a FIDO2 key
   * present and a null TEE version, the result is false; with CODE_2 or higher instead of null, it
   * is true.
   */
  public final boolean checkSupport() {
    FidoLogger.info(TAG, "checkSupport");
    if ((hybridHand != null) && (passkeyHand != null)) {
      if (ksAccepted) return true;
      if (FidoUtil.hasCredentialManager(context) &&
              !SrpClient.getInstance(context).needUpgrade()) {
        return true;
      }
      TeeVersion teeVersion = hybridHand.getTeeVersion();
      FidoLogger.info(TAG, "TeeVersion:" + teeVersion);
      return hybridHand.isFido2KeyExist() &&
              (teeVersion != null &&
                      teeVersion.getCode() >= TeeVersion.CODE_2.getCode());
    }
    return false;
  }

  /**
   * An already-connected hand returns true at once without counting an attempt.
   */
  public boolean connectCable(boolean retry) {
    connected = true;
    if (hybridHand.isConnected()) return true;

    // At most three connection attempts per session
    if (retryCount.incrementAndGet() <= 3) {
      // Connects on the "/cable/connect" path using the salt and QR key as hex, passing the retry
      // flag through; a failure reports ERROR_CABLE_CONNECT and returns false.
      boolean connected = hybridHand.connectFromAk(
              "/cable/connect",
              ByteUtils.toHex(qrCodeData.salt),
              qrCodeData.getQrKeyHex(),
              retry);
      if (!connected) {
        callHybridError(Fido2QRAuthenticatorClient.Status.ERROR_CABLE_CONNECT);
      }
      return connected;
    } else {
      // Example: with three attempts already counted, the fourth call raises retryCount to 4 and
      // ends the session with CLIENT_SHUTDOWN instead of connecting.
      callHybridError(Fido2QRAuthenticatorClient.Status.CLIENT_SHUTDOWN);
      return false;
    }
  }

  public void startExecution() {
    setState(Fido2Executor.State.RUNNING);

    // A missing QR payload is reported at once and runExecution is never scheduled.
    if (qrCodeData == null) {
      callHybridError(Fido2QRAuthenticatorClient.Status.ERROR_QR_CODE);
      return;
    }

    TaskExecutor.getInstance().postToDiskIo(this::runExecution);
  }

  public Request getPendingRequest() {
    // Reading the field once into a local keeps a concurrent replacement from landing between the
    // null check and the use.
    MessageProtocol current = protocol;
    if (current == null) return null;
    return current.getRequest();
  }

  public final void finishWithError(Fido2QRAuthenticatorClient.Status status) {
    // Only the first error ends the session; any later error, including a SHUTDOWN arriving after
    // onCompleted, returns here.
    if (isEnd()) {
      FidoLogger.warn(TAG, "callHybridError isStateEnd,return");
      return;
    }
    // END is set before the listener call, and because HybridListenerProxy.onHybridError does not
    // check isEnd, the error still reaches the delegate.
    setState(Fido2Executor.State.END);
    retryCount.set(0);
    hybridListener.onHybridError(status);
    release();
  }

  /**
   * Runs on the disk-IO thread; the result arrives through CtapCallback, which calls onCompleted
   * or callHybridError.
   */
  public final void runCtap(Request request, BaseAuthenticator auth) {
    FidoLogger.info(TAG, "CTAP run");
    if (isEnd()) return;

    try {
      ctapClient.process(request, auth, new CtapCallback(this));
    } catch (Exception e) {
      FidoLogger.errorWithCause(TAG, "CTAP Exception", e);
      // An exception still produces a final answer to the peer: a one-byte response with status
      // 127.
      onCompleted(new byte[]{127});
    }
  }

  /**
   * Serves as the reconnect hook for sendCable, so each reconnect counts toward the three-attempt
   * limit.
   */
  public final Boolean retryConnect() {
    return connectCable(true);
  }

  public final void onCompleted(byte[] response) {
    FidoLogger.info(TAG, "onCompleted");
    // A CTAP result that arrives after an error or shutdown is dropped without being sent.
    if (isEnd()) {
      FidoLogger.warn(TAG, "CTAP isStateEnd,return");
      return;
    }
    // The first byte of a CTAP response is its status code
    byte status = response[0];
    boolean success = ClientStatus.OK.getStatus() == status;
    TrackHelper.endCtapProcessing(
            client.getSession(),
            success,
            ByteUtils.fromBcd(status),
            ""
    );

    // Encode, then encrypt, then send as final. Only after that is the client notified and the
    // session released. The session ends once the answer is out, so the caller's SHUTDOWN that
    // follows it is not reported as an error.
    byte[] respBytes = MessageProtocol.wrapCtap(response);
    byte[] bytes = cableCodec.encrypt(respBytes);
    sendCable(bytes, true);
    setState(Fido2Executor.State.END);
    // The client receives the raw status byte; for example, a strategy mismatch in
    // processCableData arrives here as -30.
    client.notifyCompleted(status);
    release();
  }

  public void sendCable(byte[] msg, boolean isFinal) {
    // isFinal marks the last message of the session, and retryConnect is the hook used when the
    // channel needs reconnecting.
    sendBytesInternal(msg, isFinal, this::retryConnect);
  }

  public void setListener(HybridCallback callback) {
    // Only the delegate changes on later calls, so objects already holding the proxy keep working.
    if (hybridListener == null) {
      hybridListener = new HybridListenerProxy();
    }
    hybridListener.setDelegate(callback);
    ctapClient = new HybridSessionImpl(hybridListener, localTransport);
    localTransport.attachView(hybridListener);
    localTransport.setKsAccepted(ksAccepted);
    // The transport starts with no request; processCableData initialises it again with each real
    // CTAP request.
    localTransport.initRequestHybrid(null, client.getSession());
  }

  public final void startBleAdvertise() {
    FidoLogger.info(TAG, "startBleAdvertise");
    // Any previous advertiser is cancelled, so only one advertisement runs at a time.
    if (bleAdvertiser != null) {
      bleAdvertiser.cancel();
    }
    bleAdvertiser = new HybridBleAdvertise(context);
    bleAdvertiser.setPermissionManager(client.getResultHolder());
    byte[] serviceData = qrCodeData.buildBleServiceData();
    bleAdvertiser.setServiceData(serviceData);
    bleAdvertiser.executeAsync(new TaskCallback() {
      @Override
      public void onPermissionDenied(String[] permissions) {
        FidoLogger.warn(TAG, "onBlePermissionDenied");
        TaskExecutor.getInstance().postToMain(() -> {
          if (isEnd()) {
            return;
          }

          setState(Fido2Executor.State.END);
          hybridListener.onBlePermissionDenied(permissions);
          release();
        });
      }

      @Override
      public void onPermissionGranted(String[] permissions) {
        FidoLogger.warn(TAG, "onBlePermissionGranted");
        TaskExecutor.getInstance().postToMain(() -> {
          // A grant only informs the listener; the session keeps running.
          if (isEnd()) return;
          hybridListener.onBlePermissionGranted(permissions);
        });
      }

      @Override
      public void onSuccess(Object result) {
        // The result is cast to Boolean; true changes nothing, and false ends the session with
        // ERROR_BLE_ADVERTISE.
        Boolean success = (Boolean) result;
        FidoLogger.info(TAG, "onBleResult " + success);
        if (!success) {
          callHybridError(Fido2QRAuthenticatorClient.Status.ERROR_BLE_ADVERTISE);
        }
      }

      @Override
      public void onError(int code) {
        FidoLogger.warn(TAG, "onBleError code=" + code);
        // Any code other than 1 ends with the general advertising error.
        Fido2QRAuthenticatorClient.Status status = Fido2QRAuthenticatorClient.Status.ERROR_BLE_ADVERTISE;
        // Code 1 means Bluetooth is switched off
        if (code == 1) {
          status = Fido2QRAuthenticatorClient.Status.ERROR_BLE_OFF;
        }
        callHybridError(status);
      }
    });
  }

  public final void stopBleAdvertise() {
    FidoLogger.info(TAG, "stopBleAdvertise");
    if (bleAdvertiser != null) {
      bleAdvertiser.cancel();
      // Clearing the field makes repeated calls no-ops and makes startBleAdvertise build a fresh
      // advertiser.
      bleAdvertiser = null;
    }
  }

  @Override
  public void release() {
    // The superclass release runs first, then advertising is stopped.
    super.release();
    FidoLogger.info(TAG, "release");
    stopBleAdvertise();
  }

  @Override
  public void processCableData(byte[] bytes) {
    FidoLogger.info(TAG, "onReceiveCableData");

    // True only for the first message after the codec became ready, so the noise phase is recorded
    // as ended exactly once.
    if (!handshakeDone && cableCodec.isReady()) {
      handshakeDone = true;
      TrackHelper.endWssNoise(client.getSession());
    }

    if (!cableCodec.isReady()) {
      // Answer the handshake, then send the encrypted post-handshake info
      stopBleAdvertise();
      sendCable(cableCodec.handleHandshake(bytes), false);
      // Needs ctapClient from setListener; the cable info goes out encrypted, so it is sent only
      // after the handshake reply.
      byte[] sendCableInfoBytes = ctapClient.getCableInfo();
      byte[] respData = cableCodec.encrypt(sendCableInfoBytes);
      sendCable(respData, false);
    } else {
      hybridListener.onCloseLoading();
      // Every decrypted message replaces protocol, so getPendingRequest always sees the newest
      // request.
      protocol = new MessageProtocol(true, cableCodec.decrypt(bytes));
      FidoLogger.info(TAG, "MessageType=" + protocol.getMsgType());
      switch (protocol.getMsgType()) {
        case SHUTDOWN:
          // A SHUTDOWN from the peer ends the session as CLIENT_SHUTDOWN unless onCompleted has
          // already ended it.
          callHybridError(Fido2QRAuthenticatorClient.Status.CLIENT_SHUTDOWN);
          break;
        case CTAP:
          Request request = protocol.getRequest();
          if (request == null) {
            FidoLogger.error(TAG, "Request data is null");
            // A CTAP message with no request is answered with the one-byte status 1 and closes the
            // session.
            onCompleted(new byte[]{1});
            break;
          }

          // The transport is re-initialised with the actual request before the authenticator is
          // fetched from it.
          localTransport.initRequestHybrid(request, client.getSession());
          BaseAuthenticator authenticator = localTransport.getAuthenticator();
          if ((request instanceof AuthenticatorGetAssertionRequest) &&
                  localTransport.hasLocalAuth()) {
            authenticator = localTransport.getAuthenticator();
          }

          // A request that fails strategy matching is answered with status -30 and never runs.
          if (!ctapClient.matchStrategy(request, authenticator)) {
            FidoLogger.error(TAG, "matchingStrategy failed");
            onCompleted(new byte[]{-30});
            break;
          }
          TrackHelper.startCtapProcessing(client.getSession(), request);
          BaseAuthenticator finalAuthenticator = authenticator;
          // CTAP work leaves the cable data thread, and the result comes back later through
          // CtapCallback.
          TaskExecutor.getInstance().postToDiskIo(() -> {
            runCtap(request, finalAuthenticator);
          });
          break;
        // Other message types are ignored and leave the session running.
        default:
          break;
      }
    }
  }

  /**
   * Forwards every HybridCallback to the delegate. Most calls are dropped once the executor
   * reaches END, but BLE permission and hybrid error callbacks pass regardless, since the code
   * that ends the session sets END before calling them.
   */
  public class HybridListenerProxy implements HybridCallback {
    public HybridCallback delegate;

    @Override
    public void onPrepareLoading(QrContents.Operation operation) {
      FidoLogger.info(TAG, "onPrepareLoading, State:" + getState());
      if (isEnd()) return;
      delegate.onPrepareLoading(operation);
    }

    @Override
    public void onCloseLoading() {
      FidoLogger.info(TAG, "onCloseLoading, State:" + getState());
      if (isEnd()) return;
      delegate.onCloseLoading();
    }

    @Override
    public void onSafetyFinish(Operation operation, boolean success) {
      FidoLogger.info(TAG, "onSafetyFinish Operation:" + operation + ",State:" + getState());
      if (isEnd()) {
        return;
      }
      delegate.onSafetyFinish(operation, success);
    }

    @Override
    public void onPasskeyFinish(Operation operation) {
      FidoLogger.info(TAG, "onPasskeyFinish,State:" + getState());
      if (isEnd()) return;
      delegate.onPasskeyFinish(operation);
    }

    @Override
    public void onBiometricsMatch(BiometricData biometricData, InternalMessenger internalMessenger) {
      FidoLogger.info(TAG, "onBiometricsMatch,State:" + getState());
      if (isEnd()) return;
      delegate.onBiometricsMatch(biometricData, internalMessenger);
    }

    @Override
    public void onBiometricsRecord(BiometricData biometricData, InternalMessenger internalMessenger) {
      FidoLogger.info(TAG, "onBiometricsRecord,State:" + getState());
      if (isEnd()) return;
      delegate.onBiometricsRecord(biometricData, internalMessenger);
    }

    @Override
    public void onPasskeyCreation(PasskeyCreationData passkeyCreationData, InternalMessenger internalMessenger) {
      FidoLogger.info(TAG, "onPasskeyCreation,State:" + getState());
      if (isEnd()) return;
      delegate.onPasskeyCreation(passkeyCreationData, internalMessenger);
    }

    @Override
    public void onPasskeyRequest(PasskeyRequestData passkeyRequestData, InternalMessenger internalMessenger) {
      FidoLogger.info(TAG, "onPasskeyRequest,State:" + getState());
      if (isEnd()) return;
      delegate.onPasskeyRequest(passkeyRequestData, internalMessenger);
    }

    @Override
    public void onSafetyKeyCreation(SafetyKeyCreationData safetyKeyCreationData, InternalMessenger safetyKeyMessenger) {
      FidoLogger.info(TAG, "onSafetyKeyCreation,State:" + getState());
      if (isEnd()) return;
      delegate.onSafetyKeyCreation(safetyKeyCreationData, safetyKeyMessenger);
      // After the delegate sees the data, the proxy itself tells the messenger to CONTINUE.
      safetyKeyMessenger.sendResult(new SafetyKeyResult(SafetyKeyResult.RESULT.CONTINUE));
    }

    @Override
    public void onSafetyKeyRequest(SafetyKeyRequestData safetyKeyRequestData, InternalMessenger internalMessenger) {
      FidoLogger.info(TAG, "onSafetyKeyRequest,State:" + getState());
      if (isEnd()) return;
      delegate.onSafetyKeyRequest(safetyKeyRequestData, internalMessenger);
      // As with creation, the request is answered with CONTINUE after the delegate is notified.
      internalMessenger.sendResult(new SafetyKeyResult(SafetyKeyResult.RESULT.CONTINUE));
    }

    @Override
    public void onBlePermissionGranted(String[] permissions) {
      FidoLogger.info(TAG, "onBlePermissionGranted, State:" + getState());
      delegate.onBlePermissionGranted(permissions);
    }

    @Override
    public void onBlePermissionDenied(String[] permissions) {
      FidoLogger.info(TAG, "onBlePermissionDenied, State:" + getState());
      delegate.onBlePermissionDenied(permissions);
    }

    @Override
    public void onHybridError(Fido2QRAuthenticatorClient.Status status) {
      FidoLogger.info(TAG, "onHybridError, State:" + getState());
      delegate.onHybridError(status);
    }

    public void setDelegate(HybridCallback callback) {
      delegate = callback;
    }
  }

  public class MyCableListener extends CableExecutor.CableListener {

    @Override
    public void onDisconnected() {
      FidoLogger.error(TAG, "MyCableListener onDisconnected");
      super.onDisconnected();
      // A drop before the handshake, or after three attempts, ends the session; otherwise it waits
      // for retryConnect on the next send. Example: handshakeDone true and retryCount 1 leaves the
      // session running.
      if (!handshakeDone || retryCount.get() >= 3) {
        callHybridError(Fido2QRAuthenticatorClient.Status.CLIENT_SHUTDOWN);
      }
    }

    @Override
    public void onConnectError(String reason) {
      FidoLogger.error(TAG, "MyCableListener onConnectError:" + reason);
      super.onConnectError(reason);
      // Every connect error ends the session, whatever the retry count.
      callHybridError(Fido2QRAuthenticatorClient.Status.ERROR_CABLE_CONNECT);
    }

    @Override
    public void onConnected() {
      FidoLogger.info(TAG, "MyCableListener onConnected");
      // A reconnect after the handshake does not start BLE advertising again.
      if (isEnd() || cableCodec.isReady()) {
        FidoLogger.warn(TAG, "isAlreadyHandshake, may be retry");
        return;
      }
      TrackHelper.endWssConnect(client.getSession(), true, 0, "");
      TrackHelper.startWssNoise(client.getSession());
      // BLE advertising starts only once the cable connection is up.
      startBleAdvertise();
    }
  }
}
