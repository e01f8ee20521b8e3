/*
 * Shows the hybrid QR-code step of a passkey request in an AlertDialog that the fragment builds
 * and owns. onCreate takes the shared Fido2ActivityViewModel and a fragment-scoped
 * SupportedDevicesViewModel. onCreateView builds the dialog, and onViewCreated starts observing
 * and then either starts the hybrid flow or, after a restore, shows the dialog. After that,
 * view-model events drive the screen: a names event requests permissions, a hybrid-names event
 * shows the dialog, bitmap events redraw the code, and a connected event hides this fragment
 * behind QrLoadingFragment. The dialog is dismissed whenever the fragment is hidden or its view
 * destroyed, and rebuilt when it is shown again.
 */
package app.passkey.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import widget.AlertDialogBuilder;

import app.display.NightModeUtils;

import com.garletra.fido2.client.hybrid.qr.QrContents;
import com.garletra.fido2.ui.model.Fido2ActivityViewModel;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;

import ui.dialog.QrConnFailDialogFragment;

import app.passkey.viewmodel.SupportedDevicesViewModel;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import fido.UiUtils;

import app.util.FidoLogger;

public class QrCodeFragment extends BaseFragment {
    /**
     * TAG is also this fragment's tag in the activity. It is compared with getCurrentTag and
     * passed to hideFragment, removeFragment and popBackStackTo.
     */
    private static final String TAG = "QRCodeFragment";
    /**
     * The content view of the current dialog. initDialog replaces it on each rebuild, and
     * refreshQrBitmap draws the code into it.
     */
    public View mContentView;
    public AlertDialog mDialog;
    public AlertDialogBuilder mDialogBuilder;
    public SupportedDevicesViewModel mQrViewModel;
    public Fido2ActivityViewModel mActivityViewModel;

    /**
     * Clearing the field after dismissing tells showDialog that no dialog is built.
     */
    private void dismissDialog() {
        AppCompatDialog dialog = mDialog;
        if (dialog != null) {
            dialog.dismiss();
            mDialog = null;
        }
    }

    private void initDialog() {
        // Any earlier dialog is dismissed first, so a rebuild never leaves an old one open.
        dismissDialog();
        FidoLogger.info(TAG, "initDialog");
        mContentView = getLayoutInflater().inflate(LayoutRes.coui_panel_qrcode_dialog, null);
        setupSubtitle(mContentView);
        // If the view model already holds a bitmap, it goes into the new content view at once.
        // This matters when the dialog is rebuilt after the fragment was hidden.
        refreshQrBitmap();
        mDialogBuilder = new AlertDialogBuilder(requireActivity());
        // Creation options give the create title, and any other request options give the login
        // title.
        if (mActivityViewModel.getClient().getRequestOptions() instanceof PublicKeyCredentialCreationOptions) {
            mDialogBuilder.setDialogTitle(StringRes.passkey_title_create);
        } else {
            mDialogBuilder.setDialogTitle(StringRes.passkey_title_login);
        }
        mDialogBuilder.setView(mContentView);
        // The buttons get null listeners here. showDialog sets the real click handlers on the
        // button views after show.
        mDialogBuilder.setNegativeButton(StringRes.cancel, null);
        if (mActivityViewModel.hasMultipleTransports()) {
            mDialogBuilder.setPositiveButton(StringRes.more_options, null);
        }
        mDialogBuilder.setCancelable(false);
        mDialog = mDialogBuilder.create();
    }

    /**
     * The Intent from the error event is passed to the failure dialog, which is shown on the
     * activity's fragment manager.
     */
    private void showConnFailDialog(Intent rsp) {
        QrConnFailDialogFragment.newInstance(rsp, null, false)
                .show(requireActivity().getSupportFragmentManager(), "QrConnFailDialogFragment");
    }

    /**
     * The callback holds this fragment. On a grant it calls loadQrCode, and on a denial it shows a
     * permission dialog.
     */
    private void requestPermissions(String[] permissions) {
        mActivityViewModel.requestPermissions(permissions, new QrPermissionCallback(this));
    }

    /**
     * A grant reloads the QR code. When access is not granted and this is the activity's current
     * fragment, the request is released. Otherwise the back stack is popped to this tag and the
     * home fragment restored.
     */
    private void handlePermissionResult(Boolean granted) {
        FidoLogger.info(TAG, "onPermissionGranted: " + granted);
        if (granted) {
            loadQrCode();
        } else if (TAG.equals(getFido2Activity().getCurrentTag())) {
            mActivityViewModel.release();
        } else {
            getFido2Activity().popBackStackTo(TAG);
            getFido2Activity().revertHomeFragment();
        }
    }

