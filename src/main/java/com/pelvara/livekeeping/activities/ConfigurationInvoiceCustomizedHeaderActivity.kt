/*
 * Edits the invoice header text for ten voucher types, switching between custom texts and default
 * texts supplied by the caller. onCreate reads both sets from Intent extras: custom texts under
 * plain keys and defaults under the same keys with a trailing "d". It then sets the switch,
 * enables the fields and fills them from the incoming flag before attaching the switch listener.
 * Save validates the fields and returns the switch state and the ten current field texts under the
 * plain keys as the activity result, then closes through Utility.killActivity.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import kotlinx.android.synthetic.main.activity_configuration_invoice_customized_header.*

class ConfigurationInvoiceCustomizedHeaderActivity : AppCompatActivity() {

    // Incoming flag that sets the switch's first state and picks which text set fills the fields
    // at start; nothing updates it after onCreate.
    private var jsonShowCustomisedHeaders = false
    // Custom header texts read from extras under the plain keys; each stays empty when its extra
    // is absent and is used only for the first fill in onCreate.
    private var jsonSales = ""
    private var jsonSalesOrder = ""
    private var jsonPurchase = ""
    private var jsonPurchaseOrder = ""
    private var jsonDebitNote = ""
    private var jsonCreditNote = ""
    private var jsonPayment = ""
    private var jsonReceipt = ""
    private var jsonContra = ""
    private var jsonJournal = ""

    // Default header texts read from the keys ending in "d"; used for the first fill when the flag
    // is false and again each time the switch is turned off.
    private var jsonSalesDefault = ""
    private var jsonSalesOrderDefault = ""
    private var jsonPurchaseDefault = ""
    private var jsonPurchaseOrderDefault = ""
    private var jsonDebitNoteDefault = ""
    private var jsonCreditNoteDefault = ""
    private var jsonPaymentDefault = ""
    private var jsonReceiptDefault = ""
    private var jsonContraDefault = ""
    private var jsonJournalDefault = ""

    // Runs for user toggles of the switch, where b is the new checked state. Editing follows the
    // switch, but turning it on does not bring back the custom texts. Example: sales custom "A"
    // and default "B" with the flag true show "A"; switching off shows "B" and locks the field;
    // switching back on leaves "B" in place, now editable.
    private val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { compoundButton, b ->

        etSalesHeader.isEnabled = b
        etSalesOrderHeader.isEnabled = b
        etPurchaseHeader.isEnabled = b
        etPurchaseOrderHeader.isEnabled = b
        etDebitNoteHeader.isEnabled = b
        etCreditNoteHeader.isEnabled = b
        etReceiptHeader.isEnabled = b
        etPaymentHeader.isEnabled = b
        etContraHeader.isEnabled = b
        etJournalHeader.isEnabled = b

        // Switching the custom headers off restores the default headers
        if (!b) {
            // This block runs only when b is false, so every ternary here selects the default
            // string.
            etSalesHeader.setText(if (b) jsonSales else jsonSalesDefault)
            etSalesOrderHeader.setText(if (b) jsonSalesOrder else jsonSalesOrderDefault)
            etPurchaseHeader.setText(if (b) jsonPurchase else jsonPurchaseDefault)
            etPurchaseOrderHeader.setText(if (b) jsonPurchaseOrder else jsonPurchaseOrderDefault)
            etCreditNoteHeader.setText(if (b) jsonCreditNote else jsonCreditNoteDefault)
            etDebitNoteHeader.setText(if (b) jsonDebitNote else jsonDebitNoteDefault)
            etReceiptHeader.setText(if (b) jsonReceipt else jsonReceiptDefault)
            etPaymentHeader.setText(if (b) jsonPayment else jsonPaymentDefault)
            etContraHeader.setText(if (b) jsonContra else jsonContraDefault)
            etJournalHeader.setText(if (b) jsonJournal else jsonJournalDefault)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_invoice_customized_header)

        tvTitle?.apply {
            tvTitle.text = resources.getString(R.string.str_invoice_header_1)
        }

        // The toolbar back control goes through the overridden onBackPressed. INVISIBLE hides the
        // right control but keeps its layout space.
        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.INVISIBLE

        // Each hasExtra guard keeps the field's initial value when the key is missing. For the
        // string extras, a key present with a null or non-String value makes getStringExtra return
        // null, and the !! then throws NullPointerException.
        if (intent.hasExtra("showCustomisedHeaders")) {
            jsonShowCustomisedHeaders = intent.getBooleanExtra("showCustomisedHeaders", false)
        }
        if (intent.hasExtra("sales")) {
            jsonSales = intent.getStringExtra("sales")!!
        }
        if (intent.hasExtra("salesOrder")) {
            jsonSalesOrder = intent.getStringExtra("salesOrder")!!
        }
        if (intent.hasExtra("purchase")) {
            jsonPurchase = intent.getStringExtra("purchase")!!
        }
        if (intent.hasExtra("purchaseOrder")) {
            jsonPurchaseOrder = intent.getStringExtra("purchaseOrder")!!
        }
        if (intent.hasExtra("debitNote")) {
            jsonDebitNote = intent.getStringExtra("debitNote")!!
        }
        if (intent.hasExtra("creditNote")) {
            jsonCreditNote = intent.getStringExtra("creditNote")!!
        }
        if (intent.hasExtra("payment")) {
            jsonPayment = intent.getStringExtra("payment")!!
        }
        if (intent.hasExtra("receipt")) {
            jsonReceipt = intent.getStringExtra("receipt")!!
        }
        if (intent.hasExtra("contra")) {
            jsonContra = intent.getStringExtra("contra")!!
        }
        if (intent.hasExtra("journal")) {
            jsonJournal = intent.getStringExtra("journal")!!
        }

        if (intent.hasExtra("salesd")) {
            jsonSalesDefault = intent.getStringExtra("salesd")!!
        }
        if (intent.hasExtra("salesOrderd")) {
            jsonSalesOrderDefault = intent.getStringExtra("salesOrderd")!!
        }
        if (intent.hasExtra("purchased")) {
            jsonPurchaseDefault = intent.getStringExtra("purchased")!!
        }
        if (intent.hasExtra("purchaseOrderd")) {
            jsonPurchaseOrderDefault = intent.getStringExtra("purchaseOrderd")!!
        }
        if (intent.hasExtra("debitNoted")) {
            jsonDebitNoteDefault = intent.getStringExtra("debitNoted")!!
        }
        if (intent.hasExtra("creditNoted")) {
            jsonCreditNoteDefault = intent.getStringExtra("creditNoted")!!
        }
        if (intent.hasExtra("paymentd")) {
            jsonPaymentDefault = intent.getStringExtra("paymentd")!!
        }
        if (intent.hasExtra("receiptd")) {
            jsonReceiptDefault = intent.getStringExtra("receiptd")!!
        }
        if (intent.hasExtra("contrad")) {
            jsonContraDefault = intent.getStringExtra("contrad")!!
        }
        if (intent.hasExtra("journald")) {
            jsonJournalDefault = intent.getStringExtra("journald")!!
        }

        // Set before the listener is attached, so this programmatic change does not run the
        // listener and does not overwrite the fields.
        scDefaultInvoiceHeader.isChecked = jsonShowCustomisedHeaders

        // Fields are editable only when custom headers start enabled.
        etSalesHeader.isEnabled = jsonShowCustomisedHeaders
        etSalesOrderHeader.isEnabled = jsonShowCustomisedHeaders
        etPurchaseHeader.isEnabled = jsonShowCustomisedHeaders
        etPurchaseOrderHeader.isEnabled = jsonShowCustomisedHeaders
        etDebitNoteHeader.isEnabled = jsonShowCustomisedHeaders
        etCreditNoteHeader.isEnabled = jsonShowCustomisedHeaders
        etReceiptHeader.isEnabled = jsonShowCustomisedHeaders
        etPaymentHeader.isEnabled = jsonShowCustomisedHeaders
        etContraHeader.isEnabled = jsonShowCustomisedHeaders
        etJournalHeader.isEnabled = jsonShowCustomisedHeaders

        // Fills each field from the custom or default set according to the flag; a field shows an
        // empty string when its chosen extra was not supplied.
        etSalesHeader.setText(if (jsonShowCustomisedHeaders) jsonSales else jsonSalesDefault)
        etSalesOrderHeader.setText(if (jsonShowCustomisedHeaders) jsonSalesOrder else jsonSalesOrderDefault)
        etPurchaseHeader.setText(if (jsonShowCustomisedHeaders) jsonPurchase else jsonPurchaseDefault)
        etPurchaseOrderHeader.setText(if (jsonShowCustomisedHeaders) jsonPurchaseOrder else jsonPurchaseOrderDefault)
        etCreditNoteHeader.setText(if (jsonShowCustomisedHeaders) jsonCreditNote else jsonCreditNoteDefault)
        etDebitNoteHeader.setText(if (jsonShowCustomisedHeaders) jsonDebitNote else jsonDebitNoteDefault)
        etReceiptHeader.setText(if (jsonShowCustomisedHeaders) jsonReceipt else jsonReceiptDefault)
        etPaymentHeader.setText(if (jsonShowCustomisedHeaders) jsonPayment else jsonPaymentDefault)
        etContraHeader.setText(if (jsonShowCustomisedHeaders) jsonContra else jsonContraDefault)
        etJournalHeader.setText(if (jsonShowCustomisedHeaders) jsonJournal else jsonJournalDefault)

        // From here on, every toggle runs the listener above.
        scDefaultInvoiceHeader.setOnCheckedChangeListener(onCheckedChangeListener)

        // Nothing is returned unless validation passes. With the switch off, the returned texts
        // are whatever the fields hold, which are the defaults after any toggle off.
        btnSave.setOnClickListener {

            if (checkValidation()) {
                val intent = Intent()
                intent.putExtra("showCustomisedHeaders", scDefaultInvoiceHeader.isChecked)
                intent.putExtra("sales", etSalesHeader.text.toString())
                intent.putExtra("salesOrder", etSalesOrderHeader.text.toString())
                intent.putExtra("purchase", etPurchaseHeader.text.toString())
                intent.putExtra("purchaseOrder", etPurchaseOrderHeader.text.toString())
                intent.putExtra("debitNote", etDebitNoteHeader.text.toString())
                intent.putExtra("creditNote", etCreditNoteHeader.text.toString())
                intent.putExtra("payment", etPaymentHeader.text.toString())
                intent.putExtra("receipt", etReceiptHeader.text.toString())
                intent.putExtra("contra", etContraHeader.text.toString())
                intent.putExtra("journal", etJournalHeader.text.toString())
                // The result is set before the activity closes so the caller receives RESULT_OK
                // together with this data.
                setResult(Activity.RESULT_OK, intent)
                onBackPressed()
            }
        }
    }

    // Checks only while the switch is on, testing the fields in a fixed order and stopping at the
    // first empty one with a toast that names that header. It returns true whenever the switch is
    // off. isEmpty lets whitespace-only text pass, so "  " counts as filled.
    private fun checkValidation(): Boolean {
        if (scDefaultInvoiceHeader.isChecked) {
            if (etSalesHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_sales_header)
                return false
            }
            if (etSalesOrderHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_sales_order_header)
                return false
            }
            if (etPurchaseHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_purchase_header)
                return false
            }
            if (etPurchaseOrderHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_purchase_order_header)
                return false
            }
            if (etDebitNoteHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_debit_note_header)
                return false
            }
            if (etCreditNoteHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_credit_note_header)
                return false
            }
            if (etPaymentHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_payment_header)
                return false
            }
            if (etReceiptHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_receipt_header)
                return false
            }
            if (etContraHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_contra_header)
                return false
            }
            if (etJournalHeader.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_journal_header)
                return false
            }
        }
        return true
    }


    // Both the system back action and the toolbar control end here; the superclass implementation
    // is not called, so closing depends entirely on Utility.killActivity.
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
