/*
 * Shows a bottom sheet asking the user to connect a USB security key, and starts USB handling
 * through a fragment-scoped UsbViewModel that is given the activity's API client. The sheet hides
 * its list and loading view, plays a USB animation, offers a cancel menu item and a "more" button,
 * and cannot be dragged or cancelled. A USB event observed from the view model hides the more
 * button and marks USB as enabled. Cancel releases the activity model. More removes this fragment
 * and returns to the home fragment.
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

import app.choice.BottomSheetHelper;
import app.passkey.viewmodel.UsbViewModel;
import app.util.FidoLogger;

import com.garberex.appcompat.toolbar.COUIToolbar;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.oplus.anim.EffectiveAnimationView;

import fido.UiUtils;

import resources.IdRes;
import resources.LayoutRes;
import resources.MenuRes;
import resources.StringRes;

// Connect USB dialog
public class UsbFragment extends BaseFragment
{
    public Fido2ActivityViewModel model;
    public UsbViewModel viewModel;
    /**
     * Set in showDialog and cleared in onDestroyView. onConnectSuccess checks it before touching
     * views.
     */
    public BottomSheetHelper dialog;

    private void showDialog() {
        // Builds and configures the sheet. It is shown later, in onViewCreated.
        BottomSheetHelper.DialogBuilder dialogBuilder = new BottomSheetHelper.DialogBuilder(requireActivity(), LayoutRes.coui_panel_security_key_dialog);
        dialogBuilder.setCardBackground(false);
        dialogBuilder.setTitleRes(StringRes.usb_verify);
        dialogBuilder.setSubtitle(getString(StringRes.usb_hint), Gravity.START);
        // The single-choice list is required by the builder, but its click listener does nothing
        // and the list view is hidden below.
        dialogBuilder.setSingleChoice(0, UsbFragment::onDialogClick);

        dialog = dialogBuilder.build();

        (dialogBuilder.getDialog().findViewById(IdRes.select_dialog_listview)).setVisibility(View.GONE);

        COUIToolbar toolbar = dialogBuilder.getDialog().findViewById(IdRes.toolbar);
        toolbar.inflateMenu(MenuRes.menu_panel_cancel);
        // The toolbar's cancel item is the sheet's only cancel path, because the sheet itself is
        // not cancelable.
        toolbar.getMenu().findItem(IdRes.cancel).setOnMenuItemClickListener(this::onCancelMenuClick);
        (dialogBuilder.getDialog().<EffectiveAnimationView>findViewById(IdRes.loading_view)).setVisibility(View.GONE);
        // The "more" button shows only while USB is not enabled. onCreateView first sets that
        // flag to the inverse of hasMultipleTransports, so the button appears only when other
        // transports exist.
        final int moreVisibility = !viewModel.isUsbEnabled() ? View.VISIBLE : View.GONE;
        (dialogBuilder.getDialog().findViewById(IdRes.btn_more)).setVisibility(moreVisibility);
        // The listener is attached even when the button is hidden.
        dialogBuilder.getDialog().findViewById(IdRes.btn_more).setOnClickListener(this::onMoreClick);
        View moreButton = dialogBuilder.getDialog().findViewById(IdRes.btn_more);
        if (moreButton != null) {
            Configuration configure = requireActivity().getResources().getConfiguration();
            // The bottom margin is 26 dp, reduced to 22 dp on large screens, and converted to
            // pixels for the layout params.
            int bottomMargin = UiUtils.dpToPx(requireActivity(), 26);
            if(UiUtils.isLargeScreen(requireContext(), configure, false)) {
                bottomMargin = UiUtils.dpToPx(requireActivity(), 22);
            }
            ((RelativeLayout.LayoutParams) moreButton.getLayoutParams()).bottomMargin = bottomMargin;
        }
        dialogBuilder.getDialog().setCancelable(false);
        // Dragging is disabled so the sheet cannot be swiped away either.
        dialogBuilder.getDialog().getBehavior().setDraggable(false);
        EffectiveAnimationView animationView = dialogBuilder.getDialog().findViewById(IdRes.animationView);
        // The animation resource is looked up by the name "usb".
        animationView.setAnimation(UiUtils.getAnimationRawId(getFido2Activity(), "usb"));
        animationView.playAnimation();
    }

    private static void onDialogClick(DialogInterface dialog, int which) {
    }

    public final boolean onCancelMenuClick(MenuItem item) {
        FidoLogger.info("UsbFragment", "onClick: cancel");
        // Returns true to mark the menu click as handled.
        model.release();
        return true;
    }

    public final void onMoreClick(View view) {
        FidoLogger.info("UsbFragment", "onClick: btn_more");
        getFido2Activity().removeFragment("UsbFragment");
        getFido2Activity().revertHomeFragment();
    }

    /**
     * The event's payload is ignored. Any event counts as a connection.
     */
    public final void onUsbConnected(Object event) {
        onConnectSuccess();
    }

    public void observeViewModel() {
        // Bound to the view's lifecycle, so the observer stops when the view is destroyed.
        viewModel.getUsbEvent().observe(getViewLifecycleOwner(), this::onUsbConnected);
        observeViewModels(model, viewModel);
    }

    public void onConnectSuccess() {
        FidoLogger.info("UsbFragment", "onUsbConnectSuccess");
        // After onDestroyView nulls the dialog, the event is ignored and usbEnabled stays
        // unchanged.
        if (dialog != null) {
            // INVISIBLE keeps the button's layout space, unlike the GONE used when the sheet is
            // built.
            dialog.getDialog().findViewById(IdRes.btn_more).setVisibility(View.INVISIBLE);
            viewModel.setUsbEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info("UsbFragment", "onCreate");
        model = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        viewModel = new ViewModelProvider(this).get(UsbViewModel.class);
        // Passes the activity model's API client to the USB view model before any USB work starts.
        viewModel.setClient(model.getApiClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info("UsbFragment", "onCreateView");
        View contentView = inflater.inflate(LayoutRes.fido, container, false);
        // Observed before the sheet is built, so a connection event is not missed once the view
        // exists.
        observeViewModel();
        // Only on first creation, so a recreated view does not reset usbEnabled.
        if (savedInstanceState == null) {
            // With a single transport, usbEnabled starts true and the more button stays hidden.
            viewModel.setUsbEnabled(!model.hasMultipleTransports());
        }
        showDialog();
        return contentView;
    }

    @Override
    public void onDestroy() {
        FidoLogger.info("UsbFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info("UsbFragment", "onDestroyView");
        if (dialog != null) {
            // Dismissed without animation because the view is going away.
            dialog.dismissAnimated(false);
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation, so a recreated view does not start USB again.
        if (savedInstanceState == null) {
            viewModel.startUsb();
        }
        // The sheet was built in onCreateView, so it exists here.
        dialog.show();
        dialog.getDialog().setIsShowInMaxHeight(true);
    }
}
