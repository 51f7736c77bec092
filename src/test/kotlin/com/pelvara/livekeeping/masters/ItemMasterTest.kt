/*
 * Checks the item master against the server: the item list and its stock filter, the group and
 * category tabs, the three-tab fragment, and an item's details with its summary, customers,
 * suppliers and vouchers. Expected values come from Masters.data calls on the same routes, so the
 * tests follow the server's data rather than fixed counts. Lists fill after the screens start, so
 * each check waits for a list size. TestBackend.settle is called wherever late pages or a reload
 * would otherwise change a list while it is being read.
 */
package com.pelvara.livekeeping.masters

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ItemsDetailActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.MasterItemDetailsActivity
import com.pelvara.livekeeping.activities.MasterItemDetailsVoucherActivity
import com.pelvara.livekeeping.activities.MasterItemDetailsVoucherDetailsActivity
import com.pelvara.livekeeping.activities.MasterSummaryDetailsVoucherActivity
import com.pelvara.livekeeping.fragments.FragmentMasterItemTemp
import com.pelvara.livekeeping.fragments.management.FragmentTabItemMaster
import com.pelvara.livekeeping.helpers.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The item master: items (filter), groups and categories, an item's details and its vouchers. */
@RunWith(RobolectricTestRunner::class)
class ItemMasterTest {

    @Test
    fun itemListGroupsAndFilter() {
        // A master key login: the profile's device check would sign this device out otherwise.
        LoginHelper.getInstance().userData = TestBackend.signIn("101").apply { isMasterKey = "1" }
        // The unfiltered server list is read first and gives the expected first row and the total.
        val all = Masters.data("Items/itemListWithPagination", "startLimit" to 0, "endLimit" to 100, "filterBy" to "Show All")
        val main = TestBackend.start<MainActivity>().get()
        main.findViewById<LinearLayout>(R.id.llItemMaster).performClick()
        // Reaches the item list fragment through the tab fragment that the click added.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<FragmentTabItemMaster>().first().fragmentMastarItem
        val view = fragment.requireView()
        val items = view.findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
        // The list may hold only a first page, so the wait asks for 20 rows, or for every item
        // when there are fewer; with 7 items it waits for 7.
        TestBackend.waitFor("items") { items.adapter!!.itemCount >= minOf(20, all.getInt("totalCounts")) }
        val first = all.getJSONArray("itemDetails").getJSONObject(0)
        assertEquals(first.getString("itemName"), Masters.rows(items)[0].findViewById<TextView>(R.id.tvName).text.toString())
        // The quantity column shows the server's qty text as it is.
        assertEquals(first.getString("qty"), Masters.rows(items)[0].findViewById<TextView>(R.id.tvValue).text.toString())

        // The main window and the permission request may still have item pages on the way; let
        // them land before filtering, or their rows would be appended to the filtered list.
        TestBackend.settle()
        view.findViewById<View>(R.id.llRightTwo).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 2, 2L) // Negative Stock
        val negative = Masters.data("Items/itemListWithPagination", "startLimit" to 0, "endLimit" to 100, "filterBy" to "Negative Stock").getInt("totalCounts")
        // The list is complete when it holds every negative stock item or endLimit items,
        // whichever is smaller, and the loading dialog has closed; with 3 such items and an
        // endLimit of 20, it waits for 3.
        TestBackend.waitFor("filtered") { fragment.masterItemModels.size == minOf(negative, fragment.endLimit) && !com.pelvara.livekeeping.api.LoadingHelper.getInstance().isDialogShowing() }
        TestBackend.settle()

        // Switching tabs with a search open closes it, which reloads the tab once more.
        search(view, "wire")
        view.findViewById<TextView>(R.id.tvGroup).performClick()
        val groups = view.findViewById<RecyclerView>(R.id.recyclerViewGroupsGroups)
        TestBackend.waitFor("groups") { groups.adapter!!.itemCount > 0 }
        TestBackend.settle()
        // The number of distinct names shown must equal the number of groups the server returns.
        assertEquals(Masters.data("Items/getItemGroup", "searchTerm" to "", "startLimit" to 0, "endLimit" to 100)
            .getJSONArray("stockDetails").length(), names(groups).toSet().size)
        // No group may be listed twice after the reload caused by closing the search.
        assertEquals(names(groups).toSet().size, names(groups).size)
        val steel = Masters.rows(groups).first { it.findViewById<TextView>(R.id.tvMasterGroup).text.toString() == "Steel" }
        steel.findViewById<View>(R.id.llParent).performClick()
        // The row click only records the intent; the test checks its target and then starts that
        // screen itself.
        val open = Masters.started(main)!!
        assertEquals(ItemsDetailActivity::class.java.name, open.component?.className)
        val byGroup = TestBackend.start<ItemsDetailActivity>(open).get()
        val list = byGroup.findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
        // The expected count is the number of items the server lists under the Steel group.
        val expected = Masters.data("Items/itemsByStockGroups", "parent" to "Steel").getInt("totalCounts")
        TestBackend.waitFor("items of the group") { list.adapter!!.itemCount == expected }

