/*
 * Stand-in for the vendor UI library's entrance animations: the view fades in while it rises a
 * little into place.
 */
package anim;

import android.view.View;

public final class EntranceAnimations {

    private EntranceAnimations() {
    }

    public static void animateButton(View view) {
        enter(view, 300, 150);
    }

    public static void animateLayout(View view) {
        enter(view, 400, 0);
    }

    private static void enter(View view, long duration, long delay) {
        float rise = 24 * view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        view.setTranslationY(rise);
        view.animate().alpha(1f).translationY(0f).setDuration(duration).setStartDelay(delay).start();
    }
}
