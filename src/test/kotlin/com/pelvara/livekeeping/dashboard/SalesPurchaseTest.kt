/*
 * Exercises the sales and purchase reports under Robolectric, comparing what each screen shows
 * with the backend's answer to the same summary request. The first test steps one sales screen
 * through gross/net, each grouping, the drill-downs, search, sharing and the last-year filter,
 * waiting after every tap until the list matches. The paging test seeds 25 sales for a second
 * company and scrolls until every row has arrived. The last test checks the purchase list and
 * graph, then starts a party's sales screen directly with hand-built extras.
 */
package com.pelvara.livekeeping.dashboard

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.MasterPartyDetailsVoucherActivity
import com.pelvara.livekeeping.activities.MasterPartyDetailsVoucherDetailsActivity
import com.pelvara.livekeeping.activities.PurchaseActivity
import com.pelvara.livekeeping.activities.SalesActivity
import com.pelvara.livekeeping.activities.SalesCompanyWiseActivity
import com.pelvara.livekeeping.activities.ViewGraphSalesPurchaseActivity
import com.pelvara.livekeeping.utils.Utility
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sales and purchase reports: grouping, gross/net, date filter, search, paging, the graph, sharing, and a party's sales. */
@RunWith(RobolectricTestRunner::class)
class SalesPurchaseTest {

    /**
     * Builds the summary request for the given voucher types. The extra fields come after the
     * defaulted parameters, so a caller passing them must also give amount and companyId by
     * position, as the cash-sales call does.
     */
    private fun summary(types: List<String>, groupBy: String, amount: String = "Gross", companyId: String = "101", vararg more: Pair<String, Any>) =
        Money.data("Dashboard/purchaseOrSalesWiseSummary", "vouchersType" to JSONArray(types), "groupBy" to groupBy,
            "groupByAmount" to amount, "startLimit" to "0", "endLimit" to "20", *more, companyId = companyId)

    /**
     * Names of the laid-out rows in screen order.
     */
    private fun names(list: RecyclerView) = Money.rows(list).map { Money.text(it, R.id.tvName) }

