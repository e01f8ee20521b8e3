package keystore;

import android.os.Bundle;

import com.oplus.epona.Epona;
import com.oplus.epona.Request;
import com.oplus.epona.Response;

import compat.VersionCheck;

/**
 * Returns null whenever the response is not successful; otherwise it returns the "result" byte array from
 * the response bundle.
 */
public abstract class KeyStoreAuth {
    public static byte[] getAuthToken() {
        VersionCheck.check(22);
        Request request = new Request.Builder().setComponentName("android.security.KeyStore").setActionName("getGateKeeperAuthToken").build();
        Response response = Epona.newCall(request).execute();
        if (response.isSuccessful()) {
            final Bundle bundle = response.getBundle();
            return bundle.getByteArray("result");
        }
        return null;
    }
}
