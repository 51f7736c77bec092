/*
 * Runs the sign-in screens against the test backend: the intro button, a good sign-in with its
 * device session and the next app start, a new user routed to the demo company, refusals, and the
 * forgot-password flow. login() resets the stored user and returns only once the screen has stored
 * API version v3. signIn fills the two fields and clicks, so callers then wait on the screen the
 * click started or on a dialog.
 */
package com.pelvara.livekeeping.account

import android.widget.Button
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.CompanyActivity
import com.pelvara.livekeeping.activities.IntroActivity
import com.pelvara.livekeeping.activities.LoginActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.SplashActivity
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** Intro, sign in (right and wrong), the start of a signed-in user, forgot/reset password. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private fun login(): LoginActivity {
        // Clearing the stored user makes every test that calls login() start from a signed-out
        // screen.
        LoginHelper.getInstance().clearUserData()
        TestBackend.baseUrl
        val login = TestBackend.start<LoginActivity>().get()
        TestBackend.waitFor("API version") { LoginHelper.getInstance().userData.apiVersion == "v3" }
        return login
    }

    private fun signIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.etEmailAddress).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun introLeadsToSignIn() {
        val intro = TestBackend.start<IntroActivity>().get()
        intro.findViewById<Button>(R.id.btnGetStarted).performClick()
        assertEquals(LoginActivity::class.java.name, Account.started(intro)?.component?.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun signInOpensMainWindowAsUnpaidOwnerAndRecordsThisDevice() {
        // Removing every token for the fixed account first lets the test expect exactly one
        // session afterwards, keyed by this device's android_id.
        Account.post("User/deleteUserAllToken", "email" to Account.EMAIL)
        val login = login()
        signIn(login, Account.EMAIL, Account.PASSWORD)
        assertEquals(MainActivity::class.java.name, Account.waitStarted(login, "main window").component?.className)
        val user = LoginHelper.getInstance().userData
        assertEquals("1001", user.mainUserId)
        assertEquals("Rakesh", user.firstName)
        assertFalse(user.isPaid)
        val sessions = Account.sessions(Account.EMAIL)
        assertEquals(1, sessions.length())
        assertEquals(ApplicationLoader.getInstance().android_id, sessions.getJSONObject(0).getString("deviceId"))

        // The next start of the app refreshes the profile and goes straight to the main window.
        val splash = TestBackend.start<SplashActivity>().get()
        // The main looper is advanced by 1.1 seconds so the splash's delayed work runs before its
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(MainActivity::class.java.name, Account.waitStarted(splash, "splash routing").component?.className)
        assertEquals("v3", LoginHelper.getInstance().userData.apiVersion)
    }

    @Test
    fun newUserWithoutCompaniesLandsOnTheDemoCompanysDashboard() {
        val user = Account.newUser("meera123")
        // The verification token is read straight from the backend's user record and posted to the
        // email-verification endpoint before signing in.
        val token = TestBackend.server!!.data.userByEmail(user.email)!!.get("verificationToken").asString
        assertTrue(Account.post("Registration/emailVerification", "email" to user.email, "token" to token).getBoolean("status"))
        val login = login()
        signIn(login, user.email, "meera123")
        val main = TestBackend.start<MainActivity>(Account.waitStarted(login, "main window")).get()
        // No company of his own: the dashboard sends him to the company picker, which lists the demo company.
        val picker = TestBackend.start<CompanyActivity>(Account.waitStarted(main, "company picker", CompanyActivity::class.java)).get()
        val demo = picker.findViewById<RecyclerView>(R.id.recyclerViewDemoCompanies)
        // The picker holds exactly one demo company. Clicking it sets company 1000 before the demo
        // main window starts.
        TestBackend.waitFor("demo company") { demo.adapter!!.itemCount == 1 }
        Account.rows(demo)[0].findViewById<View>(R.id.rlParent).performClick()
        assertEquals("1000", LoginHelper.getInstance().userData.companyId)
        val demoMain = TestBackend.start<MainActivity>(Account.waitStarted(picker, "demo main window", MainActivity::class.java)).get()
        val figures = Account.post("Dashboard", "userId" to "1000", "companyId" to "1000").getJSONObject("data")
        // The expected text is the backend's bank figure run through Utility's debit/credit
        // formatter, so the wait compares text in the same format.
        val bank = Utility.getAbsoluteAmountInFormatDebitCredit(figures.getString("bank").toDouble())
        TestBackend.waitFor("demo dashboard") { demoMain.findViewById<TextView>(R.id.tvBankAmount).text.toString() == bank }
        // A non-zero sales figure shows the demo company has data, and the absence of any dialog
        // shows the dashboard loaded without an error message.
        assertTrue(figures.getString("sales").toDouble() != 0.0)
        assertNull(Account.dialogMessage())
    }

    @Test
    fun wrongPasswordAndUnknownEmailAreRefusedWithTheServerReason() {
        val login = login()
        signIn(login, Account.EMAIL, "wrong-pass")
        TestBackend.waitFor("refusal") { Account.dialogMessage() != null }
        assertEquals("Invalid email address or password.", Account.dialogMessage())
        // After a refusal the sign-in button is enabled again, so the second attempt runs on the
        // same screen.
        assertTrue(login.findViewById<Button>(R.id.btnLogin).isEnabled)
        Account.latestDialog()!!.dismiss()

        signIn(login, "nobody@example.com", Account.PASSWORD)
        TestBackend.waitFor("refusal") { Account.dialogMessage() != null }
        assertEquals("This email address is not registered.", Account.dialogMessage())
        // The unknown email starts no screen and leaves the user signed out.
        assertNull(Account.started(login))
        assertFalse(LoginHelper.getInstance().isLoggedIn)
    }

    @Test
    fun forgotPasswordChecksTheMailedOtpAndResetsThePassword() {
        val user = Account.newUser("first123")
        val login = login()
        login.findViewById<android.widget.TextView>(R.id.tvForgotPassword).performClick()
        val forgot = Account.latestDialog()!!
        // The email is typed in capitals; reaching the OTP dialog anyway shows the lookup ignores
        // case.
        forgot.findViewById<EditText>(R.id.etEmailAddress)!!.setText(user.email.uppercase())
        forgot.findViewById<Button>(R.id.btnSend)!!.performClick()
        TestBackend.waitFor("OTP dialog") { Account.latestDialog()?.findViewById<EditText>(R.id.etOTP) != null }
        val verify = Account.latestDialog()!!
        val otp = Account.otp(user.email)

        // Types an OTP sure to differ from the mailed one: 2222 if the mailed OTP is 1111,
        // otherwise 1111.
        verify.findViewById<EditText>(R.id.etOTP)!!.setText(if (otp == "1111") "2222" else "1111")
        verify.findViewById<Button>(R.id.btnVerifyOTP)!!.performClick()
        TestBackend.waitFor("wrong OTP refused") { ShadowToast.getTextOfLatestToast() == "Invalid OTP." }

        verify.findViewById<EditText>(R.id.etOTP)!!.setText(otp)
        verify.findViewById<Button>(R.id.btnVerifyOTP)!!.performClick()
        TestBackend.waitFor("new password dialog") { Account.latestDialog()?.findViewById<EditText>(R.id.etNewPassword) != null }
        val reset = Account.latestDialog()!!
        reset.findViewById<EditText>(R.id.etNewPassword)!!.setText("second12")
        reset.findViewById<EditText>(R.id.etConfirmPassword)!!.setText("second12")
        reset.findViewById<Button>(R.id.btnReset)!!.performClick()
        TestBackend.waitFor("reset answer") { Account.dialogMessage()?.startsWith("Your password has been reset") == true }

        // The old password is now refused and the new one accepted, both sent as MD5.
        assertFalse(Account.post("Login", "email" to user.email, "password" to Account.md5("first123")).getBoolean("status"))
        assertTrue(Account.post("Login", "email" to user.email, "password" to Account.md5("second12"), "isMasterKey" to "1").getBoolean("status"))
    }
}
