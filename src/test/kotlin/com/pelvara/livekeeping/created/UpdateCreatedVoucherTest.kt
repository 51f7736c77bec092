/*
 * Opens each update screen of created vouchers on a voucher made through CreatedVouchers, and
 * waits for the loaded voucher number to appear. Another test edits an item line on the separate
 * item screen and checks that the server keeps the new quantity and totals. A third opens a
 * voucher of the books read-only and captures the HTML handed to PdfConverter by watching its
 * private WebView field. The open helper passes the voucher id, an empty voucherNumber and an
 * optional status, and runs the activity through setup.
 */
package com.pelvara.livekeeping.created

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.print.PdfConverter
import android.webkit.WebView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.UpdateCreatedContraActivity
import com.pelvara.livekeeping.activities.UpdateCreatedCreditNoteDebitNoteAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedCreditNoteDebitNoteActivity
import com.pelvara.livekeeping.activities.UpdateCreatedJournalActivity
import com.pelvara.livekeeping.activities.UpdateCreatedOrderAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedOrderActivity
import com.pelvara.livekeeping.activities.UpdateCreatedReceiptPaymentActivity
import com.pelvara.livekeeping.activities.UpdateCreatedVoucherAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedVoucherActivity
import com.pelvara.livekeeping.activities.UpdateVoucherItemActivity
import com.pelvara.livekeeping.stub.arr
import com.pelvara.livekeeping.stub.d
import com.pelvara.livekeeping.stub.objects
import com.pelvara.livekeeping.stub.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update screens of created vouchers: each kind loads from the server, an item edit is saved and kept, a voucher is shared as PDF. */
@RunWith(RobolectricTestRunner::class)
class UpdateCreatedVoucherTest {

    /**
     * The private webView field is made reachable by reflection. The PDF test clears it and then
     * waits for a new WebView to appear, which shows that the share reached the converter.
     */
    private val webViewField = PdfConverter::class.java.getDeclaredField("webView").apply { isAccessible = true }

    @Before
    fun setUp() {
        TestBackend.signIn()
        ApplicationLoader.getInstance().admin = true
    }

    /**
     * A null status leaves the extra out, which is how the editable screens are opened;
     * "COMPLETED" opens them read-only.
     */
    private fun <T : Activity> open(screen: Class<T>, v: JsonObject, status: String? = null): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("voucherId", v.s("guid")).putExtra("voucherNumber", "")
        if (status != null) intent.putExtra("status", status)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Builds the same ledger-entry array as CreatedVouchers.entries, for the create blocks below
     * that mix entries with other fields.
     */
    private fun entries(vararg lines: Pair<String, Int>) = JsonArray().apply {
        for ((ledger, amount) in lines) add(JsonObject().apply { addProperty("ledger", ledger); addProperty("amount", amount) })
    }

    @Test
    fun everyKindOpensWithTheServersVoucher() {
        // The kinds are a list of pairs rather than a map, because Receipt and Payment share one
        // screen and a map keyed by class would drop one of them.
        val kinds = listOf(
            UpdateCreatedVoucherActivity::class.java to CreatedVouchers.items("Purchase", "Mehta Steel Suppliers", "Purchase Account", Triple("Steel Rod 10mm", 100, 55)),
            UpdateCreatedVoucherAccountActivity::class.java to CreatedVouchers.create("Sales") {
                addProperty("party", "Sharma Traders"); addProperty("isAccountingInvoice", true)
                add("entries", entries("Sharma Traders" to -4000, "Sales Account" to 4000))
            },
            UpdateCreatedOrderActivity::class.java to CreatedVouchers.items("Sales Order", "Patel Enterprises", "Sales Account", Triple("Cement Bag 50kg", 20, 390)),
            UpdateCreatedOrderAccountActivity::class.java to CreatedVouchers.create("Purchase Order") {
                addProperty("party", "Mehta Steel Suppliers"); addProperty("isAccountingInvoice", true)
                add("entries", entries("Mehta Steel Suppliers" to 9000, "Purchase Account" to -9000))
            },
            UpdateCreatedCreditNoteDebitNoteActivity::class.java to CreatedVouchers.items("Credit Note", "Sharma Traders", "Sales Account", Triple("Wood Screw 2in", 2, 185)),
            UpdateCreatedCreditNoteDebitNoteAccountActivity::class.java to CreatedVouchers.create("Debit Note") {
                addProperty("party", "Kumar Hardware Distributors"); addProperty("isAccountingInvoice", true)
                add("entries", entries("Kumar Hardware Distributors" to -300, "Purchase Account" to 300))
            },
            UpdateCreatedReceiptPaymentActivity::class.java to CreatedVouchers.money("Receipt", "Sharma Traders", "Cash", 1500),
            UpdateCreatedReceiptPaymentActivity::class.java to CreatedVouchers.money("Payment", "Mehta Steel Suppliers", "State Bank of India", 2500),
            UpdateCreatedJournalActivity::class.java to CreatedVouchers.entries("Journal", "Freight Inward" to -450, "Mehta Steel Suppliers" to 450),
            UpdateCreatedContraActivity::class.java to CreatedVouchers.entries("Contra", "Cash" to -1000, "State Bank of India" to 1000)
        )
        for ((screen, v) in kinds) {
            val a = open(screen, v)
            val number = a.findViewById<EditText>(R.id.etVoucherNumber)
            // The wait is named after the screen, so a timeout says which kind failed.
            TestBackend.waitFor(screen.simpleName) { number.text.toString() == v.s("voucherNumber") }
            // The nullable lookup lets a screen without a party field pass; only screens that have
            // one are checked.
            val party = a.findViewById<TextView?>(R.id.actPartyName)
            if (party != null) assertEquals(screen.simpleName, v.s("partyLedgerName"), party.text.toString())
        }
    }