        // A second search, so that switching to categories also closes a search and reloads.
        search(view, "ste")
        view.findViewById<TextView>(R.id.tvCategory).performClick()
        val categories = view.findViewById<RecyclerView>(R.id.recyclerViewCategoryCategories)
        TestBackend.waitFor("categories") { categories.adapter!!.itemCount > 0 }
        TestBackend.settle()
        assertTrue(names(categories).contains("Fasteners"))
        // As with groups, no category may appear twice.
        assertEquals(names(categories).toSet().size, names(categories).size)
    }

    @Test
    fun threeTabItemMasterListsTheItemsWhenRefreshed() {
        LoginHelper.getInstance().userData = TestBackend.signIn("101").apply { isMasterKey = "1" }
        val main = TestBackend.start<MainActivity>().get()
        val fragment = FragmentMasterItemTemp()
        // The fragment is added to the main screen's content with commitNow, so its view exists
        // before refreshCurrent is called.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.refreshCurrent(false)
        val items = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
        // The Items route with an empty search term gives the full list the fragment should show.
        val all = Masters.data("Items", "searchTerm" to "").getJSONArray("itemDetails")
        // Waits for every item, not just one page.
        TestBackend.waitFor("items") { items.adapter!!.itemCount == all.length() }
        assertEquals(all.getJSONObject(0).getString("itemName"), Masters.rows(items)[0].findViewById<TextView>(R.id.tvName).text.toString())
    }

    /**
     * Group rows and category rows both show their names in tvMasterGroup.
     */
    private fun names(list: RecyclerView) = Masters.rows(list).map { it.findViewById<TextView>(R.id.tvMasterGroup).text.toString() }

    /** Opens the search of the item master's toolbar and types the term. */
    private fun search(view: View, term: String) {
        view.findViewById<View>(R.id.ivRightThree).performClick()
        view.findViewById<android.widget.EditText>(R.id.etSearchingViewText).setText(term)
        // settle lets the effects of the search land before the next step.
        TestBackend.settle()
    }

    private fun itemDetails(): MasterItemDetailsActivity {
        TestBackend.signIn("101")
        // ownerOnThisYear sets admin and the current financial year, so the screen and the
        // expected values from Masters.data use the same dates.
        Masters.ownerOnThisYear()
        // The screen is opened by item name alone.
        val intent = Intent(RuntimeEnvironment.getApplication(), MasterItemDetailsActivity::class.java).putExtra("itemName", "Steel Rod 10mm")
        return TestBackend.start<MasterItemDetailsActivity>(intent).get()
    }

    @Test
    fun itemDetailsShowSummaryCustomersAndSuppliers() {
        val screen = itemDetails()
        val summary = Masters.data("Items/getItemWiseSummary", "itemName" to "Steel Rod 10mm").getJSONArray("summary")
        val summaryList = screen.findViewById<RecyclerView>(R.id.recyclerViewSummary)
        // The summary list has one row per summary entry from the server.
        TestBackend.waitFor("summary") { summaryList.adapter!!.itemCount == summary.length() }

        screen.findViewById<TextView>(R.id.tvCustomers).performClick()
        val customers = screen.findViewById<RecyclerView>(R.id.recyclerViewCustomers)
        TestBackend.waitFor("customers") { customers.adapter!!.itemCount > 0 }
        // Sharma Traders is among the customers of this item in the server data.
        assertTrue(Masters.rows(customers).any { it.findViewById<TextView>(R.id.tvName).text.toString() == "Sharma Traders" })

        screen.findViewById<TextView>(R.id.tvSuppliers).performClick()
        val suppliers = screen.findViewById<RecyclerView>(R.id.recyclerViewSuppliers)
        TestBackend.waitFor("suppliers") { suppliers.adapter!!.itemCount > 0 }
        val mehta = Masters.rows(suppliers).first { it.findViewById<TextView>(R.id.tvName).text.toString() == "Mehta Steel Suppliers" }
        mehta.performClick()
        // Clicking a supplier records an intent for the voucher screen, whose class is checked
        // below.
        val open = Masters.started(screen)!!
        assertEquals(MasterItemDetailsVoucherActivity::class.java.name, open.component?.className)
        val vouchers = TestBackend.start<MasterItemDetailsVoucherActivity>(open).get()
        val list = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("vouchers of the supplier") { list.adapter!!.itemCount > 0 }
        // P-001 is expected as the first voucher for this supplier.
        assertEquals("P-001", Masters.rows(list)[0].findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun summaryRowOpensItemVouchersAndVoucherDetails() {
        val screen = itemDetails()
        val summaryList = screen.findViewById<RecyclerView>(R.id.recyclerViewSummary)
        TestBackend.waitFor("summary") { summaryList.adapter!!.itemCount > 0 }
        Masters.rows(summaryList).first { it.findViewById<TextView>(R.id.tvName).text.toString() == "Sales" }.performClick()
        val open = Masters.started(screen)!!
        assertEquals(MasterSummaryDetailsVoucherActivity::class.java.name, open.component?.className)
        // The expected count is every Sales voucher of the item; vouchersType is sent as a JSON
        // array.
        val expected = Masters.data("Items/getItemwiseVouchers", "itemName" to "Steel Rod 10mm", "vouchersType" to org.json.JSONArray(listOf("Sales"))).getInt("totalCounts")
        val vouchers = TestBackend.start<MasterSummaryDetailsVoucherActivity>(open).get()
        val list = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        // The list must reach that full count, not only its first page.
        TestBackend.waitFor("vouchers") { list.adapter!!.itemCount == expected }
        Masters.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        val detail = Masters.started(vouchers)!!
        assertEquals(MasterItemDetailsVoucherDetailsActivity::class.java.name, detail.component?.className)
        val details = TestBackend.start<MasterItemDetailsVoucherDetailsActivity>(detail).get()
        // The details have loaded once the company name is filled in.
        TestBackend.waitFor("details") { details.findViewById<TextView>(R.id.tvCompanyName).text.isNotEmpty() }
        val items = details.findViewById<RecyclerView>(R.id.recyclerViewItems)
        assertTrue(items.adapter!!.itemCount > 0)
    }
}
