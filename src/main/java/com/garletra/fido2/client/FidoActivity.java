/*
 * Runs one FIDO2 request carried in the launching Intent and delivers at most one result, either
 * through the caller's Messenger or through setResult. onCreate parses the request, loads a local
 * transport and starts a timeout; initFragment then picks a path: a platform-support check, the
 * local authenticator, a cached BLE screen, or a start screen from which USB, NFC or BLE is
 * chosen. Each transport runs a Fido2Processor on its own single-thread executor. The processor
 * calls back into getPin and getCredentialSelect, which block that worker on a semaphore while a
 * fragment collects input on the UI thread. Success, failure, back and timeout all end in
 * onResponseSuccess or onResponseFailed, where the first call wins and the activity finishes.
 */
package com.garletra.fido2.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.Fido2Cache;
import com.garletra.fido2.client.logical.Fido2Processor;
import com.garletra.fido2.client.logical.transport.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.LocalTransportLoader;
import com.garletra.fido2.client.logical.transport.ble.BleTransport;
import com.garletra.fido2.client.logical.transport.ble.FIDO2BLEDeviceNotification;
import com.garletra.fido2.client.logical.transport.local.KsLocalTransport;
import com.garletra.fido2.client.logical.transport.nfc.NfcTransport;
import com.garletra.fido2.client.logical.transport.usb.HidCallback;
import com.garletra.fido2.client.logical.transport.usb.HidHelper;
import com.garletra.fido2.client.logical.transport.usb.HidTransport;
import com.garletra.fido2.client.ui.BleCachedFragment;
import com.garletra.fido2.client.ui.BleScanFragment;
import com.garletra.fido2.client.ui.CredentialSelectFragment;
import com.garletra.fido2.client.ui.LoadingFragment;
import com.garletra.fido2.client.ui.NfcFragment;
import com.garletra.fido2.client.ui.PinFragment;
import com.garletra.fido2.client.ui.SelectFragment;
import com.garletra.fido2.client.ui.StartFragment;
import com.garletra.fido2.client.ui.UsbFragment;
import com.garletra.fido2.client.utils.PermissionManage;
import com.garletra.fido2.client.utils.UiUtil;
import com.garletra.fido2.param.client.AuthenticatorResponse;
import com.garletra.fido2.param.client.PlatformSupportOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import app.util.FidoLogger;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Acts as the processor callback for every transport, so PIN and credential prompts from any
 * worker thread are shown by this activity.
 */
public class FidoActivity extends FragmentActivity implements Fido2Processor.IProcessorCallback {

    private static final String TAG = "FidoActivity";
    /**
     * Result goes back through the caller's Messenger.
     */
    private static final int TYPE_REQUEST_MSG = 0;
    /**
     * Result goes back through setResult to an activity that started this one for a result.
     */
    private static final int TYPE_REQUEST_ACTIVITY_FOR_RESULT = 1;
    /**
     * Overwritten by checkType in onCreate, which picks the mode from whether the Intent carries a
     * Messenger.
     */
    private int requestType = TYPE_REQUEST_MSG;
    private int requestId = 0;
    /**
     * Parsed once from the Intent. Its runtime type selects the flow: PlatformSupportOptions is
     * only a capability query, creation options mean registration, request options mean
     * authentication.
     */
    private RequestOptions request;
    /**
     * Status code sent with the result: 0 success, 1 not supported or USB connect failed, 2
     * unexpected exception, 3 back pressed or timed out, and 256 plus the authenticator code for
     * AkException.
     */
    private int status;
    /**
     * Stays null for failures and for the platform-support query, because only onResponseSuccess
     * assigns it.
     */
    private AuthenticatorResponse response;
    private BleTransport bleTransport;
    private AbstractLocalTransport localTransport;
    private HidHelper hidHelper;
    private HidTransport hidTransport;
    private NfcTransport nfcTransport;
    /**
     * Messenger of the calling service; null when the activity was started for a result.
     */
    private Messenger msgn = null;

    private static final String TAG_START = "start";
    private static final String TAG_PIN = "pin";
    private static final String TAG_USB = "usb";
    private static final String TAG_BLE_SCAN = "ble_scan";
    private static final String TAG_BLE_CACHED = "ble_cached";
    private static final String TAG_NFC = "nfc";
    private static final String TAG_SELECT = "select";

