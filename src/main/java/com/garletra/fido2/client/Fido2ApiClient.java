/*
 * Serves one Fido2 API credential request by driving a set of transport executors: internal,
 * hybrid QR, BLE scan, BLE cached, BLE connect, NFC and USB. Each enable or query method is
 * synchronized and reuses the current executor of its kind unless that executor is null or ended.
 * It then binds the caller's callback and starts work only when the executor reports it is
 * initialized. Each enable method, but neither query method, first passes checkCanNotify, which
 * sends an error response and refuses when the request already failed or has no options. The
 * request options decide the passkey, QR and creation flags and the relying party id reported to
 * the base client, and release tears down every executor after the base release.
 */
package com.garletra.fido2.client;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.Keep;

import app.fido2.CompletedListener;
import app.fido2.Fido2Client;

import app.fido.QrInitiatedExecutor;

import com.garletra.fido2.client.executor.InternalExecutor;
import com.garletra.fido2.client.logical.transport.TransportView;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.AuthenticatorTransport;

import device.DeviceExecutor;

import query.QueryExecutor;

import app.credential.request.CredentialRequest;

import app.fido.executor.BleCachedExecutor;
import app.fido.executor.BleExecutor;
import app.fido.executor.BleScanExecutor;
import app.fido.executor.NfcExecutor;
import app.fido.executor.UsbExecutor;

import app.util.FidoLogger;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * FIDO2 client implementation for processing Fido2 API requests.
 */
public final class Fido2ApiClient extends Fido2Client {

    private static final String TAG = "Fido2ApiClient";

    //用于处理本地的sdk里的client相关调用
    public InternalExecutor internalExecutor;

    //用于处理hybrid扫码的client相关调用
    public QrInitiatedExecutor hybridExecutor;

    //用于处理Ble扫描的client相关调用
    public BleScanExecutor bleScanExecutor;

    //用于处理Ble缓存的client相关调用
    public BleCachedExecutor bleCachedExecutor;

    //用于处理Ble连接的client相关调用
    public BleExecutor bleExecutor;

    //用于处理Nfc的client相关调用
    public NfcExecutor nfcExecutor;

    //用于处理Usb的client相关调用
    public UsbExecutor usbExecutor;

    /**
     * Hands the request and listener to the base client; no executor exists until an enable or
     * query method runs.
     */
    public Fido2ApiClient(CredentialRequest request, CompletedListener listener) {
        super(request, listener);
    }

    /**
     * True only for assertion options whose extensions carry the additional value "account";
     * creation options yield null, and "account".equals(null) is false.
     */
    public boolean isAccountRequest(){
        RequestOptions options = getRequestOptions();
        String additional = options instanceof PublicKeyCredentialRequestOptions ?
                ExtensionsUtil.getAdditional(((PublicKeyCredentialRequestOptions) options).getExtensions()) : null;
        return "account".equals(additional);
    }

    /**
     * Completes the request with an error response built from the given status and an empty
     * message, whatever the status is.
     */
    @Override
    public void onStatus(ClientStatus status){
        FidoLogger.info(TAG, "cancel");
        Fido2Exception e = new Fido2Exception(status, "");
        notifyCompleted(request.makeErrorResponse(e));
    }

    @Override
    public boolean needsUserVerification() {
        if(getRequestOptions() instanceof PublicKeyCredentialCreationOptions){
            PublicKeyCredentialCreationOptions creationOptions = (PublicKeyCredentialCreationOptions) getRequestOptions();
            if(creationOptions.getRp() != null && creationOptions.getRp().id != null){
                return "com.fido2.checksupport".equals(creationOptions.getRp().id);
            }
        }
        return false;
    }

    @Override
    public void start() {
        FidoLogger.info(TAG, "cancel");
        Fido2Exception e = new Fido2Exception(ClientStatus.CANCEL, "Client call cancel");
        notifyCompleted(request.makeErrorResponse(e));
    }

    @Override
    public void onTimeout() {
        FidoLogger.info(TAG, "onTimeout");
        Fido2Exception e = new Fido2Exception(ClientStatus.TIMEOUT, "Client timeout");
        notifyCompleted(request.makeErrorResponse(e));
    }

    @Override
    public void release() {
        // The base release runs first, then every executor is disabled; each disable call returns
        // early for a null or ended executor, so transports that were never enabled are skipped.
        super.release();
        FidoLogger.info(TAG, "release");
        disableHybridBle();
        disableBleScanned();
        disableBleCached();
        disableNfc();
        disableUsb();
        disableHybrid();
        disableInternal();
    }

    /**
     * Null until enableHybrid has created an executor.
     */
    public QrInitiatedExecutor getHybridExecutor() {
        return hybridExecutor;
    }

    @Override
    public long getTimeoutSeconds() {
        FidoLogger.info(TAG, "initClient");
        long defaultTimeoutSeconds = TimeUnit.MINUTES.toSeconds(1);
        RequestOptions options = request.getOptions();
        return options != null && options.getTimeoutSeconds() != null && options.getTimeoutSeconds().doubleValue() > 0.0 ?
                options.getTimeoutSeconds().longValue() : defaultTimeoutSeconds;
    }

