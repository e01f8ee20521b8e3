/*
 * Provisions a device key into a secure crypto engine through an online server. writeKey drives
 * the sequence. First, canWriteKey checks the build type, the lock state, the static devId and an
 * engine ping. Next, CertUpgradeTask fetches certificates and passes the signing cert to the
 * engine. Last, the QueryKeyTask from createTask signs a request, gets an encrypted blob from the
 * engine, posts it, and on the reply rebuilds a decrypt struct and sends it back to the engine.
 * initDeviceId must set the static devId beforehand. The tasks write certVersion and
 * cryptoengReady, which later steps read, and each server call waits on a latch for at most 12
 * seconds.
 */
package app.writekey;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.FidoLogger;
import cryptoeng.CryptoengClient;
import fido.client.Fido2Cache;
import fennolix.EcPublicKeyEncoder;
import fennolix.OnlineHttpUtil;
import util.hex.HexUtils;

public abstract class WriteKeyOnlineManager {
    private static final String TAG = "WriteKeyOnlineManager";
    /**
     * Read once when the class loads, so a later change to the property has no effect on this
     * process.
     */
    private static final String SERVER_URL = SystemProperties.get("fido2.provision.url", "https://provision.example");
    public static String token = null;
    public static String userId = null;
    public static String devId = null;
    public static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Both flags are fixed at construction from system properties. canWriteKey needs both to be
     * true, so only a user build on a locked device can write.
     */
    public final boolean isUserBuild;
    public final boolean isDeviceLocked;

    /**
     * Set from the cert-upgrade response and sent in the queryKey header. It stays 0 when no cert
     * response has arrived.
     */
    public long certVersion = 0;
    public CancelableTask task = null;
    /**
     * Reflects only the most recent engine reply that had a status; see updateCryptoengState.
     */
    public boolean cryptoengReady = false;

    public WriteKeyOnlineManager() {
        isUserBuild = SystemProperties.get("ro.build.type", "unknow")
                .toLowerCase(Locale.US).equals("user");
        isDeviceLocked = SystemProperties.get("ro.boot.vbmeta.device_state", "unknow")
                .toLowerCase(Locale.US).equals("locked");
    }

