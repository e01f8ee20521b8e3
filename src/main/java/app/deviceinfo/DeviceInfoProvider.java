/*
 * Declares the device and app details a caller can supply: the source package and versions of
 * other packages, a push id, an instant version, an extra app value and a device id. Only the
 * first six methods must be implemented. Every other one has a default that returns an empty
 * string, zero or null, so an implementation overrides just the values it can provide.
 */
package app.deviceinfo;

import android.content.Context;

import java.util.Map;

public interface DeviceInfoProvider {
    String fromPkg(Context context);

    int fromPkgVersion(Context context, String packageName);

    String pushId();

    String instantVerson();

    String extApp();

    String userDeviceID();

    /**
     * Unavailable text values default to an empty string, so callers should test for emptiness
     * rather than for null.
     */
    default String getSerial() {
        return "";
    }

    default String getSerialNum() {
        return "";
    }

    default String getImei1() {
        return "";
    }

    default String getImei() {
        return "";
    }

    default String getGuid() {
        return "";
    }

    default String getOuid() {
        return "";
    }

    default String getAuid() {
        return "";
    }

    default String getDuid() {
        return "";
    }

    default String getApid() {
        return "";
    }

    default String getAcPackage() {
        return "";
    }

    /**
     * Version getters default to 0 when no version is known.
     */
    default int getAcVersion() {
        return 0;
    }

    default String getUcPackage() {
        return "";
    }

    default int getUcVersion() {
        return 0;
    }

    default int getPayVersion() {
        return 0;
    }

    /**
     * Map getters default to null rather than an empty map, so callers must null-check before
     * iterating.
     */
    default Map getAppMap() {
        return null;
    }

    default Map getCommonHeader() {
        return null;
    }

    default String getMac() {
        return "";
    }

    default String getWifiSsid() {
        return "";
    }

    default String getSerialNumberForUser() {
        return "";
    }

    default String getSlot0Iccid() {
        return "";
    }

    default String getSlot0Imsi() {
        return "";
    }

    default String getSlot0PhoneNum() {
        return "";
    }

    default String getSlot1Iccid() {
        return "";
    }

    default String getSlot1Imsi() {
        return "";
    }

    default String getSlot1PhoneNum() {
        return "";
    }
}
