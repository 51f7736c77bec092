/*
 * Loads one saved receipt or payment voucher by id, shows it in an editable form, and posts the
 * edited voucher back as a party entry plus a cash or bank entry. callVoucherDetails fills the
 * form and state fields and then runs callGetOutstandingVoucher, which runs callPartyNames when
 * the voucher is editable. Picking a party runs a chain of requests: callGetLedgerVoucherType,
 * then onCallGetVoucherTypes, then openVoucherTypesDialog, which sets parentType. The form fields,
 * the cached dialog lists and the party and cash/bank values are shared by these callbacks and
 * read by onClickReceipt. A separate path fetches a PDF of the voucher and offers to view, send or
 * print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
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
import com.pelvara.livekeeping.adapters.LedgerReceiptPaymentDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerReceiptPaymentItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.LedgerReceiptPaymentModel
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_update_created_receipt_payment.*

import org.json.JSONObject

/**
 * Holds all form state in mutable fields; every network callback writes back into these fields, so
 * the values onClickReceipt sends are whatever the last finished request or dialog pick left
 * there.
 */
class UpdateCreatedReceiptPaymentActivity : AppCompatActivity() {

    /**
     * Comes from the "voucherId" extra, read with !! in onCreate, so starting this screen without
     * that extra throws; it is sent as voucher_id by the load, save and PDF requests.
     */
    private var voucherId = ""
    /**
     * Filled only by a successful callVoucherDetails; it picks the entry signs, the save endpoint,
     * the title and the outstanding-voucher type, and while it is empty onClickReceipt builds the
     * body but posts it nowhere.
     */
    private var voucherType = ""
    /**
     * Loaded from the voucher details and replaced by the id of the voucher type picked in
     * openVoucherTypesDialog.
     */
    private var parentType = ""

    /**
     * Empty by default, which isCanEdited treats as editable; only the "status" extra sets it.
     */
    private var status = ""
    /**
     * Raw amount string of the first ledger entry as loaded; the amount field shows it after
     * Utility.getAbsoluteValue.
     */
    private var grossAmount = ""
    private var billName = ""
    private var billType = ""
    /**
     * Set non-empty when the loaded cash/bank entry has bank allocation rows and cleared when it
     * has none.
     */
    private var bankAllocationDetails = ""

