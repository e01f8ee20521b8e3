/*
 * Base for the client's fragments; gives subclasses their hosting activity cast to FidoActivity,
 * which every subclass host must be.
 */
package com.garletra.fido2.client.ui;

import androidx.fragment.app.Fragment;

import com.garletra.fido2.client.FidoActivity;

/**
 * BaseFragment
 *
 */
public class BaseFragment extends Fragment {


    /**
     * Get 'FidoActivity' instance
     * @return 'FidoActivity' instance
     */
    protected FidoActivity getFidoActivity() {
        return (FidoActivity) getActivity();
    }

}
