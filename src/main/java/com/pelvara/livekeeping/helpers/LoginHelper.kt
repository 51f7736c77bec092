package com.pelvara.livekeeping.helpers

import android.content.Context
import com.google.gson.Gson
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.prefs.AppPrefData

/**
 * Keeps the logged-in user across restarts, as Gson JSON in the app's preferences file. userData
 * reads the stored copy on every access, so a changed User must be assigned back to be kept. Before
 * anything is stored, and after clearUserData(), it is an empty User().
 */
class LoginHelper private constructor() {

    companion object {
        private const val USER_DATA = "user_data"

        @JvmField
        val instance = LoginHelper()

        fun getInstance(): LoginHelper = instance
    }

    private val prefs
        get() = ApplicationLoader.getInstance().getSharedPreferences(AppPrefData.PREF_NAME, Context.MODE_PRIVATE)

    var userData: User
        @JvmName("userData") get() = prefs.getString(USER_DATA, null)?.let { Gson().fromJson(it, User::class.java) } ?: User()
        @JvmName("userData") set(value) = prefs.edit().putString(USER_DATA, Gson().toJson(value)).apply()

    /** True once a signed-in user (one with a mainUserId) is stored. */
    val isLoggedIn: Boolean
        get() = userData.mainUserId.isNotEmpty()

    fun getUserData(): User = userData

    fun setUserData(user: User) {
        userData = user
    }

    fun clearUserData() {
        prefs.edit().remove(USER_DATA).apply()
    }
}
