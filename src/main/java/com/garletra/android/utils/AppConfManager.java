/*
 * Looks up string settings by name, first in a Java properties file and then in an in-memory
 * fallback map. The file is reopened and parsed on every get call, so edits show up on the next
 * lookup.
 */
package com.garletra.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import app.util.FidoLogger;

public class AppConfManager {

    private static final String logTag = AppConfManager.class.getSimpleName();
    private HashMap<String,String> fallbackValues = null;
    private File configFile = null;
    public AppConfManager(HashMap<String,String> fallback, File configFile) {
        this.configFile = configFile;
        this.fallbackValues = fallback;
    }
    public AppConfManager(HashMap<String,String> fallback, String configFileName) {
        // A null name means no file, so get consults only the fallback map.
        this.configFile = (configFileName != null) ? new File(configFileName) : null;
        this.fallbackValues = fallback;
    }
    public String get(String propertyName) {
        String result = null;
        if(this.configFile != null) {
            Properties prop;
            FileInputStream fis = null;
            try {
                prop = new Properties();
                fis = new FileInputStream(this.configFile);
                prop.load(fis);
                result = prop.getProperty(propertyName);
            } catch (FileNotFoundException e) {
                FidoLogger.errorWithCause(logTag, "", e);
            } catch (IOException e) {
                FidoLogger.errorWithCause(logTag, "", e);
            } finally {
                try {
                    if(fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    FidoLogger.errorWithCause(logTag, "", e);
                }
            }
        }
        // The fallback is used only when the file gave no value, and with a null map the result
        // stays null.
        if(result == null && this.fallbackValues != null) {
            result = this.fallbackValues.get(propertyName);
        }
        return result;
    }
}