    /**
     * Only a true value acts. Boolean.TRUE.equals returns false for both false and null, so
     * neither does anything.
     */
    private void handleLoadingState(Boolean visible) {
        FidoLogger.info(TAG, "showLoadingDialog");
        if (Boolean.TRUE.equals(visible)) {
            showLoadingFragment();
        }
    }

    /**
     * onHiddenChanged passes the hidden flag to setHidden. While isHidden() reports true, the
     * dialog stays unshown.
     */
    private void showDialog() {
        if (mQrViewModel.isHidden()) {
            return;
        }
        Dialog dialog = mDialog;
        if (dialog == null) {
            FidoLogger.error(TAG, "showDialog: mDialog == null");
            return;
        }
        // Cancelability and touch-outside cancel are set again on the shown dialog.
        dialog.show();
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialogBuilder.updateViewAfterShown();
        // The listeners are set on the button
        // views after show(), replacing the dialog's own click handling. The positive button
        // exists only with multiple transports, matching initDialog.
        mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(this::onCancelClicked);
        if (mActivityViewModel.hasMultipleTransports()) {
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onMoreOptionsClicked);
        }
        // A second refresh draws any bitmap that arrived after initDialog built the content view.
        refreshQrBitmap();
    }

    /**
     * Any previous hybrid session is closed before a new one starts. This runs on a first view
     * creation, on a hybrid-status grant and from QrPermissionCallback.onGranted.
     */
    public void loadQrCode() {
        mQrViewModel.closeHybrid();
        mQrViewModel.startHybrid();
    }

    /**
     * Builds the subtitle as the create text, a space, then a link. Example: if the create text is
     * 12 characters, the space makes start 13, and a 10-character link gives end 23. Both spans
     * then cover indices 13 to 22.
     */
    public void setupSubtitle(View view) {
        TextView subtitle = view.findViewById(IdRes.subtitle);
        subtitle.setHighlightColor(Color.TRANSPARENT);
        String text = getString(StringRes.passkey_qr_create) + " ";
        String linkText = getString(StringRes.passkey_view_devices);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(text);
        int start = spannable.length();
        spannable.append(linkText);
        int end = spannable.length();
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A link tap asks the view model for the supported devices; its event opens
                // QRSupportListFragment. Selection and highlight are then cleared on the tapped
                // view.
                mQrViewModel.fetchSupportedDevices();
                widget.setSelected(false);
                ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The link colour depends on night mode. SPAN_INCLUSIVE_EXCLUSIVE means text inserted at
        // start would join the span, but text inserted at end would not.
        String linkColor = NightModeUtils.isNightMode(requireActivity()) ? "#5C9DFF" : "#006AFF";
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor(linkColor)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        subtitle.setText(spannable);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        subtitle.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The event only triggers showDialog, which still does nothing while the fragment is hidden.
     */
    public final void handleShowDialog(String[] updatedDeviceNames) {
        FidoLogger.info(TAG, "showDialog");
        showDialog();
    }

    /**
     * refreshQrBitmap reads the latest value from the same LiveData that delivered this bitmap.
     */
    public final void onQrBitmapChanged(Bitmap bitmap) {
        FidoLogger.info(TAG, "refreshQRCodeBitmap");
        refreshQrBitmap();
    }

    public final void showSupportList(String[] supportedDeviceNames) {
        FidoLogger.info(TAG, "addFragment: QRSupportListFragment");
        addFragment(QRSupportListFragment.newInstance(supportedDeviceNames), "QRSupportListFragment");
    }

    /**
     * When this is the activity's current fragment, cancel releases the request. Otherwise the
     * fragment removes itself and the home fragment is restored.
     */
    public final void onCancelClicked(View v) {
        FidoLogger.info(TAG, "onClick: cancel");
        if (TAG.equals(getFido2Activity().getCurrentTag())) {
            mActivityViewModel.release();
        } else {
            removeFragment(TAG);
            getFido2Activity().revertHomeFragment();
        }
    }

    /**
     * When current, the QR screen is only hidden, so onHiddenChanged dismisses its dialog and can
     * rebuild it later, and the selection screen is shown. Otherwise the fragment is removed and
     * the home fragment restored.
     */
    public final void onMoreOptionsClicked(View v) {
        if (TAG.equals(getFido2Activity().getCurrentTag())) {
            hideFragment(TAG);
            getFido2Activity().switchSelectFragment();
        } else {
            removeFragment(TAG);
            getFido2Activity().revertHomeFragment();
        }
    }

    /**
     * The permission outcome comes from the activity view model's hybrid-status event, while the
     * request itself is started by the fragment view model's names event.
     */
    public void observeViewModel() {
        mQrViewModel.getErrorEvent().observe(getViewLifecycleOwner(), value -> showConnFailDialog((Intent) value));
        mQrViewModel.getNamesEvent().observe(getViewLifecycleOwner(), value -> requestPermissions((String[]) value));
        mQrViewModel.getHybridNamesEvent().observe(getViewLifecycleOwner(), value -> handleShowDialog((String[]) value));
        mActivityViewModel.getHybridStatusEvent().observe(getViewLifecycleOwner(), value -> handlePermissionResult((Boolean) value));
        mQrViewModel.getQrBitmapEvent().observe(getViewLifecycleOwner(), value -> onQrBitmapChanged((Bitmap) value));
        mQrViewModel.getConnectedEvent().observe(getViewLifecycleOwner(), value -> handleLoadingState((Boolean) value));
        mQrViewModel.getSupportedDevicesEvent().observe(getViewLifecycleOwner(), value -> showSupportList((String[]) value));
    }

    /**
     * The bitmap is read from the LiveData rather than passed in, so initDialog and showDialog can
     * call this too. With no bitmap yet, it only logs and returns.
     */
    public void refreshQrBitmap() {
        FidoLogger.info(TAG, "refreshQRCodeBitmap");
        Bitmap bitmap = (Bitmap) mQrViewModel.getQrBitmapEvent().getValue();
        if (bitmap == null) {
            FidoLogger.error(TAG, "onQrContentsBitmap: bitmap == null");
            return;
        }
        ImageView qrCodeIcon = null;
        ImageView qrCodeIconLogo = null;
        if (mContentView != null) {
            qrCodeIcon = mContentView.findViewById(IdRes.qrcode_icon);
            qrCodeIconLogo = mContentView.findViewById(IdRes.qrcode_icon_logo);
        }
        if (qrCodeIcon != null) {
            qrCodeIcon.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            qrCodeIconLogo.setVisibility(View.VISIBLE);
        }
        // In night mode the code sits on a dark background drawable with 10dp padding on each
        // side. In day mode the padding is removed.
        if (NightModeUtils.isNightMode(requireActivity())) {
            qrCodeIcon.setBackground(ResourcesCompat.getDrawable(getResources(),
                    DrawableRes.n_qrcode_background, requireActivity().getTheme()));
            int padding = UiUtils.dpToPx(requireActivity(), 10);
            qrCodeIcon.setPadding(padding, padding, padding, padding);
        } else {
            qrCodeIcon.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Hides this fragment under the loading fragment; it stays to show the connect-failure dialog
     * should the tunnel fail. The operation is REG for registration, otherwise SIGN. false selects
     * the Fido2ActivityViewModel path in QrLoadingFragment.
     */
    public void showLoadingFragment() {
        FidoLogger.info(TAG, "showLoadingDialog");
        QrContents.Operation operation;
        if (mActivityViewModel.getClient().getRequestOptions() instanceof PublicKeyCredentialCreationOptions) {
            operation = QrContents.Operation.REG;
        } else {
            operation = QrContents.Operation.SIGN;
        }
        // Hiding triggers onHiddenChanged(true), which dismisses the QR dialog before the loading
        // dialog is added.
        hideFragment(TAG);
        addFragment(QrLoadingFragment.newInstance(operation, false), "QRLoadingFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FidoLogger.info(TAG, "onCreate");
        mActivityViewModel = new ViewModelProvider(requireActivity())
                .get(Fido2ActivityViewModel.class);
        // The QR view model is scoped to this fragment and gets the activity's API client before
        // any observer or loadQrCode uses it.
        mQrViewModel = new ViewModelProvider(this).get(SupportedDevicesViewModel.class);
        mQrViewModel.setClient(mActivityViewModel.getApiClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info(TAG, "onCreateView");
        View v = inflater.inflate(LayoutRes.fido, container, false);
        // The dialog is built here but shown later: when the hybrid-names event fires, or from
        // onViewCreated on a restore.
        initDialog();
        return v;
    }

    @Override
    public void onDestroyView() {
        FidoLogger.info(TAG, "onDestroyView");
        dismissDialog();
        super.onDestroyView();
    }

    /**
     * setHidden runs before showDialog so the check there sees the new state. Becoming visible
     * again rebuilds the dialog rather than reusing a dismissed one.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        FidoLogger.info(TAG, "onHiddenChanged " + hidden);
        mQrViewModel.setHidden(hidden);
        if (hidden) {
            dismissDialog();
        } else {
            initDialog();
            showDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FidoLogger.info(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        FidoLogger.info(TAG, "onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FidoLogger.info(TAG, "onViewCreated");
        observeViewModel();
        // A fresh start loads the QR code. On a restore, the retained view model keeps its state
        // and the dialog is shown directly.
        if (savedInstanceState == null) {
            loadQrCode();
        } else {
            showDialog();
        }
    }
}