    @Test
    fun editsAnItemLineAndTheServerKeepsTheUpdate() {
        val v = CreatedVouchers.items("Sales", "Patel Enterprises", "Sales Account", Triple("Binding Wire", 10, 80))
        // The controller is kept, not just the activity, so the screen can be paused, stopped and
        // later restarted.
        val screen = Robolectric.buildActivity(UpdateCreatedVoucherActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UpdateCreatedVoucherActivity::class.java).putExtra("voucherId", v.s("guid"))).setup()
        val a = screen.get()
        // The line items live in the ApplicationLoader's list, which the voucher screen and the
        // item screen both use. The test reads the edits there.
        val items = ApplicationLoader.getInstance().voucherUpdateItemModels
        TestBackend.waitFor("items") { items.size == 1 }
        assertEquals("10", items[0].quantity)

        // The row's edit opens the item screen on that line, as the adapter does.
        val itemIntent = Intent(a, UpdateVoucherItemActivity::class.java).putExtra("itemId", 0).putExtra("gstNumber", 2).putExtra("status", "")
        // Puts the voucher screen in the background while the item screen is in front; restart
        // below brings it back to the front.
        screen.pause().stop()
        val item = Robolectric.buildActivity(UpdateVoucherItemActivity::class.java, itemIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        item.findViewById<EditText>(R.id.etQuantity).setText("12")
        item.findViewById<Button>(R.id.btnDone).performClick()
        assertEquals("12", items[0].quantity)
        // 12 × 80 = 960: pressing Done recomputes the line amount from the new quantity and the
        // rate of 80.
        assertEquals(960.0, items[0].amount.toDouble(), 0.001)
        screen.restart().start().resume()

        a.findViewById<Button>(R.id.btnUpdateOrder).performClick()
        // Reads the stub's copy of the voucher under the data lock until its first inventory entry
        // shows quantity 12.
        TestBackend.waitFor("update kept") { synchronized(CreatedVouchers.data) { v.arr("inventoryEntries").objects().firstOrNull()?.d("qty") == 12.0 } }
        TestBackend.waitFor("screen closed") { a.isFinishing }
        assertEquals(960.0, CreatedVouchers.data.net(v), 0.001)
        // The money reports read the updated total: the party owes the new invoice value.
        val party = v.arr("ledgerEntries").objects().first { it.s("ledgerName") == "Patel Enterprises" }
        assertEquals(-CreatedVouchers.data.gross(v), party.d("amount"), 0.001)
        // Gross is above the 960 line total, and the party's entry carries minus the gross, so it
        // holds more than the bare line amount.
        assertTrue(CreatedVouchers.data.gross(v) > 960.0)

        // Opened again, the screen shows what the server kept.
        open(UpdateCreatedVoucherActivity::class.java, v)
        // size == 1 shows the reload replaced the list instead of appending to it.
        TestBackend.waitFor("reloaded") { items.size == 1 && items[0].quantity == "12" }
    }

    @Test
    fun aCompletedVoucherIsReadOnlyAndSharesAsPdf() {
        // Storage permissions are granted before the share click.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Vouchers from CreatedVouchers always carry isTransfer. A Sales voucher without that
        // field is therefore one of the books, not one made in the app.
        val v = synchronized(CreatedVouchers.data) { CreatedVouchers.data.vouchers("101", baseTypes = listOf("Sales")).first { !it.has("isTransfer") } }
        val a = open(UpdateCreatedVoucherActivity::class.java, v, "COMPLETED")
        // Waits until the screen holds as many lines as the stub voucher's inventoryEntries.
        TestBackend.waitFor("items") { ApplicationLoader.getInstance().voucherUpdateItemModels.size == v.arr("inventoryEntries").size() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnUpdateOrder).visibility)

        // With the field cleared, the wait below succeeds only on a WebView set by this share.
        webViewField.set(PdfConverter.getInstance(), null)
        a.findViewById<View>(R.id.llRight).performClick()
        // The server's HTML goes to the PDF converter (its WebView does not render under Robolectric).
        TestBackend.waitFor("the voucher PDF") { webViewField.get(PdfConverter.getInstance()) != null }
        // The shadow records the data last passed to loadDataWithBaseURL, which is the HTML of the
        // voucher.
        val html = shadowOf(webViewField.get(PdfConverter.getInstance()) as WebView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains(v.s("voucherNumber")) && html.contains(v.s("partyLedgerName")))
    }
}
