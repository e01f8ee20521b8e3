/*
 * Tracks activities as weak references, newest first, so finishAll can close every one still
 * running without keeping any of them from being garbage collected.
 */
package app.fido2;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
    public static ActivityStack instance = null;
    public List activities = new LinkedList();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void finishAll() {
        Activity activity;
        for (Iterator iterator = activities.iterator(); iterator.hasNext(); ) {
            WeakReference reference = (WeakReference) iterator.next();
            if (reference != null) {
                activity = (Activity) reference.get();
                // Cleared references and activities already finishing or destroyed are skipped;
                // entries stay in the list, so callers still need remove().
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.finish();
                }
            }
        }

    }

    public void push(Activity activity) {
        activities.add(0, new WeakReference(activity));
    }

    public void remove(Activity activity) {
        Iterator iterator = activities.iterator();
        while (iterator.hasNext()) {
            WeakReference reference = (WeakReference) iterator.next();
            // Identity comparison; only the first match is removed, so an activity pushed twice
            // needs two calls.
            if (reference != null && activity == (Activity) reference.get()) {
                iterator.remove();
                break;
            }
        }
    }
}
