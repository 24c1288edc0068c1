/*
 * Wraps one private SharedPreferences file with typed getters and setters per key; PrefKeys and
 * the storage controllers read and write through it. Each setter stores the value with apply(), so
 * readers in the process see it at once while the disk write runs in the background.
 */
package lv.sollevel.businesslogic.controller

import android.content.Context

/**
 * Key/value store of the app's preferences, kept in one private SharedPreferences file.
 */
class PrefsController(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = preferences.contains(key)

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    /**
     * apply() returns nothing and reports no failed disk write.
     */
    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /**
     * Reading a key that was stored under another type throws ClassCastException, so each key must
     * keep one type.
     */
    fun getBool(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun setBool(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun setLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    /**
     * After removal every getter returns the default the caller passes, and contains() returns
     * false.
     */
    fun clear(key: String) = preferences.edit().remove(key).apply()

    private companion object {
        const val PREFERENCES_NAME = "edim_preferences"
    }
}
