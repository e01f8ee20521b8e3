/*
 * Hands out PrefStore objects from one process-wide cache keyed by file name. getSp tries an
 * encrypted store first and falls back to a plain one when building it fails. getLoggedSp and
 * getSdkCommonSp ask getPlainSp for fixed file names.
 */
package com.calnotec

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import app.util.FidoLogger

object SpManager {

    /**
     * The cache is keyed by file name alone, so whichever store is cached first for a name,
     * encrypted or plain, is the one every getter returns for it afterwards.
     */
    val spCache = lazy { HashMap<String, PrefStore>()}

    @JvmStatic
    fun getEncryptedSp(fileName: String, context: Context): PrefStore? {
        var prefStore = spCache.value[fileName]
        if(prefStore == null){
            try {
                val mainKey =  MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

                // 创建EncryptedSharedPreferences
                val sharedPreferences = EncryptedSharedPreferences
                    .create(context, // Context
                              fileName,
                        mainKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                FidoLogger.info("AcSpUtils", "create EncryptedSharedPreferences for $fileName")
                prefStore = PrefStore(sharedPreferences, true, fileName)
                spCache.value[fileName] = prefStore
            } catch (e: Throwable) {
                FidoLogger.error("AcSpUtils", "getEncryptedSp error! $e")
                // A failure caches nothing, so the next call tries to build the encrypted store
                // again.
                return null
            }
        }
        return prefStore
    }

    @JvmStatic
    fun getPlainSp(fileName: String, context: Context): PrefStore {
        var prefStore = spCache.value[fileName]
        if(prefStore == null) {
            // MODE_PRIVATE keeps the file readable only by this app.
            val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            prefStore = PrefStore(sharedPreferences, false, fileName)
            spCache.value[fileName] = prefStore
        }
        return prefStore
    }

    @JvmStatic
    fun getLoggedSp(context: Context) = getPlainSp("spLogged", context)
    @JvmStatic
    fun getSdkCommonSp(context: Context) = getPlainSp("sdkCommonSp", context)
    @JvmStatic
    fun getSp(fileName: String, context: Context) = getEncryptedSp(fileName, context) ?: getPlainSp(fileName, context)

}
