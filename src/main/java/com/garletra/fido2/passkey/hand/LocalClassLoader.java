/*
 * Resolves implementation classes by logical name from a JSON list in the raw resource named
 * asmdescriptors, then creates them by reflection. The constructor reads and parses that list once
 * into LocalClassList. instanceClass then finds the array whose field name equals the requested
 * name, takes its first class name, and calls that class's Context constructor. Any failure along
 * that path yields null instead of an exception.
 */
package com.garletra.fido2.passkey.hand;

import android.content.Context;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import app.util.FidoLogger;
import app.util.JsonHelper;

public class LocalClassLoader {

    private static final String TAG = "LocalClassLoader";

    /**
     * Each constant equals a field name in LocalClassList, which is how instanceClass maps it to a
     * class array through reflection.
     */
    public static final String LOCAL_NAME_TRANSPORT = "fido2localclass";
    public static final String LOCAL_NAME_PASSKEY = "fido2PasskeyClass";
    public static final String LOCAL_NAME_KEYSTORE = "fido2KeystoreClass";
    public static final String LOCAL_NAME_HYBRID = "fido2HybridClass";

    private final Context mContext;
    private final LocalClassList mClassList;

    /**
     * Kept from code shrinking so its public field names stay identical to the JSON keys and to
     * the names instanceClass passes to getField.
     */
    @Keep
    public static class LocalClassList {
        public String[] fido2localclass;
        public String[] fido2PasskeyClass;
        public String[] fido2KeystoreClass;
        public String[] fido2HybridClass;

        private LocalClassList() {
        }
    }

    public LocalClassLoader(Context context) {
        // The application context is stored rather than the caller's, so this loader does not hold
        // on to an activity.
        this.mContext = context.getApplicationContext();
        this.mClassList = loadClassNamesFromRaw();
    }

    /**
     * 从raw/asmdescriptors 加载类名信息
     */
    private LocalClassList loadClassNamesFromRaw() {

        int resId = mContext.getResources().getIdentifier("asmdescriptors", "raw", mContext.getPackageName());
        FidoLogger.info(TAG, "Package name is " + mContext.getPackageName());
        String classListJson = readRawTextFile(mContext, resId);
        return (LocalClassList) JsonHelper.fromJson(classListJson, LocalClassList.class);
    }

    /**
     * Returns the whole resource as text with a newline appended after every line, so lines "a"
     * and "b" give "a", newline, "b", newline. It returns null if a read fails. The finally block
     * closes the reader, which also closes the raw stream beneath it.
     */
    private String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // 关闭文件流
                buffreader.close();
            } catch (IOException ignored) {
            }
        }

        FidoLogger.debug(TAG, "readRawTextFile: " + text);
        return text.toString();
    }

    /**
     * Returns null when the list failed to load, when localName names no public field, or when the
     * array is null or empty. It also returns null when loading, type-checking or constructing the
     * class throws, since every exception is caught. Only the first class name is used. The class
     * must be a subtype of returnType with a public constructor taking a Context; that constructor
     * receives the passed context, not the stored one.
     */
    public <T> T instanceClass(String localName, Class<T> returnType, Context context) {
        FidoLogger.info(TAG, "instanceClass localName=" + localName);
        if (mClassList == null) {
            FidoLogger.error(TAG, "instanceClass error by mClassList is null");
            return null;
        }
        try {
            Field field = mClassList.getClass().getField(localName);
            String[] classArray = (String[]) field.get(mClassList);
            if (classArray == null || classArray.length == 0) {
                FidoLogger.error(TAG, "instanceClass error by classArray is null");
                return null;
            }
            FidoLogger.info(TAG, "instanceClass(" + classArray[0] + ")");
            return Class.forName(classArray[0])
                    .asSubclass(returnType)
                    .getConstructor(Context.class)
                    .newInstance(context);
        } catch (Exception ignored) {
        }
        return null;
    }

}
