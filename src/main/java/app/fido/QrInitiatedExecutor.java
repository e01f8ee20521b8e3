/*
 * Runs a FIDO2 registration or sign-in through a phone that scans a QR code and answers over BLE
 * and a cable tunnel. execute hands the blocking sequence in execute2 to a disk IO thread. That
 * sequence builds QR contents from the request options, shows the QR bitmap, waits for a matching
 * BLE advert, connects the tunnel and lets Fido2Processor run CTAP through ctapHandler. Commands
 * leave through sendCommand and replies return through processCableData. Callbacks to the
 * HybridCallback are posted to the main thread and dropped once the state is END. reportError,
 * permission denial and release all set END, so the first terminal event wins.
 */
package app.fido;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import analytics.TrackHelper;

import app.fido.qr.QrInitiatedTransport;

import app.fido2.Fido2Client;

import app.util.ByteUtils;
import app.util.FidoLogger;

import ble.task.HybridBleScan;
import ble.task.TaskCallback;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.executor.Fido2Executor;
import com.garletra.fido2.client.hybrid.AbstractHybridHand;
import com.garletra.fido2.client.hybrid.QrInitiatedCrypto;
import com.garletra.fido2.client.hybrid.MessageProtocol;
import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.client.hybrid.qr.QrContentsEncoder;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.passkey.AbstractPasskeyHand;

import fido.TaskExecutor;

import fido.client.Fido2Processor;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as ctapHandler's CommandSender, so the processor's CTAP requests end up in sendCommand
 * and the tunnel's decrypted replies are fed back to ctapHandler.
 */
