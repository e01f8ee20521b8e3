/*
 * Lazily builds one process-wide registry that maps string keys to IBinder objects, with a second
 * concurrent map for services. getBinder looks up a key and returns null when it is absent.
 */
package app.ipc.epona;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EponaBinderRegistry implements com.oplus.epona.a_2 {
    public static volatile EponaBinderRegistry instance;
    public final Map binderMap = new ConcurrentHashMap<>();

    public final Map serviceMap = new ConcurrentHashMap<>();

    public static EponaBinderRegistry getInstance() {
        // Double-checked locking on the volatile field gives one instance even when first calls
        // race.
        if (instance == null) {
            synchronized (EponaBinderRegistry.class) {
                if (instance == null) {
                    instance = new EponaBinderRegistry();
                }
            }
        }
        return instance;
    }

    @Override
    public String a() {
        return "oplus_epona";
    }

    public IBinder getBinder(String key) {
        // ConcurrentHashMap rejects null keys, so a null key throws instead of returning null.
        return (IBinder) binderMap.get(key);
    }
}
