/*
 * Runs the step that reconnects to a cached Bluetooth security key and shows its progress in a
 * bottom-sheet dialog. onCreate links the activity-wide Fido2ActivityViewModel with this
 * fragment's BleWaitViewModel by handing over the shared API client. On a fresh view it starts the
 * cached-device query. From then on LiveData events drive the flow. Permission names lead to a
 * permission request. A found device shows the dialog and starts a connection. A null device or an
 * error status swaps this fragment for BleScanFragment, and a connect-failure intent opens
 * BleConnectFailDialogFragment. The view model's waiting flag lets the dialog come back after the
 * fragment is recreated.
 */
package app.passkey.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import app.passkey.viewmodel.BleWaitViewModel;
import app.util.FidoLogger;

import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView;
import com.garberex.appcompat.toolbar.COUIToolbar;
import com.garletra.fido2.client.Fido2ApiClient;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.oplus.anim.EffectiveAnimationView;

import fido.UiUtils;

import resources.DrawableRes;
import resources.IdRes;
import resources.ImageRes;
import resources.LayoutRes;
import resources.MenuRes;
import resources.StringRes;

import ui.dialog.BleConnectFailDialogFragment;

import androidx.core.content.res.ResourcesCompat;

@SuppressLint("MissingPermission")
public class BleCachedFragment extends BaseFragment {
    static final String TAG = "BleCachedFragment";
    /**
     * Shared with the hosting activity; it supplies the API client, the transport visibility,
     * permission requests and the hybrid status event.
     */
    public Fido2ActivityViewModel sharedViewModel;
    /**
     * Scoped to this fragment, so the device, waiting and BLE-enabled flags survive recreation but
     * not replacement of the fragment.
     */
    public BleWaitViewModel bleCacheViewModel;
    public BottomSheetHelper securityKeyDialog;
    public COUIPercentWidthRecyclerView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        sharedViewModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        bleCacheViewModel = new ViewModelProvider(this).get(BleWaitViewModel.class);
        // Must run before any scan or connect call, since those go through the view model's
        // client.
        bleCacheViewModel.setClient(sharedViewModel.getApiClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View view = inflater.inflate(LayoutRes.fido, container, false);
        // Observers are registered before the dialog is built, but LiveData delivers only once the
        // view lifecycle is started, after onCreateView returns, so securityKeyDialog already
        // exists when handlers run.
        observeViewModels();
        setupDialog();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info(TAG, "onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a fresh start queries the cache; after recreation the surviving view model still
        // holds the query state, so starting again would repeat it.
        if (savedInstanceState == null) {
            startBleQueryCache();
        }

        // setupDialog built a new dialog for this view, so a connection already in progress needs
        // it shown again.
        if (bleCacheViewModel.isWaiting()) {
            showSecurityKeyDialog();
        }
    }

    private void setupDialog() {
        BottomSheetHelper.DialogBuilder dialogHelper = new BottomSheetHelper.DialogBuilder(requireActivity(), LayoutRes.coui_panel_security_key_dialog);
        dialogHelper.setSingleItemLayout(LayoutRes.coui_select_single_item_no_radio);
        dialogHelper.setCardBackground(true);
        dialogHelper.setTitleRes(StringRes.ble_verify);
        securityKeyDialog = dialogHelper.build();

        // The subtitle is the hint text followed by a clickable link that leaves the cached device
        // for a full scan.
        TextView subtitleView = dialogHelper.getDialog().findViewById(IdRes.subtitle);
        subtitleView.setHighlightColor(Color.TRANSPARENT);
        String mainText = getString(StringRes.ble_cached_hint) + " ";
        String linkText = getString(StringRes.ble_cached_choose_other);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(mainText);

        // For a hint of "abc", mainText is "abc " (length 4), so start is 4 and end is 4 plus the
        // link text length; both spans cover exactly the link.
        int  start = spannableStringBuilder.length();
        spannableStringBuilder.append(linkText);
        int end = spannableStringBuilder.length();
        String linkColor = NightModeUtils.isNightMode(requireActivity()) ? "#5C9DFF" : "#006AFF";
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                widget.setSelected(false);
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);  // 设置高亮颜色为透明
                FidoLogger.info(TAG, "onClick other");
                // Pops back to this fragment's entry first, so BleScanFragment is stacked directly
                // on it and not above later fragments.
                getFido2Activity().popBackStackTo(TAG);
                getFido2Activity().showFragment(new BleScanFragment(), "BleScanFragment");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Super is not called, so ClickableSpan applies neither its default link color nor
                // its underline; the ForegroundColorSpan below supplies the color.
                ds.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(linkColor)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        subtitleView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpan.
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());

