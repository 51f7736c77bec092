/*
 * Shows the invoice print options as switches and sub-screens, loads them from the server once,
 * and sends the complete set back after every change. onCreate wires the listeners and calls
 * callGetConfigurations, which fills the switches and fields and then always calls
 * callGetBankLedgers(false) to resolve the chosen bank's name. Each toggle ends in
 * updateConfiguration, which rebuilds the whole payload from the switch states and the json*
 * fields. Declaration, header, logo and signature screens return through onActivityResult under
 * request codes 1000 to 4000. Logo and signature changes skip updateConfiguration and go through
 * the AsyncTask uploaders instead.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SelectBankAccountAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.BankAccountModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import org.json.JSONObject

/**
 * Eight yes/no options live only in their SwitchCompat views and are read back from them at send
 * time. The bank option uses both its switch and jsonBankLedgerGuid. Everything else lives in the
 * json* fields below.
 */
class ConfigurationInvoiceActivity : AppCompatActivity() {
    /**
     * Replaced with a new instance each time openDialogSelectBank builds the dialog.
     */
    private lateinit var selectBankAccountAdapter: SelectBankAccountAdapter
    /**
     * Assigned in openDialogSelectBank just before show(), so it is set before any item tap can
     * call dismiss() on it.
     */
    private lateinit var dialogSelectBank: AlertDialog

    /**
     * These flags have no switch on this screen. The server response sets them, and the sub-screen
     * results overwrite them.
     */
    private var jsonShowDeclaration = false
    private var jsonShowCustomisedHeaders = false
    private var jsonShowBankDetails = false
    /**
     * Public, unlike its neighbours. Both image upload tasks read these two flags when they run.
     */
    var jsonShowCompanyLogo = false
    var jsonShowSignature = false

    /**
     * Declaration texts. updateConfiguration sends them only while jsonShowDeclaration is true and
     * blanks them otherwise, but keeps the local values.
     */
    private var jsonDefaultDeclaration = ""
    private var jsonCustomisedDeclaration = ""

    /**
     * Customised header labels, one per voucher type. They are sent inside the customisedHeaders
     * object only while jsonShowCustomisedHeaders is true.
     */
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

    /**
     * Default header labels. They are loaded from the server and passed to the header screen under
     * keys ending in "d". No result handler writes them, and updateConfiguration never sends them.
     */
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

    /**
     * Guid of the chosen bank ledger. Empty means none is chosen, and updateConfiguration then
     * refuses to send while the bank switch is on.
     */
    private var jsonBankLedgerGuid = ""
    /**
     * Set when the fetched ledger list contains jsonBankLedgerGuid, or when the user picks a bank
     * in the dialog. Shown in tvBankAccount.
     */
    private var jsonBankLedgerName = ""

    /**
     * Image values: an http URL loaded from the server, or whatever string the image screen
     * returns. A value that does not start with "http" triggers an upload.
     */
    var jsonCompanyLogo = ""
    var jsonSignature = ""