    @Test
    fun salesGroupsTogglesNetDrillsDownFiltersSearchesAndShares() {
        Money.signIn()
        val screen = TestBackend.start<SalesActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Credit notes are asked for together with sales, but the rows still come back under the
        // Sales key. The backend's returnNote is checked in the header below.
        val sales = listOf("Sales", "Credit Note")
        val byLedger = summary(sales, "Ledger")
        val parties = Money.objects(byLedger.getJSONArray("Sales"))
        Money.waitRows(list, parties.size, "sales by ledger")
        assertEquals(parties.map { it.getString("name") }, names(list))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(parties[0].getString("voucherAmount")), Money.text(Money.rows(list)[0], R.id.tvAmount))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(byLedger.getString("voucherTotalAmount")), Money.text(screen, R.id.tvSalesAmount))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(byLedger.getString("returnNote")), Money.text(screen, R.id.tvReturnNote))

        // Net leaves the taxes out.
        screen.findViewById<View>(R.id.switchGross).performClick()
        val net = summary(sales, "Ledger", "Net")
        TestBackend.waitFor("net total") { Money.text(screen, R.id.tvSalesAmount) == Utility.getAbsoluteAmountInFormatDebitCredit(net.getString("voucherTotalAmount")) }
        // The net total must be strictly below the gross one fetched before the toggle.
        assertTrue(net.getString("voucherTotalAmount").toDouble() < byLedger.getString("voucherTotalAmount").toDouble())
        assertEquals("Net", Money.text(screen, R.id.tvSwitchText))

        // Voucher type, then one type's parties; back returns to the types.
        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        // Index 2 of the grouping choices is expected to be voucher type, as the request after it
        // shows.
        Money.pick(2)
        val types = Money.objects(summary(sales, "Voucher Type").getJSONArray("Sales")).map { it.getString("name") }
        TestBackend.waitFor("voucher types") { names(list) == types }
        Money.rows(list)[types.indexOf("Cash Sales")].findViewById<View>(R.id.llParent).performClick()
        // Tapping a voucher type narrows the ledger grouping to that type, so the expected parties
        // come from a Ledger request with a voucherType field.
        val cashSales = Money.objects(summary(sales, "Ledger", "Gross", "101", "voucherType" to "Cash Sales").getJSONArray("Sales")).map { it.getString("name") }
        TestBackend.waitFor("cash sales parties") { names(list) == cashSales }
        // Back steps out of the drill-down to the types instead of closing the screen.
        screen.onBackPressed()
        TestBackend.waitFor("voucher types again") { names(list) == types }

        // Month, then one month's bills, then a bill opens its voucher.
        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        // Index 4 is expected to be month.
        Money.pick(4)
        val months = Money.objects(summary(sales, "Month").getJSONArray("Sales"))
        TestBackend.waitFor("months") { names(list) == months.map { it.getString("name") } }
        Money.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        // Waits until the first row shows its tvId, the voucher number that the bill row passes on
        // below.
        TestBackend.waitFor("bills of the month") { Money.rows(list).isNotEmpty() && Money.rows(list)[0].findViewById<View>(R.id.tvId).visibility == View.VISIBLE }
        assertTrue(Money.text(screen, R.id.tvTitle).contains(" To "))
        Money.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        val bill = Money.started(screen)!!
        assertEquals(MasterPartyDetailsVoucherDetailsActivity::class.java.name, bill.component?.className)
        // The bill row's tvId text is what the voucher screen receives as voucherNumber.
        assertEquals(Money.text(Money.rows(list)[0], R.id.tvId), bill.getStringExtra("voucherNumber"))
        // Opening a bill leaves the month drill-down; choosing Month again restores the year.
        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        Money.pick(4)
        TestBackend.waitFor("months again") { names(list) == months.map { it.getString("name") } }

        // Ledger again; a party opens its vouchers.
        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        Money.pick(0)
        TestBackend.waitFor("ledgers again") { names(list) == parties.map { it.getString("name") } }
        Money.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        val party = Money.started(screen)!!
        assertEquals(MasterPartyDetailsVoucherActivity::class.java.name, party.component?.className)
        // The first party row passes its name on as partyLedgerName.
        assertEquals(parties[0].getString("name"), party.getStringExtra("partyLedgerName"))

        // Search from three letters.
        val term = parties.last().getString("name").take(5)
        screen.onQueryTextChange(term)
        TestBackend.waitFor("search") { names(list).isNotEmpty() && names(list).all { it.contains(term, true) } }
        // Clearing the search must bring back the full party count.
        screen.onQueryTextChange("")
        TestBackend.waitFor("search cleared") { names(list).size == parties.size }

        // Sharing gives the report of the rows shown.
        val html = Money.sharedHtml(screen.findViewById(R.id.llRightThree))
        assertTrue(html.contains(parties[0].getString("name")) && html.contains("Sales"))

        // Last financial year: the server's rows for that year (none in the sample data).
        screen.findViewById<View>(R.id.llRightTwo).performClick()
        Money.pick(7)
        TestBackend.waitFor("last year") { Money.text(screen, R.id.tvTitle).contains(" To ") && screen.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        // No rows are laid out for last year; the no-data view shows instead.
        assertEquals(0, Money.rows(list).size)
    }

    @Test
    fun salesPagesTwentyRowsAtATimeUntilTheLast() {
        // Company 102 receives the 25 seeded sales, each to its own party, so company 101's data
        // is left as it was.
        Money.signIn("102")
        val data = TestBackend.server!!.data
        synchronized(data) {
            for (i in 1..25) {
                data.addVoucher(JsonObject().apply {
                    addProperty("companyId", "102")
                    addProperty("voucherType", "Sales")
                    addProperty("voucherNumber", "A2-P$i")
                    addProperty("date", data.today.toString())
                    addProperty("party", "A2 Paging Party " + i.toString().padStart(2, '0'))
                    addProperty("ledger", "Sales Account")
                    add("items", JsonArray().apply { add(JsonObject().apply { addProperty("item", "Cattle Feed 25kg"); addProperty("qty", 1); addProperty("rate", 600) }) })
                })
            }
        }
        // totalCounts is the backend's count of rows across all pages. A value above 20 means a
        // second page exists.
        val total = summary(listOf("Sales", "Credit Note"), "Ledger", companyId = "102").getInt("totalCounts")
        assertTrue(total > 20)
        val screen = TestBackend.start<SalesActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(list, 20, "first page")
        // The adapter holds one item beyond the 20 party rows counted by waitRows.
        assertEquals(21, list.adapter!!.itemCount)
        // Laying out exposes the last row to the paging listener. The second page must bring the
        // count up to the total, with the extra item gone.
        Money.scrollToEnd(list)
        Money.waitRows(list, total, "second page")
        assertEquals(total, list.adapter!!.itemCount)
        Money.scrollToEnd(list)
        TestBackend.waitFor("no third page") { true }
        // After the last page, a further scroll leaves the count at the total.
        assertEquals(total, list.adapter!!.itemCount)
    }

    @Test
    fun purchaseListGraphAndAPartysSales() {
        Money.signIn()
        val screen = TestBackend.start<PurchaseActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val purchases = summary(listOf("Purchase", "Debit Note"), "Ledger")
        val suppliers = Money.objects(purchases.getJSONArray("Purchase"))
        Money.waitRows(list, suppliers.size, "purchases")
        assertEquals(suppliers.map { it.getString("name") }, names(list))
        // Only checks that the purchase return note is not empty.
        assertNotEquals("", Money.text(screen, R.id.tvReturnNote))
        val html = Money.sharedHtml(screen.findViewById(R.id.llRightThree))
        assertTrue(html.contains(suppliers[0].getString("name")))

        screen.findViewById<View>(R.id.tvViewGraph).performClick()
        val graphIntent = Money.started(screen)!!
        assertEquals(ViewGraphSalesPurchaseActivity::class.java.name, graphIntent.component?.className)
        val graph = TestBackend.start<ViewGraphSalesPurchaseActivity>(graphIntent).get()
        val months = Money.objects(summary(listOf("Purchase", "Debit Note"), "Month").getJSONArray("Purchase"))
        val chart = graph.findViewById<BarChart>(R.id.barChart)
        // Expects one bar per month of the Month grouping. The first bar's height must equal the
        // absolute first month total, within 0.01.
        TestBackend.waitFor("bars") { chart.data != null && chart.data.dataSets[0].entryCount == months.size }
        assertEquals(Math.abs(months[0].getString("totalAmount").toFloat()), chart.data.dataSets[0].getEntryForIndex(0).y, 0.01f)

        // One party's sales, gross, with its credit notes taken off.
        val ledger = TestBackend.server!!.data.ledger("101", "Sharma Traders")!!
        // Started directly with intent extras rather than through a row click: the party name, the
        // ledger guid and the gross switch.
        val partySales = TestBackend.start<SalesCompanyWiseActivity>(Intent().putExtra("companyName", "Sharma Traders")
            .putExtra("ledgerId", ledger.get("guid").asString).putExtra("switch", "gross")).get()
        val answer = Money.data("LedgerSales", "ledgerId" to ledger.get("guid").asString, "filter" to "gross")
        val vouchers = partySales.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("party's sales") { vouchers.adapter!!.itemCount == answer.getJSONArray("voucherDetails").length() }
        // This total uses the plain amount formatter, not the debit/credit one.
        assertEquals(Utility.getFormattedAmount(answer.getString("totalSales")), Money.text(partySales, R.id.tvTotalAmount))
        // A positive return shows that credit notes were taken off the party's gross sales.
        assertTrue(answer.getString("return").toDouble() > 0)
    }
}
