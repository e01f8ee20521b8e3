package com.garletra.fido2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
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
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The program's start (README "Start"). Robolectric starts the Application of
 * src/main/AndroidManifest.xml, then run() calls the entry named by -Dentry with the input file
 * named by -Dinput and prints what comes back.
 * Entry "service": binds Fido2Service and sends the file's {"operation": ..., "message": ...,
 * "versionCode": ...}; prints the reply's status and message, or the activity the service started.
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

    /** A locked user build, whose TA key comes from the provisioning server (on loopback here). */
    @BeforeClass
    public static void device() throws Exception {
        ShadowSystemProperties.override("ro.build.type", "user");
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "locked");
        ShadowSystemProperties.override("fido2.provision.url", new ProvisionServer().url());
    }

    @Test
    public void run() throws Exception {
        String entry = System.getProperty("entry", "service");
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input"))),
                StandardCharsets.UTF_8));
        if (!"service".equals(entry)) {
            throw new IllegalArgumentException("unknown entry: " + entry);
        }
        Intent request = new Intent().putExtra("operation", input.optString("operation"))
                .putExtra("versionCode", input.optInt("versionCode", 211));
        if (input.has("message")) {
            request.putExtra("message", input.get("message").toString());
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
}
