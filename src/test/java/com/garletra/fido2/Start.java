package com.garletra.fido2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.content.pm.Signature;
import android.credentials.CredentialOption;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.GetCredentialRequest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.provider.IntentHandlerConverters;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.passkey.ui.BleScanFragment;
import app.passkey.ui.PasskeyRequestFragment;
import app.res.ids.ViewIds;
import app.writekey.WriteKeyUtils;

import com.coloros.codebook.PasskeyService;
import com.garberex.appcompat.edittext.COUIInputView;
import com.garletra.fido2.transport.SecurityKeys;

import fido.FidoUtil;

import app.util.ByteUtils;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.param.authenticator.AuthenticatorData;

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
import java.util.HashMap;
import java.util.Map;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import accountapp.AccountAppProvider;

import android.content.pm.ProviderInfo;

import com.calnotec.BinderProvider;
import com.garletra.fido2.account.Fido2AccountService;
import com.garletra.fido2.account.ProviderLookupShadow;
import com.garletra.fido2.hybrid.HybridTest;
import com.garletra.fido2.passkey.Fido2PasskeyService;
import com.garletra.fido2.passkey.PasskeyHand;
import com.garletra.fido2.passkey.hand.DetectionRequest;
import com.garletra.fido2.passkey.hand.DetectionResponse;
import com.garletra.fido2.ui.QRAuthenticatorActivity;

import org.braderix.aidl.IFIDOAccount;
import org.braderix.aidl.IFIDOPasskey;
import org.braderix.aidl.PasskeyCallback;
import org.braderix.aidl.PasskeyExportCallback;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import provision.ProvisionServer;

import resources.IdRes;
import resources.StringRes;

import securitykey.SecurityKey;

import relay.TunnelRelay;

import trustlist.TrustListServer;

