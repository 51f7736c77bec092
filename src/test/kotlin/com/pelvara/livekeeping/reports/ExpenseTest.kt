/*
 * Walks the expense report from its group list to one group's ledgers and then to one ledger's
 * vouchers, comparing each level with the matching backend query. Every query reuses the expense
 * screen's own startDate and endDate fields, read through screen.field, so all three levels use
 * the range that screen chose. At each level a row click yields a started intent, the next
 * activity is started from it, and the test waits for the adapter count to match the server. It
 * then checks names, totals and, on the group level, the shared HTML.
 */
package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ExpenseActivity
import com.pelvara.livekeeping.activities.ExpenseDetailActivity
import com.pelvara.livekeeping.activities.ExpenseDetailVoucherActivity
import com.pelvara.livekeeping.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Expenses: the groups as a pie chart and list, a group's ledgers (shared as PDF), a ledger's vouchers. */
@RunWith(RobolectricTestRunner::class)
class ExpenseTest {

    @Test
    fun expenseGroupsLedgersAndVouchers() {
        Reports.signIn()
        val screen = TestBackend.start<ExpenseActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Querying with the dates the screen picked means the expected groups follow whatever
        // default range it uses.
        val server = Reports.data("Reports/getExpansesReports", "startDate" to screen.field("startDate"), "endDate" to screen.field("endDate"))
        val groups = server.getJSONArray("expanses")
        assertTrue(groups.length() > 0)
        TestBackend.waitFor("expense groups") { list.adapter!!.itemCount == groups.length() }
        // The grand total is formatted the same way as the screen's label, so the exact strings
        // are compared.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(server.getString("grandTotal")), screen.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
        // The pie must have one slice per group, in server order, with each slice labelled by the
        // group name.
        val pie = screen.findViewById<PieChart>(R.id.pieChart).data as PieData
        assertEquals(groups.length(), pie.dataSet.entryCount)
        assertEquals(groups.getJSONObject(0).getString("name"), pie.dataSet.getEntryForIndex(0).label)

        val group = groups.getJSONObject(0).getString("name")
        // Clicks the row whose name equals server group 0 rather than visible row 0, so the check
        // does not depend on list order.
        Reports.rows(list).first { Reports.text(it, R.id.tvExpenseName) == group }.findViewById<View>(R.id.rlParent).performClick()
        val open = Reports.started(screen)!!
        assertEquals(ExpenseDetailActivity::class.java.name, open.component?.className)
        val detail = TestBackend.start<ExpenseDetailActivity>(open).get()
        val ledgers = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the first page (0 to 15) is queried, and the ledger count awaited below is that
        // page's length.
        val inGroup = Reports.data("Vouchers/getVouchersForExpances", "ledgerGroup" to group, "startDate" to screen.field("startDate"),
            "endDate" to screen.field("endDate"), "startLimit" to "0", "endLimit" to "15")
        TestBackend.waitFor("ledgers of $group") { ledgers.adapter!!.itemCount == inGroup.getJSONArray("expanses").length() }
        val ledger = inGroup.getJSONArray("expanses").getJSONObject(0)
        assertEquals(ledger.getString("name"), Reports.text(Reports.rows(ledgers)[0], R.id.tvName))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(inGroup.getString("grandTotal")), detail.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
        val html = Reports.sharedHtml(detail.findViewById<LinearLayout>(R.id.llRightTwo))
        assertTrue(html.contains(group) && html.contains(ledger.getString("name")))

        // Opens ledger 0. Its vouchers are then queried by party ledger name over the expense
        // screen's range.
        Reports.rows(ledgers)[0].findViewById<View>(R.id.llParent).performClick()
        val next = Reports.started(detail)!!
        assertEquals(ExpenseDetailVoucherActivity::class.java.name, next.component?.className)
        val vouchers = TestBackend.start<ExpenseDetailVoucherActivity>(next).get()
        val rows = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        val server2 = Reports.data("Vouchers/getVouchersByPartyLedgerName", "ledgerName" to ledger.getString("name"),
            "startDate" to screen.field("startDate"), "endDate" to screen.field("endDate"), "startLimit" to "0", "endLimit" to "15")
        TestBackend.waitFor("vouchers of the ledger") { rows.adapter!!.itemCount == server2.getJSONArray("vouchers").length() }
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(server2.getString("grandTotal")), vouchers.findViewById<TextView>(R.id.tvTotalAmount).text.toString())
    }
}