    private FragmentManager fragmentManager;
    private Fido2Processor nfcProcessor;
    private Fido2Processor hidProcessor;
    private Fido2Processor localProcessor;
    private Fido2Processor bleProcessor;
    private NfcAdapter nfcAdapter;
    private UsbFragment usbFragment;
    private NfcFragment nfcFragment;
    private StartFragment startFragment;
    private PinFragment pinFragment;
    private SelectFragment  selectFragment;
    private BleScanFragment bleScanFragment;
    private BleCachedFragment bleCachedFragment;

    /**
     * Each transport has its own single-thread executor, so work for one transport runs strictly
     * in order and never overlaps itself, while different transports can run at the same time.
     */
    private final ExecutorService executorUsb = Executors.newFixedThreadPool(1);
    private final ExecutorService executorLocal = Executors.newFixedThreadPool(1);
    private final ExecutorService executorBle = Executors.newFixedThreadPool(1);
    private final ExecutorService executorNfc = Executors.newFixedThreadPool(1);

    private String pinInput;
    public String callerPkgName = "";
    /**
     * Guarded by the synchronized response methods. The first success or failure sets it, and
     * every later call (timer, back, another transport) is ignored.
     */
    private boolean alreadyReturn = false;
    private LoadingFragment loadingFragment = null;
    /**
     * Written on the UI thread by the selection callback and read by the blocked worker after the
     * semaphore releases.
     */
    private int credentialSelect = 0;
    private PermissionManage permissionManage;

    /**
     * shutdownNow stops new tasks and interrupts running ones; a worker blocked in getPin or
     * getCredentialSelect returns.
     */
    private void closeThreads() {
        executorUsb.shutdownNow();
        executorLocal.shutdownNow();
        executorNfc.shutdownNow();
        executorBle.shutdownNow();
    }

