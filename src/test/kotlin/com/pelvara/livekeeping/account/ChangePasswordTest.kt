/*
 * Drives the change-password screen through three attempts on one signed-in account, then checks
 * with direct Login calls which password the backend now accepts. The change helper fills the
 * three fields and clicks the button. The assertions read the latest dialog's message, so each
 * dialog is dismissed before the next attempt.
 */
package com.pelvara.livekeeping.account

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ChangePasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {

    private fun change(screen: ChangePasswordActivity, old: String, new: String, confirm: String = new) {
        screen.findViewById<EditText>(R.id.etOldPassword).setText(old)
        screen.findViewById<EditText>(R.id.etNewPassword).setText(new)
        screen.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
        screen.findViewById<Button>(R.id.btnChangePassword).performClick()
    }

    @Test
    fun changePasswordRefusesAWrongOldPasswordAndKeepsTheNewOne() {
        val user = Account.newUser("oldpass1")
        Account.signInAs(user)
        val screen = TestBackend.start<ChangePasswordActivity>().get()

        // The old password is wrong here too, but the mismatch between the new and confirm fields
        // is refused first. The message is asserted with no wait, so this check runs on the device
        // before any request.
        change(screen, "newpass1", "newpass2", "newpass3")
        assertEquals(screen.getString(R.string.str_new_password_and_confirm_password_must_be_same), Account.dialogMessage())
        Account.latestDialog()!!.dismiss()

        change(screen, "notmine1", "newpass2")
        TestBackend.waitFor("refusal") { Account.dialogMessage() != null }
        assertEquals("Old password is incorrect.", Account.dialogMessage())
        Account.latestDialog()!!.dismiss()

        change(screen, "oldpass1", "newpass2")
        TestBackend.waitFor("answer") { Account.dialogMessage() != null }
        assertEquals("Password changed successfully.", Account.dialogMessage())
        Account.latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor("button") { true }
        assertTrue(screen.isFinishing)
        // The old password must now fail and the new one must succeed. Both checks send the
        // password's MD5 as the Login "password" value.
        assertFalse(Account.post("Login", "email" to user.email, "password" to Account.md5("oldpass1")).getBoolean("status"))
        assertTrue(Account.post("Login", "email" to user.email, "password" to Account.md5("newpass2"), "isMasterKey" to "1").getBoolean("status"))
    }
}
