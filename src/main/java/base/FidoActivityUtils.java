package base;

import androidx.fragment.app.Fragment;

import com.garletra.fido2.ui.Fido2Activity;

/**
 * Finds the Fido2Activity a fragment is attached to.
 */
public final class FidoActivityUtils {

    private FidoActivityUtils() {
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity.
     */
    public static Fido2Activity getFido2Activity(Fragment fragment) {
        return fragment.getActivity() instanceof Fido2Activity ? (Fido2Activity) fragment.getActivity() : null;
    }
}
