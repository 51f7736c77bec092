/*
 * Checks the balance sheet, profit and loss and trial balance screens against direct backend
 * queries over Reports.startDate and Reports.endDate, along with the group, ledger and stock
 * screens they open. Group rows from all three reports open TrialBalanceDetailActivity. Inside it,
 * a subgroup opens in the same activity, while a ledger or the stock row starts a new one. The
 * balance sheet test also steps the financial year with the arrows and checks that quick
 * back-and-forth clicks leave only the displayed year's rows. The other two tests end by checking
 * the shared HTML.
 */
package com.pelvara.livekeeping.reports

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.BalanceSheetActivity
import com.pelvara.livekeeping.activities.LedgerReportsVouchersActivity
import com.pelvara.livekeeping.activities.ProfitAndLossActivity
import com.pelvara.livekeeping.activities.TrialBalanceActivity
import com.pelvara.livekeeping.activities.TrialBalanceDetailActivity
import com.pelvara.livekeeping.activities.TrialBalanceDetailStockItemsActivity
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** Balance sheet, profit and loss and trial balance, with their group, ledger and stock details. */
@RunWith(RobolectricTestRunner::class)
class FinalAccountsTest {

    /**
     * Reads the text of view id from each row in adapter order. It is used both to compare whole
     * lists and to look up rows by name.
     */
    private fun names(list: RecyclerView, id: Int) = Reports.rows(list).map { Reports.text(it, id) }

