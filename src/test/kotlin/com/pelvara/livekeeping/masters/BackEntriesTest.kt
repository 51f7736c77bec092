/*
 * Drives the ledger and stock item create screens under Robolectric, then checks what the server
 * holds through Masters.data and what the created lists show. Each create test keeps one order:
 * fill the pickers and fields, save until the screen finishes, open the created list, open the row
 * again to edit and save, then delete from the list and wait for both the server and the list to
 * lose it. Pickers are reached through latest(), which tracks the newest dialog, so each wait
 * states what must hold for that dialog before a pick. The rename test swaps the app's Retrofit
 * instance for one that records request bodies, and puts the original back in finally.
 */
package com.pelvara.livekeeping.masters

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.CreateItemActivity
import com.pelvara.livekeeping.activities.CreateLedgerActivity
import com.pelvara.livekeeping.activities.CreatedItemActivity
import com.pelvara.livekeeping.activities.CreatedLedgerActivity
import com.pelvara.livekeeping.api.RetrofitClient
import okhttp3.OkHttpClient
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Ledgers and stock items created from the app (back entries) and their created lists. */
@RunWith(RobolectricTestRunner::class)
class BackEntriesTest {

    /**
     * When no dialog has been opened, falls back to a new Dialog that is never shown, so callers
     * can test isShowing without a null check; on the fallback isShowing is false, and the wait
     * conditions keep waiting.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog() ?: Dialog(org.robolectric.RuntimeEnvironment.getApplication())

    /** Picks the row with this text in the open searchable list dialog. */
    private fun pickInSearchDialog(text: String) {
        // Rows come from Masters.rows, which lays the list out at a fixed size, so only rows that
        // fit that layout can be found; first throws when no row has this text.
        val list = latest().findViewById<RecyclerView>(R.id.recyclerViewSearch)
        Masters.rows(list).first { it.findViewById<TextView>(R.id.tvSearch).text.toString() == text }.findViewById<View>(R.id.tvSearch).performClick()
    }

