/*
 * Drives the receivable and payable screens under Robolectric and checks each one against the
 * backend's own answer to the same request, fetched through Money. Each test signs in, starts a
 * screen and waits until its list matches the fetched rows. It then clicks a row, takes the intent
 * that the click started and launches that activity itself, one level deeper each time. The second
 * test first writes a purchase into the backend's data, so the payable screens have to show it.
 */
package com.pelvara.livekeeping.dashboard

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.OutStandingBillwiseVoucherDetailActivity
import com.pelvara.livekeeping.activities.PayableActivity
import com.pelvara.livekeeping.activities.PayableDetailsActivity
import com.pelvara.livekeeping.activities.ReceivableActivity
import com.pelvara.livekeeping.activities.ReceivableDetailsActivity
import com.pelvara.livekeeping.utils.Utility
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Receivables and payables: parties, filters, a party's bills and on-account amount, a bill's vouchers, sharing. */
@RunWith(RobolectricTestRunner::class)
class OutstandingTest {

    /**
     * Collects the tvName text of each laid-out row in screen order, so it can be compared with
     * the order the backend returns.
     */
    private fun names(list: RecyclerView) = Money.rows(list).map { Money.text(it, R.id.tvName) }

    /**
     * Asks for the outstanding parties the way the list screen does: the all label passed in, then
     * both party groups, the first 20 rows and no search. The range matters only when filterBy is
     * Range, as in the 61-90 call below.
     */
    private fun outstanding(type: String, all: String, filterBy: String = "All", range: String = "0") =
        Money.data("Dashboard/getOutstandingDetails", "outstandingType" to type, "filterBy" to filterBy, "rangeValue" to range,
            "groupBy" to JSONArray(listOf(all, "Sundry Debtors", "Sundry Creditors")), "startLimit" to "0", "endLimit" to "20", "searchTerm" to "")

