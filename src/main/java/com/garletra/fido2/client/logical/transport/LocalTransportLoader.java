/*
 * Builds the list of local transports named in the app's raw JSON resource.
 * enumerateAndLoadRegisteredDescriptors first reads the resource into mDescriptorClassNames, then
 * creates each named class by reflection through its public one-argument Context constructor,
 * keeping those that load. The returned list is the loader's own mDxList, which the next call
 * clears and refills, so a list returned earlier changes with it.
 */
package com.garletra.fido2.client.logical.transport;

import android.content.Context;
import android.content.res.Resources;

import com.garletra.fido2.utils.Json;
import app.util.FidoLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class LocalTransportLoader {
    /**
     * Resource name without extension, looked up as type raw in the app's own package.
     */
    private final String DX_CONFIG_FILENAME = "asmdescriptors";

    private static final String TAG = LocalTransportLoader.class.getSimpleName();
    private Context mCtxApp = null;

    private String[] mDescriptorClassNames = null;

    private List<AbstractLocalTransport> mDxList;

    public LocalTransportLoader(Context ctx) {
        mCtxApp = ctx;
    }

    /**
     * The JSON read must come first, because the loading step iterates the names it stored.
     * Classes that fail to load are left out, so the list may be shorter than the name array, or
     * empty.
     */
    public List<AbstractLocalTransport> enumerateAndLoadRegisteredDescriptors() {
        if (mDxList != null) {
            mDxList.clear();
        } else {
            mDxList = new ArrayList<AbstractLocalTransport>();
        }
        loadDxClassNamesFromJSON();
        loadRegisteredDescriptors();
        return mDxList;
    }

    /**
     * Keeps the order of the names in the JSON; a null result is logged and skipped, and the
     * method returns true in every case.
     */
    private boolean loadRegisteredDescriptors() {
        for (int i = 0; i < mDescriptorClassNames.length; i++) {
            AbstractLocalTransport authDx = loadDescriptor(mDescriptorClassNames[i], mCtxApp);
            if (authDx != null) {
                mDxList.add(authDx);
            } else {
                FidoLogger.warn(TAG, "Loading of " + mDescriptorClassNames[i] + " class failed.");
            }
        }

        return true;
    }

    private AbstractLocalTransport loadDescriptor(String descriptorClassName, Context appCtx) {
        FidoLogger.debug(TAG, "loadDescriptor(" + descriptorClassName + ")");

        AbstractLocalTransport authDescriptor = null;
        try {
            // asSubclass throws ClassCastException when the named class does not extend
            // AbstractLocalTransport; that, an unknown class name or a missing public (Context)
            // constructor all end in the catch with a null result.
            Class<? extends AbstractLocalTransport> authDxClass =
                    Class.forName(descriptorClassName).asSubclass(AbstractLocalTransport.class);

            Class<?> params[] = new Class<?>[1]; // Describes the constructor parameters
            params[0] = Context.class;
            Constructor<? extends AbstractLocalTransport> cons = authDxClass.getConstructor(params);
            authDescriptor = cons.newInstance(appCtx);

        } catch (Exception e) {
            FidoLogger.error(TAG, "Failed to load Descriptor with class Name: " + descriptorClassName);
            FidoLogger.error(TAG, e.toString());
            e.printStackTrace();
        }

        return authDescriptor;
    }

    /**
     * Loads supported Descriptor class names from DX_CONFIG_FILENAME in JSON format.
     */
    private void loadDxClassNamesFromJSON() {
        String rawJsonConfig = null;

        Resources resources = mCtxApp.getResources();
        // getIdentifier returns 0 when no such raw resource exists, and openRawResource then
        // throws Resources.NotFoundException, which this method does not catch.
        int rId = resources.getIdentifier(DX_CONFIG_FILENAME, "raw", mCtxApp.getPackageName());

        FidoLogger.debug(TAG, "Package name is " + mCtxApp.getPackageName());

        InputStream dxConfigStream = null;
        try {
            rawJsonConfig = readRawTextFile(mCtxApp, rId);

            FidoLogger.debug(TAG, "raw:" + rawJsonConfig);
            LocalTransportClassList classList = Json.fromJson(rawJsonConfig, LocalTransportClassList.class);

            // The JSON must contain a fido2localclass array; clone gives the loader its own copy
            // of it.
            mDescriptorClassNames = classList.getFido2localclass().clone();
            FidoLogger.debug(TAG, "Registered descriptor class names count: " + mDescriptorClassNames.length);
        } finally {
            if (dxConfigStream != null) {
                try {
                    dxConfigStream.close();
                } catch (IOException e) {
                    FidoLogger.warn(TAG, "Could not close fingerprint.properties file");
                }
            }
        }
    }

    /**
     * Reads with the platform default charset and appends a newline after every line, so a file
     * holding "a" and "b" on two lines gives "a\nb\n" and non-empty text always ends with one. A
     * read error returns null.
     */
    private String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line = null;
        StringBuilder stringJSON = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                stringJSON.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                FidoLogger.warn(TAG, "Could not close raw resource stream");
            }
        }
        FidoLogger.debug(TAG, "readRawTextFile: " + stringJSON);
        return stringJSON.toString();
    }
}