        listView = dialogHelper.getDialog().findViewById(IdRes.select_dialog_listview);
        COUIToolbar toolbar = dialogHelper.getDialog().findViewById(IdRes.toolbar);
        toolbar.inflateMenu(MenuRes.menu_panel_cancel);
        toolbar.getMenu().findItem(IdRes.cancel).setOnMenuItemClickListener(this::onCancelMenuClick);

        EffectiveAnimationView animationWaitView = dialogHelper.getDialog().findViewById(IdRes.loading_view);
        if (NightModeUtils.isNightMode(requireActivity())) {
            animationWaitView.setAnimation(ImageRes.loading_dark);
        } else {
            animationWaitView.setAnimation(ImageRes.loading);
        }
        // The waiting animation is set up for the current theme but stays hidden here.
        animationWaitView.setVisibility(View.GONE);

        /* More options button */
        dialogHelper.getDialog().findViewById(IdRes.btn_more)
                .setVisibility(sharedViewModel.getTransportVisibility());
        dialogHelper.getDialog().findViewById(IdRes.btn_more).setOnClickListener(view -> onMoreClick(view));
        // Bottom margin of btn_more, smaller on large screens
        View moreButton = dialogHelper.getDialog().findViewById(IdRes.btn_more);
        if (moreButton != null) {
            Configuration configuration = requireActivity().getResources().getConfiguration();
            // 26dp normally, 22dp when UiUtils reports a large screen.
            int bottomMargin = UiUtils.dpToPx(requireActivity(), 26);
            if (UiUtils.isLargeScreen(requireContext(), configuration,  false)) {
                bottomMargin = UiUtils.dpToPx(requireActivity(), 22);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
            layoutParams.bottomMargin = bottomMargin;
        }
        /* Keep the dialog from being dismissed or dragged away */
        dialogHelper.getDialog().setCancelable(false);
        dialogHelper.getDialog().getBehavior().setDraggable(false);

        EffectiveAnimationView animationView = dialogHelper.getDialog().findViewById(IdRes.animationView);
        if (NightModeUtils.isNightMode(requireActivity())) {
            animationView.setAnimation(ImageRes.loading_dark);
        } else {
            animationView.setAnimation(ImageRes.loading);
        }
        animationView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        // Nulling listView makes refreshTargetDeviceView return early if an event arrives after
        // the view is gone.
        listView = null;
        if (securityKeyDialog != null) {
            // Dismissed without animation because the view is being torn down.
            securityKeyDialog.dismissAnimated(false);
            securityKeyDialog = null;
        }
        super.onDestroyView();
    }

    public final boolean onCancelMenuClick(MenuItem menuItem) {
        FidoLogger.info(TAG, "onClick: cancel");
        // Returns true to mark the menu click handled.
        sharedViewModel.release();
        return true;
    }

    public final void onMoreClick(View view) {
        FidoLogger.info(TAG, "onClick: more");
        getFido2Activity().popBackStackTo(TAG);
        // Same exit path as a permission denial: back to this fragment's entry, then to the home
        // fragment.
        getFido2Activity().revertHomeFragment();
    }

    public final void onBleStatusChanged(Fido2ApiClient.Status status) {
        // The status value is not read; any error event falls back to a full scan.
        removeFragment(TAG);
        addFragment(new BleScanFragment(), "BleScanFragment");
    }

    public final void onDeviceQueried(BluetoothDevice bleDevice) {
        FidoLogger.info(TAG, "getBleQueryResultEvent: " + bleDevice);
        if (bleDevice == null) {
            removeFragment(TAG);
            addFragment(new BleScanFragment(), "BleScanFragment");
        } else {
            // The device is stored before the dialog is shown because refreshTargetDeviceView
            // reads it from the view model.
            bleCacheViewModel.setWaiting(true);
            bleCacheViewModel.setDevice(bleDevice);
            showSecurityKeyDialog();
            startBleExecute(bleDevice);
        }
    }

