/*
 * Keeps a stack of weak references to live activities in the order they were created. After
 * register attaches the lifecycle callbacks to the Application, each created activity is pushed
 * and each destroyed one is removed. Weak references keep the stack from holding an activity in
 * memory. Both mutating methods lock on the tracker, since callbacks and other callers may reach
 * them from different threads.
 */
package routing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityTracker {

    /**
     * Raw Stack of WeakReference<Activity>, with the newest activity on top.
     */
    public final Stack activityStack = new Stack();

    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            recordActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            forgetActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    };

    /**
     * A null application is ignored, and no callbacks are attached.
     */
    public void register(Application application) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * A null instance is skipped, so every pushed entry starts with a live referent.
     */
    public final synchronized void recordActivity(Activity instance) {
        if (instance == null) {
            return;
        }
        activityStack.push(new WeakReference<>(instance));
    }

    // Removes the entry recorded for this activity instance.
    public final synchronized void forgetActivity(Activity instance) {
        if (instance == null) {
            return;
        }
        // Matching uses the activity instance itself. At most one entry is removed.
        int size = activityStack.size();
        // Scanning from the top finds the most recent entry first. Entries whose activity has been
        // collected are passed over and stay in the stack.
        for (int i = size - 1; i >= 0; i--) {
            try {
                WeakReference ref = (WeakReference<Activity>) activityStack.get(i);
                if (ref != null) {
                    Activity activity = (Activity) ref.get();
                    if (activity != null) {
                        if (activity == instance) {
                            activityStack.remove(i);
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

}
