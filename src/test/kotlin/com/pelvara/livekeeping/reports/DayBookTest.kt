/*
 * Drives the day book, journal voucher details and last sync screens under Robolectric, and checks
 * each screen against the same report fetched directly through Reports.data. Each test signs in
 * and starts an activity with TestBackend.start. It then polls with TestBackend.waitFor until the
 * asynchronous load has filled the RecyclerView, and only then asserts on rows. Expected values
 * come from the server's answer rather than fixed data, so the checks follow whatever vouchers the
 * backend holds at the time. Detail screens are reached by clicking a row, taking the intent that
 * click started, and starting that activity from it.
 */
package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.DayBookActivity
import com.pelvara.livekeeping.activities.JournalVoucherDetailsActivity
import com.pelvara.livekeeping.activities.LastSyncActivity
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The day book (date filter, paging, share), a journal voucher's details and the last sync list. */
@RunWith(RobolectricTestRunner::class)
class DayBookTest {

    /**
     * Keeps only rows that have a tvId view. Rows without it are dropped, so list index 0 and
     * index 15 line up with the same positions in the server's vouchers array.
     */
    private fun voucherRows(list: RecyclerView) = Reports.rows(list).filter { it.findViewById<TextView>(R.id.tvId) != null }

    @Test
    fun dayBookFiltersByDatePagesAndShares() {
        Reports.signIn()
        val screen = TestBackend.start<DayBookActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val today = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        // Fetches the first page (0 to 15) of today's vouchers only to learn totalCounts. The
        // first page shows at most 15 rows, hence minOf(todays, 15) below. With no vouchers today
        // the wait expects zero rows.
        val todays = Reports.data("Reports/getDayBookReports", "startDate" to today, "endDate" to today, "startLimit" to "0", "endLimit" to "15").getInt("totalCounts")
        // Waiting for the loading dialog to close as well as the row count means the date change
        // below starts from an idle screen.
        TestBackend.waitFor("today's day book") { !LoadingHelper.getInstance().isDialogShowing() && voucherRows(list).size == minOf(todays, 15) }

        // This financial year, 15 rows a page.
        screen.findViewById<TextView>(R.id.tvDate).performClick()
        // Position 6 of the date list must be the financial-year choice, since the rows are
        // compared with the fyStart to fyEnd range queried next.
        ListDialog.choose(6)
        val now = Calendar.getInstance()
        val fyStart = FinancialYearHelper.displayFinancialStartDate(now, "yyyy-MM-dd")
        val fyEnd = FinancialYearHelper.displayFinancialEndDate(now, "yyyy-MM-dd")
        // Up to 1000 vouchers of the year come back in one call, so expected rows can be read by
        // index. More than 30 are required so that a full second page exists to scroll into.
        val year = Reports.data("Reports/getDayBookReports", "startDate" to fyStart, "endDate" to fyEnd, "startLimit" to "0", "endLimit" to "1000")
        assertTrue(year.getInt("totalCounts") > 30)
        // Exactly 15 means only the first page is on screen, so server index 0 must be visible row
        // 0.
        TestBackend.waitFor("first page") { voucherRows(list).size == 15 }
        val first = year.getJSONArray("vouchers").getJSONObject(0)
        assertEquals(first.getString("voucherNumber"), Reports.text(voucherRows(list)[0], R.id.tvId))
        assertEquals(first.getString("partyLedgerName"), Reports.text(voucherRows(list)[0], R.id.tvName))
        assertEquals(screen.getString(R.string.str_date_question, first.getString("voucherDate")), Reports.text(voucherRows(list)[0], R.id.tvDate))
        // Scrolling to the end appends the next 15 in order.
        list.scrollToEnd()
        // At least 30 rows means page two has arrived. Row 15 is its first row and must match
        // server index 15, which proves pages are appended in order.
        TestBackend.waitFor("second page") { voucherRows(list).size >= 30 }
        val sixteenth = year.getJSONArray("vouchers").getJSONObject(15)
        assertEquals(sixteenth.getString("voucherNumber"), Reports.text(voucherRows(list)[15], R.id.tvId))

        // A journal opens its details: each ledger with its side and amount.
        val journal = voucherRows(list).first { Reports.text(it, R.id.tvType) == "Journal" }
        // Maps the journal row back to its server record by voucher number to get the guid the
        // details screen is queried by. first throws if no loaded row is a Journal or the number
        // is missing.
        val guid = year.getJSONArray("vouchers").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("voucherNumber") == Reports.text(journal, R.id.tvId) } }.getString("guid")
        journal.findViewById<View>(R.id.llParent).performClick()
        // Under Robolectric a click only records the intent, so the details activity is started
        // explicitly from it.
        val open = Reports.started(screen)!!
        assertEquals(JournalVoucherDetailsActivity::class.java.name, open.component?.className)
        val details = TestBackend.start<JournalVoucherDetailsActivity>(open).get()
        val entries = Reports.data("Vouchers/getJournalOrContraVoucherDetails", "guid" to guid).getJSONObject("voucherdetails").getJSONArray("ledgerEntries")
        val ledgers = details.findViewById<RecyclerView>(R.id.recyclerViewLedgers)
        // Waits for one adapter item per ledger entry; row 0 must be the first entry's ledger
        // name.
        TestBackend.waitFor("journal entries") { ledgers.adapter?.itemCount == entries.length() }
        assertEquals(entries.getJSONObject(0).getString("ledgerName"), Reports.text(Reports.rows(ledgers)[0], R.id.tvName))
        val journalHtml = Reports.sharedHtml(details.findViewById<LinearLayout>(R.id.llRight))
        // Reading index 1 requires the journal to have at least two ledger entries.
        assertTrue(journalHtml.contains(entries.getJSONObject(1).getString("ledgerName")))

        // The day book's own share is taken after the details screen was opened, and must still
        // carry the title and the first voucher number.
        val html = Reports.sharedHtml(screen.findViewById<LinearLayout>(R.id.llRightTwo))
        assertTrue(html.contains("Day Book") && html.contains(first.getString("voucherNumber")))
    }

    @Test
    fun lastSyncListsTheLatestVoucherOfEachType() {
        Reports.signIn()
        val screen = TestBackend.start<LastSyncActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val server = Reports.data("Vouchers/getLastSyncVoucher").getJSONArray("vouchers")
        // One row per server voucher, in server order, with row 0 named by its voucher type.
        TestBackend.waitFor("last sync") { list.adapter!!.itemCount == server.length() }
        assertEquals(server.getJSONObject(0).getString("voucherType"), Reports.text(Reports.rows(list)[0], R.id.tvName))
    }
}
