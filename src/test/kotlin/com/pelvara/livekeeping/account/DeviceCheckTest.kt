/*
 * Walks one account through signing in while another device already holds a session. The app
 * routes to the OTP screen, the mailed OTP opens the list of signed-in devices, and that list
 * signs out one device and then all. Sessions are seeded by a Login call from otherDevice and by
 * writing straight into the backend's data under its lock. Each step is checked both on screen and
 * through Account.sessions.
 */
package com.pelvara.livekeeping.account

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.goodiebag.pinview.Pinview
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.LoggedInUserActivity
import com.pelvara.livekeeping.activities.LoginActivity
import com.pelvara.livekeeping.activities.OTPActivity
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.stub.AccountHandlers
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Signing in while other devices hold the account: the OTP check, then the list of signed-in
 * devices, signing one out and then all.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCheckTest {

    /**
     * Signs in through the backend as another device, recording a session with the given device id
     * and name. The device token is built from the id, e.g. "token-phone-a".
     */
    private fun otherDevice(email: String, id: String, name: String) {
        Account.post("Login", "email" to email, "password" to Account.md5("device12"), "deviceId" to id,
            "deviceName" to name, "deviceType" to "Android", "deviceToken" to "token-$id", "isMasterKey" to "0")
    }

    /**
     * Writes one character into each child box of the pin view and then submits. The OTP therefore
     * needs at least as many characters as there are boxes, or indexing it throws.
     */
    private fun typeOtp(screen: OTPActivity, otp: String) {
        val pin = screen.findViewById<Pinview>(R.id.pnOTP)
        for (i in 0 until pin.childCount) (pin.getChildAt(i) as EditText).setText(otp[i].toString())
        screen.findViewById<Button>(R.id.btnVerifyOTP).performClick()
    }

    @Test
    fun signInOnAnotherDeviceAsksForOtpThenSignsOutOtherDevices() {
        val user = Account.newUser("device12")
        otherDevice(user.email, "phone-a", "Pixel 7")
        LoginHelper.getInstance().clearUserData()
        val login = TestBackend.start<LoginActivity>().get()
        // The sign-in is only attempted once the login screen has stored API version v3.
        TestBackend.waitFor("API version") { LoginHelper.getInstance().userData.apiVersion == "v3" }
        login.findViewById<EditText>(R.id.etEmailAddress).setText(user.email)
        login.findViewById<EditText>(R.id.etPassword).setText("device12")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        val toOtp = Account.waitStarted(login, "device check")
        assertEquals(OTPActivity::class.java.name, toOtp.component?.className)
        // Because another device holds a session, this sign-in goes to the OTP screen, and the
        // user is not signed in yet.
        assertFalse(LoginHelper.getInstance().isLoggedIn)

        val otpScreen = TestBackend.start<OTPActivity>(toOtp).get()
        assertEquals(View.GONE, otpScreen.findViewById<LinearLayout>(R.id.llVerifyOTP).visibility)
        otpScreen.findViewById<Button>(R.id.btnSendOTP).performClick()
        TestBackend.waitFor("OTP sent") { otpScreen.findViewById<LinearLayout>(R.id.llVerifyOTP).visibility == View.VISIBLE }
        val otp = Account.otp(user.email)
        // Types an OTP that is sure to differ from the mailed one: if the mailed OTP is 1111 the
        // test types 2222, and otherwise 1111.
        typeOtp(otpScreen, if (otp == "1111") "2222" else "1111")
        TestBackend.waitFor("wrong OTP refused") { ShadowToast.getTextOfLatestToast() == "Invalid OTP." }
        typeOtp(otpScreen, otp)
        val toDevices = Account.waitStarted(otpScreen, "devices screen")
        assertEquals(LoggedInUserActivity::class.java.name, toDevices.component?.className)
        assertEquals(user.email, toDevices.getStringExtra("email"))

        // A second device the stand-in recorded earlier: sign out one by its row, then all.
        val data = TestBackend.server!!.data
        // The backend's data is also used by the thread serving requests, so the extra session is
        // added while holding the data object's lock.
        synchronized(data) {
            AccountHandlers.sessions(data.userByEmail(user.email)!!).add(JsonObject().apply {
                addProperty("deviceName", "Galaxy Tab")
                addProperty("deviceType", "Android")
                addProperty("token", "token-tablet-b")
                addProperty("deviceId", "tablet-b")
            })
        }
        val devices = TestBackend.start<LoggedInUserActivity>(toDevices).get()
        val list = devices.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("device rows") { list.adapter!!.itemCount == 2 }
        val rows = Account.rows(list)
        assertEquals("Pixel 7 (Android)", rows[0].findViewById<TextView>(R.id.tvName).text.toString())
        rows[0].findViewById<TextView>(R.id.tvLogout).performClick()
        // Waits until both the list and the backend are down to one session. The one left must be
        // the tablet's.
        TestBackend.waitFor("one device left") { list.adapter!!.itemCount == 1 && Account.sessions(user.email).length() == 1 }
        assertEquals("tablet-b", Account.sessions(user.email).getJSONObject(0).getString("deviceId"))

        devices.findViewById<TextView>(R.id.tvLogoutFromAll).performClick()
        assertEquals(LoginActivity::class.java.name, Account.waitStarted(devices, "back to sign in").component?.className)
        assertEquals(0, Account.sessions(user.email).length())
    }
}
