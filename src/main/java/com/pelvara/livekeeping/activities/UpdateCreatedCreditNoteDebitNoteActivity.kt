/*
 * Edits an existing credit or debit note that carries stock items, tax lines and extra ledger
 * rows, and can export it as a PDF. Item rows live in the app-wide list
 * ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels. onCreate clears that list,
 * callVoucherDetails refills it, UpdateCreditNoteDebitNoteItemActivity is started to add or edit
 * rows, and onResume recomputes the totals. Loading runs as a chain: voucher details, then ledger
 * names, then party names when editable. onClickOrder turns items, summed taxes, extra rows and
 * one balancing party entry into an update request. Sharing goes through NoteShareReportCallback
 * and NoteShareReportConversionCallback to showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.print.PrintAttributes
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

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.adapters.CreateCreditNoteDebitNoteTaxesDialogAdapter
import com.pelvara.livekeeping.adapters.CreditNoteDebitNoteAddItemAdapter
import com.pelvara.livekeeping.adapters.LedgerCreditNoteDebitNoteDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerCreditNoteDebitNoteMoreAdapter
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
import com.pelvara.livekeeping.interfaces.OnCreateCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxModel
import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteMoreModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_update_created_credit_note_debit_note.*

import org.json.JSONObject

import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.pdf.Html2Pdf

/**
 * Ends the Html2Pdf conversion started by NoteShareReportCallback. Both outcomes hide the loading
 * indicator. Success opens the owning activity's PDF option dialog for the written file, and
 * failure shows the save-error message.
 */
class NoteShareReportConversionCallback(
    private val callback: NoteShareReportCallback,
    private val filePath: String
) : Html2Pdf.OnCompleteConversion {
    override fun onSuccess() {
        LoadingHelper.getInstance().dismiss()
        callback.activity.showPdfOptionDialog(filePath)
    }
    override fun onFailed() {
        LoadingHelper.getInstance().dismiss()
        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
    }
}

/**
 * Views are reached through synthetic properties from the layout import (etDate, actPartyName,
 * recyclerView and others), which are usable only after setContentView in onCreate. Ids and hidden
 * voucher values live in fields and are sent back by onClickOrder.
 */
