/*
 * Checks the receipt and payment screens under Robolectric against the answers Money fetches from
 * the backend for the same requests. The receipt test follows one party from the list to its
 * vouchers, then into one voucher's bills and payment lines. The payment test switches the
 * grouping to month and back before opening a party. Each drill-down takes the intent that the row
 * click started and launches that activity by hand.
 */
package com.pelvara.livekeeping.dashboard

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.PaymentActivity
import com.pelvara.livekeeping.activities.PaymentCompanyWiseActivity
import com.pelvara.livekeeping.activities.ReceiptActivity
import com.pelvara.livekeeping.activities.ReceiptCompanyWiseActivity
import com.pelvara.livekeeping.activities.ReceiptPaymentVoucherDetailsActivity
import com.pelvara.livekeeping.utils.Utility
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Receipts and payments: by party, one party's vouchers, a voucher's bills and payment, and sharing. */
@RunWith(RobolectricTestRunner::class)
class ReceiptPaymentTest {

    /**
     * Asks for one voucher type grouped as given, with gross amounts and the first 20 rows. The
     * answer holds its rows under an array named after that type, which is how the callers read
     * it.
     */
    private fun summary(type: String, groupBy: String = "Ledger") =
        Money.data("Dashboard/purchaseOrSalesWiseSummary", "vouchersType" to JSONArray(listOf(type)), "groupBy" to groupBy,
            "groupByAmount" to "Gross", "startLimit" to "0", "endLimit" to "20")

    /**
     * Names of the laid-out rows in screen order.
     */
    private fun names(list: RecyclerView) = Money.rows(list).map { Money.text(it, R.id.tvName) }

    @Test
    fun receiptsByPartyOpenThePartysVouchersAndAVouchersDetails() {
        Money.signIn()
        val screen = TestBackend.start<ReceiptActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val byParty = summary("Receipt")
        val parties = Money.objects(byParty.getJSONArray("Receipt"))
        Money.waitRows(list, parties.size, "receipts by party")
        assertEquals(parties.map { it.getString("name") }, names(list))
        // The header total is the backend's grandTotal run through the app's own formatter.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(byParty.getString("grandTotal")), Money.text(screen, R.id.tvTotalAmount))
        assertTrue(Money.sharedHtml(screen.findViewById(R.id.llRightThree)).contains(parties[0].getString("name")))

        // The row index equals the backend index because the names were just matched in order. A
        // missing party gives -1, and the row lookup then throws.
        val at = parties.indexOfFirst { it.getString("name") == "Sharma Traders" }
        Money.rows(list)[at].findViewById<View>(R.id.llParent).performClick()
        val open = Money.started(screen)!!
        assertEquals(ReceiptCompanyWiseActivity::class.java.name, open.component?.className)
        val party = TestBackend.start<ReceiptCompanyWiseActivity>(open).get()
        // Asks for the first 15 vouchers, the page the party screen is expected to show.
        val vouchers = Money.data("Vouchers/getVouchersForPaymentOrReceipts", "vouchersType" to JSONArray(listOf("Receipt")),
            "partyLedgerName" to "Sharma Traders", "startLimit" to "0", "endLimit" to "15")
        val rows = Money.objects(vouchers.getJSONArray("vouchers"))
        val partyList = party.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(partyList, rows.size, "the party's receipts")
        assertEquals(rows.map { it.getString("voucherNumber") }, names(partyList))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(rows[0].getString("total")), Money.text(Money.rows(partyList)[0], R.id.tvAmount))

        Money.rows(partyList)[0].findViewById<View>(R.id.llParent).performClick()
        val detailsIntent = Money.started(party)!!
        assertEquals(ReceiptPaymentVoucherDetailsActivity::class.java.name, detailsIntent.component?.className)
        val details = TestBackend.start<ReceiptPaymentVoucherDetailsActivity>(detailsIntent).get()
        // Loads the details of the first voucher by its guid. Its bills are those of the party's
        // ledger entry, and first throws if there is no such entry.
        val voucher = Money.data("Vouchers/voucherDetailsForPaymentAndReceipts", "guid" to rows[0].getString("guid")).getJSONObject("voucherdetails")
        val bills = Money.objects(voucher.getJSONArray("ledgerEntries")).first { it.getString("ledgerName") == "Sharma Traders" }.getJSONArray("forBills")
        // The party name appearing is taken as the sign that the details have loaded.
        TestBackend.waitFor("voucher details") { Money.text(details, R.id.tvCompanyName) == "Sharma Traders" }
        // Counts adapter items rather than laid-out rows for the bill list.
        assertEquals(bills.length(), details.findViewById<RecyclerView>(R.id.recyclerViewSummary).adapter!!.itemCount)
        // Here the total is parsed to a Double before formatting, so the formatter's numeric form
        // is used.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(rows[0].getString("total").toDouble()), Money.text(details, R.id.tvGrossTotal))
        // The payment lines must hold exactly one row, naming the expected bank ledger.
        val payment = Money.rows(details.findViewById(R.id.recyclerViewPaymentDetails))
        assertEquals(1, payment.size)
        assertEquals("State Bank of India", Money.text(payment[0], R.id.tvName))
        // This screen's share button is llRight, not llRightThree as on the lists.
        assertTrue(Money.sharedHtml(details.findViewById(R.id.llRight)).contains(rows[0].getString("voucherNumber")))
    }

    @Test
    fun paymentsByPartyAndOnePartysPayments() {
        Money.signIn()
        val screen = TestBackend.start<PaymentActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val parties = Money.objects(summary("Payment").getJSONArray("Payment"))
        Money.waitRows(list, parties.size, "payments by party")
        assertEquals(parties.map { it.getString("name") }, names(list))
        assertTrue(Money.sharedHtml(screen.findViewById(R.id.llRightThree)).contains(parties[0].getString("name")))

        // By month.
        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        // Index 3 of the grouping choices is expected to be month, as the request after it shows.
        Money.pick(3)
        val months = Money.objects(summary("Payment", "Month").getJSONArray("Payment")).map { it.getString("name") }
        TestBackend.waitFor("months") { names(list) == months }

        screen.findViewById<View>(R.id.rlSearchByLedger).performClick()
        // Index 0 brings back the grouping by party.
        Money.pick(0)
        TestBackend.waitFor("parties again") { names(list) == parties.map { it.getString("name") } }
        // Same index rule as in the receipt test: a party's position in the backend list is its
        // position on screen.
        val at = parties.indexOfFirst { it.getString("name") == "Mehta Steel Suppliers" }
        Money.rows(list)[at].findViewById<View>(R.id.llParent).performClick()
        val open = Money.started(screen)!!
        assertEquals(PaymentCompanyWiseActivity::class.java.name, open.component?.className)
        val party = TestBackend.start<PaymentCompanyWiseActivity>(open).get()
        // Fetches the party's first 15 payments, which are compared by voucher number in order.
        val vouchers = Money.objects(Money.data("Vouchers/getVouchersForPaymentOrReceipts", "vouchersType" to JSONArray(listOf("Payment")),
            "partyLedgerName" to "Mehta Steel Suppliers", "startLimit" to "0", "endLimit" to "15").getJSONArray("vouchers"))
        val partyList = party.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(partyList, vouchers.size, "the party's payments")
        assertEquals(vouchers.map { it.getString("voucherNumber") }, names(partyList))
    }
}
