/*
 * Drives UpdateUserActivity end to end against the test backend for a user who holds companies 101
 * and 102. It turns off two rights of one company, narrows that company's ledgers to one on
 * SelectLedgerActivity and saves. It then reopens the screen to check the saved state, widens the
 * choice to all ledgers and removes the other company. Each save is checked twice: by the dialog
 * the screen shows, and by reading the permissions back through Users.permission. The user is made
 * before the try and deleted in finally, so a failing assertion still leaves no user behind.
 */
package com.pelvara.livekeeping.users

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.SelectLedgerActivity
import com.pelvara.livekeeping.activities.UpdateUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The older user screen: per-company read and report switches and the ledgers, saved in one go. */
@RunWith(RobolectricTestRunner::class)
class UpdateUserTest {

    /**
     * Text of the AlertDialog still showing last; the !! make the test fail at once when there is
     * no dialog or no message view.
     */
    private fun message() = Users.dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * One tvTotal text per company row of the screen's list; callers check with contains because
     * each company row carries its own total.
     */
    private fun ledgerCount(screen: Activity) =
        Users.rows(screen.findViewById(R.id.recyclerView)).map { it.findViewById<TextView>(R.id.tvTotal).text.toString() }

    @Test
    fun updateUserPermissionsAndLedgers() {
        TestBackend.signIn()
        // Company 102 is the one shown as "Ganesh Agro Industries" and 101 as "Shree Ganesh
        // Traders", as the later permission checks show; the new user starts with every right in
        // both.
        val userId = Users.addUser("101", "102")
        try {
            val screen = Robolectric.buildActivity(UpdateUserActivity::class.java, Intent().putExtra("userId", userId)).setup().get()
            Users.answered()
            // Company 102's ledgers as the server holds them; its size is the expected count both
            // for the ledger list and for "all ledgers".
            val all = TestBackend.server!!.data.table("ledgers").filter { it.get("companyId").asString == "102" }
            val picker = Users.rows(Users.dialog()!!.findViewById<RecyclerView>(R.id.recyclerViewSearch)!!)
            // The screen opens with a company picker dialog; choosing a row fills tvSelectCompany
            // and loads that company's switches.
            picker.first { it.findViewById<TextView>(R.id.tvCompanyName).text.toString() == "Ganesh Agro Industries" }.findViewById<View>(R.id.llParent).performClick()
            assertEquals("Ganesh Agro Industries", screen.findViewById<TextView>(R.id.tvSelectCompany).text.toString())
            val sales = screen.findViewById<SwitchCompat>(R.id.switchSales)
            // Sales starts on because addUser grants every right; one click turns it off, and the
            // balance-sheet report is turned off the same way.
            assertTrue(sales.isChecked)
            sales.performClick()
            screen.findViewById<SwitchCompat>(R.id.switchBalanceSheet).performClick()

            // Pick one ledger: all start ticked; select-all twice clears them, then tick Cash.
            screen.findViewById<Button>(R.id.btnSelectLedger).performClick()
            // The ledger screen is started for result; this request is kept so the reply can later
            // be delivered back against the same intent.
            val pick = shadowOf(screen).nextStartedActivityForResult
            val ledgers = Robolectric.buildActivity(SelectLedgerActivity::class.java, pick.intent).setup().get()
            Users.answered()
            var rows = Users.rows(ledgers.findViewById(R.id.recyclerView))
            // One row more than the ledgers, because row 0 is the select-all row and the rest are
            // ledgers.
            assertEquals(all.size + 1, rows.size)
            assertTrue(rows.drop(1).all { it.findViewById<CheckBox>(R.id.chkCompany).isChecked })
            rows[0].findViewById<View>(R.id.rlParent).performClick()
            rows[0].findViewById<View>(R.id.rlParent).performClick()
            // The rows are read again after the clicks, since the list rebinds its views.
            rows = Users.rows(ledgers.findViewById(R.id.recyclerView))
            rows.first { it.findViewById<CheckBox>(R.id.chkCompany).text.toString() == "Cash" }.findViewById<View>(R.id.rlParent).performClick()
            ledgers.findViewById<Button>(R.id.btnSubmit).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(ledgers).resultCode)
            // Hands the ledger screen's result intent to the user screen, as the system would on
            // return.
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(ledgers).resultIntent)
            assertTrue(ledgerCount(screen).contains("Total selected ledgers: 1"))

            screen.findViewById<Button>(R.id.btnSubmit).performClick()
            Users.answered()
            assertEquals("Permissions updated successfully.", message())
            // Purchase was never touched, so it stays true; choosing a single ledger leaves
            // isAllGroupsOrLedgers false.
            val saved = Users.permission(userId, "102")
            assertFalse(saved.getJSONObject("isRead").getBoolean("isSales"))
            assertTrue(saved.getJSONObject("isRead").getBoolean("isPurchase"))
            assertFalse(saved.getJSONObject("reports").getBoolean("isBalanceSheet"))
            assertFalse(saved.getBoolean("isAllGroupsOrLedgers"))
            // The other company is kept as it was.
            assertTrue(Users.permission(userId, "101").getJSONObject("isRead").getBoolean("isSales"))
            Users.clickOk()

            // Reloaded, the screen shows the one ledger; "all ledgers" takes every ledger again.
            val again = Robolectric.buildActivity(UpdateUserActivity::class.java, Intent().putExtra("userId", userId)).setup().get()
            Users.answered()
            Users.rows(Users.dialog()!!.findViewById<RecyclerView>(R.id.recyclerViewSearch)!!)
                .first { it.findViewById<TextView>(R.id.tvCompanyName).text.toString() == "Ganesh Agro Industries" }.findViewById<View>(R.id.llParent).performClick()
            assertFalse(again.findViewById<SwitchCompat>(R.id.switchSales).isChecked)
            assertTrue(ledgerCount(again).contains("Total selected ledgers: 1"))
            // Select-all asks the server for the ledgers, hence the wait; the total then equals
            // all.size.
            again.findViewById<Button>(R.id.btnSelectAllLedger).performClick()
            Users.answered()
            assertTrue(ledgerCount(again).contains("Total selected ledgers: " + all.size))

            // A company deleted on the screen is taken from the user on saving.
            val row = Users.rows(again.findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.tvCompanyName).text.toString() == "Shree Ganesh Traders" }
            row.findViewById<View>(R.id.ivDelete).performClick()
            // After Shree Ganesh Traders is deleted, only the Ganesh Agro row remains.
            assertEquals(1, Users.rows(again.findViewById(R.id.recyclerView)).size)
            again.findViewById<Button>(R.id.btnSubmit).performClick()
            Users.answered()
            assertEquals("Permissions updated successfully.", message())
            // A false status means company 101 no longer opens for the user, while 102 now covers
            // every ledger.
            assertFalse(Users.post("UserPermissions/getUsersPermission", "userId" to userId, "companyId" to "101").getBoolean("status"))
            assertTrue(Users.permission(userId, "102").getBoolean("isAllGroupsOrLedgers"))
        } finally {
            Users.deleteUser(userId)
        }
    }
}