    private fun pickInItemsDialog(text: String) {
        val dialog = latest() as AlertDialog
        // Compares each adapter item's toString with the label; first throws when none matches.
        val index = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it).toString() == text }
        // Sends the click at that position with a null view, so the row does not need to be laid
        // out.
        dialog.listView.performItemClick(null, index, index.toLong())
    }

    /**
     * Reads from the server the app-created ledgers that match the name, up to 100 rows starting
     * at 0; an empty array means no such ledger remains.
     */
    private fun createdLedger(name: String) = Masters.data("Ledgers/ledgersFromSync", "startLimit" to 0, "endLimit" to 100, "searchTerm" to name).getJSONArray("ledgerDetails")

    @Test
    fun createLedgerThenUpdateAndDeleteItFromTheCreatedList() {
        TestBackend.signIn("101")
        // The nanoTime suffix gives each run its own name, so a search by name finds only this
        // run's ledger, and index 0 later is the one just created.
        val name = "Desai Traders " + System.nanoTime()
        val screen = TestBackend.start<CreateLedgerActivity>().get()
        // No click comes before this wait, because the create screen opens the country picker on
        // its own.
        TestBackend.waitFor("countries") { latest().isShowing }
        pickInSearchDialog("India")
        screen.findViewById<EditText>(R.id.etState).performClick()
        // The list check makes sure the latest dialog is the searchable state list before
        // pickInSearchDialog looks for its rows.
        TestBackend.waitFor("states") { latest().isShowing && latest().findViewById<RecyclerView>(R.id.recyclerViewSearch) != null }
        pickInSearchDialog("Gujarat")
        screen.findViewById<EditText>(R.id.etUnder).performClick()
        TestBackend.waitFor("groups") { latest() is AlertDialog && (latest() as AlertDialog).listView != null && latest().isShowing }
        pickInItemsDialog("Sundry Debtors")
        screen.findViewById<EditText>(R.id.etLedgerName).setText(name)
        screen.findViewById<EditText>(R.id.etPostalAddress).setText("3 Market Road, Surat")
        screen.findViewById<EditText>(R.id.etOpeningBalance).setText("1500")
        // The Debit or Credit choice is set as text directly instead of through its picker.
        screen.findViewById<TextView>(R.id.tvDebitCredit).text = "Debit"
        screen.findViewById<Button>(R.id.btnCreateLedger).performClick()
        // The save counts as done once the screen is finishing.
        TestBackend.waitFor("saved") { screen.isFinishing }
        assertEquals("Ledger created successfully.", ShadowToast.getTextOfLatestToast())

        val list = TestBackend.start<CreatedLedgerActivity>().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("created ledgers") { rows.adapter!!.itemCount > 0 }
        val row = Masters.rows(rows).first { it.findViewById<TextView>(R.id.tvName).text.toString() == name }
        // A ledger created from the app is listed as pending.
        assertEquals(list.getString(R.string.str_pending), row.findViewById<TextView>(R.id.tvStatus).text.toString())
        // the new party is in the party master too
        assertEquals(1, Masters.data("Ledgers", "searchTerm" to name).getInt("totalCounts"))

        row.findViewById<View>(R.id.llParent).performClick()
        // Under Robolectric the row click only records an intent; Masters.started takes that
        // intent, and the test starts the edit screen with it.
        val edit = TestBackend.start<CreateLedgerActivity>(Masters.started(list)!!).get()
        // The wait ends once the stored details have filled the form.
        TestBackend.waitFor("details") { edit.findViewById<EditText>(R.id.etLedgerName).text.toString() == name }
        assertEquals("Sundry Debtors", edit.findViewById<EditText>(R.id.etUnder).text.toString())
        assertEquals("Debit", edit.findViewById<TextView>(R.id.tvDebitCredit).text.toString())
        // Closes the newest dialog so it does not stay on top of the edit screen.
        latest().dismiss()
        edit.findViewById<EditText>(R.id.etPinCode).setText("395009")
        edit.findViewById<Button>(R.id.btnCreateLedger).performClick()
        TestBackend.waitFor("updated") { edit.isFinishing }
        // The unique name makes the first match this ledger; its id is needed to read the saved
        // details back.
        val id = createdLedger(name).getJSONObject(0).getString("ledgerId")
        assertEquals("395009", Masters.data("Ledgers/getLedgerDetailsFromSync", "ledgerId" to id).getJSONObject("ledgerDetails").getString("pincode"))

        // The row index comes from the laid-out rows; indexOfFirst gives -1 when the row is not
        // among them.
        list.onDeleteItemClick(Masters.rows(rows).indexOfFirst { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == name })
        (latest() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits first for the server to drop the ledger, then for the list to reload without it.
        TestBackend.waitFor("deleted") { createdLedger(name).length() == 0 }
        TestBackend.waitFor("list reloaded") { Masters.rows(rows).none { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == name } }
    }

    @Test
    fun renamingALedgerSendsTheNameItHad() {
        TestBackend.signIn("101")
        val name = "Mehta Stores " + System.nanoTime()
        // The ledger is created straight on the server, so the edit screen opens on an existing
        // ledger without going through the create screen.
        val id = Masters.data("BackEntries/addLedgerDetails", "ledgerName" to name, "parent" to "Sundry Debtors",
            "address" to "9 Station Road, Surat", "stateName" to "Gujarat", "countryName" to "India").getString("ledgerId")
        // The app's client, with one that keeps the last body sent to each route in its place.
        RetrofitClient.getClient()
        // Reflection reaches the private retrofit field of RetrofitClient.
        val field = RetrofitClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }
        val retrofit = field.get(RetrofitClient) as retrofit2.Retrofit
        // The map is concurrent because OkHttp runs interceptors on its own threads; each route
        // keeps only the last body sent to it.
        val bodies = java.util.concurrent.ConcurrentHashMap<String, String>()
        field.set(RetrofitClient, retrofit.newBuilder().client((retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
            bodies[chain.request().url().encodedPath().substringAfterLast('/')] = Buffer().also { chain.request().body()?.writeTo(it) }.readUtf8()
            // The original request goes on unchanged, so the app still gets the server's real
            // answers.
            chain.proceed(chain.request())
        }.build()).build())
        // finally puts the app's own Retrofit back and removes the ledger even when an assertion
        // fails, so later tests see neither the recorder nor this ledger.
        try {
            val edit = TestBackend.start<CreateLedgerActivity>(Intent().putExtra("ledgerId", id)).get()
            TestBackend.waitFor("details") { edit.findViewById<EditText>(R.id.etLedgerName).text.toString() == name }
            latest().dismiss()
            edit.findViewById<EditText>(R.id.etLedgerName).setText("$name & Sons")
            edit.findViewById<Button>(R.id.btnCreateLedger).performClick()
            TestBackend.waitFor("updated") { edit.isFinishing }
            // getValue throws if no update request was sent, which fails the test.
            val sent = JSONObject(bodies.getValue("updateLedgerDetails"))
            // The update must carry the name the ledger had before the rename, alongside the new
            // name.
            assertEquals(name, sent.getString("oldLedgerName"))
            assertEquals("$name & Sons", sent.getString("ledgerName"))
        } finally {
            field.set(RetrofitClient, retrofit)
            Masters.data("Ledgers/removeLedgerDetailsFromSync", "ledgerId" to id)
        }
    }

    @Test
    fun ledgerNameTakenOrMissingFieldsAreRefused() {
        TestBackend.signIn("101")
        val screen = TestBackend.start<CreateLedgerActivity>().get()
        TestBackend.waitFor("countries") { latest().isShowing }
        // Closes the country picker that opens on its own, so the refusal dialog below becomes the
        // latest dialog.
        latest().dismiss()
        screen.findViewById<Button>(R.id.btnCreateLedger).performClick()
        // With no ledger name entered, the screen shows a message dialog instead of saving.
        assertEquals(screen.getString(R.string.str_please_enter_ledger_name), latest().findViewById<TextView>(android.R.id.message).text.toString())
        latest().dismiss()

        screen.findViewById<EditText>(R.id.etUnder).performClick()
        TestBackend.waitFor("groups") { latest() is AlertDialog && (latest() as AlertDialog).listView != null && latest().isShowing }
        pickInItemsDialog("Sundry Debtors")
        screen.findViewById<EditText>(R.id.etLedgerName).setText("Sharma Traders")
        screen.findViewById<EditText>(R.id.etPostalAddress).setText("45 Ring Road, Surat")
        // The country and state are typed in rather than picked.
        screen.findViewById<EditText>(R.id.etCountry).setText("India")
        screen.findViewById<EditText>(R.id.etState).setText("Gujarat")
        screen.findViewById<Button>(R.id.btnCreateLedger).performClick()
        // The server already holds a ledger with this name, so the save is refused with a toast.
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "A ledger named Sharma Traders already exists." }
        // A refused save keeps the screen open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun createStockItemThenUpdateAndDeleteItFromTheCreatedList() {
        TestBackend.signIn("101")
        val name = "Tile Adhesive " + System.nanoTime()
        val screen = TestBackend.start<CreateItemActivity>().get()
        screen.findViewById<EditText>(R.id.etParent).performClick()
        TestBackend.waitFor("groups") { (latest() as? AlertDialog)?.listView != null && latest().isShowing }
        pickInItemsDialog("Building Material")
        screen.findViewById<EditText>(R.id.etUnits).performClick()
        // The groups dialog stays the latest dialog until the units dialog opens, so the wait
        // tells them apart by the first entry of the units list.
        TestBackend.waitFor("units") { latest().isShowing && (latest() as? AlertDialog)?.listView?.adapter?.getItem(0)?.toString() == "Kg" }
        pickInItemsDialog("Bag")
        screen.findViewById<EditText>(R.id.etStockName).setText(name)
        screen.findViewById<EditText>(R.id.etHSNCode).setText("3214")
        // GST is switched on before the IGST rate is typed.
        screen.findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked = true
        screen.findViewById<EditText>(R.id.etIGST).setText("18")
        screen.findViewById<Button>(R.id.btnCreateStockItem).performClick()
        TestBackend.waitFor("saved") { screen.isFinishing }
        assertEquals("Stock item created successfully.", ShadowToast.getTextOfLatestToast())
        // the new item is in the group's item list
        assertEquals(1, Masters.data("Items/itemsByStockGroups", "parent" to "Building Material", "searchTerm" to name).getInt("totalCounts"))

        val list = TestBackend.start<CreatedItemActivity>().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("created items") { rows.adapter!!.itemCount > 0 }
        Masters.rows(rows).first { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == name }.findViewById<View>(R.id.llParent).performClick()
        // As with ledgers, the row click only records an intent, which the test starts as the edit
        // screen.
        val edit = TestBackend.start<CreateItemActivity>(Masters.started(list)!!).get()
        TestBackend.waitFor("details") { edit.findViewById<EditText>(R.id.etStockName).text.toString() == name }
        assertEquals("Building Material", edit.findViewById<EditText>(R.id.etParent).text.toString())
        assertTrue(edit.findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked)
        assertEquals("18", edit.findViewById<EditText>(R.id.etIGST).text.toString())
        edit.findViewById<EditText>(R.id.etHSNCode).setText("3824")
        edit.findViewById<Button>(R.id.btnCreateStockItem).performClick()
        TestBackend.waitFor("updated") { edit.isFinishing }
        // Finds the item among the app-created items by its unique name to get its id.
        val created = Masters.data("Items/getItemListWithPaginationFromSync", "startLimit" to 0, "endLimit" to 100, "searchTerm" to name).getJSONArray("itemDetails")
        val id = created.getJSONObject(0).getString("itemId")
        assertEquals("3824", Masters.data("Items/getItemDetailsFromSync", "itemId" to id).getJSONObject("itemDetails").getString("hsnCode"))

        list.onDeleteItemClick(Masters.rows(rows).indexOfFirst { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == name })
        (latest() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // No limits are sent here, and the wait lasts until the server no longer lists the item.
        TestBackend.waitFor("deleted") {
            Masters.data("Items/getItemListWithPaginationFromSync", "searchTerm" to name).getJSONArray("itemDetails").length() == 0
        }
    }
}
