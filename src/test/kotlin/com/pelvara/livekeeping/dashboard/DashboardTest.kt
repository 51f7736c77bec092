/*
 * Signs in to a company, sets flags on the stored user and opens MainActivity. The first test
 * checks the dashboard tiles against the "Dashboard" answer formatted through Utility, then the
 * version strip, then the report each tile starts. The second signs in to a company id that the
 * data does not hold, and expects the stored companyId emptied and CompanyActivity among the
 * started screens.
 */
package com.pelvara.livekeeping.dashboard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.CashActivity
import com.pelvara.livekeeping.activities.CompanyActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.ReceivableActivity
import com.pelvara.livekeeping.activities.SalesActivity
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard tab: its tiles from the backend, the version strip, and the tiles opening their reports. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Test
    fun tilesShowTheYearsFiguresAndOpenTheirReports() {
        Money.signIn("101")
        val user = LoginHelper.getInstance().userData
        // The flags are set on the user object and stored back through userData before
        // MainActivity starts.
        user.isMasterKey = "1"
        user.logOutUsers = "1"
        user.companySelectionFlag = "set"
        user.companyName = "Shree Ganesh Traders"
        user.isdisplaystrip = true
        LoginHelper.getInstance().userData = user
        val main = TestBackend.start<MainActivity>().get()
        val figures = Money.data("Dashboard")
        val cash = Utility.getAbsoluteAmountInFormatDebitCredit(figures.getString("cash").toDouble())
        // Waiting on the cash tile shows the figures have arrived; the other tiles are then read
        // without waiting.
        TestBackend.waitFor("dashboard figures") { Money.text(main, R.id.tvCashAmount) == cash }
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(figures.getString("bank").toDouble()), Money.text(main, R.id.tvBankAmount))
        assertEquals(Utility.getAbsoluteAmountInFormatDebitCredit(figures.getString("outstandingReceivable").toDouble()), Money.text(main, R.id.tvOSReceivableAmount))
        // Net sales is |sales| − |creditNote|. For example, sales -50000 and creditNote 2000 give
        // 48000, formatted as a credit.
        val netSales = Math.abs(figures.getString("sales").toDouble()) - Math.abs(figures.getString("creditNote").toDouble())
        assertEquals(Utility.getAbsoluteAmountInFormatCredit(netSales), Money.text(main, R.id.tvSalesAmount))
        assertEquals(View.GONE, main.findViewById<View>(R.id.llSalesLock).visibility)

        // The strip tells the unpaid owner when his trial ends.
        TestBackend.waitFor("version strip") { main.findViewById<LinearLayout>(R.id.llversioning).visibility == View.VISIBLE }
        val strip = Money.data("AppVersion/getVersionMessages").getString("message")
        assertTrue(strip.contains("trial"))
        assertEquals(strip, Money.text(main, R.id.tvVersioningText))

        main.findViewById<View>(R.id.llSales).performClick()
        assertEquals(SalesActivity::class.java.name, Money.started(main)?.component?.className)
        main.findViewById<View>(R.id.llCash).performClick()
        assertEquals(CashActivity::class.java.name, Money.started(main)?.component?.className)
        main.findViewById<View>(R.id.llOSReceivable).performClick()
        val receivable = Money.started(main)!!
        assertEquals(ReceivableActivity::class.java.name, receivable.component?.className)
        // The receivable tile passes the amount text it shows, so the extra must equal the tile's
        // text exactly.
        assertEquals(Money.text(main, R.id.tvOSReceivableAmount), receivable.getStringExtra("outstandingReceivable"))
    }

    @Test
    fun anUnknownCompanyIsClearedAndThePickerOpens() {
        Money.signIn("999")
        val user = LoginHelper.getInstance().userData
        user.isMasterKey = "1"
        user.logOutUsers = "1"
        user.companySelectionFlag = "set"
        LoginHelper.getInstance().userData = user
        val main = TestBackend.start<MainActivity>().get()
        TestBackend.waitFor("company cleared") { LoginHelper.getInstance().userData.companyId == "" }
        // generateSequence keeps taking started intents until Money.started gives null. The
        // company picker is found anywhere among them, not only first.
        val next = generateSequence { Money.started(main) }.map { it.component?.className }.toList()
        assertTrue(next.toString(), CompanyActivity::class.java.name in next)
    }
}
