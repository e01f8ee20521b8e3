/*
 * Keeps one process-wide map from string keys to arbitrary objects, reached only through
 * getInstance, which creates it on the first call; each get, put and remove logs its key at debug
 * level.
 */
package com.garletra.fido2.param.authenticator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.util.FidoLogger;

public class AuthenticatorCache {
    private static final String TAG = "AuthenticatorCache";

    static private AuthenticatorCache cache;

    private Map<String, Object> objects;


    private AuthenticatorCache() {
        // The synchronized wrapper makes each single map call atomic across threads, but a get
        // followed by a put is not atomic as a pair.
        this.objects = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    static public synchronized AuthenticatorCache getInstance() {
        if (cache == null) {
            cache = new AuthenticatorCache();
        }
        return cache;
    }

    public void clearObjects() {
        this.objects.clear();
    }

    public Object getObject(String key) {
        FidoLogger.debug(TAG, "get:" + key);
        return this.objects.get(key);
    }
    public void putObject(String key, Object object) {
        FidoLogger.debug(TAG, "put:" + key);
        this.objects.put(key, object);
    }
    public void removeObject(String key) {
        FidoLogger.debug(TAG, "remove:" + key);
        this.objects.remove(key);
    }
}
