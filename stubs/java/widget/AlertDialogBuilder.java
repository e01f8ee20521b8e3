/*
 * Stand-in for the vendor UI library's alert dialog builder (also seen as alert./app.dialog.
 * AlertDialogBuilder, app.choice.DialogBuilder and the minified c2.b_2), over AndroidX's
 * AlertDialog.Builder. The single-edit style brings its input layout, as the vendor one does.
 */
package widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import resources.LayoutRes;
import resources.StyleRes;

public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
        if (themeResId == StyleRes.COUIAlertDialog_SingleEdit) {
            setView(LayoutRes.coui_single_edit_bottom_alert_dialog_layout);
        }
    }

    public AlertDialogBuilder setTitleRes(int titleId) {
        setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder setDialogTitle(int titleId) {
        setTitle(titleId);
        return this;
    }

    /** Title of the single-edit dialog. */
    public AlertDialogBuilder X(int titleId) {
        setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder setListTitle(int titleId) {
        setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    /** The flag marks the vendor's emphasised button; AndroidX has no such style. */
    public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener, boolean emphasised) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    /** No blur behind AndroidX dialogs: nothing to change. */
    public AlertDialogBuilder setBlurBackground(boolean blur) {
        return this;
    }

    /** With false, the back key does not close the dialog. */
    public AlertDialogBuilder setBackCancelable(boolean cancelable) {
        setOnKeyListener(cancelable ? null : (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        return this;
    }

    public AlertDialog showDialog(Object unused) {
        return show();
    }

    /** The vendor builder re-lays its buttons after show; AndroidX lays them out itself. */
    public void updateViewAfterShown() {
    }

    public void updateAfterShow() {
        updateViewAfterShown();
    }
}
