/*
 * Covers three rows of the More tab: setting and then checking a pass code, contacting either the
 * company or the user's partner, and signing out. openMore signs a user in on company 101 and
 * selects the tab. click finds the tab's inner fragment and clicks a row in it. nextOf waits on
 * the screens listed in moreScreens, and each test then asserts which screen the click started.
 */
package com.pelvara.livekeeping.account

import android.content.DialogInterface
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ContactUsActivity
import com.pelvara.livekeeping.activities.LoginActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.PassCodeActivity
import com.pelvara.livekeeping.activities.ResellerActivity
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.fragments.management.FragmentTabMore
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.views.passcode.PassCodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The More tab of the main window: pass code, contact us / partner, sign out. */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {

    private fun openMore(user: User): MainActivity {
        user.companyId = "101"
        Account.signInAs(user)
        val main = TestBackend.start<MainActivity>().get()
        main.findViewById<LinearLayout>(R.id.llMore).performClick()
        TestBackend.waitFor("more tab") { true }
        return main
    }

    /**
     * The inner fragment's view exists only after openMore has selected the More tab; before that,
     * requireView throws.
     */
    private fun click(main: MainActivity, row: Int) {
        val more = (main.supportFragmentManager.findFragmentById(R.id.fragmentTabMore) as FragmentTabMore).fragmentMore
        more.requireView().findViewById<LinearLayout>(row).performClick()
    }

    /**
     * These are the screens a More row can lead to. nextOf and the sign-out test pass all of them
     * to waitStarted, and the assertion that follows picks out the expected one.
     */
    private val moreScreens = arrayOf(PassCodeActivity::class.java, ContactUsActivity::class.java, ResellerActivity::class.java, LoginActivity::class.java)

    private fun nextOf(main: MainActivity): Intent = Account.waitStarted(main, "screen", *moreScreens)

    @Test
    fun passCodeIsSetWhenConfirmedAndThenChecked() {
        val main = openMore(Account.onThisDevice(Account.newUser("passcode1"), "passcode1"))
        click(main, R.id.llPasscode)
        val toNew = nextOf(main)
        assertEquals(PassCodeActivity::class.java.name, toNew.component?.className)
        val setScreen = TestBackend.start<PassCodeActivity>(toNew).get()
        val pad = setScreen.findViewById<PassCodeView>(R.id.pcv)
        Account.tapPassCode(pad, "1234")
        assertEquals(setScreen.getString(R.string.str_confirm_passcode), setScreen.findViewById<TextView>(R.id.tvEnterPassCode).text.toString())
        // A different second entry is a mismatch: the screen stays open and no pass code is
        // stored.
        Account.tapPassCode(pad, "4321")
        assertFalse(setScreen.isFinishing)
        assertEquals("", LoginHelper.getInstance().userData.passcode)
        // The first entry is still held after the mismatch, so repeating 1234 now confirms it. The
        // screen finishes with 1234 saved.
        Account.tapPassCode(pad, "1234")
        assertTrue(setScreen.isFinishing)
        assertEquals("1234", LoginHelper.getInstance().userData.passcode)

        // Check mode takes the expected code from the intent extras: 9999 leaves the screen open,
        // and 1234 closes it.
        val check = Intent(main, PassCodeActivity::class.java).putExtra("CHECK_TYPE", "CHECK").putExtra("PASS_CODE", "1234")
        val checkScreen = TestBackend.start<PassCodeActivity>(check).get()
        Account.tapPassCode(checkScreen.findViewById(R.id.pcv), "9999")
        assertFalse(checkScreen.isFinishing)
        Account.tapPassCode(checkScreen.findViewById(R.id.pcv), "1234")
        assertTrue(checkScreen.isFinishing)
    }

    @Test
    fun contactUsOrThePartnerWithItsDetailsFromTheServer() {
        val user = Account.onThisDevice(Account.newUser("contact1"), "contact1")
        val main = openMore(user)
        click(main, R.id.llContactUs)
        assertEquals(ContactUsActivity::class.java.name, nextOf(main).component?.className)

        // Once the user has a partner code, the same row opens the partner screen instead of
        // contact us.
        LoginHelper.getInstance().userData = LoginHelper.getInstance().userData.apply { resellerCode = "RS1001" }
        click(main, R.id.llContactUs)
        val toPartner = nextOf(main)
        assertEquals(ResellerActivity::class.java.name, toPartner.component?.className)
        val partner = TestBackend.start<ResellerActivity>(toPartner).get()
        // The partner's name, email and phone come from the backend, so the test waits until the
        // name field is filled.
        TestBackend.waitFor("partner details") { partner.findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
        assertEquals("Nikhil Desai", partner.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("partner@example.com", partner.findViewById<TextView>(R.id.tvYourPartnerEmail).text.toString())
        assertEquals("9898012345", partner.findViewById<TextView>(R.id.tvYourPartnerPhone).text.toString())
    }

    @Test
    fun signOutEndsThisDevicesSessionAndOpensSignIn() {
        val user = Account.onThisDevice(Account.newUser("logout12"), "logout12")
        // The user starts with exactly this device's session, so the zero at the end shows that
        // signing out ended it on the backend.
        assertEquals(1, Account.sessions(user.email).length())
        val main = openMore(user)
        click(main, R.id.llLogout)
        // Signing out asks for confirmation first; the positive button goes ahead.
        Account.latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor("button") { true }
        assertEquals(LoginActivity::class.java.name, Account.waitStarted(main, "sign-in screen", *moreScreens).component?.className)
        assertFalse(LoginHelper.getInstance().isLoggedIn)
        assertEquals(0, Account.sessions(user.email).length())
    }
}