    /**
     * Null until enableNfc has created an executor.
     */
    public NfcExecutor getNfcExecutor() {
        return nfcExecutor;
    }

    /**
     * Null until enableUsb has created an executor.
     */
    public UsbExecutor getUsbExecutor() {
        return usbExecutor;
    }

    @Override
    public boolean isPasskeyAvailable() {
        return getRequestOptions() instanceof PublicKeyCredentialRequestOptions &&
                (((PublicKeyCredentialRequestOptions) getRequestOptions()).getAllowList() == null ||
                        ((PublicKeyCredentialRequestOptions) getRequestOptions()).getAllowList().isEmpty());
    }

    @Override
    public boolean isQrAvailable() {
        return getRequestOptions() instanceof PublicKeyCredentialRequestOptions;
    }

    @Override
    public boolean isRequestSupported() {
        return getRequestOptions() instanceof PublicKeyCredentialCreationOptions;
    }

    @Override
    public String getClientType(){
        String rpId = null;
        if(isRequestSupported()){
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) getRequestOptions();
            if(options.getRp() != null && options.getRp().id != null){
                rpId = options.getRp().id;
            }
        }
        if(isQrAvailable()){
            PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) getRequestOptions();
            if(options.getRpId() != null){
                rpId = options.getRpId();
            }
        }
        return rpId;
    }

    @Override
    public boolean checkCanNotify() {
        if(!super.checkCanNotify()){
            return false;
        }
        if(request.getException() != null){
            notifyCompleted(request.makeErrorResponse(request.getException()));
            return false;
        }
        if(request.getOptions() == null){
            notifyCompleted(request.makeErrorResponse(new Fido2Exception(ClientStatus.NOT_SUPPORTED_ERR, "RequestOptions is null in the CredentialRequest")));
            return false;
        }
        return true;
    }

    /**
     * The internal executor is built with the base client's localTransport. Calling again while it
     * is live only swaps in the new callback, and execute runs only while it reports the
     * initialized state.
     */
    public synchronized void enableInternal(InternalCallback callback){
        FidoLogger.info(TAG, "enableInternal");
        if (!checkCanNotify()) {
            return;
        }
        // An ended executor is replaced with a fresh one, while a live one is kept.
        if(internalExecutor == null || internalExecutor.isEnd()){
            internalExecutor = new InternalExecutor(this, localTransport);
        }
        FidoLogger.info(TAG, "executor state=" + internalExecutor.getState());
        internalExecutor.attachCallback(callback);
        if (internalExecutor.isInitialized()) {
            internalExecutor.execute();
        }
    }

    /**
     * Releases only a live executor and does not clear the field; enableInternal builds a new one
     * only when the held one is null or ended.
     */
    public synchronized void disableInternal(){
        FidoLogger.info(TAG, "disableInternal");
        if (internalExecutor == null || internalExecutor.isEnd()) {
            return;
        }
        internalExecutor.release();
    }

    /**
     * Skips checkCanNotify, so it runs even when the request already holds an error. It returns
     * the executor as a query handle, and queryCached runs only in the initialized state.
     */
    public synchronized QueryExecutor queryBleCached(BleCallback callback){
        FidoLogger.info(TAG, "queryBleCached");
        if (bleCachedExecutor == null || bleCachedExecutor.isEnd()){
            bleCachedExecutor = new BleCachedExecutor(this);
        }
        FidoLogger.info(TAG, "executor state=" + bleCachedExecutor.getState());
        bleCachedExecutor.setCallback(callback);
        if (bleCachedExecutor.isInitialized()) {
            bleCachedExecutor.queryCached();
        }
        return bleCachedExecutor;
    }

    public synchronized void disableBleCached(){
        FidoLogger.info(TAG, "disableBleCached");
        if (bleCachedExecutor == null || bleCachedExecutor.isEnd()) {
            return;
        }
        bleCachedExecutor.release();
    }

    /**
     * Same pattern as queryBleCached, with scan as the action.
     */
    public synchronized QueryExecutor queryBleScanned(BleCallback callback){
        FidoLogger.info(TAG, "queryBleScanned");
        if (bleScanExecutor == null || bleScanExecutor.isEnd()){
            bleScanExecutor = new BleScanExecutor(this);
        }
        FidoLogger.info(TAG, "executor state=" + bleScanExecutor.getState());
        bleScanExecutor.setCallback(callback);
        if (bleScanExecutor.isInitialized()) {
            bleScanExecutor.scan();
        }
        return bleScanExecutor;
    }

    public synchronized void disableBleScanned(){
        FidoLogger.info(TAG, "disableBleScanned");
        if (bleScanExecutor == null || bleScanExecutor.isEnd()) {
            return;
        }
        bleScanExecutor.release();
    }

    /**
     * The activity is passed to execute on each run and is not stored by this class.
     */
    public synchronized void enableNfc(Activity activity, NfcCallback callback){
        FidoLogger.info(TAG, "enableNfc");
        if (!checkCanNotify()) {
            return;
        }
        if(nfcExecutor == null || nfcExecutor.isEnd()){
            nfcExecutor = new NfcExecutor(this);
        }
        FidoLogger.info(TAG, "executor state=" + nfcExecutor.getState());
        nfcExecutor.setCallback(callback);
        if (nfcExecutor.isInitialized()) {
            nfcExecutor.execute(activity);
        }
    }

    public synchronized void disableNfc(){
        FidoLogger.info(TAG, "disableNfc");
        if (nfcExecutor == null || nfcExecutor.isEnd()) {
            return;
        }
        nfcExecutor.release();
    }

    public synchronized void enableUsb(UsbCallback callback) {
        FidoLogger.info(TAG, "enableUsb");
        if (!checkCanNotify()) {
            return;
        }
        if(usbExecutor == null || usbExecutor.isEnd()){
            usbExecutor = new UsbExecutor(this);
        }
        FidoLogger.info(TAG, "executor state=" + usbExecutor.getState());
        usbExecutor.setCallback(callback);
        if (usbExecutor.isInitialized()) {
            usbExecutor.execute();
        }
    }

    public synchronized void disableUsb() {
        FidoLogger.info(TAG, "disableUsb");
        if (usbExecutor == null || usbExecutor.isEnd()) {
            return;
        }
        usbExecutor.release();
    }

    /**
     * Connects to the given device only while the executor is initialized; a second call made
     * while the executor is live, even with another device, only replaces the callback.
     */
    public synchronized void enableBle(BluetoothDevice device, ExecutorCallback callback){
        FidoLogger.info(TAG, "enableBle");
        if (!checkCanNotify()) {
            return;
        }
        if(bleExecutor == null || bleExecutor.isEnd()){
            bleExecutor = new BleExecutor(this);
        }
        FidoLogger.info(TAG, "executor state=" + bleExecutor.getState());
        bleExecutor.setCallback(callback);
        if (bleExecutor.isInitialized()) {
            bleExecutor.connect(device);
        }
    }

    /**
     * Releases the BLE connection executor that enableBle created.
     */
    public synchronized void disableHybridBle() {
        FidoLogger.info(TAG, "disableHybrid");
        if (bleExecutor == null || bleExecutor.isEnd()) {
            return;
        }
        bleExecutor.release();
    }

    /**
     * The QR-initiated executor receives the base client's hybridHand and passkeyHand.
     */
    public synchronized void enableHybrid(HybridCallback callback){
        FidoLogger.info(TAG, "enableHybrid");
        if (!checkCanNotify()) {
            return;
        }
        if(hybridExecutor == null || hybridExecutor.isEnd()){
            hybridExecutor = new QrInitiatedExecutor(this, hybridHand, passkeyHand);
        }
        FidoLogger.info(TAG, "executor state=" + hybridExecutor.getState());
        hybridExecutor.setCallback(callback);
        if (hybridExecutor.isInitialized()) {
            hybridExecutor.execute();
        }
    }

    public synchronized void disableHybrid() {
        FidoLogger.info(TAG, "disableHybrid");
        if (hybridExecutor == null || hybridExecutor.isEnd()) {
            return;
        }
        hybridExecutor.release();
    }

    @Keep
    public enum Status {

        UNSUPPORTED,

        ERROR_NFC_OFF,

        ERROR_QR_CODE,

        ERROR_BLE_SCAN,

        ERROR_BLE_OFF,

        ERROR_BLE_CONNECT,

        ERROR_CABLE_CONNECT,

        ERROR_USB_OPEN,

        ERROR_USB_PERMISSION,

        ERROR_OTHER
    }

    /**
     * Set as the callback by both queryBleCached and queryBleScanned.
     */
    public interface BleCallback {

        void onResult(Object result);

        void onCachedResult(String[] keys);

        void onScanResult(String[] deviceNames);

        void onError(Status status);
    }

    /**
     * Set on the QR-initiated executor by enableHybrid.
     */
    public interface HybridCallback {

        void onConnecting();

        void onDomains(String[] domains);

        boolean checkDomains(String[] myDomains);

        void onQrCode(Bitmap qrBitmap);

        boolean onError(Status status, Intent intentForSettings);
    }

    /**
     * Attached to the internal executor; it adds onExternalView, which receives a set of
     * transports, to the transport view.
     */
    public interface InternalCallback extends TransportView {

        void onExternalView(Set<AuthenticatorTransport> supportedTransports);
    }

    /**
     * Callback for the BLE connection executor that enableBle sets up.
     */
    public interface ExecutorCallback extends DeviceExecutor.UserInteraction {

        void onCredentials(String[] deviceNames);

        void onAccounts(String[] accounts);

        void onCancel();

        boolean onExecutorError(Status status, Intent intentForSettings);
    }

    /**
     * Callback for the USB executor that enableUsb sets up.
     */
    public interface UsbCallback extends DeviceExecutor.UserInteraction {

        boolean onUsbError(Status status);

        void onUsbReady();
    }

    /**
     * Callback for the NFC executor that enableNfc sets up.
     */
    public interface NfcCallback extends DeviceExecutor.UserInteraction {

        boolean onNfcError(Status status, Intent intentForSettings);
    }

}