    /**
     * Always returns a type-5 writer, typed as the abstract base.
     */
    public static WriteKeyOnlineManager createInstance() {
        return new KeyType5Writer();
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Reuses the cached id when one exists. Otherwise the new id is the SHA-256 hex of a random
     * UUID, cached so that later calls see the same value.
     */
    public static void initDeviceId(Context context) {
        devId = Fido2Cache.getDeviceIdCache(context);
        if (TextUtils.isEmpty(devId)) {
            devId = sha256Hex(UUID.randomUUID().toString());
            Fido2Cache.saveDevIdCache(context, devId);
        }
        FidoLogger.info(TAG, "init: devId = " + devId);
    }

    public String encodeBase64(byte[] bytes) {
        // Without NO_WRAP, Android's encoder breaks long output into lines, so the newlines are
        // stripped here. The result is unpadded, single-line Base64.
        return Base64.encodeToString(bytes, Base64.NO_PADDING).replace("\n", "");
    }

    public String concatBase64(String base64One, String base64Two) {
        // Joins decoded bytes rather than Base64 text. Joining the strings directly would corrupt
        // the output whenever the first one's length is not a multiple of 4.
        byte[] bytesOne = Base64.decode(base64One, Base64.NO_PADDING);
        byte[] bytesTwo = Base64.decode(base64Two, Base64.NO_PADDING);
        byte[] concat = new byte[bytesOne.length + bytesTwo.length];
        System.arraycopy(bytesOne, 0, concat, 0, bytesOne.length);
        System.arraycopy(bytesTwo, 0, concat, bytesOne.length, bytesTwo.length);
        return encodeBase64(concat);
    }

    public static String sha256Hex(String utf8) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexUtils.toHexString(digest.digest(utf8.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            FidoLogger.errorWithCause(TAG, "getSHA256: ", e);
            return null;
        }
    }

    public abstract boolean canWriteKey();

    public abstract CancelableTask createTask();

    /**
     * Any status except 10045 marks the engine ready, including other failure codes. writeKey
     * returns -5 when the last reply carried 10045.
     */
    public void updateCryptoengState(int code) {
        cryptoengReady = code != 10045;
    }

    public boolean sendCryptoengForStatus(int type, Map<Integer, Object> params) {
        // Returns true only for a non-null reply with status 0. A null reply or any exception
        // gives false and leaves cryptoengReady unchanged.
        try {
            CryptoengClient.Reply reply = CryptoengClient.send(type, params, null);
            if (reply != null) {
                int status = reply.getStatus();
                updateCryptoengState(status);
                if (status != 0) {
                    FidoLogger.error(TAG, "sendToCryptoeng: cryptoeng return fail, code = " + status);
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            FidoLogger.errorWithCause(TAG, "sendToCryptoeng error : ", e);
        }
        return false;
    }

    public Map sendCryptoengForMap(int type, Map<Integer, Object> params) {
        // Failure paths return an empty map instead of null, so callers can call get on the result
        // and see null for missing keys.
        try {
            CryptoengClient.Reply reply = CryptoengClient.send(type, params, null);
            if (reply != null) {
                int status = reply.getStatus();
                updateCryptoengState(status);
                if (status != 0) {
                    FidoLogger.error(TAG, "sendToCryptoeng: cryptoeng return fail, code = " + status);
                    return Collections.emptyMap();
                }
                return reply.getData();
            }
        } catch (Exception e) {
            FidoLogger.errorWithCause(TAG, "sendToCryptoeng error : ", e);
        }
        return Collections.emptyMap();
    }

    public boolean pingCryptoeng() {
        // Sends command 1 with no parameters; within this file it serves only as the liveness
        // check in canWriteKey.
        return sendCryptoengForStatus(1, null);
    }

    public String extractCipherPart(byte[] cipherBytes) {
        // The engine blob is laid out as cipher, then a 65-byte point, a 16-byte iv and a 16-byte
        // tag. In a 130-byte blob, the cipher is bytes 0 to 32 (33 bytes), the point is 33 to 97,
        // the iv 98 to 113 and the tag 114 to 129.
        int cipherLength = cipherBytes.length - 97; // 65 fingerprint + 16 iv + 16 tag

        // A blob of 97 bytes or fewer has no cipher bytes left and is rejected.
        if (cipherLength <= 0) throw new IllegalStateException();

        byte[] cipher = new byte[cipherLength];
        System.arraycopy(cipherBytes, 0, cipher, 0, cipherLength);
        return encodeBase64(cipher);
    }

    public String toFingerprint(byte[] browserPoint) {
        // The point starts right after the cipher part, at the length minus 97.
        int offset = browserPoint.length - 97;
        if (offset <= 0) throw new IllegalStateException();

        // extract the fingerprint (65 bytes)
        byte[] fingerprint = new byte[65];
        System.arraycopy(browserPoint, offset, fingerprint, 0, 65);

        // fingerprint to x,y
        byte[] bx = new byte[32];
        byte[] by = new byte[32];
        // Byte 0 of the 65-byte uncompressed point is its format byte and is skipped. The next 32
        // bytes are x and the last 32 are y.
        System.arraycopy(fingerprint, 1, bx, 0, 32);
        System.arraycopy(fingerprint, 33, by, 0, 32);

        // x,y to pointStr
        return EcPublicKeyEncoder.encodePublicKey(bx, by);
    }

    public String extractIv(byte[] cipherAndTag) {
        // The iv sits 32 bytes from the end, just before the tag.
        int offset = cipherAndTag.length - 32; // 16 iv + 16 tag

        if (offset <= 0) throw new IllegalStateException();

        byte[] iv = new byte[16];
        System.arraycopy(cipherAndTag, offset, iv, 0, 16);
        return encodeBase64(iv);
    }

    public String extractTail16(byte[] browserPointAndCipherAndTag) {
        // The last 16 bytes are the tag. This check only needs more than 16 bytes, so the 97-byte
        // minimum comes from encryptViaCryptoeng.
        int offset = browserPointAndCipherAndTag.length - 16;

        if (offset <= 0) throw new IllegalStateException();

        byte[] tail = new byte[16];
        System.arraycopy(browserPointAndCipherAndTag, offset, tail, 0, 16);
        return encodeBase64(tail);
    }

    public String buildPublicKeyJson(String tmpPublicKey) {
        try {
            JSONObject airProvision = new JSONObject();
            airProvision.put("tmpPublicKey", tmpPublicKey);
            // version is the current wall-clock time in milliseconds, so each request carries a
            // new value.
            airProvision.put("version", System.currentTimeMillis());
            airProvision.put("certVersion", certVersion);
            airProvision.put("salt", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
            airProvision.put("info", "");

            JSONObject json = new JSONObject();
            json.put("air-provision", airProvision);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("WriteKeyOnline: generate json string failed");
        }
    }

    public String buildCipherJson(String cipher, String iv, String tag) {
        try {
            JSONObject json = new JSONObject();
            // The server receives cipher and tag joined as one Base64 value, with the iv sent as a
            // separate field.
            String cipherAndTag = concatBase64(cipher, tag);
            json.put("cipher", cipherAndTag);
            json.put("iv", iv);

            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("WriteKeyOnline: generate json string failed");
        }
    }

    public byte[] encryptViaCryptoeng(String devId) {
        Map<Integer, Object> theCryptoMap = new LinkedHashMap<>();
        theCryptoMap.put(700, devId);
        // Sends command 9011 with the device id under key 700; the blob comes back under key 701.
        Map<Integer, Object> encMap = sendCryptoengForMap(9011, theCryptoMap);

        // Reply data
        byte[] sharedSecretAndCipher = null;
        if (encMap != null) {
            sharedSecretAndCipher = (byte[]) encMap.get(701);
            // The blob must be longer than 97 bytes so that the extract methods find at least one
            // cipher byte. Shorter replies are treated as missing and give null.
            if (sharedSecretAndCipher != null && sharedSecretAndCipher.length <= 97) {
                sharedSecretAndCipher = null;
                FidoLogger.error(TAG, "encryptWithCryptoeng: return bytes is too short");
            }
        }
        if (sharedSecretAndCipher == null) {
            FidoLogger.error(TAG, "encryptWithCryptoeng: return null");
        }
        return sharedSecretAndCipher;
    }

    public byte[] buildDecryptStruct(Map content) {
        // Expects the server reply map. timestamp must be a non-null Long, because the cast
        // unboxes it, and a zero timestamp or a missing key returns null.
        if (content == null) return null;

        String key = (String) content.get("key");
        Object extKey = content.get("extKey");
        long timestamp = (long) content.get("timestamp");
        String keyHash = (String) content.get("keyHash");

        if (key == null || timestamp == 0) {
            FidoLogger.error(TAG, "getDecryptStruct: the content from server is null or empty");
            return null;
        }
        try {
            JSONObject keyJson;
            // org.json's NULL equals both JSONObject.NULL and Java null. So the key field is
            // parsed when extKey is absent or JSON null; otherwise extKey's JSON is used instead.
            if (JSONObject.NULL.equals(extKey)) {
                keyJson = new JSONObject(key);
            } else {
                keyJson = new JSONObject(extKey.toString());
            }
            String cipher = keyJson.getString("cipher");
            String iv = keyJson.getString("iv");
            if (cipher == null || iv == null) {
                FidoLogger.error(TAG, "getDecryptStruct: cipher or iv is null");
                return null;
            }

            byte[] cipherAndTag = Base64.decode(cipher, Base64.NO_PADDING);
            int tagLength = 16;
            // The last 16 decoded bytes are the tag, and at least one cipher byte must remain
            // before them.
            int cipherLength = cipherAndTag.length - tagLength;
            if (cipherLength <= 0) {
                FidoLogger.error(TAG, "getDecryptStruct: cipher is too short");
                return null;
            }
            byte[] cipherNoTag = new byte[cipherAndTag.length - tagLength];
            byte[] tag = new byte[tagLength];
            System.arraycopy(cipherAndTag, 0, cipherNoTag, 0, cipherNoTag.length);
            System.arraycopy(cipherAndTag, cipherNoTag.length, tag, 0, tag.length);
            byte[] ivDecoded = Base64.decode(iv, Base64.NO_PADDING);
            byte[] keyHashDecoded = Base64.decode(keyHash, Base64.NO_PADDING);
            // The output layout is iv, tag, keyHash, cipher. A 48-byte cipher field, a 16-byte iv
            // and a 32-byte keyHash give 16 + 16 + 32 + 32 = 96 bytes.
            byte[] decryptStruct = new byte[ivDecoded.length + tag.length + keyHashDecoded.length + cipherNoTag.length];
            System.arraycopy(ivDecoded, 0, decryptStruct, 0, ivDecoded.length);
            System.arraycopy(tag, 0, decryptStruct, ivDecoded.length, tag.length);
            System.arraycopy(keyHashDecoded, 0, decryptStruct, ivDecoded.length + tag.length, keyHashDecoded.length);
            System.arraycopy(cipherNoTag, 0, decryptStruct, ivDecoded.length + tag.length + keyHashDecoded.length, cipherNoTag.length);
            return decryptStruct;
        } catch (JSONException e) {
            FidoLogger.errorWithCause(TAG, "getDecryptStruct: ", e);
        }
        return null;
    }

    public int writeKey() {
        // Return codes: -3 means no device id, -2 preconditions not met, -4 cert upgrade failed,
        // -5 engine reported 10045, -1 query or write failed, and 0 success.
        if (devId == null) {
            return -3;
        }

        // Both tasks are built before the precondition check, but neither runs unless canWriteKey
        // passes.
        CancelableTask certUpgradeTask = new CertUpgradeTask();
        CancelableTask queryKeyTask = createTask();
        if (!canWriteKey()) {
            return -2;
        }

        // The cert upgrade runs before the query because it passes the signing cert to the engine
        // and sets certVersion, which the query header carries.
        certUpgradeTask.run();
        if (!certUpgradeTask.isRunning()) {
            return -4;
        }

        queryKeyTask.run();
        // Checked before the query result, so a 10045 status from any engine reply during the
        // query gives -5 rather than the generic -1.
        if (!cryptoengReady) {
            return -5;
        }
        if (queryKeyTask.isRunning()) {
            return 0;
        } else {
            return -1;
        }
    }

    public class CertUpgradeTask extends CancelableTask {
        public volatile OnlineHttpUtil.CallHandle upgradeRequest = null;
        public volatile boolean success = false;

        @Override
        public boolean isRunning() {
            // The task counts as running only if it was not cancelled and the engine accepted the
            // cert.
            return super.isRunning() && success;
        }

        public final void onCertResponse(CountDownLatch completion, Map response) {
            // A null response counts the latch down without setting success, so the task ends as
            // failed.
            if (response == null) {
                completion.countDown();
                return;
            }

            try {
                // version must be a Long in the response. A missing or wrongly typed value throws,
                // and the finally block still releases the waiting run.
                String cert4Sign = (String) response.get("cert4Sign");
                String cert4Encrypt = (String) response.get("cert4Encrypt");
                certVersion = (long) response.get("version");

                Map<Integer, Object> theCryptoMap;
                theCryptoMap = new LinkedHashMap<>();
                theCryptoMap.put(710,
                        cert4Sign);
                // Sends command 9014 with the signing cert under key 710; success follows the
                // returned status.
                success = sendCryptoengForStatus(9014, theCryptoMap);
            } finally {
                completion.countDown();
            }
        }

        @Override
        public void run() {
            // The latch makes run block until the asynchronous callback or the IOException path
            // counts it down.
            CountDownLatch completion = new CountDownLatch(1);

            try {
                checkRunning();
                Map<String, Object> remoteParams = new LinkedHashMap<>();
                remoteParams.put("biz", "air-provision");
                remoteParams.put("version", "-1");
                upgradeRequest = OnlineHttpUtil.getInstance()
                        .postToServer(SERVER_URL + "/crypto/cert/upgrade",
                                Collections.emptyMap(), remoteParams,
                                response -> onCertResponse(completion, response));
            } catch (IOException e) {
                FidoLogger.errorWithCause(TAG, "run: ", e);
                success = false;
                completion.countDown();
            }

            try {
                // On timeout, run only logs and returns with success as it currently stands; the
                // request stays in flight.
                if (!completion.await(12, TimeUnit.SECONDS)) {
                    FidoLogger.error(TAG, "post to server not response");
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static class KeyType5Writer extends KeyTypeWriter {

        public KeyType5Writer() {
            // Key type 5 is sent to the engine under key 707 and is also part of the signed
            // payload.
            super(5);
        }

        @Override
        public boolean sendWriteRequest(
                byte[] decryptStruct,
                byte[] signature,
                byte[] integrity,
                byte[] fingerPrintAndCipherAndTag
        ) {
            // Sends command 9025 with the key type, the decrypt struct and the signature. The last
            // two byte-array arguments are not part of the request.
            Map<Integer, Object> theCryptoMap = new LinkedHashMap<>();
            theCryptoMap.put(707, keyType);
            theCryptoMap.put(708, decryptStruct);
            theCryptoMap.put(706, signature);
            return sendCryptoengForStatus(9025, theCryptoMap);
        }
    }

    public abstract static class KeyTypeWriter extends WriteKeyOnlineManager {
        public volatile boolean writeSucceeded = false;
        public final int keyType;

        public KeyTypeWriter(int keyType) {
            this.keyType = keyType;
        }

        @Override
        public boolean canWriteKey() {
            // Requires a locked device, a user build and a device id; only then is the engine
            // pinged, and the ping result decides.
            if (!isDeviceLocked || !isUserBuild) return false;
            if (devId != null) {
                return pingCryptoeng();
            }
            return false;
        }

        public abstract boolean sendWriteRequest(
                byte[] decryptStruct,
                byte[] signature,
                byte[] integrity,
                byte[] fingerPrintAndCipherAndTag
        );

        public final String signPayload(String devId, int keyType, String productId, long timestamp) {
            // The signed string is the plain concatenation of the four values; devId ab, type 5,
            // product p and timestamp 1000 give ab5p1000. The query sends the same four values
            // alongside the signature.
            String toBeSign = devId + keyType + productId + timestamp;
            Map<Integer, Object> theCryptoMap = new LinkedHashMap<>();
            theCryptoMap.put(702, toBeSign);
            // Sends command 9013 with the string under key 702; the signature returns under key
            // 703. Failure yields an empty string, which run treats as an error.
            Map encMap = sendCryptoengForMap(9013, theCryptoMap);
            // Reply data
            byte[] signBytes = (byte[]) encMap.get(703);
            if (signBytes != null) {
                return encodeBase64(signBytes);
            } else {
                FidoLogger.error("WriteOtherKey", "signWithCryptoeng: cryptoeng return null");
                return "";
            }
        }

        public class QueryKeyTask extends CancelableTask {

            public volatile OnlineHttpUtil.CallHandle queryRequest = null;

            private void onQueryResponse(CountDownLatch completion, Map response) {
                // Reset first so that any early return or exception leaves the write marked as
                // failed.
                writeSucceeded = false;
                try {
                    // Returns null when the response is null or incomplete, and that skips the
                    // write.
                    byte[] decryptStruct = buildDecryptStruct(response); // iv + tag + keyHash + cipher

                    String sign = response != null ? (String) response.get("sign") : null;
                    if (decryptStruct != null && sign != null) {
                        byte[] signBytes = Base64.decode(sign, Base64.NO_PADDING);
                        Object extKey = response.get("extKey");
                        byte[] cipherAndTag = null;
                        byte[] iv = null;
                        // When extKey is present, the decrypt struct was built from extKey, and
                        // the key field's cipher and iv go in as the extra arguments. Otherwise
                        // both stay null.
                        if (!JSONObject.NULL.equals(extKey)) {
                            String keyString = (String) response.get("key");
                            JSONObject keyJson = new JSONObject(keyString);
                            String cipher = keyJson.getString("cipher"); // cipher and tag
                            String ivString = keyJson.getString("iv");
                            cipherAndTag = Base64.decode(cipher, Base64.NO_PADDING);
                            iv = Base64.decode(ivString, Base64.NO_PADDING);
                        }
                        // A response after the wait timed out is dropped; the finally block
                        // still releases the latch.
                        if (!running) return;
                        writeSucceeded = sendWriteRequest(decryptStruct, signBytes, cipherAndTag, iv);
                    }
                } catch (JSONException e) {
                    FidoLogger.errorWithCause("WriteOtherKey", "writeOtherKey, parse json fail", e);
                } finally {
                    completion.countDown();
                }
            }

            @Override
            public boolean isRunning() {
                return super.isRunning() && writeSucceeded;
            }

            @Override
            public void run() {
                // Cleared so that a rerun counts as failed until a write succeeds.
                writeSucceeded = false;

                String devId = WriteKeyOnlineManager.devId;
                int keyType = KeyTypeWriter.this.keyType;
                String productId = Build.DEVICE;
                long timestamp = System.currentTimeMillis();

                FidoLogger.debug("WriteOtherKey", "run: userId = " + getUserId());
                // Without a device id, the task returns with writeSucceeded false, which writeKey
                // reports as -1.
                if (devId == null) {
                    FidoLogger.error("WriteOtherKey", "run: userId or token or devId is null");
                    return;
                }

                // checkRunning throws CancellationException once running is false. Nothing here
                // catches it, so it propagates out of writeKey.
                checkRunning();
                String sign = signPayload(devId, keyType, productId, timestamp);
                if (sign.isEmpty()) {
                    FidoLogger.error("WriteOtherKey", "run: signWithCryptoeng fail");
                    return;
                }

                checkRunning();
                // Each later step reads a different slice of this one blob; see extractCipherPart
                // for the layout.
                byte[] browserPointAndCipherAndTag = encryptViaCryptoeng(devId);
                if (browserPointAndCipherAndTag == null) {
                    return;
                }

                String cipher = extractCipherPart(browserPointAndCipherAndTag);
                String tmpPublicKey = toFingerprint(browserPointAndCipherAndTag);
                String iv = extractIv(browserPointAndCipherAndTag);
                String tag = extractTail16(browserPointAndCipherAndTag);

                CountDownLatch completion = new CountDownLatch(1);
                Map<String, Object> remoteHeader = new LinkedHashMap<>();
                // The temporary public key travels in a header, while the cipher JSON and the
                // signed fields travel in the body.
                remoteHeader.put("cipherInfo", buildPublicKeyJson(tmpPublicKey));
                String params = buildCipherJson(cipher, iv, tag);

                try {
                    Map<String, Object> query = new LinkedHashMap<>();
                    query.put("params", params);
                    query.put("keyType", keyType);
                    query.put("productId", productId);
                    query.put("timestamp", timestamp);
                    query.put("sign", sign);
                    checkRunning();
                    queryRequest = OnlineHttpUtil.getInstance()
                            .postToServer(SERVER_URL + "/queryKey", remoteHeader, query,
                                    response -> onQueryResponse(completion, response));
                } catch (IOException e) {
                    FidoLogger.errorWithCause("WriteOtherKey", "run: send to server fail ", e);
                    completion.countDown();
                }

                try {
                    if (!completion.await(12, TimeUnit.SECONDS)) {
                        FidoLogger.error("WriteOtherKey", "post to server not response");
                        // Clearing running makes a late onQueryResponse skip the write, and the
                        // HTTP call is cancelled if it was started.
                        running = false;
                        if (queryRequest != null) queryRequest.call.cancel();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }

        @Override
        public CancelableTask createTask() {
            return new QueryKeyTask();
        }
    }

    public abstract static class CancelableTask implements Runnable {

        /**
         * Starts true. In this file only QueryKeyTask's timeout path sets it to false.
         */
        public volatile boolean running = true;

        public void checkRunning() {
            if (!running) throw new CancellationException();
        }

        public boolean isRunning() {
            return running;
        }
    }
}
