/*
 * Checks that the owner's Reports tab shows its rows and that each row starts the expected report
 * screen. After the tab click the test waits for the loader to close, because the rows' visibility
 * depends on the permissions fetched at that point. llTrialBalance being visible is taken as the
 * sign that those permissions arrived. Each row is then clicked in turn and compared with the next
 * intent that was started.
 */
package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.LinearLayout
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.BalanceSheetActivity
import com.pelvara.livekeeping.activities.CheckInOutUsersActivity
import com.pelvara.livekeeping.activities.DayBookActivity
import com.pelvara.livekeeping.activities.ExpenseActivity
import com.pelvara.livekeeping.activities.InactiveCustomerActivity
import com.pelvara.livekeeping.activities.InactiveItemsActivity
import com.pelvara.livekeeping.activities.LedgerReportsActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.ProfitAndLossActivity
import com.pelvara.livekeeping.activities.TopReportActivity
import com.pelvara.livekeeping.activities.TrialBalanceActivity
import com.pelvara.livekeeping.api.LoadingHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Reports tab: the owner sees every report, and each row opens its screen. */
@RunWith(RobolectricTestRunner::class)
class ReportsTabTest {

    @Test
    fun eachRowOpensItsReport() {
        Reports.signIn()
        val main = TestBackend.start<MainActivity>().get()
        main.findViewById<LinearLayout>(R.id.llReport).performClick()
        TestBackend.waitFor("permissions") { !LoadingHelper.getInstance().isDialogShowing() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llTrialBalance).visibility)
        // Pairs each row id with the screen it should start; the punch-in/out row opens the
        // check-in/out users list rather than a punch report directly.
        val rows = mapOf(
            R.id.llExpense to ExpenseActivity::class.java, R.id.llTopReport to TopReportActivity::class.java,
            R.id.llProfitLoss to ProfitAndLossActivity::class.java, R.id.llBalanceSheet to BalanceSheetActivity::class.java,
            R.id.llTrialBalance to TrialBalanceActivity::class.java, R.id.llDayBook to DayBookActivity::class.java,
            R.id.llInactiveCustomer to InactiveCustomerActivity::class.java, R.id.llLedgerReport to LedgerReportsActivity::class.java,
            R.id.llInactiveItem to InactiveItemsActivity::class.java, R.id.llPunchInoutReport to CheckInOutUsersActivity::class.java)
        // Started intents are queued and nextStartedActivity takes the oldest one. Clicking and
        // checking in the same pass pairs each row with its own intent, and a row that started
        // nothing would make the check read null.
        for ((row, screen) in rows) {
            main.findViewById<View>(row).performClick()
            assertEquals(screen.name, Reports.started(main)?.component?.className)
        }
    }
}
