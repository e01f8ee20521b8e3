/*
 * Stores and reads string values in named preference files for callers that reach this provider
 * through ContentProvider.call. "SAVE" writes one key, "LOAD" reads one key, and "CLEAR_CACHE"
 * removes one key or the whole file. The file name comes in as the call argument, and the key, the
 * value and the encryption flag come in the extras. Each request takes the read lock or the write
 * lock, so a LOAD never overlaps a SAVE or a clear in this provider instance. Results go back in a
 * Bundle under EXTRA_RESULT. The query, insert, update, delete and getType methods do no work.
 */
package com.platform.usercenter.account.ams.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

import androidx.annotation.Keep

import com.calnotec.PrefStore
import com.calnotec.SpManager
import app.util.FidoLogger

import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write

import w7.AcSdkHelper

/**
 * Keep stops shrinkers from removing or renaming the class, which the framework creates by its
 * class name.
 */
@Keep
class AcAccountSdkInitProvider : ContentProvider() {

    companion object {
        private const val TAG = "AcAccountSdkInitProvider"
        /**
         * When true, the request uses the file from SpManager.getEncryptedSp instead of
         * SpManager.getSp; when absent, it counts as false.
         */
        const val EXTRA_SP_MUST_ENCRYPTED = "EXTRA_SP_MUST_ENCRYPTED"
        /**
         * The result is a Boolean for SAVE and CLEAR_CACHE and a String for LOAD.
         */
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val EXTRA_SP_KEY = "EXTRA_SP_KEY"
        const val EXTRA_SP_VALUE = "EXTRA_SP_VALUE"
    }

    /**
     * There is one lock per provider instance, so it only orders calls that reach this instance.
     */
    private val lock by lazy {
        ReentrantReadWriteLock()
    }

    override fun call(method: String, fileName: String?, extras: Bundle?): Bundle? {
        FidoLogger.info(TAG, "call method: $method, fileName: $fileName")
        // A null or empty file name returns null before any lock is taken, for every method name.
        if (fileName.isNullOrEmpty()) return null
        var result: Bundle? = null
        when (method) {
            "CLEAR_CACHE" -> {
                // A clear takes the write lock, so no LOAD can read a file while it is half
                // cleared.
                lock.write {
                    result = clearCache(fileName, extras)
                }
            }
            "LOAD" -> {
                lock.read {
                    result = loadFromFile(fileName, extras)
                }
            }

            "SAVE" -> {
                lock.write {
                    result = saveToFile(fileName, extras)
                }
            }
            else -> {
                // Method names other than the three above go to the base ContentProvider.call.
                result = super.call(method, fileName, extras)
            }
        }
        return result
    }

    /**
     * Each rejected input (null extras, empty key, empty value) answers false rather than null.
     * Because an empty value is refused, an empty string is never stored, which fits LOAD treating
     * an empty value as missing.
     */
    private fun saveToFile(fileName: String, extras: Bundle?): Bundle {
        val bundle = Bundle()
        if (null == extras) {
            bundle.putBoolean(EXTRA_RESULT, false)
            FidoLogger.error(TAG, "saveToFile $fileName error! extras is null.")
            return bundle
        }
        var ret = false
        val key = extras.getString(EXTRA_SP_KEY)
        if (key.isNullOrEmpty()) {
            bundle.putBoolean(EXTRA_RESULT, false)
            FidoLogger.error(TAG, "saveToFile $fileName error! sp key is null.")
            return bundle
        }
        val value = extras.getString(EXTRA_SP_VALUE)
        if (value.isNullOrEmpty()) {
            bundle.putBoolean(EXTRA_RESULT, false)
            FidoLogger.error(TAG, "saveToFile $fileName error! sp value is null.")
            return bundle
        }
        // context!! throws if the provider has no context attached yet.
        val sp = if (extras.getBoolean(EXTRA_SP_MUST_ENCRYPTED, false)) SpManager.getEncryptedSp(fileName, context!!)
        else SpManager.getSp(fileName, this.context!!)
        // If SpManager returns no store, ret stays false and the caller gets false.
        sp?.let {
            ret = sp.put(key, value)
        }
        FidoLogger.info(TAG, "write file $fileName $ret")
        bundle.putBoolean(EXTRA_RESULT, ret)
        return bundle
    }

    /**
     * Return null means load failed.
     */
    private fun loadFromFile(fileName: String, extras: Bundle?): Bundle? {
        if (null == extras) {
            FidoLogger.error(TAG, "loadFromFile $fileName error! extras is null.")
            return null
        }
        val key = extras.getString(EXTRA_SP_KEY)
        if (key.isNullOrEmpty()) {
            FidoLogger.error(TAG, "loadFromFile $fileName error! sp key is null.")
            return null
        }

        val mustEncrypted = extras.getBoolean(EXTRA_SP_MUST_ENCRYPTED, false)
        val ctx = context!!

        val sp = if (mustEncrypted) SpManager.getEncryptedSp(fileName, ctx)
        else SpManager.getSp(fileName, ctx)

        // The default is an empty string, so a missing key, an empty stored value and a null store
        // all end in a null return.
        val value = sp?.get(key, "")

        val isNull = value.isNullOrEmpty()
        FidoLogger.info(TAG, "loadFromFile $fileName finish, value is null? $isNull")
        if (isNull) return null
        return Bundle().apply { putString(EXTRA_RESULT, value) }
    }

    /**
     * When the key extra is absent, the whole file is cleared. When the extras are null, this also
     * means the unencrypted file is chosen and cleared.
     */
    private fun clearCache(fileName: String, extras: Bundle?): Bundle {
        val bundle = Bundle()
        val ctx = context
        if (ctx == null) {
            FidoLogger.error(TAG, "clearCache error! context is null")
            bundle.putBoolean(EXTRA_RESULT, false)
            return bundle
        }
        try {
            val sp = if (extras?.getBoolean(EXTRA_SP_MUST_ENCRYPTED, false) == true) SpManager.getEncryptedSp(fileName, ctx)
            else SpManager.getSp(fileName, ctx)
            val key = extras?.getString(EXTRA_SP_KEY)
            val ret = sp?.let {
                if (key != null) sp.remove(key) else it.clear(ctx)
            } ?: false
            FidoLogger.info(TAG, "clearCache file $fileName $ret")
            bundle.putBoolean(EXTRA_RESULT, ret)
        } catch (e: Throwable) {
            FidoLogger.error(TAG, "clearCache file $fileName error! $e")
        }
        return bundle
    }

    /**
     * Returning false when there is no context is the only failure path; otherwise it only logs
     * the SDK version and package name.
     */
    override fun onCreate(): Boolean {
        val context = this.context
        if (context == null) {
            FidoLogger.error(TAG, "initialization context is null ")
            return false
        } else {
            FidoLogger.info(TAG, "initialization accountSDKVersion=${AcSdkHelper.version()} pkg name = ${context.packageName}")
        }
        return true
    }

    /**
     * The CRUD entry points do no work; delete and update report 0 rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