    @Test
    fun receivablesFilterAndOpenAPartysBillsAndABillsVouchers() {
        Money.signIn()
        val screen = TestBackend.start<ReceivableActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val all = outstanding("outstandingReceivable", "All Receivable")
        val parties = Money.objects(all.getJSONArray("outstanding"))
        Money.waitRows(list, parties.size, "receivables")
        assertEquals(parties.map { it.getString("name") }, names(list))
        // The header total is the backend's grandTotal passed through the app's own debit/credit
        // formatter, so the check does not depend on the format itself.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(all.getString("grandTotal")), Money.text(screen, R.id.tvTotalAmount))
        assertTrue(Money.sharedHtml(screen.findViewById(R.id.llRightThree)).contains(parties[0].getString("name")))

        // Filter: bills 61 to 90 days old only.
        screen.findViewById<View>(R.id.llRightTwo).performClick()
        // Only the first label is checked. Index 4, picked next, is expected to be the 61-90 days
        // range, as the request after it shows.
        val choices = Money.choices()
        assertEquals("All", choices[0])
        Money.pick(4)
        val aged = Money.objects(outstanding("outstandingReceivable", "All Receivable", "Range", "61-90").getJSONArray("outstanding"))
        // Also waits for the loader to close, so the names are not compared while a load is still
        // running.
        TestBackend.waitFor("aged receivables") { names(list) == aged.map { it.getString("name") } && !com.pelvara.livekeeping.api.LoadingHelper.getInstance().isDialogShowing() }
        screen.findViewById<View>(R.id.llRightTwo).performClick()
        Money.pick(0)
        TestBackend.waitFor("all again") { names(list) == parties.map { it.getString("name") } }

        // The party's row index equals its index in the backend list because the names were just
        // shown to match in order. A missing party gives -1, and the row lookup then throws.
        val at = parties.indexOfFirst { it.getString("name") == "Patel Enterprises" }
        Money.rows(list)[at].findViewById<View>(R.id.llParent).performClick()
        // nextStartedActivity hands over the intent the click started and removes it from the
        // queue. The test then launches that activity itself with the same intent.
        val open = Money.started(screen)!!
        assertEquals(ReceivableDetailsActivity::class.java.name, open.component?.className)
        val party = TestBackend.start<ReceivableDetailsActivity>(open).get()
        // Asks for only the first 15 bills, the row count the details screen is expected to load.
        val bills = Money.data("Vouchers/getOutstandingVouchersDetails", "partyLedgerName" to "Patel Enterprises", "vouchersType" to "Sales",
            "filterBy" to "All", "rangeValue" to "0", "startLimit" to "0", "endLimit" to "15", "searchTerm" to "")
        val billRows = Money.objects(bills.getJSONArray("outstanding"))
        val billList = party.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(billList, billRows.size, "Patel's bills")
        assertEquals(billRows.map { it.getString("voucherNumber") }, names(billList))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(bills.getJSONObject("onAccountDetails").getString("amount")), Money.text(party, R.id.tvAmount))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(bills.getString("grandTotal")), Money.text(party, R.id.tvTotalAmount))
        assertTrue(Money.sharedHtml(party.findViewById(R.id.llRightTwo)).contains(billRows[0].getString("voucherNumber")))

        // S-002 was raised by the sale and partly settled by receipts.
        val s001 = names(billList).indexOf("S-002")
        Money.rows(billList)[s001].findViewById<View>(R.id.llParent).performClick()
        val billIntent = Money.started(party)!!
        assertEquals(OutStandingBillwiseVoucherDetailActivity::class.java.name, billIntent.component?.className)
        val bill = TestBackend.start<OutStandingBillwiseVoucherDetailActivity>(billIntent).get()
        val voucherList = bill.findViewById<RecyclerView>(R.id.recyclerView)
        // Needs at least two rows: the bill itself comes first, then the receipts that settled
        // part of it. Every row after the first must be typed Receipt.
        TestBackend.waitFor("S-002's vouchers") { names(voucherList).size >= 2 }
        assertEquals("S-002", names(voucherList)[0])
        assertTrue(Money.rows(voucherList).drop(1).all { Money.text(it, R.id.tvType) == "Receipt" })

        // On account: the receipts and journals not against a bill.
        party.findViewById<View>(R.id.rl_onaccount).performClick()
        // The bill's intent was already taken from the queue above, so the next started activity
        // is the one the on-account click opened.
        val onAccount = TestBackend.start<OutStandingBillwiseVoucherDetailActivity>(Money.started(party)!!).get()
        // Only the number of on-account vouchers is compared, against the first 20 the backend
        // gives.
        val expected = Money.objects(Money.data("Vouchers/getOutstandingBillWiseVouchersDetails", "partyLedgerName" to "Patel Enterprises",
            "billType" to "On Account", "voucherNumber" to "On Account", "startLimit" to "0", "endLimit" to "20").getJSONArray("vouchers"))
        Money.waitRows(onAccount.findViewById(R.id.recyclerView), expected.size, "on-account vouchers")
    }

    @Test
    fun aNewPurchaseShowsUpInPayablesAsAnUnpaidBill() {
        Money.signIn()
        // Writes a purchase straight into the backend's data while holding the data object's lock,
        // so the write does not interleave with other access to it.
        val data = TestBackend.server!!.data
        synchronized(data) {
            data.addVoucher(JsonObject().apply {
                addProperty("companyId", "101")
                addProperty("voucherType", "Purchase")
                addProperty("voucherNumber", "A2-PUR-1")
                // Dated today, so the bill's age shows as 0 days and the overdue filter below
                // leaves it out.
                addProperty("date", data.today.toString())
                addProperty("party", "Kumar Hardware Distributors")
                addProperty("ledger", "Purchase Account")
                add("items", com.google.gson.JsonArray().apply { add(JsonObject().apply { addProperty("item", "Hex Bolt M10"); addProperty("qty", 10); addProperty("rate", 200) }) })
            })
        }
        val screen = TestBackend.start<PayableActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val parties = Money.objects(outstanding("outstandingPayable", "All Payable").getJSONArray("outstanding"))
        Money.waitRows(list, parties.size, "payables")
        assertEquals(parties.map { it.getString("name") }, names(list))
        val at = parties.indexOfFirst { it.getString("name") == "Kumar Hardware Distributors" }
        Money.rows(list)[at].findViewById<View>(R.id.llParent).performClick()
        val open = Money.started(screen)!!
        assertEquals(PayableDetailsActivity::class.java.name, open.component?.className)
        val party = TestBackend.start<PayableDetailsActivity>(open).get()
        val billList = party.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("the new bill") { names(billList).contains("A2-PUR-1") }
        val row = Money.rows(billList)[names(billList).indexOf("A2-PUR-1")]
        assertTrue(Money.text(row, R.id.tvDate).contains("0 days"))
        // Ten at 200 come to 2000. The expected 2360.00 adds a further 360 that the backend puts
        // on the bill.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit("2360.00"), Money.text(row, R.id.tvAmount))

        // Overdue leaves today's bill out.
        party.findViewById<View>(R.id.llRightOne).performClick()
        Money.pick(1)
        TestBackend.waitFor("overdue bills") { !com.pelvara.livekeeping.api.LoadingHelper.getInstance().isDialogShowing() && !names(billList).contains("A2-PUR-1") }
    }
}
