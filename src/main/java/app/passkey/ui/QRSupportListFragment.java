/*
 * Shows device names, passed in as a string array, in a bottom-sheet dialog that can't be
 * cancelled or dragged; its single-choice handler does nothing, and its toolbar back arrow removes
 * the fragment. The names travel from the arguments into a StringArrayViewModel in onCreate. The
 * dialog is built in onCreateView, shown in onStart, and dismissed and dropped in onDestroyView.
 * The view inflated in onCreateView is returned but not otherwise used.
 */
package app.passkey.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garberex.appcompat.toolbar.COUIToolbar;

import app.choice.BottomSheetHelper;

import app.passkey.viewmodel.StringArrayViewModel;

import androidx.core.content.res.ResourcesCompat;

import resources.DrawableRes;

import fido.UiUtils;

import app.resources.AppStyles;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import app.util.FidoLogger;

public class QRSupportListFragment extends BaseFragment {

    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment and outlives
     * configuration changes.
     */
    public StringArrayViewModel viewModel;
    /**
     * Set in showDeviceDialog and reset to null in dismissDialog; null means no dialog is held,
     * which both showDialog and dismissDialog check.
     */
    public BottomSheetHelper deviceDialog;

    public static QRSupportListFragment newInstance(String[] devices) {
        Bundle args = new Bundle();
        // Stored under "devices", the key onCreate reads back.
        args.putStringArray("devices", devices);
        QRSupportListFragment fragment = new QRSupportListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info("QRSupportListFragment", "onCreate");
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(StringArrayViewModel.class);
        if (getArguments() != null) {
            viewModel.setSupportedNames(getArguments().getStringArray("devices"));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FidoLogger.info("QRSupportListFragment", "onCreateView");
        View view = inflater.inflate(LayoutRes.fido, container, false);
        // A dialog is built with each new view, while onStart only shows the one already built; a
        // dialog dismissed in onDestroyView is not reshown until the next onCreateView.
        showDeviceDialog();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        FidoLogger.info("QRSupportListFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info("QRSupportListFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        FidoLogger.info("QRSupportListFragment", "onPause");
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info("QRSupportListFragment", "onDestroyView");
        // Runs before super.onDestroyView so the dialog does not outlive the view.
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        FidoLogger.info("QRSupportListFragment", "onStart");
        super.onStart();
        showDialog();
    }

    private void showDialog() {
        if (deviceDialog != null) {
            deviceDialog.show();
        }
    }

    private void dismissDialog() {
        if (deviceDialog != null) {
            deviceDialog.dismissAnimated(false);
            deviceDialog = null;
        }
    }

    private void showDeviceDialog() {
        // Any earlier dialog is dismissed first, so only one is held at a time.
        dismissDialog();

        String[] devices = viewModel.getSupportedNames();
        // getSupportedNames must return a non-null array here, since its length is read directly.
        FidoLogger.debug("QRSupportListFragment", "devices: " + devices.length);

        BottomSheetHelper.DialogBuilder builder = new BottomSheetHelper.DialogBuilder(getActivity(), LayoutRes.coui_panel_ordinary_list_dialog);
        builder.setCardBackground(false);
        builder.setSingleItemLayout(LayoutRes.coui_select_single_device);
        builder.setTitleRes(StringRes.passkey_view_devices_title);
        builder.setSubtitle(getString(StringRes.passkey_view_devices_subtitle), Gravity.START);
        builder.setSingleChoice(0, QRSupportListFragment::onDeviceChosen);
        builder.setIcons(null);
        builder.setTitles(devices);
        builder.setSummaries(null);

        deviceDialog = builder.build();
        // The toolbar and buttons are found in the dialog made by build(), so these lookups must
        // come after it.
        COUIToolbar toolbar = builder.getDialog().findViewById(IdRes.toolbar);
        toolbar.setIsTitleCenterStyle(false);
        toolbar.setTitleTextAppearance(requireActivity(), AppStyles.TextAppearance_COUI_AppCompatSupport_Toolbar_Title_Panel_Second);
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), DrawableRes.coui_back_arrow, requireActivity().getTheme()));
        toolbar.setNavigationOnClickListener(this::onBackClick);
        // With continue and more hidden, and cancel and drag turned off below, the back arrow is
        // left as the dialog's exit.
        builder.getDialog().findViewById(IdRes.btn_continue).setVisibility(View.GONE);
        builder.getDialog().findViewById(IdRes.btn_more).setVisibility(View.GONE);
        TextView titleTextView = toolbar.getTitleView();
        UiUtils.enableMarquee(requireActivity(), titleTextView, -1);
        builder.getDialog().setCancelable(false);
        builder.getDialog().getBehavior().setDraggable(false);
    }

    // Choosing an entry has no effect.
    private static void onDeviceChosen(DialogInterface dialog, int which) {

    }

    /**
     * Wired as the toolbar navigation listener; removes this fragment by passing its class name
     * string to removeFragment.
     */
    public final void onBackClick(View view) {
        FidoLogger.info("QRSupportListFragment", "onClick: back");
        removeFragment("QRSupportListFragment");
    }
}
