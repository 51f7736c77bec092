/*
 * Loads the profile screen for a new account and checks that a short mobile number is refused on
 * the device. It then saves valid edits and confirms them both in the local user data and in the
 * backend's User record.
 */
package com.pelvara.livekeeping.account

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ProfileActivity
import com.pelvara.livekeeping.helpers.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun field(screen: Activity, id: Int) = screen.findViewById<EditText>(id)

    @Test
    fun profileShowsTheServersDetailsAndKeepsTheEdits() {
        val user = Account.newUser("profile1")
        Account.signInAs(user)
        val screen = TestBackend.start<ProfileActivity>().get()
        // The email field is filled only when the backend's profile arrives, so it marks the load
        // as done.
        TestBackend.waitFor("profile") { field(screen, R.id.etEmailAddress).text.toString() == user.email }
        assertEquals("Test", field(screen, R.id.etFirstName).text.toString())
        assertEquals("Surat", field(screen, R.id.etCity).text.toString())

        field(screen, R.id.etMobileNumber).setText("12345")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(screen.getString(R.string.str_please_enter_valid_mobile_number), Account.dialogMessage())
        Account.latestDialog()!!.dismiss()
        // The refusal keeps the screen open; only a valid save finishes it.
        assertFalse(screen.isFinishing)

        field(screen, R.id.etMobileNumber).setText("9000000002")
        field(screen, R.id.etFirstName).setText("Asha")
        field(screen, R.id.etCompanyName).setText("Asha Foods")
        field(screen, R.id.etPinCode).setText("380001")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        // A valid save finishes the screen with RESULT_OK. The edits then appear in the stored
        // user and on the backend, and saving them does not mark the account paid.
        TestBackend.waitFor("saved") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Asha", LoginHelper.getInstance().userData.firstName)
        val kept = Account.post("User", "userId" to user.mainUserId).getJSONObject("data")
        assertEquals("Asha", kept.getString("firstName"))
        assertEquals("Asha Foods", kept.getString("companyName"))
        assertEquals("380001", kept.getString("pinCode"))
        assertTrue(!kept.getBoolean("isPaid"))
    }
}
