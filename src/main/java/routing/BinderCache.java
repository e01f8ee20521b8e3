/*
 * Keeps a process-wide map from component name to IBinder in a lazily created singleton. register
 * links each binder to death, so an entry is dropped when its remote process dies, while callers
 * look binders up by name with getBinder.
 */
package routing;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.util.FidoLogger;

public class BinderCache {

    public static volatile BinderCache instance;

    public final Map binders;

    public BinderCache() {
        // The synchronized wrapper makes single get, put and remove calls atomic, and compound
        // steps lock on the map itself.
        binders = Collections.synchronizedMap(new HashMap());
    }

    public static BinderCache getInstance() {
        if (instance == null) {
            synchronized (BinderCache.class) {
                if (instance == null) {
                    instance = new BinderCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for a name that was never registered or has been removed.
     */
    public IBinder getBinder(String componentName) {
        return (IBinder) binders.get(componentName);
    }

    public final void unregister(String componentName) {
        binders.remove(componentName);
        FidoLogger.debug("Epona->BinderCache", "unregister cached binder\uFF1A " + componentName);
    }

    public void register(final String componentName, IBinder binder) {
        // Replaces any earlier binder under the same name, and the earlier binder's death link can
        // no longer remove the new entry.
        binders.put(componentName, binder);
        try {
            // On death, the entry is removed only if it still holds this binder. If
            // the binder is already dead, this throws and the entry is removed.
            binder.linkToDeath(() -> unregisterIfCurrent(componentName, binder), 0);
        } catch (RemoteException e) {
            unregisterIfCurrent(componentName, binder);
            FidoLogger.info("Epona->BinderCache", e.toString());
        }
    }

    private void unregisterIfCurrent(String componentName, IBinder binder) {
        synchronized (binders) {
            // Identity comparison, so a newer binder registered under the same name is kept.
            if (binders.get(componentName) == binder) {
                unregister(componentName);
            }
        }
    }
}
