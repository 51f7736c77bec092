/*
 * Checks the party master against the server: the party list with search and paging, a party's
 * details and their tabs, the vouchers behind a summary row, punch in and out, and the voucher
 * types offered from a party. partyDetails opens the details screen directly from a ledger row
 * read through Masters.data, after ownerOnThisYear has set the owner's rights and the current
 * financial year. Under Robolectric, clicks that open another screen only record an intent. Each
 * test therefore reads the intent with Masters.started, checks its target class, and starts that
 * screen itself.
 */
package com.pelvara.livekeeping.masters

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.MapActivity
import com.pelvara.livekeeping.activities.MasterPartyDetailsActivity
import com.pelvara.livekeeping.activities.MasterPartyDetailsVoucherActivity
import com.pelvara.livekeeping.activities.MasterPartyDetailsVoucherDetailsActivity
import com.pelvara.livekeeping.fragments.FragmentMasterParty
import com.pelvara.livekeeping.fragments.management.FragmentTabPartyMaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The party master: the list (search, paging), a party's details, its vouchers, punch in/out. */
@RunWith(RobolectricTestRunner::class)
class PartyMasterTest {

    private fun partyDetails(name: String): MasterPartyDetailsActivity {
        // The search can match more than one ledger, so the row is picked by its exact name; first
        // throws if none matches.
        val rows = Masters.data("Ledgers", "startLimit" to "0", "endLimit" to "100", "searchTerm" to name).getJSONArray("ledgerDetails")
        val row = (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.getString("ledgerName") == name }
        // The details screen gets the ids and the reserved name from the server row, with
        // isPunchIn set and an empty punch_id.
        val intent = Intent(RuntimeEnvironment.getApplication(), MasterPartyDetailsActivity::class.java)
            .putExtra("ledgerId", row.getString("ledgerId")).putExtra("partyLedgerName", name)
            .putExtra("masterReservedName", row.getString("masterReservedName")).putExtra("isPunchIn", true)
            .putExtra("ledger_id", row.getString("ledger_id")).putExtra("punch_id", "")
        // Sets the owner's rights and this year's dates just before the screen starts.
        Masters.ownerOnThisYear()
        return TestBackend.start<MasterPartyDetailsActivity>(intent).get()
    }

    @Test
    fun partyListShowsPartiesSearchesAndOpensDetails() {
        TestBackend.signIn("101")
        // The server's full party list gives the total and the expected first name.
        val all = Masters.data("Ledgers", "startLimit" to "0", "endLimit" to "100", "searchTerm" to "")
        val main = TestBackend.start<MainActivity>().get()
        main.findViewById<LinearLayout>(R.id.llPartyMaster).performClick()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<FragmentTabPartyMaster>().first()
        val fragment = tab.fragmentMastarParty
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until every party is loaded, across all pages.
        TestBackend.waitFor("parties") { list.adapter!!.itemCount >= all.getInt("totalCounts") }
        // Rows without the name view are skipped.
        val names = Masters.rows(list).mapNotNull { it.findViewById<TextView>(R.id.tvMasterParty)?.text?.toString() }
        assertEquals(all.getJSONArray("ledgerDetails").getJSONObject(0).getString("ledgerName"), names[0])
        // The parties and the Cash ledger are all in this list.
        assertTrue(names.contains("Sharma Traders") && names.contains("Mehta Steel Suppliers") && names.contains("Cash"))

        // A submitted term searches too.
        fragment.onQueryTextSubmit("Sharma")
        // Only Sharma Traders matches the submitted term.
        TestBackend.waitFor("submitted search") { list.adapter!!.itemCount == 1 }
        assertEquals("Sharma Traders", Masters.rows(list)[0].findViewById<TextView>(R.id.tvMasterParty).text.toString())

        // A changed query searches as well, without a submit.
        fragment.onQueryTextChange("Meh")
        TestBackend.waitFor("search") { list.adapter!!.itemCount == 1 }
        Masters.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        // The click does not start the details screen at once; the wait only peeks, so the intent
        // stays queued for Masters.started.
        TestBackend.waitFor("permissions") { shadowOf(main).peekNextStartedActivity() != null }
        val next = Masters.started(main)!!
        assertEquals(MasterPartyDetailsActivity::class.java.name, next.component?.className)
        // The intent carries the name of the party that was clicked.
        assertEquals("Mehta Steel Suppliers", next.getStringExtra("partyLedgerName"))
    }

    /**
     * A paging check on the server alone: startLimit is the offset and endLimit is the page size.
     */
    @Test
    fun pagingStopsAtTheLastPage() {
        val first = Masters.data("Ledgers", "startLimit" to "0", "endLimit" to "3", "searchTerm" to "")
        val total = first.getInt("totalCounts")
        assertEquals(3, first.getJSONArray("ledgerDetails").length())
        // With, say, 10 parties, offset 9 returns one row and offset 10 returns none.
        val last = Masters.data("Ledgers", "startLimit" to (total - 1).toString(), "endLimit" to "3", "searchTerm" to "")
        assertEquals(1, last.getJSONArray("ledgerDetails").length())
        assertEquals(0, Masters.data("Ledgers", "startLimit" to total.toString(), "endLimit" to "3", "searchTerm" to "").getJSONArray("ledgerDetails").length())
    }

