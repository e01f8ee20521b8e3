/*
 * Runs the NFC security-key step in a bottom-sheet dialog that the fragment builds and owns.
 * onCreate takes the activity-wide Fido2ActivityViewModel and a fragment-scoped NfcViewModel that
 * shares its API client. onCreateView wires the shared observers and builds the sheet, and
 * onViewCreated starts NFC and shows it. The cancel item releases the activity view model, the
 * more button asks the activity to go back to its home fragment, and onDestroyView dismisses the
 * sheet.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProvider;

import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView;
import com.garberex.appcompat.toolbar.COUIToolbar;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.oplus.anim.EffectiveAnimationView;

import app.choice.BottomSheetHelper;

import resources.IdRes;
import resources.LayoutRes;
import resources.MenuRes;
import resources.StringRes;

import fido.UiUtils;

import app.passkey.viewmodel.NfcViewModel;

import app.util.FidoLogger;

public class NfcFragment extends BaseFragment {

    private static final String TAG = "NfcFragment";
    public Fido2ActivityViewModel viewModel;
    public NfcViewModel nfcViewModel;
    public BottomSheetHelper dialog;

    /**
     * Builds the sheet with the NFC title and hint. Its list and loading views are hidden, its
     * toolbar gets a cancel item, and the NFC animation starts playing. The single-choice entry at
     * index 0 only comes with a listener that does nothing.
     */
    public void setupNfcDialog() {
        BottomSheetHelper.DialogBuilder builder = new BottomSheetHelper.DialogBuilder(
                requireActivity(),
                LayoutRes.coui_panel_security_key_dialog
        );
        builder.setCancelable(false);
        builder.setTitleRes(StringRes.nfc_verify);
        builder.setSubtitle(getString(StringRes.nfc_hint), Gravity.START);
        builder.setSingleChoice(0, (dialog, which) -> onDialogButtonClick(dialog, which));
        dialog = builder.build();
        COUIPercentWidthRecyclerView listView = builder.getDialog().findViewById(IdRes.select_dialog_listview);
        listView.setVisibility(View.GONE);
        COUIToolbar toolbar = builder.getDialog().findViewById(IdRes.toolbar);
        toolbar.inflateMenu(MenuRes.menu_panel_cancel);
        MenuItem item = toolbar.getMenu().findItem(IdRes.cancel);
        item.setOnMenuItemClickListener(this::onCancelMenuClicked);
        EffectiveAnimationView loadingView = builder.getDialog().findViewById(IdRes.loading_view);
        loadingView.setVisibility(View.GONE);
        // The more button's visibility is a View visibility constant taken from the activity view
        // model.
        builder.getDialog().findViewById(IdRes.btn_more).setVisibility(viewModel.getTransportVisibility());
        builder.getDialog().findViewById(IdRes.btn_more).setOnClickListener(this::onMoreClicked);
        View btnMore = builder.getDialog().findViewById(IdRes.btn_more);
        if (null != btnMore) {
            Configuration configuration = requireActivity().getResources().getConfiguration();
            int defaultMargin = UiUtils.dpToPx(requireActivity(), 26);
            // On large screens the more button gets a 22dp bottom margin, and elsewhere 26dp. The
            // cast requires the button's parent to be a RelativeLayout.
            int margin = UiUtils.isLargeScreen(requireContext(), configuration, false)
                    ? UiUtils.dpToPx(requireActivity(), 22)
                    : defaultMargin;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnMore
                    .getLayoutParams();
            params.bottomMargin = margin;
        }
        // Cancelability is switched off on both the builder and the built sheet, and dragging is
        // disabled, so back presses and drags do not close it.
        builder.getDialog().setCancelable(false);
        builder.getDialog().getBehavior().setDraggable(false);
        EffectiveAnimationView animationView = builder.getDialog().findViewById(IdRes.animationView);
        // The animation resource is looked up by the name "nfc".
        animationView.setAnimation(UiUtils.getAnimationRawId(requireActivity(), "nfc"));
        animationView.playAnimation();
    }

    public static void onDialogButtonClick(DialogInterface dialog, int which) {
        // Intentionally empty.
    }

    public final boolean onCancelMenuClicked(MenuItem item) {
        FidoLogger.info(TAG, "onClick: cancel");
        // Returning true marks the menu click as handled.
        viewModel.release();
        return true;
    }

    public final void onMoreClicked(View v) {
        FidoLogger.info(TAG, "onClick: btn_more");
        // Pops the back stack to this fragment's tag, then asks the activity to revert to its home
        // fragment.
        getFido2Activity().popBackStackTo(TAG);
        getFido2Activity().revertHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        viewModel = new ViewModelProvider(requireActivity())
                .get(Fido2ActivityViewModel.class);
        // NfcViewModel is scoped to this fragment, while the activity model is shared with other
        // screens. The client is set here, before onCreateView and onViewCreated run the observers
        // and startNfc.
        nfcViewModel = new ViewModelProvider(this).get(NfcViewModel.class);
        nfcViewModel.setClient(viewModel.getApiClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View v = inflater.inflate(LayoutRes.fido, container, false);
        observeViewModels(viewModel, nfcViewModel);
        setupNfcDialog();
        return v;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        // The sheet is dismissed without animation and the field cleared. The next onCreateView
        // builds a new one.
        if (null != dialog) {
            dialog.dismissAnimated(false);
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // NFC is started only on a first creation. After a restore, the retained fragment-scoped
        // NfcViewModel is kept, and NFC is not started again.
        if (savedInstanceState == null) {
            nfcViewModel.startNfc(requireActivity());
        }
        // dialog is non-null here because onCreateView builds it before onViewCreated runs. The
        // max-height flag is applied only after show.
        dialog.show();
        dialog.getDialog().setIsShowInMaxHeight(true);
    }

}
