/*
 * Drives the ledger report screens under Robolectric and checks each shown value against the same
 * request sent straight to the test backend through Reports.data. The single test signs in first,
 * which sets the financial-year dates that both the screen and the direct requests read. It then
 * waits for the all-groups list and picks Sundry Debtors from the group dialog. Finally it taps
 * Sharma Traders and starts the vouchers screen from the intent that tap queued. Expected lists,
 * counts and balances all come from direct requests using the screen's own dates and limits, so
 * the checks follow whatever the sample data holds.
 */
package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.LedgerReportsActivity
import com.pelvara.livekeeping.activities.LedgerReportsVouchersActivity
import com.pelvara.livekeeping.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ledger reports: the ledgers of a group, and one ledger's vouchers with its balances. */
@RunWith(RobolectricTestRunner::class)
class LedgerReportsTest {

    /**
     * Lays the list out through Reports.rows and reads each row's name; rows with no tvName view
     * are dropped by mapNotNull, so only named rows are counted or compared.
     */
    private fun names(list: RecyclerView) = Reports.rows(list).mapNotNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() }

    @Test
    fun ledgersByGroupOpenTheirVouchers() {
        Reports.signIn()
        val screen = TestBackend.start<LedgerReportsActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Asks for the same first page the screen loads, limits 0 to 30, only to learn the total.
        // The screen shows at most one page, so with 45 ledgers the wait below expects 30 rows,
        // and with 12 it expects 12.
        val all = Reports.data("Reports/getLedgerReports", "ledgerGroup" to "All Groups", "startDate" to Reports.startDate, "endDate" to Reports.endDate,
            "startLimit" to "0", "endLimit" to "30").getInt("totalCounts")
        TestBackend.waitFor("all ledgers") { names(list).size == minOf(all, 30) }

        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        // The first tap fetches the groups under the loader (a plain Dialog); the list follows.
        TestBackend.waitFor("groups") { ListDialog.showing() && org.robolectric.shadows.ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val groups = ListDialog.items()
        ListDialog.choose(groups.indexOf("Sundry Debtors"))
        // The expected order is the server's ledgers array, so the list must match it name for
        // name and in the same order, not just in count.
        val debtors = Reports.data("Reports/getLedgerReports", "ledgerGroup" to "Sundry Debtors", "startDate" to Reports.startDate, "endDate" to Reports.endDate,
            "startLimit" to "0", "endLimit" to "30").getJSONArray("ledgers")
        TestBackend.waitFor("debtors") { names(list) == (0 until debtors.length()).map { debtors.getJSONObject(it).getString("ledgerName") } }

        // llParent is the tappable row container; under Robolectric the click only queues the
        // intent, so the vouchers screen is started by hand from it below.
        Reports.rows(list).first { Reports.text(it, R.id.tvName) == "Sharma Traders" }.findViewById<View>(R.id.llParent).performClick()
        val open = Reports.started(screen)!!
        assertEquals(LedgerReportsVouchersActivity::class.java.name, open.component?.className)
        val vouchers = TestBackend.start<LedgerReportsVouchersActivity>(open).get()
        val rows = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        // The vouchers screen's own startDate and endDate fields are read reflectively, so the
        // direct request covers exactly the range the screen asked for.
        val server = Reports.data("Vouchers/getVouchersByLedgerNameAndGroup", "ledgerName" to "Sharma Traders",
            "startDate" to vouchers.field("startDate"), "endDate" to vouchers.field("endDate"))
        // With no vouchers the count wait would pass on zero and the first-row check would fail on
        // index 0, so a non-empty sample is required first.
        assertTrue(server.getJSONArray("vouchers").length() > 0)
        TestBackend.waitFor("ledger vouchers") { rows.adapter!!.itemCount == server.getJSONArray("vouchers").length() }
        // Only the ending of the id text is compared with the voucher number, so any text shown
        // before the number does not matter.
        assertTrue(Reports.text(Reports.rows(rows)[0], R.id.tvId).endsWith(server.getJSONArray("vouchers").getJSONObject(0).getString("voucherNumber")))
        val balance = server.getJSONObject("balance")
        // The expected text is built with the same Utility formatter the screen uses, so the raw
        // number and its formatting are checked together.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(balance.getDouble("openingBalance")), vouchers.findViewById<TextView>(R.id.tvOpeningBal).text.toString())
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(balance.getDouble("closingBalance")), vouchers.findViewById<TextView>(R.id.tvClosingBal).text.toString())
    }
}
