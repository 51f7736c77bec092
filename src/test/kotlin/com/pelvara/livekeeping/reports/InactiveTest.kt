package com.pelvara.livekeeping.reports

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.InactiveCustomerActivity
import com.pelvara.livekeeping.activities.InactiveItemsActivity
import com.pelvara.livekeeping.activities.MasterPartyDetailsActivity
import com.pelvara.livekeeping.api.LoadingHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Customers and items without sales since a cut-off: days filter, sorting, punch state and share. */
@RunWith(RobolectricTestRunner::class)
class InactiveTest {

    private fun shown(list: RecyclerView, id: Int) = Reports.rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    private fun names(rows: JSONArray, key: String) = (0 until rows.length()).map { rows.getJSONObject(it).getString(key) }

    private fun customers(screen: InactiveCustomerActivity): JSONObject {
        val groups = JSONArray()
        (screen.javaClass.getDeclaredField("grupPass").apply { isAccessible = true }.get(screen) as List<*>).forEach { groups.put(it.toString()) }
        return Reports.data("Reports/getInactiveCustomers", "vouchersType" to JSONArray().put("Sales"), "filterBy" to screen.field("filterBy"),
            "groupBy" to groups, "startLimit" to "0", "endLimit" to "20")
    }


    @Test
    fun inactiveItemsSortAndShare() {
        Reports.signIn()
        val screen = TestBackend.start<InactiveItemsActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        fun server(sortBy: String) = Reports.data("Reports/getInactiveItems", "vouchersType" to JSONArray().put("Sales"), "filterBy" to screen.field("filterBy"),
            "sortBy" to sortBy, "startLimit" to "0", "endLimit" to "20")
        val byName = server("stockItemName")
        TestBackend.waitFor("inactive items") { shown(list, R.id.tvName).size == byName.getJSONArray("stockItemsListing").length() && !LoadingHelper.getInstance().isDialogShowing() }
        assertEquals(names(byName.getJSONArray("stockItemsListing"), "stockItemName"), shown(list, R.id.tvName))
        assertEquals(byName.getString("totalItems"), screen.findViewById<TextView>(R.id.tvItems).text.toString())

        screen.findViewById<View>(R.id.llRightThree).performClick()
        ListDialog.choose(1)
        val byValue = names(server("amount").getJSONArray("stockItemsListing"), "stockItemName")
        TestBackend.waitFor("by value") { shown(list, R.id.tvName) == byValue }

        val html = Reports.sharedHtml(screen.findViewById(R.id.llRightFour))
        assertTrue(html.contains("Inactive Items") && html.contains(byValue[0]))
    }
}