public class QrInitiatedExecutor extends CableExecutor
        implements QrInitiatedTransport.CommandSender {
    private static final String TAG = "QrInitiatedExecutor";

    /**
     * Created once per executor and stopped in release only when a connection was made.
     */
    public final QrInitiatedTransport ctapHandler;

    /**
     * Stays null until execute2 sets it; showQrCode, startBleScan and connectCable dereference it,
     * so they must run after that step.
     */
    public QrContentsEncoder qrContents;
    /**
     * Set the first time processCableData sees a ready tunnel, so the end of the handshake is
     * tracked only once.
     */
    public boolean handshakeSent = false;
    /**
     * Created in showQrCode before any connection, so processCableData, sendCommand and release
     * can rely on it once connected is true.
     */
    public QrInitiatedCrypto tunnel;
    /**
     * Kept so release can cancel a scan that is still running.
     */
    public HybridBleScan bleScanner;


    public QrInitiatedExecutor(Fido2Client client,AbstractHybridHand hybridHand,AbstractPasskeyHand passkeyHand){
        super(client,hybridHand,passkeyHand);
        ctapHandler = new QrInitiatedTransport();
    }

    /**
     * Can be called from BLE, network or worker threads; posting to main keeps onHybridError's
     * end-state check and callback on one thread.
     */
    public final void reportError(Fido2ApiClient.Status status, Intent data) {
        FidoLogger.error(TAG, "callHybridError status:" + status);
        TaskExecutor.getInstance().postToMain(() -> onHybridError(status, data));
    }


    /**
     * Parses the advert into qrContents. On failure it reports ERROR_BLE_SCAN itself and returns
     * false. execute2 then posts ERROR_CABLE_CONNECT as well, but the first posted error sets END
     * and onHybridError drops the second.
     */
    public final boolean connectCable(byte[] bleData){
        boolean isParsed = qrContents.parseBleServiceData(bleData);
        FidoLogger.info(TAG, "connectCable isParsed=" + isParsed);
        if(!isParsed){
            Fido2Exception ex = new Fido2Exception(ClientStatus.UNKNOWN);
            reportError(Fido2ApiClient.Status.ERROR_BLE_SCAN,client.getRequest().makeErrorResponse(ex));
            return false;
        }
        TaskExecutor.getInstance().postToMain(() -> onHybridConnecting());
        // Set before the connect attempt so that release disconnects even if the attempt fails.
        connected = true;
        // Installed before connectFromQr so onConnected, onConnectError and onDisconnected of this
        // connection reach QrCableListener.
        hybridHand.setOnCableListener(new QrCableListener());
        return hybridHand.connectFromQr(qrContents.getDomain(),"/cable/connect",qrContents.getRoutingIdHex(),qrContents.getQrKeyHex());
    }



    /**
     * Marks the executor RUNNING on the caller's thread, then moves the scan, connect and CTAP
     * exchange off it.
     */
    public void execute(){
        FidoLogger.info(TAG, "execute");
        setState(Fido2Executor.State.RUNNING);
        TaskExecutor.getInstance().postToDiskIo(() -> execute2());
    }

    /**
     * The tunnel is created here, before scanning starts, so it exists by the time any cable data
     * or handshake is needed.
     */
    public final void showQrCode() {
        this.tunnel = new QrInitiatedCrypto(qrContents);
        String content = "FIDO:/" + qrContents.getInitCode();
        Bitmap bitmap = hybridHand.generateQrBitmap(content);
        TaskExecutor.getInstance().postToMain(() -> onQrCodeBitmap(bitmap));
    }

    /**
     * Chooses REG for creation options and SIGN for request options. Any other options type, or an
     * encoder with an empty init code, reports ERROR_QR_CODE with DATA_ERR and returns null, which
     * execute2 treats as a stop.
     */
    public final QrContentsEncoder createQrContents() {
        QrContentsEncoder encoder = null;
        if(client.getRequestOptions() instanceof PublicKeyCredentialCreationOptions){
            encoder = new QrContentsEncoder(QrContents.Operation.REG);
        }else if(client.getRequestOptions() instanceof  PublicKeyCredentialRequestOptions){
            encoder = new QrContentsEncoder(QrContents.Operation.SIGN);
        }
        if(encoder == null || TextUtils.isEmpty(encoder.getInitCode())){
            Fido2Exception ex = new Fido2Exception(ClientStatus.DATA_ERR);
            reportError(Fido2ApiClient.Status.ERROR_QR_CODE,client.getRequest().makeErrorResponse(ex));
            return null;
        }
        return encoder;
    }

    /**
     * The first call sets END, and later calls return early. When the callback's onError returns
     * false, meaning it did not handle the error, the client is completed with data. release runs
     * in both cases.
     */
    public final void onHybridError(Fido2ApiClient.Status status, Intent data){
        if(isEnd()){
            FidoLogger.warn(TAG, "callHybridError isStateEnd,return");
            return;
        }
        setState(Fido2Executor.State.END);
        boolean isDisposed = ((Fido2ApiClient.HybridCallback) callback).onError(status,data);
        FidoLogger.info(TAG, "callHybridError isDisposed:" + isDisposed);
        if(!isDisposed){
            client.notifyCompleted(data);
        }
        release();
    }

    public final void onHybridConnecting(){
        FidoLogger.info(TAG, "onHybridConnecting State:" + getState());
        if(isEnd()){
            return;
        }

        ((Fido2ApiClient.HybridCallback) callback).onConnecting();

    }


    /**
     * Each early return leaves error reporting to the step that failed. An empty scan result, for
     * instance, returns silently because the scan callback already reported the error.
     */
    public final void execute2(){
        FidoLogger.info(TAG, "execute start");
        if(isEnd()){
            return;
        }
        try {
            this.qrContents = createQrContents();
            if(qrContents == null){
                FidoLogger.error(TAG, "this.mQrEncode == null");
                return;
            }
            showQrCode();

            TrackHelper.startBleListen(this.client.getSession());
            byte[] bleData = startBleScan();
            if(ByteUtils.isEmpty(bleData)){
                FidoLogger.warn(TAG, "execute bleResult is null,return");
                return ;
            }
            // Must precede the processor run so that commands written to ctapHandler reach
            // sendCommand.
            this.ctapHandler.setListener(this);
            TrackHelper.endBleListen(this.client.getSession());
            TrackHelper.startWssConnect(this.client.getSession());
            if(!connectCable(bleData)){
                Fido2Exception ex = new Fido2Exception(ClientStatus.NETWORK_ERR);
                reportError(Fido2ApiClient.Status.ERROR_CABLE_CONNECT,client.getRequest().makeErrorResponse(ex));
                return ;
            }
            // processRequest drives the CTAP exchange through ctapHandler and returns the
            // authenticator's response here.
            Fido2Processor processor = new Fido2Processor(client.getCallerPackageName(),client.getRequestSource(),this.ctapHandler,client.getSession());
            AuthenticatorResponse response = processor.processRequest(client.getRequestOptions());
            // If an error, disconnect or permission denial ended the session meanwhile, that path
            // has already completed the client, so no second response is sent.
            if(isEnd()){
                FidoLogger.warn(TAG, "execute processor isStateEnd,return");
                return ;
            }
            // Sends the shutdown message and disconnects before the success response reaches the
            // client.
            this.release();
            this.client.notifyCompleted(client.getRequest().makeSuccessResponse(response));
        }catch (Exception ex){
            FidoLogger.error(TAG, ex.toString());
            if(isEnd()){
                return ;
            }
            this.release();
            this.client.notifyCompleted(client.getRequest().makeErrorResponse(ex));
        }
        FidoLogger.info(TAG, "execute end");
    }

    public final void onQrCodeBitmap(Bitmap bitmap){
        FidoLogger.info(TAG, "onQrCodeBitmap run");
        if(isEnd()){
            return;
        }
        ((Fido2ApiClient.HybridCallback) callback).onQrCode(bitmap);
    }

    /**
     * The scanner gets qrContents to match adverts and the result holder for permission prompts.
     * The method returns whatever onSuccess stored by the time bleScanner.execute returns, and
     * null otherwise.
     */
    public final byte[] startBleScan(){
        FidoLogger.info(TAG, "startBleScan");
        AtomicReference<byte[]> result = new AtomicReference<>();
        this.bleScanner = new HybridBleScan(context);
        bleScanner.setQrHandler(qrContents);
        bleScanner.setPermissionManager(client.getResultHolder());
        this.bleScanner.execute(new TaskCallback() {
            @Override
            public void onSuccess(Object data) {
                storeResult((byte[]) data);
            }

            @Override
            public void onError(int errorCode) {
                FidoLogger.warn(TAG, "onBleError code=" + errorCode);
                Fido2ApiClient.Status status = Fido2ApiClient.Status.ERROR_BLE_SCAN;
                // Error code 1 is reported as ERROR_BLE_OFF and every other code as
                // ERROR_BLE_SCAN, both with NOT_ALLOWED_ERR.
                if(errorCode == 1){
                    status =  Fido2ApiClient.Status.ERROR_BLE_OFF;
                }
                Fido2Exception ex = new Fido2Exception(ClientStatus.NOT_ALLOWED_ERR);
                reportError(status,client.getRequest().makeErrorResponse(ex));
            }

            @Override
            public void onPermissionGranted(String[] permissions) {
                FidoLogger.info(TAG, "onBlePermissionGranted");
                TaskExecutor.getInstance().postToMain(() -> {
                    if(isEnd()){
                        return;
                    }
                    ((Fido2ApiClient.HybridCallback) callback).onDomains(permissions);
                });
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                FidoLogger.warn(TAG, "onBlePermissionDenied");
                TaskExecutor.getInstance().postToMain(() -> {
                    if(isEnd()){
                        return;
                    }
                    setState(Fido2Executor.State.END);
                    boolean isDisposed = ((Fido2ApiClient.HybridCallback) callback).checkDomains(permissions);
                    FidoLogger.info(TAG, "onBlePermissionDenied isDisposed:" + isDisposed);
                    if(!isDisposed){
                        Fido2Exception ex = new Fido2Exception(ClientStatus.NOT_ALLOWED_ERR);
                        client.notifyCompleted(client.getRequest().makeErrorResponse(ex));
                    }
                    release();
                });

            }

            public void storeResult(byte[] bleData){
                FidoLogger.info(TAG, "onBleResult");
                result.set(bleData);
            }
        });

        // Result stored by the callback's onSuccess, or null
        return result.get();
    }

    /**
     * A null request is encoded as a null payload. The command is framed by MessageProtocol,
     * encrypted by the tunnel and then sent, so it needs a completed handshake.
     */
    @Override
    public void sendCommand(byte command, Request ctapRequest) throws CborException{

        FidoLogger.info(TAG, "onHybridRequest command:" + ByteUtils.toHex(new byte[]{command}));
        // 0x04 is authenticatorGetInfo, which is not sent
        if (command == Command.COMMAND_GET_INFO) {
            return;
        }
        byte[] ctapData = ctapRequest == null ? null : ctapRequest.encode();
        // Send command
        byte[] buff = MessageProtocol.encodeCommand(command,ctapData);
        byte[] enData = tunnel.encrypt(buff);
        sendBytes(enData);
    }

    /**
     * END is set first so callbacks racing with teardown return early. A second call skips the
     * connection block because connected is already false.
     */
    @Override
    public void release() {
        FidoLogger.info(TAG, "release");
        setState(Fido2Executor.State.END);
        if(this.connected){
            // The shutdown message is encrypted, so it is sent only after the handshake has made
            // the tunnel ready.
            if (tunnel.isReady()) {
                FidoLogger.info(TAG, "send shutdown");
                byte[] shutDownMsg = new byte[]{MessageProtocol.MsgType.SHUTDOWN.getValue()};
                byte[] data = tunnel.encrypt(shutDownMsg);
                hybridHand.sendBinary(data);
            }
            // Stop for CTAP work
            ctapHandler.stop();
            hybridHand.disconnect();
            this.connected = false;
        }
        super.release();
        if(this.bleScanner != null) {
            this.bleScanner.cancel();
            this.bleScanner = null;
        }
    }


    public class QrCableListener extends CableListener {

        public QrCableListener(){
            super();
        }

        @Override
        public void onDisconnected() {
            FidoLogger.info(TAG, "MyCableListener onDisconnected State:" + getState());
            super.onDisconnected();
            if(isEnd()){
                return;
            }
            TaskExecutor.getInstance().postToMain(()->handleDisconnected());
        }

        @Override
        public void onConnected() {
            FidoLogger.info(TAG, "MyCableListener onConnected");
            if(isEnd()){
                return;
            }
            // Starts the handshake only once; the reply arrives in processCableData.
            if(!tunnel.isReady()){
                TrackHelper.endWssConnect(client.getSession(),true,0,"");
                TrackHelper.startWssNoise(client.getSession());
                sendBytes(tunnel.initiateHandshake());
            }
        }

        @Override
        public void onConnectError(String message) {
            FidoLogger.error(TAG, "MyCableListener onConnectError message=" + message);
            super.onConnectError(message);
            Fido2Exception ex = new Fido2Exception(ClientStatus.NETWORK_ERR);
            reportError(Fido2ApiClient.Status.ERROR_CABLE_CONNECT,client.getRequest().makeErrorResponse(ex));
        }


        /**
         * Runs on main and then posts again through reportError, so the error callback runs one
         * main-thread turn later.
         */
        public final void handleDisconnected(){
            FidoLogger.warn(TAG, "MyCableListener onDisconnected run");
            Fido2Exception ex = new Fido2Exception(ClientStatus.ABORT_ERR);
            reportError(Fido2ApiClient.Status.ERROR_CABLE_CONNECT,client.getRequest().makeErrorResponse(ex));
        }

    }



    /**
     * Until the tunnel is ready, every message is treated as a handshake reply. The check above
     * runs first, so the handshake is tracked as finished on the first message after it completes,
     * not on the reply itself.
     */
    @Override
    public void processCableData(byte[] message) {
        FidoLogger.info(TAG, "onReceiveCableData");
        if(!handshakeSent && tunnel.isReady()){
            handshakeSent = true;
            TrackHelper.endWssNoise(this.client.getSession());
        }
        if (!tunnel.isReady()) {
            FidoLogger.info(TAG, "isAlreadyHandshake is false");
            tunnel.processHandshakeResponse(message);
            return ;
        }

        byte[] decrypted = tunnel.decrypt(message);

        FidoLogger.info(TAG, "CTAP receive: " + ByteUtils.base64Encode(decrypted));

        // Pending authenticatorGetInfo (0x04): data is delivered as is
        if (ctapHandler.getCommand() == Command.COMMAND_GET_INFO) {
            // 回调
            ctapHandler.deliverHybridResponse(decrypted);
        }else{
            // Only CTAP-type messages are forwarded; other message types are logged and ignored.
            MessageProtocol protocol = new MessageProtocol(false, decrypted);
            FidoLogger.info(TAG, "MessageType=" + protocol.getMsgType());
            if (MessageProtocol.MsgType.CTAP == protocol.getMsgType()) {
                // 回调
                ctapHandler.deliverHybridResponse(protocol.getPayload());
            }
        }
    }

}