    /**
     * Shared between registration in onCreate and the temporary removal in callVoucherDetails, so
     * it must stay the same instance.
     */
    private val autoPartyTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Any edit of the party text wipes the chosen party, so checkValidation fails until a
        // suggestion is picked again through actPartyName's item listener, which sets both values
        // back.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            partyId = ""
            partyName = ""
        }
    }

    /**
     * Built on each open of the transaction type dialog, around the cached list below.
     */
    private lateinit var selectTransactionTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter
    /**
     * Filled once by callSelectTransactionType and never cleared, so later taps reuse it with no
     * new request.
     */
    private var selectTransactionTypeReceiptModels = arrayListOf<LedgerReceiptPaymentModel>()

    /**
     * These four values describe the chosen cash or bank ledger and go into the second ledger
     * entry of the save body; they come either from the loaded voucher or from a pick or fetch.
     */
    private var selectLedgerForCashBankGuid = ""
    /**
     * Compared, ignoring case, with "Bank Accounts" in onClickReceipt to decide whether a bank
     * allocation row is sent.
     */
    private var selectLedgerForCashBankType = ""
    private var selectLedgerForCashBankParent = ""
    private var selectLedgerForCashBankGroupParent = ""
    private lateinit var selectLedgerForCashBankTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter
    /**
     * Cleared and refilled by each callSelectLedgerForCashBankType, so its contents always match
     * the transaction type sent in the last such request.
     */
    private var selectLedgerForCashBankTypeReceiptModels = arrayListOf<LedgerReceiptPaymentModel>()

    /**
     * partyId and partyName together mark a valid party choice; the text watcher clears both and
     * only a suggestion pick or the voucher load sets them.
     */
    private var partyId = ""
    private var partyName = ""
    /**
     * Stored the other way round from the server names: partyNameGroupParent goes out as
     * ledgerGroup and partyNameGroup as ledgerGroupParent, matching how callVoucherDetails and
     * callGetLedgerDetails fill them.
     */
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    /**
     * Sent by callGetLedgerVoucherType to ask which voucher types this party supports.
     */
    private var partyNameMasterReservedName = ""

    /**
     * Appended to by every callPartyNames without being cleared; the suggestion listener stops at
     * the first name match, so with repeated names the earliest entry wins.
     */
    private var partyReceiptModels = arrayListOf<LedgerReceiptPaymentModel>()

    private lateinit var ledgerVoucherAdapter: AutoCompleteTextViewAdapter
    /**
     * Replaced with a new list in each callPartyNames, and a new adapter is built around it.
     */
    private var ledgerVoucherNames = arrayListOf<String>()

    /**
     * Voucher types allowed for the chosen party; empty means "not fetched yet", and
     * onClickAddVoucher uses that to choose between a request and the dialog.
     */
    private var selectModels = emptyArray<String>()
    private lateinit var dialogSelect: AlertDialog

    private lateinit var voucherTypesDialogAdapter: LedgerVoucherDialogAdapter
    /**
     * Cleared at the start of each onCallGetVoucherTypes, so the dialog lists only the types of
     * the last request.
     */
    private var voucherTypesModels = arrayListOf<LedgerVoucherModel>()
    private lateinit var dialogSelectVoucher: AlertDialog

    private lateinit var dialogSelectTransactionType: AlertDialog
    private lateinit var dialogSelectLedgerForCashBankType: AlertDialog

    /**
     * Holds the PDF option dialog built in showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null

    /**
     * Voucher date; year, month and day mirror it so DatePickerDialog opens on the current choice,
     * with month zero-based as in Calendar, so March is 2.
     */
    private var calenderDate = Calendar.getInstance()
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    /**
     * Updates the calendar, the three mirrors and the text together; onClickReceipt reads the date
     * both from calenderDate and from the text, so these must not drift apart.
     */
    private val pickerListener =
        DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->

            this.calenderDate.set(Calendar.YEAR, pickedYear)
            this.calenderDate.set(Calendar.MONTH, pickedMonth)
            this.calenderDate.set(Calendar.DAY_OF_MONTH, pickedDay)

            this.year = pickedYear
            this.month = pickedMonth
            this.day = pickedDay

            try {
                val timeInMillis = this.calenderDate
                // Shows the date as "dd MMM yy", the same pattern onClickReceipt parses back into
                // "yyyy-MM-dd".
                etSelectDate.setText(DateHelper.getFormattedDate("dd MMM yy", timeInMillis))

            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * Cheque or instrument date, kept like the voucher date; it is sent as InstrumentDate only
     * when a bank allocation row is built.
     */
    private var chequeCalenderDate = Calendar.getInstance()
    private var chequeYear: Int = 0
    private var chequeMonth: Int = 0
    private var chequeDay: Int = 0
    /**
     * Same steps as pickerListener but for the cheque date field and its own calendar.
     */
    private val chequePickerListener =
        DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->

            this.chequeCalenderDate.set(Calendar.YEAR, pickedYear)
            this.chequeCalenderDate.set(Calendar.MONTH, pickedMonth)
            this.chequeCalenderDate.set(Calendar.DAY_OF_MONTH, pickedDay)

            this.chequeYear = pickedYear
            this.chequeMonth = pickedMonth
            this.chequeDay = pickedDay

            try {
                val timeInMillis = this.chequeCalenderDate
                etSelectChequeDate.setText(DateHelper.getFormattedDate("dd MMM yy", timeInMillis))

            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * Compares the status with "completed" ignoring case, so "Completed" or "COMPLETED" lock the
     * form and any other value, including the empty default, leaves it editable.
     */
    private fun isCanEdited() = status.toLowerCase() != "COMPLETED".toLowerCase()

    /**
     * Wires every click and text listener, seeds both calendars with today, and starts the load
     * chain; the loaded values later overwrite the seeded dates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_receipt_payment)

        tvTitle?.text = resources.getString(R.string.str_update_receipt)

        // Fields are disabled whenever the extra exists, whatever its value, while the picker and
        // save guards below depend on isCanEdited.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!

            etNarrationComment.isEnabled = false
            etVoucherNumber.isEnabled = false
            etAmount.isEnabled = false
            etChequeNumber.isEnabled = false
            etBankName.isEnabled = false
            actPartyName.isEnabled = false
            etBankAccountNumber.isEnabled = false

            // With the button gone, checkValidation and onClickReceipt cannot be reached for such
            // a voucher.
            btnCreateReceipt.visibility = View.GONE
        }

        llLeft.setOnClickListener {
            this.onBackPressed()
        }

        // The right-hand toolbar action is turned into a share button that starts shareReport.
        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener {
            shareReport()
        }

        // Read before callVoucherDetails runs below, because that request sends it.
        this.voucherId = intent.getStringExtra("voucherId")!!

        if (intent.hasExtra("voucherNumber"))
            // Shows the passed number at once; the loaded voucherNumber replaces it on success.
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))

        // The click callback does nothing here; the watcher is attached only for its own handling
        // of the amount text.
        etAmount.addTextChangedListener(AmountTextWatcher(etAmount, object :
            OnItemClickListener {
            override fun onItemClick(position: Int) {
            }
        }))

        // Today is the default voucher date until callVoucherDetails reads the bill date.
        this.calenderDate = Calendar.getInstance()
        this.year = this.calenderDate.get(Calendar.YEAR)
        this.month = this.calenderDate.get(Calendar.MONTH)
        this.day = this.calenderDate.get(Calendar.DAY_OF_MONTH)

        // The date pickers and the selectors below open only while isCanEdited holds, so a
        // completed voucher shows its values but ignores taps.
        etSelectDate.setOnClickListener {
            if (isCanEdited()) {
                this.onClickSelectDate()
            }
        }

        etSelectTransactionType.setOnClickListener {
            if (isCanEdited()) {
                this.onClickSelectTransactionType()
            }
        }

        etSelectLedgerForCashBank.setOnClickListener {
            if (isCanEdited()) {
                this.onClickSelectLedgerForCashBank()
            }
        }

        etSelectChequeDate.setOnClickListener {
            if (isCanEdited()) {
                this.onClickSelectChequeDate()
            }
        }

        // Today is the default cheque date; it stays that way when the loaded voucher has no bank
        // allocation.
        this.chequeCalenderDate = Calendar.getInstance()
        this.chequeYear = this.chequeCalenderDate.get(Calendar.YEAR)
        this.chequeMonth = this.chequeCalenderDate.get(Calendar.MONTH)
        this.chequeDay = this.chequeCalenderDate.get(Calendar.DAY_OF_MONTH)

        // Saving needs an editable voucher and all three checks in checkValidation to pass.
        btnCreateReceipt.setOnClickListener {
            if (isCanEdited()) {
                if (this.checkValidation()) {
                    this.onClickReceipt()
                }
            }
        }

        // Starts the load chain; its callbacks later reach callPartyNames, which installs the
        // adapter that fills the suggestions.
        this.callVoucherDetails()

        // Starts with an empty name list so the field has an adapter until callPartyNames replaces
        // it.
        this.ledgerVoucherAdapter = AutoCompleteTextViewAdapter(this, this.ledgerVoucherNames)
        actPartyName.setAdapter(this.ledgerVoucherAdapter)
        // Maps the picked suggestion back to its model by ledger name, then starts the voucher
        // type check for that party.
        actPartyName.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val selectedModel = ledgerVoucherAdapter.getSelectedModel(position)
                // Scans the models in order and leaves at the first ledgerName equal to the
                // selected text.
                this.partyReceiptModels.forEachIndexed { index, it ->
                    if (it.ledgerName == selectedModel) {
                        this.partyId = this.partyReceiptModels[index].id
                        this.partyName = this.partyReceiptModels[index].ledgerName
                        this.partyNameMasterReservedName =
                            this.partyReceiptModels[index].masterReservedName
                        // Emptying the cached types makes onClickAddVoucher fetch the types for
                        // this new party instead of reusing the old ones.
                        this.selectModels = emptyArray()
                        this.onClickAddVoucher()
                        return@OnItemClickListener
                    }
                }
            }

        // Added after the adapter and item listener are in place; callVoucherDetails removes and
        // re-adds this same watcher around its setText.
        actPartyName.addTextChangedListener(autoPartyTextWatcher)

        // Only swaps the hint between a typing prompt while focused and the plain label otherwise.
        actPartyName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->

            if (hasFocus) {
                actPartyName.hint = "Start Typing " + resources.getString(R.string.str_party_name)
                actPartyName.requestFocus()
            } else
                actPartyName.hint = resources.getString(R.string.str_party_name)

        }
    }

    /**
     * Checks in order voucher number, party, amount and stops at the first failure, so one dialog
     * is shown per tap; partyName is checked instead of the field text, so typed text without a
     * picked suggestion fails.
     */
    private fun checkValidation(): Boolean {

        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        }

        // Empty after any manual edit of the party field, because the text watcher clears it.
        if (this.partyName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            return false
        }

        if (etAmount.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_amount)
            return false
        }

        return true
    }

    private fun onClickReceipt() {

        // The narration starts with the voucher number and, when the user has a first name, the
        // creator's name; callVoucherDetails later splits the user comment back out at the "-----"
        // separator.
        val narration_comment = StringBuilder()
        narration_comment.append("Id : " + etVoucherNumber.text.toString() + "     ")
        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narration_comment.append("Created By : " + LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName)
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("voucher_id", voucherId)
        // An empty date field sends empty dates; otherwise the shown "dd MMM yy" text is parsed
        // into "yyyy-MM-dd".
        if (etSelectDate.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                "voucherDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    etSelectDate.text.toString()
                )
            )
            // Gson's addProperty replaces an existing member, so this referenceDate is overwritten
            // further down by the value taken from calenderDate.
            jsonObject.addProperty(
                "referenceDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    etSelectDate.text.toString()
                )
            )
        }
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // Falls back to companyId when the user data has no company_id.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.isEmpty()) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id
        )
        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObject.addProperty("voucherType", voucherType)
        // The separator and comment are added only when the comment field has text, so an empty
        // comment leaves just the prefix.
        jsonObject.addProperty(
            "narration",
            narration_comment.toString() + (if (etNarrationComment.text.toString()
                    .isEmpty()
            ) "" else "     -----     " + etNarrationComment.text.toString())
        )
        jsonObject.addProperty("parentType", parentType)
        jsonObject.addProperty("partyName", partyName)
        jsonObject.addProperty("partyGuid", partyId)
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty("partyLedgerName", partyName)
        jsonObject.addProperty("partyLedgerGuid", partyId)
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("isInvoice", "No")
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())
        // Replaces the referenceDate set above, now formatting calenderDate directly instead of
        // parsing the date text.
        jsonObject.addProperty(
            "referenceDate",
            DateHelper.getFormattedDate("yyyy-MM-dd", this.calenderDate)
        )
        jsonObject.addProperty("conSigneegstin", "")
        jsonObject.addProperty("basicBuyerAddress", "")
        jsonObject.addProperty("basicSenderAddress", "")
        jsonObject.addProperty("partygstIn", "")

        // A receipt or payment carries no stock items, so an empty array is sent.
        jsonObject.add("StockItemEntries", JsonArray())

        val ledgerEntries = JsonArray()
        // First ledger entry is the party; callVoucherDetails reads the party values back from
        // index 0, so this order must stay.
        val ledgerEntries0 = JsonObject()
        ledgerEntries0.addProperty("ledgerGuid", partyId)
        ledgerEntries0.addProperty("ledgerName", partyName)
        // Signs are opposite between the two entries: for a Receipt of 500 the party gets 500.0
        // and the cash/bank entry -500.0, and for a Payment the signs swap, so the two always sum
        // to zero.
        ledgerEntries0.addProperty(
            "amount",
            if (voucherType == "Receipt") etAmount.text.toString()
                .toDouble() else -etAmount.text.toString().toDouble()
        )
        // Names swapped on purpose to match the way the fields were filled from ledgerGroup and
        // ledgerGroupParent.
        ledgerEntries0.addProperty("ledgerGroup", partyNameGroupParent)
        ledgerEntries0.addProperty("ledgerGroupParent", partyNameGroup)

        ledgerEntries0.addProperty("isMoreLedgerField", "0")
        ledgerEntries0.addProperty("transactionType", "")
        ledgerEntries0.add("bankAllocationDetails", JsonArray())

        // One bill row books the full amount "On Account" against the party, always as a positive
        // number whatever the voucher type.
        val billAllocationDetailsAraay = JsonArray()
        val billAllocationDetails0 = JsonObject()
        if (etSelectDate.text.toString() == "") {
            billAllocationDetails0.addProperty("billDate", "")
        } else {
            billAllocationDetails0.addProperty(
                "billDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    etSelectDate.text.toString()
                )
            )
        }
        billAllocationDetails0.addProperty("billName", "")
        // Positive for both voucher types, unlike the ledger entry amounts.
        billAllocationDetails0.addProperty("amount", etAmount.text.toString().toDouble())
        billAllocationDetails0.addProperty("billId", "")
        billAllocationDetails0.addProperty("billType", "On Account")
        billAllocationDetails0.addProperty("billCreditperiod", "")

        billAllocationDetailsAraay.add(billAllocationDetails0)
        ledgerEntries0.add("billAllocationdetails", billAllocationDetailsAraay)

        ledgerEntries.add(ledgerEntries0)

        // Second entry is the cash or bank ledger; callVoucherDetails reads it back from index 1.
        val ledgerEntries1 = JsonObject()
        ledgerEntries1.addProperty("ledgerGuid", selectLedgerForCashBankGuid)
        ledgerEntries1.addProperty("ledgerName", etSelectLedgerForCashBank.text.toString())
        // Carries the sign opposite to the party entry.
        ledgerEntries1.addProperty(
            "amount",
            if (voucherType == "Receipt") -etAmount.text.toString()
                .toDouble() else etAmount.text.toString().toDouble()
        )
        ledgerEntries1.addProperty("ledgerGroup", selectLedgerForCashBankParent)
        ledgerEntries1.addProperty("ledgerGroupParent", selectLedgerForCashBankGroupParent)
        ledgerEntries1.addProperty("isMoreLedgerField", "0")
        ledgerEntries1.addProperty("transactionType", etSelectTransactionType.text.toString())
        ledgerEntries1.add("billAllocationdetails", JsonArray())

        // A bank allocation row is built only when the stored cash/bank type equals "Bank
        // Accounts" ignoring case; any other value sends an empty array.
        if (selectLedgerForCashBankType.toLowerCase(Locale.getDefault()) == "Bank Accounts".toLowerCase(
                Locale.getDefault()
            )
        ) {
            val bankAllocationDetailsAraay = JsonArray()
            val bankAllocationDetails0 = JsonObject()
            // The row's date comes from the voucher calendar and InstrumentDate from the cheque
            // calendar, both as "yyyy-MM-dd".
            bankAllocationDetails0.addProperty(
                "date",
                DateHelper.getFormattedDate("yyyy-MM-dd", this.calenderDate)
            )
            bankAllocationDetails0.addProperty(
                "InstrumentDate",
                DateHelper.getFormattedDate("yyyy-MM-dd", this.chequeCalenderDate)
            )
            // The cheque number goes out under "name", the key callVoucherDetails reads back into
            // the cheque field.
            bankAllocationDetails0.addProperty("name", etChequeNumber.text.toString())
            bankAllocationDetails0.addProperty(
                "transactionType",
                etSelectTransactionType.text.toString()
            )
            bankAllocationDetails0.addProperty("micrCode", "")
            bankAllocationDetails0.addProperty("ifsCode", "")
            bankAllocationDetails0.addProperty("bankName", etBankName.text.toString())
            bankAllocationDetails0.addProperty("narration", "")
            bankAllocationDetails0.addProperty("bankBranchName", "")
            bankAllocationDetails0.addProperty("paymentGateway", "")
            bankAllocationDetails0.addProperty("accountNumber", etBankAccountNumber.text.toString())
            bankAllocationDetails0.addProperty("paymentFavouring", partyName)
            bankAllocationDetails0.addProperty("transactionName", "")
            bankAllocationDetails0.addProperty("accountType", "")
            bankAllocationDetails0.addProperty("deliveryMode", "")
            bankAllocationDetails0.addProperty("deliveryTo", "")
            bankAllocationDetails0.addProperty("cardNumber", "")
            bankAllocationDetails0.addProperty("bankcode", "")
            // Same sign as the cash/bank ledger entry.
            bankAllocationDetails0.addProperty(
                "amount",
                if (voucherType == "Receipt") -etAmount.text.toString()
                    .toDouble() else etAmount.text.toString().toDouble()
            )

            bankAllocationDetailsAraay.add(bankAllocationDetails0)
            ledgerEntries1.add("bankAllocationDetails", bankAllocationDetailsAraay)

        } else {
            ledgerEntries1.add("bankAllocationDetails", JsonArray())
        }

        ledgerEntries.add(ledgerEntries1)

        jsonObject.add("ledgerEntries", ledgerEntries)

        LogHelper.e(jsonObject.toString())

        // On success the server message is shown and the screen closes; on failure only the
        // message is shown and the form stays for another try.
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
            }
        }

        // A voucherType other than "Receipt" or "Payment", including the empty value left by a
        // failed load, matches neither branch and nothing is posted.
        if (voucherType == "Receipt") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateReceiptVoucherDetails"),
                jsonObject,
                apiCallingInterface
            )
        }

        if (voucherType == "Payment") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updatePaymentVoucherDetails"),
                jsonObject,
                apiCallingInterface
            )
        }
    }

    /**
     * Fetches the stored voucher and fills the form, then moves on to the outstanding balance; on
     * failure it skips straight to loading party names when editable.
     */
    private fun callVoucherDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("voucher_id", this.voucherId)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                // Party names are still loaded so the user can pick a party even though the
                // voucher could not be read.
                override fun onFailure(message: String) {
                    ToastHelper.displayInfo(message)
                    if (isCanEdited())
                        callPartyNames()
                }

                // Reads data.voucherdetails; a missing key throws out of this callback, since only
                // the narration split is wrapped in try.
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response).getJSONObject("data")

                    val voucherdetails = jsonObject.getJSONObject("voucherdetails")

                    voucherType = JsonHelper.getString(voucherdetails, "voucherType")
                    parentType = JsonHelper.getString(voucherdetails, "parentType")

                    etVoucherNumber.setText(JsonHelper.getString(voucherdetails, "voucherNumber"))

                    partyId = JsonHelper.getString(voucherdetails, "partyLedgerGuid")
                    partyName = JsonHelper.getString(voucherdetails, "partyLedgerName")

                    // Removing the watcher keeps the party values just loaded from being cleared
                    // by this setText.
                    actPartyName.removeTextChangedListener(autoPartyTextWatcher)
                    actPartyName.setText(this@UpdateCreatedReceiptPaymentActivity.partyName)
                    actPartyName.addTextChangedListener(autoPartyTextWatcher)

                    try {
                        // The saved narration has the form "Id : 12     Created By : A B     -----
                        // paid cash". Splitting on "-----" and trimming the second piece gives
                        // back "paid cash". If there is no separator, the comment field stays as
                        // it was.
                        val strings =
                            JsonHelper.getString(voucherdetails, "narration").split("-----", limit = 2)
                        if (strings.size > 1)
                            etNarrationComment.setText(strings[1].trim())
                    } catch (e: Exception) {
                        etNarrationComment.setText(JsonHelper.getString(voucherdetails, "narration"))
                        LogHelper.e(e.message)
                    }

                    // Entry 0 is the party and entry 1 the cash/bank ledger, the same order
                    // onClickReceipt writes.
                    val ledgerEntries = voucherdetails.getJSONArray("ledgerEntries")
                    if (ledgerEntries.length() > 0) {
                        val ledgerEntries0 = ledgerEntries.getJSONObject(0)

                        // Replaces the partyLedgerGuid read above with the first ledger entry's
                        // own guid.
                        partyId = JsonHelper.getString(ledgerEntries0, "ledgerGuid")
                        partyNameGroupParent =
                            JsonHelper.getString(ledgerEntries0, "ledgerGroup")
                        partyNameGroup =
                            JsonHelper.getString(ledgerEntries0, "ledgerGroupParent")

                        // The amount field gets the value through Utility.getAbsoluteValue; on
                        // save the sign is rebuilt from voucherType, not read from the field.
                        grossAmount = JsonHelper.getString(ledgerEntries0, "amount")

                        etAmount.setText(Utility.getAbsoluteValue(grossAmount))

                        val billAllocationdetails =
                            ledgerEntries0.getJSONArray("billAllocationdetails")
                        if (billAllocationdetails.length() > 0) {
                            val billAllocationdetails0 = billAllocationdetails.getJSONObject(0)

                            // The voucher date is taken from the first bill row's billDate; with
                            // no bill rows the date stays as seeded in onCreate.
                            this@UpdateCreatedReceiptPaymentActivity.calenderDate =
                                DateHelper.getFormattedCalendar(
                                    "yyyy-MM-dd",
                                    JsonHelper.getString(billAllocationdetails0, "billDate")
                                )

                            this@UpdateCreatedReceiptPaymentActivity.billName =
                                JsonHelper.getString(billAllocationdetails0, "billName")
                            this@UpdateCreatedReceiptPaymentActivity.billType =
                                JsonHelper.getString(billAllocationdetails0, "billType")

                            // The picker mirrors are refreshed from the loaded calendar so the
                            // date dialog opens on the loaded day.
                            this@UpdateCreatedReceiptPaymentActivity.year =
                                this@UpdateCreatedReceiptPaymentActivity.calenderDate.get(Calendar.YEAR)
                            this@UpdateCreatedReceiptPaymentActivity.month =
                                this@UpdateCreatedReceiptPaymentActivity.calenderDate.get(Calendar.MONTH)
                            this@UpdateCreatedReceiptPaymentActivity.day =
                                this@UpdateCreatedReceiptPaymentActivity.calenderDate.get(Calendar.DAY_OF_MONTH)

                            etSelectDate.setText(
                                DateHelper.getFormattedDate(
                                    "dd MMM yy",
                                    this@UpdateCreatedReceiptPaymentActivity.calenderDate
                                )
                            )
                        }

                        // Fills the cash/bank side only when a second entry exists; otherwise
                        // those fields keep their empty defaults.
                        if (ledgerEntries.length() > 1) {
                            val ledgerEntries1 = ledgerEntries.getJSONObject(1)
                            etSelectTransactionType.setText(
                                JsonHelper.getString(
                                    ledgerEntries1,
                                    "transactionType"
                                )
                            )
                            etSelectLedgerForCashBank.setText(
                                JsonHelper.getString(
                                    ledgerEntries1,
                                    "ledgerName"
                                )
                            )
                            selectLedgerForCashBankGuid =
                                JsonHelper.getString(ledgerEntries1, "ledgerGuid")
                            // The type and the parent both take ledgerGroup here, while a pick in
                            // the ledger dialog sets the type from the model's id.
                            selectLedgerForCashBankType =
                                JsonHelper.getString(ledgerEntries1, "ledgerGroup")
                            selectLedgerForCashBankParent =
                                JsonHelper.getString(ledgerEntries1, "ledgerGroup")
                            selectLedgerForCashBankGroupParent =
                                JsonHelper.getString(ledgerEntries1, "ledgerGroupParent")

                            val bankAllocationDetails =
                                ledgerEntries1.getJSONArray("bankAllocationDetails")
                            // Bank details are shown only when the loaded entry has allocation
                            // rows; the first row fills the fields.
                            if (bankAllocationDetails.length() == 0) {
                                llBankDetails.visibility = View.GONE
                                this@UpdateCreatedReceiptPaymentActivity.bankAllocationDetails = ""
                            } else {
                                llBankDetails.visibility = View.VISIBLE
                                // Marks that bank allocation rows were present when loaded.
                                this@UpdateCreatedReceiptPaymentActivity.bankAllocationDetails = "xyz"

                                val bankAllocationDetails0 = bankAllocationDetails.getJSONObject(0)

                                etBankAccountNumber.setText(
                                    JsonHelper.getString(
                                        bankAllocationDetails0,
                                        "accountNumber"
                                    )
                                )
                                etBankName.setText(
                                    JsonHelper.getString(
                                        bankAllocationDetails0,
                                        "bankName"
                                    )
                                )
                                // The cheque calendar and its picker mirrors come from
                                // InstrumentDate, the key onClickReceipt writes.
                                chequeCalenderDate = DateHelper.getFormattedCalendar(
                                    "yyyy-MM-dd",
                                    JsonHelper.getString(bankAllocationDetails0, "InstrumentDate")
                                )
                                chequeYear = chequeCalenderDate.get(Calendar.YEAR)
                                chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
                                chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)

                                etSelectChequeDate.setText(
                                    DateHelper.getFormattedDate(
                                        "dd MMM yy",
                                        chequeCalenderDate
                                    )
                                )
                                etChequeNumber.setText(
                                    JsonHelper.getString(
                                        bankAllocationDetails0,
                                        "name"
                                    )
                                )
                            }
                        }
                    }

                    // Any type other than "Receipt" gets the payment title and button text.
                    if (voucherType == "Receipt") {
                        tvTitle?.text = resources.getString(R.string.str_update_receipt)
                        btnCreateReceipt.setText(R.string.str_update_receipt)
                    } else {
                        tvTitle?.text = resources.getString(R.string.str_update_payment)
                        btnCreateReceipt.setText(R.string.str_update_payment)
                    }

                    // Runs after voucherType and partyName are set, since the outstanding request
                    // sends both.
                    callGetOutstandingVoucher()
                }
            })
    }

    /**
     * Refreshes the party's group values for the save body from its ledger details; failures are
     * silent and keep the previous values.
     */
    private fun callGetLedgerDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("ledgerId", this.partyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgerDetails"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response).getJSONObject("data")

                    val ledgerDetails = jsonObject.getJSONObject("ledgerDetails")

                    // parent goes into partyNameGroupParent and parentgroup into partyNameGroup,
                    // keeping the swapped mapping used for the save body.
                    partyNameGroupParent = JsonHelper.getString(ledgerDetails, "parent")
                    partyNameGroup = JsonHelper.getString(ledgerDetails, "parentgroup")
                }

            })

    }

    /**
     * Fetches the outstanding total for the current party and shows its value with a rupee sign;
     * both outcomes then load party names when the voucher is editable.
     */
    private fun callGetOutstandingVoucher() {
        val jsonObject = JsonObject()

        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        // Receipts are matched against Sales vouchers and everything else against Purchase.
        jsonObject.addProperty("vouchersType", if (voucherType == "Receipt") "Sales" else "Purchase")
        jsonObject.addProperty("partyLedgerName", this.partyName)
        // Asks for the first page of up to 20 rows; only grandTotal is used.
        jsonObject.addProperty("startLimit", "0")
        jsonObject.addProperty("endLimit", "20")
        jsonObject.addProperty("filterBy", "All")
        jsonObject.addProperty("rangeValue", "0")
        jsonObject.addProperty("searchTerm", "")
        // The date range comes from the app-wide start and end dates, not from the voucher date.
        jsonObject.addProperty(
            "startDate",
            ApplicationLoader.getInstance().startDate
        )
        jsonObject.addProperty("endDate", ApplicationLoader.getInstance().endDate)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getOutstandingVouchersDetails"),
            jsonObject,
            object : ApiCallingInterface {
                // A failed request shows a zero balance rather than leaving the field empty.
                override fun onFailure(message: String) {
                    etOutstandingBalance.setText(Utility.addRupeeSign(Utility.getAbsoluteValue(0).toString()))

                    if (isCanEdited())
                        callPartyNames()
                }

                // A response without data.grandTotal is only logged and the old balance text
                // stays.
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        etOutstandingBalance.setText(
                            Utility.addRupeeSign(
                                Utility.getAbsoluteValue(
                                    jsonObject.getDouble("grandTotal")
                                ).toString()
                            )
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                    // Because openVoucherTypesDialog also calls this method, each party change
                    // reloads party names and adds to partyReceiptModels again.
                    if (isCanEdited())
                        callPartyNames()
                }

            })
    }

    /**
     * The first tap fetches the types and opens the dialog from the response; later taps open the
     * dialog from the cached list.
     */
    private fun onClickSelectTransactionType() {
        if (this.selectTransactionTypeReceiptModels.isEmpty())
            this.callSelectTransactionType()
        else
            openDialogSelectTransactionType()
    }

    /**
     * Builds a fresh list dialog each time over the cached transaction types.
     */
    private fun openDialogSelectTransactionType() {
        val builder = AlertDialog.Builder(this)

        val alertDialogTitle = View.inflate(this, R.layout.dialog_title, null)

        val textViewAlertDialogTitle = alertDialogTitle.findViewById<TextView>(R.id.tvTitle)
        textViewAlertDialogTitle.setText(R.string.str_select_transaction_type)

        builder.setCustomTitle(alertDialogTitle)

        val alertDialog = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = alertDialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        this.selectTransactionTypeReceiptPaymentDialogAdapter =
            LedgerReceiptPaymentDialogAdapter(
                this,
                this.selectTransactionTypeReceiptModels,
                object : OnLedgerReceiptPaymentItemClickListener {
                    // Picking a type refetches the cash/bank ledgers for it; that request also
                    // preselects the first ledger returned.
                    override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                        dialogSelectTransactionType.dismiss()

                        etSelectTransactionType.setText(paymentModel.ledgerName)

                        this@UpdateCreatedReceiptPaymentActivity.callSelectLedgerForCashBankType()
                    }
                })
        alertDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            this.selectTransactionTypeReceiptPaymentDialogAdapter

        builder.setView(alertDialog)

        // The field must be set before show, since the item listener above dismisses it.
        dialogSelectTransactionType = builder.create()
        dialogSelectTransactionType.show()
    }

    /**
     * Appends one model per returned name with an empty id; failures are silent and the list stays
     * empty, so the next tap tries again.
     */
    private fun callSelectTransactionType() {
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getTransactionTypes"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")

                        val transactionTypes = jsonObject.getJSONArray("transactionTypes")

                        for (i in 0 until transactionTypes.length()) {
                            val jsonObjectI = transactionTypes.getJSONObject(i)

                            val name = JsonHelper.getString(jsonObjectI, "name")
                            this@UpdateCreatedReceiptPaymentActivity.selectTransactionTypeReceiptModels.add(
                                LedgerReceiptPaymentModel("", name)
                            )
                        }

                        // The dialog opens only after a parsed response, so a parse error leaves
                        // no dialog open.
                        this@UpdateCreatedReceiptPaymentActivity.openDialogSelectTransactionType()

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

            })
    }

    /**
     * While the list is empty a tap only fetches and auto-picks the first ledger without a dialog;
     * once filled, a tap opens the chooser.
     */
    private fun onClickSelectLedgerForCashBank() {
        if (this.selectLedgerForCashBankTypeReceiptModels.isEmpty())
            this.callSelectLedgerForCashBankType()
        else
            openDialogSelectLedgerForCashBankType()
    }

    /**
     * Builds the ledger chooser over the list last loaded by callSelectLedgerForCashBankType.
     */
    private fun openDialogSelectLedgerForCashBankType() {
        val builder = AlertDialog.Builder(this)

        val alertDialogTitle = View.inflate(this, R.layout.dialog_title, null)

        val textViewAlertDialogTitle = alertDialogTitle.findViewById<TextView>(R.id.tvTitle)
        textViewAlertDialogTitle.setText(R.string.str_select_ledger)

        builder.setCustomTitle(alertDialogTitle)

        val alertDialog = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = alertDialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        this.selectLedgerForCashBankTypeReceiptPaymentDialogAdapter =
            LedgerReceiptPaymentDialogAdapter(
                this,
                this.selectLedgerForCashBankTypeReceiptModels,
                object : OnLedgerReceiptPaymentItemClickListener {
                    // Copies the picked model's guid, id, parent and parentGroup into the four
                    // cash/bank fields used by onClickReceipt.
                    override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                        dialogSelectLedgerForCashBankType.dismiss()

                        etSelectLedgerForCashBank.setText(paymentModel.ledgerName)

                        selectLedgerForCashBankGuid = paymentModel.guid
                        selectLedgerForCashBankType = paymentModel.id
                        selectLedgerForCashBankParent = paymentModel.parent
                        selectLedgerForCashBankGroupParent = paymentModel.parentGroup

                        // Bank details are hidden when the transaction type reads "e-Fund
                        // Transfer" or "Cash" ignoring case, and shown for any other text,
                        // including empty.
                        if (etSelectTransactionType.text.toString()
                                .toLowerCase(Locale.getDefault()) == "e-Fund Transfer".toLowerCase(
                                Locale.getDefault()
                            )
                            || etSelectTransactionType.text.toString()
                                .toLowerCase(Locale.getDefault()) == "Cash".toLowerCase(
                                Locale.getDefault()
                            )
                        ) {
                            llBankDetails.visibility = View.GONE
                        } else {
                            llBankDetails.visibility = View.VISIBLE
                        }
                    }
                })
        alertDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            this.selectLedgerForCashBankTypeReceiptPaymentDialogAdapter

        builder.setView(alertDialog)

        dialogSelectLedgerForCashBankType = builder.create()
        dialogSelectLedgerForCashBankType.show()
    }

    /**
     * Loads the cash and bank ledgers allowed for the current transaction type text and selects
     * the first one.
     */
    private fun callSelectLedgerForCashBankType() {
        // Cleared before the request, so even a failed request leaves an empty list and the next
        // tap retries.
        this.selectLedgerForCashBankTypeReceiptModels.clear()

        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("transactionType", etSelectTransactionType.text.toString())

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListForCashAndBank"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")

                        val ledgerDetails = jsonObject.getJSONArray("ledgerDetails")

                        // Each row becomes a model built from masterReservedName, ledgerName,
                        // parent, parentgroup and guid.
                        for (i in 0 until ledgerDetails.length()) {
                            val masterReservedName = JsonHelper.getString(
                                ledgerDetails.getJSONObject(i),
                                "masterReservedName"
                            )
                            val ledgerName =
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName")
                            val parent =
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "parent")
                            val parentGroup =
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "parentgroup")
                            val guid = JsonHelper.getString(ledgerDetails.getJSONObject(i), "guid")
                            this@UpdateCreatedReceiptPaymentActivity.selectLedgerForCashBankTypeReceiptModels.add(
                                LedgerReceiptPaymentModel(
                                    masterReservedName,
                                    ledgerName,
                                    parent,
                                    parentGroup,
                                    guid
                                )
                            )
                        }

                        // With an empty result nothing is selected and the earlier ledger values
                        // stay in place.
                        if (this@UpdateCreatedReceiptPaymentActivity.selectLedgerForCashBankTypeReceiptModels.size > 0) {
                            etSelectLedgerForCashBank.setText(
                                this@UpdateCreatedReceiptPaymentActivity.selectLedgerForCashBankTypeReceiptModels[0].ledgerName
                            )

                            selectLedgerForCashBankGuid =
                                selectLedgerForCashBankTypeReceiptModels[0].guid
                            selectLedgerForCashBankType =
                                selectLedgerForCashBankTypeReceiptModels[0].id
                            selectLedgerForCashBankParent =
                                selectLedgerForCashBankTypeReceiptModels[0].parent
                            selectLedgerForCashBankGroupParent =
                                selectLedgerForCashBankTypeReceiptModels[0].parentGroup

                            // Same visibility rule as the dialog pick.
                            if (etSelectTransactionType.text.toString()
                                    .toLowerCase(Locale.getDefault()) == "e-Fund Transfer".toLowerCase(
                                    Locale.getDefault()
                                )
                                || etSelectTransactionType.text.toString()
                                    .toLowerCase(Locale.getDefault()) == "Cash".toLowerCase(
                                    Locale.getDefault()
                                )
                            ) {
                                llBankDetails.visibility = View.GONE
                            } else {
                                llBankDetails.visibility = View.VISIBLE
                            }
                        }

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

            })
    }

    /**
     * Loads all ledgers as party choices, filling the model list used by the suggestion listener
     * and a new name list for the adapter.
     */
    private fun callPartyNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")

                        val ledgerDetails = jsonObject.getJSONArray("ledgerDetails")

                        // A new list is made and given to a new adapter below, so the adapter set
                        // in onCreate stops receiving names.
                        this@UpdateCreatedReceiptPaymentActivity.ledgerVoucherNames = arrayListOf()

                        for (i in 0 until ledgerDetails.length()) {
                            val ledgerId =
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerId")
                            val ledgerName =
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName")
                            val masterReservedName = JsonHelper.getString(
                                ledgerDetails.getJSONObject(i),
                                "masterReservedName"
                            )
                            // Only id, name and masterReservedName are filled; the other model
                            // values are passed as empty strings.
                            this@UpdateCreatedReceiptPaymentActivity.partyReceiptModels.add(
                                LedgerReceiptPaymentModel(
                                    ledgerId,
                                    ledgerName,
                                    "",
                                    "",
                                    "",
                                    masterReservedName
                                )
                            )
                            this@UpdateCreatedReceiptPaymentActivity.ledgerVoucherNames.add(
                                JsonHelper.getString(
                                    ledgerDetails.getJSONObject(i),
                                    "ledgerName"
                                )
                            )
                        }

                        // A new adapter is set because the name list was replaced rather than
                        // changed in place.
                        this@UpdateCreatedReceiptPaymentActivity.ledgerVoucherAdapter =
                            AutoCompleteTextViewAdapter(
                                this@UpdateCreatedReceiptPaymentActivity,
                                this@UpdateCreatedReceiptPaymentActivity.ledgerVoucherNames
                            )
                        actPartyName.setAdapter(this@UpdateCreatedReceiptPaymentActivity.ledgerVoucherAdapter)

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

            })
    }

    /**
     * Opens the type dialog from a cached list or fetches the types first; the party listener
     * empties the list before calling this, so it fetches.
     */
    private fun onClickAddVoucher() {
        if (this.selectModels.isNotEmpty()) {
            this.openDialogAddVoucher()
        } else {
            this.callGetLedgerVoucherType()
        }
    }

    /**
     * Lists the cached voucher types as plain items and, for one of six known names, fetches the
     * matching voucher types; any other item does nothing.
     */
    private fun openDialogAddVoucher() {

        val builder = AlertDialog.Builder(this)

        val alertDialogTitle = View.inflate(this, R.layout.dialog_title, null)

        val textViewAlertDialogTitle = alertDialogTitle.findViewById<TextView>(R.id.tvTitle)
        textViewAlertDialogTitle.setText(R.string.str_select_voucher_type)

        builder.setCustomTitle(alertDialogTitle)

        // Each branch compares ignoring case and passes the fixed spelling, so "sales" becomes
        // "Sales".
        builder.setItems(
            selectModels
        ) { di, i ->
            if (this.selectModels[i].toLowerCase() == "Sales".toLowerCase()) {
                this.onCallGetVoucherTypes("Sales")
            } else if (this.selectModels[i].toLowerCase() == "Purchase".toLowerCase()) {
                this.onCallGetVoucherTypes("Purchase")
            } else if (this.selectModels[i].toLowerCase() == "Sales Order".toLowerCase()) {
                this.onCallGetVoucherTypes("Sales Order")
            } else if (this.selectModels[i].toLowerCase() == "Purchase Order".toLowerCase()) {
                this.onCallGetVoucherTypes("Purchase Order")
            } else if (this.selectModels[i].toLowerCase() == "Receipt".toLowerCase()) {
                this.onCallGetVoucherTypes("Receipt")
            } else if (this.selectModels[i].toLowerCase() == "Payment".toLowerCase()) {
                this.onCallGetVoucherTypes("Payment")
            }
        }

        dialogSelect = builder.create()
        dialogSelect.show()
    }

    /**
     * Checks that the chosen party supports this voucher's type; if it does the type list is
     * fetched, otherwise the party is cleared.
     */
    private fun callGetLedgerVoucherType() {
        // A one-item placeholder marks the list as not empty while the request runs; a failed
        // request leaves this single blank entry in place.
        this.selectModels = arrayOf("")

        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("masterReservedName", this.partyNameMasterReservedName)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getLedgerVoucherType"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")

                        val ledgerVoucherTypes = jsonObject.getJSONArray("ledgerVoucherTypes")

                        // The array is sized to the response and each slot is filled with that
                        // row's voucherType.
                        selectModels = Array(ledgerVoucherTypes.length()) { "" }
                        for (i in 0 until ledgerVoucherTypes.length()) {
                            selectModels[i] = JsonHelper.getString(
                                ledgerVoucherTypes.getJSONObject(i),
                                "voucherType"
                            )
                        }

                        // The match is exact and case-sensitive, so a party is kept only if the
                        // server lists this voucher's type spelled the same way.
                        if (selectModels.contains(this@UpdateCreatedReceiptPaymentActivity.voucherType)) {
                            this@UpdateCreatedReceiptPaymentActivity.onCallGetVoucherTypes(this@UpdateCreatedReceiptPaymentActivity.voucherType)
                        } else {
                            // Clears the party values and field text and empties the type list, so
                            // the next party pick fetches again.
                            this@UpdateCreatedReceiptPaymentActivity.partyId = ""
                            this@UpdateCreatedReceiptPaymentActivity.partyName = ""
                            this@UpdateCreatedReceiptPaymentActivity.partyNameMasterReservedName =
                                ""
                            this@UpdateCreatedReceiptPaymentActivity.actPartyName.setText("")
                            this@UpdateCreatedReceiptPaymentActivity.selectModels = emptyArray()
                            ToastHelper.displayDialog(
                                this@UpdateCreatedReceiptPaymentActivity,
                                "Please select appropriate party."
                            )
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

            })
    }

    /**
     * Fetches the voucher types and a voucher number for one base type, then opens the chooser.
     */
    private fun onCallGetVoucherTypes(type: String) {
        // Cleared first so the chooser lists only the types from this request.
        this.voucherTypesModels.clear()

        val jsonObject = JsonObject()

        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        // The base type is sent both as search term and as voucher type.
        jsonObject.addProperty("searchTerm", type)
        jsonObject.addProperty("voucherType", type)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVoucherTypes"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")

                        // Read from the response and handed to openVoucherTypesDialog together
                        // with the type.
                        val voucherNumber = JsonHelper.getString(jsonObject, "voucherNumber")

                        val voucherTypes = jsonObject.getJSONArray("voucherTypes")

                        for (i in 0 until voucherTypes.length()) {
                            val jsonObjectI = voucherTypes.getJSONObject(i)
                            this@UpdateCreatedReceiptPaymentActivity.voucherTypesModels.add(
                                LedgerVoucherModel(
                                    JsonHelper.getString(jsonObjectI, "parent"),
                                    JsonHelper.getString(jsonObjectI, "voucherTypeName")
                                )
                            )
                        }
                        // Opens only after a parsed response; a failed request shows nothing.
                        this@UpdateCreatedReceiptPaymentActivity.openVoucherTypesDialog(
                            type,
                            voucherNumber
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

            })
    }

    /**
     * Shows the fetched voucher types in a list the user must pick from; the pick sets parentType
     * and refreshes the outstanding balance and party details.
     */
    private fun openVoucherTypesDialog(type: String, number: String) {
        val builder = AlertDialog.Builder(this)

        val alertDialogTitle = View.inflate(this, R.layout.dialog_title, null)

        val textViewAlertDialogTitle = alertDialogTitle.findViewById<TextView>(R.id.tvTitle)
        textViewAlertDialogTitle.setText(R.string.str_select_voucher_type)

        builder.setCustomTitle(alertDialogTitle)
        // Cannot be dismissed by back or an outside tap, so the flow ends only with a pick.
        builder.setCancelable(false)

        val alertDialog = View.inflate(this, R.layout.dialog_list_without_search, null)

        val recyclerView = alertDialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        this.voucherTypesDialogAdapter = LedgerVoucherDialogAdapter(
            this,
            this.voucherTypesModels,
            object : OnLedgerVoucherItemClickListener {
                // parentType takes the model's id; the two requests then run at once, and neither
                // waits for the other.
                override fun onItemClick(model: LedgerVoucherModel) {
                    dialogSelectVoucher.dismiss()
                    this@UpdateCreatedReceiptPaymentActivity.parentType = model.id

                    this@UpdateCreatedReceiptPaymentActivity.callGetOutstandingVoucher()
                    this@UpdateCreatedReceiptPaymentActivity.callGetLedgerDetails()
                }
            })
        alertDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            this.voucherTypesDialogAdapter

        builder.setView(alertDialog)

        dialogSelectVoucher = builder.create()
        dialogSelectVoucher.show()
    }

    /**
     * Opens the picker on the stored year, month and day, which the load or the last pick keep in
     * step with calenderDate.
     */
    private fun onClickSelectDate() {
        DatePickerDialog(
            this,
            this.pickerListener,
            this.year,
            this.month,
            this.day
        ).show()
    }

    /**
     * Same as onClickSelectDate but for the cheque date.
     */
    private fun onClickSelectChequeDate() {
        DatePickerDialog(
            this,
            this.chequePickerListener,
            this.chequeYear,
            this.chequeMonth,
            this.chequeDay
        ).show()
    }

    /**
     * Requests the voucher PDF only when both storage permissions are granted; otherwise nothing
     * is sent here and onRequestPermissionsResult calls this again after approval.
     */
    private fun shareReport() {
        val permissionHelper = PermissionHelper.getInstance(this)

        val permission = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // The request body carries the paid flag as "1" or "0", the currency name and the ids.
        if (permissionHelper.checkPermissions(permission)) {
            val jsonObject = JsonObject()

            jsonObject.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            jsonObject.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("voucher_id", this.voucherId)

            // The response is handled by a separate callback object that receives this activity.
            val apiCallingInterface = UpdateCreatedReceiptPaymentShareReportCallback(this)

            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetailsForPaymentOrReceiptsFromSync"),
                jsonObject,
                apiCallingInterface
            )
        }
    }

    /**
     * Public so code outside this class can show the options for a downloaded PDF path; the item
     * index picks the action, so the string array order must match these branches.
     */
    fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(
            resources.getStringArray(R.array.group_of_sharepdf)
        ) { di: DialogInterface?, i: Int ->
            when (i) {
                // Index 0 opens the PDF viewer, passing the file path under the "ledgers" extra.
                0 -> {
                    val intent =
                        Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }
                // Index 1 sends the file through a FileProvider content URI, so the path must lie
                // inside a directory the provider exposes.
                1 -> {
                    val intent2 = Intent(Intent.ACTION_SEND)
                    intent2.putExtra(
                        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this,
                            resources.getString(R.string.file_provider_authority),
                            File(filePath)
                        )
                    )

                    intent2.type = "application/pdf"
                    // Assigning flags replaces any earlier ones, and the persistable grant is then
                    // added to the read grant.
                    intent2.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent2.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(intent2)
                }
                // Index 2 prints the file, using the text after the last "/" as the job name.
                2 -> {
                    // For "docs/voucher.pdf" lastIndexOf gives 4, so the job name is
                    // "voucher.pdf"; a path without "/" gives -1 + 1 = 0 and the whole path.
                    val firstIndex = filePath.lastIndexOf("/") + 1
                    val lastIndex = filePath.length
                    val jobName = filePath.substring(firstIndex, lastIndex)

                    val pManager =
                        getSystemService(PRINT_SERVICE) as PrintManager
                    try {
                        val pda =
                            MyPdfAdpater(this, filePath)
                        pManager.print(
                            jobName,
                            pda,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Index 3 only closes the dialog.
                3 -> di?.dismiss()
            }
        }

        // Kept in a field so the dialog stays referenced by the activity.
        this.dialog = builder.create()
        if (dialog != null)
            dialog!!.show()
    }

    /**
     * Hands the result to PermissionHelper; on approval the share starts again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        PermissionHelper.getInstance(this)
            .onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
                object : PermissionHelper.OnPermissionHelper {
                    // Runs shareReport again, which now passes the permission check and sends the
                    // request.
                    override fun permissionApprove() {
                        this@UpdateCreatedReceiptPaymentActivity.shareReport()
                    }
                })
    }

    /**
     * Back presses and the success path of onClickReceipt both close the screen through
     * Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