class UpdateCreatedCreditNoteDebitNoteActivity : AppCompatActivity() {

    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    private var transferDay: Int = 0
    private var transferMonth: Int = 0
    private var transferYear: Int = 0
    /**
     * Set from the required "voucherId" extra in onCreate; used to load, save and share the
     * voucher.
     */
    private var voucherId: String=""
    private var voucherReservedName = ""
    private var status = ""
    /**
     * Item amounts plus taxes plus signed extra rows, set by loadTotalAmount; it becomes the party
     * entry's amount on save.
     */
    private var totalAmount: Double=0.0
    /**
     * Extra ledger rows, shared by reference with ledgerCreditNoteDebitNoteMoreAdapter. The loops
     * in loadTotalAmount, checkValidation and onClickOrder read their amount and debitCredit.
     */
    private var ledgerCreditNoteDebitNoteMoreModels = ArrayList<LedgerCreditNoteDebitNoteMoreModel>()
    private lateinit var ledgerCreditNoteDebitNoteMoreAdapter : LedgerCreditNoteDebitNoteMoreAdapter
    private lateinit var ledgerVoucherAdapter: AutoCompleteTextViewAdapter
    /**
     * Any edit to the ledger field clears ledgerGuid and ledgerName, so only a picked suggestion
     * counts and checkValidation rejects typed text. Code that sets the text itself detaches this
     * watcher first.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            ledgerGuid = ""
            ledgerName = ""
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

        }
    }
    private lateinit var partyOrderAdapter: AutoCompleteTextViewAdapter
    /**
     * Same rule for the party field: any edit clears partyId and partyName until a suggestion is
     * picked.
     */
    private val autoPartyTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            partyId = ""
            partyName = ""
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

        }
    }
    /**
     * Row callbacks from CreditNoteDebitNoteAddItemAdapter. An update passes the row's position in
     * the shared item list as "itemId", together with the current isGujaratGSTNumber and status,
     * to the item screen.
     */
    private val onCreateCreditNoteDebitNoteItemClickListener = object: OnCreateCreditNoteDebitNoteItemClickListener {
        override fun onUpdateClick(position: Int) {
            Utility.callActivity(this@UpdateCreatedCreditNoteDebitNoteActivity,
                    UpdateCreditNoteDebitNoteItemActivity::class.java,
                    "itemId", position,
                    "gstNumber", isGujaratGSTNumber,
                    "status",status
                    )
        }

        // Deletion goes through a confirmation dialog before the row leaves the shared list.
        override fun onDeleteClick(position: Int) {
            openDeleteDialog(position)
        }

    }
    private lateinit var creditNoteDebitNoteAddItemAdapter: CreditNoteDebitNoteAddItemAdapter
    /**
     * Loaded from the voucher. It decides the side of loaded extra rows and is sent as
     * vouchersType for group lookups. callLedgerNames lists "Sales Accounts" when it is "Credit
     * Note" and "Purchase Accounts" otherwise.
     */
    private var parentType = ""
    /**
     * Compared with "Credit Note" and "Debit Note" to sign items, taxes, extra rows and the party
     * entry on save.
     */
    private var voucherType = ""
    private var partyId: String=""
    private var partyName: String=""
    /**
     * These two hold the keys opposite to their names. partyNameGroup gets the voucher's
     * ledgerGroupParent, or the ledger's parentgroup, and partyNameGroupParent gets ledgerGroup,
     * or parent. onClickOrder swaps them back, so the party entry goes out with the keys it came
     * in with.
     */
    private var partyNameGroup: String=""
    private var partyNameGroupParent: String=""
    private var partyNameGST: String=""
    private var partyNameAddress: String=""
    private var partyCreditNoteDebitNoteModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    private var partyOrderNames = ArrayList<String>()
    /**
     * Rebuilt as a new flat list by each loadTotalAmount. For each item it holds a header entry
     * with the item name and amount 0.0, followed by that item's tax entries. onClickTaxes shows
     * it.
     */
    private var addCreditNoteDebitNoteItemNameTaxInfoModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
    private lateinit var createCreditNoteDebitNoteTaxesDialogAdapter: CreateCreditNoteDebitNoteTaxesDialogAdapter
    private lateinit var dialogTaxes: AlertDialog
    /**
     * One ledger for the whole voucher. It is loaded from the stock entries, where the last entry
     * wins, and written into every stock entry on save.
     */
    private var ledgerGuid: String=""
    private var ledgerName: String=""
    /**
     * Ledgers from callLedgerNames, in the same order as ledgerVoucherNames; a pick is mapped back
     * here by exact name.
     */
    private var ledgerCreditNoteDebitNoteModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    private var ledgerVoucherNames = ArrayList<String>()
    private var ledgerParent: String=""
    private var ledgerCreditNoteDebitNoteGroupModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var ledgerCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private lateinit var ledgerCreditNoteDebitNoteGroupByParentDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    /**
     * Cleared on every group pick, so it only holds the ledgers of the latest group.
     */
    private var ledgerCreditNoteDebitNoteGroupByParentModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var returnReasonCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    private lateinit var dialogReturnReason: AlertDialog
    private var reasonReturn: String=""
    /**
     * Fetched on the first reason tap and reused afterwards.
     */
    private var returnReasonCreditNoteDebitNoteGroupModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    /**
     * The last picked voucher date; the picker reopens at year, month and day.
     */
    private var calenderDate = Calendar.getInstance()
    /**
     * Stores the pick, which uses a zero-based month, and writes it to etDate as "dd MMM yy".
     * onClickOrder reads that text back.
     */
    private var pickerListener=DatePickerDialog.OnDateSetListener { picker, selectedYear, selectedMonth, selectedDay ->
        calenderDate.set(Calendar.YEAR,selectedYear)
        calenderDate.set(Calendar.MONTH,selectedMonth)
        calenderDate.set(Calendar.DAY_OF_MONTH,selectedDay)

        val calendarEnd = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
        calendarEnd.set(Calendar.YEAR,calendarEnd.get(Calendar.YEAR)+1)
        year=selectedYear
        month = selectedMonth
        day = selectedDay
        try {
            etDate.setText(DateHelper.getFormattedDate("dd MMM yy",calenderDate))
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }
    private var calenderTransferDate=Calendar.getInstance()
    private var transferDate: String=""
    /**
     * Same flow for the transfer date; etTransferDate's text is what onClickOrder sends.
     */
    private var pickerTransferListener=DatePickerDialog.OnDateSetListener { picker, selectedTransferYear, selectedTransferMonth, selectedTransferDay ->
        calenderTransferDate.set(Calendar.YEAR,selectedTransferYear)
        calenderTransferDate.set(Calendar.MONTH,selectedTransferMonth)
        calenderTransferDate.set(Calendar.DAY_OF_MONTH,selectedTransferDay)
        transferYear=selectedTransferYear
        transferMonth = selectedTransferMonth
        transferDay = selectedTransferDay
        try {
            transferDate = DateHelper.getFormattedDate("dd MMM yy",calenderTransferDate)
            etTransferDate.setText(DateHelper.getFormattedDate("dd MMM yy",calenderTransferDate))
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * Set to 0, 1 or 2 from the company and party GST numbers in callVoucherDetails and
     * callGetLedgerDetails. It is passed to the item screen as the "gstNumber" extra.
     */
    private var isGujaratGSTNumber: Int = 0

    private var dialog: AlertDialog?=null

    /**
     * Case-insensitive comparison with COMPLETED. Without a "status" extra, status stays empty and
     * the screen is editable.
     */
    private fun isCanEdited(): Boolean {
        return status.toLowerCase(Locale.getDefault()) != "COMPLETED".toLowerCase(Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_credit_note_debit_note)

        tvTitle?.text = resources.getString(R.string.str_update_note)

        // The presence of the extra alone locks the text fields and hides add, update and
        // add-ledger. Taps on the dates and reason also check isCanEdited against the extra's
        // value.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!

            etNarrationComment.isEnabled = false
            etVoucherNumber.isEnabled = false
            etReturnNumber.isEnabled = false
            actLedgerName.isEnabled = false
            actPartyName.isEnabled = false
            tvAddItem.visibility = View.INVISIBLE
            btnUpdateNote.visibility = View.GONE
            tvAddMoreLedgers.visibility = View.GONE
        }

        //for left
        llLeft.setOnClickListener { onBackPressed() }

        //for right
        llRight.visibility = View.VISIBLE
        // The right-hand action becomes the share button.
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }

        // The !! throws if the extra is missing, so every caller must pass voucherId.
        voucherId = intent.getStringExtra("voucherId")!!

        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }

        // Until a pick is made, the picker opens at today rather than at the loaded voucher date
        // shown in etDate.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)
        etDate.setOnClickListener {
            if (isCanEdited()) {
                onClickDate()
            }
        }

        calenderTransferDate=Calendar.getInstance()
        // The transfer picker is seeded from calenderDate; both calendars were just created, so
        // both give today.
        transferYear=calenderDate.get(Calendar.YEAR)
        transferMonth=calenderDate.get(Calendar.MONTH)
        transferDay=calenderDate.get(Calendar.DAY_OF_MONTH)
        etTransferDate.setOnClickListener {
            if (isCanEdited()) {
                onClickTransferDate()
            }
        }

        tvAddItem.setOnClickListener {
            if (isCanEdited()) {
                // Opens the item screen without an "itemId", unlike onUpdateClick, with the
                // current isGujaratGSTNumber.
                Utility.callActivity(this, UpdateCreditNoteDebitNoteItemActivity::class.java, "gstNumber", isGujaratGSTNumber)
            }
        }

        // The tax dialog only displays data, so it is available even when the screen is read-only.
        ivTaxInfo.setOnClickListener { onClickTaxes() }
        tvAddMoreLedgers.setOnClickListener {
            if (isCanEdited()) {
                onClickLedgerGroup()
            }
        }
        etSelectReasonForReturnName.setOnClickListener {
            if (isCanEdited()) {
                onClickReturnReason()
            }
        }
        btnUpdateNote.setOnClickListener {
            // The short-circuit skips validation messages on a read-only screen.
            if (isCanEdited() && checkValidation()) {
                onClickOrder()
            }
        }
        // Cleared before the adapter binds to the list and before callVoucherDetails refills it,
        // so rows from an earlier note do not carry over into this one.
        ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.clear()
        // The adapter mode is 1 when isCanEdited and 0 otherwise, fixed here; status must already
        // be read.
        creditNoteDebitNoteAddItemAdapter= CreditNoteDebitNoteAddItemAdapter(this,
                ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels,
                onCreateCreditNoteDebitNoteItemClickListener, if (isCanEdited()) 1 else 0)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = creditNoteDebitNoteAddItemAdapter

        ledgerCreditNoteDebitNoteMoreAdapter= LedgerCreditNoteDebitNoteMoreAdapter(this,
                ledgerCreditNoteDebitNoteMoreModels, if (isCanEdited()) 1 else 0)

        recyclerViewLedgers.isNestedScrollingEnabled = false
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = ledgerCreditNoteDebitNoteMoreAdapter

        // Starts the load chain. Its reply arrives after the zero amounts below are set and
        // replaces them through loadTotalAmount.
        callVoucherDetails()

        tvSubTotalValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvTaxesAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvNetAmountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        ledgerVoucherAdapter= AutoCompleteTextViewAdapter(this, ledgerVoucherNames)
        actLedgerName.setAdapter(ledgerVoucherAdapter)
        // The view replaces its text before this runs, so the watcher has already cleared the
        // ledger. This sets it again from the first ledger whose name matches exactly.
        actLedgerName.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val ledgerNameSelected = ledgerVoucherAdapter.getSelectedModel(position)
            for(i in 0 until ledgerCreditNoteDebitNoteModels.size) {
                if(ledgerCreditNoteDebitNoteModels[i].ledgerName==ledgerNameSelected) {
                    ledgerGuid=ledgerCreditNoteDebitNoteModels[i].id
                    ledgerName=ledgerCreditNoteDebitNoteModels[i].ledgerName
                    break
                }
            }
        }
        actLedgerName.addTextChangedListener(autoTextWatcher)

        actLedgerName.onFocusChangeListener= View.OnFocusChangeListener { p0, hasFocus ->
            if (hasFocus) {
                actLedgerName.hint = "Start Typing ${resources.getString(R.string.str_ledger_name)}"
                actLedgerName.requestFocus()
            } else {
                actLedgerName.hint = resources.getString(R.string.str_ledger_name)
            }
        }

        partyOrderAdapter= AutoCompleteTextViewAdapter(this, partyOrderNames)
        actPartyName.setAdapter(partyOrderAdapter)
        // Same mapping for the party, followed by a details request that refreshes its address,
        // GSTIN, groups and isGujaratGSTNumber.
        actPartyName.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val partyNameSelected = partyOrderAdapter.getSelectedModel(position)
            for(i in 0 until partyCreditNoteDebitNoteModels.size) {
                if(partyCreditNoteDebitNoteModels[i].ledgerName==partyNameSelected) {
                    partyId=partyCreditNoteDebitNoteModels[i].id
                    partyName=partyCreditNoteDebitNoteModels[i].ledgerName
                    callGetLedgerDetails()
                    break
                }
            }
        }
        actPartyName.addTextChangedListener(autoPartyTextWatcher)


        actPartyName.onFocusChangeListener= View.OnFocusChangeListener { p0, hasFocus ->
            if (hasFocus) {
                actPartyName.hint = "Start Typing ${resources.getString(R.string.str_party_name)}"
                actPartyName.requestFocus()
            } else {
                actPartyName.hint = resources.getString(R.string.str_party_name)
            }
        }


    }

    /**
     * After confirmation, removes the row at pos from the shared item list, refreshes the whole
     * list and recomputes the totals, since later rows shift down one place.
     */
    private fun openDeleteDialog(pos: Int) {
        ToastHelper.displayDialogOkCancel(this, resources.getString(R.string.str_are_you_sure_you_want_to_delete),
                object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.removeAt(pos)

                creditNoteDebitNoteAddItemAdapter.notifyDataSetChanged()

                loadTotalAmount()
                }
                })
    }

    /**
     * Only the narration block has a catch. A reply without data.voucherdetails, stockItemEntries,
     * ledgerEntries or a taxes array, or a ledger amount that does not parse as a number, throws
     * out of onSuccess before the totals or name lists load. Items are appended to the shared list
     * that onCreate cleared.
     */
    private fun callVoucherDetails() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("voucher_id",voucherId)

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        var jsonObject = JSONObject(response)
                        jsonObject = jsonObject.getJSONObject("data")
                        val jsonObjectVoucherDetails = jsonObject.getJSONObject("voucherdetails")

                        partyId = JsonHelper.getString(jsonObjectVoucherDetails, "partyLedgerGuid")

                        partyName = JsonHelper.getString(jsonObjectVoucherDetails,"partyLedgerName")
                        // Detaching the watcher keeps setText from clearing the partyId and
                        // partyName that were just loaded.
                        actPartyName.removeTextChangedListener(autoPartyTextWatcher)
                        actPartyName.setText(partyName)
                        actPartyName.addTextChangedListener(autoPartyTextWatcher)

                        etDate.setText(JsonHelper.getString(jsonObjectVoucherDetails, "voucherDate"))
                        parentType = JsonHelper.getString(jsonObjectVoucherDetails, "parentType")
                        etVoucherNumber.setText(JsonHelper.getString(jsonObjectVoucherDetails, "voucherNumber"))
                        voucherType = JsonHelper.getString(jsonObjectVoucherDetails, "voucherType")

                        // The keys are swapped relative to the field names; see the field
                        // declarations.
                        partyNameGroup = JsonHelper.getString(jsonObjectVoucherDetails, "ledgerGroupParent")
                        partyNameGroupParent = JsonHelper.getString(jsonObjectVoucherDetails, "ledgerGroup")
                        partyNameGST = JsonHelper.getString(jsonObjectVoucherDetails, "conSigneegstin")
                        partyNameAddress = JsonHelper.getString(jsonObjectVoucherDetails, "basicBuyerAddress")
                        partyNameAddress = JsonHelper.getString(jsonObjectVoucherDetails, "basicSenderAddress")
                        LogHelper.e("valuess"+JsonHelper.getString(jsonObjectVoucherDetails, "vatPartyTransferReturnDate"))
                        etTransferDate.setText(JsonHelper.getString(jsonObjectVoucherDetails, "vatPartyTransferReturnDate"))
                        etReturnNumber.setText(JsonHelper.getString(jsonObjectVoucherDetails, "vatPartyTransferReturnNumber"))
                        reasonReturn=JsonHelper.getString(jsonObjectVoucherDetails, "gstNatureOfReturn")
                        // The raw reason is kept for saving; the field shows it with "#4; "
                        // removed.
                        etSelectReasonForReturnName.setText(JsonHelper.getString(jsonObjectVoucherDetails,
                                "gstNatureOfReturn").replace("#4; ", ""))

                        // A screen opened with "status" shows the voucher's parent type as its
                        // title.
                        if(intent.hasExtra("status")){
                            tvTitle?.text = parentType
                        }
                        //check gujarat or not
                        val gstString = JsonHelper.getString(jsonObjectVoucherDetails, "clientGSTNo")

                        // If the company GST number is present and not "-", an empty or "-" party
                        // GST gives 2. Otherwise, if either number is empty or "-", the result is
                        // 0. Otherwise the result is 2 when the company number starts with the
                        // party's first two characters and 1 when it does not. For example, party
                        // "AB123" gives 2 with company "AB999" and 1 with company "CD999".
                        val gst = gstString.trim()

                        if ((LoginHelper.getInstance().userData.companyGSTNumber.trim().isNotEmpty() &&
                                LoginHelper.getInstance().userData.companyGSTNumber.trim() != "-") &&
                                (gst.isEmpty() || gst == "-")) {
                            isGujaratGSTNumber = 2
                        } else if (LoginHelper.getInstance().userData.companyGSTNumber.trim().isEmpty() ||
                                LoginHelper.getInstance().userData.companyGSTNumber.trim() == "-" ||
                                gst.isEmpty() || gst == "-") {
                            isGujaratGSTNumber = 0
                        } else {
                            isGujaratGSTNumber = if (LoginHelper.getInstance().userData.companyGSTNumber.startsWith(gst.substring(0, 2)))
                                2
                            else
                                1
                        }

                        LogHelper.e("gst calc $isGujaratGSTNumber")

                        voucherReservedName = JsonHelper.getString(jsonObjectVoucherDetails, "voucherReservedName")


                        try {
                            // The comment is whatever follows the first "-----" that onClickOrder
                            // wrote, trimmed. A narration without the separator leaves the field
                            // as it is.
                            val sb = JsonHelper.getString(jsonObjectVoucherDetails, "narration").split("-----", limit = 2)

                            if (sb.size > 1) {
                                etNarrationComment.setText(sb[1].trim())
                            }
                        } catch (e: Exception) {
                            // If splitting fails, the whole stored narration is shown instead.
                            etNarrationComment.setText(JsonHelper.getString(jsonObjectVoucherDetails, "narration"))
                            LogHelper.e(e.message)
                        }


                        val jsonArrayStockDetails = jsonObjectVoucherDetails.getJSONArray("stockItemEntries")

                        // Each stock entry becomes one item row with its taxes. ledgerGuid and
                        // ledgerName are overwritten for every entry, so the field shows the last
                        // entry's ledger, and onClickOrder saves it for all items.
                        for (i in 0 until jsonArrayStockDetails.length()) {
                            val jsonObjectStockDetails = jsonArrayStockDetails.getJSONObject(i)

                            ledgerGuid = JsonHelper.getString(jsonObjectStockDetails, "ledgerGuid")
                            ledgerName = JsonHelper.getString(jsonObjectStockDetails, "ledgerName")

                            // Detached so that loading the name does not clear the ledger just
                            // read.
                            actLedgerName.removeTextChangedListener(autoTextWatcher)
                            actLedgerName.setText(ledgerName)
                            actLedgerName.addTextChangedListener(autoTextWatcher)

                            val stockName = JsonHelper.getString(jsonObjectStockDetails, "stockItemName")
                            val quantity = JsonHelper.getString(jsonObjectStockDetails, "qty")
                            // "rate" is expected as "value/unit". For example, "120.00/Nos" gives
                            // rate "120.00" here and baseUnit "Nos" below. Without a "/", baseUnit
                            // is empty.
                            val rate = JsonHelper.getString(jsonObjectStockDetails, "rate").split("/")[0]
                            // Discount and amount stay strings; loadTotalAmount and onClickOrder
                            // parse the amount as a number.
                            val discount = JsonHelper.getString(jsonObjectStockDetails, "discount")
                            val netAmount = JsonHelper.getString(jsonObjectStockDetails, "amount")
                            // "&" is removed from group and category. onClickOrder adds it back
                            // only for the two exact trimmed values it checks.
                            val stockGroup = JsonHelper.getString(jsonObjectStockDetails, "stockGroup").replace("&","")
                            val stockCategory = JsonHelper.getString(jsonObjectStockDetails, "stockCategory").replace("&","")
                            val baseUnit = JsonHelper.getString(jsonObjectStockDetails, "rate").split("/").getOrElse(1) { "" }
                            val rateOfVAT = JsonHelper.getString(jsonObjectStockDetails, "vatTaxRate")
                            val hsnCode = JsonHelper.getString(jsonObjectStockDetails, "hsnCode")
                            val godownName = JsonHelper.getString(jsonObjectStockDetails, "godownName")



                            // An empty placeholder; the taxes parsed below replace it on the row
                            // after the loop.
                            val addCreditNoteDebitNoteItemNameTaxModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()


                            val itemGuid = JsonHelper.getString(jsonObjectStockDetails, "stockItemGuid")
                            val description = JsonHelper.getString(jsonObjectStockDetails, "descriptions")
                            val addCreditNoteDebitNoteItemNameTaxModel = CreditNoteDebitNoteAddItemModel(stockName,
                                    quantity, rate,
                                    discount, netAmount, stockGroup, stockCategory, baseUnit, rateOfVAT,
                                    hsnCode, godownName, addCreditNoteDebitNoteItemNameTaxModels, itemGuid,
                                    description)

                            val jsonArrayTax = jsonObjectStockDetails.getJSONArray("taxes")
                            val addCreditNoteDebitNoteItemNameTaxSubModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()

                            for (j in 0 until jsonArrayTax.length()) {
                                val jsonObjectTax = jsonArrayTax.getJSONObject(j)

                                LogHelper.e(jsonObjectTax.toString())

                                val guid = JsonHelper.getString(jsonObjectTax, "name")
                                val name = JsonHelper.getDouble(jsonObjectTax, "ratePer").toString()
                                val access = JsonHelper.getString(jsonObjectTax, "ledgerName")
                                val access2 = JsonHelper.getString(jsonObjectTax, "ledgerGuid")
                                // A stored 1 becomes true; onClickOrder writes it back as 1 or 0.
                                val isStockItemMoreLedger = JsonHelper.getInt(jsonObjectTax, "isStockItemMoreLedger") == 1

                                val addCreditNoteDebitNoteItemNameTaxModelSub = AddCreditNoteDebitNoteItemNameTaxModel(guid, name,
                                        0.0, access, "", "", false, access2, isStockItemMoreLedger)

                                // Tax amounts are kept unsigned, and a missing or empty amount
                                // leaves 0.0. onClickOrder applies the sign again from the voucher
                                // type.
                                if(jsonObjectTax.has("amount")
                                        && JsonHelper.getString(jsonObjectTax, "amount").isNotEmpty()) {
                                    addCreditNoteDebitNoteItemNameTaxModelSub.amount = Utility.getAbsoluteValue(
                                            JsonHelper.getString(jsonObjectTax, "amount").toDouble())
                                }

                                addCreditNoteDebitNoteItemNameTaxSubModels.add(addCreditNoteDebitNoteItemNameTaxModelSub)
                            }
                            addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels = addCreditNoteDebitNoteItemNameTaxSubModels

                            // Appended to the shared list the item adapter shows, after the row's
                            // taxes are attached.
                            ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.add(addCreditNoteDebitNoteItemNameTaxModel)
                        }

                        //for ledger entries
                        val jsonArrayLedgerEntries = jsonObjectVoucherDetails.getJSONArray("ledgerEntries")
                        // Only entries flagged isMoreLedgerField "1" become extra rows. Other
                        // entries, the summed taxes and the party, feed the group lookup below or
                        // are rebuilt on save.
                        ledgerCreditNoteDebitNoteMoreModels.clear()
                        for (i in 0 until jsonArrayLedgerEntries.length()) {
                            // For a flag-"1" entry the amount is stored unsigned, and the side
                            // comes from the sign: in a "Credit Note" parent type a negative
                            // amount is Credit, in any other a negative amount is Debit. For
                            // example, -250 in a Credit Note becomes "250" Credit, and
                            // onClickOrder sends -250.0 again.
                            val jsonObjectLedgerEntries = jsonArrayLedgerEntries.getJSONObject(i)

                            //isMoreLedgerField
                            if (JsonHelper.getString(jsonObjectLedgerEntries, "isMoreLedgerField") == "1") {
                                val name = JsonHelper.getString(jsonObjectLedgerEntries, "ledgerName")
                                val ledgerGroup = JsonHelper.getString(jsonObjectLedgerEntries, "ledgerGroup")
                                val ledgerGroupParent = JsonHelper.getString(jsonObjectLedgerEntries, "ledgerGroupParent")
                                val amount = Utility.getAbsoluteValue(JsonHelper.getString(jsonObjectLedgerEntries, "amount"))
                                val id = JsonHelper.getString(jsonObjectLedgerEntries, "ledgerGuid")

                                val ledgerCreditNoteDebitNoteMoreModel = LedgerCreditNoteDebitNoteMoreModel(name, ledgerGroup,
                                        ledgerGroupParent, "Debit", amount, id)

                                val amountLedger = JsonHelper.getString(jsonObjectLedgerEntries, "amount").toDouble()
                                if (parentType.toLowerCase(Locale.getDefault()) == "Credit Note".toLowerCase(Locale.getDefault())) {
                                    if (amountLedger < 0) {
                                        ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Credit"
                                    } else {
                                        ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Debit"
                                    }
                                } else {
                                    if (amountLedger < 0) {
                                        ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Debit"
                                    } else {
                                        ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Credit"
                                    }
                                }
                                ledgerCreditNoteDebitNoteMoreModels.add(ledgerCreditNoteDebitNoteMoreModel)

                                ledgerCreditNoteDebitNoteMoreAdapter.notifyDataSetChanged()
                            } else {
                                // Any other entry is matched by ledgerGuid against every item's
                                // taxes. A match copies the entry's ledgerGroup and
                                // ledgerGroupParent into that tax's parent and parentGroup, which
                                // onClickOrder sends as the summed tax entry's ledgerGroupParent.
                                for(i in 0 until ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.size) {
                                    val addCreditNoteDebitNoteItemNameTaxModel = ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[i]

                                    for(j in 0 until addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels.size) {
                                        val addCreditNoteDebitNoteItemNameTaxModelSub = addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j]

                                        if(addCreditNoteDebitNoteItemNameTaxModelSub.guid==JsonHelper.getString(jsonObjectLedgerEntries, "ledgerGuid")) {
                                            addCreditNoteDebitNoteItemNameTaxModelSub.parent = JsonHelper.getString(jsonObjectLedgerEntries, "ledgerGroup")
                                            addCreditNoteDebitNoteItemNameTaxModelSub.parentGroup = JsonHelper.getString(jsonObjectLedgerEntries, "ledgerGroupParent")
                                        }
                                    }
                                }
                            }
                        }

                        // Runs after both loops, so the totals include every item, tax and extra
                        // row loaded.
                        loadTotalAmount()

                        creditNoteDebitNoteAddItemAdapter.notifyDataSetChanged()

                        // A read-only screen skips the ledger and party name requests, since those
                        // fields are disabled.
                        if(isCanEdited()) {
                            callLedgerNames()
                        }

                    }

                    // A failed load only shows the message; the name lists are not fetched.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
    }

    /**
     * The first failing branch shows its message and returns false. The branches check: voucher
     * number, a picked party, a picked ledger, at least one item, and then, only if extra rows
     * exist, an amount on every row that is neither empty nor a lone ".".
     */
    private fun checkValidation(): Boolean {
        when {
            etVoucherNumber.text.toString().isEmpty() -> {
                ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
                return false
            }
            partyName.isEmpty() -> {
                ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
                return false
            }
            ledgerName.isEmpty() -> {
                ToastHelper.displayDialog(this, R.string.str_please_enter_ledger_name)
                return false
            }
            ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.size == 0 -> {
                ToastHelper.displayDialog(this, R.string.str_please_add_items_ledger_to_create_note)
                return false
            }
            ledgerCreditNoteDebitNoteMoreModels.size!=0 -> {
                var isInvalid = false

                for(i in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
                    if(ledgerCreditNoteDebitNoteMoreModels[i].amount.isEmpty() || ledgerCreditNoteDebitNoteMoreModels[i].amount == ".") {
                        isInvalid = true
                        break
                    }
                }

                if(isInvalid) {
                    ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                    return false
                }

                return true
            }
        }
        return true
    }

    /**
     * Builds StockItemEntries from the shared items, then ledgerEntries in this order: one summed
     * entry per tax ledger, every extra row, and the party entry. It posts to the endpoint that
     * matches voucherReservedName and sends nothing for any other value.
     */
    private fun onClickOrder() {
        val narration=StringBuilder()
        // The stored narration is "Id : <number>", five spaces, optionally "Created By : first
        // last", then, if a comment exists, "     -----     " and the comment. callVoucherDetails
        // splits on "-----" to recover it.
        narration.append("Id : ${etVoucherNumber.text.toString()}"+"     ")
        if(LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narration.append("Created By : ${LoginHelper.getInstance().userData.firstName} ${LoginHelper.getInstance().userData.lastName}")
        }

        var jsonObjectVoucherDetails = JsonObject()

        jsonObjectVoucherDetails.addProperty("voucher_id",voucherId)
        // An empty date is sent as empty strings. Otherwise the "dd MMM yy" text goes through
        // DateHelper with that pattern and "yyyy-MM-dd", and the result is used for both keys.
        if(etDate.text.toString() == "") {
            jsonObjectVoucherDetails.addProperty("voucherDate", "")
            jsonObjectVoucherDetails.addProperty("referenceDate", "")
        } else{
            jsonObjectVoucherDetails.addProperty("voucherDate", DateHelper.getFormattedDate("dd MMM yy","yyyy-MM-dd",etDate.text.toString()))
            jsonObjectVoucherDetails.addProperty("referenceDate", DateHelper.getFormattedDate("dd MMM yy","yyyy-MM-dd",etDate.text.toString()))
        }
        jsonObjectVoucherDetails.addProperty("isInvoice","Yes")
        jsonObjectVoucherDetails.addProperty("partyLedgerName",partyName)
        // false here because this voucher carries stock items; the ledger-only screen sends true.
        jsonObjectVoucherDetails.addProperty("isAccountingInvoice", false)
        jsonObjectVoucherDetails.addProperty("transferComment", "")
        jsonObjectVoucherDetails.addProperty("reference",etVoucherNumber.text.toString())
        jsonObjectVoucherDetails.addProperty("narration", narration.toString()+ if(etNarrationComment.text.toString().isEmpty()) "" else "     -----     ${etNarrationComment.text.toString()}")
        if(etTransferDate.text.toString() == "") {
            jsonObjectVoucherDetails.addProperty("vatPartyTransferReturnDate", "")
        }else{
            jsonObjectVoucherDetails.addProperty("vatPartyTransferReturnDate", DateHelper.getFormattedDate("dd MMM yy","yyyy-MM-dd",etTransferDate.text.toString()))
        }
        jsonObjectVoucherDetails.addProperty("voucherType", voucherType)
        jsonObjectVoucherDetails.addProperty("partyName", partyName)
        jsonObjectVoucherDetails.addProperty("isTransfer", "0")
        jsonObjectVoucherDetails.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObjectVoucherDetails.addProperty("partyGuid",partyId)
        jsonObjectVoucherDetails.addProperty("vatPartyTransferReturnNumber", etReturnNumber.text.toString())
        jsonObjectVoucherDetails.addProperty("partyLedgerGuid",partyId)
        jsonObjectVoucherDetails.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // Falls back to companyId when the user data has an empty company_id.
        jsonObjectVoucherDetails.addProperty("company_id", if (LoginHelper.getInstance().userData.company_id.isEmpty())  {
            LoginHelper.getInstance().userData.companyId
        } else {
            LoginHelper.getInstance().userData.company_id
        })
        jsonObjectVoucherDetails.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObjectVoucherDetails.addProperty("gstNatureOfReturn",reasonReturn)
        jsonObjectVoucherDetails.addProperty("parentType",parentType)
        jsonObjectVoucherDetails.addProperty("conSigneegstin",partyNameGST)

        jsonObjectVoucherDetails.addProperty("basicBuyerAddress",partyNameAddress)
        // Both address keys get the same stored value.
        jsonObjectVoucherDetails.addProperty("basicSenderAddress",partyNameAddress)

        jsonObjectVoucherDetails.addProperty("partygstIn",partyNameGST)

        var jsonArrayStockEntries = JsonArray()

        // Every item gets the single ledgerGuid and ledgerName and the voucher number as
        // orderNumber. Its rate is joined back as rate "/" unit, the inverse of the split done on
        // load.
        for(i in 0 until ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.size) {
            val addCreditNoteDebitNoteItemNameTaxModel = ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[i]

            val jsonObject = JsonObject()

            jsonObject.addProperty("ledgerName",ledgerName)
            jsonObject.addProperty("rate",addCreditNoteDebitNoteItemNameTaxModel.rate+"/"+addCreditNoteDebitNoteItemNameTaxModel.baseUnits)
            // The "&" removed on load is added back only when the trimmed parent is exactly "#4;
            // Primary". The category below follows the same rule for "#4; Not Applicable".
            jsonObject.addProperty("stockGroup",if(addCreditNoteDebitNoteItemNameTaxModel.parent.trim()=="#4; Primary")
                "&"+addCreditNoteDebitNoteItemNameTaxModel.parent
            else
                addCreditNoteDebitNoteItemNameTaxModel.parent)
            jsonObject.addProperty("godownName",addCreditNoteDebitNoteItemNameTaxModel.godownsName)
            jsonObject.addProperty("vatTaxRate",addCreditNoteDebitNoteItemNameTaxModel.rateOfVAT)

            jsonObject.addProperty("stockItemName",addCreditNoteDebitNoteItemNameTaxModel.itemName)
            jsonObject.addProperty("discount",addCreditNoteDebitNoteItemNameTaxModel.discount)

            jsonObject.addProperty("ledgerGuid",ledgerGuid)
            jsonObject.addProperty("orderNumber",etVoucherNumber.text.toString())

            // Quantity and unit joined with a space, for example "5" and "Nos" give "5 Nos";
            // actualQty below uses the same form.
            jsonObject.addProperty("billedQty",addCreditNoteDebitNoteItemNameTaxModel.quantity+" "+addCreditNoteDebitNoteItemNameTaxModel.baseUnits)
            jsonObject.addProperty("qty",addCreditNoteDebitNoteItemNameTaxModel.quantity)
            // Item amounts are positive in a Debit Note and negated for any other type, formatted
            // through Utility.getTwoDecimalAmount.
            jsonObject.addProperty("amount", if(voucherType =="Debit Note")
                Utility.getTwoDecimalAmount(addCreditNoteDebitNoteItemNameTaxModel.amount.toDouble())
            else
                Utility.getTwoDecimalAmount(-addCreditNoteDebitNoteItemNameTaxModel.amount.toDouble())
            )
            jsonObject.addProperty("stockCategory",if(addCreditNoteDebitNoteItemNameTaxModel.category.trim()=="#4; Not Applicable")
                "&"+addCreditNoteDebitNoteItemNameTaxModel.category
            else
                addCreditNoteDebitNoteItemNameTaxModel.category)
            jsonObject.addProperty("actualQty",addCreditNoteDebitNoteItemNameTaxModel.quantity+" "+addCreditNoteDebitNoteItemNameTaxModel.baseUnits)
            jsonObject.addProperty("stockItemGuid",addCreditNoteDebitNoteItemNameTaxModel.itemGuid)
            jsonObject.addProperty("descriptions",addCreditNoteDebitNoteItemNameTaxModel.description)

            var jsonArrayTaxes = JsonArray()
            for(j in 0 until addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels.size) {
                var jsonObjectTax = JsonObject()


                jsonObjectTax.addProperty("ledgerGuid",addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j].guid)
                jsonObjectTax.addProperty("name",addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j].name)
                jsonObjectTax.addProperty("ratePer",addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j].gstRate.toDouble())
                jsonObjectTax.addProperty("ledgerName",addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j].access)
                jsonObjectTax.addProperty("isStockItemMoreLedger",if(addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j].ledgerOrTax) 1 else 0)

                // The amount for each item's tax is sent unsigned; the summed tax entries below
                // carry the sign.
                jsonObjectTax.addProperty("amount",addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j].amount)




                jsonArrayTaxes.add(jsonObjectTax)
            }

            jsonObject.add("taxes",jsonArrayTaxes)



            jsonArrayStockEntries.add(jsonObject)
        }

        jsonObjectVoucherDetails.add("StockItemEntries",jsonArrayStockEntries)

        //ledger
        var jsonArrayLedgerEntries = JsonArray()
        // Groups every item's taxes by ledger name, trimmed and lowercased. The first tax seen for
        // a name gives the GUID and name, amounts are summed, and the last match gives
        // parentGroup. For example, "CGST" 90 on one item and "cgst " 45 on another make one entry
        // of 135.
        val modelTaxes = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
        val modelTaxAmounts = ArrayList<Double>()
        val modelTaxLastMatches = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()

        for(i in 0 until ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.size) {
            val addCreditNoteDebitNoteItemNameTaxModel = ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[i]
            for(j in 0 until addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels.size) {
                val addCreditNoteDebitNoteItemNameTaxModelSub = addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j]
                var found = false
                var index = -1

                for(k in 0 until modelTaxes.size) {
                    // The loop does not break on a match; modelTaxes holds each name once, so at
                    // most one k can match.
                    if(modelTaxes[k].access.trim().toLowerCase(Locale.getDefault())==addCreditNoteDebitNoteItemNameTaxModelSub.access.trim().toLowerCase(Locale.getDefault())) {
                        found=true
                        index=k
                    }
                }
                if(found) {
                    if(index!=-1) {
                        modelTaxAmounts[index] += addCreditNoteDebitNoteItemNameTaxModelSub.amount
                        modelTaxLastMatches[index] = addCreditNoteDebitNoteItemNameTaxModelSub
                    }
                } else {
                    modelTaxes.add(addCreditNoteDebitNoteItemNameTaxModelSub)
                    modelTaxAmounts.add(addCreditNoteDebitNoteItemNameTaxModelSub.amount)
                    modelTaxLastMatches.add(addCreditNoteDebitNoteItemNameTaxModelSub)
                }
            }
        }

        // One entry per tax ledger, always with group "Duties & Taxes". The amount is positive in
        // a Debit Note and negated otherwise, e.g. -135.0 in a Credit Note.
        for(k in 0 until modelTaxes.size) {
            val jsonObjectLedgerEntries = JsonObject()

            jsonObjectLedgerEntries.addProperty("ledgerGuid",modelTaxes[k].guid)
            jsonObjectLedgerEntries.addProperty("ledgerName",modelTaxes[k].access)
            jsonObjectLedgerEntries.addProperty("amount",  if(voucherType =="Debit Note")
                modelTaxAmounts[k]
            else
                -modelTaxAmounts[k]
                )
            jsonObjectLedgerEntries.addProperty("ledgerGroup","Duties & Taxes")
            jsonObjectLedgerEntries.addProperty("ledgerGroupParent",modelTaxLastMatches[k].parentGroup)
            jsonObjectLedgerEntries.addProperty("isMoreLedgerField","0")
            jsonObjectLedgerEntries.add("bankAllocationDetails",JsonArray())
            jsonObjectLedgerEntries.add("billAllocationdetails",JsonArray())
            jsonArrayLedgerEntries.add(jsonObjectLedgerEntries)
        }

        // In a Credit Note, Credit rows are negated; otherwise Debit rows are negated. An empty
        // amount cannot reach here, because checkValidation rejects it.
        for(k in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
            val jsonObjectLedgerEntries = JsonObject()

            var amount = ledgerCreditNoteDebitNoteMoreModels[k].amount
            if(amount.isNotEmpty()) {
                if(voucherType =="Credit Note") {
                    if (ledgerCreditNoteDebitNoteMoreModels[k].debitCredit.toLowerCase(Locale.getDefault()) == "Credit".toLowerCase(Locale.getDefault())) {
                        amount = (-amount.toDouble()).toString()
                    }
                } else {
                    if (ledgerCreditNoteDebitNoteMoreModels[k].debitCredit.toLowerCase(Locale.getDefault()) == "Debit".toLowerCase(Locale.getDefault())) {
                        amount = (-amount.toDouble()).toString()
                    }
                }
            }

            jsonObjectLedgerEntries.addProperty("ledgerGuid",ledgerCreditNoteDebitNoteMoreModels[k].guid)
            jsonObjectLedgerEntries.addProperty("ledgerName",ledgerCreditNoteDebitNoteMoreModels[k].name)
            jsonObjectLedgerEntries.addProperty("amount",amount)
            jsonObjectLedgerEntries.addProperty("ledgerGroup",ledgerCreditNoteDebitNoteMoreModels[k].ledgerGroup)
            jsonObjectLedgerEntries.addProperty("ledgerGroupParent",ledgerCreditNoteDebitNoteMoreModels[k].ledgerGroupParent)
            jsonObjectLedgerEntries.addProperty("isMoreLedgerField","1")
            jsonObjectLedgerEntries.add("bankAllocationDetails",JsonArray())
            jsonObjectLedgerEntries.add("billAllocationdetails",JsonArray())
            jsonArrayLedgerEntries.add(jsonObjectLedgerEntries)
        }

        // Credit Note example: one item of 1000 with 180 tax, plus a Debit extra row of 100.
        // loadTotalAmount gives 1000 + 180 - 100 = 1080. The request then carries the item at
        // -1000 (two decimals), the tax entry at -180.0, the extra row at 100 and this entry at
        // 1080.0, which add up to zero.
        val jsonObjectLedgerEntries = JsonObject()

        jsonObjectLedgerEntries.addProperty("ledgerGuid",partyId)
        jsonObjectLedgerEntries.addProperty("ledgerName",partyName)
        jsonObjectLedgerEntries.addProperty("amount", if(voucherType =="Debit Note")
            -totalAmount
        else
            totalAmount
            )
        // The swapped fields are written back under the keys they were loaded from.
        jsonObjectLedgerEntries.addProperty("ledgerGroup",partyNameGroupParent)
        jsonObjectLedgerEntries.addProperty("ledgerGroupParent",partyNameGroup)
        jsonObjectLedgerEntries.addProperty("isMoreLedgerField","0")
        jsonObjectLedgerEntries.add("bankAllocationDetails",JsonArray())
        jsonObjectLedgerEntries.add("billAllocationdetails",JsonArray())
        jsonArrayLedgerEntries.add(jsonObjectLedgerEntries)

        jsonObjectVoucherDetails.add("ledgerEntries",jsonArrayLedgerEntries)

        LogHelper.e(jsonObjectVoucherDetails.toString())

        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // The two checks are exclusive, so at most one request is sent.
        if(voucherReservedName.equals("Credit Note")) {
            ApiCallingHelper().callPostApi(this@UpdateCreatedCreditNoteDebitNoteActivity,
                    WebLinks.getUrl("BackEntries/updateCreditNoteVoucherDetails"),
                    jsonObjectVoucherDetails, apiCallingInterface)
        }
        if(voucherReservedName.equals("Debit Note")) {
            ApiCallingHelper().callPostApi(this@UpdateCreatedCreditNoteDebitNoteActivity,
                    WebLinks.getUrl("BackEntries/updateDebitNoteVoucherDetails"),
                    jsonObjectVoucherDetails, apiCallingInterface)
        }
    }

    /**
     * Requests the details of a newly picked party. It stores the address, the trimmed GSTIN and
     * both groups, with the keys swapped as noted at the fields, and recomputes isGujaratGSTNumber
     * with the same three-way rule used in callVoucherDetails.
     */
    private fun callGetLedgerDetails() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Ledgers/getLedgerDetails"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        var jsonObject = JSONObject(response)

                        jsonObject = jsonObject.getJSONObject("data")

                        val ledgerDetails = jsonObject.getJSONObject("ledgerDetails")

                        partyNameAddress = JsonHelper.getString(ledgerDetails, "address")
                        // Trimmed here, so a GSTIN of " - " counts as "-" in the checks below.
                        partyNameGST = JsonHelper.getString(ledgerDetails, "partyGSTIn").trim()
                        partyNameGroupParent = JsonHelper.getString(ledgerDetails, "parent")
                        partyNameGroup = JsonHelper.getString(ledgerDetails, "parentgroup")

                        //check gujarat or not

                        if ((LoginHelper.getInstance().userData.companyGSTNumber.trim().isNotEmpty() &&
                                LoginHelper.getInstance().userData.companyGSTNumber.trim() != "-") &&
                                (partyNameGST.isEmpty() || partyNameGST == "-")) {
                            isGujaratGSTNumber = 2
                        } else if (LoginHelper.getInstance().userData.companyGSTNumber.trim().isEmpty() ||
                                LoginHelper.getInstance().userData.companyGSTNumber.trim() == "-" ||
                                partyNameGST.isEmpty() || partyNameGST == "-") {
                            isGujaratGSTNumber = 0
                        } else {
                            isGujaratGSTNumber = if (LoginHelper.getInstance().userData.companyGSTNumber.startsWith(partyNameGST.substring(0, 2)))
                                2
                            else
                                1
                        }

                        LogHelper.e("gst calc $isGujaratGSTNumber")
                    }

                    // A failed lookup leaves isGujaratGSTNumber at 2, and that value is passed on
                    // to the item screen. The party is cleared so it is picked again.
                    override fun onFailure(errorMessage: String) {
                        isGujaratGSTNumber = 2
                        partyId = ""
                        partyName = ""
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
    }

    /**
     * Fetches every ledger in one unpaged request and fills the name and id lists in the same
     * order. The adapter is rebuilt because partyOrderNames becomes a new list object.
     */
    private fun callPartyNames() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            var jsonObject = JSONObject(response)

                            jsonObject = jsonObject.getJSONObject("data")
                            //ledgerdetails
                            val ledgerDetails = jsonObject.getJSONArray("ledgerDetails")

                            partyOrderNames = ArrayList()

                            for (i in 0 until ledgerDetails.length()) {
                                val stockName = LedgerCreditNoteDebitNoteModel(JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerId"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"))

                                //add to list
                                partyCreditNoteDebitNoteModels.add(stockName)

                                partyOrderNames.add(JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"))
                            }
                            partyOrderAdapter= AutoCompleteTextViewAdapter(this@UpdateCreatedCreditNoteDebitNoteActivity, partyOrderNames)
                            actPartyName.setAdapter(partyOrderAdapter)
                        } catch (e: Exception) {
                            LogHelper.e(e.message)
                        }
                    }

                    // A failure is silent; the party field keeps its earlier suggestions.
                    override fun onFailure(errorMessage: String) {

                    }
                })
    }

    /**
     * Builds a new dialog each time over the tax info list from the latest loadTotalAmount, so it
     * lists each item followed by its taxes.
     */
    private fun onClickTaxes() {
        val taxBuilder = AlertDialog.Builder(this)
        val mainView = View.inflate(this, R.layout.dialog_title, null)
        val tvTitle = mainView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_taxes_information)
        taxBuilder.setCustomTitle(mainView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        createCreditNoteDebitNoteTaxesDialogAdapter= CreateCreditNoteDebitNoteTaxesDialogAdapter(this,
                addCreditNoteDebitNoteItemNameTaxInfoModels)
        recyclerView.adapter = createCreditNoteDebitNoteTaxesDialogAdapter

        taxBuilder.setView(view)

        dialogTaxes = taxBuilder.create()
        dialogTaxes.show()
    }

    /**
     * Runs after onCreate and again on each return from the item screen. The totals and rows then
     * reflect any changes made to the shared item list while that screen was on top.
     */
    override fun onResume() {
        super.onResume()
        loadTotalAmount()
        creditNoteDebitNoteAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * The subtotal is the sum of item amounts, each parsed from its string, and the tax total is
     * the sum of every entry in the rebuilt info list, where item headers add 0.0. The net amount
     * is subtotal plus taxes, minus Debit extra rows and plus the others. For example, items 1000
     * and 500 with taxes 180 and 90, and a Credit row of 30, show 1500, 270 and 1800.
     */
    fun loadTotalAmount() {
        addCreditNoteDebitNoteItemNameTaxInfoModels = ArrayList()

        var netAmount = 0.0

        var taxAmount = 0.0
        for (i in 0 until ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.size) {
            val addCreditNoteDebitNoteItemNameTaxModel = ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[i]
            netAmount += addCreditNoteDebitNoteItemNameTaxModel.amount.toDouble()

            addCreditNoteDebitNoteItemNameTaxInfoModels.add(AddCreditNoteDebitNoteItemNameTaxModel(addCreditNoteDebitNoteItemNameTaxModel.itemName,
                    "", 0.0, "","","",false, addCreditNoteDebitNoteItemNameTaxModel.itemGuid))

            for (j in 0 until addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels.size) {
                val addCreditNoteDebitNoteItemNameTaxModels = addCreditNoteDebitNoteItemNameTaxModel.addCreditNoteDebitNoteItemNameTaxModels[j]

                // Every tax is marked selected as it is added to the info list.
                addCreditNoteDebitNoteItemNameTaxModels.isSelected = true

                addCreditNoteDebitNoteItemNameTaxInfoModels.add(addCreditNoteDebitNoteItemNameTaxModels)
            }
        }

        for (i in 0 until addCreditNoteDebitNoteItemNameTaxInfoModels.size) {
            taxAmount += addCreditNoteDebitNoteItemNameTaxInfoModels[i].amount
        }

        tvSubTotalValue.text = Utility.getFormattedAmount(netAmount)

        tvTaxesAmount.text = Utility.getFormattedAmount(taxAmount)

        //calculate total amount
         totalAmount = netAmount + taxAmount

        // Both voucher types use the same rule. Empty or "." amounts are skipped so a half-typed
        // row does not break the total.
        for(i in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
            if(ledgerCreditNoteDebitNoteMoreModels[i].amount.isNotEmpty() &&
                    ledgerCreditNoteDebitNoteMoreModels[i].amount!=".") {
                if(voucherType =="Credit Note") {
                    if (ledgerCreditNoteDebitNoteMoreModels[i].debitCredit.toLowerCase(Locale.getDefault()) == "Debit".toLowerCase(Locale.getDefault())) {
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    }
                } else {
                    if (ledgerCreditNoteDebitNoteMoreModels[i].debitCredit.toLowerCase(Locale.getDefault()) == "Debit".toLowerCase(Locale.getDefault())) {
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    }
                }
            }
        }

        tvNetAmountValue.text = Utility.getFormattedAmount(totalAmount)
    }

    /**
     * Lists the ledgers under "Sales Accounts" for a "Credit Note" parent type and "Purchase
     * Accounts" otherwise. Ids come from each ledger's "guid". Party names are fetched next,
     * whether this succeeds or fails.
     */
    private fun callLedgerNames() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", if (parentType == "Credit Note") "Sales Accounts" else "Purchase Accounts")

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            var jsonObject = JSONObject(response)

                            jsonObject = jsonObject.getJSONObject("data")
                            //ledgerdetails
                            val ledgerDetails = jsonObject.getJSONArray("ledgerDetails")

                            // A new list object, which is why the adapter below is rebuilt rather
                            // than notified.
                            ledgerVoucherNames = ArrayList()

                            for (i in 0 until ledgerDetails.length()) {
                                val ledgerCreditNoteDebitNoteModel = LedgerCreditNoteDebitNoteModel(JsonHelper.getString(ledgerDetails.getJSONObject(i), "guid"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"))

                                //add to list
                                ledgerCreditNoteDebitNoteModels.add(ledgerCreditNoteDebitNoteModel)

                                ledgerVoucherNames.add(JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"))
                            }
                            ledgerVoucherAdapter= AutoCompleteTextViewAdapter(this@UpdateCreatedCreditNoteDebitNoteActivity, ledgerVoucherNames)
                            actLedgerName.setAdapter(ledgerVoucherAdapter)
                        } catch (e: Exception) {
                            LogHelper.e(e.message)
                        }

                        // Placed after the try, so a parse error here still lets the party names
                        // load.
                        if(isCanEdited()) {
                            callPartyNames()
                        }
                    }

                    override fun onFailure(errorMessage: String) {
                        if(isCanEdited()) {
                            callPartyNames()
                        }
                    }
                })
    }

    /**
     * Groups are fetched once. callLedgerGroup opens the dialog after filling the list; an empty
     * list opens nothing and the next tap fetches again.
     */
    private fun onClickLedgerGroup() {
        if(ledgerCreditNoteDebitNoteGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Builds a new dialog over the cached groups. A pick stores the group name in ledgerParent and
     * clears the by-parent cache, so the next step always requests that group's ledgers.
     */
    private fun openDialogLedgerGroup() {
        val sizeBuilder = AlertDialog.Builder(this)
        val mainView = View.inflate(this, R.layout.dialog_title, null)
        val tvTitle = mainView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)
        sizeBuilder.setCustomTitle(mainView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        ledgerCreditNoteDebitNoteGroupDialogAdapter= LedgerCreditNoteDebitNoteDialogAdapter(this,
                ledgerCreditNoteDebitNoteGroupModels, object: OnLedgerCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: LedgerCreditNoteDebitNoteModel) {
                dialogLedgerGroup.dismiss()

                ledgerParent=model.ledgerName

                ledgerCreditNoteDebitNoteGroupByParentModels.clear()
                onClickLedgerGroupByParent()
            }

        })
        recyclerView.adapter = ledgerCreditNoteDebitNoteGroupDialogAdapter

        sizeBuilder.setView(view)

        dialogLedgerGroup = sizeBuilder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Sends parentType as vouchersType and appends the groups to the cache. This runs only while
     * the cache is empty, so a reply fills it from scratch.
     */
    private fun callLedgerGroup() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", parentType)
        jsonObject.addProperty("searchTerm","")

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Ledgers/allLedgerGroups"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            var jsonObject = JSONObject(response)

                            jsonObject = jsonObject.getJSONObject("data")
                            //ledgerGroups
                            val ledgerDetails = jsonObject.getJSONArray("ledgerGroups")

                            for (i in 0 until ledgerDetails.length()) {
                                val ledgerCreditNoteDebitNoteModel = LedgerCreditNoteDebitNoteModel(JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerId"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "parentgroup"))

                                ledgerCreditNoteDebitNoteGroupModels.add(ledgerCreditNoteDebitNoteModel)
                            }

                            // An empty reply opens nothing and leaves the cache empty, so the next
                            // tap requests again.
                            if (ledgerCreditNoteDebitNoteGroupModels.isNotEmpty()) openDialogLedgerGroup()
                        } catch (e: Exception) {
                            LogHelper.e(e.message)
                        }
                    }

                    // A failure is silent; the next tap retries.
                    override fun onFailure(errorMessage: String) {

                    }
                })
    }

    /**
     * After a group pick the cache has just been cleared, so this always sends a request.
     */
    private fun onClickLedgerGroupByParent() {
        if(ledgerCreditNoteDebitNoteGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /**
     * A pick appends a Debit row with an empty amount and refreshes the list. The user must enter
     * an amount before checkValidation passes, and the same ledger can be added more than once.
     */
    private fun openDialogLedgerGroupByParent() {
        val sizeBuilder = AlertDialog.Builder(this)
        val mainView = View.inflate(this, R.layout.dialog_title, null)
        val tvTitle = mainView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)
        sizeBuilder.setCustomTitle(mainView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        ledgerCreditNoteDebitNoteGroupByParentDialogAdapter= LedgerCreditNoteDebitNoteDialogAdapter(this,
                ledgerCreditNoteDebitNoteGroupByParentModels, object: OnLedgerCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: LedgerCreditNoteDebitNoteModel) {
                dialogLedgerGroupByParent.dismiss()

                // ledgerParent now holds the ledger's name; it is read again only after another
                // group pick resets it.
                ledgerParent=model.ledgerName

                ledgerCreditNoteDebitNoteMoreModels.add(LedgerCreditNoteDebitNoteMoreModel(model.ledgerName, model.parent,
                        model.parentGroup, "Debit", "", model.guid))

                ledgerCreditNoteDebitNoteMoreAdapter.notifyDataSetChanged()
            }

        })
        recyclerView.adapter = ledgerCreditNoteDebitNoteGroupByParentDialogAdapter

        sizeBuilder.setView(view)

        dialogLedgerGroupByParent = sizeBuilder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Fetches the ledgers under ledgerParent; each keeps its parent, parent group and guid, which
     * become the new row's group fields and GUID.
     */
    private fun callLedgerGroupByParent() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm","")
        jsonObject.addProperty("parent", ledgerParent)

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            var jsonObject = JSONObject(response)

                            jsonObject = jsonObject.getJSONObject("data")
                            //ledgerdetails
                            val ledgerDetails = jsonObject.getJSONArray("ledgerDetails")

                            for (i in 0 until ledgerDetails.length()) {
                                val ledgerCreditNoteDebitNoteModel = LedgerCreditNoteDebitNoteModel(JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerId"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "parent"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "parentgroup"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "guid"))

                                ledgerCreditNoteDebitNoteGroupByParentModels.add(ledgerCreditNoteDebitNoteModel)
                            }

                            // Opens even when the reply held no ledgers.
                            openDialogLedgerGroupByParent()
                        } catch (e: Exception) {
                            LogHelper.e(e.message)
                        }
                    }

                    override fun onFailure(errorMessage: String) {

                    }
                })
    }

    /**
     * Reasons are fetched once and cached; callReturnReasons opens the dialog when the list is
     * non-empty.
     */
    private fun onClickReturnReason() {
        if(returnReasonCreditNoteDebitNoteGroupModels.isEmpty()) {
            callReturnReasons()
        } else {
            openDialogReturnReasons()
        }
    }

    /**
     * A pick keeps the raw reason for saving and shows it with "#4; " removed.
     */
    private fun openDialogReturnReasons() {
        val sizeBuilder = AlertDialog.Builder(this)
        val mainView = View.inflate(this, R.layout.dialog_title, null)
        val tvTitle = mainView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_reason_for_return)
        sizeBuilder.setCustomTitle(mainView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        returnReasonCreditNoteDebitNoteGroupDialogAdapter= LedgerCreditNoteDebitNoteDialogAdapter(this,
                returnReasonCreditNoteDebitNoteGroupModels, object: OnLedgerCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: LedgerCreditNoteDebitNoteModel) {
                dialogReturnReason.dismiss()

                reasonReturn=model.ledgerName

                etSelectReasonForReturnName.setText(model.ledgerName.replace("#4; ", ""))
            }

        })
        recyclerView.adapter = returnReasonCreditNoteDebitNoteGroupDialogAdapter

        sizeBuilder.setView(view)

        dialogReturnReason = sizeBuilder.create()
        dialogReturnReason.show()
    }

    /**
     * Only companyId is sent. Each reason's _id and text fill the id and name of the shared dialog
     * model.
     */
    private fun callReturnReasons() {
        var jsonObject = JsonObject()

        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)

        ApiCallingHelper().callPostApi(
                this@UpdateCreatedCreditNoteDebitNoteActivity,
                WebLinks.getUrl("Vouchers/getVoucherReturnReasons"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            var jsonObject = JSONObject(response)

                            jsonObject = jsonObject.getJSONObject("data")
                            //reasons
                            val ledgerDetails = jsonObject.getJSONArray("reasons")

                            for (i in 0 until ledgerDetails.length()) {
                                val ledgerCreditNoteDebitNoteModel = LedgerCreditNoteDebitNoteModel(JsonHelper.getString(ledgerDetails.getJSONObject(i), "_id"),
                                        JsonHelper.getString(ledgerDetails.getJSONObject(i), "reason"))

                                returnReasonCreditNoteDebitNoteGroupModels.add(ledgerCreditNoteDebitNoteModel)
                            }

                            // An empty reply opens nothing, so the next tap requests again.
                            if (returnReasonCreditNoteDebitNoteGroupModels.isNotEmpty()) openDialogReturnReasons()
                        } catch (e: Exception) {
                            LogHelper.e(e.message)
                        }
                    }

                    override fun onFailure(errorMessage: String) {

                    }
                })
    }

    //for getting share
    private fun shareReport() {
        // Runs only when both storage permissions are already held. Otherwise nothing is sent
        // here, and the approve callback in onRequestPermissionsResult calls this again.
        // NoteShareReportCallback turns the reply's HTML into a PDF.
        if (PermissionHelper.getInstance(this).checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            var jsonObjectValues = JsonObject()

            jsonObjectValues.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObjectValues.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            jsonObjectValues.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObjectValues.addProperty("userId", LoginHelper.getInstance().userData.userId)

            jsonObjectValues.addProperty("voucher_id",voucherId)

            ApiCallingHelper().callPostApi(this@UpdateCreatedCreditNoteDebitNoteActivity,
                    WebLinks.getUrl("PDFs/getPDFForVoucherDetailsFromSync"), jsonObjectValues,
                    NoteShareReportCallback(this@UpdateCreatedCreditNoteDebitNoteActivity))
        }//end if storage permission
    }

    /**
     * Internal so that NoteShareReportConversionCallback can open it. The code treats the entries
     * of R.array.group_of_sharepdf by position: 0 opens ShowPdfActivity, 1 shares, 2 prints and 3
     * closes. Reordering that array changes which action each entry runs.
     */
    internal fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val animals = resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(animals) { dialog, which ->
            when (which) {
                // ShowPdfActivity receives the path under "ledgers" and a fixed "Sales Report"
                // title.
                0 -> {
                    // show pdf
                    val intent = Intent(this@UpdateCreatedCreditNoteDebitNoteActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@UpdateCreatedCreditNoteDebitNoteActivity, intent)
                }

                1 -> {
                    //send pdf
                    val intentshareFile = Intent(Intent.ACTION_SEND)
                    // FileProvider only gives a content URI for files covered by the configuration
                    // for the authority named in R.string.file_provider_authority.
                    intentshareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@UpdateCreatedCreditNoteDebitNoteActivity,
                            resources.getString(R.string.file_provider_authority), File(filePath)))
                    intentshareFile.type = "application/pdf"
                    intentshareFile.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // Unlike the ledger-only screen, the persistable grant is added here at every
                    // API level.
                    intentshareFile.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(intentshareFile)
                }

                2 -> {
                    val dialogName = filePath.substring(filePath.lastIndexOf("/") + 1)

                    val manager = getSystemService(Context.PRINT_SERVICE) as PrintManager

                    try {
                        val printAdapter = MyPdfAdpater(this@UpdateCreatedCreditNoteDebitNoteActivity, filePath)

                        // The full file path is passed as the print job name.
                        manager.print(filePath, printAdapter,
                                PrintAttributes.Builder().build())

                    } catch (e: Exception) {
                        // A print setup failure is only printed to the log; the user sees nothing.
                        e.printStackTrace()
                    }
                }

                3 -> {
                    // Here dialog is the click callback's parameter, which hides the field of the
                    // same name.
                    dialog?.dismiss()
                }
            }//end of when
        }//end of setItems onClick

        // Qualified with the activity because the lambda's parameter named dialog hides the field
        // inside setItems.
        this@UpdateCreatedCreditNoteDebitNoteActivity.dialog = builder.create()
        if (this@UpdateCreatedCreditNoteDebitNoteActivity.dialog != null) {
            this@UpdateCreatedCreditNoteDebitNoteActivity.dialog?.show()
        }
    }

    /**
     * On approval shareReport runs again, now passing the permission check.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //storage
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions,
                grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    private fun onClickDate() {
        // Opens at the last picked date, or today before any pick.
        val pickerDialog = DatePickerDialog(this,pickerListener,year,month,day)
        pickerDialog.show()
    }

    private fun onClickTransferDate() {
        // Opens at the last picked transfer date, or today before any pick.
        val pickerDialog = DatePickerDialog(this,pickerTransferListener,transferYear,transferMonth,transferDay)
        pickerDialog.show()
    }

    override fun onBackPressed() {
        // The back arrow and a successful save both come here, and the screen closes through
        // Utility.killActivity.
        Utility.killActivity(this)
    }
}
