/*
 * Stand-in for the vendor UI library's loading dialog builder: a titled AlertDialog whose view
 * holds the loading animation @id/progress. build() shows it, so its views can be looked up; the
 * caller starts the animation.
 */
package widget;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.oplus.anim.EffectiveAnimationView;

import resources.IdRes;
import resources.ImageRes;
import resources.LayoutRes;

public class LoadingDialogBuilder {

    private final Context context;

    private final String title;

    public LoadingDialogBuilder(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public AlertDialog build() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(LayoutRes.coui_panel_qrcode_dialog_loading)
                .create();
        dialog.show();
        ((EffectiveAnimationView) dialog.findViewById(IdRes.progress)).setAnimation(ImageRes.loading);
        return dialog;
    }
}
