/*
 * Creates each kind of voucher on the entry screens, opened the way the app opens them after a
 * voucher type is picked for a party, and checks the result on the server. openEntry sets the
 * app-wide voucher values and starts the screen. addItem, addParticular and addCreditLine fill the
 * sub-screens and dialogs, while pick, row and clickDialogRow act as taps on suggestions, list
 * rows and dialog rows. After saving, each test reads the voucher back through post,
 * createdVoucher and voucherDetails, and compares a ledger's closing balance with the one read
 * before. Voucher numbers use System.nanoTime modulo 1,000,000, so reruns avoid the
 * number-already-used refusal except where a test repeats a number on purpose.
 */
package com.pelvara.livekeeping.vouchers

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.AddContraItemActivity
import com.pelvara.livekeeping.activities.AddEWayBillDetailsActivity
import com.pelvara.livekeeping.activities.AddCreditNoteDebitNoteItemActivity
import com.pelvara.livekeeping.activities.CreateContraActivity
import com.pelvara.livekeeping.activities.CreateCreditNoteDebitNoteAccountActivity
import com.pelvara.livekeeping.activities.CreateOrderAccountActivity
import com.pelvara.livekeeping.activities.AddJournalItemActivity
import com.pelvara.livekeeping.activities.CreateCreditNoteDebitNoteActivity
import com.pelvara.livekeeping.activities.AddOrderItemActivity
import com.pelvara.livekeeping.activities.AddVoucherItemActivity
import com.pelvara.livekeeping.activities.CreateJournalActivity
import com.pelvara.livekeeping.activities.CreateOrderActivity
import com.pelvara.livekeeping.activities.CreateReceiptPaymentActivity
import com.pelvara.livekeeping.activities.CreateVoucherAccountActivity
import com.pelvara.livekeeping.activities.CreateVoucherActivity
import com.pelvara.livekeeping.activities.UpdateCreatedReceiptPaymentActivity
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Creating vouchers on the entry screens, as MasterPartyDetailsActivity opens them for a party. */
@RunWith(RobolectricTestRunner::class)
class VoucherEntryTest {

    /**
     * Runs before each test, so each test starts signed in; the user data signIn returns is
     * changed before LoginHelper holds it.
     */
    @Before
    fun setUp() {
        // The company chosen on sign-in is in Gujarat (GSTIN starting 24).
        LoginHelper.getInstance().userData = TestBackend.signIn().apply { companyGSTNumber = "24AAACS1234F1Z5" }
    }

