/*
 * Checks the top reports screen against Reports/getTopReports sent directly. It first checks the
 * default top customers by sales, then the fifth entry of the report-by dialog, items sold by
 * quantity, and finally the HTML handed to the PDF renderer. The local server helper sends the
 * screen's own dates and a first page of 5. The expected lists therefore match the screen row for
 * row and in the same order. The first customer's row is also tapped to check what it passes to
 * the party vouchers screen.
 */
package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.MasterPartyDetailsVoucherActivity
import com.pelvara.livekeeping.activities.TopReportActivity
import com.pelvara.livekeeping.utils.Utility
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Top reports: the top customers (opening a customer's sales), items by quantity, and share. */
@RunWith(RobolectricTestRunner::class)
class TopReportTest {

    /**
     * Reads each laid-out row's tvItemName text; rows without that view are skipped by mapNotNull.
     */
    private fun names(list: RecyclerView) = Reports.rows(list).mapNotNull { it.findViewById<TextView>(R.id.tvItemName)?.text?.toString() }

    @Test
    fun topCustomersAndItemsByQuantity() {
        Reports.signIn()
        val screen = TestBackend.start<TopReportActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // vouchersType goes as a JSON array holding one type, and the dates are read from the
        // activity's own startDate and endDate properties.
        fun server(by: String, type: String) = Reports.data("Reports/getTopReports", "vouchersType" to JSONArray().put(type), "reportBy" to by,
            "startDate" to screen.startDate, "endDate" to screen.endDate, "startLimit" to "0", "endLimit" to "5")
        val customers = server("Customers", "Sales")
        val top = customers.getJSONArray("listing")
        assertTrue(top.length() > 0)
        TestBackend.waitFor("top customers") { names(list) == (0 until top.length()).map { top.getJSONObject(it).getString("name") } }
        // grandTotal is read as a string and passed through the app's formatter, so the total is
        // matched exactly as the screen shows it.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(customers.getString("grandTotal")), screen.findViewById<TextView>(R.id.tvTotalAmount).text.toString())

        Reports.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        val open = Reports.started(screen)!!
        assertEquals(MasterPartyDetailsVoucherActivity::class.java.name, open.component?.className)
        // The first customer's name must travel as partyLedgerName to the party vouchers screen.
        assertEquals(top.getJSONObject(0).getString("name"), open.getStringExtra("partyLedgerName"))

        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        // Index 4 is the dialog's fifth entry; the request below expects that choice to show items
        // sold by quantity.
        ListDialog.choose(4)
        val items = server("Items Sold by Quantity", "Sales").getJSONArray("listing")
        TestBackend.waitFor("items by quantity") { names(list) == (0 until items.length()).map { items.getJSONObject(it).getString("name") } }
        val first = items.getJSONObject(0)
        // The quantity text must end with qty and unit joined by one space, so qty 12 and unit Pcs
        // give text ending in "12 Pcs".
        assertTrue(Reports.text(Reports.rows(list)[0], R.id.tvItemqty).endsWith(first.getString("qty") + " " + first.getString("unit")))

        val html = Reports.sharedHtml(screen.findViewById(R.id.llRightFour))
        assertTrue(html.contains("Items Sold by Quantity") && html.contains(first.getString("name")))
    }
}
