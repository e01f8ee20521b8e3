/*
 * Exposes passkey export, import, delete and a support check to one other app through a bound AIDL
 * stub. onCreate loads the device-specific AbstractPasskeyHand through LocalClassLoader and
 * creates the reporter. Each binder call then builds a fresh processor around that hand and passes
 * it the caller's uid. It sends a result code to the supplied callback and records timing and
 * outcome with PasskeyReporter. onTransact runs before every interface method and rejects callers
 * whose uid does not map to CODEBOOK_PACKAGE_NAME.
 */
package com.garletra.fido2.passkey;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import app.util.FidoLogger;

import com.garletra.fido2.passkey.hand.LocalClassLoader;

import passkey.processor.DeleteProcessor;
import passkey.processor.ExportProcessor;
import passkey.processor.ImportProcessor;

import report.PasskeyReporter;

import java.util.List;

import org.braderix.aidl.IFIDOPasskey;
import org.braderix.aidl.PasskeyCallback;
import org.braderix.aidl.PasskeyExportCallback;

public class Fido2PasskeyService extends Service {

    private static final String TAG = "Fido2PasskeyService";
    /**
     * Assigned in onCreate, which Android runs before onBind hands out the stub.
     */
    public AbstractPasskeyHand passkeyHand = null;
    public PasskeyReporter reporter;


    @Override
    public IBinder onBind(Intent intent) {
        // A new stub is created per onBind. All stubs share the service's passkeyHand and
        // reporter.
        return new IFIDOPasskey.Stub() {

            @Override
            public void exportKeys(String uid, PasskeyExportCallback callback) throws RemoteException {
                FidoLogger.info(TAG, "exportKeys");
                // Taken before the null check so the reported duration covers the whole call;
                // uptimeMillis is unaffected by wall-clock changes.
                long startTime = SystemClock.uptimeMillis();
                // Without a callback there is nowhere to send a code, so the call returns without
                // any report.
                if (callback == null) {
                    FidoLogger.error(TAG, "callback is null");
                    return;
                }
                try {
                    ExportProcessor processor = new ExportProcessor(Fido2PasskeyService.this, passkeyHand);
                    // Read on the binder thread during this transaction, so it identifies the app
                    // making the call.
                    int callingUid = Binder.getCallingUid();
                    // Success sends code 0x00 with the exported data, and the report counts one
                    // item.
                    callback.onResult(0x00, processor.export(callingUid, uid));
                    PasskeyReporter.reportExport(reporter, startTime, 1,
                            true, 0x00, "");
                } catch (PasskeyException e) {
                    FidoLogger.error(TAG, "PasskeyException code=" + e.getCode());
                    callback.onResult(e.getCode(), null);
                    PasskeyReporter.reportExport(reporter, startTime, 1,
                            false, e.getCode(), e.getMessage());
                } catch (Exception e) {
                    callback.onResult(0x06, null);
                    PasskeyReporter.reportExport(reporter, startTime, 1,
                            false, -1, e.getMessage());
                }
            }


            @Override
            public void importKeys(List pk, PasskeyCallback callback) throws RemoteException {
                FidoLogger.info(TAG, "importKeys: " + pk);
                long startTime = SystemClock.uptimeMillis();
                if (callback == null) {
                    FidoLogger.error(TAG, "callback is null");
                    return;
                }

                try {
                    ImportProcessor processor = new ImportProcessor(Fido2PasskeyService.this, passkeyHand);
                    int resultCode = processor.importPasskeys(Binder.getCallingUid(), pk);
                    callback.onResult(resultCode);
                    // The reported count is the size of the passkey list, on both success and
                    // failure.
                    PasskeyReporter.reportImport(reporter, startTime, pk.size(),
                            true, 0x00, "");
                } catch (PasskeyException e) {
                    FidoLogger.error(TAG, "PasskeyException code=" + e.getCode());
                    callback.onResult(e.getCode());
                    PasskeyReporter.reportImport(reporter, startTime, pk.size(),
                            false, e.getCode(), e.getMessage());
                } catch (Exception e) {
                    callback.onResult(0x06);
                    PasskeyReporter.reportImport(reporter, startTime, pk.size(),
                            false, -1, e.getMessage());
                }
            }

            @Override
            public void delete(String rpId, PasskeyCallback callback) throws android.os.RemoteException {
                FidoLogger.info(TAG, "delete");
                long startTime = SystemClock.uptimeMillis();
                if (callback == null) {
                    FidoLogger.error(TAG, "callback is null");
                    return;
                }

                try {
                    DeleteProcessor processor = new DeleteProcessor(Fido2PasskeyService.this, passkeyHand);
                    int resultCode = processor.delete(Binder.getCallingUid(), rpId);
                    callback.onResult(resultCode);
                    // A null rpId is reported as zero items, any other value as one; the processor
                    // receives it either way.
                    PasskeyReporter.reportDelete(reporter, startTime, rpId == null ? 0 : 1,
                            true, 0x00, "");
                } catch (PasskeyException e) {
                    FidoLogger.error(TAG, "PasskeyException code=" + e.getCode());
                    callback.onResult(e.getCode());
                    PasskeyReporter.reportDelete(reporter, startTime, rpId == null ? 0 : 1,
                            false, e.getCode(), e.getMessage());
                } catch (Exception e) {
                    callback.onResult(0x06);
                    PasskeyReporter.reportDelete(reporter, startTime, rpId == null ? 0 : 1,
                            false, -1, e.getMessage());
                }
            }

            @Override
            public boolean isPasskeyEnable() {
                // The answer comes entirely from the loaded hand's device checks, using the
                // application context.
                return passkeyHand.isDeviceSupported(Fido2PasskeyService.this.getApplicationContext());
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

                PackageManager packageManager = getPackageManager();
                // One uid can map to several packages that share it; a match on any of them admits
                // the call.
                String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
                if (packages != null && packages.length > 0) {
                    // 仅允许密码本应用调用
                    for (String aPackage : packages) {
                        if (PasskeyHand.CODEBOOK_PACKAGE_NAME.equals(aPackage)) {
                            // Only an admitted caller reaches the generated dispatch, so the check
                            // guards every interface method, isPasskeyEnable included.
                            return super.onTransact(code, data, reply, flags);
                        }
                    }
                }
                FidoLogger.error(TAG, "no permission to bind passkey service!");
                // Returning false skips dispatch, so a rejected caller gets no result and no
                // callback.
                return false;
            }
        };
    }


    @Override
    public void onCreate() {
        FidoLogger.debug(TAG, "onCreate() " + this);

        // The hand comes from LocalClassLoader, given the "fido2PasskeyClass" key, the
        // AbstractPasskeyHand type and this service. Every binder method depends on it.
        this.passkeyHand = new LocalClassLoader(this).instanceClass("fido2PasskeyClass", AbstractPasskeyHand.class, this);
        this.reporter = new PasskeyReporter(this);
    }

    @Override
    public void onDestroy() {
        FidoLogger.debug(TAG, "onDestroy() " + this);
    }


}
