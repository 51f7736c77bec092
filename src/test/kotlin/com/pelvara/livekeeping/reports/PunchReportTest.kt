/*
 * Follows one user from the check-in/out users list into that user's punch report, steps back one
 * day and shares the report. The users list is checked against a direct request for the first
 * page. The tapped row must pass that user's userId in the intent, and the punch screen started
 * from it is compared with Reports/getPunchInReports asked with the screen's own date fields. The
 * date fields are read again after the arrow click because that click changes them. sharedHtml
 * comes last because the PDF share never finishes here and leaves the loader up.
 */
package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.CheckInOutUsersActivity
import com.pelvara.livekeeping.activities.PunchInOutReportActivity
import com.pelvara.livekeeping.api.LoadingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Check-in/out users, and one user's punch-ins and outs by day, shared as PDF. */
@RunWith(RobolectricTestRunner::class)
class PunchReportTest {

    @Test
    fun usersOpenTheirPunchesByDay() {
        Reports.signIn()
        val users = TestBackend.start<CheckInOutUsersActivity>().get()
        val list = users.findViewById<RecyclerView>(R.id.recyclerView)
        // These limits match the page the screen shows, since the adapter count must equal this
        // array's length exactly.
        val server = Reports.data("UserPermissions/getCompanyAllUsers", "startLimit" to "0", "endLimit" to "15").getJSONArray("users")
        TestBackend.waitFor("users") { list.adapter!!.itemCount == server.length() }
        assertEquals(server.getJSONObject(0).getString("email"), Reports.text(Reports.rows(list)[0], R.id.tvUserEmail))
        Reports.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        val open = Reports.started(users)!!
        assertEquals(PunchInOutReportActivity::class.java.name, open.component?.className)
        // The tapped row is the server's first user, so that user's userId must travel as the
        // extra the punch screen is opened with.
        assertEquals(server.getJSONObject(0).getString("userId"), open.getStringExtra("userId"))

        val screen = TestBackend.start<PunchInOutReportActivity>(open).get()
        val punches = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The loader closing marks today's request as answered, so the count below is compared
        // once rather than polled.
        TestBackend.waitFor("today") { !LoadingHelper.getInstance().isDialogShowing() }
        val today = Reports.data("Reports/getPunchInReports", "userId" to open.getStringExtra("userId")!!, "startDate" to screen.field("startDate"),
            "endDate" to screen.field("endDate"), "startLimit" to "0", "endLimit" to "20").getInt("totalCounts")
        assertEquals(today, punches.adapter!!.itemCount)

        // The day before: the sample's punches of yesterday, one still open.
        screen.findViewById<View>(R.id.ivArrowLeft).performClick()
        // Read after the arrow click, so the date fields already hold the previous day; the sample
        // must have at least two punches on that day.
        val yesterday = Reports.data("Reports/getPunchInReports", "userId" to open.getStringExtra("userId")!!, "startDate" to screen.field("startDate"),
            "endDate" to screen.field("endDate"), "startLimit" to "0", "endLimit" to "20").getJSONArray("punchs")
        assertTrue(yesterday.length() >= 2)
        TestBackend.waitFor("yesterday") { punches.adapter!!.itemCount == yesterday.length() }
        val rows = Reports.rows(punches)
        val patel = rows.first { Reports.text(it, R.id.tvLedgerName) == "Patel Enterprises" }
        // The time text is upper-cased before comparing, so the case of AM or PM does not matter;
        // an empty punch-out text marks the punch as still open.
        assertEquals("03:30 PM", Reports.text(patel, R.id.tvPunchInTime).uppercase())
        assertEquals("", Reports.text(patel, R.id.tvPunchOutTime))

        // The share button's HTML is caught at the PDF renderer and must name both ledgers punched
        // that day.
        val html = Reports.sharedHtml(screen.findViewById(R.id.llRightTwo))
        assertTrue(html.contains("Patel Enterprises") && html.contains("Sharma Traders"))
    }
}
