/*
 * Reads and writes int, long and boolean values in one private SharedPreferences file, which
 * ReviewPrompter uses as its persistent store. Each call fetches the file by name, and each write
 * sets one key and calls apply(). Getters return the caller's default when a key is absent, or 0,
 * 0L or false if none is given. ReviewPrompter treats those defaults as never recorded.
 */
package com.talvanix.android.utils.reviews

import android.content.Context

object Utils {
    /**
     * Every accessor opens this same file, so all keys share one namespace.
     */
    private const val SHARED_PREFERENCES_NAME = "ReviewPrompter"

    fun setIntSystemValue(key: String, value: Int, context: Context) {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        // apply() updates memory at once and returns before the write reaches disk, so a process
        // killed right after may lose it.
        editor.apply()
    }

    fun setLongSystemValue(key: String, value: Long, context: Context) {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun setBooleanSystemValue(key: String, value: Boolean, context: Context) {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getIntSystemValue(
        key: String?,
        context: Context,
        defaultValue: Int = 0,
    ): Int {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // getInt throws ClassCastException if the key holds another type, so each key must always
        // be written with one type.
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun getLongSystemValue(
        key: String?,
        context: Context,
        defaultValue: Long = 0L,
    ): Long {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        return sharedPreferences.getLong(key, defaultValue)
    }

    fun getBooleanSystemValue(
        key: String?,
        context: Context,
        defaultValue: Boolean = false,
    ): Boolean {
        val sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, defaultValue)
    }
}
