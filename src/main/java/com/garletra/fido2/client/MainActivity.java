/*
 * Activity that shows the main_test layout, starts Fido2Service and then writes diagnostic results
 * to the log. It logs permission checks, the calling uid and package flags for itself and for
 * Google Play services. It also logs the fields, methods and superclass of the platform
 * fingerprint classes, found by reflection, plus two NFC adapter lookups and an origin string for
 * a fixed example package. None of these values is kept after logging. Each lookup exception is
 * caught and printed, and onCreate goes on.
 */
package com.garletra.fido2.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.garletra.fido2.client.fido2_client.R;
import com.garletra.fido2.client.logical.AkException;
import app.util.FidoLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    public static final String BLUETOOTH_PRIVILEGED = "android.permission.BLUETOOTH_PRIVILEGED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.main_test);
        Intent i = new Intent(this, Fido2Service.class);
        startService(i);
        // PermissionChecker returns 0 when granted and a negative code when denied. In onCreate no
        // IPC is in progress, so the check applies to this app's own process.
        int result = PermissionChecker.checkCallingOrSelfPermission(this,
                BLUETOOTH_PRIVILEGED);
        Log.d(TAG, "ble permission:" + result);
        // Outside a binder call, this returns this process's own uid.
        int uid = Binder.getCallingUid();
        Log.d(TAG, "uid:" + uid);

        String permission = "android.permission.MANAGE_FINGERPRINT";
        result = PermissionChecker.checkCallingOrSelfPermission(this,
                permission);
        Log.d(TAG, "fingerprint permission:" + result);

        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // flags is the ApplicationInfo bit mask, such as FLAG_SYSTEM, and it is logged as a
            // decimal int.
            Log.d(TAG, "self flags:" + pi.applicationInfo.flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // If Play services is not installed, NameNotFoundException is caught and printed, and
            // pi keeps its earlier value.
            pi = pm.getPackageInfo("com.google.android.gms", PackageManager.GET_PERMISSIONS);
            Log.d(TAG, "gms flags:" + pi.applicationInfo.flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "authenticationResult get fields");
        // getDeclaredFields lists every field declared directly in the class, of any access, but
        // no inherited ones. getFields below lists only public fields, inherited ones included.
        Field[] fields = FingerprintManager.AuthenticationResult.class.getDeclaredFields();
        if (fields != null) {

            Log.d(TAG, "authenticationResult get fields length:" + fields.length);

            for (Field tmp : fields) {
                Log.i(TAG, "finger auth result field:" + tmp.getName());
            }
        } else {
            Log.d(TAG, "authenticationResult get fields null");
        }

        fields = FingerprintManager.AuthenticationResult.class.getFields();
        if (fields != null) {

            Log.d(TAG, "authenticationResult get fields2 length:" + fields.length);

            for (Field tmp : fields) {
                Log.i(TAG, "finger auth result field2:" + tmp.getName());
            }
        } else {
            Log.d(TAG, "authenticationResult get fields2 null");
        }

        Class cls;
        try {
            // Loads the same nested class by its binary name, where $ separates the outer and
            // nested class. The two lists that follow therefore repeat the ones above.
            cls = Class.forName("android.hardware.fingerprint.FingerprintManager$AuthenticationResult");

            fields = cls.getDeclaredFields();
            if (fields != null) {

                Log.d(TAG, "authenticationResult get fields3 length:" + fields.length);

                for (Field tmp : fields) {
                    Log.i(TAG, "finger auth result field3:" + tmp.getName());
                }
            } else {
                Log.d(TAG, "authenticationResult get fields3 null");
            }

            fields = cls.getFields();
            if (fields != null) {

                Log.d(TAG, "authenticationResult get fields4 length:" + fields.length);

                for (Field tmp : fields) {
                    Log.i(TAG, "finger auth result field4:" + tmp.getName());
                }
            } else {
                Log.d(TAG, "authenticationResult get fields4 null");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Class superclass = FingerprintManager.AuthenticationResult.class.getSuperclass();

        Log.d(TAG, "authenticationResult super:" + superclass);

        Log.d(TAG, "authenticationResult get methods");
        // getDeclaredMethods lists only methods declared in AuthenticationResult itself. The
        // getMethods call on Fingerprint below lists all public methods, inherited ones included.
        Method[] methods = FingerprintManager.AuthenticationResult.class.getDeclaredMethods();
        if (methods != null) {

            Log.d(TAG, "authenticationResult get methods length:" + methods.length);

            for (Method tmp : methods) {
                Log.i(TAG, "finger auth result method:" + tmp.getName());
            }
        } else {
            Log.d(TAG, "authenticationResult get methods null");
        }

        try {
            // Fingerprint is loaded by name. Where the class does not exist,
            // ClassNotFoundException is caught and printed.
            cls = Class.forName("android.hardware.fingerprint.Fingerprint");
            methods = cls.getMethods();
            if (methods != null) {

                Log.d(TAG, "Fingerprint get methods length:" + methods.length);

                for (Method tmp : methods) {
                    Log.i(TAG, "Fingerprint method:" + tmp.getName());
                }
            } else {
                Log.d(TAG, "Fingerprint get methods null");
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        short tmpRet = 0x6985;
        // 0x9000 is larger than Short.MAX_VALUE, so it must be cast and becomes -28672. 0x6985,
        // which is 27013, fits without a cast. Because tmpRet is fixed at 0x6985, this always logs
        // "check failed!!".
        if (tmpRet == (short) 0x9000 || tmpRet == 0x6985) {
            Log.d(TAG, "check failed!!");
        } else {
            Log.d(TAG, "check!!");
        }

        // getDefaultAdapter returns null on a device without NFC hardware, so both logged values
        // can be null.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        NfcAdapter adapter2 = NfcAdapter.getDefaultAdapter(this);

        FidoLogger.debug(TAG, "adapter1:" + adapter);
        FidoLogger.debug(TAG, "adapter2:" + adapter2);


        String hwOrigin = null;
        try {
            // If getHwOrigin throws AkException, hwOrigin stays null, and null is what gets
            // logged.
            hwOrigin = getHwOrigin(this,"com.garletra.example.fido2apiexample");
        } catch (AkException e) {
            e.printStackTrace();
        }
        FidoLogger.debug(TAG, "hworigin:" + hwOrigin);
    }

    private String getHwOrigin(Context ctx, String callerPackage)
            throws AkException {
        // The origin is "android:apk-key-hash:" followed by unpadded, URL-safe Base64 of the
        // SHA-256 digest of the package's first signing certificate. The 32-byte digest encodes to
        // 43 characters.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(callerPackage,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = pInfo.signatures;
            // Only the first signature is hashed, so for a package with several signers the origin
            // depends on the order PackageManager returns them in.
            if ((signatures != null) && (signatures.length != 0)) {
                MessageDigest md = MessageDigest.getInstance("SHA256");
                md.update(signatures[0].toByteArray());
                byte[] callerCertHash = md.digest();
                return "android:apk-key-hash:" +
                        Base64.encodeToString(callerCertHash, Base64.NO_PADDING |
                                Base64.NO_WRAP | Base64.URL_SAFE);
            }
        } catch (Exception e) {
            // Any exception, such as a missing package or an unavailable digest algorithm, is
            // logged and then falls through to the throw below.
            FidoLogger.errorWithCause(TAG, "getHwOrigin failed", e);
        }
        // Reached after any failure and also when the package reports no signatures. Code 2 is the
        // only error this method raises.
        throw new AkException((short) 2);
    }
}
