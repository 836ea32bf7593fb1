/*
 * A thin typed wrapper over one private SharedPreferences file. Each write is a single-key edit
 * committed with apply, which updates memory at once and writes to disk in the background.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseConstant

/**
 * SharedPreferences的简单封装
 */
class SPUtil private constructor(private val sp: SharedPreferences) {

    /**
     * Each getter returns the given default when the key is absent.
     */
    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)
    fun getBoolean(key: String, default: Boolean = false): Boolean = sp.getBoolean(key, default)
    fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)
    fun getInt(key: String, default: Int = 0): Int = sp.getInt(key, default)

    /**
     * Passing null as the value removes the key, the same as remove.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun remove(key: String) = sp.edit().remove(key).apply()

    companion object {
        private const val SP_NAME = "location_sp"
        private var instance: SPUtil? = null

        // Synchronized so that concurrent first calls build only one instance.
        // BaseConstant.context must be set before the first call.
        @Synchronized
        fun getInstance(): SPUtil = instance
            ?: SPUtil(BaseConstant.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)).also { instance = it }
    }
}
