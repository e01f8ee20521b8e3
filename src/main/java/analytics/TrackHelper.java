/*
 * Collects one analytics event per credential call or QR scan as string key/value pairs in a
 * shared concurrent map, and sends that map once the flow ends. A flow opens with startCall or
 * startProcessQrTimer, which write common device and app fields and raise a counter. Between them,
 * callers time each stage through the null-safe static wrappers and their matching start and end
 * methods. Each start method stores an uptime stamp in its own volatile field and overwrites
 * call_stage, so that key ends up holding the stage started last. The matching end method
 * subtracts the stamp and adds elapsed milliseconds plus any success, code and message fields.
 * When endCallTimer or endProcessQrTimer brings its counter back to zero, the whole map is passed
 * to the track method of the app.util TrackHelper.
 */
package analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garletra.fido2.client.Fido2Exception;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;

import app.credential.request.CredentialRequest;

import app.util.FidoLogger;

import fido.FidoUtil;

import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackHelper {

    /**
     * Application context taken in the constructor; used for the package lookups in the
     * flow-opening methods and to reach the app.util tracker.
     */
    public final Context context;
    /**
     * Raw-typed map shared by every stage. A key written again is overwritten, so each key keeps
     * the last value written to it. Being a ConcurrentHashMap, it rejects null values, which is
     * why addParam drops nulls instead of storing them.
     */
    public final ConcurrentHashMap eventParams;

    // Number of calls and QR flows still open; the params are sent when a count drops back to zero
    public final AtomicInteger activeCalls = new AtomicInteger(0);
    public final AtomicInteger activeProcessQr = new AtomicInteger(0);

    /**
     * Hashes the bytes with SHA-256 and hex-encodes the 32-byte digest, giving 64 lowercase hex
     * characters. Any exception yields an empty string, which callers filter out through their
     * TextUtils.isEmpty checks, so no id field is written in that case.
     */
    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(bytes);
            return toHex(d.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Start stamps from SystemClock.uptimeMillis, one per stage, each written by a start method
     * and read by its end method. Volatile makes a stamp written on one thread visible to an end
     * call on another. Uptime does not advance during deep sleep, so such time is not counted. If
     * an end runs with no earlier start, the stamp is still 0 and the reported time is the whole
     * uptime since boot.
     */
    public volatile long callStartTime = 0L;
    public volatile long wssConnectStartTime = 0L;
    public volatile long wssNoiseStartTime = 0L;
    public volatile long bleListenStartTime = 0L;
    public volatile long processStartTime = 0L;
    public volatile long ctapStartTime = 0L;
    public volatile long processQrStartTime = 0L;
    public volatile long sendDataStartTime = 0L;
    public volatile long execStartTime = 0L;
    public volatile long matcherStartTime = 0L;
    public volatile long checkKeyStartTime = 0L;
    public volatile long validateFacetStartTime = 0L;
    public volatile long fido2SupportStartTime = 0L;
    public volatile long u2fSupportStartTime = 0L;
    public volatile long envDetectStartTime = 0L;

    /**
     * Keeps the application context rather than the one passed in, so holding this helper does not
     * keep a shorter-lived context, such as an activity, reachable.
     */
    public TrackHelper(Context context) {
        this.context = context.getApplicationContext();
        eventParams = new ConcurrentHashMap();
        FidoLogger.info("TrackHelper", "new eventListener");
    }

    /**
     * Like every static wrapper below, does nothing when the helper is null, so callers can time
     * stages without checking whether tracking was set up.
     */
    public static void endEnvDetect(TrackHelper trackHelper, boolean isEnvSafe) {
        if (trackHelper != null) {
            trackHelper.endEnvDetectTimer(isEnvSafe);
        }
    }

    public static void startEnvDetect(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startEnvDetectTimer();
        }
    }

    public static void endCheckKey(TrackHelper trackHelper, boolean isCheckKeySuccess, int checkKeyErrCode,
                                   String checkKeyErrMsg) {
        if (trackHelper != null) {
            trackHelper.endCheckKeyTimer(isCheckKeySuccess, checkKeyErrCode, checkKeyErrMsg);
        }
    }

    public static void startCheckKey(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startCheckKeyTimer();
        }
    }

    public static void endWssNoise(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.endWssNoiseTimer();
        }
    }

    public static void startWssNoise(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startWssNoiseTimer();
        }
    }

    /**
     * Routes to the call opener or the QR opener. Each raises its own counter, which only the
     * matching branch of endCallOrQr lowers, so the event is sent only when isQr has the same
     * value on both calls.
     */
    public static void startCallOrQr(TrackHelper trackHelper, CredentialRequest intentRequest, boolean isQr) {
        if (trackHelper != null) {
            if (!isQr) {
                trackHelper.startCall(intentRequest);
            } else {
                trackHelper.startProcessQrTimer();
            }
        }
    }

    public static void endCallOrQr(TrackHelper trackHelper, boolean isSuccess, int errCode, String errMsg, boolean isQr) {
        if (trackHelper != null) {
            if (!isQr) {
                trackHelper.endCallTimer(isSuccess, errCode, errMsg);
            } else {
                trackHelper.endProcessQrTimer(isSuccess, errCode, errMsg);
            }
        }
    }

    public static void startWssConnect(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startWssConnectTimer();

        }
    }

    public static void endWssConnect(TrackHelper trackHelper, boolean isSuccess, int errCode, String errMsg) {
        if (trackHelper != null) {
            trackHelper.endWssConnectTimer(isSuccess, errCode, errMsg);
        }
    }

    public static void startValidateFacetId(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startValidateFacetIdTimer();
        }
    }

    public static void endValidateFacetId(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.endValidateFacetIdTimer();
        }
    }

    public static void startBleListen(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startBleListenTimer();
        }
    }

    public static void endBleListen(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.endBleListenTimer();
        }
    }

    public static void startProcess(TrackHelper trackHelper, String transportType) {
        if (trackHelper != null) {
            trackHelper.startProcessTimer(transportType);
        }
    }

    public static void startCtapProcessing(TrackHelper trackHelper, Request authenticatorRequest) {
        if (trackHelper != null) {
            trackHelper.startCtapTimer(authenticatorRequest);
        }
    }

    public static void endCtapProcessing(TrackHelper trackHelper, boolean isCTAPSuccess,
                                         int ctapErrCode, String ctapErrMsg) {
        if (trackHelper != null) {
            trackHelper.endCtapTimer(isCTAPSuccess, ctapErrCode, ctapErrMsg);
        }
    }

    public static void endProcess(TrackHelper trackHelper, boolean isSuccess, String errMsg) {
        if (trackHelper != null) {
            trackHelper.endProcessTimer(isSuccess, errMsg);
        }
    }

    public static void startSendData(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startSendDataTimer();
        }
    }

    public static void endSendData(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.endSendDataTimer();
        }
    }


    /**
     * The command byte selects the key prefix, so a startExec and endExec pair writes to matching
     * keys only when both receive the same command.
     */
    public static void endExec(TrackHelper trackHelper, boolean isSuccess, String errMsg, byte command) {
        if (trackHelper != null) {
            trackHelper.endExecTimer(isSuccess, errMsg, command);
        }
    }

    public static void startExec(TrackHelper trackHelper, String authenticator, byte command) {
        if (trackHelper != null) {
            trackHelper.startExecTimer(authenticator, command);
        }
    }

    public static void startMatcher(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startMatcherTimer();
        }
    }

    public static void recordMatcherResult(TrackHelper trackHelper, BiometricResult authenticationResult,
                                           Context context) {
        if (trackHelper != null) {
            trackHelper.recordMatcherResultInternal(authenticationResult, context);
        }
    }

    public static void endMatcher(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.endMatcherTimer();
        }
    }

    public static void startFido2Support(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startFido2SupportTimer();
        }
    }

    public static void endFido2Support(TrackHelper trackHelper, boolean isFido2Support) {
        if (trackHelper != null) {
            trackHelper.endFido2SupportTimer(isFido2Support);
        }
    }

    public static void startU2fSupport(TrackHelper trackHelper) {
        if (trackHelper != null) {
            trackHelper.startU2fSupportTimer();
        }
    }

    public static void endU2fSupport(TrackHelper trackHelper, boolean isU2fSupport) {
        if (trackHelper != null) {
            trackHelper.endU2fSupportTimer(isU2fSupport);
        }
    }

    /**
     * Converts to hex encoded representation
     *
     * @param bytes the byte array to be converted to hex encoding
     * @return hex encoded representation of value argument
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff"; an empty
        // array gives an empty string.
        StringBuilder builder = new StringBuilder();

        for (byte aByte : bytes) {
            // Masking with 255 turns the signed byte into the range 0..255, so -1 gives "ff"
            // rather than the sign-extended "ffffffff".
            String ret = Integer.toHexString(aByte & 255);
            // Values below 16 give a single digit, e.g. 10 gives "a", so a leading zero is added
            // to keep two digits per byte.
            if (ret.length() == 1) {
                builder.append("0");
            }

            builder.append(ret);
        }

        return builder.toString();
    }

    public void startU2fSupportTimer() {
        this.u2fSupportStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "get_u2f_support");
        FidoLogger.info("TrackHelper", "getU2FSupporStart");
    }

    public void endU2fSupportTimer(boolean isU2fSupport) {
        // Elapsed milliseconds since startU2fSupportTimer; the support flag is stored as "true" or
        // "false".
        long u2fSupportTime = SystemClock.uptimeMillis() - this.u2fSupportStartTime;
        addParam("get_u2f_support_time", String.valueOf(u2fSupportTime)).addParam("u2f_Support", String
            .valueOf(isU2fSupport));
        FidoLogger.info("TrackHelper", "getU2FSupportEnd u2f_Support: " + isU2fSupport +
            " get_u2f_support_time: " + u2fSupportTime);
    }

    public void endMatcherTimer() {
        long matcherTime = SystemClock.uptimeMillis() - this.matcherStartTime;
        addParam("matcher_time", String.valueOf(matcherTime));
        FidoLogger.info("TrackHelper", "matcherEnd matcher_time: " + matcherTime);
    }

    public void recordMatcherResultInternal(BiometricResult authenticationResult, Context context) {
        FidoLogger.info("TrackHelper", "matcherResult");

        int supportedAuthTypes;
        // Picks the code from three cases: 1 unless both FidoUtil.isOs30OrLater and
        // FidoUtil.isFido2LsSupported pass; otherwise 3 when fingerprint hardware is present and 2
        // when it is not.
        if (FidoUtil.isOs30OrLater() && FidoUtil.isFido2LsSupported(context)) {
            supportedAuthTypes = !FidoUtil.hasFingerprintHardware(context) ? 2 : 3;
        } else {
            supportedAuthTypes = 1;
        }

        // auth_type holds the numeric code of the result, and auth_result holds the name of its
        // result field.
        addParam("supported_auth_types", String.valueOf(supportedAuthTypes))
            .addParam("auth_type", String.valueOf(authenticationResult.code))
            .addParam("auth_result", String.valueOf(authenticationResult.result.name()));
    }

    public void startMatcherTimer() {
        this.matcherStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "matcher");
        FidoLogger.info("TrackHelper", "matcherStart");
    }

    /**
     * The time, flag and code are always written; ctap_err_msg is left unchanged when the message
     * is null.
     */
    public void endCtapTimer(boolean isCTAPSuccess, int ctapErrCode, String ctapErrMsg) {
        long ctapTime = SystemClock.uptimeMillis() - this.ctapStartTime;
        addParam("ctap_time", String.valueOf(ctapTime)).addParam("ctap_success", String.valueOf
            (isCTAPSuccess)).addParam("ctap_err_code", String.valueOf(ctapErrCode)).addParam(
            "ctap_err_msg", ctapErrMsg);
        FidoLogger.info("TrackHelper", "processCTAPEnd ctap_success: " + isCTAPSuccess +
            " ctap_time: " + ctapTime + " ctap_err_msg: " + ctapErrMsg);
    }

    /**
     * Records the relying party and the hashed user id as seen by the authenticator request. It
     * uses ctap_ keys so they sit beside the client-level rp_id and user_id written by startCall.
     * Only make-credential requests supply a user id here; get-assertion supplies just the rp id,
     * and any other request type adds neither.
     */
    public void startCtapTimer(Request authenticatorRequest) {
        this.ctapStartTime = SystemClock.uptimeMillis();
        String rpId = null;
        String userId = null;
        if (authenticatorRequest instanceof AuthenticatorMakeCredentialRequest) {
            AuthenticatorMakeCredentialRequest makeCredentialRequest = (AuthenticatorMakeCredentialRequest)
                authenticatorRequest;
            if (makeCredentialRequest.rp != null && makeCredentialRequest.rp.id != null)
                rpId = makeCredentialRequest.rp.id;
            if (makeCredentialRequest.user != null && makeCredentialRequest.user.id != null) {
                // Only the SHA-256 hex of the user id is stored, not the raw bytes.
                userId = sha256Hex(makeCredentialRequest.user.id);
            }
        } else if (authenticatorRequest instanceof AuthenticatorGetAssertionRequest) {
            AuthenticatorGetAssertionRequest getAssertionRequest = (AuthenticatorGetAssertionRequest)
                authenticatorRequest;
            if (getAssertionRequest.rpId != null)
                rpId = getAssertionRequest.rpId;
        }
        // Null or empty ids are skipped, which also drops a user id whose hash failed and came
        // back empty.
        if (!TextUtils.isEmpty(rpId)) {
            addParam("ctap_rp_id", rpId);
        }
        if (!TextUtils.isEmpty(userId)) {
            addParam("ctap_user_id", userId);
        }
        addParam("call_stage", "process_ctap");
        FidoLogger.info("TrackHelper", "processCTAPStart");
    }

    /**
     * process_msg comes from errMsg even on success; a null message leaves any earlier process_msg
     * in place.
     */
    public void endProcessTimer(boolean isSuccess, String errMsg) {
        long processTime = SystemClock.uptimeMillis() - this.processStartTime;
        addParam("process_time", String.valueOf(processTime)).addParam("process_success", String
            .valueOf(isSuccess)).addParam("process_msg", errMsg);
        FidoLogger.info("TrackHelper", "processEnd process_time: " + processTime);
    }

    /**
     * transport_type is added only when non-null, through addParam.
     */
    public void startProcessTimer(String transportType) {
        this.processStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "process").addParam("transport_type", transportType);
        FidoLogger.info("TrackHelper", "processStart: " + transportType);
    }

    /**
     * Result fields are written before the counter is lowered, so they are already in the map when
     * it is tracked.
     */
    public void endProcessQrTimer(boolean isSuccess, int processQrErrCode, String processQrErrMsg) {
        long processQrTime = SystemClock.uptimeMillis() - this.processQrStartTime;
        addParam("process_qr_time", String.valueOf(processQrTime)).addParam("process_qr_success",
            String.valueOf(isSuccess)).addParam("process_qr_err_code", String.valueOf(processQrErrCode)).addParam
            ("process_qr_err_msg", processQrErrMsg);
        FidoLogger.info("TrackHelper", "processQrEnd process_qr_success: " + isSuccess + " process_qr_time: "
            + processQrTime + " process_qr_err_msg: " + processQrErrMsg);
        // Sends only when this was the last open QR flow. For example, after two starts the first
        // end drops the count to 1 and nothing is sent; the second end drops it to 0 and the map
        // is tracked once.
        if (activeProcessQr.decrementAndGet() == 0) {
            // The app.util class has the same simple name as this one, so it is reached by its
            // full name.
            app.util.TrackHelper.getInstance(context).track(eventParams);
        }
    }

    /**
     * Opens a QR flow by writing the common app and device fields with role "scan" and event_id
     * "10011", then stamping the start and raising activeProcessQr. Unlike startCall, it records
     * no caller, facet or relying-party fields.
     */
    public void startProcessQrTimer() {
        ApplicationInfo packageInfo = context.getApplicationInfo();
        String packageName = packageInfo.packageName;
        String appName = context.getPackageManager().getApplicationLabel(packageInfo).toString();
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            // If the lookup throws, the version stays empty and is recorded as an empty string; a
            // null versionName is dropped by addParam instead.
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // 通用参数
        addParam("event_id", "10011").addParam("role", "scan").addParam("os_version", Build.VERSION.RELEASE)
                .addParam("branch", Build.BRAND).addParam("model", Build.MODEL).addParam("package_name",
                packageName).addParam("app_name", appName).addParam("version_name", versionName).addParam
                ("call_stage", "process_qr");
        // The stamp is taken after the package lookups, so their cost is not part of
        // process_qr_time.
        processQrStartTime = SystemClock.uptimeMillis();
        activeProcessQr.getAndIncrement();
        FidoLogger.info("TrackHelper", "processQrStart");
    }

    public void endSendDataTimer() {
        long sendDataTime = SystemClock.uptimeMillis() - this.sendDataStartTime;
        addParam("send_data_time", String.valueOf(sendDataTime));
        FidoLogger.info("TrackHelper", "sendDataEnd send_data_time: " + sendDataTime);
    }

    public void startSendDataTimer() {
        this.sendDataStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "send_data");
        FidoLogger.info("TrackHelper", "sendDataStart");
    }

    public void endValidateFacetIdTimer() {
        long validateFacetTime = SystemClock.uptimeMillis() - this.validateFacetStartTime;
        addParam("validate_facet_id_time", String.valueOf(validateFacetTime));
        FidoLogger.info("TrackHelper", "validateFacetIdEnd validate_facet_id_time: " +
            validateFacetTime);
    }

    /**
     * Returns this for chaining. A null value is ignored and leaves any existing value for the key
     * untouched, while an empty string is stored as is.
     */
    public TrackHelper addParam(String key, String value) {
        if (value != null) {
           eventParams.put(key, value);
        }

        return this;
    }

    public void endBleListenTimer() {
        long bleListenTime = SystemClock.uptimeMillis() - this.bleListenStartTime;
        addParam("ble_listen_time", String.valueOf(bleListenTime));
        FidoLogger.info("TrackHelper", "bleListenEnd");
    }

    public void startValidateFacetIdTimer() {
        this.validateFacetStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "validate_facet_id");
        FidoLogger.info("TrackHelper", "validateFacetIdStart");
    }

    public void startBleListenTimer() {
        this.bleListenStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "ble_listen");
        FidoLogger.info("TrackHelper", "bleListenStart");
    }

    /**
     * The time, flag and code are always written; wss_connect_err_msg is skipped when null.
     */
    public void endWssConnectTimer(boolean isWssConnectSuccess, int wssConnectErrCode, String wssConnectErrMsg) {
        long wssConnectTime = SystemClock.uptimeMillis() - this.wssConnectStartTime;
        addParam("wss_connect_time", String.valueOf(wssConnectTime)).addParam
            ("wss_connect_success", String.valueOf(isWssConnectSuccess)).addParam
            ("wss_connect_err_code", String.valueOf(wssConnectErrCode)).addParam("wss_connect_err_msg",
            wssConnectErrMsg);
        FidoLogger.info("TrackHelper", "wssConnectEnd wss_connect_success: " + isWssConnectSuccess +
            " wss_connect_time: " + wssConnectTime + " wss_connect_err_msg: " + wssConnectErrMsg);
    }

    public void startWssConnectTimer() {
        this.wssConnectStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "wss_connect");
        FidoLogger.info("TrackHelper", "wssConnectStart");
    }

    /**
     * Result fields are written before activeCalls is lowered, so they are in the map when the
     * last end tracks it.
     */
    public void endCallTimer(boolean isCallSuccess, int callErrCode, String callErrMsg) {
        long callTime = SystemClock.uptimeMillis() - this.callStartTime;
        addParam("call_time", String.valueOf(callTime)).addParam("call_success", String.valueOf
            (isCallSuccess)).addParam("call_err_code", String.valueOf(callErrCode)).addParam
            ("call_err_msg", callErrMsg);
        FidoLogger.info("TrackHelper", "callEnd call_success: " + isCallSuccess + " call_time: " +
            callTime + " errCode: " + callErrCode + " call_err_msg: " + callErrMsg);
        // Follows the same counting rule as the QR flow with its own counter: the call event is
        // tracked only when the last open call ends.
        if (activeCalls.decrementAndGet() == 0) {
            app.util.TrackHelper.getInstance(context).track(eventParams);
        }
    }

    public void endWssNoiseTimer() {
        long wssNoiseTime = SystemClock.uptimeMillis() - this.wssNoiseStartTime;
        addParam("wss_noise_time", String.valueOf(wssNoiseTime));
        FidoLogger.info("TrackHelper", "wssNoiseEnd");
    }

    /**
     * Opens a client call by writing common fields with role "client" and event_id "10012", then
     * the caller package, facet id, relying party, hashed user id, operation and source, and
     * finally raising activeCalls. The start stamp is taken before the facet and package lookups,
     * so their time is included in call_time.
     */
    public void startCall(CredentialRequest intentReq) {
        String callerPkgName = intentReq.getOrigin();
        this.callStartTime = SystemClock.uptimeMillis();
        String facetID = "";
        try {
            // If this throws, the facet id stays empty and is still recorded as an empty facet_id.
            facetID = FidoUtil.getFacetId(context, callerPkgName);
        } catch (Fido2Exception e) {
            FidoLogger.error("TrackHelper",e.getMessage());
        }
        FidoLogger.info("TrackHelper","callerPkgName: " + callerPkgName);
        FidoLogger.info("TrackHelper","facetID: " + facetID);
// 通用参数
        ApplicationInfo packageInfo = context.getApplicationInfo();
        String packageName = packageInfo.packageName;
        String appName = context.getPackageManager().getApplicationLabel(packageInfo).toString();
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FidoLogger.info("TrackHelper","getPackageName: " + e);
        }
        addParam("event_id", "10012").addParam("role", "client").addParam("os_version", Build.VERSION.RELEASE)
            .addParam("branch", Build.BRAND).addParam("model", Build.MODEL).addParam("package_name",
            packageName).addParam("facet_id", facetID).addParam("app_name", appName).addParam("version_name",
            versionName).addParam("caller_pkg_name", callerPkgName).addParam("call_stage", "call_start");
        // Creation options supply the rp id and user id, request options supply only the rp id,
        // and other option types add neither.
        String rpId = null;
        String userId = null;
        RequestOptions options = intentReq.getOptions();
        if (options instanceof PublicKeyCredentialCreationOptions) {
            PublicKeyCredentialCreationOptions creationOptions = (PublicKeyCredentialCreationOptions) options;
            if (creationOptions.getRp() != null && creationOptions.getRp().id != null)
                rpId = creationOptions.getRp().id;
            if(creationOptions.getUser() != null && creationOptions.getUser().id != null)
                userId = sha256Hex(creationOptions.getUser().id);
        }else if (options instanceof PublicKeyCredentialRequestOptions) {
            PublicKeyCredentialRequestOptions requestOptions = (PublicKeyCredentialRequestOptions) options;
            if (requestOptions.getRpId() != null)
                rpId = requestOptions.getRpId();
        }
        if (!TextUtils.isEmpty(rpId)) {
            addParam("rp_id", rpId);
        }
        if (!TextUtils.isEmpty(userId)) {
            addParam("user_id", userId);
        }

        // The key is spelled intent_opration as stored; the operation and the source are each
        // added only when present.
        String operation = intentReq.getOperation();
        if (!TextUtils.isEmpty(operation)) {
            addParam("intent_opration", operation);
        }

        RequestSource source = intentReq.getSource();
        if (source != null) {
            addParam("intent_source",source.name());
        }
        // Raised last, after every field is written; endCallTimer lowers it.
        activeCalls.getAndIncrement();
    }

    public void startWssNoiseTimer() {
        this.wssNoiseStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "wss_noise");
        FidoLogger.info("TrackHelper", "wssNoiseStart");
    }

    public void endCheckKeyTimer(boolean isCheckKeySuccess, int checkKeyErrCode, String checkKeyErrMsg) {
        // Once check_key_time exists, this method returns early, so only the first finished
        // check-key round per helper is measured and later rounds leave the stored result
        // unchanged.
        if (eventParams.containsKey("check_key_time")) {
            return;
        }
        long checkKeyTime = SystemClock.uptimeMillis() - this.checkKeyStartTime;
        addParam("check_key_time", String.valueOf(checkKeyTime)).addParam("check_key_success", String
            .valueOf(isCheckKeySuccess)).addParam("check_key_err_code", String.valueOf(checkKeyErrCode)).addParam
            ("check_key_err_msg", checkKeyErrMsg);
        FidoLogger.info("TrackHelper", "checkKeyEnd write_key_success: " + isCheckKeySuccess +
            " check_key_time: " + checkKeyTime + " check_key_err_msg: " + checkKeyErrMsg);
    }

    public void startCheckKeyTimer() {
        // Skips once a round has ended, but a second start before the first end still moves the
        // stamp forward.
        if (eventParams.containsKey("check_key_time")) {
            return;
        }
        this.checkKeyStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "write_key");
        FidoLogger.info("TrackHelper", "checkKeyStart");
    }

    public void endEnvDetectTimer(boolean isEnvSafe) {
        long envDetectTime = SystemClock.uptimeMillis() - this.envDetectStartTime;
        addParam("env_detect_time", String.valueOf(envDetectTime)).addParam("env_is_safe",
            String.valueOf(isEnvSafe));
        FidoLogger.info("TrackHelper", "envDetectEnd env_is_safe: " + isEnvSafe);
    }

    public void startEnvDetectTimer() {
        this.envDetectStartTime = SystemClock.uptimeMillis();
        // env_is_safe is stored as "true" or "false" by the matching end method.
        addParam("call_stage", "env_detect");
        FidoLogger.info("TrackHelper", "envDetectStart");
    }

    public void endExecTimer(boolean isSuccess, String errMsg, byte command) {
        // command 4 is recorded under its own "get_info_" keys
        boolean isGetInfo = command == Command.COMMAND_GET_INFO;
        String execType = isGetInfo ? "get_info_" : "";
        // Measures from the last startExecTimer, whatever its command was. For example, the
        // get-info command writes get_info_exec_time, get_info_exec_success and
        // get_info_exec_err_msg, while any other command writes exec_time, exec_success and
        // exec_err_msg.
        long execTime = SystemClock.uptimeMillis() - this.execStartTime;
        addParam(execType + "exec_time", String.valueOf(execTime)).addParam(execType + "exec_success",
            String.valueOf(isSuccess)).addParam(execType + "exec_err_msg", errMsg);
        FidoLogger.info("TrackHelper", "execEnd exec_time: " + execTime);
    }

    public void startExecTimer(String authenticator, byte command) {
        // command 4 is recorded under its own "get_info_" keys
        boolean isGetInfo = command == Command.COMMAND_GET_INFO;
        String execType = isGetInfo ? "get_info_" : "";
        this.execStartTime = SystemClock.uptimeMillis();
        // call_stage is written without a prefix for every command; only authenticator and command
        // get the prefix. The command is stored as its signed decimal value, e.g. byte 0x81 gives
        // "-127".
        addParam("call_stage", "exec").addParam(execType + "authenticator", authenticator).addParam
            (execType + "command", String.valueOf(command));
        FidoLogger.info("TrackHelper", "execStart authenticator: " + authenticator);
    }

    public void startFido2SupportTimer() {
        this.fido2SupportStartTime = SystemClock.uptimeMillis();
        addParam("call_stage", "get_fido2_support");
        FidoLogger.info("TrackHelper", "getFido2SupporStart");
    }

    public void endFido2SupportTimer(boolean isFido2Support) {
        long fido2SupportTime = SystemClock.uptimeMillis() - this.fido2SupportStartTime;
        // Elapsed milliseconds since startFido2SupportTimer, with the support flag stored as
        // "true" or "false".
        addParam("get_fido2_support_time", String.valueOf(fido2SupportTime)).addParam("fido2_support", String
            .valueOf(isFido2Support));
        FidoLogger.info("TrackHelper", "getFido2SupportEnd fido2_Support: " + isFido2Support +
            " get_fido2_support_time: " + fido2SupportTime);
    }
}
