/*
 * Checks the inactive customers and inactive items screens against the backend, rebuilding each
 * request from the screen's own state so the expected lists match what the screen asked for. The
 * customers test reads the screen's filterBy field, and its private grupPass list by reflection.
 * It switches the days filter through the list dialog and checks the shared HTML. It then punches
 * a customer in over HTTP and expects that customer's row to open MasterPartyDetailsActivity for
 * punching out. The items test compares the list order before and after switching the sort to
 * amount.
 */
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

    /**
     * mapNotNull with a safe call skips rows that lack the view instead of failing. The result is
     * the visible texts in order.
     */
    private fun shown(list: RecyclerView, id: Int) = Reports.rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    private fun names(rows: JSONArray, key: String) = (0 until rows.length()).map { rows.getJSONObject(it).getString(key) }

    /**
     * Rebuilds the screen's customer request. filterBy comes from the screen's field, and the
     * groups come from grupPass, each sent as a string in a JSON array. Only the first 20 rows are
     * requested.
     */
    private fun customers(screen: InactiveCustomerActivity): JSONObject {
        val groups = JSONArray()
        (screen.javaClass.getDeclaredField("grupPass").apply { isAccessible = true }.get(screen) as List<*>).forEach { groups.put(it.toString()) }
        return Reports.data("Reports/getInactiveCustomers", "vouchersType" to JSONArray().put("Sales"), "filterBy" to screen.field("filterBy"),
            "groupBy" to groups, "startLimit" to "0", "endLimit" to "20")
    }

    @Test
    fun inactiveCustomersByDaysWithPunchStateAndShare() {
        Reports.signIn()
        val screen = TestBackend.start<InactiveCustomerActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The query is built only after the first load, so it uses the filter and groups the
        // screen holds at that point.
        TestBackend.waitFor("inactive customers") { !LoadingHelper.getInstance().isDialogShowing() && list.adapter!!.itemCount > 0 }
        val month = customers(screen)
        assertEquals(names(month.getJSONArray("ledgersListing"), "ledgerName"), shown(list, R.id.tvVoucherName))
        assertEquals(month.getString("totalCustomers"), screen.findViewById<TextView>(R.id.tvCustomers).text.toString())

        // 180 days back: fewer customers are inactive than over 30 days.
        screen.findViewById<View>(R.id.ivRightTwo).performClick()
        ListDialog.choose(5)
        // customers() runs after the choice, so it reads the new filterBy. The longer period must
        // give fewer inactive customers than the 30-day count.
        val halfYear = customers(screen)
        assertTrue(halfYear.getInt("totalCustomers") < month.getInt("totalCustomers"))
        TestBackend.waitFor("180 days") { shown(list, R.id.tvVoucherName) == names(halfYear.getJSONArray("ledgersListing"), "ledgerName") }

        val html = Reports.sharedHtml(screen.findViewById(R.id.ivRightThree))
        // The share must reflect the 180-day list, not the first one.
        assertTrue(html.contains("Inactive Customers") && html.contains(halfYear.getJSONArray("ledgersListing").getJSONObject(0).getString("ledgerName")))

        // A customer punched in and not yet out opens for punching out.
        screen.findViewById<View>(R.id.ivRightTwo).performClick()
        // Position 1 goes back to the 30-day period.
        ListDialog.choose(1)
        // Other tests sell to the sample customers and punch them in and out on the shared stand-in:
        // take the 30-day list as it is now, and punch a customer of it in (the sample's Patel
        // Enterprises is already punched in; a second punch-in is refused and changes nothing).
        val again = customers(screen).getJSONArray("ledgersListing")
        TestBackend.waitFor("30 days again") { shown(list, R.id.tvVoucherName) == names(again, "ledgerName") }
        // Prefers the named sample customer, who is already punched in. If that customer is not in
        // the current list, it takes the first customer listed.
        val party = (0 until again.length()).map { again.getJSONObject(it) }.let { r -> r.firstOrNull { it.getString("ledgerName") == "Patel Enterprises" } ?: r.first() }
        punchIn(party.getString("ledgerId"))
        val punch = Reports.data("Ledgers/getPunchDetails", "ledgerGuId" to party.getString("ledgerId")).getJSONObject("punchDetails")
        // An empty punchOutDetails means the customer is punched in and not out, whether this call
        // or an earlier run did the punching in.
        assertEquals(0, punch.getJSONObject("punchOutDetails").length())
        Reports.rows(list).first { Reports.text(it, R.id.tvVoucherName) == party.getString("ledgerName") }.findViewById<View>(R.id.llParent).performClick()
        var open: android.content.Intent? = null
        // The details screen may be opened with either startActivity or startActivityForResult, so
        // the wait accepts whichever intent gets recorded.
        TestBackend.waitFor("party details") { open = Reports.started(screen) ?: shadowOf(screen).nextStartedActivityForResult?.intent; open != null }
        assertEquals(MasterPartyDetailsActivity::class.java.name, open!!.component?.className)
        // The default of true makes a missing extra fail. false means the screen opens for
        // punching out.
        assertFalse(open!!.getBooleanExtra("isPunchIn", true))
        // The details screen must receive the open punch's _id to close it.
        assertEquals(punch.getString("_id"), open!!.getStringExtra("punch_id"))
    }

    /** Punches the owner in at the party (no time, so the punch reports leave it out); refused when he is in already. */
    private fun punchIn(ledgerGuId: String) {
        val body = JSONObject().put("companyId", "101").put("userId", "1001").put("ledgerGuId", ledgerGuId).put("ledger_id", ledgerGuId)
            .put("punchInDetails", JSONObject().put("latitude", "21.17").put("longitude", "72.83").put("address", "Surat"))
        // Posts straight to the backend's v3 punch endpoint, bypassing the app.
        val c = java.net.URL(TestBackend.baseUrl + "v3/Ledgers/addPunchDetails").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request and waits for the answer. Its value is ignored,
        // so a refused second punch-in passes without error.
        c.responseCode
    }

    @Test
    fun inactiveItemsSortAndShare() {
        Reports.signIn()
        val screen = TestBackend.start<InactiveItemsActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Rebuilds the items request with the screen's current filterBy; only sortBy varies
        // between the two calls.
        fun server(sortBy: String) = Reports.data("Reports/getInactiveItems", "vouchersType" to JSONArray().put("Sales"), "filterBy" to screen.field("filterBy"),
            "sortBy" to sortBy, "startLimit" to "0", "endLimit" to "20")
        val byName = server("stockItemName")
        // Waits for the name-sorted count and for the loading dialog to close, so the sort change
        // below starts from an idle screen.
        TestBackend.waitFor("inactive items") { shown(list, R.id.tvName).size == byName.getJSONArray("stockItemsListing").length() && !LoadingHelper.getInstance().isDialogShowing() }
        assertEquals(names(byName.getJSONArray("stockItemsListing"), "stockItemName"), shown(list, R.id.tvName))
        assertEquals(byName.getString("totalItems"), screen.findViewById<TextView>(R.id.tvItems).text.toString())

        screen.findViewById<View>(R.id.llRightThree).performClick()
        // Choosing position 1 must switch the sort to amount. The wait compares the visible order
        // with the server's amount-sorted names.
        ListDialog.choose(1)
        val byValue = names(server("amount").getJSONArray("stockItemsListing"), "stockItemName")
        TestBackend.waitFor("by value") { shown(list, R.id.tvName) == byValue }

        val html = Reports.sharedHtml(screen.findViewById(R.id.llRightFour))
        // The share must follow the current sort, naming the first item by amount.
        assertTrue(html.contains("Inactive Items") && html.contains(byValue[0]))
    }
}
