/*
 * Drives a bottom sheet for choosing a nearby Bluetooth LE security key. It starts a scan, adds
 * each newly found device as a row, and connects to the row the user taps. The fragment-scoped
 * BleDeviceListViewModel holds the found devices, the selected index, the chosen device and the
 * ble-enabled flag, and emits events that bindViewModels routes to the handlers here. The
 * activity-scoped Fido2ActivityViewModel supplies the API client, the permission requests and the
 * permission result. The order of setup matters: onCreate hands the client to the scan model,
 * onCreateView binds the observers and then builds the sheet, and onViewCreated starts a scan only
 * on a fresh start before showing the sheet and refilling it from the kept devices.
 */
package app.passkey.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.choice.BottomSheetHelper;
import app.choice.ChoiceListAdapter;
import app.display.NightModeUtils;
import app.passkey.viewmodel.BleDeviceListViewModel;
import app.util.FidoLogger;
import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView;
import com.garberex.appcompat.toolbar.COUIToolbar;
import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.oplus.anim.EffectiveAnimationView;

import ui.dialog.BleConnectFailDialogFragment;
import fido.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import resources.DrawableRes;
import resources.IdRes;
import resources.ImageRes;
import resources.LayoutRes;
import resources.MenuRes;
import resources.StringRes;

/**
 * Silences the lint check on Bluetooth calls such as getName and getAnonymizedAddress. Permissions
 * are instead requested when the scan model emits its names event.
 */
@SuppressLint("MissingPermission")
public class BleScanFragment extends BaseFragment {

    private static final String TAG = "BleScanFragment";

    /**
     * Fragment-scoped, so the device list, selection and flag outlive a configuration change. It
     * is public because PermissionCallback reads it.
     */
    public BleDeviceListViewModel scanViewModel;
    /**
     * Activity-scoped and shared beyond this fragment. It provides the API client, permission
     * requests, the hybrid status result and release of the request.
     */
    public Fido2ActivityViewModel fidoViewModel;
    /**
     * Null after onCancelClick or onDestroyView. onDestroyView checks for null before dismissing.
     */
    public BottomSheetHelper dialog;
    public TextView subtitle;
    /**
     * Stays hidden until the first device row is added. It is nulled in onDestroyView, and
     * addDeviceItemView checks for that.
     */
    public COUIPercentWidthRecyclerView deviceList;
    /**
     * Connection spinner: shown after a tap, otherwise kept INVISIBLE so it still holds its layout
     * space.
     */
    public EffectiveAnimationView loadingView;
    /**
     * Scanning animation, hidden by addDeviceItemView once the list appears.
     */
    public EffectiveAnimationView animationView;

