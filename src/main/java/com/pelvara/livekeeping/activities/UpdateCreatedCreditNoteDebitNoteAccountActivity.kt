/*
 * Edits an existing credit or debit note that carries only ledger rows, identified by the
 * "voucherId" extra, and can export it as a PDF. onCreate wires the form and calls
 * callVoucherDetails. That call fills the party, dates, reason, narration and extra ledger rows,
 * recomputes the net amount and then, when the note is editable, loads party names for the
 * autocomplete. Extra rows are added through two dialogs: a ledger group, then a ledger in that
 * group. onClickOrder rebuilds the whole voucher, with one party entry that balances the rows, and
 * posts it to the credit or debit note endpoint chosen by voucherReservedName. Sharing posts a PDF
 * request whose reply goes through AccountShareReportCallback and
 * AccountShareReportConversionCallback back to showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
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
import com.pelvara.livekeeping.interfaces.OnLedgerCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteMoreModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.pdf.Html2Pdf

/**
 * Ends the Html2Pdf conversion started by AccountShareReportCallback. Both outcomes hide the
 * loading indicator that callback showed. Success opens the owning activity's PDF option dialog
 * for the written file, and failure only shows the save-error message.
 */
class AccountShareReportConversionCallback (private val callback: AccountShareReportCallback,private val filePath: String) : Html2Pdf.OnCompleteConversion {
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
 * Ids and hidden voucher values such as partyId, voucherType, parentType and reasonReturn live in
 * fields, while the views hold only what the user sees. Most fields are set by callVoucherDetails
 * and sent back unchanged by onClickOrder, so a save repeats the loaded values for anything the
 * user did not touch.
 */
class UpdateCreatedCreditNoteDebitNoteAccountActivity : AppCompatActivity() {
    private var voucherId: String? = ""
    private var voucherReservedName: String? = ""
    private var status: String = ""
    /**
     * Extra ledger rows, shared by reference with ledgerCreditNoteDebitNoteMoreAdapter.
     * loadTotalAmount, checkValidation and onClickOrder read each row's amount and debitCredit
     * from here, so the list is cleared and appended to in place, never replaced.
     */
    private var ledgerCreditNoteDebitNoteMoreModels = ArrayList<LedgerCreditNoteDebitNoteMoreModel>()
    private lateinit var ledgerCreditNoteDebitNoteMoreAdapter: LedgerCreditNoteDebitNoteMoreAdapter


    /**
     * Any text change in the party field clears partyId and partyName. A party therefore counts
     * only when it is picked from the suggestions, and checkValidation rejects a typed name that
     * was not picked. Code that sets the field's text itself must detach this watcher first, as
     * callVoucherDetails does.
     */
    private val autoPartyTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            partyId = ""
            partyName = ""
        }

