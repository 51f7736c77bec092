/*
 * Reads and writes single values in the app's private shared preferences, fetching the named file
 * from the application instance on every call. Writes go through apply, which stores the value in
 * memory at once and saves it to disk in the background. The API flag is kept in its own separate
 * file.
 */
package com.pelvara.livekeeping.prefs

import android.content.Context

import com.pelvara.livekeeping.ApplicationLoader

object SessionManager {
    /**
     * This is the key and default for the first-run flag. Because the default is true, the flag
     * reads as first run until false is stored.
     */
    private val IS_FIRST_RUN_PREF = Pair("is_first_run", true)


    fun setSessionString(key: String, value: String) {
        val prefs =
            ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun getSessionString(key: String, defaultValue: String): String? {
        val prefs =
            ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)
        // Returns defaultValue when the key is absent. The nullable return type comes from the
        // platform getString signature.
        return prefs.getString(key, defaultValue)
    }

    fun setSessionInt(key: String, value: Int) {
        val prefs =
            ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getSessionInt(key: String, defaultValue: Int): Int {
        val prefs =
            ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(key, defaultValue)
    }

    /**
     * Despite the general name, this writes only the first-run flag.
     */
    fun setSessionBoolean(value: Boolean) {
        val prefs = ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(IS_FIRST_RUN_PREF.first, value)
        editor.apply()
    }

    fun getSessionBoolean(): Boolean {
        val prefs = ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(IS_FIRST_RUN_PREF.first, IS_FIRST_RUN_PREF.second)
    }
    fun setSessionBooleanForApiVersion(value: Boolean) {
        // Uses its own ApiVersion file under the key API, separate from PREF_NAME.
        val prefs = ApplicationLoader.getInstance().getSharedPreferences("ApiVersion", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("API", value)
        editor.apply()
    }

    fun getSessionBooleanForApiVersion(): Boolean {
        val prefs = ApplicationLoader.getInstance().getSharedPreferences("ApiVersion", Context.MODE_PRIVATE)
        // An unset flag reads as false.
        return prefs.getBoolean("API", false)
    }

}
