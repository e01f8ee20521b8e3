/*
 * Wraps one SharedPreferences file, encrypted or plain, with typed reads and writes that never
 * throw. Each method catches any Throwable, logs it and answers with the caller's default or
 * false. Writes go through commit, so they finish before returning and report whether the store
 * accepted them.
 */
package com.calnotec

import android.content.Context
import android.content.SharedPreferences

import app.util.FidoLogger

class PrefStore(val prefs: SharedPreferences, val encrypted: Boolean, val fileName: String) {

    fun <T:Any?> get(key: String, default: T): T{
        return try {
            // The default's runtime type picks the getter; a null default or an unlisted type such
            // as Double skips the file and returns the default. A stored value of another type
            // makes the plain getter throw ClassCastException, so get("n", 0) on a saved String
            // also yields 0.
            when(default) {
                is String -> prefs.getString(key, default)
                is Int -> prefs.getInt(key, default)
                is Boolean -> prefs.getBoolean(key, default)
                is Float -> prefs.getFloat(key, default)
                is Long -> prefs.getLong(key, default)
                else -> default
            } as T
        } catch (t: Throwable) {
            FidoLogger.error("AcSpUtils","get error: $t")
            default
        }
    }

    fun remove(key: String?): Boolean{
        return try {
            val editor = prefs.edit()
            editor.remove(key)
            editor.commit()
        } catch (t: Throwable){
            FidoLogger.error("AcSpUtils","remove error: $t")
            false
        }
    }

    fun clear(context: Context?): Boolean{
        try {
            val editor = prefs.edit()
            editor.clear()
            return editor.commit()
        } catch (t: Throwable){
            FidoLogger.error("AcSpUtils","clear error: $t")
            // The retry needs both the encrypted flag and a Context; a plain store, or a null
            // Context, reports false.
            if (encrypted && context != null) {
                // Fall back to clearing the file as plain preferences
                return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear()
                        .commit()
            }
            return false
        }
    }

    fun put(key: String?, value: Any): Boolean{
        return try {
            val editor = prefs.edit()
            // Values of other types are saved as their toString text: a Double 1.5 becomes the
            // String "1.5", which get can read back only with a String default.
            when(value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Long -> editor.putLong(key, value)
                else -> editor.putString(key, value.toString())
            }
            editor.commit()
        } catch (t: Throwable){
            FidoLogger.error("AcSpUtils","put error: $t")
            false
        }
    }

}