    public final void onPermissionGranted(Boolean isPermissionGranted) {
        FidoLogger.info(TAG, "onPermissionGranted: " + isPermissionGranted);
        // The BLE-enabled flag is set only by startBleExecute, so true means a connection was
        // already started and is retried with the stored device; otherwise the cache query starts
        // over.
        if (isPermissionGranted) {
            if (bleCacheViewModel.isBleEnabled()) {
                startBleExecute(bleCacheViewModel.getDevice());
            } else {
                startBleQueryCache();
            }
        } else {
            getFido2Activity().popBackStackTo(TAG);
            getFido2Activity().revertHomeFragment();
        }
    }

    private void requestPermissions(String[] permission) {
        sharedViewModel.requestPermissions(permission, new BleCachedPermissionCallback(this));
    }

    public final void showConnectFailDialog(Intent data) {
        // Clearing the device makes refreshTargetDeviceView take its no-device branch and clear
        // the summaries.
        bleCacheViewModel.setDevice(null);
        refreshTargetDeviceView();
        BleConnectFailDialogFragment.newInstance(data)
                .show(requireActivity().getSupportFragmentManager(), "BleConnectFailDialogFragment");
    }

    public final void onBleEnabledChanged(Boolean isBleEnabled) {
        if (!isBleEnabled) {
            // BLE became unavailable: the view model's timeout is started with an argument of 1000
            // instead of failing at once.
            bleCacheViewModel.startTimeout(1000);
        } else {
            showLoading();
        }
    }

    public void observeViewModels() {
        // Each event value arrives untyped and is cast to the type its handler expects; a value of
        // another type would throw ClassCastException.
        bleCacheViewModel.getErrorEvent().observe(getViewLifecycleOwner(), value -> onBleStatusChanged((Fido2ApiClient.Status) value));
        bleCacheViewModel.getNamesEvent().observe(getViewLifecycleOwner(), value -> requestPermissions((String[]) value));
        bleCacheViewModel.getDeviceEvent().observe(getViewLifecycleOwner(), value -> onDeviceQueried((BluetoothDevice) value));
        sharedViewModel.getHybridStatusEvent().observe(getViewLifecycleOwner(), value -> onPermissionGranted((Boolean) value));
        bleCacheViewModel.getIntentEvent().observe(getViewLifecycleOwner(), value -> showConnectFailDialog((Intent) value));
        bleCacheViewModel.getUnavailableEvent().observe(getViewLifecycleOwner(), value -> onBleEnabledChanged((Boolean) value));
        // Passes both view models to the base class overload for its own observers.
        observeViewModels(sharedViewModel, bleCacheViewModel);
    }

    private void showSecurityKeyDialog() {
        securityKeyDialog.show();
        // The max-height setting is applied after show().
        securityKeyDialog.getDialog().setIsShowInMaxHeight(true);
        refreshTargetDeviceView();
    }

    public final void refreshTargetDeviceView() {
        // No list means the view is destroyed or not yet built, so there is nothing to update.
        if (listView == null) {
            FidoLogger.error(TAG, "refreshTargetDeviceView: mListView == null");
            return;
        }
        BluetoothDevice bleDevice = bleCacheViewModel.getDevice();
        ChoiceListAdapter adapter = (ChoiceListAdapter) listView.getAdapter();
        if (adapter != null) {
            if (bleDevice != null) {
                // Devices without a readable name are shown by their anonymized address.
                String targetDeviceName = (bleDevice.getName() == null)
                        ? bleDevice.getAnonymizedAddress() : bleDevice.getName();
                adapter.setIconScale(0.7f);
                adapter.addItem(ResourcesCompat.getDrawable(getResources(), DrawableRes.n_ble_icon, requireActivity().getTheme()), targetDeviceName, null);
            } else {
                adapter.setSummaries(null);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public final void startBleExecute(BluetoothDevice bluetoothDevice) {
        FidoLogger.info(TAG, "startBleExecute");
        // Marks BLE as active before connecting, so a later permission grant reconnects instead of
        // querying the cache again.
        bleCacheViewModel.setBleEnabled(true);
        bleCacheViewModel.connectDevice(bluetoothDevice);
    }

    public final void startBleQueryCache() {
        FidoLogger.info(TAG, "startBleQueryCache");
        bleCacheViewModel.startDeviceScan();
    }
}