    /**
     * Builds the sheet without showing it; setupDialogLayout shows it later. It needs both view
     * models from onCreate, and it wires the toolbar cancel, the more button and the row taps.
     */
    private void initDialog() {
        BottomSheetHelper.DialogBuilder builder = new BottomSheetHelper.DialogBuilder(requireActivity(), LayoutRes.coui_panel_security_key_dialog);
        builder.setSingleItemLayout(LayoutRes.coui_select_single_item_no_radio);
        builder.setCardBackground(true);
        builder.setTitleRes(StringRes.ble_verify);
        builder.setSubtitle(getString(StringRes.ble_pair_start),Gravity.CENTER_HORIZONTAL);
        // The preselected row is read from the view model so it survives recreation. Row taps go
        // to onItemClick.
        builder.setSingleChoice(scanViewModel.getSelectedIndex(), this::onItemClick);
        dialog = builder.build();
        subtitle = builder.getDialog().findViewById(IdRes.subtitle);
        deviceList = builder.getDialog().findViewById(IdRes.select_dialog_listview);
        // Hidden at first so the scanning animation and start subtitle show until a device is
        // found.
        deviceList.setVisibility(View.GONE);
        COUIToolbar toolbar = builder.getDialog().findViewById(IdRes.toolbar);
        toolbar.inflateMenu(MenuRes.menu_panel_cancel);
        MenuItem cancel = toolbar.getMenu().findItem(IdRes.cancel);
        cancel.setOnMenuItemClickListener(this::onCancelClick);

        loadingView = builder.getDialog().findViewById(IdRes.loading_view);
        // Chooses the dark or the light loading animation to match the current night mode.
        if (NightModeUtils.isNightMode(requireActivity())) {
            loadingView.setAnimation(ImageRes.loading_dark);
        } else {
            loadingView.setAnimation(ImageRes.loading);
        }
        // Hidden until onItemClick starts a connection.
        setLoadingVisible(false);

        // Visibility is taken as-is from the activity model's transport visibility value.
        builder.getDialog().findViewById(IdRes.btn_more).setVisibility(fidoViewModel.getTransportVisibility());
        builder.getDialog().findViewById(IdRes.btn_more).setOnClickListener(this::onMoreClick);
        View v = builder.getDialog().findViewById(IdRes.btn_more);
        if (null != v) {
            Configuration configuration = requireActivity().getResources().getConfiguration();
            // Large screens get a smaller bottom margin for the "more" button
            int bottomMargin = UiUtils.dpToPx(requireActivity(), 26);
            // For example, the margin is 26 dp normally and 22 dp on a large screen, each
            // converted to pixels for the current display.
            if (UiUtils.isLargeScreen(requireContext(), configuration, false)) {
                bottomMargin = UiUtils.dpToPx(requireActivity(), 22);
            }
            // The cast requires the button's parent to be a RelativeLayout. The margin is written
            // into the existing params object.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            layoutParams.bottomMargin = bottomMargin;
        }

        // With back-cancel and dragging both off, only the toolbar cancel, the more button or an
        // event handler closes the sheet.
        builder.getDialog().setCancelable(false);
        builder.getDialog().getBehavior().setDraggable(false);
        animationView = builder.getDialog().findViewById(IdRes.animationView);

        // The animation resource is looked up by the name "ble" through UiUtils.
        animationView.setAnimation(UiUtils.getAnimationRawId(requireActivity(), "ble"));
        animationView.playAnimation();
    }

    /**
     * Only logs; the error observer in bindViewModels handles navigation.
     */
    private static void onScanFailed(Fido2ApiClient.Status status) {
        FidoLogger.info(TAG, "onScanFailed: " + status);
    }

    /**
     * The callback keeps this fragment so that a grant can resume work here and a denial can show
     * a dialog on its activity.
     */
    private void requestPermissions(String[] permissions) {
        fidoViewModel.requestPermissions(permissions,new PermissionCallback(this));
    }

    /**
     * Runs on the hybrid status event. Like PermissionCallback.onGranted, a true result retries
     * the stored device if the ble-enabled flag is set, or otherwise restarts the scan. A false
     * result removes this fragment and returns to the home fragment.
     */
    private void onPermissionResult(Boolean result) {
        FidoLogger.info(TAG, "onPermissionGranted: " + result);
        if (result) {
            if (scanViewModel.isBleEnabled()) {
                startBleExecute(scanViewModel.getDevice());
            } else {
                startBleQueryScan();
            }
        } else {
            getFido2Activity().removeFragment(TAG);
            getFido2Activity().revertHomeFragment();
        }
    }

    /**
     * Runs on the scan model's intent event. It clears the chosen device and resets the selection
     * to row 0 before showing the failure dialog built from that intent.
     */
    private void showConnectFailDialog(Intent intent) {
        scanViewModel.setDevice(null);
        scanViewModel.setSelectedIndex(0);
        BleConnectFailDialogFragment dialog = BleConnectFailDialogFragment.newInstance(intent);
        dialog.show(requireActivity().getSupportFragmentManager(), "BleConnectFailDialogFragment");
    }

    /**
     * false means scanning is available, so a 1000 ms timeout starts. true shows the
     * loading screen.
     */
    private void onScanStateChanged(Boolean unavailable) {
        if (!unavailable) {
            scanViewModel.startTimeout(1000);
        }else{
            showLoading();
        }
    }