    @Test
    fun salesInvoiceWithItemAndTaxesIsKeptAndMovesThePartyBalance() {
        // The party's balance is read before anything is saved, so the check after saving sees
        // only this invoice's effect.
        val party = ledgerId("Sharma Traders")
        val before = closing(party)
        // For example, a nanoTime ending in 123456 gives "T-S123456"; the test later finds the
        // saved voucher by this number.
        val number = "T-S" + System.nanoTime() % 1000000
        val create = openEntry<CreateVoucherActivity>("Sales Accounts", "Sales", "Sales", "Sharma Traders", party, number)
        val screen = create.get()
        // The ledger suggestions and the party's details arrive from the server separately; both
        // waits must pass before an item is added.
        TestBackend.waitFor("sales ledgers") { (screen.findViewById<AutoCompleteTextView>(R.id.actLedgerName).adapter?.count ?: 0) > 0 }
        TestBackend.waitFor("party details") { screen.isGujaratGSTNumber == 2 }

        // Add an item: the party is in the company's state, so the item gets CGST and SGST rows.
        create.pause()
        // 10 × 62 = 620 before tax; the net of 731.60 checked below adds 111.60 across the CGST
        // and SGST rows.
        addItem(AddVoucherItemActivity::class.java, screen, screen.findViewById(R.id.tvAddItem), "Steel Rod 10mm", "10", "62", listOf("CGST", "SGST"))
        create.resume()

        // Advanced settings: e-way bill and despatch details come back to the invoice screen.
        screen.findViewById<TextView>(R.id.tvAdvancedSettings).performClick()
        // nextStarted gives the intent the invoice screen started; it is kept so the result can be
        // routed back.
        val ewayIntent = TestBackend.nextStarted(screen)!!
        val eway = Robolectric.buildActivity(AddEWayBillDetailsActivity::class.java, ewayIntent).setup().get()
        eway.findViewById<EditText>(R.id.etEWayBillNo).setText("3310")
        eway.findViewById<Button>(R.id.btnSave).performClick()
        // "3310" has four digits, so saving is refused; the twelve-digit number set next passes.
        assertEquals(eway.getString(R.string.str_e_way_bill_no_should_be_twelve_digits), dialogMessage())
        eway.findViewById<EditText>(R.id.etEWayBillNo).setText("331000123456")
        eway.findViewById<EditText>(R.id.etDespatchedThrough).setText("Road")
        // The e-way date is picked; the invoice date is left empty.
        eway.findViewById<EditText>(R.id.etSelectEWayDate).performClick()
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply { updateDate(2020, java.util.Calendar.MAY, 15) }
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the date dialog's posted click so the field is set before saving.
        shadowOf(Looper.getMainLooper()).idle()
        eway.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(eway.isFinishing)
        // Delivers the e-way screen's result to the invoice screen, as the system would on return.
        shadowOf(screen).receiveResult(ewayIntent, Activity.RESULT_OK, shadowOf(eway).resultIntent)
        // Keeps only digits and the point, so a currency sign or group separators on the label do
        // not affect the check.
        assertEquals("731.60", screen.findViewById<TextView>(R.id.tvNetAmountValue).text.toString().filter { it.isDigit() || it == '.' })

        // The sales ledger is chosen last; the save needs it.
        pick(screen.findViewById(R.id.actLedgerName), "Sales Account")
        screen.findViewById<Button>(R.id.btnCreateOrder).performClick()
        // The screen finishes only after the server has accepted the voucher.
        TestBackend.waitFor("save") { screen.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains(number))
        // A sales invoice lowers the party's closing balance by its net amount: before − 731.60.
        assertEquals(before - 731.60, closing(party), 0.001)
        // The voucher is found in the list by its number, then read in full by its voucher_id.
        val kept = voucherDetails(createdVoucher(number).getString("voucher_id"))
        assertEquals("331000123456", kept.getJSONArray("eWayBillDetails").getJSONObject(0).getString("billNumber"))
        assertEquals("2020-05-15", kept.getJSONArray("eWayBillDetails").getJSONObject(0).getString("billDate"))
        assertEquals("Road", kept.getString("basicShipedBy"))
    }

    @Test
    fun receiptIntoCashIsKeptAndCreditsTheParty() {
        val party = ledgerId("Patel Enterprises")
        val before = closing(party)
        val number = "T-R" + System.nanoTime() % 1000000
        val screen = openEntry<CreateReceiptPaymentActivity>("Receipt", "Receipt", "Receipt", "Patel Enterprises", party, number).get()
        // The first transaction type (Cash) and its first ledger are chosen by themselves.
        TestBackend.waitFor("cash ledger") { screen.findViewById<EditText>(R.id.etSelectLedgerForCashBank).text.toString() == "Cash" }
        // Cash needs no bank details, so that block is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llBankDetails).visibility)
        screen.findViewById<EditText>(R.id.etAmount).setText("1500")
        screen.findViewById<Button>(R.id.btnCreateReceipt).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        // A receipt raises the party's closing balance by its amount: before + 1500.
        assertEquals(before + 1500.0, closing(party), 0.001)

        // Saved without picking a date: it opens again for edit, dated the day it was saved.
        val edit = Robolectric.buildActivity(UpdateCreatedReceiptPaymentActivity::class.java, android.content.Intent(ApplicationLoader.getInstance(), UpdateCreatedReceiptPaymentActivity::class.java)
            .putExtra("voucherId", createdVoucher(number).getString("voucher_id")).putExtra("voucherNumber", number)).setup().get()
        TestBackend.waitFor("receipt for edit") { edit.findViewById<EditText>(R.id.etAmount).text.isNotEmpty() }
        // The date is compared in the screen's "dd MMM yy" form against the test's own today.
        assertEquals(DateHelper.getFormattedDate("dd MMM yy", java.util.Calendar.getInstance()), edit.findViewById<EditText>(R.id.etSelectDate).text.toString())
    }

