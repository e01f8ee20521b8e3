/*
 * Runs the tablet QR step of the hybrid flow inside a bottom sheet that cannot be cancelled or
 * dragged away. When the dialog is first created it subscribes to the fragment-scoped
 * SupportedDevicesViewModel and the activity-scoped Fido2ActivityViewModel, then restarts the
 * hybrid session; each event is routed to a handler: QR bitmap into the code image, connected into
 * a progress view, errors into a failure dialog, permission names into a request, and a device
 * list into QRSupportListFragment. onStart reapplies the current bitmap and connected state from
 * the LiveData values, so a rebuilt sheet shows the same stage. Cancel and back both dismiss the
 * sheet and release the activity model.
 */
package app.passkey.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.display.NightModeUtils;
import app.util.FidoLogger;

import com.garberex.appcompat.panel.COUIBottomSheetDialog;
import com.garberex.appcompat.panel.COUIBottomSheetDialogFragment;
import com.garberex.appcompat.panel.COUIPanelFragment;
import com.garberex.appcompat.toolbar.COUIToolbar;
import com.garletra.fido2.ui.Fido2Activity;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.ui.fragment.QRCodePadPanelFragment;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.oplus.anim.EffectiveAnimationView;

import fido.PermissionManager;
import fido.UiUtils;

import base.BaseActivity;
import base.FidoActivityUtils;

import app.passkey.viewmodel.SupportedDevicesViewModel;

import resources.DrawableRes;
import resources.IdRes;
import resources.ImageRes;
import resources.MenuRes;
import resources.StringRes;

import ui.dialog.PermissionDialog;
import ui.dialog.QrConnFailDialogFragment;

import java.util.List;

/**
 * qr code fragment specially for pad
 */
public class QrCodePadFragment extends COUIBottomSheetDialogFragment {
    private static final String TAG = "QRCodePadFragment";
    public EffectiveAnimationView animationView;
    public Fido2ActivityViewModel activityModel;
    public SupportedDevicesViewModel qrViewModel;

    /**
     *  construct QrCodePadFragment object
     */
    public QrCodePadFragment() {
        super(16.0f, 0.2f);
    }
    
