package keystore;

import android.os.Bundle;

import com.oplus.epona.Request;
import com.oplus.epona.Response;
import com.oplus.epona.c_2;

import compat.VersionCheck;

/**
 * Returns null whenever response.d() is false; otherwise it returns the "result" byte array from
 * the response bundle.
 */
public abstract class KeyStoreAuth {
    public static byte[] getAuthToken() {
        VersionCheck.check(22);
        Request mRequest = new Request.b_2().c("android.security.KeyStore").b("getGateKeeperAuthToken").a();
        Response response = c_2.n(mRequest).d();
        if (response.d()) {
            final Bundle bundle = response.c();
            return bundle.getByteArray("result");
        }
        return null;
    }
}
