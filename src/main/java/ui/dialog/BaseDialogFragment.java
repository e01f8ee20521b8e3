/*
 * Base for the app's dialog fragments: each one is non-cancelable and has no title, replaces any
 * earlier fragment under the same tag when shown, and dismisses without failing after state has
 * been saved.
 */
package ui.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void dismiss() {
        // Allowing state loss avoids the IllegalStateException that a normal dismiss throws once
        // the host has saved its state.
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        super.show(ft, tag);
    }
}