    /**
     * show fragment by FragmentManager
     * @param fragmentManager fragment manager
     * @param tag  fragment tag
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // A new QRCodePadPanelFragment becomes the main panel on each show call, before the
        // superclass shows the sheet.
        setMainPanelFragment(new QRCodePadPanelFragment());
        super.show(fragmentManager, tag);
    }

    @Override
    public void setMainPanelFragment(COUIPanelFragment couiPanelFragment) {
        super.setMainPanelFragment(couiPanelFragment);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No.1: 设置样式, 可选
        setCancelable(false);
        // With setCancelable(false) above, back presses and outside taps do not dismiss the sheet;
        // the cancel, back and more handlers close it through dismiss(false).
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        FidoLogger.info(TAG, "onCreate");
        // init shared view model
        activityModel = new ViewModelProvider(requireActivity()).get(Fido2ActivityViewModel.class);
        qrViewModel = new ViewModelProvider(this).get(SupportedDevicesViewModel.class);
        // The client is handed over here in onCreate, which runs before onCreateDialog starts the
        // hybrid flow.
        qrViewModel.setClient(activityModel.getApiClient());
    }

    @Override
    public void onStart() {
        FidoLogger.info(TAG, "onStart");
        // No.2: 获取BottomSheetDialog实例,可以获取组件对象,也可以设置属性
        COUIBottomSheetDialog dialog = getBottomSheetDialog();
        // Only day mode swaps in the card-style panel background; night mode keeps the sheet's
        // default.
        if (!NightModeUtils.isNightMode(requireActivity())) {
            dialog.setPanelBackground(androidx.core.content.res.ResourcesCompat.getDrawable(requireContext().getResources(), DrawableRes.coui_window_bg_with_card, requireContext().getTheme()));
        }
        dialog.setCancelable(false);
        dialog.getBehavior().setDraggable(false);
        dialog.setIsShowInMaxHeight(false);
        // Both calls read current LiveData values, so a sheet rebuilt after the events already
        // fired shows the QR code or the progress view again; each returns early while its value
        // is missing or not TRUE.
        showQrContentsBitmap();
        showLoadingDialog();
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        FidoLogger.info(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FidoLogger.info(TAG, "onDestroyView");
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Observers are registered with this fragment as owner; LiveData hands each one the latest
        // value once the fragment is started.
        initViewObserver();
        // The flow starts only on a fresh creation; after a state restore it is not restarted
        // here.
        if (savedInstanceState == null) {
            startQrFlow();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * get connected event result
     *
     * @return isConnected true : isConnected  false : disConnected
     */
    public boolean isConnected() {
        // Null and FALSE both count as not connected.
        if (Boolean.TRUE.equals(qrViewModel.getConnectedEvent().getValue())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *  start qr flow
     */
    public void startQrFlow() {
        // Closing before starting means every call, including the ones after a permission grant,
        // begins from a closed state.
        qrViewModel.closeHybrid();
        qrViewModel.startHybrid();
    }

    public void initViewCommon(View view) {
        FidoLogger.info(TAG, "initViewCommon");
        TextView subtitle = view.findViewById(IdRes.subtitle);
        subtitle.setHighlightColor(Color.TRANSPARENT);
        // The intro text ends with two line breaks so the link text sits on its own line below it.
        String text = getString(StringRes.passkey_intro_qr) + "\n\n";
        String viewDevicesString = getString(StringRes.passkey_view_devices);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        //first span
        builder.append(text);
        //second span, view devices
        int spanStartIndex = builder.length();
        // The span range covers only the link text: with an intro of length 10, text has length
        // 12, so the link starts at 12 and ends at 12 plus the link's own length.
        builder.append(viewDevicesString);
        int spanEndIndex = builder.length();
        // A tap shows the search animation and asks the view model for supported devices; the
        // answer comes back through getSupportedDevicesEvent to onSupportedDevices, which hides
        // the animation again.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Clearing selection and highlight keeps the tapped span from staying tinted after
                // the click.
                widget.setSelected(false);
                TextView currentTextView = (TextView)widget;
                currentTextView.setHighlightColor(Color.TRANSPARENT);
                // play animation and search the local supported device
                animationView.setVisibility(View.VISIBLE);
                qrViewModel.fetchSupportedDevices();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Dropping the underline leaves the colour span below as the only link styling.
                ds.setUnderlineText(false);
            }
        };

        builder.setSpan(clickableSpan, spanStartIndex, spanEndIndex, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        //highlight color for view devices
        String highColor = NightModeUtils.isNightMode(requireActivity()) ? "#5C9DFF" : "#006AFF";
        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor(highColor));  // hightlight color
        builder.setSpan(highlightSpan, spanStartIndex, spanEndIndex, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        subtitle.setText(builder);
        // LinkMovementMethod routes touches on the TextView to the ClickableSpan; without it the
        // span never receives clicks.
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());
        COUIToolbar toolBar = view.findViewById(IdRes.toolbar);

        // Creation options give the create title; any other request options give the login title.
        if (activityModel.getClient().getRequestOptions() instanceof PublicKeyCredentialCreationOptions) {
            toolBar.setTitle(StringRes.passkey_title_create);
        } else {
            toolBar.setTitle(StringRes.passkey_title_login);
        }
        TextView titleView = toolBar.getTitleView();
        UiUtils.enableMarquee(requireActivity(), titleView, -1);
        toolBar.inflateMenu(MenuRes.menu_panel_cancel);
        toolBar.setIsTitleCenterStyle(true);
        // Starts bound to onCancelClick; showLoadingDialog later rebinds this same item to
        // onBackClick, which does the same dismiss and release.
        toolBar.getMenu().findItem(IdRes.cancel).setOnMenuItemClickListener(this::onCancelClick);

        // This field is assigned only here, and the span click and onSupportedDevices both use it,
        // so this method must run before either.
        animationView = view.findViewById(IdRes.loading_view);
        if (NightModeUtils.isNightMode(requireContext())) {
            animationView.setAnimation(ImageRes.loading_dark);
        } else {
            animationView.setAnimation(ImageRes.loading);
        }
        // The search animation stays invisible until the span is tapped, and the progress layout
        // stays gone until showLoadingDialog reveals it on connection.
        animationView.setVisibility(View.INVISIBLE);
        view.findViewById(IdRes.progress_layout).setVisibility(View.GONE);
        // Visibility of the more button comes straight from the activity model.
        view.findViewById(IdRes.btn_more).setVisibility(activityModel.getTransportVisibility());
        view.findViewById(IdRes.btn_more).setOnClickListener(v -> onMoreClick(v));
    }