    @Test
    fun partyDetailsShowSummarySoldPurchasedAndInfo() {
        TestBackend.signIn("101")
        // Read before the screen opens, to compare the number of summary rows.
        val summary = Masters.data("LedgerDetails/getLedgerSummary", "partyLedgerName" to "Sharma Traders").getJSONArray("summary")
        val screen = partyDetails("Sharma Traders")
        val summaryList = screen.findViewById<RecyclerView>(R.id.recyclerViewSummary)
        TestBackend.waitFor("summary") { summaryList.adapter!!.itemCount == summary.length() }
        assertTrue(Masters.rows(summaryList).any { it.findViewById<TextView>(R.id.tvName).text.toString() == "Sales" })

        screen.findViewById<TextView>(R.id.tvSold).performClick()
        val sold = screen.findViewById<RecyclerView>(R.id.recyclerViewSold)
        TestBackend.waitFor("sold") { sold.adapter!!.itemCount > 0 }
        val soldNames = Masters.rows(sold).map { it.findViewById<TextView>(R.id.tvName).text.toString() }
        assertTrue(soldNames.contains("Steel Rod 10mm"))

        screen.findViewById<TextView>(R.id.tvPurchased).performClick()
        // Sharma Traders has no purchases, so the purchased tab shows the no-data view.
        TestBackend.waitFor("purchased") { screen.findViewById<TextView>(R.id.tvNoData).visibility == View.VISIBLE }

        // Opens the party information, which is looked up in the screen's own window rather than
        // as a dialog from ShadowDialog.
        screen.findViewById<View>(R.id.ivRightTwo).performClick()
        TestBackend.waitFor("party information") { screen.window.decorView.findViewById<RecyclerView>(R.id.recyclerViewDialog) != null }
        val info = screen.window.decorView.findViewById<RecyclerView>(R.id.recyclerViewDialog)
        assertTrue(Masters.rows(info).isNotEmpty())
    }

    @Test
    fun summaryRowOpensVouchersAndVoucherDetails() {
        TestBackend.signIn("101")
        val screen = partyDetails("Sharma Traders")
        val summaryList = screen.findViewById<RecyclerView>(R.id.recyclerViewSummary)
        TestBackend.waitFor("summary") { summaryList.adapter!!.itemCount > 0 }
        Masters.rows(summaryList).first { it.findViewById<TextView>(R.id.tvName).text.toString() == "Sales" }.performClick()
        val open = Masters.started(screen)!!
        assertEquals(MasterPartyDetailsVoucherActivity::class.java.name, open.component?.className)

        // Reads the expected first voucher with the same types, party and dates the voucher screen
        // received; the intent's startDate and endDate replace the defaults Masters.data sends,
        // because later fields overwrite earlier keys.
        val expected = Masters.data("Vouchers", "vouchersType" to org.json.JSONArray(listOf("Sales", "Credit Note")), "partyLedgerName" to "Sharma Traders",
            "voucherType" to "", "itemName" to "", "startDate" to open.getStringExtra("startDate")!!, "endDate" to open.getStringExtra("endDate")!!, "startLimit" to "0", "endLimit" to "15")
        val vouchers = TestBackend.start<MasterPartyDetailsVoucherActivity>(open).get()
        val list = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("vouchers") { list.adapter!!.itemCount > 0 }
        val first = Masters.rows(list)[0]
        // The first row shows the first voucher number the server returns.
        assertEquals(expected.getJSONArray("vouchers").getJSONObject(0).getString("voucherNumber"), first.findViewById<TextView>(R.id.tvName).text.toString())
        first.performClick()
        val detailIntent = Masters.started(vouchers)!!
        assertEquals(MasterPartyDetailsVoucherDetailsActivity::class.java.name, detailIntent.component?.className)
        val details = TestBackend.start<MasterPartyDetailsVoucherDetailsActivity>(detailIntent).get()
        // The details have loaded once the party name appears as the company name.
        TestBackend.waitFor("voucher details") { details.findViewById<TextView>(R.id.tvCompanyName).text.toString() == "Sharma Traders" }
        // Fails only for a short total that ends in 0.00: "0.00" fails, while "1500.00" passes
        // because it is 7 characters long.
        assertFalse(details.findViewById<TextView>(R.id.tvGrossTotal).text.toString().endsWith("0.00") && details.findViewById<TextView>(R.id.tvGrossTotal).text.length < 6)
    }

