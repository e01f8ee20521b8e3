// Stand-in for the vendor OS lock-screen utility (com.oplus.os.OplusLockPatternUtils): the real
// one returns the gatekeeper auth token of the last screen unlock. There is no gatekeeper here, so
// no token is held (null), as on a device with no recent unlock.
package com.oplus.os;

public class OplusLockPatternUtils {
    public byte[] getGateKeeperAuthToken() {
        return null;
    }
}
