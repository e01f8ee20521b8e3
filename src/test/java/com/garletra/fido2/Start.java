package com.garletra.fido2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.passkey.ui.PasskeyRequestFragment;
import app.res.ids.ViewIds;
import app.util.CryptoUtil;

import com.coloros.codebook.PasskeyService;

import fido.FidoUtil;

import androidkeystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import provision.ProvisionServer;

import org.braderix.aidl.IFIDOOperation;
import org.braderix.aidl.IFIDOResponseListener;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The program's start (README "Start"). Robolectric starts the Application of
 * src/main/AndroidManifest.xml, then run() calls the entry named by -Dentry with the input file
 * named by -Dinput and prints what comes back.
 * Entry "service": binds Fido2Service and sends the file's {"operation": ..., "message": ...,
 * "versionCode": ...}; prints the reply's status and message, or the activity the service started.
 * Entry "activity": starts Fido2Activity with the same request, as a caller app's
 * startActivityForResult does (caller -Dcaller, default com.example.app), plays the user with
 * -Dplay (comma list, in order: confirm, cancel, pick:N = the N-th row shown; biometrics always
 * pass) and prints each screen shown and the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The host has no AndroidKeyStore; the in-app authenticator keeps its keys in the stand-in. */
    @BeforeClass
    public static void host() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** A locked user build with passkeys, whose TA key comes from the provisioning server (on loopback here). */
    @BeforeClass
    public static void device() throws Exception {
        ShadowSystemProperties.override("ro.build.type", "user");
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "locked");
        // with the passkey (E2EE trusted environment) feature
        ShadowSystemProperties.override("ro.oplus.omes.e2ee.te.enable", "1");
        ShadowSystemProperties.override("fido2.provision.url", new ProvisionServer().url());
    }

    @Test
    public void run() throws Exception {
        String entry = System.getProperty("entry", "service");
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input"))),
                StandardCharsets.UTF_8));
        if (!"service".equals(entry) && !"activity".equals(entry)) {
            throw new IllegalArgumentException("unknown entry: " + entry);
        }
        Intent request = new Intent().putExtra("operation", input.optString("operation"))
                .putExtra("versionCode", input.optInt("versionCode", 211));
        if (input.has("message")) {
            request.putExtra("message", input.get("message").toString());
        }
        if ("activity".equals(entry)) {
            String play = System.getProperty("play", "confirm");
            JSONObject message = input.getJSONObject("message");
            installCaller(System.getProperty("caller", "com.example.app"),
                    message.has("rp") ? message.getJSONObject("rp").getString("id") : message.getString("rpId"));
            List<String> screens = new ArrayList<>();
            Intent reply = runActivity(request, System.getProperty("caller", "com.example.app"),
                    play.isEmpty() ? Collections.emptyList() : Arrays.asList(play.split(",")), screens);
            for (String screen : screens) {
                System.out.println("screen: " + screen);
            }
            System.out.println(reply == null ? "no reply" : "status: " + reply.getIntExtra("status", -1));
            System.out.println(reply == null ? "" : "message: " + reply.getStringExtra("message"));
            return;
        }
        Intent reply = callService(request);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (reply != null) {
            System.out.println("status: " + reply.getIntExtra("status", -1));
            System.out.println("message: " + reply.getStringExtra("message"));
        } else if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        } else {
            System.out.println("no reply");
        }
    }

    /**
     * Binds Fido2Service and calls process on another thread, as a client's binder call arrives;
     * returns the Intent given to the listener, or null when none came.
     */
    public static Intent callService(Intent request) throws Exception {
        // Looked up by the manifest's name, as the system binds it.
        Class<? extends Service> serviceClass =
                Class.forName("com.garletra.fido2.ui.Fido2Service").asSubclass(Service.class);
        Service service = Robolectric.setupService(serviceClass);
        IFIDOOperation operation = IFIDOOperation.Stub.asInterface(service.onBind(request));
        AtomicReference<Intent> reply = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        IFIDOResponseListener listener = new IFIDOResponseListener.Stub() {
            @Override
            public void onResult(Intent response) {
                reply.set(response);
            }
        };
        Thread binderThread = new Thread(() -> {
            try {
                operation.process(request, listener);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        binderThread.start();
        binderThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        if (failure.get() != null) {
            throw failure.get();
        }
        return reply.get();
    }

    /**
     * The device state a caller app's request meets: the app installed (signed), a secured device
     * with an enrolled finger, and the rp's trust list naming the app as the app cached it from
     * the rp's last answer (there is no rp server here).
     */
    public static void installCaller(String caller, String rpId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = caller;
        info.signatures = new Signature[]{new Signature(caller.getBytes())};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(true);
        String url = "https://" + rpId + "/.well-known/fido2-trusted-facets.json";
        app.getSharedPreferences(CryptoUtil.md5Hex(url.getBytes()), 0).edit().putLong("time", Long.MAX_VALUE)
                .putStringSet("target", new HashSet<>(Arrays.asList(caller, FidoUtil.getSha256Fingerprint(app, caller))))
                .commit();
    }

    /**
     * Starts Fido2Activity for caller with request and plays the user until the activity finishes:
     * each new screen (fragment, or activity it starts) is added to screens and answered with the
     * next move of play; a biometric screen is passed by the sensor. Returns the result Intent.
     */
    public static Intent runActivity(Intent request, String caller, List<String> play, List<String> screens)
            throws Exception {
        Class<? extends Activity> cls = Class.forName("com.garletra.fido2.ui.Fido2Activity").asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, request);
        Activity activity = controller.get();
        shadowOf(activity).setCallingPackage(caller);
        // The password-manager app (its passkey service stand-in) answers the cloud-sync query.
        Intent codebook = new Intent("com.coloros.codebook.PasskeyService").setPackage("com.coloros.codebook");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(codebook,
                new ComponentName("com.coloros.codebook", PasskeyService.class.getName()),
                new PasskeyService().onBind(codebook));
        controller.setup();
        Deque<String> moves = new ArrayDeque<>(play);
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The authenticator works on a pool thread and waits for the screens' answers.
        // Gives up when nothing new shows for 3 s (a screen waits for a move not given).
        for (int quiet = 0; quiet < 300 && !activity.isFinishing(); quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isAdded() && seen.add(fragment)) {
                    screens.add(fragment.getClass().getSimpleName());
                    answer(fragment, moves);
                    quiet = 0;
                }
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                quiet = 0;
                String name = started.getComponent().getClassName();
                screens.add(name.substring(name.lastIndexOf('.') + 1));
                Activity bio = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                } else {
                    ((ShadowFingerprintManager) Shadow.extract(bio.getSystemService(FingerprintManager.class))).authenticationSucceeds();
                }
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getResultIntent();
    }

    /** Answers one screen: a dialog's continue or cancel, a list row, or a screen's done button. */
    static void answer(Fragment fragment, Deque<String> moves) {
        shadowOf(Looper.getMainLooper()).idle();
        View done = fragment.getView() == null ? null : fragment.getView().findViewById(ViewIds.btn_complete);
        if (done != null) {
            done.performClick();
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof androidx.appcompat.app.AlertDialog) || !dialog.isShowing() || moves.isEmpty()) {
            return;
        }
        String move = moves.poll();
        if (move.startsWith("pick:")) {
            ((PasskeyRequestFragment) fragment).onItemClick(Integer.parseInt(move.substring(5)), true);
            move = moves.isEmpty() ? "confirm" : moves.poll();
        }
        ((androidx.appcompat.app.AlertDialog) dialog).getButton("cancel".equals(move)
                ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
    }
}
