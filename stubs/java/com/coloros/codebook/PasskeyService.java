// Stand-in for the password-manager (codebook) app's passkey service, com.coloros.codebook, bound by
// CodeBookServiceProxy with action com.coloros.codebook.PasskeyService. It answers the state of the
// app's cloud sync as the user left it there: 1 sync off, 2 sync on but the password must be verified
// again, 0 sync on. The host (start command, tests) sets cloudSyncStatus and maps the bind intent to
// this service's binder (Robolectric: setComponentNameAndServiceForBindServiceForIntent). The app's
// receiver for PasskeyHand.passkeyNotify (action android.fido2.action.PASSKEY) is the host's too.
package com.coloros.codebook;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.passkey.aidl.ICodeBookPasskey;

public class PasskeyService extends Service {
    public static volatile int cloudSyncStatus = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return new ICodeBookPasskey.Stub() {
            @Override
            public int getCloudSyncStatus() {
                return cloudSyncStatus;
            }
        };
    }
}
