/*
 * Walks the cash and bank screens three levels deep: a list of groups, the ledgers of a group, and
 * the vouchers of a ledger. Each level is checked against an answer from Money.data for the
 * endpoint and parameters written here, not against fixed numbers. Each click's started intent is
 * passed to TestBackend.start to open the next level by hand. The cash vouchers start with the
 * answer's first voucher; the bank vouchers start with its last.
 */
package com.pelvara.livekeeping.dashboard

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.BankActivity
import com.pelvara.livekeeping.activities.BankDetailsActivity
import com.pelvara.livekeeping.activities.BankDetailsVouchersActivity
import com.pelvara.livekeeping.activities.CashActivity
import com.pelvara.livekeeping.activities.CashDetailsActivity
import com.pelvara.livekeeping.activities.CashDetailsVouchersActivity
import com.pelvara.livekeeping.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cash and bank: the groups, their ledgers, a ledger's vouchers with balances, and sharing them. */
@RunWith(RobolectricTestRunner::class)
class CashBankTest {

    /**
     * The tvName text of each row given by Money.rows, in list order.
     */
    private fun names(list: RecyclerView) = Money.rows(list).map { Money.text(it, R.id.tvName) }

    @Test
    fun cashGroupLedgerAndItsVouchers() {
        Money.signIn()
        val screen = TestBackend.start<CashActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows 0 to 20 of the groups matching "Cash". The screen must show the same names in the
        // same order, and their grandTotal.
        val groups = Money.data("Dashboard/getTrialBalanceDetails", "searchTerm" to "Cash", "startLimit" to "0", "endLimit" to "20")
        val rows = Money.objects(groups.getJSONArray("trialBalance"))
        Money.waitRows(list, rows.size, "cash groups")
        assertEquals(rows.map { it.getString("name") }, names(list))
        // The expected total goes through the same Utility formatter as the screen, so the check
        // does not depend on the number format.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(groups.getString("grandTotal")), Money.text(screen, R.id.tvTotalAmount))

        Money.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        // Starts by hand the group screen that the first row's click asked for.
        val group = TestBackend.start<CashDetailsActivity>(Money.started(screen)!!).get()
        // The ledgers of the first group, limited to rows 0 to 15.
        val ledgers = Money.objects(Money.data("Dashboard/getTrialBalanceVoucherDetails", "vouchersType" to rows[0].getString("name"),
            "startLimit" to "0", "endLimit" to "15").getJSONArray("trialBalance"))
        val groupList = group.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(groupList, ledgers.size, "cash ledgers")
        assertEquals(ledgers.map { it.getString("name") }, names(groupList))

        Money.rows(groupList)[0].findViewById<View>(R.id.llParent).performClick()
        val open = Money.started(group)!!
        assertEquals(CashDetailsVouchersActivity::class.java.name, open.component?.className)
        val ledger = TestBackend.start<CashDetailsVouchersActivity>(open).get()
        val answer = Money.data("Vouchers/getVouchersForCashOrBank", "partyLedgerName" to ledgers[0].getString("name"))
        val vouchers = Money.objects(answer.getJSONArray("vouchers"))
        val voucherList = ledger.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(voucherList, vouchers.size, "cash vouchers")
        // Cash rows keep the answer's order: the first row is the answer's first voucher, shown
        // with a "# " prefix.
        assertEquals("# " + vouchers[0].getString("voucherNumber"), Money.text(Money.rows(voucherList)[0], R.id.tvId))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(answer.getJSONObject("balance").getString("closingBalance")), Money.text(ledger, R.id.tvClosingBal))
        // Running balance of the last row is the closing balance.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(answer.getJSONObject("balance").getString("closingBalance").toDouble()),
            Money.text(Money.rows(voucherList).last(), R.id.tvBalance))
        // The shared HTML must contain the first voucher's number.
        assertTrue(Money.sharedHtml(ledger.findViewById(R.id.llRight)).contains(vouchers[0].getString("voucherNumber")))
    }

    @Test
    fun bankGroupLedgerAndItsVouchersNewestFirst() {
        Money.signIn()
        val screen = TestBackend.start<BankActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = Money.objects(Money.data("Dashboard/getTrialBalanceDetails", "searchTerm" to "bank", "startLimit" to "0", "endLimit" to "20").getJSONArray("trialBalance"))
        Money.waitRows(list, rows.size, "bank groups")
        // indexOfFirst gives -1 when the group is missing, and the row lookup then throws, so the
        // data must hold a "Bank Accounts" group.
        val at = rows.indexOfFirst { it.getString("name") == "Bank Accounts" }
        Money.rows(list)[at].findViewById<View>(R.id.llParent).performClick()
        val groupIntent = Money.started(screen)!!
        assertEquals(BankDetailsActivity::class.java.name, groupIntent.component?.className)
        val group = TestBackend.start<BankDetailsActivity>(groupIntent).get()
        val groupList = group.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for a name rather than a count, because only the State Bank of India row is used.
        TestBackend.waitFor("bank ledgers") { names(groupList).contains("State Bank of India") }
        Money.rows(groupList)[names(groupList).indexOf("State Bank of India")].findViewById<View>(R.id.llParent).performClick()
        val open = Money.started(group)!!
        assertEquals(BankDetailsVouchersActivity::class.java.name, open.component?.className)
        val ledger = TestBackend.start<BankDetailsVouchersActivity>(open).get()
        val answer = Money.data("Vouchers/getVouchersForCashOrBank", "partyLedgerName" to "State Bank of India")
        val vouchers = Money.objects(answer.getJSONArray("vouchers"))
        val voucherList = ledger.findViewById<RecyclerView>(R.id.recyclerView)
        Money.waitRows(voucherList, vouchers.size, "bank vouchers")
        // Bank rows run newest first: the first row shows the answer's last voucher.
        assertEquals("# " + vouchers.last().getString("voucherNumber"), Money.text(Money.rows(voucherList)[0], R.id.tvId))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(answer.getJSONObject("balance").getString("openingBalance")), Money.text(ledger, R.id.tvOpeningBal))
        assertTrue(Money.sharedHtml(ledger.findViewById(R.id.llRight)).contains("State Bank of India"))
    }
}
