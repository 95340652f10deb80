/*
 * Stand-in for Tencent's MMKV key-value store, whose native library does not load on the JVM.
 * It keeps the members the app calls and persists them for real in Android SharedPreferences.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var context: Context? = null

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath
        }

        fun mmkvWithID(id: String, mode: Int): MMKV =
            MMKV(checkNotNull(context) { "MMKV not initialized" }.getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE))
    }
}