        override fun afterTextChanged(s: Editable) {

        }
    }
    /**
     * Starts true and is recomputed each time voucher or party details arrive, from the GST
     * numbers and, failing a match, the states.
     */
    private var isGujaratGSTNumber = true

    /**
     * Loaded from the voucher. It sets the Debit/Credit side of loaded rows, is sent as
     * vouchersType when groups are fetched, and is sent back unchanged on save.
     */
    private var parentType = ""
    /**
     * Compared with "Credit Note" and "Debit Note" when signing row amounts and the party amount;
     * any other value takes the non-credit-note branches.
     */
    private var voucherType: String? = ""
    /**
     * The party's ledger GUID from the voucher, or the id of a picked ledger; it is sent as both
     * partyGuid and partyLedgerGuid.
     */
    private var partyId: String? = ""
    private var partyName: String = ""
    private var partyNameGroup: String? = ""
    private var partyNameGroupParent: String? = ""
    private var partyNameGST: String? = ""
    private var partyNameAddress: String? = ""
    /**
     * Every ledger returned by callPartyNames, in the same order as partyOrderNames. The
     * autocomplete shows names only, so a pick is mapped back to an entry here by exact name.
     */
    private var partyCreditNoteDebitNoteModels = ArrayList<LedgerCreditNoteDebitNoteModel>()


    private lateinit var partyOrderAdapter: AutoCompleteTextViewAdapter
    private var partyOrderNames = ArrayList<String>()

    /**
     * Name of the group picked in the first ledger dialog; callLedgerGroupByParent sends it as
     * "parent".
     */
    private var ledgerParent = ""

    /**
     * Fetched on the first tap and kept for the life of the activity; once it is non-empty, later
     * taps open the dialog without a request.
     */
    private var ledgerCreditNoteDebitNoteGroupModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var ledgerCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    private lateinit var dialogLedgerGroup: AlertDialog

    /**
     * Cleared on every group pick, so it only ever holds the ledgers of the latest group.
     */
    private var ledgerCreditNoteDebitNoteGroupByParentModels =
        ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var ledgerCreditNoteDebitNoteGroupByParentDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    private lateinit var dialogLedgerGroupByParent: AlertDialog

    /**
     * Keeps the reason exactly as the server gave it, including the "#4; " text the field hides,
     * and is sent back as it is.
     */
    private var reasonReturn = ""
    private var returnReasonCreditNoteDebitNoteGroupModels =
        ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var returnReasonCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    private lateinit var dialogReturnReason: AlertDialog

    /**
     * Signed sum of the extra rows, set by loadTotalAmount; onClickOrder uses it as the party
     * entry's amount.
     */
    private var totalAmount = 0.0

    /**
     * The PDF option dialog most recently built by showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * Case-insensitive comparison with COMPLETED. With no "status" extra, status stays empty and
     * the screen is editable.
     */
    private fun isCanEdited(): Boolean {
        return status.toLowerCase(Locale.getDefault()) !=
                "COMPLETED".toLowerCase(Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_credit_note_debit_note_account)

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_update_note)
        // The presence of the extra alone disables the text fields and hides update and
        // add-ledger. The date, reason and update taps also check isCanEdited against the extra's
        // value.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            findViewById<EditText>(R.id.etNarrationComment)?.isEnabled = false
            findViewById<EditText>(R.id.etVoucherNumber)?.isEnabled = false
            findViewById<EditText>(R.id.etReturnNumber)?.isEnabled = false
            findViewById<AutoCompleteTextView>(R.id.actPartyName)?.isEnabled = false
            findViewById<Button>(R.id.btnUpdateNote)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvAddMoreLedgers)?.visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.llLeft)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.llRight)?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivRight)?.setImageResource(R.drawable.ic_action_share)
        findViewById<LinearLayout>(R.id.llRight)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                shareReport()
            }
        })
        // The !! throws if the extra is missing, so every caller must pass voucherId.
        voucherId = intent.getStringExtra("voucherId")!!
        if (intent.hasExtra("voucherNumber")) {
            findViewById<EditText>(R.id.etVoucherNumber)?.setText(intent.getStringExtra("voucherNumber"))
        }
        // Until the user picks a date, the picker opens at today, even when etDate shows the
        // loaded voucher date.
        calenderDate = Calendar.getInstance()

        // Calendar months are zero-based (January is 0); DatePickerDialog takes and returns them
        // the same way.
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)
        findViewById<EditText>(R.id.etDate)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    onClickDate()
                }
            }
        })

        // The transfer picker is seeded from calenderDate. Both calendars were just created, so
        // both give today.
        calenderTransferDate = Calendar.getInstance()

        transferYear = calenderDate.get(Calendar.YEAR)
        transferMonth = calenderDate.get(Calendar.MONTH)
        transferDay = calenderDate.get(Calendar.DAY_OF_MONTH)
        findViewById<EditText>(R.id.etTransferDate)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    onClickTransferDate()
                }
            }
        })
        findViewById<TextView>(R.id.tvAddMoreLedgers)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    onClickLedgerGroup()
                }
            }
        })
        findViewById<EditText>(R.id.etSelectReasonForReturnName)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    onClickReturnReason()
                }
            }
        })
        findViewById<Button>(R.id.btnUpdateNote)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    // Runs only when editable. A false result has already shown its message
                    // dialog.
                    if (checkValidation()) {
                        onClickOrder()
                    }
                }
            }
        })
        // The adapter mode is 1 when isCanEdited and 0 otherwise, and it is fixed at creation.
        // That is why status must be read above, before this line.
        ledgerCreditNoteDebitNoteMoreAdapter = LedgerCreditNoteDebitNoteMoreAdapter(
            this@UpdateCreatedCreditNoteDebitNoteAccountActivity,
            ledgerCreditNoteDebitNoteMoreModels,
            if (isCanEdited()) 1 else 0
        )
        findViewById<RecyclerView>(R.id.recyclerViewLedgers)!!.isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerViewLedgers)!!.layoutManager =
            LinearLayoutManager(this@UpdateCreatedCreditNoteDebitNoteAccountActivity)
        findViewById<RecyclerView>(R.id.recyclerViewLedgers)!!.adapter =
            ledgerCreditNoteDebitNoteMoreAdapter
        // Starts the load chain: voucher details, then loadTotalAmount, then party names when
        // editable. The reply arrives later, and loadTotalAmount then overwrites the zero amount
        // set just below.
        callVoucherDetails()

        findViewById<TextView>(R.id.tvNetAmountValue)?.text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))

        // Starts over an empty list. callPartyNames replaces both the list and this adapter once
        // the names arrive.
        partyOrderAdapter = AutoCompleteTextViewAdapter(this, partyOrderNames)
        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.setAdapter(partyOrderAdapter)
        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The view replaces its text before this runs, so the watcher has already
                    // cleared the party. These lines set it again from the first ledger whose name
                    // matches exactly, then fetch the rest of its details.
                    var selectedName = partyOrderAdapter.getSelectedModel(position)
                    for (index in 0 until partyCreditNoteDebitNoteModels.size) {
                        if (partyCreditNoteDebitNoteModels[index].ledgerName == selectedName) {
                            partyId = partyCreditNoteDebitNoteModels[index].id
                            partyName = partyCreditNoteDebitNoteModels[index].ledgerName
                            callGetLedgerDetails()
                            break
                        }
                    }
                }
            }
        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.addTextChangedListener(
            autoPartyTextWatcher
        )
        // The hint only changes wording with focus; it does not affect the party fields.
        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {

                    if (hasFocus) {
                        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.hint =
                            "Start Typing " + resources.getString(R.string.str_party_name)
                        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.requestFocus()
                    } else {
                        findViewById<AutoCompleteTextView>(R.id.actPartyName)?.hint =
                            resources.getString(R.string.str_party_name)
                    }
                }
            }
    }

    /**
     * Loads the voucher named by voucherId. Only the narration block has a catch, so a reply
     * without data.voucherdetails or ledgerEntries, or a ledger amount that does not parse as a
     * number, throws out of onSuccess before the total or the party names load.
     */
    private fun callVoucherDetails() {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("voucher_id", voucherId)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val responseJsonObject = JSONObject(response).getJSONObject("data")
                    val voucherDetails = responseJsonObject.getJSONObject("voucherdetails")
                    partyId = JsonHelper.getString(voucherDetails, "partyLedgerGuid")
                    partyName = JsonHelper.getString(voucherDetails, "partyLedgerName")
                    // Detaching the watcher keeps setText from clearing the partyId and partyName
                    // that were just loaded.
                    findViewById<AutoCompleteTextView>(R.id.actPartyName)?.removeTextChangedListener(
                        autoPartyTextWatcher
                    )
                    findViewById<AutoCompleteTextView>(R.id.actPartyName)?.setText(partyName)
                    findViewById<AutoCompleteTextView>(R.id.actPartyName)?.addTextChangedListener(
                        autoPartyTextWatcher
                    )
                    findViewById<EditText>(R.id.etDate)
                        ?.setText(JsonHelper.getString(voucherDetails, "voucherDate"))
                    // Read before the ledger loop below, which uses it to set each row's side.
                    parentType = JsonHelper.getString(voucherDetails, "parentType")
                    findViewById<EditText>(R.id.etVoucherNumber)
                        ?.setText(JsonHelper.getString(voucherDetails, "voucherNumber"))
                    voucherType = JsonHelper.getString(voucherDetails, "voucherType")
                    partyNameGroup = JsonHelper.getString(voucherDetails, "ledgerGroup")
                    partyNameGroupParent =
                        JsonHelper.getString(voucherDetails, "ledgerGroupParent")
                    partyNameGST = JsonHelper.getString(voucherDetails, "conSigneegstin")
                    partyNameAddress = JsonHelper.getString(voucherDetails, "basicBuyerAddress")
                    partyNameAddress = JsonHelper.getString(voucherDetails, "basicSenderAddress")

                    findViewById<EditText>(R.id.etTransferDate)?.setText(
                        JsonHelper.getString(
                            voucherDetails,
                            "vatPartyTransferReturnDate"
                        )
                    )
                    findViewById<EditText>(R.id.etReturnNumber)?.setText(
                        JsonHelper.getString(
                            voucherDetails,
                            "vatPartyTransferReturnNumber"
                        )
                    )
                    // The raw value is kept for saving; the field shows it with "#4; " removed.
                    reasonReturn = JsonHelper.getString(voucherDetails, "gstNatureOfReturn")
                    findViewById<EditText>(R.id.etSelectReasonForReturnName)?.setText(
                        JsonHelper.getString(
                            voucherDetails,
                            "gstNatureOfReturn"
                        ).replace("#4; ", "")
                    )
                    // For a screen opened with "status", the title becomes the voucher's parent
                    // type instead of the update title.
                    if (intent.hasExtra("status")) {
                        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = parentType
                    }

                    // An empty or "-" client GST gives false. Otherwise the result is true when
                    // the company GST number starts with the client's first two characters: client
                    // "AB123" with company "AB999" gives true, and with company "CD999" gives
                    // false. A false result then becomes true if clientState equals the company
                    // state, ignoring case.
                    var gst = JsonHelper.getString(voucherDetails, "clientGSTNo")
                    if (gst.isNotEmpty()) {
                        if (gst.trim() == "-") {
                            isGujaratGSTNumber = false
                        } else {
                            isGujaratGSTNumber = LoginHelper.getInstance().getUserData()
                                .companyGSTNumber.startsWith(gst.substring(0, 2))
                        }
                    } else {
                        isGujaratGSTNumber = false
                    }
                    if (!isGujaratGSTNumber) {
                        val clientState = JsonHelper.getString(voucherDetails, "clientState")
                        if ((clientState.toLowerCase(Locale.getDefault()) == LoginHelper.getInstance()
                                .getUserData().companyState.toLowerCase(Locale.getDefault()))
                        ) {
                            isGujaratGSTNumber = true
                        }
                    }
                    // onClickOrder sends a request only when this is exactly "Credit Note" or
                    // "Debit Note".
                    voucherReservedName = JsonHelper.getString(voucherDetails, "voucherReservedName")
                    try {
                        // The user's comment follows the "-----" separator in the stored narration
                        var narration = JsonHelper.getString(voucherDetails, "narration").split("-----", limit = 2)
                        // Without the separator, the comment field keeps its current text.
                        if (narration.size > 1)
                            findViewById<EditText>(R.id.etNarrationComment)?.setText(
                                narration[1].trim()
                            )
                    } catch (ex: Exception) {
                        // If splitting fails, the whole stored narration is shown instead.
                        findViewById<EditText>(R.id.etNarrationComment)?.setText(
                            JsonHelper.getString(voucherDetails, "narration")
                        )
                        LogHelper.e(ex.message)
                    }
                    // Only entries flagged isMoreLedgerField "1" become rows. The party entry,
                    // flagged "0", is skipped here and rebuilt from totalAmount on save.
                    val ledgerDetails = voucherDetails.getJSONArray("ledgerEntries")
                    ledgerCreditNoteDebitNoteMoreModels.clear()
                    for (index in 0 until ledgerDetails.length()) {
                        var ledgerJsonObject = ledgerDetails.getJSONObject(index)
                        if (JsonHelper.getString(ledgerJsonObject, "isMoreLedgerField") == "1") {
                            // The amount is kept unsigned, and the side passed as "Debit" is
                            // replaced below according to the sign. For example, in a Credit Note
                            // a stored -500 becomes "500" on the Credit side, and onClickOrder
                            // negates Credit rows again, sending -500.0.
                            var ledgerCreditNoteDebitNoteMoreModel =
                                LedgerCreditNoteDebitNoteMoreModel(
                                    JsonHelper.getString(ledgerJsonObject, "ledgerName"),
                                    JsonHelper.getString(ledgerJsonObject, "ledgerGroup"),
                                    JsonHelper.getString(ledgerJsonObject, "ledgerGroupParent"),
                                    "Debit",
                                    Utility.getAbsoluteValue(
                                        JsonHelper.getString(
                                            ledgerJsonObject,
                                            "amount"
                                        )
                                    ),
                                    JsonHelper.getString(
                                        ledgerJsonObject,
                                        "ledgerGuid"
                                    )
                                )
                            val ledgerAmount =
                                JsonHelper.getString(ledgerJsonObject, "amount").toDouble()
                            // For a "Credit Note" parent type, a negative amount means Credit. For
                            // any other parent type, a negative amount means Debit.
                            if (parentType.toLowerCase(Locale.getDefault()) ==
                                "Credit Note".toLowerCase(Locale.getDefault())
                            ) {
                                if (ledgerAmount < 0) {
                                    ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Credit"
                                } else {
                                    ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Debit"
                                }
                            } else {
                                if (ledgerAmount < 0) {
                                    ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Debit"
                                } else {
                                    ledgerCreditNoteDebitNoteMoreModel.debitCredit = "Credit"
                                }
                            }
                            ledgerCreditNoteDebitNoteMoreModels.add(
                                ledgerCreditNoteDebitNoteMoreModel
                            )
                            ledgerCreditNoteDebitNoteMoreAdapter.notifyDataSetChanged()

                        }

                    }
                    // Runs once after all rows are in, so the net amount matches the loaded rows.
                    loadTotalAmount()
                    // Party names are fetched only for editable vouchers, because a read-only
                    // screen disables the party field.
                    if (isCanEdited()) {
                        callPartyNames()
                    }
                }

                // A failed load still fetches party names, so an editable form can pick a party.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                    if (isCanEdited()) {
                        callPartyNames()
                    }
                }


            }
        )
    }

    /**
     * Checks in order and stops at the first failure, showing its message. The checks are: a
     * voucher number; a picked party (partyName is empty after any edit to the field); at least
     * one extra row; and an amount on every row that is neither empty nor a lone ".". onClickOrder
     * parses each row's amount as a number.
     */
    private fun checkValidation(): Boolean {

        if (findViewById<EditText>(R.id.etVoucherNumber)?.text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreatedCreditNoteDebitNoteAccountActivity,
                R.string.str_please_enter_voucher_number
            )
            return false
        }

        if (partyName.isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreatedCreditNoteDebitNoteAccountActivity,
                R.string.str_please_select_party_name
            )
            return false
        }
        if (ledgerCreditNoteDebitNoteMoreModels.size == 0) {
            ToastHelper.displayDialog(
                this@UpdateCreatedCreditNoteDebitNoteAccountActivity,
                R.string.str_please_add_more_ledgers
            )
            return false
        }
        if (ledgerCreditNoteDebitNoteMoreModels.size != 0) {
            var moreValueIsEmpty = false
            for (index in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
                if (ledgerCreditNoteDebitNoteMoreModels[index].amount.isEmpty() || ledgerCreditNoteDebitNoteMoreModels[index].amount == ".") {
                    moreValueIsEmpty = true
                    break
                }
            }
            if (moreValueIsEmpty) {
                ToastHelper.displayDialog(
                    this@UpdateCreatedCreditNoteDebitNoteAccountActivity,
                    R.string.str_add_amount_in_more_ledgers
                )
                return false
            }
        }
        return true
    }

    /**
     * Builds the full update body from the form and the field state, then posts it. The
     * ledgerEntries array holds every extra row, flagged "1", followed by one party entry, flagged
     * "0", whose amount balances them. Nothing is sent unless voucherReservedName is "Credit Note"
     * or "Debit Note".
     */
    private fun onClickOrder() {

        // The stored narration is "Id : <number>", five spaces, then "Created By : first last"
        // when a first name exists. If a comment was typed, five spaces, "-----" and five spaces
        // come before it. callVoucherDetails splits on "-----" to get the comment back.
        var narration = StringBuilder()
        narration.append(
            "Id : " +
                    findViewById<EditText>(R.id.etVoucherNumber)?.text.toString() + "     "
        )
        if (LoginHelper.getInstance()
                .getUserData().firstName.isNotEmpty()
        ) {
            narration.append(
                "Created By : " +
                        LoginHelper.getInstance()
                            .getUserData().firstName + " " +
                        LoginHelper.getInstance()
                            .getUserData().lastName
            )
        }

        val params = JsonObject()


        params.addProperty("voucher_id", voucherId)
        // An empty date is sent as two empty strings. Otherwise the shown "dd MMM yy" text goes
        // through DateHelper with that pattern and "yyyy-MM-dd", and the result is used for both
        // voucherDate and referenceDate.
        if (findViewById<EditText>(R.id.etDate)?.text.toString() == "") {
            params.addProperty("voucherDate", "")
            params.addProperty("referenceDate", "")
        } else {
            params.addProperty(
                "voucherDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.etDate)?.text.toString()
                )
            )

            params.addProperty(
                "referenceDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.etDate)?.text.toString()
                )
            )
        }
        params.addProperty("isInvoice", "Yes")
        params.addProperty("partyLedgerName", partyName)
        // Sent together with an empty StockItemEntries array below; this screen's vouchers carry
        // ledger rows only.
        params.addProperty("isAccountingInvoice", true)
        params.addProperty("transferComment", "")
        params.addProperty("reference", findViewById<EditText>(R.id.etVoucherNumber)?.text.toString())
        params.addProperty(
            "narration",
            narration.toString() + (if (findViewById<EditText>(R.id.etNarrationComment)?.text.toString().isEmpty()) "" else "     -----     " + findViewById<EditText>(
                R.id.etNarrationComment
            )?.text.toString())
        )

        if (findViewById<EditText>(R.id.etTransferDate)?.text.toString() == "") {
            params.addProperty("vatPartyTransferReturnDate", "")
        } else {
            params.addProperty(
                "vatPartyTransferReturnDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.etTransferDate)?.text.toString()
                )
            )
        }
        params.addProperty("voucherType", voucherType)
        params.addProperty("partyName", partyName)
        params.addProperty("isTransfer", "0")
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("partyGuid", partyId)
        params.addProperty(
            "vatPartyTransferReturnNumber",
            findViewById<EditText>(R.id.etReturnNumber)?.text.toString()
        )
        params.addProperty("partyLedgerGuid", partyId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        // Falls back to companyId when the user data has an empty company_id.
        params.addProperty(
            "company_id",
            if (LoginHelper.getInstance()
                    .getUserData().company_id.isEmpty()
            ) LoginHelper.getInstance()
                .getUserData().companyId else LoginHelper.getInstance()
                .getUserData().company_id
        )
        params.addProperty(
            "voucherNumber",
            findViewById<EditText>(R.id.etVoucherNumber)?.text.toString()
        )
        params.addProperty("gstNatureOfReturn", reasonReturn)
        params.addProperty("parentType", parentType)
        params.addProperty("conSigneegstin", partyNameGST)
        // Both address keys get the same stored value.
        params.addProperty("basicBuyerAddress", partyNameAddress)
        params.addProperty("basicSenderAddress", partyNameAddress)
        params.addProperty("partygstIn", partyNameGST)

        params.add("StockItemEntries", JsonArray())

        val ledgerEntries = JsonArray()
        // Each row's sign depends on the voucher type. In a Credit Note, Credit rows are negated;
        // otherwise Debit rows are negated. For example, in a Debit Note a Debit row of 200 is
        // sent as "-200.0". loadTotalAmount made totalAmount -200, so the party entry below gets
        // 200.0, and the two cancel.
        for (index in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
            val ledger = JsonObject()
            var amount = ledgerCreditNoteDebitNoteMoreModels[index].amount
            // An empty amount would be sent as it is, but checkValidation has already ruled it
            // out.
            if (amount.isNotEmpty()) {
                if (voucherType == "Credit Note") {
                    if (ledgerCreditNoteDebitNoteMoreModels[index].debitCredit.toLowerCase(Locale.getDefault()) ==
                        "Credit".toLowerCase(Locale.getDefault())
                    ) {
                        amount = (-amount.toDouble()).toString()
                    }
                } else {
                    if (ledgerCreditNoteDebitNoteMoreModels[index].debitCredit.toLowerCase(Locale.getDefault()) ==
                        "Debit".toLowerCase(Locale.getDefault())
                    ) {
                        amount = (-amount.toDouble()).toString()
                    }
                }

            }
            ledger.addProperty(
                "ledgerGuid",
                ledgerCreditNoteDebitNoteMoreModels[index].guid
            )
            ledger.addProperty(
                "ledgerName",
                ledgerCreditNoteDebitNoteMoreModels[index].name
            )
            ledger.addProperty("amount", amount)
            ledger.addProperty(
                "ledgerGroup",
                ledgerCreditNoteDebitNoteMoreModels[index].ledgerGroup
            )
            ledger.addProperty(
                "ledgerGroupParent",
                ledgerCreditNoteDebitNoteMoreModels[index].ledgerGroupParent
            )
            ledger.addProperty("isMoreLedgerField", "1")
            ledger.add("bankAllocationDetails", JsonArray())
            ledger.add("billAllocationdetails", JsonArray())
            ledgerEntries.add(ledger)
        }

        val ledger = JsonObject()
        ledger.addProperty("ledgerGuid", partyId)
        ledger.addProperty("ledgerName", partyName)
        // Credit Note example: one Credit row of 500 gives totalAmount 500. The row is sent as
        // -500.0 and this entry as 500.0, so the ledger amounts add up to zero.
        ledger.addProperty(
            "amount",
            if (voucherType == "Debit Note") (-totalAmount) else totalAmount
        )
        ledger.addProperty("ledgerGroup", partyNameGroup)
        ledger.addProperty("ledgerGroupParent", partyNameGroupParent)
        ledger.addProperty("isMoreLedgerField", "0")
        ledger.add("bankAllocationDetails", JsonArray())
        ledger.add("billAllocationdetails", JsonArray())
        ledgerEntries.add(ledger)

        params.add("ledgerEntries", ledgerEntries)

        // Logs the full request body before sending.
        LogHelper.e(params.toString())

        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                // On success the server's message is shown and the screen closes.
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }
        // The two checks are exclusive, so at most one request is sent. Any other value sends
        // nothing and shows nothing.
        if (voucherReservedName == "Credit Note") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateCreditNoteVoucherDetails"),
                params, apiCallingInterface
            )
        }
        if (voucherReservedName == "Debit Note") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateDebitNoteVoucherDetails"),
                params, apiCallingInterface
            )
        }

    }

    /**
     * This refreshes the party's address, GSTIN and groups after a new party is picked. A failure
     * clears the party, so it must be picked again.
     */
    private fun callGetLedgerDetails() {
        // Sends the id of the just-picked party; the reply replaces the stored address, GSTIN and
        // both group fields.
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("ledgerId", partyId)
        params.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgerDetails"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val responseJsonObject = JSONObject(response).getJSONObject("data")
                    val ledgerDetails = responseJsonObject.getJSONObject("ledgerDetails")
                    partyNameAddress = JsonHelper.getString(ledgerDetails, "address")
                    partyNameGST = JsonHelper.getString(ledgerDetails, "partyGSTIn")
                    partyNameGroupParent = JsonHelper.getString(ledgerDetails, "parentgroup")
                    partyNameGroup = JsonHelper.getString(ledgerDetails, "parent")

                    // Here an empty or "-" GSTIN sets true, which skips the state check below. Any
                    // other GSTIN uses the two-character prefix comparison against the company GST
                    // number.
                    if (partyNameGST!!.isNotEmpty()) {
                        if (partyNameGST!!.trim() == "-") {
                            isGujaratGSTNumber = true
                        } else {
                            isGujaratGSTNumber = LoginHelper.getInstance()
                                .getUserData().companyGSTNumber.startsWith(partyNameGST!!.substring(0, 2))

                        }
                    } else {
                        isGujaratGSTNumber = true
                    }
                    // A prefix mismatch still becomes true when the ledger's clientState equals
                    // the company state, ignoring case.
                    if (!isGujaratGSTNumber) {
                        var clientState = JsonHelper.getString(ledgerDetails, "clientState")
                        if ((clientState.toLowerCase(Locale.getDefault()) == LoginHelper.getInstance()
                                .getUserData().companyState.toLowerCase(Locale.getDefault()))
                        ) {
                            isGujaratGSTNumber = true
                        }
                    }
                }

                override fun onFailure(errorMessage: String) {
                    partyId = ""
                    partyName = ""
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )

    }

    /**
     * Fetches every ledger in one unpaged request and fills the name list and the id list in the
     * same order. A new adapter is needed because the one made in onCreate was built over the
     * earlier, empty list object.
     */
    private fun callPartyNames() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseJsonObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails = responseJsonObject.getJSONArray("ledgerDetails")
                        // A new list object, which is why the adapter is rebuilt below rather than
                        // notified.
                        partyOrderNames = ArrayList()
                        for (index in 0 until ledgerDetails.length()) {
                            val party = LedgerCreditNoteDebitNoteModel(
                                JsonHelper.getString(
                                    ledgerDetails.getJSONObject(index),
                                    "ledgerId"
                                ),
                                JsonHelper.getString(
                                    ledgerDetails.getJSONObject(index),
                                    "ledgerName"
                                )
                            )
                            partyCreditNoteDebitNoteModels.add(party)
                            partyOrderNames.add(
                                JsonHelper.getString(
                                    ledgerDetails.getJSONObject(
                                        index
                                    ), "ledgerName"
                                )
                            )
                        }
                        partyOrderAdapter = AutoCompleteTextViewAdapter(
                            this@UpdateCreatedCreditNoteDebitNoteAccountActivity,
                            partyOrderNames
                        )
                        findViewById<AutoCompleteTextView>(R.id.actPartyName)
                            ?.setAdapter(partyOrderAdapter)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failure is silent; the autocomplete keeps its previous suggestions.
                override fun onFailure(errorMessage: String) {

                }

            }
        )
    }
    /**
     * Both voucher types use the same rule: Debit rows subtract and all others add. Empty or "."
     * amounts are skipped, so the total can be shown while a row is half typed. For example,
     * Credit 500 and Debit 200 give 300.
     */
    fun loadTotalAmount() {

        totalAmount = 0.0
        for (index in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
            if (ledgerCreditNoteDebitNoteMoreModels[index].amount.isNotEmpty() &&
                ledgerCreditNoteDebitNoteMoreModels[index].amount != "."
            ) {
                if (voucherType == "Credit Note") {
                    if (ledgerCreditNoteDebitNoteMoreModels[index].debitCredit.toLowerCase(Locale.getDefault()) ==
                        "Debit".toLowerCase(Locale.getDefault())
                    ) {

                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels[index].amount.toDouble()

                    } else {
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels[index].amount.toDouble()

                    }
                } else {
                    if (ledgerCreditNoteDebitNoteMoreModels[index].debitCredit.toLowerCase(Locale.getDefault()) ==
                        "Debit".toLowerCase(Locale.getDefault())
                    ) {
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels[index].amount.toDouble()
                    } else {
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels[index].amount.toDouble()
                    }
                }
            }

        }
        findViewById<TextView>(R.id.tvNetAmountValue)?.text =
            Utility.getFormattedAmount(totalAmount)
    }

    /**
     * Groups are fetched once and cached. callLedgerGroup opens the dialog once the list is
     * non-empty. If the response is empty, no dialog opens and the next tap fetches again.
     */
    private fun onClickLedgerGroup() {
        if (ledgerCreditNoteDebitNoteGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Builds a new dialog on each call over the cached group list. A pick dismisses it, stores the
     * group name in ledgerParent and clears the by-parent cache, so the next step always requests
     * the ledgers of that group.
     */
    private fun openDialogLedgerGroup() {
        val builder = AlertDialog.Builder(this)
        val title = View.inflate(this, R.layout.dialog_title, null)
        title.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(title)


        var view = View.inflate(this, R.layout.dialog_list_without_search, null)
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        ledgerCreditNoteDebitNoteGroupDialogAdapter = LedgerCreditNoteDebitNoteDialogAdapter(
            this,
            ledgerCreditNoteDebitNoteGroupModels,
            object :
                OnLedgerCreditNoteDebitNoteItemClickListener {
                override fun onItemClick(ledgerCreditNoteDebitNoteModel: LedgerCreditNoteDebitNoteModel) {
                    dialogLedgerGroup.dismiss()
                    ledgerParent = ledgerCreditNoteDebitNoteModel.ledgerName

                    ledgerCreditNoteDebitNoteGroupByParentModels.clear()
                    onClickLedgerGroupByParent()
                }
            }
        )
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter =
            ledgerCreditNoteDebitNoteGroupDialogAdapter
        builder.setView(view)
        dialogLedgerGroup = builder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Sends parentType as vouchersType. Replies are appended, and since this runs only while the
     * cache is empty, a reply fills it from scratch.
     */
    private fun callLedgerGroup() {

        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("vouchersType", parentType)
        params.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/allLedgerGroups"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseJsonObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails =
                            responseJsonObject.getJSONArray("ledgerGroups")
                        for (index in 0 until ledgerDetails.length()) {
                            val party =
                                LedgerCreditNoteDebitNoteModel(
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(index),
                                        "ledgerId"
                                    ),
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(
                                            index
                                        ), "ledgerName"
                                    ),
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(index), "parentgroup"
                                    )
                                )
                            ledgerCreditNoteDebitNoteGroupModels.add(
                                party
                            )
                        }

                        // An empty reply opens nothing, leaving the cache empty so the next tap
                        // requests again.
                        if (ledgerCreditNoteDebitNoteGroupModels.isNotEmpty()) openDialogLedgerGroup()

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failure is silent; the cache stays empty and the next tap retries.
                override fun onFailure(errorMessage: String) {

                }
            }
        )
    }

    /**
     * After a group pick the cache has just been cleared, so this path always sends a request.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerCreditNoteDebitNoteGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }
    /**
     * A pick appends a new row on the Debit side with an empty amount, so checkValidation fails
     * until the user enters an amount. Picking the same ledger twice adds two rows.
     */
    private fun openDialogLedgerGroupByParent() {
        val builder = AlertDialog.Builder(this)
        val title = View.inflate(this, R.layout.dialog_title, null)
        title.findViewById<TextView>(R.id.tvTitle)
            .setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(title)
        var view = View.inflate(
            this,
            R.layout.dialog_list_without_search,
            null
        )
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        ledgerCreditNoteDebitNoteGroupByParentDialogAdapter =
            LedgerCreditNoteDebitNoteDialogAdapter(
                this,
                ledgerCreditNoteDebitNoteGroupByParentModels,
                object :
                    OnLedgerCreditNoteDebitNoteItemClickListener {
                    override fun onItemClick(ledgerCreditNoteDebitNoteModel: LedgerCreditNoteDebitNoteModel) {
                        dialogLedgerGroupByParent.dismiss()
                        // ledgerParent now holds the picked ledger's name. It is read again only
                        // after another group pick has reset it.
                        ledgerParent = ledgerCreditNoteDebitNoteModel.ledgerName
                        ledgerCreditNoteDebitNoteMoreModels.add(
                            LedgerCreditNoteDebitNoteMoreModel(
                                ledgerCreditNoteDebitNoteModel.ledgerName,
                                ledgerCreditNoteDebitNoteModel.parent,
                                ledgerCreditNoteDebitNoteModel.parentGroup,
                                "Debit",
                                "",
                                ledgerCreditNoteDebitNoteModel.guid
                            )
                        )
                        // The total is not recomputed here; an empty amount adds nothing to it.
                        ledgerCreditNoteDebitNoteMoreAdapter.notifyDataSetChanged()
                    }
                }
            )
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter =
            ledgerCreditNoteDebitNoteGroupByParentDialogAdapter
        builder.setView(view)
        dialogLedgerGroupByParent = builder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Fetches the ledgers under ledgerParent and appends them to the cache. Each entry keeps its
     * parent, parent group and guid, and these become the new row's group fields and GUID.
     */
    private fun callLedgerGroupByParent() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("searchTerm", "")
        params.addProperty("parent", ledgerParent)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseJsonObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails =
                            responseJsonObject.getJSONArray("ledgerDetails")
                        for (index in 0 until ledgerDetails.length()) {
                            val party =
                                LedgerCreditNoteDebitNoteModel(
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(index),
                                        "ledgerId"
                                    ),
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(
                                            index
                                        ), "ledgerName"
                                    ),
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(
                                            index
                                        ), "parent"
                                    ),
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(
                                            index
                                        ), "parentgroup"
                                    ),
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(
                                            index
                                        ), "guid"
                                    )
                                )
                            ledgerCreditNoteDebitNoteGroupByParentModels.add(
                                party
                            )
                        }
                        // Opens even when the reply held no ledgers.
                        openDialogLedgerGroupByParent()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }
            }
        )

    }
    /**
     * Reasons are fetched on the first tap and reused; an empty reply leaves the cache empty, so
     * the next tap retries.
     */
    private fun onClickReturnReason() {
        if (returnReasonCreditNoteDebitNoteGroupModels.isEmpty()) {
            callReturnReasons()
        } else {
            openDialogReturnReasons()
        }
    }

    /**
     * A pick stores the raw reason for saving and shows it with "#4; " removed.
     */
    private fun openDialogReturnReasons() {
        val builder = AlertDialog.Builder(this)
        val title = View.inflate(this, R.layout.dialog_title, null)
        title.findViewById<TextView>(R.id.tvTitle)
            .setText(R.string.str_select_reason_for_return)
        builder.setCustomTitle(title)

        var view = View.inflate(
            this,
            R.layout.dialog_list_without_search,
            null
        )
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        returnReasonCreditNoteDebitNoteGroupDialogAdapter = LedgerCreditNoteDebitNoteDialogAdapter(
            this,
            returnReasonCreditNoteDebitNoteGroupModels,
            object :
                OnLedgerCreditNoteDebitNoteItemClickListener {
                override fun onItemClick(ledgerCreditNoteDebitNoteModel: LedgerCreditNoteDebitNoteModel) {
                    dialogReturnReason.dismiss()
                    reasonReturn = ledgerCreditNoteDebitNoteModel.ledgerName
                    findViewById<EditText>(R.id.etSelectReasonForReturnName)?.setText(
                        ledgerCreditNoteDebitNoteModel.ledgerName.replace(
                            "#4; ",
                            ""
                        )
                    )
                }

            }
        )
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter =
            returnReasonCreditNoteDebitNoteGroupDialogAdapter
        builder.setView(view)
        dialogReturnReason = builder.create()
        dialogReturnReason.show()
    }

    /**
     * Only companyId is sent. Each reason's _id and text fill the id and name of the shared dialog
     * model.
     */
    private fun callReturnReasons() {

        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Vouchers/getVoucherReturnReasons"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseJsonObject = JSONObject(response).getJSONObject("data")
                        val reasons = responseJsonObject.getJSONArray("reasons")
                        for (index in 0 until reasons.length()) {
                            val party =
                                LedgerCreditNoteDebitNoteModel(
                                    JsonHelper.getString(
                                        reasons.getJSONObject(index),
                                        "_id"
                                    ),
                                    JsonHelper.getString(
                                        reasons.getJSONObject(index),
                                        "reason"
                                    )
                                )
                            returnReasonCreditNoteDebitNoteGroupModels.add(
                                party
                            )
                        }

                        if (returnReasonCreditNoteDebitNoteGroupModels.isNotEmpty()) openDialogReturnReasons()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }
            }
        )

    }

    /**
     * Runs only when both storage permissions are already held. Otherwise nothing is sent here,
     * and the approve callback in onRequestPermissionsResult calls this again. The reply is
     * handled by AccountShareReportCallback, which converts the returned HTML into a PDF.
     */
    private fun shareReport() {
        val permissionHelper = PermissionHelper.getInstance(this)
        if (permissionHelper.checkPermissions(
                arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {

            var params = JsonObject()
            // The paid flag is sent as the strings "1" and "0", not as a boolean.
            params.addProperty(
                "isPaid",
                if (LoginHelper.getInstance()
                        .getUserData().isPaid
                ) "1" else "0"
            )
            params.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().getUserData().currencyName
            )
            params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
            params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
            params.addProperty("voucher_id", voucherId)

            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetailsFromSync"),
                params,
                AccountShareReportCallback(this)
            )
        }
    }

    /**
     * The code treats the entries of R.array.group_of_sharepdf by position: 0 opens
     * ShowPdfActivity, 1 shares the file, 2 prints it and 3 closes the dialog. Reordering that
     * array changes which action each entry runs.
     */
    fun showPdfOptionDialog(filepath: String) {
        val builder =
            AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(
            resources.getStringArray(R.array.group_of_sharepdf)
        ) { dialog, item ->
            when (item) {
                0 -> {
                    val pdfIntent = Intent(this, ShowPdfActivity::class.java)
                    // ShowPdfActivity receives the file path under "ledgers" and a fixed "Sales
                    // Report" title.
                    pdfIntent.putExtra("name", "Sales Report")
                    pdfIntent.putExtra("ledgers", filepath)
                    Utility.callActivity(this, pdfIntent)
                }
                1 -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // FileProvider only gives a content URI for files under paths its
                    // configuration covers, for the authority named in
                    // R.string.file_provider_authority.
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this,
                            resources.getString(R.string.file_provider_authority),
                            File(filepath)
                        )
                    )
                    shareIntent.type = "application/pdf"
                    // This assignment replaces any earlier flags; the persistable grant is added
                    // on top only above API 18.
                    shareIntent.flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                    if (Build.VERSION.SDK_INT > 18) {
                        shareIntent.flags = shareIntent.flags or
                            android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    }
                    startActivity(shareIntent)
                }
                2 -> {
                    // The print job name is the text after the last "/": "/a/b/note.pdf" gives
                    // "note.pdf". A path without "/" gives -1 + 1 = 0, so the whole path is used.
                    val split = filepath.lastIndexOf("/") + 1
                    val fileName = filepath.substring(split)
                    val printManager =
                        getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@UpdateCreatedCreditNoteDebitNoteAccountActivity, filepath)
                        // The file name is used as the print job name.
                        printManager.print(
                            fileName,
                            printAdapter,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        // A print setup failure is only printed to the log; the user sees nothing.
                        e.printStackTrace()
                    }
                }
                // Here dialog is the click callback's own parameter, which hides the field of the
                // same name.
                3 -> dialog?.dismiss()
            }
        }
        // Kept in the field; a new dialog replaces it on every share.
        dialog = builder.create()
        if (dialog != null)
            dialog!!.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionHelper reports the result. On approval shareReport runs again, now passing the
        // permission check.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults, object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * The last picked voucher date, seeded with today in onCreate; the picker reopens at year,
     * month and day.
     */
    private var calenderDate: Calendar = Calendar.getInstance()
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0

    private fun onClickDate() {
        val picker = DatePickerDialog(
            this, pickerListener, year, month, day
        )
        picker.show()
    }

    /**
     * Stores the pick in calenderDate and in the three day fields, then writes it to etDate as "dd
     * MMM yy". onClickOrder reads that text back.
     */
    private val pickerListener =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->

            calenderDate.set(Calendar.YEAR, selectedYear)
            calenderDate.set(Calendar.MONTH, selectedMonth)
            calenderDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            val calendar =
                FinancialYearHelper.displayFinancialEndDate(
                    LoginHelper.getInstance().getUserData().companyEndYear
                )
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1)
            year = selectedYear
            month = selectedMonth
            day = selectedDay

            try {
                findViewById<EditText>(R.id.etDate)?.setText(
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calenderDate
                    )
                )

            } catch (e: java.lang.Exception) {
                LogHelper.e(e.message!!)
            }
        }


    /**
     * The last picked transfer date; the picker reopens at transferYear, transferMonth and
     * transferDay.
     */
    private var calenderTransferDate: Calendar = Calendar.getInstance()
    private var transferYear: Int = 0
    private var transferMonth: Int = 0
    private var transferDay: Int = 0
    private var transferDate = ""

    private fun onClickTransferDate() {

        val picker = DatePickerDialog(
            this, pickerTransferListener, transferYear,
            transferMonth, transferDay
        )

        picker.show()
    }

    /**
     * Same flow as the voucher date, writing "dd MMM yy" text into etTransferDate, which
     * onClickOrder reads for vatPartyTransferReturnDate.
     */
    private val pickerTransferListener =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->

            calenderTransferDate.set(Calendar.YEAR, selectedYear)
            calenderTransferDate.set(Calendar.MONTH, selectedMonth)
            calenderTransferDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            transferYear = selectedYear
            transferMonth = selectedMonth
            transferDay = selectedDay

            try {
                transferDate = DateHelper.getFormattedDate(
                    "dd MMM yy",
                    calenderTransferDate
                )
                findViewById<EditText>(R.id.etTransferDate)?.setText(
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calenderTransferDate
                    )
                )
            } catch (e: java.lang.Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * The back arrow and a successful save both come here, and the screen closes through
     * Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {

        Utility.killActivity(this)
    }
}