    @Test
    fun punchInThenOutIsKeptByTheServer() {
        TestBackend.signIn("101")
        val app = RuntimeEnvironment.getApplication()
        // The location permission, an enabled GPS provider and the punching flag are set up before
        // the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        com.pelvara.livekeeping.ApplicationLoader.getInstance().punching = true
        val screen = partyDetails("Rathod Builders")
        val checkIn = screen.findViewById<Button>(R.id.check_In)
        val checkOut = screen.findViewById<Button>(R.id.check_Out)
        // Reads the punch details the server keeps for Rathod Builders, from the first search
        // result.
        fun serverPunch() = Masters.data("Ledgers", "startLimit" to "0", "endLimit" to "100", "searchTerm" to "Rathod Builders")
            .getJSONArray("ledgerDetails").getJSONObject(0).getJSONObject("punchDetails")
        checkIn.performClick()
        TestBackend.waitFor("check-in") { checkOut.visibility == View.VISIBLE }
        // After check-in, the check-in button is hidden and check-out is offered.
        assertEquals(View.INVISIBLE, checkIn.visibility)
        val punch = serverPunch()
        // Checked in but not yet out, so there are no punch-out details.
        assertEquals(0, punch.getJSONObject("punchOutDetails").length())
        // getString throws if punchInTime is missing, so this line fails the test in that case.
        assertNotNull(punch.getJSONObject("punchInDetails").getString("punchInTime"))

        val ledger = Masters.data("Ledgers", "searchTerm" to "Rathod Builders").getJSONArray("ledgerDetails").getJSONObject(0)
        // A direct check-in on the server for the same ledger, whose id is sent as ledgerGuId.
        val again = Masters.post("Ledgers/addPunchDetails", "companyId" to "101", "userId" to "1001", "ledgerGuId" to ledger.getString("ledgerId"))
        assertFalse(again.getBoolean("status")) // a second check-in is refused while checked in

        checkOut.performClick()
        TestBackend.waitFor("check-out") { checkIn.visibility == View.VISIBLE }
        // The check-out is stored as a punchOutTime.
        assertTrue(serverPunch().getJSONObject("punchOutDetails").has("punchOutTime"))
    }

    @Test
    fun addVoucherOffersTheVoucherTypesOfTheParty() {
        TestBackend.signIn("101")
        // Admin rights are set before the screen opens; partyDetails sets them again through
        // ownerOnThisYear.
        com.pelvara.livekeeping.ApplicationLoader.getInstance().admin = true
        val screen = partyDetails("Sharma Traders")
        screen.findViewById<View>(R.id.ivAdd).performClick()
        TestBackend.waitFor("voucher types") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.listView != null }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // A party ledger offers Sales, Receipt and Credit Note, but not Contra.
        assertTrue(items.containsAll(listOf("Sales", "Receipt", "Credit Note")) && !items.contains("Contra"))
    }

    @Test
    fun cashLedgerOnThePartyTabOpensContra() {
        TestBackend.signIn("101")
        com.pelvara.livekeeping.ApplicationLoader.getInstance().admin = true
        val main = TestBackend.start<MainActivity>().get()
        main.findViewById<LinearLayout>(R.id.llPartyMaster).performClick()
        val list = main.supportFragmentManager.fragments.filterIsInstance<FragmentTabPartyMaster>().first().fragmentMastarParty.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the Cash ledger shows in the party list.
        TestBackend.waitFor("cash on the party tab") { Masters.rows(list).any { it.findViewById<TextView>(R.id.tvMasterParty)?.text?.toString() == "Cash" } }
        Masters.rows(list).first { it.findViewById<TextView>(R.id.tvMasterParty)?.text?.toString() == "Cash" }.findViewById<View>(R.id.llParent).performClick()
        TestBackend.waitFor("permissions") { shadowOf(main).peekNextStartedActivity() != null }
        // Sets the owner's rights and this year's dates after the main screen has run, before the
        // Cash details start.
        Masters.ownerOnThisYear()
        val cash = TestBackend.start<MasterPartyDetailsActivity>(Masters.started(main)).get()
        cash.findViewById<View>(R.id.ivAdd).performClick()
        TestBackend.waitFor("voucher types") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.listView != null }
        val types = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        val contra = (0 until types.adapter.count).first { types.adapter.getItem(it).toString() == "Contra" }
        // The Contra choice leads to a second dialog with a list; the wait below ends once that
        // list has rows.
        types.performItemClick(types, contra, contra.toLong())
        TestBackend.waitFor("contra types") { (ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        // The first entry leads to CreateContraActivity.
        Masters.rows(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.tvSearch).performClick()
        assertEquals(com.pelvara.livekeeping.activities.CreateContraActivity::class.java.name, Masters.started(cash)?.component?.className)
    }

    @Test
    fun mapScreenOpens() {
        // Starts the map screen with no extras and no sign-in; getting the activity back without
        // an exception is the check.
        val map = TestBackend.start<MapActivity>().get()
        assertNotNull(map)
    }
}