    /**
     * Cached ledger list. Empty means it must be fetched before the dialog can open. Turning the
     * bank switch off clears it, so the next opening refetches.
     */
    private var bankAccountModels = ArrayList<BankAccountModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_invoice)

        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_invoice_configuration)
        // The left header area acts as back and goes through the same onBackPressed override.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        // Set to false before the listener is attached, so this initial value sends no update. The
        // server response later replaces it.
        findViewById<SwitchCompat>(R.id.scBankAccount).isChecked = false
        findViewById<SwitchCompat>(R.id.scBankAccount).setOnCheckedChangeListener(onBankAccountCheckedChangeListener)

        // Checked until the server response overwrites it. The other switches keep their layout
        // default until then.
        findViewById<SwitchCompat>(R.id.scConsigneeAddress).isChecked = true
        findViewById<SwitchCompat>(R.id.scConsigneeAddress).setOnCheckedChangeListener(onCheckedChangeListener)

        // Tapping a row flips its switch through onClickListener, which tells the rows apart by
        // comparing the tapped view with each row in turn.
        findViewById<LinearLayout>(R.id.llIncludeConsigneeAddress).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llIncludeEWayBillDetails).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llIncludeBatches).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llIncludeGodownNumber).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llIncludeItemDescription).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llIncludeLedgerDescription).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llIncludeNarration).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llInvoiceShareGST).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.llBankAccount).setOnClickListener(onClickListener)

        // Opened without a request code, so nothing comes back to onActivityResult from it.
        findViewById<LinearLayout>(R.id.llPdfTemplate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Utility.callActivity(this@ConfigurationInvoiceActivity, ConfigurationPdfTemplateActivity::class.java)
            }
        })

        // The success callback of this request fills the fields that the listeners below read.
        // Until it arrives they hold their empty defaults, so a sub-screen opened early receives
        // empty values.
        callGetConfigurations()

        // The declaration screen receives the current flag and both texts. Its result returns
        // under code 1000.
        findViewById<LinearLayout>(R.id.llDeclaration).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@ConfigurationInvoiceActivity, ConfigurationInvoiceDeclarationActivity::class.java)
                intent.putExtra("showDeclaration", jsonShowDeclaration)
                intent.putExtra("defaultDeclaration", jsonDefaultDeclaration)
                intent.putExtra("customisedDeclaration", jsonCustomisedDeclaration)
                Utility.callActivityForResult(this@ConfigurationInvoiceActivity, intent, 1000)
            }
        })

        // The header screen receives both customised and default labels, with the defaults under
        // keys ending in "d". Only the customised labels are read back under code 2000.
        findViewById<LinearLayout>(R.id.llInvoiceHeader).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@ConfigurationInvoiceActivity, ConfigurationInvoiceCustomizedHeaderActivity::class.java)
                intent.putExtra("showCustomisedHeaders", jsonShowCustomisedHeaders)
                intent.putExtra("sales", jsonSales)
                intent.putExtra("salesOrder", jsonSalesOrder)
                intent.putExtra("purchase", jsonPurchase)
                intent.putExtra("purchaseOrder", jsonPurchaseOrder)
                intent.putExtra("debitNote", jsonDebitNote)
                intent.putExtra("creditNote", jsonCreditNote)
                intent.putExtra("payment", jsonPayment)
                intent.putExtra("receipt", jsonReceipt)
                intent.putExtra("contra", jsonContra)
                intent.putExtra("journal", jsonJournal)
                intent.putExtra("salesd", jsonSalesDefault)
                intent.putExtra("salesOrderd", jsonSalesOrderDefault)
                intent.putExtra("purchased", jsonPurchaseDefault)
                intent.putExtra("purchaseOrderd", jsonPurchaseOrderDefault)
                intent.putExtra("debitNoted", jsonDebitNoteDefault)
                intent.putExtra("creditNoted", jsonCreditNoteDefault)
                intent.putExtra("paymentd", jsonPaymentDefault)
                intent.putExtra("receiptd", jsonReceiptDefault)
                intent.putExtra("contrad", jsonContraDefault)
                intent.putExtra("journald", jsonJournalDefault)
                Utility.callActivityForResult(this@ConfigurationInvoiceActivity, intent, 2000)
            }
        })

        // Logo and signature share one screen class. They differ by the "type" extra and the
        // request code (3000 and 4000), but both send and read the same extra keys
        // "showCompanyLogoImage" and "setCompanyLogoImage".
        findViewById<LinearLayout>(R.id.llIncludeCompanyLogo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@ConfigurationInvoiceActivity, ConfigurationInvoiceCompanyLogoActivity::class.java)
                intent.putExtra("type", "companyLogo")
                intent.putExtra("showCompanyLogoImage", jsonShowCompanyLogo)
                intent.putExtra("setCompanyLogoImage", jsonCompanyLogo)
                Utility.callActivityForResult(this@ConfigurationInvoiceActivity, intent, 3000)
            }
        })

        findViewById<LinearLayout>(R.id.llIncludeSignature).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@ConfigurationInvoiceActivity, ConfigurationInvoiceCompanyLogoActivity::class.java)
                intent.putExtra("type", "companySignature")
                intent.putExtra("showCompanyLogoImage", jsonShowSignature)
                intent.putExtra("setCompanyLogoImage", jsonSignature)
                Utility.callActivityForResult(this@ConfigurationInvoiceActivity, intent, 4000)
            }
        })

        // The llSelectBank row is visible only while the bank switch is on. Tapping it reopens the
        // bank picker.
        findViewById<LinearLayout>(R.id.llSelectBank).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickSelectBank()
            }
        })
    }

    /**
     * Each row flips its switch with the listener detached, then calls updateConfiguration once
     * itself. With the listener attached, the flip would also fire onCheckedChangeListener and
     * send a second identical request.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v == findViewById<LinearLayout>(R.id.llIncludeConsigneeAddress)) {
                findViewById<SwitchCompat>(R.id.scConsigneeAddress).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scConsigneeAddress).isChecked = !findViewById<SwitchCompat>(R.id.scConsigneeAddress).isChecked
                findViewById<SwitchCompat>(R.id.scConsigneeAddress).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llIncludeEWayBillDetails)) {
                findViewById<SwitchCompat>(R.id.scEWayBillDetails).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scEWayBillDetails).isChecked = !findViewById<SwitchCompat>(R.id.scEWayBillDetails).isChecked
                findViewById<SwitchCompat>(R.id.scEWayBillDetails).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llIncludeBatches)) {
                findViewById<SwitchCompat>(R.id.scIncludeBatches).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scIncludeBatches).isChecked = !findViewById<SwitchCompat>(R.id.scIncludeBatches).isChecked
                findViewById<SwitchCompat>(R.id.scIncludeBatches).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llIncludeGodownNumber)) {
                findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).isChecked = !findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).isChecked
                findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llIncludeItemDescription)) {
                findViewById<SwitchCompat>(R.id.scIncludeItemDescription).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scIncludeItemDescription).isChecked = !findViewById<SwitchCompat>(R.id.scIncludeItemDescription).isChecked
                findViewById<SwitchCompat>(R.id.scIncludeItemDescription).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llIncludeLedgerDescription)) {
                findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).isChecked = !findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).isChecked
                findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llIncludeNarration)) {
                findViewById<SwitchCompat>(R.id.scIncludeNarration).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scIncludeNarration).isChecked = !findViewById<SwitchCompat>(R.id.scIncludeNarration).isChecked
                findViewById<SwitchCompat>(R.id.scIncludeNarration).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llInvoiceShareGST)) {
                findViewById<SwitchCompat>(R.id.scInvoiceShareGST).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scInvoiceShareGST).isChecked = !findViewById<SwitchCompat>(R.id.scInvoiceShareGST).isChecked
                findViewById<SwitchCompat>(R.id.scInvoiceShareGST).setOnCheckedChangeListener(onCheckedChangeListener)
                updateConfiguration()
            } else if (v == findViewById<LinearLayout>(R.id.llBankAccount)) {
                findViewById<SwitchCompat>(R.id.scBankAccount).setOnCheckedChangeListener(null)
                findViewById<SwitchCompat>(R.id.scBankAccount).isChecked = !findViewById<SwitchCompat>(R.id.scBankAccount).isChecked
                findViewById<SwitchCompat>(R.id.scBankAccount).setOnCheckedChangeListener(onBankAccountCheckedChangeListener)
                if (findViewById<SwitchCompat>(R.id.scBankAccount).isChecked) {
                    findViewById<LinearLayout>(R.id.llSelectBank).visibility = View.VISIBLE
                    onClickSelectBank()
                } else {
                    findViewById<LinearLayout>(R.id.llSelectBank).visibility = View.GONE
                    // Emptying the cache makes the next onClickSelectBank refetch the ledgers, and
                    // the refetch pre-checks the item matching the kept guid.
                    bankAccountModels.clear()
                    updateConfiguration()
                }
            }
        }
    }

    /**
     * Shared by the eight option switches. A direct flip of any of them sends the full
     * configuration, not just that one option.
     */
    private val onCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            updateConfiguration()
        }
    }

    /**
     * Fires when the bank switch itself is flipped rather than its row. Its behaviour matches the
     * bank branch of onClickListener.
     */
    private val onBankAccountCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                findViewById<LinearLayout>(R.id.llSelectBank).visibility = View.VISIBLE
                onClickSelectBank()
            } else {
                findViewById<LinearLayout>(R.id.llSelectBank).visibility = View.GONE
                bankAccountModels.clear()
                updateConfiguration()
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled sub-screen leaves every field unchanged. Within
     * each code, a field is overwritten only if its extra is present, so a sub-screen may return
     * any subset.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1000 -> {
                    // Asserts that the result carries an Intent. A null data here throws a
                    // NullPointerException.
                    data!!
                    if (data.hasExtra("showDeclaration")) {
                        jsonShowDeclaration = data.getBooleanExtra("showDeclaration", false)
                    }
                    if (data.hasExtra("defaultDeclaration")) {
                        // hasExtra only checks the key. An extra present with a null string value
                        // would throw at the !!.
                        jsonDefaultDeclaration = data.getStringExtra("defaultDeclaration")!!
                    }
                    if (data.hasExtra("customisedDeclaration")) {
                        jsonCustomisedDeclaration = data.getStringExtra("customisedDeclaration")!!
                    }

                    updateConfiguration()
                }
                // Only the customised labels are read back. The default labels keep the values
                // loaded from the server.
                2000 -> {
                    data!!
                    if (data.hasExtra("showCustomisedHeaders")) {
                        jsonShowCustomisedHeaders = data.getBooleanExtra("showCustomisedHeaders", false)
                    }
                    if (data.hasExtra("sales")) {
                        jsonSales = data.getStringExtra("sales")!!
                    }
                    if (data.hasExtra("salesOrder")) {
                        jsonSalesOrder = data.getStringExtra("salesOrder")!!
                    }
                    if (data.hasExtra("purchase")) {
                        jsonPurchase = data.getStringExtra("purchase")!!
                    }
                    if (data.hasExtra("purchaseOrder")) {
                        jsonPurchaseOrder = data.getStringExtra("purchaseOrder")!!
                    }
                    if (data.hasExtra("debitNote")) {
                        jsonDebitNote = data.getStringExtra("debitNote")!!
                    }
                    if (data.hasExtra("creditNote")) {
                        jsonCreditNote = data.getStringExtra("creditNote")!!
                    }
                    if (data.hasExtra("payment")) {
                        jsonPayment = data.getStringExtra("payment")!!
                    }
                    if (data.hasExtra("receipt")) {
                        jsonReceipt = data.getStringExtra("receipt")!!
                    }
                    if (data.hasExtra("contra")) {
                        jsonContra = data.getStringExtra("contra")!!
                    }
                    if (data.hasExtra("journal")) {
                        jsonJournal = data.getStringExtra("journal")!!
                    }

                    updateConfiguration()
                }
                // No updateConfiguration call here. The image goes to a separate endpoint instead.
                3000 -> {
                    data!!
                    if (data.hasExtra("showCompanyLogoImage")) {
                        jsonShowCompanyLogo = data.getBooleanExtra("showCompanyLogoImage", false)
                    }
                    if (data.hasExtra("setCompanyLogoImage")) {
                        jsonCompanyLogo = data.getStringExtra("setCompanyLogoImage")!!
                    }

                    if (!jsonCompanyLogo.startsWith("http")) {
                        callUpdateCompanyImageConfiguration()
                    }
                }
                // Signature counterpart of 3000. It reads the same extra keys and stores them in
                // the signature fields.
                4000 -> {
                    data!!
                    if (data.hasExtra("showCompanyLogoImage")) {
                        jsonShowSignature = data.getBooleanExtra("showCompanyLogoImage", false)
                    }
                    if (data.hasExtra("setCompanyLogoImage")) {
                        jsonSignature = data.getStringExtra("setCompanyLogoImage")!!
                    }

                    if (!jsonSignature.startsWith("http")) {
                        callUpdateSignatureImageConfiguration()
                    }
                }
            }
        }
    }

    /** call get configurations */
    private fun callGetConfigurations() {
        // searchTerm is sent empty. Both companyId and company_id are included, as in
        // updateConfiguration.
        val jsonObjectParam = JsonObject()
        jsonObjectParam.addProperty("searchTerm", "")
        jsonObjectParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObjectParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObjectParam.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Configuration/getInvoiceConfigurations"), jsonObjectParam, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    // Walks data → configurationDetails → mobileAppConfigurations → vouchers.
                    // getJSONObject throws at any missing level, and the catch below then leaves
                    // every switch and field as it was.
                    val jsonObject = JSONObject(response)
                    val jsonObjectData = jsonObject.getJSONObject("data")
                    val jsonObjectConfigurationDetails = jsonObjectData.getJSONObject("configurationDetails")
                    val jsonObjectMobileAppConfigurations = jsonObjectConfigurationDetails.getJSONObject("mobileAppConfigurations")
                    val jsonObjectVouchers = jsonObjectMobileAppConfigurations.getJSONObject("vouchers")
                    val jsonShowConsigneeDetails = JsonHelper.getBoolean(jsonObjectVouchers, "showConsigneeDetails")
                    val jsonShowEwayBillDetails = JsonHelper.getBoolean(jsonObjectVouchers, "showEwayBillDetails")
                    val jsonShowBatchNumber = JsonHelper.getBoolean(jsonObjectVouchers, "showBatchNumber")
                    val jsonShowGodownNumber = JsonHelper.getBoolean(jsonObjectVouchers, "showGodownNumber")
                    val jsonShowItemDescription = JsonHelper.getBoolean(jsonObjectVouchers, "showItemDescription")
                    val jsonShowLedgerDescription = JsonHelper.getBoolean(jsonObjectVouchers, "showLedgerDescription")
                    val jsonShowNarration = JsonHelper.getBoolean(jsonObjectVouchers, "showNarration")
                    val jsonShowItemWiseGSTRate = JsonHelper.getBoolean(jsonObjectVouchers, "showItemWiseGSTRate")

                    // Each switch is set with its listener detached. Otherwise loading would fire
                    // updateConfiguration once per changed switch and post the half-loaded state
                    // back to the server.
                    findViewById<SwitchCompat>(R.id.scConsigneeAddress).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scConsigneeAddress).isChecked = jsonShowConsigneeDetails
                    findViewById<SwitchCompat>(R.id.scConsigneeAddress).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scEWayBillDetails).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scEWayBillDetails).isChecked = jsonShowEwayBillDetails
                    findViewById<SwitchCompat>(R.id.scEWayBillDetails).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scIncludeBatches).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scIncludeBatches).isChecked = jsonShowBatchNumber
                    findViewById<SwitchCompat>(R.id.scIncludeBatches).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).isChecked = jsonShowGodownNumber
                    findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scIncludeItemDescription).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scIncludeItemDescription).isChecked = jsonShowItemDescription
                    findViewById<SwitchCompat>(R.id.scIncludeItemDescription).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).isChecked = jsonShowLedgerDescription
                    findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scIncludeNarration).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scIncludeNarration).isChecked = jsonShowNarration
                    findViewById<SwitchCompat>(R.id.scIncludeNarration).setOnCheckedChangeListener(onCheckedChangeListener)

                    findViewById<SwitchCompat>(R.id.scInvoiceShareGST).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scInvoiceShareGST).isChecked = jsonShowItemWiseGSTRate
                    findViewById<SwitchCompat>(R.id.scInvoiceShareGST).setOnCheckedChangeListener(onCheckedChangeListener)

                    jsonShowDeclaration = JsonHelper.getBoolean(jsonObjectVouchers, "showDeclaration")
                    jsonDefaultDeclaration = JsonHelper.getString(jsonObjectVouchers, "defaultDeclaration")
                    jsonCustomisedDeclaration = JsonHelper.getString(jsonObjectVouchers, "customisedDeclaration")

                    jsonShowCustomisedHeaders = JsonHelper.getBoolean(jsonObjectVouchers, "showCustomisedHeaders")
                    // customisedHeaders and defaultHeaders must both be present. If either is
                    // missing, the throw skips the bank and image fields that follow.
                    val jsonObjectCustomisedHeaders = jsonObjectVouchers.getJSONObject("customisedHeaders")
                    jsonSales = JsonHelper.getString(jsonObjectCustomisedHeaders, "sales")
                    jsonSalesOrder = JsonHelper.getString(jsonObjectCustomisedHeaders, "salesOrder")
                    jsonPurchase = JsonHelper.getString(jsonObjectCustomisedHeaders, "purchase")
                    jsonPurchaseOrder = JsonHelper.getString(jsonObjectCustomisedHeaders, "purchaseOrder")
                    jsonCreditNote = JsonHelper.getString(jsonObjectCustomisedHeaders, "creditNote")
                    jsonDebitNote = JsonHelper.getString(jsonObjectCustomisedHeaders, "debitNote")
                    jsonPayment = JsonHelper.getString(jsonObjectCustomisedHeaders, "payment")
                    jsonReceipt = JsonHelper.getString(jsonObjectCustomisedHeaders, "receipt")
                    jsonJournal = JsonHelper.getString(jsonObjectCustomisedHeaders, "journal")
                    jsonContra = JsonHelper.getString(jsonObjectCustomisedHeaders, "contra")

                    val jsonObjectDefaultHeaders = jsonObjectVouchers.getJSONObject("defaultHeaders")
                    jsonSalesDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "sales")
                    jsonSalesOrderDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "salesOrder")
                    jsonPurchaseDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "purchase")
                    jsonPurchaseOrderDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "purchaseOrder")
                    jsonCreditNoteDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "creditNote")
                    jsonDebitNoteDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "debitNote")
                    jsonPaymentDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "payment")
                    jsonReceiptDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "receipt")
                    jsonJournalDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "journal")
                    jsonContraDefault = JsonHelper.getString(jsonObjectDefaultHeaders, "contra")

                    jsonShowBankDetails = JsonHelper.getBoolean(jsonObjectVouchers, "showBankDetails")
                    // The stored ledger guid is taken only when showBankDetails is true. Otherwise
                    // it is cleared and the select row is hidden.
                    if (jsonShowBankDetails) {
                        jsonBankLedgerGuid = JsonHelper.getString(jsonObjectVouchers, "setBankLedger")
                        findViewById<LinearLayout>(R.id.llSelectBank).visibility = View.VISIBLE
                    } else {
                        jsonBankLedgerGuid = ""
                        findViewById<LinearLayout>(R.id.llSelectBank).visibility = View.GONE
                    }
                    // The bank switch is set last, after its row visibility, and with its listener
                    // detached so that loading does not open the bank picker.
                    findViewById<SwitchCompat>(R.id.scBankAccount).setOnCheckedChangeListener(null)
                    findViewById<SwitchCompat>(R.id.scBankAccount).isChecked = jsonShowBankDetails
                    findViewById<SwitchCompat>(R.id.scBankAccount).setOnCheckedChangeListener(onBankAccountCheckedChangeListener)

                    jsonShowCompanyLogo = JsonHelper.getBoolean(jsonObjectVouchers, "showCompanyLogoImage")
                    // Each image value is kept only when its show flag is true. Otherwise it is
                    // empty, and the image screen then receives "".
                    jsonCompanyLogo = if (jsonShowCompanyLogo) {
                        JsonHelper.getString(jsonObjectVouchers, "setCompanyLogoImage")
                    } else {
                        ""
                    }
                    jsonShowSignature = JsonHelper.getBoolean(jsonObjectVouchers, "showSignatureImage")
                    jsonSignature = if (jsonShowSignature) {
                        JsonHelper.getString(jsonObjectVouchers, "setSignatureImage")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    // A parse failure is only logged. The user sees no message.
                    LogHelper.e(e.message)
                }
                // Runs after success (parsed or not) and also after failure, with false, so it
                // only resolves the bank label and does not open the dialog. After a failure
                // jsonBankLedgerGuid is still "", so no ledger is pre-checked.
                callGetBankLedgers(false)
            }

            override fun onFailure(errorMessage: String) {
                callGetBankLedgers(false)
            }
        })
    }

    /** update configuration */
    private fun updateConfiguration() {
        // With the bank switch on but no ledger chosen, a dialog asks the user to pick one and
        // nothing is sent. This is why turning the bank option on sends no update until a bank is
        // picked.
        if (findViewById<SwitchCompat>(R.id.scBankAccount).isChecked) {
            if (jsonBankLedgerGuid.isEmpty()) {
                ToastHelper.displayDialog(this, R.string.str_select_bank_account)
                return
            }
        }
        // The payload is the complete configuration every time, not just the change. Switch states
        // are read from the views at this moment, and the rest comes from the fields.
        val jsonObjectParam = JsonObject()
        jsonObjectParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObjectParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObjectParam.addProperty("company_id", LoginHelper.getInstance().userData.company_id)

        jsonObjectParam.addProperty("showConsigneeDetails", findViewById<SwitchCompat>(R.id.scConsigneeAddress).isChecked)
        jsonObjectParam.addProperty("showEwayBillDetails", findViewById<SwitchCompat>(R.id.scEWayBillDetails).isChecked)

        jsonObjectParam.addProperty("showBatchNumber", findViewById<SwitchCompat>(R.id.scIncludeBatches).isChecked)
        jsonObjectParam.addProperty("showGodownNumber", findViewById<SwitchCompat>(R.id.scIncludeGodownNumber).isChecked)
        jsonObjectParam.addProperty("showItemDescription", findViewById<SwitchCompat>(R.id.scIncludeItemDescription).isChecked)
        jsonObjectParam.addProperty("showLedgerDescription", findViewById<SwitchCompat>(R.id.scIncludeLedgerDescription).isChecked)
        jsonObjectParam.addProperty("showNarration", findViewById<SwitchCompat>(R.id.scIncludeNarration).isChecked)
        jsonObjectParam.addProperty("showItemWiseGSTRate", findViewById<SwitchCompat>(R.id.scInvoiceShareGST).isChecked)

        jsonObjectParam.addProperty("showDeclaration", jsonShowDeclaration)
        // With the declaration off, both texts go out as "" while the local fields keep their
        // values.
        jsonObjectParam.addProperty("customisedDeclaration", if (jsonShowDeclaration) jsonCustomisedDeclaration else "")
        jsonObjectParam.addProperty("defaultDeclaration", if (jsonShowDeclaration) jsonDefaultDeclaration else "")

        jsonObjectParam.addProperty("showCustomisedHeaders", jsonShowCustomisedHeaders)
        // All ten header keys are always sent, as "" when customised headers are off. The default
        // labels are never part of the request.
        val jsonObjectCustomisedHeaders = JsonObject()
        jsonObjectCustomisedHeaders.addProperty("sales", if (jsonShowCustomisedHeaders) jsonSales else "")
        jsonObjectCustomisedHeaders.addProperty("salesOrder", if (jsonShowCustomisedHeaders) jsonSalesOrder else "")
        jsonObjectCustomisedHeaders.addProperty("purchase", if (jsonShowCustomisedHeaders) jsonPurchase else "")
        jsonObjectCustomisedHeaders.addProperty("purchaseOrder", if (jsonShowCustomisedHeaders) jsonPurchaseOrder else "")
        jsonObjectCustomisedHeaders.addProperty("creditNote", if (jsonShowCustomisedHeaders) jsonCreditNote else "")
        jsonObjectCustomisedHeaders.addProperty("debitNote", if (jsonShowCustomisedHeaders) jsonDebitNote else "")
        jsonObjectCustomisedHeaders.addProperty("payment", if (jsonShowCustomisedHeaders) jsonPayment else "")
        jsonObjectCustomisedHeaders.addProperty("receipt", if (jsonShowCustomisedHeaders) jsonReceipt else "")
        jsonObjectCustomisedHeaders.addProperty("journal", if (jsonShowCustomisedHeaders) jsonJournal else "")
        jsonObjectCustomisedHeaders.addProperty("contra", if (jsonShowCustomisedHeaders) jsonContra else "")
        jsonObjectParam.add("customisedHeaders", jsonObjectCustomisedHeaders)

        jsonObjectParam.addProperty("showBankDetails", findViewById<SwitchCompat>(R.id.scBankAccount).isChecked)
        // setBankLedger is "" whenever the bank switch is off, whatever guid is stored locally.
        jsonObjectParam.addProperty("setBankLedger", if (findViewById<SwitchCompat>(R.id.scBankAccount).isChecked) jsonBankLedgerGuid else "")

        // Success is ignored. Failure shows the error in a dialog, and the switches are left in
        // their new state.
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Configuration/updateInvoiceConfigurations"), jsonObjectParam, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {

            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@ConfigurationInvoiceActivity, errorMessage)
            }
        })
    }

    /** call update company image configuration */
    private fun callUpdateCompanyImageConfiguration() {
        // Runs in three phases. onPreExecute on the main thread adds the ids and the upload kind.
        // doInBackground encodes the image off the main thread. onPostExecute posts the payload.
        // jsonObjectParam belongs to this anonymous task and is filled across all three phases.
        object : AsyncTask<Void?, Void?, JsonObject>() {
            val jsonObjectParam = JsonObject()

            override fun onPreExecute() {
                super.onPreExecute()
                jsonObjectParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
                jsonObjectParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
                jsonObjectParam.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
                jsonObjectParam.addProperty("uploadingImagesAs", "companyLogo")
                LogHelper.e("on pre $jsonShowCompanyLogo $jsonCompanyLogo $jsonShowSignature $jsonSignature")
            }

            override fun doInBackground(vararg params: Void?): JsonObject {
                try {
                    // Reads jsonShowCompanyLogo and jsonCompanyLogo when the background phase
                    // runs, not when the task was started.
                    jsonObjectParam.addProperty("showCompanyLogoImage", jsonShowCompanyLogo)
                    jsonObjectParam.addProperty(
                        "setCompanyLogoImage",
                        if (jsonShowCompanyLogo) {
                            // A value starting with "http" is fetched through
                            // getBase64StringFromImageUrl; anything else is read as a file path.
                            // Both results get the "data:image/jpeg;base64," prefix whatever the
                            // actual image format.
                            if (jsonCompanyLogo.startsWith("http")) {
                                "data:image/jpeg;base64," + Utility.getBase64StringFromImageUrl(jsonCompanyLogo)
                            } else {
                                "data:image/jpeg;base64," + Utility.getBase64StringFromImagePath(jsonCompanyLogo)
                            }
                        } else {
                            ""
                        }
                    )
                } catch (e: Exception) {
                    // If encoding throws, showCompanyLogoImage has already been added, so the
                    // request still goes out without setCompanyLogoImage.
                    LogHelper.e("e ${e.message}")
                }
                return jsonObjectParam
            }

            override fun onPostExecute(result: JsonObject?) {
                super.onPostExecute(result)
                LogHelper.e("result $result")
                // result is the same jsonObjectParam returned by doInBackground. Success is
                // ignored and failure is shown in a dialog.
                ApiCallingHelper().callPostApi(this@ConfigurationInvoiceActivity, WebLinks.getUrl("Configuration/updateImagesForInvoiceConfigurations"), result, object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {

                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayDialog(this@ConfigurationInvoiceActivity, errorMessage)
                    }
                })
            }
        }.execute()
    }

    /** call update signature image configuration */
    private fun callUpdateSignatureImageConfiguration() {
        // Signature counterpart of the logo upload. It posts to the same endpoint with
        // uploadingImagesAs "companySignature" and the keys showSignatureImage and
        // setSignatureImage.
        object : AsyncTask<Void?, Void?, JsonObject>() {
            val jsonObjectParam = JsonObject()

            override fun onPreExecute() {
                super.onPreExecute()
                jsonObjectParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
                jsonObjectParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
                jsonObjectParam.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
                jsonObjectParam.addProperty("uploadingImagesAs", "companySignature")
                LogHelper.e("on pre $jsonShowCompanyLogo $jsonCompanyLogo $jsonShowSignature $jsonSignature")
            }

            /**
             * Reads jsonShowSignature and jsonSignature at run time, and encodes a URL or a path
             * the same way as the logo task.
             */
            override fun doInBackground(vararg params: Void?): JsonObject {
                try {
                    jsonObjectParam.addProperty("showSignatureImage", jsonShowSignature)
                    jsonObjectParam.addProperty(
                        "setSignatureImage",
                        if (jsonShowSignature) {
                            if (jsonSignature.startsWith("http")) {
                                "data:image/jpeg;base64," + Utility.getBase64StringFromImageUrl(jsonSignature)
                            } else {
                                "data:image/jpeg;base64," + Utility.getBase64StringFromImagePath(jsonSignature)
                            }
                        } else {
                            ""
                        }
                    )
                } catch (e: Exception) {
                    // As in the logo task, an exception leaves showSignatureImage in the payload
                    // without setSignatureImage, and the request is still sent.
                    LogHelper.e("e ${e.message}")
                }
                return jsonObjectParam
            }

            override fun onPostExecute(result: JsonObject?) {
                super.onPostExecute(result)
                LogHelper.e("result $result")
                // Posted to the endpoint the logo upload uses. The server tells the two apart only
                // by uploadingImagesAs and the key names.
                ApiCallingHelper().callPostApi(this@ConfigurationInvoiceActivity, WebLinks.getUrl("Configuration/updateImagesForInvoiceConfigurations"), result, object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {

                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayDialog(this@ConfigurationInvoiceActivity, errorMessage)
                    }
                })
            }
        }.execute()
    }

    /** on click on select bank account */
    private fun onClickSelectBank() {
        // An empty cache triggers a fetch with fromSelectBank true, so the dialog opens once the
        // list arrives. If that fetch fails, no dialog appears and the switch stays on with its
        // row visible.
        if (bankAccountModels.isEmpty()) {
            callGetBankLedgers(true)
        } else {
            openDialogSelectBank()
        }
    }

    /** call get bank ledgers */
    private fun callGetBankLedgers(fromSelectBank: Boolean) {
        // Sends searchTerm, userId and companyId, without the company_id key the configuration
        // requests add.
        val jsonObjectParam = JsonObject()
        jsonObjectParam.addProperty("searchTerm", "")
        jsonObjectParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObjectParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Configuration/getBankLedgers"), jsonObjectParam, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    val jsonObjectData = jsonObject.getJSONObject("data")
                    val jsonArrayLedgerDetails = jsonObjectData.getJSONArray("ledgerDetails")
                    // Cleared only after data and ledgerDetails parse, so a repeated fetch
                    // replaces the list instead of appending to it.
                    bankAccountModels.clear()
                    for (i in 0 until jsonArrayLedgerDetails.length()) {
                        val jsonObjectLedger = jsonArrayLedgerDetails.getJSONObject(i)
                        val guid = JsonHelper.getString(jsonObjectLedger, "guid")
                        val ledgerName = JsonHelper.getString(jsonObjectLedger, "ledgerName")
                        val bankAccountModel = BankAccountModel(guid, ledgerName, false)
                        // Pre-checks the ledger whose guid matches the stored one and takes its
                        // name for the label. With stored guid "g2" and ledgers g1 and g2, only g2
                        // gets isChecked true. If nothing matches, jsonBankLedgerName keeps its
                        // previous value.
                        if (bankAccountModel.guid == jsonBankLedgerGuid) {
                            bankAccountModel.isChecked = true
                            jsonBankLedgerName = bankAccountModel.bankName
                        }
                        bankAccountModels.add(bankAccountModel)
                    }
                } catch (e: Exception) {
                }
                // The label is refreshed even when parsing failed. It shows the select-bank
                // placeholder while no name is known.
                findViewById<TextView>(R.id.tvBankAccount).text = if (jsonBankLedgerName.isEmpty()) {
                    resources.getString(R.string.str_select_bank_account)
                } else {
                    jsonBankLedgerName
                }
                // Only a fetch started from the picker opens the dialog. The fetch after loading
                // the configuration just sets the label.
                if (fromSelectBank) {
                    openDialogSelectBank()
                }
            }

            // A failed ledger fetch is silent. The label and the cache stay as they were.
            override fun onFailure(errorMessage: String) {

            }
        })
    }

    /** open dialog select bank account */
    private fun openDialogSelectBank() {
        // A new dialog and adapter are built on every call, both over the same bankAccountModels
        // list instance.
        val builder = AlertDialog.Builder(this)
        val viewTitle = View.inflate(this, R.layout.dialog_title, null)
        viewTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_bank_account)
        builder.setCustomTitle(viewTitle)
        val view = View.inflate(this, R.layout.dialog_list_without_search, null)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        selectBankAccountAdapter = SelectBankAccountAdapter(this, bankAccountModels, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                // dismiss() is safe to call here because dialogSelectBank was assigned before
                // show(), before any item could be tapped.
                dialogSelectBank.dismiss()
                // The picked position indexes the shared list, so the list must not change while
                // the dialog is open.
                jsonBankLedgerGuid = bankAccountModels[position].guid
                jsonBankLedgerName = bankAccountModels[position].bankName
                bankAccountModels[position].isChecked = true
                findViewById<TextView>(R.id.tvBankAccount).text = if (jsonBankLedgerName.isEmpty()) {
                    resources.getString(R.string.str_select_bank_account)
                } else {
                    jsonBankLedgerName
                }
                // jsonBankLedgerGuid is now non-empty, so the guard passes and the update carries
                // the picked ledger as setBankLedger.
                updateConfiguration()
            }
        })
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = selectBankAccountAdapter
        builder.setView(view)
        dialogSelectBank = builder.create()
        dialogSelectBank.show()
    }

    /**
     * Both back paths end here and close the screen through Utility.killActivity. Nothing sets a
     * result for the caller.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