import org.braderix.aidl.IFIDOOperation;
import org.braderix.aidl.IFIDOResponseListener;
import org.json.JSONArray;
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
 * Entry "service": the caller app (-Dcaller) binds Fido2Service and sends the file's
 * {"operation": ..., "message": ..., "versionCode": ...}; prints the reply's status and message, or
 * the activity the service started (see service()).
 * Entry "activity": starts Fido2Activity with the same request, as a caller app's
 * startActivityForResult does (caller -Dcaller, default com.example.app), plays the user with
 * -Dplay (comma list, in order: confirm, cancel, pick:N = the N-th row shown, pick:<a row's text>,
 * pin:<PIN> typed where a PIN is asked; biometrics always pass) and prints each screen shown and the reply.
 * Entry "passkey": Fido2PasskeyService as the password-manager app calls it (see passkey()).
 * Entry "account": Fido2AccountService as the account app calls it (see account()).
 * Entry "securitykey": a security key at a radio, through Fido2Activity's screens (see securitykey()).
 * Entry "provider": Fido2Activity as the credential framework starts it (see provider()).
 * Entries "qr" and "fido-uri": cross-device (hybrid) sign-in through a tunnel relay on loopback (see qr()).
 * Every entry takes {"steps": [...]} (see run() and useCreated()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProviderLookupShadow.class, SecurityKeys.Nfc.class, SecurityKeys.Usb.class})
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

    /**
     * Runs the input file through the entry; {"steps": [...]} runs each step (the entry's own
     * input) in order on the same device, with the same security key.
     */
    @Test
    public void run() throws Exception {
        String entry = System.getProperty("entry", "service");
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input"))),
                StandardCharsets.UTF_8));
        JSONArray steps = input.has("steps") ? input.getJSONArray("steps") : new JSONArray().put(input);
        try {
            for (int i = 0; i < steps.length(); i++) {
                if (steps.length() > 1) {
                    System.out.println("step " + (i + 1) + ":");
                }
                entry(entry, useCreated(steps.getJSONObject(i)));
            }
        } finally {
            if (relay != null) {
                relay.close();
            }
        }
    }

    static void entry(String entry, JSONObject input) throws Exception {
        switch (entry) {
            case "service":
                service(input);
                break;
            case "activity":
                activity(input);
                break;
            case "passkey":
                passkey(input);
                break;
            case "account":
                account(input);
                break;
            case "provider":
                provider(input);
                break;
            case "qr":
            case "fido-uri":
                qr(input);
                break;
            case "securitykey":
                securitykey(input);
                break;
            default:
                throw new IllegalArgumentException("unknown entry: " + entry);
        }
    }

    /** The credential id that the last registration of this run made. */
    static byte[] created;

    /** The public keys of the credentials registered in this run, by credential id (base64url). */
    static final Map<String, PublicKey> registered = new HashMap<>();

    /**
     * A step's "credId": "created" names the credential that the step before it made: the
     * provider's credId, a delete's credentials, or else the id of each allowList entry that has
     * none (an allowList of that one credential when the message has none).
     */
    static JSONObject useCreated(JSONObject step) throws Exception {
        if (!"created".equals(step.optString("credId"))) {
            return step;
        }
        JSONObject message = step.optJSONObject("message");
        if (message == null) {
            return step.put("credId", ByteUtils.base64Encode(created));
        }
        step.remove("credId");
        if ("delete".equals(step.optString("operation"))) {
            message.put("credentials", new JSONArray().put(ByteUtils.base64Encode(created)));
            return step;
        }
        if (!message.has("allowList")) {
            message.put("allowList", new JSONArray().put(new JSONObject().put("type", "PUBLIC_KEY")));
        }
        JSONArray allowList = message.getJSONArray("allowList");
        for (int i = 0; i < allowList.length(); i++) {
            if (!allowList.getJSONObject(i).has("id")) {
                allowList.getJSONObject(i).put("id", new JSONArray(created));
            }
        }
        return step;
    }

    /** A byte array of the SDK's JSON (a number list). */
    public static byte[] bytes(JSONObject json, String name) throws Exception {
        JSONArray array = json.getJSONArray(name);
        byte[] out = new byte[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) array.getInt(i);
        }
        return out;
    }

    /**
     * Prints a reply's status and message. A registration's credential becomes the run's
     * "created"; a sign-in's signature is checked against the key registered in this run, and its
     * client data (the challenge signed over) is printed as text.
     */
    static void report(Intent reply) throws Exception {
        if (reply == null) {
            System.out.println("no reply");
            return;
        }
        String text = reply.getStringExtra("message");
        System.out.println("status: " + reply.getIntExtra("status", -1));
        System.out.println("message: " + text);
        JSONObject message = text == null || !text.startsWith("{") ? new JSONObject() : new JSONObject(text);
        if (message.has("credentialList")) {
            // one CBOR map per credential, its byte strings text
            for (DataItem item : ((Array) CborDecoder.decode(bytes(message, "credentialList")).get(0)).getDataItems()) {
                StringBuilder line = new StringBuilder("credential:");
                co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map) item;
                for (DataItem name : map.getKeys()) {
                    DataItem value = map.get(name);
                    line.append(' ').append(name).append('=').append(value instanceof ByteString
                            ? new String(((ByteString) value).getBytes(), StandardCharsets.UTF_8) : value);
                }
                System.out.println(line);
            }
        }
        if (reply.getIntExtra("status", -1) != 0 || !message.has("credentialId")) {
            return;
        }
        String id = ByteUtils.base64Encode(bytes(message, "credentialId"));
        System.out.println("credential id: " + id);
        if (message.has("attestationObject")) {
            created = bytes(message, "credentialId");
            co.nstant.in.cbor.model.Map attestation = (co.nstant.in.cbor.model.Map) CborDecoder.decode(
                    bytes(message, "attestationObject")).get(0);
            registered.put(id, AuthenticatorData.decode(((ByteString) attestation.get(new UnicodeString("authData")))
                    .getBytes()).getAttData().getPublicKey().convertPubkey());
        } else if (message.has("signature")) {
            System.out.println("client data: " + new String(bytes(message, "clientDataJson"), StandardCharsets.UTF_8));
            if (registered.containsKey(id)) {
                java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(registered.get(id));
                verifier.update(bytes(message, "authenticatorData"));
                verifier.update(MessageDigest.getInstance("SHA-256").digest(bytes(message, "clientDataJson")));
                System.out.println("signature verifies with the key registered in this run: "
                        + verifier.verify(bytes(message, "signature")));
            }
        }
    }

    /**
     * Entry "securitykey": the request as the "activity" entry takes it, with a security key
     * (stubs/securitykey) at the radio named by "transport" (usb, nfc or ble: plugged in, held at
     * the reader, paired and advertising). The key's PIN is "keyPin" (default "pin"; none when
     * neither is given); "u2fOnly": true makes a key that answers U2F only. The user picks that
     * transport where the request offers several (the transports it names: regTransports, or the
     * allowList's and authTransports), picks the key the BLE scan finds, types "pin" when asked
     * and cancels when the key refuses it (a step's own "play" replaces these moves). Prints the
     * screens shown and the reply. The key is made once a run: later steps find the same key.
     */
    static void securitykey(JSONObject input) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject message = input.getJSONObject("message");
        String pin = input.optString("pin", null);
        if (key == null) {
            key = new SecurityKey(app, input.optString("keyPin", pin), input.optBoolean("u2fOnly"));
            // The phone's NFC reader is there from the first step on (Android keeps the adapter it finds first).
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        }
        Set<String> offered = new HashSet<>();
        JSONObject extensions = message.optJSONObject("extensions");
        JSONArray named = extensions == null ? null : extensions.optJSONArray(message.has("rp") ? "regTransports" : "authTransports");
        for (int i = 0; named != null && i < named.length(); i++) {
            offered.add(named.getString(i).toLowerCase());
        }
        JSONArray allowed = message.optJSONArray("allowList");
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            JSONArray transports = allowed.getJSONObject(i).optJSONArray("transports");
            for (int j = 0; transports != null && j < transports.length(); j++) {
                offered.add(transports.getString(j).toLowerCase());
            }
        }
        List<String> play = new ArrayList<>();
        String transport = input.getString("transport");
        int row = "usb".equals(transport) ? StringRes.usb_verify : "nfc".equals(transport) ? StringRes.nfc_verify : StringRes.ble_verify;
        if (offered.size() != 1) {
            play.add("pick:" + app.getString(row));
        }
        if ("usb".equals(transport)) {
            SecurityKeys.usb(key);
        } else if ("nfc".equals(transport)) {
            SecurityKeys.nfc(key);
        } else {
            // a key paired in an earlier step is offered again without a scan
            if (BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty()) {
                play.add("pick:0");
            }
            SecurityKeys.ble(key);
        }
        if (pin != null) {
            play.add("pin:" + pin);
            if (!pin.equals(key.pin)) {
                play.add("cancel");
            }
        }
        if (!input.has("play")) {
            input.put("play", String.join(",", play));
        }
        activity(input);
    }

    /** The security key of this run (made by its first securitykey step). */
    static SecurityKey key;

    /** The binder's or the activity's request Intent: operation, message (JSON text), versionCode. */
    static Intent request(JSONObject input) throws Exception {
        Intent request = new Intent().putExtra("operation", input.optString("operation"))
                .putExtra("versionCode", input.optInt("versionCode", 211));
        if (input.has("message")) {
            request.putExtra("message", input.get("message").toString());
        }
        return request;
    }

    /** The rp a request message names: rp.id for a registration, rpId for a sign-in. */
    static String rpId(JSONObject message) throws Exception {
        return message.has("rp") ? message.getJSONObject("rp").getString("id") : message.getString("rpId");
    }

    /** The user's moves: the input's "play", else -Dplay, else the given default. */
    static List<String> moves(JSONObject input, String play) {
        play = input.optString("play", System.getProperty("play", play));
        return play.isEmpty() ? Collections.emptyList() : Arrays.asList(play.split(","));
    }

    /** The calling app: the input's "caller", else -Dcaller, else the given default. */
    static String caller(JSONObject input, String caller) {
        return input.optString("caller", System.getProperty("caller", caller));
    }

    /** Moves that confirm each screen where a phone also answers a QR code (3 screens in all). */
    static final String CONFIRM_ALL = "confirm,confirm,confirm";

    static void activity(JSONObject input) throws Exception {
        activity(input, false);
    }

    /** Runs the request through Fido2Activity (with phone, a QR code it shows is scanned, see runActivity). */
    static void activity(JSONObject input, boolean phone) throws Exception {
        String caller = caller(input, "com.example.app");
        installCaller(caller, rpId(input.getJSONObject("message")));
        List<String> screens = new ArrayList<>();
        Intent reply = runActivity(request(input), caller, new ArrayDeque<>(moves(input, phone ? CONFIRM_ALL : "confirm")),
                screens, phone);
        for (String screen : screens) {
            System.out.println("screen: " + screen);
        }
        report(reply);
    }

    /**
     * Entry "service": the caller app (-Dcaller or the input's "caller", default com.example.app)
     * calls Fido2Service from its own uid once the device has its key; prints the reply, or the
     * screen the service hands the request to.
     */
    static void service(JSONObject input) throws Exception {
        JSONObject message = input.optJSONObject("message");
        callFrom(caller(input, "com.example.app"), message == null ? null : rpId(message));
        awaitDeviceKey();
        Intent reply = callService(request(input));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (reply == null && started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        } else {
            report(reply);
        }
    }

    /** The start's key provisioning runs on a pool thread; the services' device checks need the key. */
    static void awaitDeviceKey() throws Exception {
        for (int i = 0; i < 500 && !WriteKeyUtils.isFido2KeyExist(); i++) {
            Thread.sleep(10);
        }
    }

    /** The caller app installed (see installCaller) and calling in from its own uid. */
    public static void callFrom(String caller, String rpId) throws Exception {
        installCaller(caller, rpId);
        int uid = 10200 + Math.floorMod(caller.hashCode(), 800);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, caller);
        ShadowBinder.setCallingUid(uid);
    }

    /** What the last export of this run gave: the passkeys that delete and import take. */
    static final List<String> exported = new ArrayList<>();

    /**
     * Entry "passkey": registers the file's "register" request (as entry "activity" takes it, or a
     * list of them), if any, then calls Fido2PasskeyService as the password-manager app (-Dcaller
     * or "caller" names another package), one call per "calls" item: export, delete (each passkey
     * the last export gave), import (those back), enabled (isPasskeyEnable). A step that holds an
     * "operation" is a request as entry "activity" takes it.
     */
    static void passkey(JSONObject input) throws Exception {
        if (input.has("operation")) {
            activity(input);
            return;
        }
        Object register = input.opt("register");
        JSONArray registers = register instanceof JSONArray ? (JSONArray) register : new JSONArray();
        if (register instanceof JSONObject) {
            registers.put(register);
        }
        for (int i = 0; i < registers.length(); i++) {
            activity(registers.getJSONObject(i).put("caller", registers.getJSONObject(i).optString("caller", "com.example.app")));
        }
        callFrom(caller(input, PasskeyHand.CODEBOOK_PACKAGE_NAME), null);
        IFIDOPasskey passkey = new IFIDOPasskey.Stub.PasskeyProxy(
                Robolectric.setupService(Fido2PasskeyService.class).onBind(new Intent()));
        AtomicInteger answers = new AtomicInteger();
        PasskeyCallback status = new PasskeyCallback.Stub() {
            @Override
            public void onResult(int code) {
                answers.incrementAndGet();
                System.out.println("code: " + code);
            }
        };
        JSONArray calls = input.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            String call = calls.getString(i);
            System.out.println(call + ":");
            int sent = 1;
            answers.set(0);
            if ("export".equals(call)) {
                passkey.exportKeys(null, new PasskeyExportCallback.Stub() {
                    @Override
                    public void onResult(int code, List<String> keyList) {
                        answers.incrementAndGet();
                        System.out.println("code: " + code + ", passkeys: " + keyList);
                        exported.clear();
                        if (keyList != null) {
                            exported.addAll(keyList);
                        }
                    }
                });
            } else if ("delete".equals(call)) {
                sent = exported.size();
                for (String key : exported) {
                    passkey.delete(key, status);
                }
            } else if ("import".equals(call)) {
                passkey.importKeys(exported, status);
            } else if ("enabled".equals(call)) {
                sent = 0;
                System.out.println("enabled: " + passkey.isPasskeyEnable());
            } else {
                throw new IllegalArgumentException("unknown call: " + call);
            }
            if (answers.get() < sent) {
                System.out.println("no answer (the service refused the caller)");
            }
        }
    }

    /**
     * The account app: its provider stand-in installed, the app calling in from its uid, and the
     * account rp's trust lists naming it.
     */
    public static void accountApp(String rpId) throws Exception {
        callFrom(accountProvider(), rpId);
    }

    /** Installs the account app's provider stand-in, the SDK's IPC peer; returns the app's package. */
    public static String accountProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AccountAppProvider.AUTHORITY;
        info.packageName = "com.platform.usercenter";
        info.name = AccountAppProvider.class.getName();
        Robolectric.buildContentProvider(AccountAppProvider.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        BinderProvider.INSTANCE.reset();
        return info.packageName;
    }

    /**
     * Entry "account": the account app, signed in as the file's "ssoid" (none: signed out), sends
     * the file's "message" (registration options for the account rp) to Fido2AccountService; prints
     * the reply, then what a later sign-in's account check for that rp says.
     */
    static void account(JSONObject input) throws Exception {
        String rpId = input.getJSONObject("message").getJSONObject("rp").getString("id");
        accountApp(rpId);
        awaitDeviceKey();
        if (input.has("ssoid")) {
            System.setProperty("account.app.ssoid", input.getString("ssoid"));
        }
        report(callAccount(request(input.put("operation", "reg"))));
        DetectionResponse detection = new PasskeyHand(RuntimeEnvironment.getApplication())
                .detection(new DetectionRequest(DetectionRequest.Operation.SIGN, rpId, null));
        System.out.println("sign-in account check: " + (detection.isSafe() ? "safe" : detection.getMessage()));
    }

    /**
     * Entry "provider": the credential framework's part. Builds the intent the framework hands the
     * provider for {"action": "CREATE_PASSKEY" | "CREATE_REMOTE_PASSKEY" | "GET_PASSKEY" |
     * "GET_REMOTE_PASSKEY", "request": WebAuthn JSON, "caller": package (default com.example.app),
     * "origin": a browser caller's origin (optional; the vendor's trusted-browser list then names the
     * caller)}, runs Fido2Activity, plays the user (-Dplay)
     * and prints the screens and the answer read back with androidx. A get may name the passkey
     * the user picked in the framework's list ("credId", as the provider's entry carries it). A
     * request that goes to another device shows the QR screen, which this program's authenticator
     * side scans and answers (see runActivity).
     */
    static void provider(JSONObject input) throws Exception {
        String caller = caller(input, "com.example.app");
        String action = input.getString("action");
        JSONObject json = input.getJSONObject("request");
        CallingAppInfo app = new CallingAppInfo(caller, new SigningInfo(), input.optString("origin", null));
        Intent request = new Intent("com.garletra.fido2.credential.action." + action);
        if (input.has("credId")) {
            Bundle entry = new Bundle();
            entry.putString("credId", input.getString("credId"));
            request.putExtra("EXTRA_KEY_CREDENTIAL_DATA", entry);
        }
        if (action.startsWith("CREATE")) {
            CreatePublicKeyCredentialRequest create = new CreatePublicKeyCredentialRequest(json.toString());
            request.putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_REQUEST",
                    new CreateCredentialRequest(app, create.getType(), create.getCredentialData()));
        } else {
            GetPublicKeyCredentialOption option = new GetPublicKeyCredentialOption(json.toString());
            request.putExtra("android.service.credentials.extra.GET_CREDENTIAL_REQUEST", new GetCredentialRequest(app,
                    Collections.singletonList(new CredentialOption.Builder(option.getType(), option.getRequestData(),
                            option.getCandidateQueryData()).build())));
        }
        installCaller(caller, rpId(json));
        if (input.has("origin")) {
            // a browser caller: the vendor's list of trusted browsers names it
            trustLists.publish("https://passkey-config.example/.well-known/trusted-browsers.json", new JSONObject()
                    .put("browser", new JSONArray().put(new JSONObject().put("package_name", caller).put("sha256_cert_fingerprints",
                            new JSONArray().put(FidoUtil.getSha256Fingerprint(RuntimeEnvironment.getApplication(), caller)))))
                    .put("app", new JSONArray()).toString());
        }
        List<String> screens = new ArrayList<>();
        Intent reply = runActivity(request, caller, new ArrayDeque<>(moves(input, CONFIRM_ALL)), screens, true);
        System.out.println("action: " + action);
        for (String screen : screens) {
            System.out.println("screen: " + screen);
        }
        if (reply == null) {
            System.out.println("no reply");
        } else if (IntentHandlerConverters.getCreateCredentialCredentialResponse(reply) != null) {
            String registration = ((CreatePublicKeyCredentialResponse) CreateCredentialResponse.createFrom(
                    "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL",
                    IntentHandlerConverters.getCreateCredentialCredentialResponse(reply).getData())).getRegistrationResponseJson();
            created = ByteUtils.base64Decode(new JSONObject(registration).getString("id"));
            System.out.println("registration: " + registration);
        } else if (IntentHandlerConverters.getGetCredentialResponse(reply) != null) {
            android.credentials.Credential credential = IntentHandlerConverters.getGetCredentialResponse(reply).getCredential();
            System.out.println("assertion: " + ((PublicKeyCredential) Credential.createFrom(credential.getType(),
                    credential.getData())).getAuthenticationResponseJson());
        } else if (IntentHandlerConverters.getCreateCredentialException(reply) != null) {
            System.out.println("exception: " + IntentHandlerConverters.getCreateCredentialException(reply).getType() + ": "
                    + IntentHandlerConverters.getCreateCredentialException(reply).getMessage());
        } else if (IntentHandlerConverters.getGetCredentialException(reply) != null) {
            System.out.println("exception: " + IntentHandlerConverters.getGetCredentialException(reply).getType() + ": "
                    + IntentHandlerConverters.getGetCredentialException(reply).getMessage());
        } else {
            System.out.println("reply: " + reply.getExtras());
        }
    }

    /**
     * Entries "qr" and "fido-uri": cross-device sign-in. With the file's "operation" and "message"
     * (as entry "activity" takes them) the caller app starts Fido2Activity, whose QR screen shows
     * the code (entry "qr": a request this device has no passkey for, e.g. a registration with
     * authenticatorAttachment CROSS_PLATFORM, or a sign-in whose allowList names transport HYBRID);
     * the phone that scans it is this program's authenticator side (see phone()). With a "uri"
     * (FIDO:/...) instead, only that side runs, as the camera hands it a scanned code (entry
     * "fido-uri"; nobody shows that code here, so a well-formed one waits in vain).
     */
    static void qr(JSONObject input) throws Exception {
        if (input.has("uri")) {
            air();
            phone(input.getString("uri"), new ArrayDeque<>(moves(input, CONFIRM_ALL)));
        } else {
            activity(input, true);
        }
    }

    /** The two phones' Bluetooth LE and the tunnel relay on loopback, set up anew for each request. */
    static TunnelRelay relay;

    static void air() throws Exception {
        if (relay != null) {
            relay.close();
        }
        relay = HybridTest.air();
    }

    /**
     * The phone that scans the QR code uri: QRAuthenticatorActivity, as the camera hands it the
     * code, played with moves; prints the code, the phone's screens and what it answered.
     */
    static void phone(String uri, Deque<String> moves) throws Exception {
        System.out.println("phone scans: " + uri);
        QRAuthenticatorActivity activity = Robolectric.buildActivity(QRAuthenticatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        List<String> screens = new ArrayList<>();
        playUser(activity, moves, screens, () -> HybridTest.airNewAdvert(null));
        for (String screen : screens) {
            System.out.println("phone screen: " + screen);
        }
        System.out.println(activity.isFinishing() ? "phone screen closed" : "phone screen still open");
        Object answered = activity.viewModel == null ? null : activity.viewModel.getCompletedEvent().getValue();
        System.out.println(answered == null ? "phone answered nothing" : "phone answered: " + answered);
    }

    /** Binds Fido2AccountService and sends request from a binder thread; returns the listener's Intent. */
    public static Intent callAccount(Intent request) throws Exception {
        IFIDOAccount account = new IFIDOAccount.Stub.Proxy(
                Robolectric.setupService(Fido2AccountService.class).onBind(new Intent()));
        AtomicReference<Intent> reply = new AtomicReference<>();
        Thread binderThread = new Thread(() -> {
            try {
                account.process(request, new IFIDOResponseListener.Stub() {
                    @Override
                    public void onResult(Intent response) {
                        reply.set(response);
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        binderThread.start();
        binderThread.join();
        return reply.get();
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

    /** The rps' web servers; the trust lists they publish are fetched through this JVM's https proxy setting. */
    static TrustListServer trustLists;

    /**
     * The device state a caller app's request meets: the app installed (signed; the password
     * manager with its security permission), a secured device with an enrolled finger, and the
     * rp's trust lists (fido2-trusted-facets.json, assetlinks.json) naming the app, on the rp's
     * server (none when rpId is null).
     */
    public static void installCaller(String caller, String rpId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = caller;
        info.signatures = new Signature[]{new Signature(caller.getBytes())};
        if (PasskeyHand.CODEBOOK_PACKAGE_NAME.equals(caller)) {
            info.requestedPermissions = new String[]{"com.oppo.permission.safe.SECURITY"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(true);
        if (trustLists == null) {
            trustLists = new TrustListServer();
            trustLists.use();
        }
        if (rpId == null) {
            return;
        }
        String list = new JSONArray().put(new JSONObject()
                .put("relation", new JSONArray().put("delegate_permission/common.get_login_creds"))
                .put("target", new JSONObject().put("namespace", "android_app").put("package_name", caller)
                        .put("sha256_cert_fingerprints", new JSONArray().put(FidoUtil.getSha256Fingerprint(app, caller)))))
                .toString();
        trustLists.publish("https://" + rpId + "/.well-known/fido2-trusted-facets.json", list);
        trustLists.publish("https://" + rpId + "/.well-known/assetlinks.json", list);
    }

    /**
     * Starts Fido2Activity for caller with request and plays the user (playUser) until the activity
     * finishes. Returns the result Intent.
     */
    public static Intent runActivity(Intent request, String caller, List<String> play, List<String> screens)
            throws Exception {
        return runActivity(request, caller, new ArrayDeque<>(play), screens, false);
    }

    /** As above; with phone, a QR code the activity shows is scanned by phone(), which plays the moves left. */
    public static Intent runActivity(Intent request, String caller, Deque<String> moves, List<String> screens, boolean phone)
            throws Exception {
        Class<? extends FragmentActivity> cls = Class.forName("com.garletra.fido2.ui.Fido2Activity")
                .asSubclass(FragmentActivity.class);
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(cls, request);
        FragmentActivity activity = controller.get();
        shadowOf(activity).setCallingPackage(caller);
        codebook();
        if (phone) {
            air();
        }
        controller.setup();
        AtomicBoolean scanned = new AtomicBoolean(!phone);
        playUser(activity, moves, screens, () -> {
            String uri = scanned.get() ? null : HybridTest.qrOnScreen(activity);
            if (uri != null) {
                scanned.set(true);
                phone(uri, moves);
            }
            return uri != null;
        });
        return shadowOf(activity).getResultIntent();
    }

    /** The password-manager app (its passkey service stand-in) answers the cloud-sync query. */
    public static void codebook() {
        Intent codebook = new Intent("com.coloros.codebook.PasskeyService").setPackage("com.coloros.codebook");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(codebook,
                new ComponentName("com.coloros.codebook", PasskeyService.class.getName()),
                new PasskeyService().onBind(codebook));
    }

    /**
     * Plays the user until activity finishes: each new screen (fragment, or activity it starts) is
     * added to screens and answered with the next move of play; a biometric screen is passed by the
     * sensor. Each round also runs other, which says whether it moved something.
     */
    public static void playUser(Activity activity, List<String> play, List<String> screens, Callable<Boolean> other)
            throws Exception {
        playUser(activity, new ArrayDeque<>(play), screens, other);
    }

    static void playUser(Activity activity, Deque<String> moves, List<String> screens, Callable<Boolean> other)
            throws Exception {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The authenticator works on a pool thread and waits for the screens' answers.
        // Gives up when nothing new shows for 3 s (a screen waits for a move not given).
        for (int quiet = 0; quiet < 300; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (other.call()) {
                quiet = 0;
            }
            for (Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isAdded() && seen.add(fragment)) {
                    screens.add(fragment.getClass().getSimpleName());
                    answer(fragment, moves);
                    quiet = 0;
                }
            }
            // A screen may have answered at once and the request ended within setup or one idle.
            if (activity.isFinishing()) {
                break;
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
    }

    /**
     * Answers one screen: a dialog's continue or cancel, a list row (pick:N, or pick:<the row's
     * text>), the PIN typed into the PIN dialog (pin:<PIN>), a security key found by the BLE scan
     * (pick:N, once found), or a screen's done button.
     */
    static void answer(Fragment fragment, Deque<String> moves) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        View done = fragment.getView() == null ? null : fragment.getView().findViewById(ViewIds.btn_complete);
        if (done != null) {
            done.performClick();
            return;
        }
        if (fragment instanceof BleScanFragment && !moves.isEmpty()) {
            BleScanFragment scan = (BleScanFragment) fragment;
            int row = Integer.parseInt(moves.poll().substring(5));
            for (int i = 0; i < 300 && scan.scanViewModel.getDevices().size() <= row; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            scan.onItemClick(null, row);
            return;
        }
        // The latest dialog is this screen's only while no newer screen has come on top of it (and
        // the screen has not gone meanwhile).
        List<Fragment> shown = fragment.getParentFragmentManager().getFragments();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (shown.isEmpty() || shown.get(shown.size() - 1) != fragment || !(dialog instanceof androidx.appcompat.app.AlertDialog)
                || !dialog.isShowing() || moves.isEmpty()) {
            return;
        }
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog;
        String move = moves.poll();
        if (move.startsWith("pick:") && fragment instanceof PasskeyRequestFragment) {
            ((PasskeyRequestFragment) fragment).onItemClick(Integer.parseInt(move.substring(5)), true);
            move = moves.isEmpty() ? "confirm" : moves.poll();
        } else if (move.startsWith("pick:")) {
            ListView list = alert.getListView();
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (move.equals("pick:" + i) || move.equals("pick:" + ((TextView) row.findViewById(android.R.id.text1)).getText())) {
                    row.performClick();
                }
            }
            return;
        } else if (move.startsWith("pin:")) {
            ((COUIInputView) alert.findViewById(IdRes.input_first)).getEditText().setText(move.substring(4));
            move = "confirm";
        }
        View button = alert.getButton("cancel".equals(move) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL);
        (button.getVisibility() == View.VISIBLE ? button : alert.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    }
}
