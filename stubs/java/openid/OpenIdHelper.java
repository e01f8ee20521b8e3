// Stand-in for the vendor open-id SDK (openid.OpenIdHelper): the real one asks a system service for
// the device's DUID/OUID. Here each id is a random UUID made once and kept in the app's preferences.
package openid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenIdHelper {
    public static String getDuid(Context context) {
        return getId(context, "duid");
    }

    public static String getOuid(Context context) {
        return getId(context, "ouid");
    }

    private static synchronized String getId(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences("openid_stand_in", Context.MODE_PRIVATE);
        String id = sp.getString(name, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(name, id).apply();
        }
        return id;
    }
}
