/*
 * Builds a receipt or payment voucher from a form and posts it to the server. onCreate reads the
 * voucher number, party and type from the launching intent, then starts two request chains. The
 * outstanding-balance lookup always ends by fetching the party ledger's groups, whether it
 * succeeds or fails. The transaction-type lookup preselects the first type, which loads the cash
 * or bank ledgers and preselects the first of those as well. Dialogs let the user change either
 * choice, and picking a new type reloads the ledger list. On submit, the form fields and the
 * stored party and ledger values are assembled into a two-entry ledger JSON body and posted.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LedgerReceiptPaymentDialogAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerReceiptPaymentItemClickListener
import com.pelvara.livekeeping.models.LedgerReceiptPaymentModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * State flows between the screen's request callbacks through the fields below. The party fields
 * come from the intent and from callGetLedgerDetails, and the cash or bank fields come from the
 * ledger list. onClickReceipt reads all of them at submit time, so values that never loaded are
 * sent as empty strings.
 */
class CreateReceiptPaymentActivity : AppCompatActivity() {
    /**
     * Seed for the voucher date picker, in Calendar's convention where month is zero-based (0 is
     * January). pickerListener updates these after each pick, so reopening the picker starts on
     * the last chosen date.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * Same role as year, month and day, but for the cheque date picker, kept in step by
     * chequePickerListener.
     */
    private var chequeYear = 0
    private var chequeMonth = 0
    private var chequeDay = 0
    /**
     * Holds the intent's "type" extra, or stays empty without it. Only the exact value "Receipt"
     * counts as a receipt for titles, amount signs and the outstanding query; every other value,
     * including empty, follows the payment branches.
     */
    private var voucherType = ""
    /**
     * Transaction type names from callSelectTransactionType, stored as models whose first argument
     * is empty and whose ledgerName is the type's name.
     */
    private var selectTransactionTypeReceiptModels: ArrayList<LedgerReceiptPaymentModel> = ArrayList()
    private var selectTransactionTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter? = null
    private var dialogSelectTransactionType: AlertDialog? = null
    /**
     * These four values are copied from whichever cash or bank ledger model is current, either the
     * first one loaded or the one picked in the dialog, and they describe the second ledger entry
     * in the submitted body.
     */
    private var selectLedgerForCashBankGuid = ""
    private var selectLedgerForCashBankType = ""
    private var selectLedgerForCashBankParent = ""
    private var selectLedgerForCashBankGroupParent = ""
    /**
     * Cash or bank ledgers for the current transaction type; callSelectLedgerForCashBankType
     * clears and refills this list on every call.
     */
    private var selectLedgerForCashBankTypeReceiptModels: ArrayList<LedgerReceiptPaymentModel> = ArrayList()
    private var selectLedgerForCashBankTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter? = null
    private var dialogSelectLedgerForCashBankType: AlertDialog? = null
    /**
     * Taken from the intent's ledgerId and ledgerName extras. partyName is not updated when the
     * user edits etPartyName, so the first ledger entry uses this value while the top-level party
     * fields use the edit text.
     */
    private var partyId = ""
    private var partyName = ""
    /**
     * Filled by callGetLedgerDetails from the ledger's "parentgroup" and "parent" values; they
     * stay empty if that request fails or has not finished before submit.
     */
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    /**
     * The title is first set to the receipt label and only changed when a "type" extra is present.
     * The request chains are started last, after the dates and listeners are ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_receipt_payment)
        val tvTitle = findViewById<View>(R.id.tvTitle) as AutoResizeTextView?
        tvTitle?.text = resources.getString(R.string.str_create_receipt)
        val llLeft = findViewById<View>(R.id.llLeft) as LinearLayout
        llLeft.setOnClickListener { onBackPressed() }
        val llRight = findViewById<View>(R.id.llRight) as LinearLayout
        llRight.visibility = View.INVISIBLE
        val ivRight = findViewById<View>(R.id.ivRight) as ImageView
        ivRight.setImageResource(R.drawable.ic_action_share)
        if(intent.hasExtra("voucherNumber"))
            (findViewById<View>(R.id.etVoucherNumber) as EditText).setText(intent.getStringExtra("voucherNumber"))

        // Callers that pass ledgerName must also pass ledgerId, because the !! on ledgerId throws
        // when it is missing.
        if(intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!
            (findViewById<View>(R.id.etPartyName) as EditText).setText(partyName)
        }
        if(intent.hasExtra("type")) {
            voucherType = intent.getStringExtra("type")!!
            // An exact "Receipt" gets the receipt title and button text; any other type string
            // gets the payment labels.
            if(voucherType == "Receipt") {
                val tvTitle = findViewById<View>(R.id.tvTitle) as AutoResizeTextView?
                tvTitle?.text = resources.getString(R.string.str_create_receipt)
                (findViewById<View>(R.id.btnCreateReceipt) as Button).setText(R.string.str_create_receipt)
            }else {
                val tvTitle = findViewById<View>(R.id.tvTitle) as AutoResizeTextView?
                tvTitle?.text = resources.getString(R.string.str_create_payment)
                (findViewById<View>(R.id.btnCreateReceipt) as Button).setText(R.string.str_create_payment)
            }
        }
        (findViewById<View>(R.id.etAmount) as EditText).addTextChangedListener(AmountTextWatcher(findViewById<View>(R.id.etAmount) as EditText, object : OnItemClickListener {
            // The watcher is given a callback that does nothing, so only the watcher's own
            // handling of the amount text applies.
            override fun onItemClick(position: Int) {}
        }))
        // Both voucher date sources start at today. If no date is picked, calenderDate still holds
        // this moment when the bank allocation date is built.
        calenderDate = Calendar.getInstance()
        year = calenderDate!![Calendar.YEAR]
        month = calenderDate!![Calendar.MONTH]
        day = calenderDate!![Calendar.DAY_OF_MONTH]
        (findViewById<View>(R.id.etSelectDate) as EditText).setOnClickListener { onClickSelectDate() }
        (findViewById<View>(R.id.etSelectTransactionType) as EditText).setOnClickListener { onClickSelectTransactionType() }
        (findViewById<View>(R.id.etSelectLedgerForCashBank) as EditText).setOnClickListener { onClickSelectLedgerForCashBank() }

        (findViewById<View>(R.id.etSelectChequeDate) as EditText).setOnClickListener { onClickSelectChequeDate() }
        // The cheque calendar also starts at today and is sent as the instrument date unless the
        // user picks another.
        chequeCalenderDate = Calendar.getInstance()
        chequeYear = chequeCalenderDate!![Calendar.YEAR]
        chequeMonth = chequeCalenderDate!![Calendar.MONTH]
        chequeDay = chequeCalenderDate!![Calendar.DAY_OF_MONTH]

        (findViewById<View>(R.id.btnCreateReceipt) as Button).setOnClickListener {
            if(checkValidation())
                onClickReceipt()
        }
        // Both chains start here. The outstanding chain needs partyName and voucherType already
        // set, which the intent handling above guarantees.
        callGetOutstandingVoucher()
        callSelectTransactionType()
    }

    /**
     * Checks fields in order and stops at the first empty one, showing its message. For example,
     * with both fields empty, only the voucher number prompt appears.
     */
    private fun checkValidation():Boolean {
        if((findViewById<View>(R.id.etVoucherNumber) as EditText).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        }
        if((findViewById<View>(R.id.etAmount) as EditText).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_amount)
            return false
        }
        return true
    }

    /**
     * Builds the whole request body from current view text and stored fields, then picks the
     * endpoint. The three amount signs in the body are derived from voucherType.
     */
    private fun onClickReceipt() {
        val sb = StringBuilder()
        // The narration prefix is built first. With voucher "R-1" and first and last names "A" and
        // "B", it reads "Id : R-1     Created By : A B"; the creator part is left out when the
        // first name is empty.
        sb.append("Id : " + (findViewById<View>(R.id.etVoucherNumber) as EditText).text.toString() + "     ")
        if(LoginHelper.instance.userData.firstName.isNotEmpty())
            sb.append("Created By : " + LoginHelper.instance.userData.firstName + " " + LoginHelper.instance.userData.lastName)
		
        val `object` = JsonObject()
        `object`.addProperty("userId", LoginHelper.instance.userData.userId)
		
        // An empty date field sends empty voucher and reference dates. Otherwise the shown text is
        // passed to DateHelper with the display pattern and the yyyy-MM-dd pattern.
        if((findViewById<View>(R.id.etSelectDate) as EditText).text.toString() == "") {
            `object`.addProperty("voucherDate", "")
            `object`.addProperty("referenceDate", "")
        }else {
            `object`.addProperty("voucherDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", (findViewById<View>(R.id.etSelectDate) as EditText).text.toString()))
            `object`.addProperty("referenceDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", (findViewById<View>(R.id.etSelectDate) as EditText).text.toString()))
        }
        `object`.addProperty("companyId", LoginHelper.instance.userData.companyId)
        // company_id falls back to companyId when the user data has an empty company_id.
        `object`.addProperty("company_id", if(LoginHelper.instance.userData.company_id.isEmpty()) LoginHelper.instance.userData.companyId else LoginHelper.instance.userData.company_id)
        `object`.addProperty("voucherNumber", (findViewById<View>(R.id.etVoucherNumber) as EditText).text.toString())
        `object`.addProperty("voucherType", voucherType)
        // The user's comment is joined to the prefix with a "-----" separator, so a comment "x"
        // gives "Id : R-1     Created By : A B     -----     x". With no comment the prefix is
        // sent alone.
        `object`.addProperty("narration", sb.toString() + if((findViewById<View>(R.id.etNarrationComment) as EditText).text.toString().isEmpty()) "" else "     -----     " + (findViewById<View>(R.id.etNarrationComment) as EditText).text.toString())
        `object`.addProperty("parentType",  ApplicationLoader.getInstance().voucherParent)
        `object`.addProperty("partyName",  (findViewById<View>(R.id.etPartyName) as EditText).text.toString())
        `object`.addProperty("partyGuid", partyId)
        `object`.addProperty("transferComment", "")
        `object`.addProperty("partyLedgerName", (findViewById<View>(R.id.etPartyName) as EditText).text.toString())
        `object`.addProperty("partyLedgerGuid", partyId)
        `object`.addProperty("isTransfer", "0")
        `object`.addProperty("isInvoice", "No")
        `object`.addProperty("reference", (findViewById<View>(R.id.etVoucherNumber) as EditText).text.toString())
        `object`.addProperty("conSigneegstin", "")
        `object`.addProperty("basicBuyerAddress", "")
        `object`.addProperty("basicSenderAddress", "")
        `object`.addProperty("partygstIn", "")
        // Receipts and payments carry no stock lines, so an empty array is sent.
        `object`.add("StockItemEntries", JsonArray())
        // Exactly two ledger entries are sent, the party and the cash or bank ledger, with
        // opposite amounts so they cancel out.
        val jsonArrayLedgerEntries = JsonArray()
        val objectLedgerEntries = JsonObject()
        objectLedgerEntries.addProperty("ledgerGuid", partyId)
        objectLedgerEntries.addProperty("ledgerName", partyName)
        // Sign rule: for "Receipt" the party amount is positive; for any other type it is negated.
        // For example, amount "500" gives 500.0 on a receipt and -500.0 on a payment.
        objectLedgerEntries.addProperty("amount", if(voucherType == "Receipt") (findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble() else -(findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble())
        objectLedgerEntries.addProperty("ledgerGroup", partyNameGroupParent)
        objectLedgerEntries.addProperty("ledgerGroupParent", partyNameGroup)
        objectLedgerEntries.addProperty("isMoreLedgerField", "0")
        objectLedgerEntries.addProperty("transactionType", "")
        objectLedgerEntries.add("bankAllocationDetails", JsonArray())
        // The party entry carries one bill allocation of type "On Account". Its amount is always
        // the positive typed value, whatever the voucher type.
        val jsonArrayLedgerEntriesBillAllocationdetails = JsonArray()
        val objectLedgerEntriesBillAllocationdetails = JsonObject()
        if((findViewById<View>(R.id.etSelectDate) as EditText).text.toString() == "")
            objectLedgerEntriesBillAllocationdetails.addProperty("billDate", "")
        else
            objectLedgerEntriesBillAllocationdetails.addProperty("billDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", (findViewById<View>(R.id.etSelectDate) as EditText).text.toString()))
        objectLedgerEntriesBillAllocationdetails.addProperty("billName", "")
        objectLedgerEntriesBillAllocationdetails.addProperty("amount", (findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble())
        objectLedgerEntriesBillAllocationdetails.addProperty("billId", "")
        objectLedgerEntriesBillAllocationdetails.addProperty("billType", "On Account")
        objectLedgerEntriesBillAllocationdetails.addProperty("billCreditperiod", "")
        jsonArrayLedgerEntriesBillAllocationdetails.add(objectLedgerEntriesBillAllocationdetails)
        objectLedgerEntries.add("billAllocationdetails", jsonArrayLedgerEntriesBillAllocationdetails)
        jsonArrayLedgerEntries.add(objectLedgerEntries)
        // The second entry takes the opposite sign to the party: -500.0 on a receipt for amount
        // "500", and 500.0 on a payment.
        val objectLedgerEntriesOne = JsonObject()
        objectLedgerEntriesOne.addProperty("ledgerGuid", selectLedgerForCashBankGuid)
        objectLedgerEntriesOne.addProperty("ledgerName", (findViewById<View>(R.id.etSelectLedgerForCashBank) as EditText).text.toString())
        objectLedgerEntriesOne.addProperty("amount", if(voucherType == "Receipt") -(findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble() else (findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble())
        objectLedgerEntriesOne.addProperty("ledgerGroup", selectLedgerForCashBankParent)
        objectLedgerEntriesOne.addProperty("ledgerGroupParent", selectLedgerForCashBankGroupParent)
        objectLedgerEntriesOne.addProperty("isMoreLedgerField", "0")
        // The chosen transaction type's name is carried on this entry.
        objectLedgerEntriesOne.addProperty("transactionType", (findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString())
        objectLedgerEntriesOne.add("billAllocationdetails", JsonArray())

        // Bank allocation details are sent only when the bank panel is visible. The ledger
        // selection logic shows that panel for types other than e-Fund Transfer and Cash.
        if((findViewById<View>(R.id.llBankDetails) as LinearLayout).visibility == View.VISIBLE) {
            val jsonArrayLedgerEntriesBankAllocationDetails = JsonArray()
            val objectLedgerEntriesBankAllocationDetails = JsonObject()
            // Both dates come from the calendars, not from the text fields, so they fall back to
            // today's date when nothing was picked.
            objectLedgerEntriesBankAllocationDetails.addProperty("date", DateHelper.getFormattedDate("yyyy-MM-dd", calenderDate!!))
            objectLedgerEntriesBankAllocationDetails.addProperty("InstrumentDate", DateHelper.getFormattedDate("yyyy-MM-dd", chequeCalenderDate!!))
            objectLedgerEntriesBankAllocationDetails.addProperty("name", (findViewById<View>(R.id.etChequeNumber) as EditText).text.toString())
            objectLedgerEntriesBankAllocationDetails.addProperty("transactionType", (findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString())
            objectLedgerEntriesBankAllocationDetails.addProperty("micrCode", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("ifsCode", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("bankName", (findViewById<View>(R.id.etBankName) as EditText).text.toString())
            objectLedgerEntriesBankAllocationDetails.addProperty("narration", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("bankBranchName", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("paymentGateway", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("accountNumber", (findViewById<View>(R.id.etBankAccountNumber) as EditText).text.toString())
            objectLedgerEntriesBankAllocationDetails.addProperty("paymentFavouring", partyName)
            objectLedgerEntriesBankAllocationDetails.addProperty("transactionName", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("accountType", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("deliveryMode", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("deliveryTo", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("cardNumber", "")
            objectLedgerEntriesBankAllocationDetails.addProperty("bankcode", "")
            // Uses the same sign as the second ledger entry, so the bank allocation matches that
            // entry's amount.
            objectLedgerEntriesBankAllocationDetails.addProperty("amount", if(voucherType == "Receipt") -(findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble() else (findViewById<View>(R.id.etAmount) as EditText).text.toString().toDouble())
            jsonArrayLedgerEntriesBankAllocationDetails.add(objectLedgerEntriesBankAllocationDetails)
            objectLedgerEntriesOne.add("bankAllocationDetails", jsonArrayLedgerEntriesBankAllocationDetails)
        }else
            objectLedgerEntriesOne.add("bankAllocationDetails", JsonArray())
        jsonArrayLedgerEntries.add(objectLedgerEntriesOne)
        `object`.add("ledgerEntries", jsonArrayLedgerEntries)
        LogHelper.e(`object`.toString())
        val apiCallingInterface: ApiCallingInterface = object : ApiCallingInterface {
            // On success the server message is shown and the screen closes through the overridden
            // onBackPressed.
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }
            override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
            }
        }
        // The endpoint is chosen from ApplicationLoader's parent, not from voucherType. The two
        // checks are independent, and when parent is neither "Receipt" nor "Payment", no request
        // is sent.
        if(ApplicationLoader.getInstance().parent == "Receipt")
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addReceiptVoucherDetails"), `object`, apiCallingInterface)
        if(ApplicationLoader.getInstance().parent == "Payment")
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addPaymentVoucherDetails"), `object`, apiCallingInterface)
    }

    /**
     * Looks up the party ledger by partyId to get its group names for the first ledger entry. A
     * failure is ignored, so those names stay empty.
     */
    private fun callGetLedgerDetails() {
        val currentObj = JsonObject()
        currentObj.addProperty("userId", LoginHelper.instance.userData.userId)
        currentObj.addProperty("companyId", LoginHelper.instance.userData.companyId)
        currentObj.addProperty("ledgerId", partyId)
        currentObj.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getLedgerDetails"), currentObj, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // Any missing key throws inside the callback, because no try block is used here.
                val jsonData = JSONObject(response).getJSONObject("data")
                val jsonLedgerDetails = jsonData.getJSONObject("ledgerDetails")
                // The ledger's "parent" goes into partyNameGroupParent and "parentgroup" into
                // partyNameGroup; onClickReceipt sends them as ledgerGroup and ledgerGroupParent.
                partyNameGroupParent = jsonLedgerDetails.getString("parent")
                partyNameGroup = jsonLedgerDetails.getString("parentgroup")
            }
            override fun onFailure(message: String) {}
        })
    }

    /**
     * Fetches the party's outstanding total for display and then always moves on to
     * callGetLedgerDetails.
     */
    private fun callGetOutstandingVoucher() {
        val `object` = JsonObject()
        `object`.addProperty("userId", LoginHelper.instance.userData.userId)
        `object`.addProperty("companyId", LoginHelper.instance.userData.companyId)
        // Receipts query sales vouchers and every other type queries purchase vouchers.
        `object`.addProperty("vouchersType", if(voucherType == "Receipt") "Sales" else "Purchase")
        `object`.addProperty("partyLedgerName", partyName)
        // Only grandTotal is read from the response; the paging and filter fields are sent as
        // fixed values.
        `object`.addProperty("startLimit", "0")
        `object`.addProperty("endLimit", "20")
        `object`.addProperty("filterBy", "All")
        `object`.addProperty("rangeValue", "0")
        `object`.addProperty("searchTerm", "")
        `object`.addProperty("startDate", ApplicationLoader.getInstance().startDate)
        `object`.addProperty("endDate", ApplicationLoader.getInstance().endDate)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getOutstandingVouchersDetails"), `object`, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    (findViewById<View>(R.id.etOutstandingBalance) as EditText).setText(Utility.addRupeeSign(Utility.getAbsoluteValue(data.getDouble("grandTotal")).toString()))
                }catch (e: Exception) {
                    LogHelper.e(e.message)
                }
                // Runs even after a parse error, so the party groups are still loaded.
                callGetLedgerDetails()
            }
            override fun onFailure(message: String) {
                (findViewById<View>(R.id.etOutstandingBalance) as EditText).setText(Utility.addRupeeSign(Utility.getAbsoluteValue(0).toString()))
                callGetLedgerDetails()
            }
        })
    }

    private fun onClickSelectTransactionType() {
        // An empty list means types never loaded, so it asks again instead of opening an empty
        // dialog. That refetch preselects the first type rather than opening the dialog.
        if (selectTransactionTypeReceiptModels!!.isEmpty())
            callSelectTransactionType()
        else
            openDialogSelectTransactionType()
    }

    /**
     * Builds a new dialog and adapter over the shared type list each time. Picking a row dismisses
     * the dialog, sets the field and reloads the cash or bank ledgers for the new type.
     */
    private fun openDialogSelectTransactionType() {
        val alertDialog = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.dialog_title, null)
        (view.findViewById<View>(R.id.tvTitle) as TextView).setText(R.string.str_select_transaction_type)
        alertDialog.setCustomTitle(view)
        val inflate = View.inflate(this, R.layout.dialog_list_without_search, null)
        val mLinearLayoutManager = LinearLayoutManager(this)
        (inflate.findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager = mLinearLayoutManager
        selectTransactionTypeReceiptPaymentDialogAdapter = LedgerReceiptPaymentDialogAdapter(this, selectTransactionTypeReceiptModels, object : OnLedgerReceiptPaymentItemClickListener {
            override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                dialogSelectTransactionType!!.dismiss()
                (findViewById<View>(R.id.etSelectTransactionType) as EditText).setText(paymentModel.ledgerName)
                callSelectLedgerForCashBankType()
            }
        })
        (inflate.findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = selectTransactionTypeReceiptPaymentDialogAdapter
        alertDialog.setView(inflate)
        dialogSelectTransactionType = alertDialog.create()
        dialogSelectTransactionType!!.show()
    }

    /**
     * Results replace the contents of selectTransactionTypeReceiptModels. The first type is auto-selected,
     * and that triggers the cash/bank ledger load.
     */
    private fun callSelectTransactionType() {
        val `object` = JsonObject()
        `object`.addProperty("userId", LoginHelper.instance.userData.userId)
        `object`.addProperty("companyId", LoginHelper.instance.userData.companyId)
        `object`.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getTransactionTypes"), `object`, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    val transactionTypes = data.getJSONArray("transactionTypes")
                    // Clearing before refilling stops a repeat load from duplicating entries.
                    selectTransactionTypeReceiptModels!!.clear()
                    var j = 0
                    while(j < transactionTypes.length()) {
                        val transactionTypeObj = transactionTypes.getJSONObject(j)
                        val name = JsonHelper.getString(transactionTypeObj, "name")
                        selectTransactionTypeReceiptModels!!.add(LedgerReceiptPaymentModel("", name))
                        j++
                    }
                    // When the server returns no types, the field and the ledger list are left as
                    // they were.
                    if(selectTransactionTypeReceiptModels!!.size > 0) {
                        (findViewById<View>(R.id.etSelectTransactionType) as EditText).setText(selectTransactionTypeReceiptModels!![0].ledgerName)
                        callSelectLedgerForCashBankType()
                    }
                }catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }
            // Failures are silent; the list stays empty, so the next click on the field retries.
            override fun onFailure(message: String) {}
        })
    }

    private fun onClickSelectLedgerForCashBank() {
        // Same rule as the transaction type field: an empty list triggers a reload, and only a
        // filled list opens the dialog.
        if (selectLedgerForCashBankTypeReceiptModels!!.isEmpty())
            callSelectLedgerForCashBankType()
        else
            openDialogSelectLedgerForCashBankType()
    }

    /**
     * Each pick copies the model's guid, id, parent and parentGroup into the fields used by the
     * second ledger entry, then re-evaluates whether the bank panel shows.
     */
    private fun openDialogSelectLedgerForCashBankType() {
        val alertDialog = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.dialog_title, null)
        (view.findViewById<View>(R.id.tvTitle) as TextView).setText(R.string.str_select_ledger)
        alertDialog.setCustomTitle(view)
        val inflate = View.inflate(this, R.layout.dialog_list_without_search, null)
        val mLinearLayoutManager = LinearLayoutManager(this)
        (inflate.findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager = mLinearLayoutManager
        selectLedgerForCashBankTypeReceiptPaymentDialogAdapter = LedgerReceiptPaymentDialogAdapter(this, selectLedgerForCashBankTypeReceiptModels, object : OnLedgerReceiptPaymentItemClickListener {
            override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                dialogSelectLedgerForCashBankType!!.dismiss()
                (findViewById<View>(R.id.etSelectLedgerForCashBank) as EditText).setText(paymentModel.ledgerName)
                selectLedgerForCashBankGuid = paymentModel.guid
                selectLedgerForCashBankType = paymentModel.id
                selectLedgerForCashBankParent = paymentModel.parent
                selectLedgerForCashBankGroupParent = paymentModel.parentGroup
                // Bank details are shown for every transaction type except e-Fund Transfer and Cash
                if((findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString().lowercase(Locale.getDefault())
                    != "e-Fund Transfer".lowercase(Locale.getDefault()) &&
                    (findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString().lowercase(Locale.getDefault())
                    != "Cash".lowercase(Locale.getDefault())) {
                    (findViewById<View>(R.id.llBankDetails) as LinearLayout).visibility = View.VISIBLE
                }else (findViewById<View>(R.id.llBankDetails) as LinearLayout).visibility = View.GONE
            }
        })
        (inflate.findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = selectLedgerForCashBankTypeReceiptPaymentDialogAdapter
        alertDialog.setView(inflate)
        dialogSelectLedgerForCashBankType = alertDialog.create()
        dialogSelectLedgerForCashBankType!!.show()
    }

    private fun callSelectLedgerForCashBankType() {
        // The list is cleared before the request, so while it is pending a click on the field
        // sends a new request instead of showing stale ledgers.
        selectLedgerForCashBankTypeReceiptModels!!.clear()
        val `object` = JsonObject()
        `object`.addProperty("userId", LoginHelper.instance.userData.userId)
        `object`.addProperty("companyId", LoginHelper.instance.userData.companyId)
        `object`.addProperty("searchTerm", "")
        // The currently shown transaction type text decides which ledgers the server returns.
        `object`.addProperty("transactionType", (findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString())
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListForCashAndBank"), `object`, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    val transactionTypes = data.getJSONArray("ledgerDetails")
                    selectLedgerForCashBankTypeReceiptModels.clear()
                    var j = 0
                    while(j < transactionTypes.length()) {
                        // Each ledger's masterReservedName becomes the model's id, which
                        // selectLedgerForCashBankType later holds.
                        val masterReservedName = JsonHelper.getString(transactionTypes.getJSONObject(j), "masterReservedName")
                        val ledgerName = JsonHelper.getString(transactionTypes.getJSONObject(j), "ledgerName")
                        val parent = JsonHelper.getString(transactionTypes.getJSONObject(j), "parent")
                        val parentGroup = JsonHelper.getString(transactionTypes.getJSONObject(j), "parentgroup")
                        val guid = JsonHelper.getString(transactionTypes.getJSONObject(j), "guid")
                        selectLedgerForCashBankTypeReceiptModels.add(LedgerReceiptPaymentModel(masterReservedName, ledgerName, parent, parentGroup, guid))
                        j++
                    }
                    // The first ledger is auto-selected just as a dialog pick would select it,
                    // including the bank panel visibility check below.
                    if(selectLedgerForCashBankTypeReceiptModels.size > 0) {
                        (findViewById<View>(R.id.etSelectLedgerForCashBank) as EditText).setText(selectLedgerForCashBankTypeReceiptModels[0].ledgerName)
                        selectLedgerForCashBankGuid = selectLedgerForCashBankTypeReceiptModels[0].guid
                        selectLedgerForCashBankType = selectLedgerForCashBankTypeReceiptModels[0].id
                        selectLedgerForCashBankParent = selectLedgerForCashBankTypeReceiptModels[0].parent
                        selectLedgerForCashBankGroupParent = selectLedgerForCashBankTypeReceiptModels[0].parentGroup
                        // The comparison ignores case under the default locale, so "CASH" or
                        // "cash" also hides the bank panel.
                        if((findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString().lowercase(Locale.getDefault())
                            != "e-Fund Transfer".lowercase(Locale.getDefault()) &&
                            (findViewById<View>(R.id.etSelectTransactionType) as EditText).text.toString().lowercase(Locale.getDefault())
                            != "Cash".lowercase(Locale.getDefault())) {
                            (findViewById<View>(R.id.llBankDetails) as LinearLayout).visibility = View.VISIBLE
                        }else (findViewById<View>(R.id.llBankDetails) as LinearLayout).visibility = View.GONE
                    }
                }catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }
            // A failed request leaves the list empty, so the next click on the field retries.
            override fun onFailure(message: String) {}
        })
    }

    private fun onClickSelectDate() {
        // The picker opens on the last chosen voucher date, or today's date before any pick.
        DatePickerDialog(this, pickerListener, year, month, day).show()
    }

    /**
     * Writes the picked date into calenderDate for the bank allocation and into year, month and
     * day for the next picker opening. It then shows the date as "dd MMM yy", and a formatting
     * error is only logged.
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        calenderDate!![Calendar.YEAR] = year
        calenderDate!![Calendar.MONTH] = month
        calenderDate!![Calendar.DAY_OF_MONTH] = dayOfMonth
        val datePickerTime = FinancialYearHelper.displayFinancialEndDate(LoginHelper.instance.userData.companyEndYear)
        datePickerTime[Calendar.YEAR] = datePickerTime[Calendar.YEAR] + 1
        this@CreateReceiptPaymentActivity.year = year
        this@CreateReceiptPaymentActivity.month = month
        this@CreateReceiptPaymentActivity.day = dayOfMonth
        try {
            (findViewById<View>(R.id.etSelectDate) as EditText).setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate!!))
        }catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * Declared after the listeners that use it; the listeners only read it when a date is picked,
     * by which point it is set.
     */
    private var calenderDate: Calendar? = Calendar.getInstance()

    private fun onClickSelectChequeDate() {
        // Opens on the last chosen cheque date, or today's date before any pick.
        DatePickerDialog(this, chequePickerListener, chequeYear, chequeMonth, chequeDay).show()
    }

    /**
     * Mirrors pickerListener for the cheque date. chequeCalenderDate supplies the InstrumentDate
     * in the bank allocation.
     */
    private val chequePickerListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        chequeCalenderDate!![Calendar.YEAR] = year
        chequeCalenderDate!![Calendar.MONTH] = month
        chequeCalenderDate!![Calendar.DAY_OF_MONTH] = dayOfMonth
        this@CreateReceiptPaymentActivity.chequeYear = year
        this@CreateReceiptPaymentActivity.chequeMonth = month
        this@CreateReceiptPaymentActivity.chequeDay = dayOfMonth
        try {
            (findViewById<View>(R.id.etSelectChequeDate) as EditText).setText(DateHelper.getFormattedDate("dd MMM yy", chequeCalenderDate!!))
        }catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    private var chequeCalenderDate: Calendar? = Calendar.getInstance()

    /**
     * Back presses, the header's left button and a successful save all close the screen through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