    public final boolean onCancelClick(MenuItem item) {
        FidoLogger.info(TAG, "onClick: cancel");
        dismissBottomSheetDialogFragment();
        // The sheet is dismissed before the shared activity model is released.
        activityModel.release();
        return true;
    }

    public final void onMoreClick(View v) {
        Fido2Activity activity = FidoActivityUtils.getFido2Activity(this);
        if (activity != null) {
            // From "QRCodeFragment" the more button returns to the select screen, otherwise to
            // home; with no Fido2Activity nothing happens and the sheet stays open.
            if ("QRCodeFragment".equals(activity.getCurrentTag())) {
                // back to select fragment
                dismissBottomSheetDialogFragment();
                activity.switchSelectFragment();
            } else {
                // back to home fragment
                dismissBottomSheetDialogFragment();
                activity.revertHomeFragment();
            }
        }
    }

    // error dialog
    public final void onErrorEvent(Intent intent) {
        // The failure dialog gets the error intent and is shown on the activity's fragment
        // manager.
        QrConnFailDialogFragment.newInstance(intent, null, false)
                .show(requireActivity().getSupportFragmentManager(), "QrConnFailDialogFragment");
    }

    /**
     * Fed by the activity model's hybrid status event: true restarts the QR flow, false pops back
     * to "QRCodeFragment" and then reverts to home.
     */
    public final void onPermissionGranted(Boolean ok) {                     
        FidoLogger.info(TAG, "onPermissionGranted: " + ok);       
        if (ok) {                                                   
            startQrFlow();                                          
        } else {
            // back to QRFragment                                   
            Fido2Activity activity = FidoActivityUtils.getFido2Activity(this);                          
            if (activity != null) {                                 
                activity.popBackStackTo("QRCodeFragment"); 
                activity.revertHomeFragment();
            }
        }
    }

    public final void onNamesEvent(String[] names) {
        // On grant the flow is restarted from a closed state; on denial a PermissionDialog lists
        // the denied names.
        activityModel.requestPermissions(names, new PermissionManager.PermissionCallback() {
            
            @Override
            public void onGranted() {
                FidoLogger.info(TAG, "onPermissionGranted");
                startQrFlow();
            }

            @Override
            public void onDenied(List<String> denied) {
                FidoLogger.info(TAG, "onPermissionDenied");
                PermissionDialog dialog = PermissionDialog.newInstance(denied.toArray(new String[0]), Boolean.FALSE, 0);
                dialog.show(requireActivity().getSupportFragmentManager(), "PermissionDialogFragment");
            }
        });
    }

    /**
     * showQrContentsBitmap reads the event's current value, which is the bitmap just delivered
     * here.
     */
    public final void onQrContentsBitmap(Bitmap bitmap) {
        FidoLogger.info(TAG, "showQrContentsBitmap");
        showQrContentsBitmap();
    }

    // show loading dialog
    public final void onConnected(Boolean connected) {
        FidoLogger.info(TAG, "showLoadingDialog");
        // Only TRUE switches to the progress view; false or null leaves the QR content as it is.
        if (Boolean.TRUE.equals(connected)) {
            //show loading dialog
            showLoadingDialog();
        }
    }