    @Test
    fun balanceSheetShowsGroupsByYearAndOpensGroupDetails() {
        Reports.signIn()
        val screen = TestBackend.start<BalanceSheetActivity>().get()
        val assets = screen.findViewById<RecyclerView>(R.id.recyclerViewAssets)
        val liabilities = screen.findViewById<RecyclerView>(R.id.recyclerViewLiabilities)
        val sheet = Reports.data("Reports/getBalancesheetReports", "startDate" to Reports.startDate, "endDate" to Reports.endDate)
        val serverAssets = sheet.getJSONObject("BalancesheetDetails").getJSONArray("balanceAssets")
        val serverLiabilities = sheet.getJSONObject("BalancesheetDetails").getJSONArray("balanceLiabilities")
        // Both sides load separately, so the wait requires both adapters to match the server
        // counts.
        TestBackend.waitFor("balance sheet") { assets.adapter!!.itemCount == serverAssets.length() && liabilities.adapter!!.itemCount == serverLiabilities.length() }
        val firstRow = Reports.rows(assets)[0]
        assertEquals(serverAssets.getJSONObject(0).getString("name"), Reports.text(firstRow, R.id.tvChildName))
        // Row amounts and side totals pass through getAbsoluteAmountInFormatDebitCredit, the same
        // formatter the screen uses.
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(serverAssets.getJSONObject(0).getString("amount")), Reports.text(firstRow, R.id.tvChildAmount))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(sheet.getString("debitTotal")), screen.findViewById<TextView>(R.id.tvAssetsAmount).text.toString())
        assertTrue(names(liabilities, R.id.tvChildName).contains("Profit & Loss A/c"))
        // The two sides agree.
        fun figure(id: Int) = screen.findViewById<TextView>(id).text.toString().filter { it.isDigit() || it == '.' }
        assertEquals(figure(R.id.tvAssetsAmount), figure(R.id.tvLiabilitiesAmount))

        // The group opens its detail: the closing stock first, then the group's own groups and ledgers.
        Reports.rows(assets).first { Reports.text(it, R.id.tvChildName) == "Current Assets" }.findViewById<android.view.View>(R.id.llParent).performClick()
        val open = Reports.started(screen)!!
        assertEquals(TrialBalanceDetailActivity::class.java.name, open.component?.className)
        val detail = TestBackend.start<TrialBalanceDetailActivity>(open).get()
        val rows = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // parentName is sent as a one-element JSON array, and only the first 20 children are
        // fetched. The screen shows one extra row, the closing stock, ahead of them, hence the 1 +
        // in the wait.
        val children = Reports.data("Reports/getGroupSummary", "parentName" to org.json.JSONArray().put("Current Assets"),
            "startDate" to Reports.startDate, "endDate" to Reports.endDate, "startLimit" to "0", "endLimit" to "20")
        TestBackend.waitFor("group details") { rows.adapter!!.itemCount == 1 + children.getJSONArray("groupSummary").length() }
        val shown = names(rows, R.id.tvName)
        assertEquals("Closing Stock", shown[0])
        assertTrue(shown.contains("Sundry Debtors"))
        // A group with children opens in place, a ledger opens its vouchers.
        Reports.rows(rows).first { Reports.text(it, R.id.tvName) == "Sundry Debtors" }.findViewById<android.view.View>(R.id.rlParent).performClick()
        // Drilling into a subgroup stays in the same activity, so the wait checks that the title
        // changed and that the ledger appears in the same list.
        TestBackend.waitFor("debtors") { detail.findViewById<TextView>(R.id.tvTitle).text.toString() == "Sundry Debtors" && names(rows, R.id.tvName).contains("Sharma Traders") }
        Reports.rows(rows).first { Reports.text(it, R.id.tvName) == "Sharma Traders" }.findViewById<android.view.View>(R.id.rlParent).performClick()
        // A ledger row does start a new screen, and it passes the ledger's name as the ledgerName
        // extra.
        val vouchers = Reports.started(detail)!!
        assertEquals(LedgerReportsVouchersActivity::class.java.name, vouchers.component?.className)
        assertEquals("Sharma Traders", vouchers.getStringExtra("ledgerName"))

        // The year arrow asks for the year before.
        val last = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }
        // The previous financial year's bounds come from a calendar moved back one year, so they
        // hold on whichever side of the year boundary the test runs.
        val before = Reports.data("Reports/getBalancesheetReports", "startDate" to FinancialYearHelper.displayFinancialStartDate(last, "yyyy-MM-dd"),
            "endDate" to FinancialYearHelper.displayFinancialEndDate(last, "yyyy-MM-dd"))
        screen.findViewById<ImageView>(R.id.ivArrowLeft).performClick()
        // The label changes on the click itself, before any data arrives, so it is asserted
        // without waiting.
        assertEquals(FinancialYearHelper.displayFinancialYear(last), screen.findViewById<TextView>(R.id.tvDate).text.toString())
        TestBackend.waitFor("last year") {
            screen.findViewById<TextView>(R.id.tvAssetsAmount).text.toString() == Utility.getAbsoluteAmountInFormatDebitCredit(before.getString("debitTotal"))
        }
        // Back and forth before the first answer: only the year shown has rows, each once.
        screen.findViewById<ImageView>(R.id.ivArrowLeft).performClick()
        screen.findViewById<ImageView>(R.id.ivArrowRight).performClick()
        TestBackend.settle()
        val lastYear = before.getJSONObject("BalancesheetDetails").getJSONArray("balanceLiabilities")
        assertEquals((0 until lastYear.length()).map { lastYear.getJSONObject(it).getString("name") }, names(liabilities, R.id.tvChildName))
    }

    @Test
    fun profitAndLossShowsGroupsLedgersStockAndShares() {
        Reports.signIn()
        val screen = TestBackend.start<ProfitAndLossActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewAssets)
        val server = Reports.data("Reports/getProfitAndLossReports", "startDate" to Reports.startDate, "endDate" to Reports.endDate)
            .getJSONObject("profitAndLossDetails").getJSONArray("profitandloss")
        TestBackend.waitFor("profit and loss") { list.adapter!!.itemCount == server.length() }
        val shown = names(list, R.id.tvChildName)
        // Compares the whole list of group names, so both order and count must match the server.
        assertEquals((0 until server.length()).map { server.getJSONObject(it).getString("groupName") }, shown)

        // Second level: a group's ledgers.
        Reports.rows(list).first { Reports.text(it, R.id.tvChildName) == "Sales Accounts" }.findViewById<android.view.View>(R.id.llParent).performClick()
        val open = Reports.started(screen)!!
        assertEquals(TrialBalanceDetailActivity::class.java.name, open.component?.className)
        val detail = TestBackend.start<TrialBalanceDetailActivity>(open).get()
        val rows = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // The group's ledgers load asynchronously in the detail screen, so the check waits for the
        // ledger name instead of asserting at once.
        TestBackend.waitFor("sales ledgers") { names(rows, R.id.tvName).contains("Sales Account") }

        // Closing stock opens the stock items.
        Reports.rows(list).first { Reports.text(it, R.id.tvChildName) == "Closing Stock" }.findViewById<android.view.View>(R.id.llParent).performClick()
        val stock = Reports.started(screen)!!
        assertEquals(TrialBalanceDetailStockItemsActivity::class.java.name, stock.component?.className)
        val items = TestBackend.start<TrialBalanceDetailStockItemsActivity>(stock).get()
        val itemList = items.findViewById<RecyclerView>(R.id.recyclerView)
        val summary = Reports.data("Reports/getStockSummary", "startDate" to Reports.startDate, "endDate" to Reports.endDate, "startLimit" to "0", "endLimit" to "20")
        // Only a lower bound is checked: the list must hold at least as many rows as the first
        // 20-row page the query returned.
        TestBackend.waitFor("stock items") { itemList.adapter!!.itemCount >= summary.getJSONArray("stockSummary").length() }
        val row = Reports.rows(itemList)[0]
        assertEquals(summary.getJSONArray("stockSummary").getJSONObject(0).getString("stockItemName"), Reports.text(row, R.id.tvStockName))

        val html = Reports.sharedHtml(screen.findViewById<LinearLayout>(R.id.llRight))
        // The shared HTML escapes the ampersand, so the title is matched as "Profit &amp; Loss".
        assertTrue(html.contains("Profit &amp; Loss") && html.contains("Sales Accounts"))
    }

    @Test
    fun trialBalanceShowsTotalsOpeningStockAndShares() {
        Reports.signIn()
        val screen = TestBackend.start<TrialBalanceActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val server = Reports.data("Reports/getTrialBalanceReports", "startDate" to Reports.startDate, "endDate" to Reports.endDate)
        TestBackend.waitFor("trial balance") { list.adapter!!.itemCount == server.getJSONArray("trialBalance").length() }
        // Unlike the other reports, the trial balance debit total is compared through
        // getFormattedAmountWithoutRupee.
        assertEquals(Utility.getFormattedAmountWithoutRupee(server.getString("totalDebitAmount")), screen.findViewById<TextView>(R.id.tvDebitTotal).text.toString())

        // Current Assets from the trial balance starts with the opening stock, which opens the items.
        Reports.rows(list).first { Reports.text(it, R.id.tvName) == "Current Assets" }.findViewById<android.view.View>(R.id.rlParent).performClick()
        val detail = TestBackend.start<TrialBalanceDetailActivity>(Reports.started(screen)!!).get()
        val rows = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // More than one row means the opening stock row plus at least one loaded child.
        TestBackend.waitFor("current assets") { rows.adapter!!.itemCount > 1 }
        assertEquals("Opening Stock", names(rows, R.id.tvName)[0])
        Reports.rows(rows)[0].findViewById<android.view.View>(R.id.rlParent).performClick()
        // Only the intent is checked; the stock items screen is not started here.
        assertEquals(TrialBalanceDetailStockItemsActivity::class.java.name, Reports.started(detail)?.component?.className)

        val html = Reports.sharedHtml(screen.findViewById<LinearLayout>(R.id.llRight))
        assertTrue(html.contains("Trial Balance") && html.contains("Current Assets"))
    }
}
