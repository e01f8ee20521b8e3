package random;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class RandomCompat extends PlatformImplementations {
    @Override
    public Random defaultPlatformRandom() {
        // With sdkInt 33, this uses super.defaultPlatformRandom(). With 34 or above, or an unknown SDK, it
        // uses PlatformThreadLocalRandom.
        return isSdkAtLeast(34) ? new PlatformThreadLocalRandom() : super.defaultPlatformRandom();
    }

    public final boolean isSdkAtLeast(int targetSdkVersion) {
        Integer sdkInt = SdkVersion.sdkInt;
        // A null SDK counts as new enough, so a failed lookup always picks PlatformThreadLocalRandom.
        return sdkInt == null || sdkInt >= targetSdkVersion;
    }

    public static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();

        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
        static {
            Integer sdk;
            try {
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                sdk = value instanceof Integer ? (Integer) value : null;
            } catch (Throwable e) {
                sdk = null;
            }
            // Zero or a negative value is stored as null, the same as a failed lookup.
            sdkInt = sdk != null && sdk > 0 ? sdk : null;
        }
    }
}