    public final void onSupportedDevices(String[] supportedNames) {
        // jump into QRSupportlistFragment
        FidoLogger.info(TAG, "addFragment: QRSupportListFragment");
        // Hides the search animation that the span click made visible.
        animationView.setVisibility(View.INVISIBLE);
        QRSupportListFragment qrFragment = QRSupportListFragment.newInstance(supportedNames);
        BaseActivity activity = FidoActivityUtils.getFido2Activity(this);
        // Without a Fido2Activity the device list is dropped and no fragment is added.
        if (activity != null) {
            activity.addFragment(qrFragment, "QRSupportListFragment");
        }
    }

    public final boolean onBackClick(MenuItem item) {
        FidoLogger.info(TAG, "onClick: back");
        dismissBottomSheetDialogFragment();
        activityModel.release();
        return true;
    }

    public final void onCancelButtonClick(View v) {
        dismissBottomSheetDialogFragment();
        activityModel.release();
    }

    public void initViewObserver() {
        // error
        qrViewModel.getErrorEvent().observe(this, result -> onErrorEvent((Intent) result));
        // permission name
        qrViewModel.getNamesEvent().observe(this, result -> onNamesEvent((String[]) result));
        // bluetooth permission
        activityModel.getHybridStatusEvent().observe(this, result -> onPermissionGranted((Boolean) result));
        // bitmap for qr
        qrViewModel.getQrBitmapEvent().observe(this, result -> onQrContentsBitmap((Bitmap) result));
        // connected
        qrViewModel.getConnectedEvent().observe(this, result -> onConnected((Boolean) result));
        // supported devices
        qrViewModel.getSupportedDevicesEvent().observe(this, result -> onSupportedDevices((String[]) result));
    }

    public void dismissBottomSheetDialogFragment() {
        dismiss(false);
    }

    public void showLoadingDialog() {
        // Returns while the connected event is not TRUE, so onStart can call this on every start
        // without switching early.
        if (!isConnected()) {
            return;
        }
        FidoLogger.info(TAG, "showLoadingDialog");
        AppCompatDialog dialog = getBottomSheetDialog();
        if (dialog != null) {
            // The QR content is hidden and the progress layout shown in its place.
            dialog.findViewById(IdRes.rl_content).setVisibility(View.GONE);
            dialog.findViewById(IdRes.progress_layout).setVisibility(View.VISIBLE);
            EffectiveAnimationView animationView = dialog.findViewById(IdRes.progress);
            if (animationView != null) {
                if (NightModeUtils.isNightMode(requireActivity())) {
                    animationView.setAnimation(ImageRes.loading_dark);
                } else {
                    animationView.setAnimation(ImageRes.loading);
                }
            }
            // This local animationView is the progress view found in the dialog, not the field set
            // in initViewCommon.
            animationView.playAnimation();
            // set back
            COUIToolbar toolBar = dialog.findViewById(IdRes.toolbar);
            // From here the toolbar item goes to onBackClick, and the small-screen cancel button
            // to onCancelButtonClick; both dismiss and release.
            toolBar.getMenu().findItem(IdRes.cancel).setOnMenuItemClickListener(this::onBackClick);
            // set cancel for small screen devices
            TextView cancelButton = dialog.findViewById(IdRes.btn_cancel);
            cancelButton.setOnClickListener(v -> onCancelButtonClick(v));
        }
    }

    public void showQrContentsBitmap() {
        FidoLogger.info(TAG, "showQrContentsBitmap");
        // Reading the current value lets onStart call this before any event arrives; with no
        // bitmap yet it logs an error and leaves the image alone.
        Bitmap bitmap = (Bitmap) qrViewModel.getQrBitmapEvent().getValue();
        if (bitmap == null) {
            FidoLogger.error(TAG, "onQrContentsBitmap: bitmap == null");
            return;
        }
        AppCompatDialog dialog = getBottomSheetDialog();
        if (dialog != null) {
            ImageView icon = dialog.findViewById(IdRes.qrcode_icon);
            ImageView iconLogo = dialog.findViewById(IdRes.qrcode_icon_logo);
            icon.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            icon.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), DrawableRes.n_qrcode_background_pad, requireActivity().getTheme()));
            // The code background and logo appear only once a bitmap has been set.
            iconLogo.setVisibility(View.VISIBLE);
        }
    }
}
