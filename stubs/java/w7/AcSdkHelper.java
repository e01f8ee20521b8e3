// Stand-in for the account SDK's SDK-info helper (vendor SDK, not on Maven): the SDK version and
// trace ids.
package w7;

import android.content.Context;

import java.util.UUID;

public final class AcSdkHelper {
    private static final String VERSION_NAME = "2.3.7";
    private static volatile Context sContext;

    private AcSdkHelper() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String version() {
        return VERSION_NAME;
    }

    public static String getSdkVersionName() {
        return VERSION_NAME;
    }

    public static String getUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