    /**
     * Must run before initData and initFragment, because both read request and the local transport
     * is initialised with it.
     */
    private void checkType() {
        Intent intent = getIntent();
        requestId = Fido2Intent.parseRequestId(intent);
        msgn = Fido2Intent.parseMessenger(intent);
        request = Fido2Intent.parseRequest(intent);
        // A missing Messenger is taken to mean the caller used startActivityForResult.
        if (msgn == null) {
            requestType = TYPE_REQUEST_ACTIVITY_FOR_RESULT;
            Log.w(TAG, "mean from Activity");
        } else {
            requestType = TYPE_REQUEST_MSG;
            Log.w(TAG, "mean from Service");
            // Read only in Messenger mode; in result mode the field keeps its empty default.
            callerPkgName = intent.getStringExtra("caller_pkg_name");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.debug(TAG, "onCreate:" + this);
        // Order matters: checkType sets request, initData loads localTransport and the timer from
        // it, and initFragment calls forceLocal and supportLocal, which dereference
        // localTransport.
        checkType();
        initView();
        initData();
        initFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FidoLogger.debug(TAG, "onResume:" + this);
        // Reader mode is enabled only when the adapter exists and is switched on, and the request
        // allows a cross-platform authenticator; a PLATFORM-only registration never listens for
        // tags.
        if (enableNfc() && requestCross()) {
            initNfc();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        FidoLogger.debug(TAG, "onPause:" + this);
        // Stops the NFC transport whenever the activity leaves the foreground; onResume enables
        // reader mode again.
        finishNfc();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never pops a fragment; it ends the whole request with
        // status 3, the same code the timeout uses.
        FidoLogger.debug(TAG, "onBackPressed:" + this);
        onResponseFailed(3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FidoLogger.debug(TAG, "onDestroy:" + this);
        // Tears down USB, the pending timeout and all four executors; shutdownNow interrupts any
        // worker still waiting for PIN or credential input.
        finishUsb();
        cancelTimeoutTimer();
        closeThreads();
        if (null != permissionManage) {
            permissionManage.unRegister();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent:" + this);
        // A tag delivered by Intent is processed the same way as one found by the reader-mode
        // callback.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        handleNfcAsync(tag);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FidoLogger.debug(TAG, "onConfigurationChanged:" + this);
    }

    private void initView() {
        setContentView(R.layout.fido);
    }

    /**
     * Light theme for screens that show fragment UI: white bars with dark icons.
     */
    private void setLight() {
        UiUtil.setNavigationBarColor(this, ContextCompat.getColor(this, R.color.white));
        UiUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
    }

    /**
     * Transparent bars for the local flow, which shows no fragment of its own.
     */
    private void setTransparent() {
        UiUtil.setNavigationBarColor(this, ContextCompat.getColor(this, R.color.transparentBackground));
        UiUtil.setStatusBarColor(this, ContextCompat.getColor(this, R.color.transparentBackground));
    }

    /**
     * Branches are tried in order and the first match returns. Example: a registration whose
     * attachment is PLATFORM gives requestLocal true and requestCross false, so it takes the
     * only-local branch. With CROSS_PLATFORM both local branches are skipped, and it reaches the
     * BLE-cached screen when an adapter and a cached device exist, or the start screen otherwise.
     */
    private void initFragment() {
        FidoLogger.debug(TAG, "initFragment");
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;
        if (requestCheck()) {
            FidoLogger.debug(TAG, "initFragment check support");
            // Capability query only: success with a null response if the local authenticator is
            // supported, status 1 otherwise; no UI is shown.
            if (supportLocal()) {
                onResponseSuccess(null);
            } else {
                onResponseFailed(1);
            }
            return;
        }

        // When the loaded local transport demands it, local is used regardless of the requested
        // attachment.
        if (forceLocal()) {
            FidoLogger.debug(TAG, "initFragment force local");
            setTransparent();
            handleLocalAsync();
            return;
        }
        if (requestLocal() && !requestCross()) {
            FidoLogger.debug(TAG, "initFragment only local");
            if (supportLocal()) {
                setTransparent();
                handleLocalAsync();
            } else {
                onResponseFailed(1);
            }
            return;
        }
        // For authentication (request options), requestLocal is always true. The local
        // authenticator is chosen without asking only if it is supported and already holds a
        // credential for this request.
        if (supportLocal() && isAuth() && requestLocal() && hasLocalAuth()) {
            FidoLogger.debug(TAG, "initFragment auth and local");
            setTransparent();
            handleLocalAsync();
            return;
        }

        // Only checks that an address is cached, not that it is still bonded; switchBle is the
        // path that checks bonding.
        if (requestCross() && supportBle() && hasBlePaired()) {
            FidoLogger.debug(TAG, "initFragment ble cached");
            setLight();
            bleCachedFragment = new BleCachedFragment();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fg_root, bleCachedFragment, TAG_BLE_CACHED);
            fragmentTransaction.commit();
            return;
        }

        FidoLogger.debug(TAG, "initFragment start");
        setLight();
        startFragment = new StartFragment();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fg_root, startFragment, TAG_START);
        fragmentTransaction.commit();
    }


    /**
     * Compares the cached address with the adapter's bonded devices. Example: the cached address
     * is in the bonded set, so the cached screen is shown; if it has been unpaired, or nothing is
     * cached, the scan screen is shown.
     */
    public void switchBle() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        boolean cachedDeviceBonded = false;
        if (Fido2Cache.isBleCache(this)) {
            String lastAddress = Fido2Cache.getBleCache(this);
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    String address = bluetoothDevice.getAddress();
                    if (lastAddress.equals(address)) {
                        cachedDeviceBonded = true;
                        break;
                    }
                }
            }
            if (cachedDeviceBonded) {
                switchBleCached();
            } else {
                switchBleScan();
            }

        } else {
            switchBleScan();
        }

    }


    /**
     * Replaces the current screen with the transport selection screen; the permission dialog
     * returns here after either button.
     */
    public void switchSelect(){
        selectFragment = new SelectFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, selectFragment, TAG_SELECT);
        fragmentTransaction.commit();

    }


    /**
     * The only switch that adds a back-stack entry. onBackPressed does not pop it, though, so the
     * entry can only be popped by calling popBackStack directly.
     */
    public void switchBleScan() {
        bleScanFragment = new BleScanFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, bleScanFragment, TAG_BLE_SCAN);
        fragmentTransaction.addToBackStack("Ble");
        fragmentTransaction.commit();

    }

    public void switchBleCached() {
        bleCachedFragment = new BleCachedFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, bleCachedFragment, TAG_BLE_CACHED);
        fragmentTransaction.commit();
    }

    public void switchNfc() {
        nfcFragment = new NfcFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, nfcFragment, TAG_NFC);
        fragmentTransaction.commit();
    }

    public void switchUsb() {
        usbFragment = new UsbFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fg_root, usbFragment, TAG_USB);
        fragmentTransaction.commit();
    }

    /**
     * Uses add rather than replace, so the PIN screen sits over the current fragment. The
     * back-stack entry lets dismissPin remove just this layer.
     */
    public void showPin(PinFragment.IPinCallback callBack) {
        FidoLogger.debug(TAG, "showPin");
        pinFragment = new PinFragment(callBack);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fg_root, pinFragment, TAG_PIN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void dismissPin() {
        // Pops the top back-stack entry; after showPin that entry is the PIN fragment, which
        // reveals the screen underneath.
        fragmentManager.popBackStack();
    }

    private void initData() {
        initLocal();
        // The timer starts once at creation and counts the whole request, including the time spent
        // choosing a transport.
        startTimeoutTimer();
        permissionManage = new PermissionManage();
        // The permission launcher is registered during onCreate.
        permissionManage.registerForActivityResult(this);
    }


    /**
     * Synchronized with onResponseFailed, so two workers or the timer thread finishing together
     * cannot both deliver a result.
     */
    public synchronized void onResponseSuccess(AuthenticatorResponse res) {
        FidoLogger.debug(TAG, "onResponseSuccess");
        if (alreadyReturn) {
            FidoLogger.error(TAG, "onResponseSuccess already");
            return;
        } else {
            alreadyReturn = true;
        }
        status = 0;
        response = res;
        callback();
        // Finish is posted after callback has queued setResult, so the result is set before the
        // activity closes.
        forceFinish();
    }

    /**
     * err becomes the status sent to the caller; response is left as it is, which is null on every
     * failure path.
     */
    public synchronized void onResponseFailed(int err) {
        FidoLogger.debug(TAG, "onResponseFailed :" + err);
        if (alreadyReturn) {
            FidoLogger.error(TAG, "onResponseFailed already");
            return;
        } else {
            alreadyReturn = true;
        }
        status = err;
        callback();
        forceFinish();
    }


    private void callback() {
        FidoLogger.debug(TAG, "callback");
        if (requestType == TYPE_REQUEST_MSG) {
            FidoLogger.debug(TAG, "callback service");
            // The result Intent travels as Message.obj to the caller's Messenger. A send failure
            // is only logged and the activity still finishes.
            if (null != msgn) {
                Intent intent = Fido2Intent.makeResponse(status, response, requestId);
                Message msg = Message.obtain();
                msg.obj = intent;
                try {
                    msgn.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    FidoLogger.debug(TAG, "send callback failed!");
                }
            } else {
                FidoLogger.error(TAG, "null msgn!");
            }
        } else if (requestType == TYPE_REQUEST_ACTIVITY_FOR_RESULT) {
            FidoLogger.debug(TAG, "callback activity");
            // setResult is posted to the UI thread because this can be reached from a worker or
            // the timer thread. RESULT_OK is used even on failure; the outcome is carried by the
            // status inside the Intent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(Activity.RESULT_OK, Fido2Intent.makeResponse(status, response, requestId));
                }
            });
        }


    }

    private void forceFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * True only for a capability query, which initFragment answers without running any
     * authenticator.
     */
    public boolean requestCheck() {
        return (null != request && (request instanceof PlatformSupportOptions));
    }

    /**
     * False only for a registration whose authenticator selection names CROSS_PLATFORM; every
     * other request, including all authentication requests, may use the local authenticator.
     */
    public boolean requestLocal() {
        if (null != request && request instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            if (null != options.getAuthenticatorSelection() && null != options.getAuthenticatorSelection().getAuthenticatorAttachment()) {
                return (options.getAuthenticatorSelection().getAuthenticatorAttachment() != Attachment.CROSS_PLATFORM);
            }
        }
        return true;
    }

    /**
     * localTransport is assigned in initLocal, so this must not be called before initData.
     */
    public boolean forceLocal() {
        return localTransport.forceLocal();
    }

    /**
     * False only for a registration that names PLATFORM; otherwise external USB, NFC or BLE
     * authenticators are allowed.
     */
    public boolean requestCross() {
        if (null != request && request instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            if (null != options.getAuthenticatorSelection() && null != options.getAuthenticatorSelection().getAuthenticatorAttachment()) {
                return (options.getAuthenticatorSelection().getAuthenticatorAttachment() != Attachment.PLATFORM);
            }
        }
        return true;
    }

    public void initNfc() {
        FidoLogger.debug(TAG, "initNfc");
        // The adapter is kept in a field so finishNfc can release it on pause.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC-A tags only, with the NDEF check skipped; each discovered tag is queued on the NFC
        // executor instead of being handled on the callback thread.
        nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                Log.d(TAG, "tag discovered:" + tag);
                handleNfcAsync(tag);
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    /**
     * Reports hardware presence only; enableNfc additionally requires the adapter to be switched
     * on.
     */
    public boolean supportNfc() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        return null != nfcAdapter;
    }

    public boolean enableNfc() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        return null != nfcAdapter && nfcAdapter.isEnabled();
    }

    private void finishNfc() {
        if (null != nfcAdapter) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        if (null != nfcTransport) {
            try {
                nfcTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        // Dropping the processor lets the next tag start from a fresh transport and processor.
        nfcProcessor = null;
    }


    private void handleNfcAsync(Tag tag) {
        FidoLogger.debug(TAG, "handleNfcAsync");
        // The single NFC thread serialises tags, so a second tap waits until the current exchange
        // ends.
        executorNfc.execute(new Runnable() {
            @Override
            public void run() {
                handleNfc(tag);
            }
        });
    }

    private void handleNfc(Tag tag) {
        FidoLogger.debug(TAG, "handleNfc");
        // IsoDep.get returns null for a tag without ISO-DEP; NfcTransport then receives null, and
        // any non-AkException that follows reports status 2.
        IsoDep isoDep = IsoDep.get(tag);
        try {
            nfcTransport = new NfcTransport(isoDep);
            nfcProcessor = new Fido2Processor(FidoActivity.this, nfcTransport);
            nfcProcessor.setmProcessorCallback(this);
            AuthenticatorResponse tmpResponse = nfcProcessor.process(request);
            onResponseSuccess(tmpResponse);
        } catch (AkException e) {
            e.printStackTrace();
            // authenticator error codes are reported offset by 256
            int status = 256 + e.getCode();
            // Code 11 does not end the request: the activity stays open, and a later tag runs
            // handleNfc again with a new transport and processor.
            if (e.getCode() != 11) {
                onResponseFailed(status);
            }
        } catch (Exception e) {
            // Any other exception, such as a runtime error from the transport, ends the request
            // with status 2.
            onResponseFailed(2);
        }
    }

    // this step is long time operation , so should be call by threads
    public void initUsb() {
        // Checked here to skip queuing, and again inside the task. Because the executor has one
        // thread, a second queued call sees the helper created by the first and returns.
        if (null != hidHelper) {
            FidoLogger.debug(TAG, "initUsb already connect");
            return;
        }
        executorUsb.execute(new Runnable() {
            @Override
            public void run() {
                if (null != hidHelper) {
                    FidoLogger.debug(TAG, "initUsb already connect");
                    return;
                }
                hidHelper = new HidHelper(FidoActivity.this);
                hidHelper.connect(getApplicationContext(), new HidCallback() {
                    @Override
                    public void onConnected(boolean status) {
                        FidoLogger.debug(TAG, "hid onConnected status:" + status);
                        if (status) {
                            hidTransport = hidHelper.getTransport();
                            handleUsbAsync();
                        } else {
                            onResponseFailed(1);
                        }
                    }
                });
            }
        });
    }

    public boolean supportUsb() {
        return true;
    }


    /**
     * Called from onDestroy: stops the HID transport and marks the helper stopped.
     */
    public void finishUsb() {
        if (null != hidTransport) {
            try {
                hidTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        if (null != hidHelper) {
            hidHelper.markStopped();
        }
    }

    /**
     * Runs on the USB executor after a successful connect. Without a transport it only logs,
     * leaving the request open for the timeout or the user.
     */
    private void handleUsb() {
        FidoLogger.debug(TAG, "handleUsb");
        if (null == hidTransport) {
            FidoLogger.error(TAG, "not connected!");
            return;
        }
        try {
            hidProcessor = new Fido2Processor(FidoActivity.this, hidTransport);
            hidProcessor.setmProcessorCallback(this);
            AuthenticatorResponse tmpResponse = hidProcessor.process(request);
            // The transport is closed before the result is delivered; close errors are ignored so
            // they cannot turn a success into a failure.
            try {
                hidTransport.close();
            } catch (IOException e) {
            }
            onResponseSuccess(tmpResponse);
        } catch (AkException e) {
            e.printStackTrace();
            // The authenticator error is reported first, then the transport is closed.
            onResponseFailed(256 + e.getCode());
            try {
                hidTransport.close();
            } catch (IOException ex) {
            }
        } catch (Exception e) {
            onResponseFailed(2);
        }
    }

    public void handleUsbAsync() {
        FidoLogger.debug(TAG, "handleUsbAsync");
        executorUsb.execute(new Runnable() {
            @Override
            public void run() {
                handleUsb();
            }
        });
    }

    /**
     * Takes the first transport the loader returns and falls back to KsLocalTransport when the
     * list is null or empty. The chosen transport is initialised with the already-parsed request.
     */
    private void initLocal() {
        LocalTransportLoader loader = new LocalTransportLoader(this);
        List<AbstractLocalTransport> localTransports = loader.enumerateAndLoadRegisteredDescriptors();
        if (null != localTransports && localTransports.size() > 0) {
            localTransport = localTransports.get(0);
        } else {
            localTransport = new KsLocalTransport(this);
        }
        localTransport.init(request);
    }

    /**
     * Delegates to whichever local transport initLocal loaded.
     */
    public boolean supportLocal() {
        return localTransport.support(this);
    }

    private void finishLocal() {

    }

    private void handleLocal() {
        FidoLogger.debug(TAG, "handleLocal");
        try {
            // No processor callback is registered here, unlike the USB, NFC and BLE paths.
            localProcessor = new Fido2Processor(FidoActivity.this, localTransport);
            AuthenticatorResponse tmpResponse = localProcessor.process(request);
            onResponseSuccess(tmpResponse);
        } catch (AkException e) {
            e.printStackTrace();
            // Authenticator errors use the same 256 offset as the other transports.
            onResponseFailed(256 + e.getCode());
        }
    }

    public void handleLocalAsync() {
        FidoLogger.debug(TAG, "handleLocalAsync");
        executorLocal.execute(new Runnable() {
            @Override
            public void run() {
                handleLocal();
            }
        });
    }


    private void initBle() {
    }


    /**
     * Checks only that the device has a Bluetooth adapter, not that it is enabled.
     */
    public boolean supportBle() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (null != bluetoothAdapter);
    }

    /**
     * Stops any BLE transport and drops the processor, so a later handleBle starts clean.
     */
    public void finishBle() {
        FidoLogger.debug(TAG, "finishBle");
        if (null != bleTransport) {
            try {
                bleTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        if (null != bleProcessor){
            bleProcessor = null;
        }
    }

    /**
     * Replaces any previous BLE transport: the old one is stopped before a new one connects to
     * device. When needCallback is false, connect and authenticator failures are not reported, and
     * the request stays open for another attempt.
     */
    public void handleBle(BluetoothDevice device, FIDO2BLEDeviceNotification statusCallback, boolean needCallback) {
        FidoLogger.debug(TAG, "handleBle");
        if (null != bleTransport) {
            try {
                bleTransport.stop();
            } catch (AkException e) {
                e.printStackTrace();
            }
        }
        bleTransport = new BleTransport(this, device, statusCallback);
        boolean connect = bleTransport.connect();
        if (!connect) {
            if (needCallback) {
                // 267 equals 256 + 11, so a failed connection is reported in the same offset range
                // as authenticator error code 11.
                onResponseFailed(267);
            }
            return;
        }

        try {
            // The loading dialog covers the exchange; getPin hides it while the PIN screen is up
            // and shows it again afterwards.
            showLoading(true);
            bleProcessor = new Fido2Processor(FidoActivity.this, bleTransport);
            bleProcessor.setmProcessorCallback(this);
            AuthenticatorResponse tmpResponse = bleProcessor.process(request);
            onResponseSuccess(tmpResponse);
            // After a success the activity is already finishing, so showLoading returns early at
            // its finishing check.
            showLoading(false);
        } catch (AkException e) {
            e.printStackTrace();
            if (needCallback) {
                onResponseFailed(256 + e.getCode());
            }
            showLoading(false);
        } catch (Exception e){
            // Unexpected exceptions always report status 2, even when needCallback is false.
            onResponseFailed(2);
        }


    }

    /**
     * Queued on the single BLE thread, so a second device waits until the current handleBle has
     * returned.
     */
    public void handleBleAsync(final BluetoothDevice device, final FIDO2BLEDeviceNotification statusCallback, final boolean needCallback) {
        FidoLogger.debug(TAG, "handleBleAsync");
        executorBle.execute(new Runnable() {
            @Override
            public void run() {
                handleBle(device, statusCallback, needCallback);
            }
        });
    }

    public boolean isReg() {
        return request instanceof PublicKeyCredentialCreationOptions;
    }

    public boolean isAuth() {
        return request instanceof PublicKeyCredentialRequestOptions;
    }

    /**
     * Can be called from any thread. From the main thread it acts at once; otherwise the same
     * logic is posted to the UI thread. Nothing is done once the activity is finishing or
     * destroyed.
     */
    public void showLoading(final boolean isShow) {
        FidoLogger.debug(TAG, "showLoading:" + isShow);

        if (isDestroyed() || isFinishing()) {
            FidoLogger.debug(TAG, "showLoading1");
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isShow) {
                // A new dialog is created only when none is visible, so repeated show calls do not
                // stack dialogs.
                if (null == loadingFragment || !loadingFragment.isVisible()) {
                    loadingFragment = new LoadingFragment();
                    loadingFragment.setCancelable(false);
                    loadingFragment.show(getSupportFragmentManager(),"loading");
                }
            } else {
                if (null != loadingFragment) {
                    try {
                        // dismiss can throw when the fragment manager has already saved state;
                        // that is ignored because the activity is closing or the dialog is already
                        // gone.
                        loadingFragment.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        if (null == loadingFragment || !loadingFragment.isVisible()) {
                            loadingFragment = new LoadingFragment();
                            loadingFragment.setCancelable(false);
                            loadingFragment.show(getSupportFragmentManager(),"loading");
                        }
                    } else {
                        if (null != loadingFragment) {
                            try {
                                loadingFragment.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getPin() {
        // Cleared first, so a cancelled or interrupted prompt returns null rather than a PIN from
        // an earlier prompt.
        pinInput = null;
        // The method blocks until the user answers, so calling it on the main thread would
        // deadlock the UI that must show the PIN screen.
        if (Looper.getMainLooper() == Looper.myLooper()){
            throw new IllegalThreadStateException("Must run in working thread");
        }

        // The permit count starts at 0, so acquire blocks until the PIN callback releases it once.
        final Semaphore semaphore = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                showPin(new PinFragment.IPinCallback() {
                    @Override
                    public void onResponse(int status, String pinInput) {
                        showLoading(true);
                        // Only status 0 stores the entered PIN; any other status releases the
                        // worker with pinInput still null.
                        if (status == 0) {
                            FidoActivity.this.pinInput = pinInput;
                        }
                        semaphore.release();
                    }
                });
            }
        });
        try {
            // If the executor is shut down while waiting, the interrupt ends the wait and the
            // method returns the current pinInput, usually null.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pinInput;
    }

    @Override
    public int getCredentialSelect(List<PublicKeyCredentialUserEntity> users) {
        if (Looper.getMainLooper() == Looper.myLooper()){
            throw new IllegalThreadStateException("Must run in working thread");
        }

        final Semaphore semaphore = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CredentialSelectFragment selectFragment = new CredentialSelectFragment(users, new CredentialSelectFragment.SelectCallback() {
                    @Override
                    public void onResult(int select) {
                        credentialSelect = select;
                        semaphore.release();
                    }
                });
                // Not cancelable, so the worker is released only by a selection or by an interrupt
                // from closeThreads.
                selectFragment.setCancelable(false);
                selectFragment.show(getSupportFragmentManager(),"selectCredentials");
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // After an interrupt this returns whatever credentialSelect last held, which is 0 unless a
        // previous selection set it.
        return credentialSelect;
    }

    /**
     * Returns false without asking the transport when the request rules out a platform
     * authenticator.
     */
    public boolean hasLocalAuth() {
        FidoLogger.debug(TAG, "hasLocalAuth");
        if (!requestLocal()) {
            FidoLogger.debug(TAG, "hasLocalAuth not auth");
            return false;
        }
        return localTransport.hasLocalAuth(this);
    }

    /**
     * True whenever an address is cached, even if that device is no longer bonded.
     */
    private boolean hasBlePaired() {
        FidoLogger.debug(TAG, "hasBlePaired");
        return Fido2Cache.isBleCache(this);
    }


    /**
     * Registration reads rp.id and authentication reads rpId. A capability query, or a missing id,
     * yields null.
     */
    public String getRequestRp() {
        String rp = null;
        if (isReg()) {
            PublicKeyCredentialCreationOptions request = (PublicKeyCredentialCreationOptions) this.request;
            if(null != request.getRp() &&null != request.getRp().id){
                rp = request.getRp().id;
            }
        }
        if (isAuth()) {
            PublicKeyCredentialRequestOptions request = (PublicKeyCredentialRequestOptions) this.request;
            if (null != request.getRpId()) {
                rp = request.getRpId();
            }

        }
        return rp;
    }

    // fail the request if the user does not respond in time
    private static final double TIMEOUT_DEFAULT = 60 * 1000;
    /**
     * Name of the background thread created by each Timer.
     */
    private static final String TIMEOUT_THREAD = "timeout_thread";
    private Timer timer;
    private TimerTask timeoutTask;

    /**
     * Any earlier timer is cancelled first, so only one timeout is pending. The delay is the
     * request's timeoutSeconds converted to milliseconds: 30 seconds gives 30000.0, cast to 30000.
     * When the value is absent, or the request is neither registration nor authentication, the
     * delay is 60000 ms.
     */
    private void startTimeoutTimer() {
        cancelTimeoutTimer();
        double timeout = TIMEOUT_DEFAULT;
        if (isReg()) {
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
            timeout = null != options.getTimeoutSeconds() ? options.getTimeoutSeconds() * 1000.0 : TIMEOUT_DEFAULT;
        }
        if (isAuth()) {
            PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) request;
            timeout = null != options.getTimeoutSeconds() ? options.getTimeoutSeconds() * 1000.0 : TIMEOUT_DEFAULT;
        }
        timer = new Timer(TIMEOUT_THREAD);
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                FidoLogger.debug(TAG, "Timeout now , return failed!");
                // Runs on the timer thread; if a result was already delivered, alreadyReturn makes
                // this a no-op.
                onResponseFailed(3);
            }
        };
        timer.schedule(timeoutTask, (long) timeout);
    }

    /**
     * Cancelling the Timer as well as the task ends its background thread; called on restart and
     * from onDestroy.
     */
    private void cancelTimeoutTimer() {
        if (null != timeoutTask)
            timeoutTask.cancel();
        if (null != timer)
            timer.cancel();
    }

    public PermissionManage getPermissionManage() {
        return permissionManage;
    }

    /**
     * message is a string resource id. The dialog cannot be dismissed by tapping outside, so one
     * of the two buttons must be pressed.
     */
    public void showPermissionDialog(int message) {
        FidoLogger.info(TAG, "showPermissionDialog");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.yes,
                (dialogInterface, which) -> {
                    FidoLogger.info(TAG, "showPermissionDialog sure");
                    if (null != permissionManage) {
                        permissionManage.openAppSettingDetail(FidoActivity.this);
                    }
                    switchSelect();
                    dialogInterface.cancel();
                });
        alertDialogBuilder.setNegativeButton(R.string.no,
                (dialogInterface, which) -> {
                    FidoLogger.info(TAG, "showPermissionDialog cancel");
                    switchSelect();
                    dialogInterface.cancel();
                });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
