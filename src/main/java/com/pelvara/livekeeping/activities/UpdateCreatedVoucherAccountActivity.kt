/*
 * Shows an existing accounting voucher for editing and posts the changed voucher back, or shows it
 * read-only and offers its PDF. onCreate wires the views and calls callVoucherDetails, which fills
 * the party, date, number, narration and extra ledger rows, totals them and, when editable, then
 * loads party names for the autocomplete field. Adding a ledger goes through two dialogs: a cached
 * list of ledger groups, then the ledgers under the chosen group, where each pick appends a Debit
 * row with no amount. The update button runs checkValidation and then onClickOrder, which turns
 * the rows back into signed amounts, adds a balancing party entry and posts to the sales or
 * purchase update endpoint. The share action fetches a PDF path and lets the user view, send or
 * print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerVoucherMoreAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.models.LedgerVoucherMoreModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_update_created_voucher_account.*
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class UpdateCreatedVoucherAccountActivity : AppCompatActivity() {
    /**
     * Holds the latest PDF options dialog so that choice 3 can dismiss it; each
     * showPdfOptionDialog call replaces it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Required intent extra, read in onCreate with !!, so a missing extra throws there; it is sent
     * as voucher_id to load, update and fetch the PDF.
     */
    private var voucherId  = ""
    /**
     * Read from the loaded voucher. Sales picks the sales update endpoint and a negated party
     * amount in onClickOrder; any other value picks the purchase endpoint.
     */
    private var voucherReservedName  = ""
    /**
     * Optional intent extra; empty when absent. Only a value equal to COMPLETED, ignoring case,
     * makes isCanEdited false.
     */
    private var status  = ""
    private lateinit var ledgerVoucherMoreAdapter: LedgerVoucherMoreAdapter
    /**
     * Extra ledger rows shown in recyclerViewLedgers. ledgerVoucherMoreAdapter holds this same
     * list object, so it is cleared and added to in place and never reassigned. Each amount is
     * kept unsigned, and debitCredit carries the sign.
     */
    private var ledgerVoucherMoreModels: ArrayList<LedgerVoucherMoreModel> = ArrayList()
    /**
     * Credits minus debits over the rows, rebuilt by loadTotalAmount; onClickOrder uses it for the
     * party entry.
     */
    private var totalAmount = 0.00
    /**
     * Any edit of the party field drops the chosen party, so checkValidation fails until a
     * suggestion is picked again. Code that writes the field itself must detach this watcher
     * first.
     */
    private val autoPartyTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {
            partyId  = ""
            partyName  = ""
        }

        override fun beforeTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable?) {}
    }

    private var isGujaratGSTNumber  = true
    /**
     * From the loaded voucher. It is compared with Purchase ignoring case when loading and
     * totaling rows, compared exactly in onClickOrder, sent as vouchersType to filter ledger
     * groups, and shown as the title in read-only mode.
     */
    private var parentType  = ""
    /**
     * Sent back unchanged. A value of Sales makes onClickOrder take the consignee GST and both
     * addresses from the party instead of the company.
     */
    private var voucherType  = ""

    /**
     * Set together with partyName from the loaded voucher or an autocomplete pick. Both are
     * cleared by the watcher or by a failed ledger lookup.
     */
    private var partyId  = ""
    private var partyName  = ""
    /**
     * Party details filled from the voucher and replaced by callGetLedgerDetails after a new pick;
     * onClickOrder copies them into the request.
     */
    private var partyNameGroup  = ""
    private var partyNameGroupParent  = ""
    private var partyNameGST  = ""
    private var partyGSTIN  = ""
    private var partyNameAddress  = ""
    /**
     * Parallel to partyVoucherNames: the names feed the autocomplete adapter, and the models map a
     * picked name back to its id.
     */
    private var partyVoucherModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private var partyVoucherNames: ArrayList<String> = ArrayList()
    private lateinit var partyVoucherAdapter: AutoCompleteTextViewAdapter

    /**
     * Name of the group chosen in the first dialog; it is sent as parent when the ledgers under it
     * are requested.
     */
    private var ledgerParent  = ""
    /**
     * Cached ledger groups, filled once by callLedgerGroup and reused on later clicks.
     */
    private var ledgerVoucherGroupModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var ledgerVoucherGroupDialogAdapter: LedgerVoucherDialogAdapter

    /**
     * Ledgers under ledgerParent. The list is cleared on each group pick, so the second dialog
     * always reloads for that group.
     */
    private var ledgerVoucherGroupByParentModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private lateinit var ledgerVoucherGroupByParentDialogAdapter: LedgerVoucherDialogAdapter

    /**
     * Start date for the picker: today at first, then the last picked date. month is zero based,
     * as in Calendar.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    private var calenderDate: Calendar = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_voucher_account)

        if (tvTitle != null) tvTitle!!.text = resources.getString(R.string.str_update_voucher)

        // Any status extra makes the number, narration and party fields read-only and hides the
        // update button. Only COMPLETED also blocks the date, ledger and update actions through
        // isCanEdited.
        if (intent.hasExtra("status")) {
            status  = intent.getStringExtra("status")!!

            etNarrationComment!!.isEnabled = false
            etVoucherNumber!!.isEnabled = false
            actPartyName!!.isEnabled = false
            btnUpdateOrder!!.visibility = View.GONE
        }

        llLeft!!.setOnClickListener { onBackPressed() }
        llRight!!.visibility = View.VISIBLE
        ivRight!!.setImageResource(R.drawable.ic_action_share)
        llRight!!.setOnClickListener { shareReport() }

        voucherId  = intent.getStringExtra("voucherId")!!
        // Shown until the loaded voucher overwrites it.
        if (intent.hasExtra("voucherNumber")) etVoucherNumber!!.setText(intent.getStringExtra("voucherNumber"))

        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        // Each listener checks isCanEdited at click time, and the update also needs
        // checkValidation to pass.
        etDate!!.setOnClickListener { if (isCanEdited()) onClickDate() }

        tvAddMoreLedgers!!.setOnClickListener { if (isCanEdited()) onClickLedgerGroup() }
        btnUpdateOrder!!.setOnClickListener { if (isCanEdited() && checkValidation()) onClickOrder() }

        // Created before callVoucherDetails, whose success handler notifies it. The third argument
        // is 1 when editable and 0 otherwise, fixed once here.
        ledgerVoucherMoreAdapter = LedgerVoucherMoreAdapter(this, ledgerVoucherMoreModels, if (isCanEdited()) 1 else 0)
        recyclerViewLedgers!!.isNestedScrollingEnabled = false
        recyclerViewLedgers!!.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers!!.adapter = ledgerVoucherMoreAdapter

        callVoucherDetails()

        // Shows zero until loadTotalAmount writes the real total.
        tvNetAmountValue!!.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        // Starts with an empty list; callPartyNames later replaces both the list and the adapter.
        partyVoucherAdapter = AutoCompleteTextViewAdapter(this, partyVoucherNames)
        actPartyName!!.setAdapter(partyVoucherAdapter)
        // Maps the picked suggestion back to a ledger by exact name. The first match wins, and a
        // name with no match leaves the party unset. A match then loads that ledger's address, GST
        // and groups.
        actPartyName!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, l ->
            val modelName = partyVoucherAdapter.getSelectedModel(position)
            for (i in partyVoucherModels.indices) {
                if (partyVoucherModels[i].ledgerName == modelName) {
                    partyId  = partyVoucherModels[i].id
                    partyName  = partyVoucherModels[i].ledgerName
                    callGetLedgerDetails()
                    break
                }
            }
        }
        actPartyName!!.addTextChangedListener(autoPartyTextWatcher)
        // Only swaps the hint between a typing prompt and the plain label.
        actPartyName!!.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                actPartyName!!.hint = "Start Typing " + resources.getString(R.string.str_party_name)
                actPartyName!!.requestFocus()
            } else {
                actPartyName!!.hint = resources.getString(R.string.str_party_name)
            }
        }
    }

    /**
     * Loads the voucher named by voucherId for the user's company and fills the form from
     * data.voucherdetails, then builds the row list and the total. Party names are fetched only
     * after this call answers, on success or failure, and only when editable.
     */
    private fun callVoucherDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
        jsonObject.addProperty("voucher_id", voucherId )

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jSONObject = JSONObject(response).getJSONObject("data")
                    val objVoucherDetails = jSONObject.getJSONObject("voucherdetails")

                    partyId  = JsonHelper.getString(objVoucherDetails!!, "partyLedgerGuid")
                    partyName  = JsonHelper.getString(objVoucherDetails, "partyLedgerName")


                    // The watcher is detached while the loaded name is written; otherwise setText
                    // would clear the partyId and partyName set just above.
                    actPartyName!!.removeTextChangedListener(autoPartyTextWatcher)
                    actPartyName!!.setText(partyName)
                    actPartyName!!.addTextChangedListener(autoPartyTextWatcher)

                    // Shown exactly as the server returns it; only dates picked in the picker are
                    // written as dd MMM yy.
                    etDate!!.setText(JsonHelper.getString(objVoucherDetails, "voucherDate").toString())

                    parentType  =JsonHelper.getString(objVoucherDetails, "parentType")
                    etVoucherNumber!!.setText(JsonHelper.getString(objVoucherDetails, "voucherNumber").toString())

                    voucherType  = JsonHelper.getString(objVoucherDetails, "voucherType")
                    partyNameGroup  = JsonHelper.getString(objVoucherDetails, "ledgerGroup")
                    partyNameGroupParent  = JsonHelper.getString(objVoucherDetails, "ledgerGroupParent")
                    partyNameGST  = JsonHelper.getString(objVoucherDetails, "conSigneegstin")
                    partyNameAddress  = JsonHelper.getString(objVoucherDetails, "basicSenderAddress")
                    partyGSTIN  = JsonHelper.getString(objVoucherDetails, "partygstIn")

                    // With a status extra, the title becomes Sales Invoice when parentType is
                    // Sales, ignoring case, and Purchase Invoice for any other value.
                    if (intent.hasExtra("status")) {
                        if (tvTitle != null) tvTitle!!.text = parentType
                        if (parentType .lowercase(Locale.getDefault())
                                .equals("Sales".lowercase(Locale.getDefault()))
                        ) {
                            if (tvTitle != null) tvTitle!!.text = "Sales Invoice"
                        } else {
                            if (tvTitle != null) tvTitle!!.text = "Purchase Invoice"
                        }
                    }

                    val gst = JsonHelper.getString(objVoucherDetails, "clientGSTNo")
                    if (gst.isNotEmpty()) {
                        if (gst.trim { it <= ' ' } == "-") {
                            isGujaratGSTNumber  = false
                        } else {
                            val first2Digits = gst.substring(0, 2)
                            isGujaratGSTNumber  =
                                LoginHelper.getInstance()!!.getUserData()!!.companyGSTNumber .startsWith(first2Digits)
                        }
                    } else {
                        isGujaratGSTNumber  = false
                    }

                    if (!isGujaratGSTNumber ) {
                        val contryName = JsonHelper.getString(objVoucherDetails, "clientState")
                        if (contryName .lowercase(Locale.getDefault()) == LoginHelper.getInstance()!!.getUserData()!!.companyState.lowercase(
                                Locale.getDefault()
                            )
                        ) {
                            isGujaratGSTNumber  = true
                        }
                    }

                    voucherReservedName  =
                        JsonHelper.getString(objVoucherDetails, "voucherReservedName")
                    try {
                        // Narration is stored as the header built in onClickOrder, then "-----",
                        // then the user's comment. For example, "Id : 12     Created By : A B
                        // -----     paid" splits into two parts, and the second part trims to
                        // "paid". Without a separator the comment box is left unchanged.
                        val array = JsonHelper.getString(objVoucherDetails, "narration").split("-----", limit = 2)
                        if (array.size > 1) etNarrationComment!!.setText(array[1].trim { it <= ' ' })
                    } catch (e: Exception) {
                        etNarrationComment!!.setText(JsonHelper.getString(objVoucherDetails, "narration"))
                        LogHelper.e(e.message)
                    }


                    // Only entries flagged isMoreLedgerField 1 become rows. The party entry, which
                    // onClickOrder sends with flag 0, is skipped, so it never appears as a row.
                    val jArrayLedgerEntries = objVoucherDetails.getJSONArray("ledgerEntries")
                    ledgerVoucherMoreModels.clear()
                    for (i in 0 until jArrayLedgerEntries.length()) {
                        val jObject = jArrayLedgerEntries.getJSONObject(i)
                        if (JsonHelper.getString(jObject, "isMoreLedgerField") == "1") {
                            // The row starts as Debit and holds the amount from
                            // Utility.getAbsoluteValue; the sign of the raw amount then sets
                            // debitCredit below.
                            val ledgerVoucherMoreModel = LedgerVoucherMoreModel(
                                JsonHelper.getString(jObject, "ledgerName"),
                                JsonHelper.getString(jObject, "ledgerGroup"),
                                JsonHelper.getString(jObject, "ledgerGroupParent"),
                                "Debit",
                                Utility.getAbsoluteValue(JsonHelper.getString(jObject, "amount")),
                                JsonHelper.getString(jObject, "ledgerGuid")
                            )

                            val amount  = JsonHelper.getString(jObject, "amount").toDouble()
                            // For Purchase, a negative amount means Credit and anything else means
                            // Debit. For other types, a negative amount means Debit and anything
                            // else means Credit. For example, on a Sales voucher a raw -500 makes
                            // a Debit row, and a Debit row holding 500 goes back out as -500.0.
                            if (parentType .lowercase(Locale.getDefault())
                                    .equals("Purchase".lowercase(Locale.getDefault()))
                            ) {
                                if (amount  < 0) {
                                    ledgerVoucherMoreModel.debitCredit  = "Credit"
                                } else {
                                    ledgerVoucherMoreModel.debitCredit  = "Debit"
                                }
                            } else {
                                if (amount  < 0) {
                                    ledgerVoucherMoreModel.debitCredit  = "Debit"
                                } else {
                                    ledgerVoucherMoreModel.debitCredit  = "Credit"
                                }
                            }
                            ledgerVoucherMoreModels.add(ledgerVoucherMoreModel)
                            ledgerVoucherMoreAdapter.notifyDataSetChanged()
                        }
                    }

                    // Recomputed once, after all rows are in.
                    loadTotalAmount()

                    if (isCanEdited()) callPartyNames()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                    if (isCanEdited()) callPartyNames()
                }
            })
    }

    /**
     * Checks in order: voucher number typed, party picked, at least one row, and an amount in
     * every row. Only the first failure is shown in a dialog and returns false. A row added from
     * the ledger dialog starts with an empty amount, so it blocks the update until it is filled.
     */
    private fun checkValidation(): Boolean {
        if (etVoucherNumber!!.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)

            return false
        }
        if (partyName .isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)

            return false
        }
        if (ledgerVoucherMoreModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_more_ledgers)

            return false
        }
        if (ledgerVoucherMoreModels.size != 0) {
            var doValidation = false
            for (i in ledgerVoucherMoreModels.indices) {
                if (ledgerVoucherMoreModels[i].amount.isEmpty()) {
                    doValidation = true
                    break
                }
            }

            if (doValidation) {
                ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)

                return false
            } else {
                return true
            }
        }
        return true
    }


    /**
     * Builds the full update request from the form and posts it; callers run it only after
     * checkValidation passes.
     */
    private fun onClickOrder() {
        // Narration header: Id, then the voucher number and five spaces, then Created By with the
        // user's first and last name when a first name exists.
        val comment  = StringBuilder()
        comment .append("Id : " + etVoucherNumber!!.text.toString() + "     ")
        if (LoginHelper.getInstance()!!.getUserData()!!.firstName.isNotEmpty()) {
            comment .append("Created By : " + LoginHelper.getInstance()!!.getUserData()!!.firstName + " " + LoginHelper.getInstance()!!.getUserData()!!.lastName)
        }
        val jsonObject = JsonObject()

        jsonObject.addProperty("voucher_id", voucherId )

        // An empty date field sends empty voucherDate and referenceDate. Otherwise the text, which
        // the picker writes as dd MMM yy, is passed with the pattern yyyy-MM-dd to
        // DateHelper.getFormattedDate, and the result is used for both fields.
        if (etDate!!.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty("voucherDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate!!.text.toString()))
            jsonObject.addProperty("referenceDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate!!.text.toString()))
        }

        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.getUserData()!!.userId)

        jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
        // company_id falls back to companyId when the user record has it empty.
        jsonObject.addProperty("company_id", if (LoginHelper.getInstance()!!.getUserData()!!.company_id.isEmpty()) LoginHelper.getInstance()!!.getUserData()!!.companyId else LoginHelper.getInstance()!!.getUserData()!!.company_id)
        jsonObject.addProperty("voucherNumber", etVoucherNumber!!.text.toString())
        jsonObject.addProperty("isAccountingInvoice", true)
        /** Party Ledger Details */
        jsonObject.addProperty("partyGuid", partyId)
        jsonObject.addProperty("partyName", partyName)
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("partyLedgerGuid", partyId)
        jsonObject.addProperty("partyLedgerName", partyName)
        jsonObject.addProperty("transferComment", "")

        jsonObject.addProperty("voucherType", voucherType)

        // The typed comment goes after the separator; with an empty comment no separator is
        // written, so a later load keeps the comment box empty.
        jsonObject.addProperty("narration", comment .toString() + if (etNarrationComment!!.text.toString().isEmpty()) "" else "     -----     " + etNarrationComment!!.text.toString())
        jsonObject.addProperty("isInvoice", "Yes")
        jsonObject.addProperty("parentType", parentType)
        jsonObject.addProperty("reference", etVoucherNumber!!.text.toString())
        /** Party Ledger Details */
        if (voucherType == "Sales") {
            jsonObject.addProperty("conSigneegstin", partyNameGST)
            jsonObject.addProperty("basicBuyerAddress", partyNameAddress)
            jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        } else {
            jsonObject.addProperty("conSigneegstin", LoginHelper.getInstance()!!.getUserData()!!.companyGSTNumber)
            jsonObject.addProperty("basicBuyerAddress", LoginHelper.getInstance()!!.getUserData()!!.companyAddress)
            jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        }
        jsonObject.addProperty("partygstIn", partyGSTIN)

        jsonObject.add("StockItemEntries", JsonArray())
        /** Ledger Entries */
        val ledgerEntries = JsonArray()
        // Row amounts get their sign back: for Purchase, Credit rows are negated; otherwise Debit
        // rows are. An empty amount is sent as an empty string. Negated values come from
        // Double.toString, so 250 is sent as -250.0, while unchanged amounts keep their text.
        for (i in ledgerVoucherMoreModels.indices) {
            val itemModel = JsonObject()
            var amount  = ledgerVoucherMoreModels[i].amount
            if (amount .isNotEmpty()) {
                if (parentType  == "Purchase") {
                    if (ledgerVoucherMoreModels[i].debitCredit == "Credit") amount  = (-1 * amount .toDouble()).toString()
                } else {
                    if (ledgerVoucherMoreModels[i].debitCredit == "Debit") amount  = (-1 * amount .toDouble()).toString()
                }
            }
            itemModel.addProperty("ledgerGuid", ledgerVoucherMoreModels[i].guid)
            itemModel.addProperty("ledgerName", ledgerVoucherMoreModels[i].name)
            itemModel.addProperty("amount", amount)
            itemModel.addProperty("ledgerGroup", ledgerVoucherMoreModels[i].ledgerGroup)
            itemModel.addProperty("ledgerGroupParent", ledgerVoucherMoreModels[i].ledgerGroupParent)
            itemModel.addProperty("isMoreLedgerField", "1")
            itemModel.add("bankAllocationDetails", JsonArray())
            itemModel.add("billAllocationdetails", JsonArray())
            ledgerEntries.add(itemModel)
        }
        // The party entry balances the rows: totalAmount is negated for reserved name Sales and
        // sent as is otherwise. With both reserved name and parentType Sales, one Credit row of
        // 1000 is sent as 1000 and the party amount as -1000.0. For Purchase, one Debit row of
        // 1000 is sent as 1000, totalAmount is -1000, and the party amount is -1000.0.
        val itemModelParty = JsonObject()
        itemModelParty.addProperty("ledgerGuid", partyId)
        itemModelParty.addProperty("ledgerName", partyName)
        itemModelParty.addProperty("amount", if (voucherReservedName  == "Sales") -1 * totalAmount else 1 * totalAmount)
        itemModelParty.addProperty("ledgerGroup", partyNameGroup)
        itemModelParty.addProperty("ledgerGroupParent", partyNameGroupParent)
        itemModelParty.addProperty("isMoreLedgerField", "0")
        itemModelParty.add("bankAllocationDetails", JsonArray())
        itemModelParty.add("billAllocationdetails", JsonArray())
        ledgerEntries.add(itemModelParty)
        jsonObject.add("ledgerEntries", ledgerEntries)

        LogHelper.e(jsonObject.toString())

        // voucherReservedName picks the endpoint. Both handlers show the server message; on
        // success they close the screen, and on failure the form stays as it is.
        if (voucherReservedName  == "Sales") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateSalesVoucherDetails"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        ToastHelper.displayInfo(message)
                        onBackPressed()
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        } else {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updatePurchaseVoucherDetails"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        ToastHelper.displayInfo(message)
                        onBackPressed()
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * Fetches the picked party ledger and overwrites the address, GST and group fields loaded with
     * the voucher, so onClickOrder sends the new party's details. Both GST fields take the same
     * partyGSTIn value.
     */
    private fun callGetLedgerDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.getUserData()!!.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getLedgerDetails"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jSONObject = JSONObject(response).getJSONObject("data")
                    val objLedgerDetails = jSONObject.getJSONObject("ledgerDetails")
                    partyNameAddress  = JsonHelper.getString(objLedgerDetails!!, "address")
                    partyNameGST  =
                        JsonHelper.getString(objLedgerDetails, "partyGSTIn")
                    partyNameGroupParent  =
                        JsonHelper.getString(objLedgerDetails, "parentgroup")
                    partyNameGroup  =
                        JsonHelper.getString(objLedgerDetails, "parent")

                    partyGSTIN  =
                        JsonHelper.getString(objLedgerDetails, "partyGSTIn")

                    val gst = partyNameGST
                    if (gst.isNotEmpty()) {
                        if (gst.trim { it <= ' ' } == "-") {
                            isGujaratGSTNumber  = true
                        } else {
                            val first2Digits = gst.substring(0, 2)
                            isGujaratGSTNumber  =
                                LoginHelper.getInstance()!!.getUserData()!!.companyGSTNumber .startsWith(first2Digits)
                        }
                    } else {
                        isGujaratGSTNumber  = true
                    }

                    if (!isGujaratGSTNumber ) {
                        val contryName = JsonHelper.getString(objLedgerDetails, "clientState")
                        if (contryName .lowercase(Locale.getDefault()) == LoginHelper.getInstance()!!.getUserData()!!.companyState.lowercase(
                                Locale.getDefault()
                            )
                        ) {
                            isGujaratGSTNumber  = true
                        }
                    }
                }

                // A failed lookup drops the pick, so checkValidation asks for a party again while
                // the typed text stays in the field.
                override fun onFailure(errorMessage: String) {
                    partyId  = ""
                    partyName  = ""
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Loads all ledgers as party suggestions. A fresh names list and adapter are built and set on
     * the field, while models are appended to partyVoucherModels. Parse errors are only logged,
     * and a failure leaves the earlier suggestions in place.
     */
    private fun callPartyNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.getUserData()!!.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jSONObject = JSONObject(response).getJSONObject("data")
                        val jArrayLedgerDetails = jSONObject.getJSONArray("ledgerDetails")
                        partyVoucherNames = ArrayList()
                        for (i in 0 until jArrayLedgerDetails.length()) {
                            val model = LedgerVoucherModel(
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "ledgerName")
                            )
                            partyVoucherModels.add(model)
                            partyVoucherNames.add(
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "ledgerName")
                            )
                        }
                        partyVoucherAdapter = AutoCompleteTextViewAdapter(
                            this@UpdateCreatedVoucherAccountActivity,
                            partyVoucherNames
                        )
                        actPartyName!!.setAdapter(partyVoucherAdapter)
                    } catch (e: java.lang.Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                }
            })
    }

    /**
     * Sums the rows that have an amount: Debit subtracts and any other value adds, comparing
     * ignoring case, with the same rule whatever parentType is. For example, Debit 100 and Credit
     * 250 give 150. The result goes to totalAmount and, formatted, to tvNetAmountValue.
     */
    fun loadTotalAmount() {
        totalAmount = 0.00
        for (i in ledgerVoucherMoreModels.indices) {
            if (ledgerVoucherMoreModels[i].amount.isNotEmpty()) {
                if (parentType .lowercase(Locale.getDefault()).equals("Purchase".lowercase(Locale.getDefault()))) {
                    if (ledgerVoucherMoreModels[i].debitCredit .lowercase(Locale.getDefault()) == "Debit".lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        totalAmount -= ledgerVoucherMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                } else {
                    if (ledgerVoucherMoreModels[i].debitCredit .lowercase(Locale.getDefault()) == "Debit".lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        totalAmount -= ledgerVoucherMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                }
            }
        }
        tvNetAmountValue!!.text = Utility.getFormattedAmount(totalAmount)
    }


    private fun onClickLedgerGroup() {
        // Ledger groups are fetched once and then kept. callLedgerGroup opens the dialog itself
        // after loading, and later clicks open it from the cached list.
        if (ledgerVoucherGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Builds a new dialog on each open over the cached group list. Picking a group stores its name
     * and clears the ledger list before opening the second dialog, which forces a reload for that
     * group.
     */
    private fun openDialogLedgerGroup() {
        val mBuilder = AlertDialog.Builder(this)
        val titleView: View = View.inflate(this, R.layout.dialog_title, null)
        val tvTitle: TextView = titleView.findViewById(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)
        mBuilder.setCustomTitle(titleView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        ledgerVoucherGroupDialogAdapter =
            LedgerVoucherDialogAdapter(this, ledgerVoucherGroupModels, object : OnLedgerVoucherItemClickListener {
                override fun onItemClick(model: LedgerVoucherModel) {
                    // dialogLedgerGroup is assigned before show, so it is already set by the time
                    // an item can be clicked.
                    dialogLedgerGroup.dismiss()
                    ledgerParent  = model.ledgerName
                    ledgerVoucherGroupByParentModels.clear()
                    onClickLedgerGroupByParent()
                }
            })
        recyclerView.setAdapter(ledgerVoucherGroupDialogAdapter)
        mBuilder.setView(view)
        dialogLedgerGroup = mBuilder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Requests ledger groups filtered by parentType, appends them to the cache and opens the
     * dialog. A failure does nothing, and an empty result leaves the cache empty, so the next
     * click asks the server again.
     */
    private fun callLedgerGroup() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.getUserData()!!.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
        jsonObject.addProperty("vouchersType", parentType)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/allLedgerGroups"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jSONObject = JSONObject(response).getJSONObject("data")
                        val jArrayLedgerGroups = jSONObject.getJSONArray("ledgerGroups")
                        for (i in 0 until jArrayLedgerGroups.length()) {
                            val model = LedgerVoucherModel(
                                JsonHelper.getString(jArrayLedgerGroups.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(jArrayLedgerGroups.getJSONObject(i), "ledgerName"),
                                JsonHelper.getString(jArrayLedgerGroups.getJSONObject(i), "parentgroup")
                            )
                            ledgerVoucherGroupModels.add(model)
                        }
                        openDialogLedgerGroup()
                    } catch (e: java.lang.Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                }
            })
    }


    /**
     * Its only caller clears the list first, so this goes to the load branch.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerVoucherGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /** Open Dialog Vouchers Types */
    private fun openDialogLedgerGroupByParent() {
        // Second step of adding a row: lists the ledgers under the chosen group. Each pick appends
        // one Debit row with an empty amount and refreshes the adapter, and picking the same
        // ledger twice adds two rows.
        val mBuilder = AlertDialog.Builder(this)
        val titleView = View.inflate(
            this,
            R.layout.dialog_title,
            null
        )
        val tvTitle: TextView = titleView.findViewById(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)
        mBuilder.setCustomTitle(titleView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        ledgerVoucherGroupByParentDialogAdapter =
            LedgerVoucherDialogAdapter(this, ledgerVoucherGroupByParentModels, object : OnLedgerVoucherItemClickListener {
                override fun onItemClick(model: LedgerVoucherModel) {
                    dialogLedgerGroupByParent.dismiss()

                    ledgerParent  = model.ledgerName

                    // model.parent becomes the row's ledgerGroup and model.parentGroup its group
                    // parent. The total is not recomputed here, and loadTotalAmount skips the new
                    // row anyway because its amount is empty.
                    ledgerVoucherMoreModels.add(
                        LedgerVoucherMoreModel(
                            model.ledgerName,
                            model.parent,
                            model.parentGroup,
                            "Debit",
                            "",
                            model.guid
                        )
                    )
                    ledgerVoucherMoreAdapter.notifyDataSetChanged()
                }
            })
        recyclerView.setAdapter(ledgerVoucherGroupByParentDialogAdapter)
        mBuilder.setView(view)
        dialogLedgerGroupByParent = mBuilder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Requests the ledgers whose parent is ledgerParent, appends them and opens the second dialog.
     * Failures and parse errors open no dialog.
     */
    private fun callLedgerGroupByParent() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.getUserData()!!.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", ledgerParent)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jSONObject = JSONObject(response).getJSONObject("data")
                        val jArrayLedgerDetails = jSONObject.getJSONArray("ledgerDetails")
                        for (i in 0 until jArrayLedgerDetails.length()) {
                            val model = LedgerVoucherModel(
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "ledgerName"),
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "parent"),
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "parentgroup"),
                                JsonHelper.getString(jArrayLedgerDetails.getJSONObject(i), "guid")
                            )
                            ledgerVoucherGroupByParentModels.add(model)
                        }
                        openDialogLedgerGroupByParent()
                    } catch (e: java.lang.Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                }
            })
    }





    /**
     * Runs only when checkPermissions reports storage read and write as granted; otherwise nothing
     * happens here, and onRequestPermissionsResult calls it again on approval. It asks the server
     * to build the voucher PDF and passes the returned filePath on.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this)!!.checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val api_link: String = WebLinks.getUrl("PDFs/getPDFForVoucherDetailsFromSync")

            val jsonObject = JsonObject()
            // isPaid is sent as 1 or 0, and the currency name is sent as currencySymbol.
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance()!!.getUserData()!!.isPaid) "1" else "0")
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance()!!.getUserData()!!.currencyName)

            jsonObject.addProperty("companyId", LoginHelper.getInstance()!!.getUserData()!!.companyId)
            jsonObject.addProperty("userId", LoginHelper.getInstance()!!.getUserData()!!.userId)
            jsonObject.addProperty("voucher_id", voucherId )

            ApiCallingHelper().callPostApi(this, api_link, jsonObject, object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        val filePath = JsonHelper.getString(JSONObject(response).getJSONObject("data"), "filePath")
                        showPdfOptionDialog(filePath)
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * Choices go by index into the group_of_sharepdf array, so the array order must match the
     * branches: 0 view, 1 send, 2 print, 3 dismiss. The send and print branches treat filePath as
     * a local file path.
     */
    fun showPdfOptionDialog(filePath: String) {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(resources.getString(R.string.str_choose_your_options))
        val array = resources.getStringArray(R.array.group_of_sharepdf)

        alert.setItems(array) { dialog, which ->
            when (which) {
                0 -> {
                    // The path travels in the ledgers extra, with a fixed Sales Report name.
                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }

                1 -> {
                    val email = Intent(Intent.ACTION_SEND)
                    // FileProvider resolves the file only if its path lies under a location
                    // configured for this authority; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    email.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this, resources.getString(R.string.file_provider_authority),File(filePath)))
                    email.type = "application/pdf"
                    // grant permission to read the attachment
                    email.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                    // above JELLY_BEAN_MR2 the persistable grant is added to it
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        email.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    }

                    startActivity(email)
                }

                2 -> {
                    val path = filePath
                    // The job name is the last path segment, so /a/b/voucher.pdf gives
                    // voucher.pdf; with no slash, lastIndexOf gives -1 and the whole path is used.
                    val subString = path.substring(path.lastIndexOf("/") + 1)
                    val printManager = getSystemService(PRINT_SERVICE) as PrintManager
                    // Errors from the adapter or the print call are only printed, so the choice
                    // then has no visible effect.
                    try {
                        val pda = MyPdfAdpater(this, path)
                        printManager.print(
                            subString,
                            pda as PrintDocumentAdapter, PrintAttributes.Builder()
                                .build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                3 -> {
                    dialog?.dismiss()
                }

            }
        }
        dialog = alert.create()
        dialog?.show()
    }

    /**
     * Passes the result to PermissionHelper; its approval callback reruns shareReport.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this)!!
            .onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
                    override fun permissionApprove() {
                        shareReport()
                    }
                })
    }


    /**
     * Opens at the stored year, month and day, which start at today rather than at the loaded
     * voucher date.
     */
    private fun onClickDate() {
        val datePickerDialog =
            DatePickerDialog(this, pickerListener, year, month, day)
        datePickerDialog.show()
    }

    /**
     * Stores the pick in calenderDate and in the picker fields, then writes it to etDate as dd MMM
     * yy, the form onClickOrder reformats. A formatting error is only logged and leaves the old
     * text.
     */
    private val pickerListener =
        DatePickerDialog.OnDateSetListener { _, selectedYear, monthOfYear, dayOfMonh ->
            calenderDate[Calendar.YEAR] = selectedYear
            calenderDate[Calendar.MONTH] = monthOfYear
            calenderDate[Calendar.DAY_OF_MONTH] = dayOfMonh

            val financialEndDate: Calendar = FinancialYearHelper.displayFinancialEndDate(
                LoginHelper.getInstance()!!.getUserData()!!.companyEndYear
            )
            financialEndDate[Calendar.YEAR] = financialEndDate[Calendar.YEAR] + 1

            year = selectedYear
            month = monthOfYear
            day = dayOfMonh
            try {
                etDate!!.setText(
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calenderDate
                    ).toString()
                )
            } catch (e: java.lang.Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * Delegates to Utility.killActivity; the back arrow and a successful update both come through
     * here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
    /**
     * True unless status equals COMPLETED, ignoring case. An empty status, as when no extra was
     * passed, counts as editable.
     */
    private fun isCanEdited() : Boolean  {
        return status .lowercase(Locale.getDefault())
            .equals("COMPLETED".lowercase(Locale.getDefault())).not()
    }
}
