/*
 * Fills the sign-up form with fixed details, reads the outcome from the dialog it shows, and then
 * looks the account up with a direct Login call. The first test signs up a fresh address. The
 * second reuses one screen for an address already taken, an unknown partner code, and a form
 * missing its pin code.
 */
package com.pelvara.livekeeping.account

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.LoginActivity
import com.pelvara.livekeeping.activities.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-up: the new account is kept unpaid and unverified; the server's refusals are shown. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    /**
     * Sets every field from the map, with the partner code left empty unless one is given, and
     * then clicks register.
     */
    private fun fill(screen: RegisterActivity, email: String, partner: String = "") {
        val fields = mapOf(R.id.etFirstName to "Meera", R.id.etLastName to "Patel", R.id.etEmailAddress to email,
            R.id.etMobileNumber to "9811122233", R.id.etPassword to "meera123", R.id.etCity to "Vadodara",
            R.id.etState to "Gujarat", R.id.etCountry to "India", R.id.etPinCode to "390001", R.id.etResellerCode to partner)
        fields.forEach { (id, text) -> screen.findViewById<EditText>(id).setText(text) }
        screen.findViewById<Button>(R.id.btnRegister).performClick()
    }

    @Test
    fun signUpKeepsTheNewUnpaidAccountAndLeadsToSignIn() {
        // The value is dropped; only the getter's effect is wanted, ahead of the screen's first
        // request.
        TestBackend.baseUrl
        // A nanoTime suffix keeps each run's address unused, so the sign-up is not refused as
        // already taken.
        val email = "meera." + System.nanoTime() + "@example.com"
        val screen = TestBackend.start<RegisterActivity>().get()
        fill(screen, email)
        TestBackend.waitFor("registration answer") { Account.dialogMessage() != null }
        assertTrue(Account.dialogMessage()!!.startsWith("Registration successful"))
        Account.latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor("button") { true }
        assertEquals(LoginActivity::class.java.name, Account.started(screen)?.component?.className)

        // Signs in with the password's MD5. The answer carries the details from the form and shows
        // an account that is neither paid nor verified.
        val answer = Account.post("Login", "email" to email, "password" to Account.md5("meera123"), "isMasterKey" to "1")
        assertTrue(answer.getBoolean("status"))
        val data = answer.getJSONObject("data")
        assertEquals("Meera", data.getString("firstName"))
        assertEquals("Vadodara", data.getString("city"))
        assertFalse(data.getBoolean("isPaid"))
        assertFalse(data.getBoolean("isVerified"))
    }

    @Test
    fun takenEmailBadPartnerCodeAndMissingFieldsAreRefused() {
        TestBackend.baseUrl
        val screen = TestBackend.start<RegisterActivity>().get()
        fill(screen, Account.EMAIL)
        TestBackend.waitFor("refusal") { Account.dialogMessage() != null }
        assertEquals("This email address is already registered.", Account.dialogMessage())
        Account.latestDialog()!!.dismiss()

        val email = "nopartner." + System.nanoTime() + "@example.com"
        fill(screen, email, "NOPE99")
        TestBackend.waitFor("refusal") { Account.dialogMessage() != null }
        assertEquals("Invalid partner code.", Account.dialogMessage())
        Account.latestDialog()!!.dismiss()
        // A refused partner code must leave no account behind, so signing in with the new address
        // fails.
        assertFalse(Account.post("Login", "email" to email, "password" to Account.md5("meera123")).getBoolean("status"))

        // The partner code is cleared too, so the empty pin code is the only gap left. It is
        // caught on the device, with no wait and no new screen started.
        screen.findViewById<EditText>(R.id.etPinCode).setText("")
        screen.findViewById<EditText>(R.id.etResellerCode).setText("")
        screen.findViewById<Button>(R.id.btnRegister).performClick()
        assertEquals(screen.getString(R.string.str_please_enter_pin_code), Account.dialogMessage())
        assertNull(Account.started(screen))
    }
}