    @Test
    fun purchaseOrderIsListedButLeavesTheBooksAlone() {
        // Reading the balance first lets the test show that an order leaves it untouched.
        val party = ledgerId("Mehta Steel Suppliers")
        val before = closing(party)
        val number = "T-PO" + System.nanoTime() % 1000000
        // MasterPartyDetailsActivity turns the parent "Purchase Order" into "Purchase Accounts".
        val create = openEntry<CreateOrderActivity>("Purchase Accounts", "Purchase Order", "Purchase Order", "Mehta Steel Suppliers", party, number)
        val screen = create.get()
        TestBackend.waitFor("purchase ledgers") { (screen.findViewById<AutoCompleteTextView>(R.id.actLedgerName).adapter?.count ?: 0) > 0 }
        TestBackend.waitFor("party details") { screen.isGujaratGSTNumber == 2 }
        create.pause()
        // On a device whose locale writes decimals with a comma.
        val locale = Locale.getDefault()
        // Locale.setDefault changes the default for the whole JVM; the finally restores it even
        // when addItem fails, so later tests keep the old locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            // 50 × 70 = 3500 before tax; the 4130 asserted below is 3500 plus 630 across the CGST
            // and SGST rows.
            addItem(AddOrderItemActivity::class.java, screen, screen.findViewById(R.id.tvAddItem), "Binding Wire", "50", "70", listOf("CGST", "SGST"))
        } finally {
            Locale.setDefault(locale)
        }
        create.resume()
        pick(screen.findViewById(R.id.actLedgerName), "Purchase Account")
        screen.findViewById<Button>(R.id.btnCreateOrder).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        val row = createdVoucher(number)
        assertEquals("Purchase Order", row.getString("parent"))
        assertEquals(4130.0, row.getString("amount").toDouble(), 0.001)
        // The order is listed with its amount, yet the party's closing balance stays as it was.
        assertEquals(before, closing(party), 0.001)
    }

    @Test
    fun journalNeedsEqualSidesAndIsKept() {
        val supplier = ledgerId("Kumar Hardware Distributors")
        val before = closing(supplier)
        val number = "T-J" + System.nanoTime() % 1000000
        // A journal has no party, so openEntry gets nulls and puts no ledger extras on the intent.
        val create = openEntry<CreateJournalActivity>("Journal", "Journal", "Journal", null, null, number)
        val screen = create.get()
        addParticular(AddJournalItemActivity::class.java, create, screen.findViewById(R.id.tvAddParticulars), "By", "Freight Inward", "850.10")
        // Debit alone: refused on the screen, nothing sent.
        screen.findViewById<Button>(R.id.btnCreateJournal).performClick()
        // Only one side is present, so the screen refuses before any request is sent.
        assertEquals(screen.getString(R.string.str_debit_credit_amount_must_equal), dialogMessage())
        // 850.10 + 0.20 against 850.30: equal in rupees and paise (not as binary fractions).
        addParticular(AddJournalItemActivity::class.java, create, screen.findViewById(R.id.tvAddParticulars), "By", "Freight Inward", "0.20")
        addParticular(AddJournalItemActivity::class.java, create, screen.findViewById(R.id.tvAddParticulars), "To", "Kumar Hardware Distributors", "850.30")
        screen.findViewById<Button>(R.id.btnCreateJournal).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        assertEquals("Journal", createdVoucher(number).getString("parent"))
        // Kumar Hardware Distributors is on the To side, and its closing balance rises by 850.30.
        assertEquals(before + 850.30, closing(supplier), 0.001)
    }

    @Test
    fun accountingSalesInvoiceFromTheSwitchIsKept() {
        val party = ledgerId("Rathod Builders")
        val before = closing(party)
        val number = "T-SA" + System.nanoTime() % 1000000
        val items = openEntry<CreateVoucherActivity>("Sales Accounts", "Sales", "Sales", "Rathod Builders", party, number).get()
        // llRight switches the item invoice to its accounting form, which the items screen starts.
        items.findViewById<View>(R.id.llRight).performClick()
        val screen = Robolectric.buildActivity(CreateVoucherAccountActivity::class.java, TestBackend.nextStarted(items)).setup().get()
        screen.findViewById<Button>(R.id.btnCreateOrder).performClick()
        // With no ledger lines, saving is refused.
        assertEquals(screen.getString(R.string.str_please_add_more_ledgers), dialogMessage())

        // Group, then its ledger; the new line starts as Debit without amount.
        addCreditLine(screen, "Sales Accounts", "Sales Account", "5000") {
            screen.findViewById<Button>(R.id.btnCreateOrder).performClick()
            assertEquals(screen.getString(R.string.str_add_amount_in_more_ledgers), dialogMessage())
        }
        screen.findViewById<Button>(R.id.btnCreateOrder).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        // Saving the accounting form also closes the items screen that opened it.
        assertTrue(items.isFinishing)
        assertTrue(createdVoucher(number).getBoolean("isAccountingInvoice"))
        // The party's balance falls by the credit line's 5000, as with the item invoice.
        assertEquals(before - 5000.0, closing(party), 0.001)
    }

    @Test
    fun debitNoteWithReturnReasonIsKeptAndDebitsTheSupplier() {
        val party = ledgerId("Kumar Hardware Distributors")
        val before = closing(party)
        val number = "T-DN" + System.nanoTime() % 1000000
        val create = openEntry<CreateCreditNoteDebitNoteActivity>("Debit Note", "Debit Note", "Debit Note", "Kumar Hardware Distributors", party, number)
        val screen = create.get()
        TestBackend.waitFor("purchase ledgers") { (screen.findViewById<AutoCompleteTextView>(R.id.actLedgerName).adapter?.count ?: 0) > 0 }
        TestBackend.waitFor("party details") { screen.isGujaratGSTNumber == 2 }
        // The reason for return is chosen from a dialog list filled from the server, hence the
        // wait for rows.
        screen.findViewById<EditText>(R.id.etSelectReasonForReturnName).performClick()
        TestBackend.waitFor("reasons") { (ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        clickDialogRow("01-Sales Return", R.id.tvSearch)
        assertEquals("01-Sales Return", screen.findViewById<EditText>(R.id.etSelectReasonForReturnName).text.toString())
        create.pause()
        addItem(AddCreditNoteDebitNoteItemActivity::class.java, screen, screen.findViewById(R.id.tvAddItem), "Door Hinge 4in", "10", "35", listOf("CGST", "SGST"))
        create.resume()
        pick(screen.findViewById(R.id.actLedgerName), "Purchase Account")
        screen.findViewById<Button>(R.id.btnCreateNote).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        assertEquals("Debit Note", createdVoucher(number).getString("parent"))
        // 10 × 35 = 350 before tax; the note comes to 413, which lowers the supplier's closing
        // balance by that much.
        assertEquals(before - 413.0, closing(party), 0.001)
    }

    @Test
    fun contraDepositFromCashToBankIsKept() {
        val cash = ledgerId("Cash")
        // The cash ledger's own balance is checked, since a contra has no party.
        val before = closing(cash)
        val number = "T-C" + System.nanoTime() % 1000000
        val create = openEntry<CreateContraActivity>("Contra", "Contra", "Contra", null, null, number)
        val screen = create.get()
        // Only cash and bank ledgers are offered.
        val line = addParticular(AddContraItemActivity::class.java, create, screen.findViewById(R.id.tvAddParticulars), "By", "State Bank of India", "2500")
        val field = line.findViewById<AutoCompleteTextView>(R.id.actLedgerName)
        // Emptying the field lets every suggestion show; the wait passes once the list is no
        // longer the single match the pick left.
        field.setText("")
        TestBackend.waitFor("all suggestions") { field.adapter.count != 1 }
        // Compared as a set, so the order of the suggestions does not matter.
        assertEquals(setOf("Cash", "State Bank of India"), (0 until field.adapter.count).map { field.adapter.getItem(it) }.toSet())
        addParticular(AddContraItemActivity::class.java, create, screen.findViewById(R.id.tvAddParticulars), "To", "Cash", "2500")
        screen.findViewById<Button>(R.id.btnCreateContra).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        assertEquals("Contra", createdVoucher(number).getString("parent"))
        // Cash is on the To side, and its closing balance rises by 2500.
        assertEquals(before + 2500.0, closing(cash), 0.001)
    }

    @Test
    fun paymentByChequeFromTheBankIsKeptWithItsChequeDetails() {
        val party = ledgerId("Mehta Steel Suppliers")
        val before = closing(party)
        val number = "T-PY" + System.nanoTime() % 1000000
        val screen = openEntry<CreateReceiptPaymentActivity>("Payment", "Payment", "Payment", "Mehta Steel Suppliers", party, number).get()
        TestBackend.waitFor("cash ledger") { screen.findViewById<EditText>(R.id.etSelectLedgerForCashBank).text.toString() == "Cash" }
        // On a payment the transaction type field is shown, so the type can be changed from Cash.
        assertTrue(screen.findViewById<EditText>(R.id.etSelectTransactionType).isShown)
        screen.findViewById<EditText>(R.id.etSelectTransactionType).performClick()
        // Picks "Cheque/DD" from the type dialog by its row text.
        clickDialogRow("Cheque/DD", R.id.tvSearch)
        // A cheque is drawn on a bank ledger, with the bank details shown.
        TestBackend.waitFor("bank ledger") { screen.findViewById<EditText>(R.id.etSelectLedgerForCashBank).text.toString() == "State Bank of India" }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llBankDetails).visibility)
        // Kept as text, so the leading zeros reach the server and are checked below.
        screen.findViewById<EditText>(R.id.etChequeNumber).setText("004600")
        screen.findViewById<EditText>(R.id.etAmount).setText("5000")
        screen.findViewById<Button>(R.id.btnCreateReceipt).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        assertEquals(before - 5000.0, closing(party), 0.001)
        val entries = voucherDetails(createdVoucher(number).getString("voucher_id")).getJSONArray("ledgerEntries")
        val bank = (0 until entries.length()).map { entries.getJSONObject(it) }.first { it.getString("ledgerName") == "State Bank of India" }
        // The cheque number is kept in the bank line's first bank allocation, under "name".
        assertEquals("004600", bank.getJSONArray("bankAllocationDetails").getJSONObject(0).getString("name"))
    }

    @Test
    fun accountingSalesOrderAndCreditNoteFromTheSwitchAreKept() {
        val orderNumber = "T-SOA" + System.nanoTime() % 1000000
        // The party id is looked up inline, since this order's balance is not checked.
        val orderItems = openEntry<CreateOrderActivity>("Sales Accounts", "Sales Order", "Sales Order", "Patel Enterprises", ledgerId("Patel Enterprises"), orderNumber).get()
        orderItems.findViewById<View>(R.id.llRight).performClick()
        val order = Robolectric.buildActivity(CreateOrderAccountActivity::class.java, TestBackend.nextStarted(orderItems)).setup().get()
        // No hook is given, so the amount is set straight after the ledger.
        addCreditLine(order, "Sales Accounts", "Sales Account", "3000")
        order.findViewById<Button>(R.id.btnCreateOrder).performClick()
        TestBackend.waitFor("order saved") { order.isFinishing }
        assertTrue(orderItems.isFinishing)
        val row = createdVoucher(orderNumber)
        assertEquals("Sales Order", row.getString("parent"))
        assertEquals(3000.0, row.getString("amount").toDouble(), 0.001)

        val party = ledgerId("Sharma Traders")
        val before = closing(party)
        val noteNumber = "T-CNA" + System.nanoTime() % 1000000
        val noteItems = openEntry<CreateCreditNoteDebitNoteActivity>("Credit Note", "Credit Note", "Credit Note", "Sharma Traders", party, noteNumber).get()
        noteItems.findViewById<View>(R.id.llRight).performClick()
        val note = Robolectric.buildActivity(CreateCreditNoteDebitNoteAccountActivity::class.java, TestBackend.nextStarted(noteItems)).setup().get()
        note.findViewById<Button>(R.id.btnCreateNote).performClick()
        // The note's accounting form gives the same refusal as the invoice's when it has no lines.
        assertEquals(note.getString(R.string.str_please_add_more_ledgers), dialogMessage())
        addCreditLine(note, "Sales Accounts", "Sales Account", "1200")
        note.findViewById<Button>(R.id.btnCreateNote).performClick()
        TestBackend.waitFor("note saved") { note.isFinishing }
        assertEquals("Credit Note", createdVoucher(noteNumber).getString("parent"))
        // A credit note raises the customer's closing balance by its amount: before + 1200.
        assertEquals(before + 1200.0, closing(party), 0.001)
    }

    @Test
    fun refusalsAreShownAndNothingIsSent() {
        // The app's own checks: no party, then no items.
        val noParty = openEntry<CreateVoucherActivity>("Sales Accounts", "Sales", "Sales", null, null, "T-X1").get()
        noParty.findViewById<Button>(R.id.btnCreateOrder).performClick()
        assertEquals(noParty.getString(R.string.str_please_select_party_name), dialogMessage())
        // Here the party and the sales ledger are set, so only the missing items are refused.
        val noItems = openEntry<CreateVoucherActivity>("Sales Accounts", "Sales", "Sales", "Sharma Traders", ledgerId("Sharma Traders"), "T-X2").get()
        TestBackend.waitFor("sales ledgers") { (noItems.findViewById<AutoCompleteTextView>(R.id.actLedgerName).adapter?.count ?: 0) > 0 }
        pick(noItems.findViewById(R.id.actLedgerName), "Sales Account")
        noItems.findViewById<Button>(R.id.btnCreateOrder).performClick()
        assertEquals(noItems.getString(R.string.str_add_item_to_create_voucher), dialogMessage())

        // The backend's refusal of a number already used: the message is shown, the screen stays.
        val number = "T-R" + System.nanoTime() % 1000000
        val party = ledgerId("Rathod Builders")
        // Both attempts use the same number: the first saves and closes its screen, the second is
        // refused by the server and its screen stays open.
        for (attempt in 1..2) {
            val screen = openEntry<CreateReceiptPaymentActivity>("Receipt", "Receipt", "Receipt", "Rathod Builders", party, number).get()
            TestBackend.waitFor("cash ledger") { screen.findViewById<EditText>(R.id.etSelectLedgerForCashBank).text.isNotEmpty() }
            screen.findViewById<EditText>(R.id.etAmount).setText("100")
            // Cleared so that the wait sees only the toast from this click.
            ShadowToast.reset()
            screen.findViewById<Button>(R.id.btnCreateReceipt).performClick()
            TestBackend.waitFor("answer") { ShadowToast.getLatestToast() != null }
            assertEquals(attempt == 1, screen.isFinishing)
        }
        // After the loop, the latest toast is the second attempt's refusal.
        assertEquals("Receipt voucher number $number already exists", ShadowToast.getTextOfLatestToast())
    }

    /** Adds a ledger line (group, then ledger) on an accounting screen, checks [beforeAmount], then makes it a credit of [amount]. */
    private fun addCreditLine(screen: Activity, group: String, ledger: String, amount: String, beforeAmount: () -> Unit = {}) {
        // Opens the group dialog; the wait needs more than one row before a group is clicked.
        screen.findViewById<TextView>(R.id.tvAddMoreLedgers).performClick()
        TestBackend.waitFor("groups") { (ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 1 }
        clickDialogRow(group, R.id.tvSearch)
        // The group's ledgers replace the groups in the latest dialog; the wait holds until
        // exactly one row shows.
        TestBackend.waitFor("ledgers of the group") { (ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) == 1 }
        clickDialogRow(ledger, R.id.tvSearch)
        val lines = screen.findViewById<RecyclerView>(R.id.recyclerViewLedgers)
        assertEquals(1, lines.adapter!!.itemCount)
        // Runs the caller's checks while the line has a ledger but no amount.
        beforeAmount()
        row(lines, 0).findViewById<EditText>(R.id.etAmount).setText(amount)
        // tvDebitCredit opens an AlertDialog list; the item at position 1 is chosen, and idling
        // the looper runs the posted selection.
        row(lines, 0).findViewById<View>(R.id.tvDebitCredit).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Adds a By (debit) or To (credit) line on the particulars screen the entry screen opens. */
    private fun <T : Activity> addParticular(cls: Class<T>, create: ActivityController<out Activity>, addButton: View, type: String, ledger: String, amount: String): T {
        // Pausing first mirrors the entry screen going to the back while the line screen is open;
        // resume brings it forward again with the new line.
        create.pause()
        addButton.performClick()
        val line = Robolectric.buildActivity(cls, TestBackend.nextStarted(create.get())).setup().get()
        // The ledger suggestions load from the server before a name can be picked.
        TestBackend.waitFor("ledgers") { line.findViewById<AutoCompleteTextView>(R.id.actLedgerName).adapter.count > 0 }
        // type is written into the field as "By" or "To".
        line.findViewById<EditText>(R.id.etSelectType).setText(type)
        pick(line.findViewById(R.id.actLedgerName), ledger)
        line.findViewById<EditText>(R.id.etAmount).setText(amount)
        line.findViewById<Button>(R.id.btnDone).performClick()
        // Done finishes the line screen only when the line is complete.
        assertTrue(line.isFinishing)
        create.resume()
        return line
    }

    /** Adds an item on the item screen the entry screen opens; a tax row without its ledger is refused first. */
    private fun <T : Activity> addItem(cls: Class<T>, from: Activity, addButton: View, name: String, qty: String, rate: String, taxLedgers: List<String>) {
        addButton.performClick()
        // Started from the intent the entry screen has just started.
        val item = Robolectric.buildActivity(cls, TestBackend.nextStarted(from)).setup().get()
        // The godown field fills once the item screen's data has loaded.
        TestBackend.waitFor("godowns") { item.findViewById<EditText>(R.id.etSelectGodown).text.isNotEmpty() }
        pick(item.findViewById(R.id.actItemName), name)
        item.findViewById<EditText>(R.id.etQuantity).setText(qty)
        item.findViewById<EditText>(R.id.etRate).setText(rate)
        val taxes = item.findViewById<RecyclerView>(R.id.recyclerViewTax)
        // One tax row per expected ledger, in the same order as taxLedgers.
        assertEquals(taxLedgers.size, taxes.adapter!!.itemCount)
        item.findViewById<Button>(R.id.btnDone).performClick()
        // The tax rows have no ledger yet, so the first Done is refused.
        assertEquals(item.getString(R.string.str_select_ledger_name), dialogMessage())
        for ((row, ledger) in taxLedgers.withIndex()) {
            // tvAccess on each tax row opens the ledger dialog, and the ledger is clicked through
            // its row's llParent.
            row(taxes, row).findViewById<View>(R.id.tvAccess).performClick()
            TestBackend.waitFor("tax ledgers") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter != null }
            clickDialogRow(ledger, R.id.llParent)
        }
        item.findViewById<Button>(R.id.btnDone).performClick()
        assertTrue(item.isFinishing)
    }

    // The entry screen as MasterPartyDetailsActivity starts it after a voucher type was picked.
    private inline fun <reified T : Activity> openEntry(parent: String, typeName: String, type: String, party: String?, partyId: String?, number: String) =
        run {
            // The three values are set on ApplicationLoader before the start; type goes both to
            // voucherParent and to the intent's "type" extra.
            ApplicationLoader.getInstance().parent = parent
            ApplicationLoader.getInstance().voucherTypeName = typeName
            ApplicationLoader.getInstance().voucherParent = type
            val intent = android.content.Intent(ApplicationLoader.getInstance(), T::class.java)
            // Party extras are set only for a named party; the null cases start the screen without
            // them.
            if (party != null) intent.putExtra("ledgerName", party).putExtra("ledgerId", partyId)
            intent.putExtra("type", type).putExtra("voucherNumber", number)
            // Returns the controller so callers can pause and resume the screen.
            TestBackend.start<T>(intent)
        }

    private fun pick(field: AutoCompleteTextView, name: String) {
        // Setting the text filters the suggestions; the wait holds until the exact name is among
        // them.
        field.setText(name)
        TestBackend.waitFor("suggestion $name") { (0 until field.adapter.count).any { field.adapter.getItem(it) == name } }
        val position = (0 until field.adapter.count).first { field.adapter.getItem(it) == name }
        // Calls the item-click listener directly with the row view from the adapter, as a tap on
        // that suggestion would, without showing the dropdown.
        field.onItemClickListener.onItemClick(android.widget.ListView(field.context), field.adapter.getView(position, null, android.widget.FrameLayout(field.context)), position, 0)
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Lays the list out at 1080 by 4000 so view holders exist; a position outside that box has
        // no holder and the !! fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun clickDialogRow(text: String, clickId: Int) {
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // A row matches when it is itself a TextView with the text or when it holds a TextView
        // with exactly that text.
        val position = (0 until list.adapter!!.itemCount).first { p ->
            val v = row(list, p)
            v is TextView && v.text == text || v.findViewsWithText(text)
        }
        // clickId chooses which view in the row takes the click, since the dialogs listen on
        // different views.
        row(list, position).findViewById<View>(clickId).performClick()
    }

    private fun View.findViewsWithText(text: String): Boolean {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT also matches text that only contains the search, ignoring case, so
        // the result is narrowed to exact equality below.
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.any { (it as TextView).text.toString() == text }
    }

    private fun dialogMessage(): String {
        // The latest dialog, whether or not it is still showing.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        return dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun post(route: String, body: JSONObject): JSONObject {
        // Uses the "v1/" routes, while Users.post uses "v3/"; the whole answer envelope is
        // returned.
        val connection = URL(TestBackend.baseUrl + "v1/" + route).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The voucher's row in the created-vouchers list (newest first). */
    private fun createdVoucher(number: String): JSONObject {
        // Only the first fifteen vouchers are fetched, so the voucher must be among them or first
        // throws NoSuchElementException.
        val list = post("Vouchers/getVouchersFromSync", JSONObject().put("userId", "1001").put("companyId", "101").put("startLimit", "0").put("endLimit", "15"))
            .getJSONObject("data").getJSONArray("vouchers")
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("voucherNumber") == number }
    }

    /** The voucher as the update screens get it back. */
    private fun voucherDetails(id: String): JSONObject =
        post("Vouchers/getVoucherFullDetailsFromSync", JSONObject().put("userId", "1001").put("companyId", "101").put("voucher_id", id))
            .getJSONObject("data").getJSONObject("voucherdetails")

    private fun ledgerId(name: String): String {
        // searchTerm can return several ledgers; the one with exactly this name is taken.
        val list = post("Ledgers/getLedgersWithoutPagination", JSONObject().put("companyId", "101").put("searchTerm", name))
            .getJSONObject("data").getJSONArray("ledgerDetails")
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("ledgerName") == name }.getString("ledgerId")
    }

    private fun closing(ledgerId: String): Double =
        post("Ledgers/getLedgerDetails", JSONObject().put("companyId", "101").put("ledgerId", ledgerId))
            .getJSONObject("data").getJSONObject("ledgerDetails").getString("closingBalance").toDouble()
}
