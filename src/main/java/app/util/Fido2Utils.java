/*
 * Answers device-capability questions from system properties, package-manager features and the
 * fingerprint, face and keyguard services, and asks the FIDO daemon for its TEE version. resetFido
 * clears FIDO state once per process by sending a fixed series of reset commands to the daemon and
 * the CA proxy. Fido2Cache markers keep that reset from repeating in later runs. sha256Hex and
 * toHex turn digests into lowercase hex text.
 */
package app.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.face.FaceManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.vendor.fido.FidoDaemonManager;

import app.fido.daemon.FidoCaProxy;
import app.writekey.WriteKeyUtils;
import fido.client.Fido2Cache;

import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.param.authenticator.Command;
import com.oplus.os.OplusBuild;

import java.security.MessageDigest;

public abstract class Fido2Utils {
    /**
     * Read once when the class is initialised, so a later change to the property is not seen until
     * the process restarts.
     */
    public static final boolean teEnabled = checkTeEnabled();

    /**
     * Set before the cache check, so later calls in the same process return at once even when the
     * reset was skipped or failed.
     */
    public static volatile boolean resetDone = false;

    public static boolean isTeEnabled() {
        return teEnabled;
    }

    public static boolean checkTeEnabled() {
        String feature = SystemProperties.get("ro.oplus.omes.e2ee.te.enable", "0");
        FidoLogger.info("Fido2Utils", "ro.oplus.omes.e2ee.te.enable:" + feature);
        return "1".equals(feature);
    }

    public static void resetFido(Context context) {
        if (resetDone) {
            return;
        }
        resetDone = true;
        // Only reset when neither a reset flag nor cached key ids exist
        if (Fido2Cache.getResetFlagCache(context) == null && Fido2Cache.getLocalCacheKeyIds(context) == null) {
            // The flag is saved before any command is sent. If a command throws, the remaining
            // commands and the cache deletion are skipped, and the stored flag still stops a retry
            // on the next start.
            Fido2Cache.saveResetFlagCache(context, "reset");
            try {
                FidoLogger.error("Fido2Utils", "reset start");
                FidoDaemonManager.c().b(Command.combine((byte) 0x00, Command.COMMAND_RESET));
                FidoDaemonManager.c().b(Command.combine((byte) 0x08, Command.COMMAND_RESET));
                FidoDaemonManager.c().b(Command.combine((byte) 0x01, Command.COMMAND_RESET));
                FidoDaemonManager.c().b(Command.combine((byte) 0x09, Command.COMMAND_RESET));
                FidoDaemonManager.c().b(Command.combine((byte) 0x02, Command.COMMAND_RESET));
                FidoDaemonManager.c().b(Command.combine((byte) 0x04, Command.COMMAND_RESET));
                FidoDaemonManager.c().b(Command.combine((byte) 0x06, Command.COMMAND_RESET));
                FidoCaProxy.getInstance(context).sendCommand(Command.combine((byte) 0x51, Command.COMMAND_RESET));
                Fido2Cache.deleteLocalCache(context);
                FidoLogger.error("Fido2Utils", "reset end");
            } catch (Exception e) {
                FidoLogger.error("Fido2Utils", "reset error:" + e.getMessage());
            }
        }
    }

    /**
     * The OS version is only logged. The returned action is the same string whatever version is
     * read, and a failed lookup leaves it at 0.
     */
    public static String getFingerprintSettingsAction() {
        int osVersion = 0;
        try {
            // Loading the class first sends a missing OplusBuild into the catch below instead of
            // failing later.
            Class.forName("com.oplus.os.OplusBuild");
            osVersion = OplusBuild.getOplusOSVERSION();
        } catch (Exception e) {
            FidoLogger.warn("Fido2Utils", "get os version failed:" + e.getMessage());
        }
        FidoLogger.info("Fido2Utils", "os version=" + osVersion);
        return "oplus.intent.action.settings.FINGERPRINT";
    }

    public static boolean hasSecureElement(Context context) {
        return hasSystemFeature(context, "com.oplus.hardware.secure_element.fido2");
    }

    public static TeeVersion getTeeVersion() {
        try {
            // A leading zero status byte in the reply means the newer TEE version
            byte[] response = FidoDaemonManager.c().b(new byte[]{15, 4});
            // A null reply, an empty reply or a non-zero first byte all fall through to CODE_1.
            // Only an exception yields null, so callers must handle null.
            if (response != null && response.length > 0 && response[0] == 0) {
                TeeVersion version = TeeVersion.CODE_2;
                FidoLogger.info("Fido2Utils", "TeeVersion " + version.getCode());
                return version;
            }
            TeeVersion version = TeeVersion.CODE_1;
            FidoLogger.info("Fido2Utils", "TeeVersion " + version.getCode());
            return version;
        } catch (Exception e) {
            FidoLogger.error("Fido2Utils", "TeeVersion is null: " + e.getMessage());
            return null;
        }
    }

    public static boolean hasSystemFeature(Context context, String feature) {
        // A null or empty feature name gives false without asking the package manager.
        if (TextUtils.isEmpty(feature)) {
            return false;
        }
        boolean hasFeature = context.getPackageManager().hasSystemFeature(feature);
        FidoLogger.info("Fido2Utils", "hasSystemFeature " + feature + " " + hasFeature);
        return hasFeature;
    }

    public static boolean isFingerprintHardwareDetected(Context context) {
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fm != null && fm.isHardwareDetected();
    }

    public static boolean isFaceHardwareDetected(Context context) {
        FaceManager fm = (FaceManager) context.getSystemService(Context.FACE_SERVICE);
        return fm != null && fm.isHardwareDetected();
    }

    public static boolean isPowerButtonFps(Context context) {
        try {
            FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return fm != null && fm.isPowerbuttonFps();
        } catch (Error | Exception e) {
            FidoLogger.error("Fido2Utils", "isPowerbuttonFps error: " + e.getMessage());
            return false;
        }
    }

    public static boolean isOpticalFingerprint() {
        // When the property is unset it reads as "undefined", which compares unequal to "optical"
        // and gives false.
        String sensorType = SystemProperties.get("persist.vendor.fingerprint.sensor_type", "undefined");
        FidoLogger.info("Fido2Utils", "sensor_type:" + sensorType);
        return "optical".equals(sensorType);
    }

    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    public static boolean isTeAvailable() {
        try {
            // Any exception from the key check is logged and counted as no TE.
            return WriteKeyUtils.isFido2KeyExist();
        } catch (Exception e) {
            FidoLogger.error("Fido2Utils", e.toString());
            return false;
        }
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest, or an empty string if hashing
     * throws.
     */
    public static String sha256Hex(byte[] message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message);
            return toHex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String toHex(byte[] data) {
        StringBuilder hexString = new StringBuilder();
        for (byte temp : data) {
            // Masking with 255 maps signed bytes onto 0 to 255. For example, byte -1 becomes 255
            // and gives "ff", while byte 10 gives "a", which the next step pads to "0a".
            String hex = Integer.toHexString(temp & 255);
            if (hex.length() == 1) {
                hexString.append("0");
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
