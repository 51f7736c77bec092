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
import com.pelvara.livekeeping.fragments.management.FragmentTabItemMaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** The item master: items (filter), groups and categories, an item's details and its vouchers. */
@RunWith(RobolectricTestRunner::class)
class ItemMasterTest {


    private fun itemDetails(): MasterItemDetailsActivity {
        TestBackend.signIn("101")
        Masters.ownerOnThisYear()
        val intent = Intent(RuntimeEnvironment.getApplication(), MasterItemDetailsActivity::class.java).putExtra("itemName", "Steel Rod 10mm")
        return TestBackend.start<MasterItemDetailsActivity>(intent).get()
    }

    @Test
    fun itemDetailsShowSummaryCustomersAndSuppliers() {
        val screen = itemDetails()
        val summary = Masters.data("Items/getItemWiseSummary", "itemName" to "Steel Rod 10mm").getJSONArray("summary")
        val summaryList = screen.findViewById<RecyclerView>(R.id.recyclerViewSummary)
        TestBackend.waitFor("summary") { summaryList.adapter!!.itemCount == summary.length() }

        screen.findViewById<TextView>(R.id.tvCustomers).performClick()
        val customers = screen.findViewById<RecyclerView>(R.id.recyclerViewCustomers)
        TestBackend.waitFor("customers") { customers.adapter!!.itemCount > 0 }
        assertTrue(Masters.rows(customers).any { it.findViewById<TextView>(R.id.tvName).text.toString() == "Sharma Traders" })

        screen.findViewById<TextView>(R.id.tvSuppliers).performClick()
        val suppliers = screen.findViewById<RecyclerView>(R.id.recyclerViewSuppliers)
        TestBackend.waitFor("suppliers") { suppliers.adapter!!.itemCount > 0 }
        val mehta = Masters.rows(suppliers).first { it.findViewById<TextView>(R.id.tvName).text.toString() == "Mehta Steel Suppliers" }
        mehta.performClick()
        val open = Masters.started(screen)!!
        assertEquals(MasterItemDetailsVoucherActivity::class.java.name, open.component?.className)
        val vouchers = TestBackend.start<MasterItemDetailsVoucherActivity>(open).get()
        val list = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("vouchers of the supplier") { list.adapter!!.itemCount > 0 }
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
        val expected = Masters.data("Items/getItemwiseVouchers", "itemName" to "Steel Rod 10mm", "vouchersType" to org.json.JSONArray(listOf("Sales"))).getInt("totalCounts")
        val vouchers = TestBackend.start<MasterSummaryDetailsVoucherActivity>(open).get()
        val list = vouchers.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("vouchers") { list.adapter!!.itemCount == expected }
        Masters.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        val detail = Masters.started(vouchers)!!
        assertEquals(MasterItemDetailsVoucherDetailsActivity::class.java.name, detail.component?.className)
        val details = TestBackend.start<MasterItemDetailsVoucherDetailsActivity>(detail).get()
        TestBackend.waitFor("details") { details.findViewById<TextView>(R.id.tvCompanyName).text.isNotEmpty() }
        val items = details.findViewById<RecyclerView>(R.id.recyclerViewItems)
        assertTrue(items.adapter!!.itemCount > 0)
    }
}