    /**
     * Shows the sheet at maximum height, then re-adds rows for every kept device, so a recreated
     * fragment lists earlier results without rescanning.
     */
    private void setupDialogLayout() {
        dialog.show();
        dialog.getDialog().setIsShowInMaxHeight(true);
        addAllDevices();
    }

    /**
     * Sets the ble-enabled flag before connecting. While the flag is set, onItemClick ignores taps
     * and a permission grant retries this device.
     */
    void startBleExecute(BluetoothDevice device) {
        FidoLogger.info(TAG, "startBleExecute");
        scanViewModel.setBleEnabled(true);
        scanViewModel.connectDevice(device);
    }

    /**
     * A null list means nothing is kept yet. Rows are added in list order, so row i stands for
     * devices.get(i).
     */
    public final void addAllDevices(){
        List<BluetoothDevice> devices = scanViewModel.getDevices();
        if(devices == null){
            return;
        }
        for(BluetoothDevice device : devices){
            addDeviceItemView(device);
        }
    }

    /**
     * Appends one row only; it does not change the model's device list, so callers must keep the
     * two in step.
     */
    public final void addDeviceItemView(BluetoothDevice device){
        if(deviceList == null){
            FidoLogger.error(TAG, "onScanResult: mListView == null");
            return;
        }
        FidoLogger.info(TAG,"addDeviceItemView");
        // If the sheet has no adapter yet, no row is added, but the list below is still made
        // visible.
        ChoiceListAdapter adapter = (ChoiceListAdapter) deviceList.getAdapter();
        if (adapter != null) {
            String name = device.getName();
            if(name == null){
                // A device without a name is shown by its anonymized address.
                name = device.getAnonymizedAddress();
            }
            adapter.setIconScale(0.7f);
            // The summary starts empty; onItemClick later replaces all summaries at once.
            adapter.addItem(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),DrawableRes.n_ble_icon, requireActivity().getTheme()), name, "");
            adapter.notifyDataSetChanged();
        }
        // Only the first row switches the view: the animation goes, the subtitle changes and the
        // list appears. Later rows skip this.
        if (deviceList.getVisibility() != View.VISIBLE) {
            animationView.setVisibility(View.GONE);
            subtitle.setText(StringRes.ble_list);
            deviceList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called for each scan result. BluetoothDevice equality compares addresses, so repeated
     * advertisements from one device give a single row.
     */
    public final void addTarget(BluetoothDevice device) {
        if(device ==null){
            FidoLogger.error(TAG, "addTarget: null");
            return;
        }
        if(scanViewModel.getDevices().contains(device)){
            return;
        }
        // The device is added to the model list before its row is added, which keeps row positions
        // aligned with list indexes for onItemClick.
        scanViewModel.getDevices().add(device);
        addDeviceItemView(device);
    }

    /**
     * Safe to call before initDialog has set loadingView.
     */
    public final void setLoadingVisible(boolean visible) {
        if (null != loadingView) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The tapped position indexes the model's device list. Taps are ignored while the ble-enabled
     * flag is set. Otherwise the index and device are stored, only that row shows the connecting
     * summary, the spinner appears and the connection starts.
     */
    public final void onItemClick(DialogInterface dialog, int position) {
        FidoLogger.info(TAG, "onItemClick position=" + position + ",last position="+scanViewModel.getSelectedIndex());
        List<BluetoothDevice> devices = scanViewModel.getDevices();
        // Rejects a position past the end of the list or one that points to a null device.
        if(position < devices.size() && devices.get(position) != null){
            if(scanViewModel.isBleEnabled()){
                FidoLogger.error(TAG, "position running");
                return;
            }
            scanViewModel.setSelectedIndex(position);
            BluetoothDevice device = devices.get(position);
            scanViewModel.setDevice(device);
            ChoiceListAdapter adapter = (ChoiceListAdapter) deviceList.getAdapter();
            if (adapter != null) {
                // Only the chosen device shows the "connecting" summary
                List<String> summaryText = new ArrayList<>();
                // Arrays.asList on a new array yields size nulls, so set(position) has a slot to
                // fill. For example, with 3 devices and a tap on row 1, the summaries are [null,
                // connecting, null].
                summaryText.addAll(Arrays.asList(new String[devices.size()]));
                summaryText.set(position, getString(StringRes.connecting_2));
                adapter.setSummaries(summaryText);
                adapter.notifyDataSetChanged();
                setLoadingVisible(true);
            }
            startBleExecute(device);
        }else{
            FidoLogger.error(TAG, "position error");
        }
    }

    /**
     * Dismisses and drops the sheet, then releases the shared FIDO request. Returning true marks
     * the menu click as handled.
     */
    public final boolean onCancelClick(MenuItem menuItem) {
        FidoLogger.info(TAG, "onClick: cancel");
        dialog.dismiss();
        dialog = null;
        fidoViewModel.release();
        return true;
    }

    /**
     * Same exit as a denied permission: removes this fragment and returns to the home fragment.
     */
    public final void onMoreClick(View view) {
        getFido2Activity().removeFragment(TAG);
        getFido2Activity().revertHomeFragment();
    }

    public final void onScanResult(ScanResult result) {
        addTarget(result.getDevice());
    }

    /**
     * The observers are tied to the view lifecycle, so each onCreateView registers them again and
     * they stop when the view is destroyed.
     */
    public void bindViewModels() {
        scanViewModel.getErrorEvent().observe(getViewLifecycleOwner(), value -> {
            BleScanFragment.onScanFailed((Fido2ApiClient.Status) value);
            // A failed scan leaves the sheet and returns to the transport choice.
            getFido2Activity().removeFragment(TAG);
            getFido2Activity().revertHomeFragment();
        });
        // The names event carries the permission names to request.
        scanViewModel.getNamesEvent().observe(getViewLifecycleOwner(), value -> requestPermissions((String[]) value));
        scanViewModel.getScanResultEvent().observe(getViewLifecycleOwner(), value -> onScanResult((ScanResult) value));
        fidoViewModel.getHybridStatusEvent().observe(getViewLifecycleOwner(), value -> onPermissionResult((Boolean) value));
        // The intent event reports a failed connection, with the intent used to build the failure
        // dialog.
        scanViewModel.getIntentEvent().observe(getViewLifecycleOwner(), value -> showConnectFailDialog((Intent) value));
        // The unavailable event either starts the 1000 ms timeout or shows loading, as
        // onScanStateChanged describes.
        scanViewModel.getUnavailableEvent().observe(getViewLifecycleOwner(), value -> onScanStateChanged((Boolean) value));
        observeViewModels(fidoViewModel,scanViewModel);
    }
    public final void startBleQueryScan(){
        FidoLogger.info(TAG,"startBleQueryScan");
        scanViewModel.startLeScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG,"onCreate");
        fidoViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        // Scoped to this fragment, unlike the activity model above. The client must be set before
        // any scan or connection runs.
        scanViewModel = new ViewModelProvider(this).get(BleDeviceListViewModel.class);
        scanViewModel.setClient(fidoViewModel.getApiClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG,"onCreateView");
        final View view = inflater
                .inflate(LayoutRes.fido,
                        container, false);
        // Observers are bound before the sheet is built, so events that arrive during setup
        // already have a handler.
        bindViewModels();
        initDialog();
        return view;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG,"onDestroyView");
        // Cleared first so that a late scan result reaching addDeviceItemView is logged and
        // dropped.
        deviceList = null;
        if(dialog!=null){
            // Dismissed without animation and dropped, unless cancel has already done so.
            dialog.dismissAnimated(false);
            dialog=null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info(TAG,"onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null saved state means a fresh start. On recreation the kept devices are shown and no
        // new scan starts.
        if(savedInstanceState == null){
            startBleQueryScan();
        }
        setupDialogLayout();
    }
}
