/*
 * Fetches a string for a context through the ContextHelper singleton, but refuses the main thread:
 * there it logs and returns null instead.
 */
package sdk.util;

import android.content.Context;
import android.os.Looper;

import helper.ContextHelper;
import logging.ErrorLogger;

public abstract class ContextUtils {
    public static String fetchFromBackground(final Context context) {

        if(Looper.myLooper()== Looper.getMainLooper()){
            ErrorLogger.log("cannot run on main thread");
            return null;
        }
            return ContextHelper.getInstance().fetch(context);
        }

}
