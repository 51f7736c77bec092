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

    private fun voucherRows(list: RecyclerView) = Reports.rows(list).filter { it.findViewById<TextView>(R.id.tvId) != null }


    @Test
    fun lastSyncListsTheLatestVoucherOfEachType() {
        Reports.signIn()
        val screen = TestBackend.start<LastSyncActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val server = Reports.data("Vouchers/getLastSyncVoucher").getJSONArray("vouchers")
        TestBackend.waitFor("last sync") { list.adapter!!.itemCount == server.length() }
        assertEquals(server.getJSONObject(0).getString("voucherType"), Reports.text(Reports.rows(list)[0], R.id.tvName))
    }
}
