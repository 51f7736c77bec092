/*
 * Checks the company picker and the main window's bottom tabs for a signed-in user whose
 * subscription dates are set by hand. The signIn helper stamps the server date as today and the
 * end date as a chosen day. The first two tests compare the picker with the backend's own company
 * list. The third clicks each tab in turn and then presses back twice.
 */
package com.pelvara.livekeeping.account

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.CompanyActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.helpers.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Choosing a company, and the main window's tabs. */
@RunWith(RobolectricTestRunner::class)
class CompanyAndMainWindowTest {

    /**
     * Both stamps are written as a date plus a time. With an end date 20 days ahead the
     * subscription is still running; with yesterday's it has ended.
     */
    private fun signIn(endDate: String) {
        val user = TestBackend.signIn("")
        user.serverDate = LocalDate.now().toString() + " 10:00:00"
        user.endDate = endDate + " 11:59:59"
        LoginHelper.getInstance().userData = user
    }

    @Test
    fun choosingACompanyOpensTheMainWindowOnIt() {
        signIn(LocalDate.now().plusDays(20).toString())
        val owned = Account.post("Company/getOwnerwiseCompanies", "userId" to "1001").getJSONObject("data").getJSONArray("companyDetails")
        val screen = TestBackend.start<CompanyActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewMainCompanies)
        // Rows are read only once the adapter holds as many companies as the backend returned. The
        // test needs at least two, since it clicks the second row.
        TestBackend.waitFor("companies") { list.adapter!!.itemCount == owned.length() }
        val rows = Account.rows(list)
        assertEquals(owned.getJSONObject(0).getString("companyName"), rows[0].findViewById<TextView>(R.id.tvCompanyName).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.tvMainCompanies).visibility)

        rows[1].findViewById<View>(R.id.rlParent).performClick()
        assertEquals(MainActivity::class.java.name, Account.started(screen)?.component?.className)
        assertEquals(owned.getJSONObject(1).getString("companyId"), LoginHelper.getInstance().userData.companyId)
    }

    @Test
    fun expiredSubscriptionHidesTheOwnCompanies() {
        signIn(LocalDate.now().minusDays(1).toString())
        val screen = TestBackend.start<CompanyActivity>().get()
        // With nothing to show, the row count already equals the expected zero before any answer
        // arrives. So the test waits for the loading dialog to close instead.
        TestBackend.waitFor("answer") { !com.pelvara.livekeeping.api.LoadingHelper.getInstance().isDialogShowing() }
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recyclerViewMainCompanies).adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<TextView>(R.id.tvMainCompanies).visibility)
    }

    @Test
    fun mainWindowSwitchesTabsAndBackReturnsToDashboard() {
        TestBackend.signIn("101")
        val main = TestBackend.start<MainActivity>().get()
        val containers = listOf(R.id.llOneContainer, R.id.llTwoContainer, R.id.llThreeContainer, R.id.llFourContainer, R.id.llFiveContainer)
        fun shown() = containers.filter { main.findViewById<LinearLayout>(it).visibility == View.VISIBLE }
        val tabs = listOf(R.id.llPartyMaster, R.id.llItemMaster, R.id.llReport, R.id.llMore, R.id.llDashboard)
        tabs.forEachIndexed { i, tab ->
            main.findViewById<LinearLayout>(tab).performClick()
            TestBackend.waitFor("tab") { true }
            // Each tab shows the container one place further on, wrapping round. For example, More
            // at index 3 shows containers[4], llFiveContainer, and Dashboard at index 4 shows
            // containers[0], llOneContainer.
            assertEquals(listOf(containers[(i + 1) % 5]), shown())
        }
        main.findViewById<LinearLayout>(R.id.llMore).performClick()
        // From another tab, the first back returns to the dashboard container; only the second
        // back, from the dashboard, finishes the activity.
        main.onBackPressed()
        assertEquals(listOf(R.id.llOneContainer), shown())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
