package random;

import kotlin.random.Random;

import platformrandom.PlatformRandom;
import provider.RandomProvider;

public class RandomCompat extends RandomProvider {
    @Override
    public Random createRandom() {
        // With sdkInt 33, this uses super.createRandom(). With 34 or above, or an unknown SDK, it
        // uses PlatformRandom.
        return isSdkAtLeast(34) ? new PlatformRandom() : super.createRandom();
    }

    public final boolean isSdkAtLeast(int targetSdkVersion) {
        Integer sdkInt = SdkVersion.sdkInt;
        // A null SDK counts as new enough, so a failed lookup always picks PlatformRandom.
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
