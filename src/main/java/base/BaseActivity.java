package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.fido2.Fido2FragmentManager;
import app.util.FidoLogger;

/**
 * Base of the app's activities: fragments go into the FrameLayout fg_root through fragmentHelper,
 * each under its tag.
 */
public class BaseActivity extends AppCompatActivity {

    public Fido2FragmentManager fragmentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragmentHelper = new Fido2FragmentManager(getSupportFragmentManager());
        super.onCreate(savedInstanceState);
    }

    public void addFragment(Fragment fragment, String tag) {
        fragmentHelper.addFragment(fragment, tag);
    }

    public void removeFragment(String tag) {
        fragmentHelper.removeFragment(tag);
    }

    public void hideFragment(String tag) {
        fragmentHelper.hideFragment(tag);
    }

    public Fragment findFragment(String tag) {
        return fragmentHelper.getFragment(tag);
    }

    /**
     * Adds the fragment, or shows the one already added under the tag.
     */
    public void showFragment(Fragment fragment, String tag) {
        if (findFragment(tag) != null) {
            fragmentHelper.showFragment(tag);
        } else {
            addFragment(fragment, tag);
        }
    }

    /**
     * Pops the back stack down to the entry of the tag, that entry included.
     */
    public void popBackStackTo(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            FidoLogger.error("BaseActivity", "popBackStackTo after state saved: " + tag);
            return;
        }
        manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void hideAllFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getTag() != null) {
                fragmentHelper.hideFragment(fragment.getTag());
            }
        }
    }
}
