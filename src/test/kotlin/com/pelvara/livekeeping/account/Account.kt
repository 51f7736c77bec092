package com.pelvara.livekeeping.account

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.kosalgeek.android.md5simply.MD5
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.views.passcode.PassCodeView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** What the account tests share: the sample owner, direct calls to the stand-in, and screen reading. */
object Account {
    const val EMAIL = "owner@example.com"
    const val PASSWORD = "demo1234"
    private var count = 0

    /** Posts to the stand-in directly, as another device (or the e-mail link) would. */
    fun post(route: String, vararg fields: Pair<String, String>): JSONObject {
        val body = JSONObject()
        fields.forEach { body.put(it.first, it.second) }
        val c = URL(TestBackend.baseUrl + "v3/" + route).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun md5(text: String): String = MD5.encrypt(text)

    /** A freshly registered user of this test (so tests that change an account touch only theirs). */
    fun newUser(password: String): User {
        val email = "a1user" + (++count) + "." + System.nanoTime() + "@example.com"
        val data = post("Registration", "email" to email, "password" to md5(password), "firstName" to "Test",
            "lastName" to "User", "mobileNo" to "9000000001", "country" to "India", "state" to "Gujarat",
            "city" to "Surat", "pinCode" to "395001").getJSONObject("data")
        return User(mainUserId = data.getString("userId"), userId = data.getString("userId"), email = email,
            firstName = "Test", lastName = "User", country = "India", apiVersion = "v3").apply {
            logOutUsers = "0"
            companySelectionFlag = "asdf"
        }
    }

    /** Records this device's session for the user (the main window signs out a device it lacks). */
    fun onThisDevice(user: User, password: String): User {
        post("Login", "email" to user.email, "password" to md5(password), "deviceId" to ApplicationLoader.getInstance().android_id,
            "deviceName" to "Robolectric", "deviceType" to "Android", "isMasterKey" to "0")
        return user
    }

    fun signInAs(user: User) {
        TestBackend.baseUrl
        LoginHelper.getInstance().userData = user
    }

    /** The OTP the stand-in sent to this e-mail address. */
    fun otp(email: String): String = TestBackend.server!!.data.otps[email.lowercase()]!!

    fun sessions(email: String) = post("User/userAllToken", "email" to email).getJSONObject("data").getJSONArray("deviceToken")

    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun dialogMessage(): String? = latestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The next screen the app started (taken off the queue, which all activities share). */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Waits for the app to start its next screen and gives its intent; with [among], screens of
     * other classes (e.g. what the dashboard behind opens meanwhile) are passed over.
     */
    fun waitStarted(activity: Activity, what: String, vararg among: Class<*>): Intent {
        var next: Intent? = null
        TestBackend.waitFor(what) {
            next = started(activity)
            while (next != null && among.isNotEmpty() && among.none { it.name == next!!.component?.className }) next = started(activity)
            next != null
        }
        return next!!
    }

    /** Lays the list out and gives its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Taps the digits on the pass code pad as a finger would. */
    fun tapPassCode(pad: PassCodeView, digits: String) {
        if (pad.width == 0) {
            pad.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
            pad.layout(0, 0, 900, 1200)
        }
        val dots = pad.height / 5f
        val keyHeight = (pad.height - dots) / 4f
        for (c in digits) {
            val index = if (c == '0') 10 else c - '1'
            val x = (index % 3 + 0.5f) * pad.width / 3f
            val y = dots + (index / 3 + 0.5f) * keyHeight
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
    }
}
