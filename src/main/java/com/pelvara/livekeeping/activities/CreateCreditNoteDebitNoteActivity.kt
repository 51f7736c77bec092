/*
 * Builds a credit-note or debit-note voucher on one screen and posts it to the server. Party
 * details arrive in the launching intent. The sales or purchase ledgers, ledger groups and return
 * reasons are fetched into list fields, and the items live in the shared list on ApplicationLoader
 * that the add-item screen fills. loadTotalAmount recomputes subtotal, taxes and net amount from
 * those items and the extra ledgers. onClickOrder turns the same state into one JSON payload whose
 * signs depend on voucherType, and the create button runs checkValidation before it.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxModel
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteMoreModel
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_create_credit_note_debit_note.*
import kotlinx.android.synthetic.main.dialog_list_without_search.view.*
import kotlinx.android.synthetic.main.dialog_title.view.*
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Keeps all screen state in fields. Network callbacks write into them and later taps read them, so
 * values such as partyNameGST, isGujaratGSTNumber or ledgerGuid hold data only after the matching
 * request or selection has happened.
 */
class CreateCreditNoteDebitNoteActivity : AppCompatActivity() {

    /**
     * Wraps ApplicationLoader.instance.creditNoteDebitNoteAddItemModels. It is internal, so other
     * code in the same module can reach it to notify changes.
     */
    internal lateinit var creditNoteDebitNoteAddItemAdapter: CreditNoteDebitNoteAddItemAdapter
    private lateinit var dialogTaxes: AlertDialog
    private lateinit var createCreditNoteDebitNoteTaxesDialogAdapter: CreateCreditNoteDebitNoteTaxesDialogAdapter
    /**
     * Extra ledgers added through the two group dialogs. The same list object is handed to
     * LedgerCreditNoteDebitNoteMoreAdapter, so the adapter and this activity see the same rows.
     * Both loadTotalAmount and onClickOrder read their amount and debitCredit values.
     */
    private var ledgerCreditNoteDebitNoteMoreModels: ArrayList<LedgerCreditNoteDebitNoteMoreModel> =
        ArrayList()
    private lateinit var ledgerCreditNoteDebitNoteMoreAdapter: LedgerCreditNoteDebitNoteMoreAdapter
    /**
     * Row actions for the item list. Update is handed to a CreditNoteItemClickListener built with
     * this activity. Delete removes the row from the shared list, refreshes the adapter and
     * recomputes the totals, so the net amount drops the removed item at once.
     */
    private val onCreateCreditNoteDebitNoteItemClickListener =
        object : OnCreateCreditNoteDebitNoteItemClickListener {
            override fun onUpdateClick(position: Int) =
                CreditNoteItemClickListener(this@CreateCreditNoteDebitNoteActivity).onUpdateClick(position)

            override fun onDeleteClick(position: Int) {
                // removeAt throws IndexOutOfBoundsException for a position outside the shared
                // list, so the position must match the adapter's current data.
                ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.removeAt(position)
                creditNoteDebitNoteAddItemAdapter.notifyDataSetChanged()
                loadTotalAmount()
            }
        }
    /**
     * Flattened rows for the taxes dialog, rebuilt on every loadTotalAmount run. Each item adds
     * one header row carrying only its name and amount 0.0, followed by that item's own tax
     * models.
     */
    private var addCreditNoteDebitNoteItemNameTaxInfoModels: ArrayList<AddCreditNoteDebitNoteItemNameTaxModel> =
        ArrayList()
    /**
     * Net amount from the last loadTotalAmount run: item amounts plus taxes, then adjusted by the
     * extra ledgers. onClickOrder sends it as the party ledger entry without recomputing it.
     */
    private var totalAmount: Double = 0.0
    /**
     * Set from the "type" extra. Item, tax and party amounts check for exactly "Debit Note", and
     * any other value takes the opposite sign. The extra-ledger sign rule in onClickOrder checks
     * for "Credit Note" instead.
     */
    private var voucherType: String = ""
    /**
     * partyId and partyName come from the intent. The group, GST and address fields below stay
     * empty until callGetLedgerDetails succeeds.
     */
    private var partyId: String = ""
    private var partyName: String = ""
    private var partyNameGroup: String = ""
    private var partyNameGroupParent: String = ""
    private var partyNameGST: String = ""
    private var partyNameAddress: String = ""
    /**
     * Set only by picking a suggestion in actLedgerName and cleared by every text change. Android
     * replaces the text before it calls the item click listener, so after a pick these hold the
     * picked ledger. Typing afterwards empties them again.
     */
    private var ledgerGuid: String = ""
    private var ledgerName: String = ""
    private lateinit var ledgerVoucherAdapter: AutoCompleteTextViewAdapter
    /**
     * Full ledger models behind the suggestions, used to map a picked name back to its id.
     * callLedgerNames appends to this list and never clears it.
     */
    private var ledgerCreditNoteDebitNoteModels: ArrayList<LedgerCreditNoteDebitNoteModel> =
        ArrayList()
    /**
     * Names shown as suggestions. callLedgerNames replaces both this list and the adapter once its
     * response arrives.
     */
    private var ledgerVoucherNames: ArrayList<String> = ArrayList()
    /**
     * Name of the group picked in the first group dialog. It is sent as "parent" to fetch the
     * ledgers under that group, and is then overwritten with the picked ledger's name.
     */
    private var ledgerParent: String = ""
    private lateinit var dialogLedgerGroup: AlertDialog
    /**
     * Cached group list. onClickLedgerGroup calls the server only while it is empty, so groups are
     * fetched once per screen.
     */
    private var ledgerCreditNoteDebitNoteGroupModels: ArrayList<LedgerCreditNoteDebitNoteModel> =
        ArrayList()
    /**
     * Ledgers under ledgerParent. It is cleared each time a group is picked, so every group pick
     * fetches again.
     */
    private var ledgerCreditNoteDebitNoteGroupByParentModels: ArrayList<LedgerCreditNoteDebitNoteModel> =
        ArrayList()
    private lateinit var ledgerCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private lateinit var ledgerCreditNoteDebitNoteGroupByParentDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    /**
     * Raw reason text from the server, sent as gstNatureOfReturn. The field shows it with "#4; "
     * removed, but this keeps the unaltered value.
     */
    private var reasonReturn: String = ""
    private var returnReasonCreditNoteDebitNoteGroupModels: ArrayList<LedgerCreditNoteDebitNoteModel> =
        ArrayList()
    private lateinit var dialogReturnReason: AlertDialog
    private lateinit var returnReasonCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    /**
     * GST mode derived in callGetLedgerDetails and passed to the add-item screen as "gstNumber".
     * It stays 0 until that request answers, and a failed request sets it to 2.
     */
    internal var isGujaratGSTNumber: Int = 0
    /**
     * year, month and day hold the last picked voucher date (month zero-based, as Calendar uses
     * it). onClickDate reopens the picker on that day.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private var calenderDate = Calendar.getInstance()

    /**
     * Stores the picked day in calenderDate and shows it in etDate as "dd MMM yy". onClickOrder
     * later parses that displayed text back into "yyyy-MM-dd", so the display format and the parse
     * format must stay the same.
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
        calenderDate.set(Calendar.YEAR, selectedYear)
        calenderDate.set(Calendar.MONTH, selectedMonth)
        calenderDate.set(Calendar.DAY_OF_MONTH, selectedDay)
        val date = FinancialYearHelper.displayFinancialEndDate(LoginHelper.instance.userData.companyEndYear)
        date.set(Calendar.YEAR, date.get(Calendar.YEAR) + 1)
        year = selectedYear
        month = selectedMonth
        day = selectedDay
        try {
            etDate.setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate))
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }

    }
    /**
     * The transfer date is kept twice: as display text in etTransferDate and as "yyyy-MM-dd" in
     * transferDate. onClickOrder rebuilds the payload value from the display text, not from
     * transferDate.
     */
    private var calenderTransferDate = Calendar.getInstance()
    private var transferDate: String = ""
    private var transferYear: Int = 0
    private var transferMonth: Int = 0
    private var transferDay: Int = 0
    /**
     * Same flow as pickerListener, but for the transfer or return date fields.
     */
    private val pickerTransferListener =
        DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            calenderTransferDate.set(Calendar.YEAR, selectedYear)
            calenderTransferDate.set(Calendar.MONTH, selectedMonth)
            calenderTransferDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            transferYear = selectedYear
            transferMonth = selectedMonth
            transferDay = selectedDay
            try {
                transferDate = DateHelper.getFormattedDate("yyyy-MM-dd", calenderTransferDate)
                etTransferDate.setText(DateHelper.getFormattedDate("dd MMM yy", calenderTransferDate))
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }

        }

    /**
     * Holds the most recent instance, assigned in onCreate. It is lateinit, so reading it before
     * any onCreate has run throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var createCreditNoteDebitNoteActivity: CreateCreditNoteDebitNoteActivity
    }

    /**
     * Wires the views and reads the intent extras. It starts the ledger-name request and, when a
     * party is passed, the ledger-details request. Both answer asynchronously, so the suggestions
     * and GST mode may still be empty or 0 when the user first taps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_credit_note_debit_note)

        createCreditNoteDebitNoteActivity = this

        tvTitle?.text = resources.getString(R.string.str_create_credit_note)

        llLeft.setOnClickListener { onBackPressed() }
        scRight.isChecked = true

        // Launches CreateCreditNoteDebitNoteAccountActivity with the current party, type and
        // voucher number, plus the voucher settings held on ApplicationLoader.
        llRight.setOnClickListener {
            val intent = Intent(this, CreateCreditNoteDebitNoteAccountActivity::class.java)
            intent.putExtra("ledgerName", partyName)
            intent.putExtra("ledgerId", partyId)
            intent.putExtra("type", voucherType)
            intent.putExtra("voucherNumber", etVoucherNumber.text.toString())
            intent.putExtra("vouchersType", ApplicationLoader.instance.voucherTypeName)
            intent.putExtra("parentType", ApplicationLoader.instance.voucherParent)
            intent.putExtra("parent", ApplicationLoader.instance.parent)
            Utility.callActivity(this, intent)
        }
        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }
        // ledgerId is read with !! alongside ledgerName. An intent that carries ledgerName must
        // also carry ledgerId, or this throws NullPointerException.
        if (intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!
            etPartyName.setText(partyName)
            callGetLedgerDetails()
        }
        // The type extra is read after callGetLedgerDetails starts. That request does not use
        // voucherType, so the order has no effect on it.
        if (intent.hasExtra("type")) {
            voucherType = intent.getStringExtra("type")!!
        }

        //set current date & time
        calenderDate = Calendar.getInstance()
        // The picker opens on today, but etDate stays empty until a date is picked. An empty
        // etDate sends empty voucherDate and referenceDate values.
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)
        etDate.setOnClickListener { onClickDate() }

        //set Transfer current date & time
        calenderTransferDate = Calendar.getInstance()
        transferYear = calenderDate.get(Calendar.YEAR)
        transferMonth = calenderDate.get(Calendar.MONTH)
        transferDay = calenderDate.get(Calendar.DAY_OF_MONTH)
        // etTransferDate also starts empty. Until a date is picked, vatPartyTransferReturnDate is
        // sent as an empty string.
        etTransferDate.setOnClickListener { onClickTransferDate() }

        // The add-item screen gets isGujaratGSTNumber as it stands at the tap. If
        // callGetLedgerDetails has not answered yet, that value is still 0.
        tvAddItem.setOnClickListener {
            Utility.callActivity(
                this,
                AddCreditNoteDebitNoteItemActivity::class.java,
                "gstNumber",
                isGujaratGSTNumber
            )
        }

        // Fetches the sales or purchase ledger names for actLedgerName. Until it answers, the
        // field has no suggestions.
        callLedgerNames()

        ivTaxInfo.setOnClickListener { onClickTaxes() }
        tvAddMoreLedgers.setOnClickListener { onClickLedgerGroup() }
        etSelectReasonForReturnName.setOnClickListener { onClickReturnReason() }
        // Validation runs first. onClickOrder relies on a picked ledger, at least one item, and
        // extra-ledger amounts that are not empty.
        btnCreateNote.setOnClickListener {
            if (checkValidation()) {
                onClickOrder()
            }
        }

        // Clears the shared item list on a fresh start so items from an earlier note are not shown
        // or sent. onResume refreshes the adapter and the totals after the add-item screen returns.
        if (savedInstanceState == null) ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.clear()
        // The adapter is given the shared list object itself. Changes made to that list by other
        // screens show up after notifyDataSetChanged, which onResume calls.
        creditNoteDebitNoteAddItemAdapter = CreditNoteDebitNoteAddItemAdapter(
            this,
            ApplicationLoader.instance.creditNoteDebitNoteAddItemModels,
            onCreateCreditNoteDebitNoteItemClickListener
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = creditNoteDebitNoteAddItemAdapter

        ledgerCreditNoteDebitNoteMoreAdapter = LedgerCreditNoteDebitNoteMoreAdapter(this, ledgerCreditNoteDebitNoteMoreModels)
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = ledgerCreditNoteDebitNoteMoreAdapter

        // Zero placeholders. onResume runs right after onCreate and replaces them through
        // loadTotalAmount.
        tvSubTotalValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvTaxesAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvNetAmountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        // This first adapter wraps the still-empty name list. callLedgerNames installs a new
        // adapter once the names arrive.
        ledgerVoucherAdapter = AutoCompleteTextViewAdapter(this, ledgerVoucherNames)
        actLedgerName.setAdapter(ledgerVoucherAdapter)
        actLedgerName.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Maps the picked suggestion back to its model by name. With duplicate names the
                // first match wins. If nothing matches, both fields stay empty as the text watcher
                // left them.
                val selectedName = ledgerVoucherAdapter.getSelectedModel(p2)
                for (i in 0 until ledgerCreditNoteDebitNoteModels.size) {
                    if (ledgerCreditNoteDebitNoteModels[i].ledgerName == selectedName) {
                        ledgerGuid = ledgerCreditNoteDebitNoteModels[i].id
                        ledgerName = ledgerCreditNoteDebitNoteModels[i].ledgerName
                        break
                    }
                }
            }
        }
        actLedgerName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                ledgerGuid = ""
                ledgerName = ""
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })

        // Only swaps the hint text between the focused and unfocused states.
        actLedgerName.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    actLedgerName.hint = "Start Typing " + resources.getString(R.string.str_ledger_name)
                    actLedgerName.requestFocus()
                } else {
                    actLedgerName.hint = resources.getString(R.string.str_ledger_name)
                }
            }
        }
    }

    /**
     * Builds a new dialog on each tap, showing the rows from the last loadTotalAmount run. The
     * rows are not recomputed here, so they match the totals on screen.
     */
    private fun onClickTaxes() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogLayout = View.inflate(this, R.layout.dialog_title, null)
        dialogLayout.tvTitle.setText(R.string.str_taxes_information)
        dialogBuilder.setCustomTitle(dialogLayout)
        val dialogView = View.inflate(this, R.layout.dialog_list_without_search, null)
        dialogView.recyclerView.layoutManager = LinearLayoutManager(this)
        createCreditNoteDebitNoteTaxesDialogAdapter = CreateCreditNoteDebitNoteTaxesDialogAdapter(
            this,
            addCreditNoteDebitNoteItemNameTaxInfoModels
        )
        dialogView.recyclerView.adapter = createCreditNoteDebitNoteTaxesDialogAdapter
        dialogBuilder.setView(dialogView)
        dialogTaxes = dialogBuilder.create()
        dialogTaxes.show()
    }

    /**
     * Fetches address, GSTIN and group data for partyId and derives isGujaratGSTNumber. The
     * derived value is used only by later taps on the add-item button.
     */
    private fun callGetLedgerDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getLedgerDetails"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val data = JSONObject(response).getJSONObject("data")
                    val ledgerDetails = data.getJSONObject("ledgerDetails")
                    partyNameAddress = JsonHelper.getString(ledgerDetails, "address")
                    partyNameGST = JsonHelper.getString(ledgerDetails, "partyGSTIn")
                    partyNameGroupParent = JsonHelper.getString(ledgerDetails, "parent")
                    partyNameGroup = JsonHelper.getString(ledgerDetails, "parentgroup")

                    // The party GSTIN is trimmed once here. The blank and "-" checks and the
                    // state-code prefix below all use this trimmed value.
                    val partyGST = partyNameGST.trim()
                    LogHelper.e("gst " + partyGST + " " + LoginHelper.instance.userData.companyGSTNumber)
                    // Sets the GST mode passed to the add-item screen. A company GSTIN that is blank
                    // or "-" gives 0. Otherwise a party whose GSTIN is empty or "-" gets 2.
                    // Otherwise the first two characters decide: the same prefix gives 2 and a
                    // different one gives 1. For example, party "24…" with company "24…" gives 2,
                    // and with company "27…" gives 1.
                    isGujaratGSTNumber =
                        if ((LoginHelper.instance.userData.companyGSTNumber.trim().isNotEmpty()
                                    && LoginHelper.instance.userData.companyGSTNumber.trim() != "-")
                            && (partyGST.isEmpty()
                                    || partyGST == "-")
                        ) {
                            2
                        } else {
                            if (LoginHelper.instance.userData.companyGSTNumber.trim().isEmpty()
                                || LoginHelper.instance.userData.companyGSTNumber.trim() == "-"
                                || partyGST.isEmpty()
                                || partyGST == "-"
                            ) {
                                0
                            } else {
                                // substring(0, 2) needs at least two characters. A one-character
                                // party GSTIN other than "-" reaches this line and throws
                                // StringIndexOutOfBoundsException.
                                val stateCode = partyGST.substring(0, 2)
                                if (LoginHelper.instance.userData.companyGSTNumber.startsWith(
                                        stateCode
                                    )
                                ) {
                                    2
                                } else {
                                    1
                                }
                            }
                        }
                    LogHelper.e("gst calc " + isGujaratGSTNumber)
                }

                // On failure the mode falls back to 2, the same value given to a same-state or
                // unregistered party.
                override fun onFailure(errorMessage: String) {
                    isGujaratGSTNumber = 2
                }

            })
    }

    /**
     * Checks in a fixed order and shows only the first problem found: voucher number, party name,
     * picked ledger, at least one item, then an amount on every extra ledger. Returns true only
     * when all checks pass.
     */
    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        } else if (etPartyName.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            return false
        } else if (ledgerName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_ledger_name)
            return false
        } else if (ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_add_item_to_create_voucher)
            return false
        }else if(ledgerCreditNoteDebitNoteMoreModels.size != 0){
            var flgAmount: Boolean = false
            for(i in ledgerCreditNoteDebitNoteMoreModels) {
                if(i.amount.isEmpty() || i.amount == "."){
                    flgAmount = true
                    break
                }
            }
            if(flgAmount){
                ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                return false
            }
        }
        return true
    }

    /**
     * Builds the voucher payload from the current fields. It holds the header values, one
     * StockItemEntries row per item, and ledgerEntries made of merged tax ledgers, then the extra
     * ledgers, then a final party entry. The payload is posted to the endpoint that matches
     * ApplicationLoader.instance.parent.
     */
    private fun onClickOrder() {
        val narrationBuilder = StringBuilder()
        // The narration is "Id : <voucher number>", then "Created By : first last" when a first
        // name exists, then any typed comment after a "-----" separator. For example, voucher 12
        // by A B with comment x gives "Id : 12     Created By : A B     -----     x".
        narrationBuilder.append("Id : ${etVoucherNumber.text.toString()}     ")
        if (LoginHelper.instance.userData.firstName.isNotEmpty()) {
            narrationBuilder.append("Created By : ${LoginHelper.instance.userData.firstName} ${LoginHelper.instance.userData.lastName}")
        }

        val jsonObject = JsonObject()
        // voucherDate and referenceDate both come from the same etDate text, converted from "dd
        // MMM yy" to "yyyy-MM-dd". When etDate is empty, both are sent empty.
        if (etDate.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                "voucherDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
            )
            jsonObject.addProperty(
                "referenceDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
            )
        }
        jsonObject.addProperty("isInvoice", "Yes")
        jsonObject.addProperty("partyLedgerName", etPartyName.text.toString())
        jsonObject.addProperty("isAccountingInvoice", false)
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())
        jsonObject.addProperty("narration", narrationBuilder.toString() + if (etNarrationComment.text.toString().isEmpty()) "" else "     -----     " + etNarrationComment.text.toString())
        if (etTransferDate.text.toString() == "") {
            jsonObject.addProperty("vatPartyTransferReturnDate", "")
        } else {
            jsonObject.addProperty(
                "vatPartyTransferReturnDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etTransferDate.text.toString())
            )
        }
        jsonObject.addProperty("voucherType", ApplicationLoader.instance.voucherTypeName)
        jsonObject.addProperty("partyName", etPartyName.text.toString())
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("partyGuid", partyId)
        jsonObject.addProperty("vatPartyTransferReturnNumber", etReturnNumber.text.toString())
        jsonObject.addProperty("partyLedgerGuid", partyId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        // company_id falls back to companyId when the user's company_id is empty, so the key
        // always gets a value.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.instance.userData.company_id.isEmpty()) {
                LoginHelper.instance.userData.companyId
            } else {
                LoginHelper.instance.userData.company_id
            }
        )
        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObject.addProperty("gstNatureOfReturn", reasonReturn)
        jsonObject.addProperty("parentType", ApplicationLoader.instance.voucherParent)
        jsonObject.addProperty("conSigneegstin", partyNameGST)
        jsonObject.addProperty("basicBuyerAddress", partyNameAddress)
        jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        jsonObject.addProperty("partygstIn", partyNameGST)
        val jsonArrayStockItem = JsonArray()
        for (i in 0 until ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.size) {
            val item = ApplicationLoader.instance.creditNoteDebitNoteAddItemModels[i]
            val jsonObjectStockItem = JsonObject()
            jsonObjectStockItem.addProperty("ledgerName", ledgerName)
            // Rate and quantities carry the base unit. Rate 50 with unit Nos gives "50/Nos", and
            // quantity 3 gives "3 Nos" in both billedQty and actualQty.
            jsonObjectStockItem.addProperty("rate", "${item.rate}/${item.baseUnits}")
            // When the trimmed stock group equals the literal "#4; Primary", the untrimmed value
            // is sent with "&" in front. The category gets the same treatment against "#4; Not
            // Applicable". Other values pass through unchanged.
            jsonObjectStockItem.addProperty("stockGroup", if (item.parent.trim() == "#4; Primary") "&" + item.parent else item.parent)
            jsonObjectStockItem.addProperty("godownName", item.godownsName)
            jsonObjectStockItem.addProperty("vatTaxRate", item.rateOfVAT)
            jsonObjectStockItem.addProperty("stockItemName", item.itemName)
            jsonObjectStockItem.addProperty("discount", item.discount)
            jsonObjectStockItem.addProperty("ledgerGuid", ledgerGuid)
            jsonObjectStockItem.addProperty("orderNumber", etVoucherNumber.text.toString())
            jsonObjectStockItem.addProperty("billedQty", "${item.quantity} ${item.baseUnits}")
            jsonObjectStockItem.addProperty("qty", item.quantity)
            jsonObjectStockItem.addProperty("amount", if(voucherType == "Debit Note") Utility.getTwoDecimalAmount(item.amount.toDouble()) else Utility.getTwoDecimalAmount(-item.amount.toDouble()))
            jsonObjectStockItem.addProperty("stockCategory", if (item.category.trim() == "#4; Not Applicable") "&" + item.category else item.category)
            jsonObjectStockItem.addProperty("actualQty", "${item.quantity} ${item.baseUnits}")
            jsonObjectStockItem.addProperty("stockItemGuid", item.itemGuid)
            jsonObjectStockItem.addProperty("descriptions", item.description)
            val jsonArrayTaxes = JsonArray()
            for (j in 0 until item.addCreditNoteDebitNoteItemNameTaxModels.size) {
                val tax = item.addCreditNoteDebitNoteItemNameTaxModels[j]
                val jsonObjectTax = JsonObject()
                jsonObjectTax.addProperty("ledgerGuid", tax.guid)
                jsonObjectTax.addProperty("ratePer", tax.gstRate.toDouble())
                jsonObjectTax.addProperty("amount", tax.amount)
                jsonObjectTax.addProperty("name", tax.name)
                jsonObjectTax.addProperty("ledgerName", tax.access)
                jsonObjectTax.addProperty("isStockItemMoreLedger", if (tax.ledgerOrTax) 1 else 0)
                jsonArrayTaxes.add(jsonObjectTax)
            }
            jsonObjectStockItem.add("taxes", jsonArrayTaxes)
            jsonArrayStockItem.add(jsonObjectStockItem)
        }
        jsonObject.add("StockItemEntries", jsonArrayStockItem)

        // Merges the taxes of all items by ledger name (access), compared trimmed and
        // case-insensitively. ledgerTaxes and ledgerTaxAmounts stay index-aligned. For example,
        // "CGST" 9.0 on one item and "cgst " 4.5 on another become one entry of 13.5, which keeps
        // the first model's guid and name.
        val jsonArrayLedgerEntry = JsonArray()
        val ledgerTaxes = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
        val ledgerTaxAmounts = ArrayList<Double>()
        for (i in 0 until ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.size) {
            val item = ApplicationLoader.instance.creditNoteDebitNoteAddItemModels[i]
            for (j in 0 until item.addCreditNoteDebitNoteItemNameTaxModels.size) {
                val tax = item.addCreditNoteDebitNoteItemNameTaxModels[j]
                var notContains = false
                var positionContains = -1
                // notContains becomes true on a match. Each name is added only once, so at most
                // one index matches and positionContains points at it.
                for (k in 0 until ledgerTaxes.size) {
                    if (ledgerTaxes[k].access.trim().lowercase(Locale.getDefault()) == tax.access.trim().lowercase(Locale.getDefault())) {
                        notContains = true
                        positionContains = k
                    }
                }
                if (notContains) {
                    if (positionContains != -1) {
                        ledgerTaxAmounts[positionContains] += tax.amount
                        // The stored entry is the same object as the first item's tax model. These
                        // assignments therefore also change that item's model, and the last seen
                        // parent and parentGroup win.
                        ledgerTaxes[positionContains].parent = tax.parent
                        ledgerTaxes[positionContains].parentGroup = tax.parentGroup
                    }
                    continue
                } else {
                    ledgerTaxes.add(tax)
                    ledgerTaxAmounts.add(tax.amount)
                }
            }
        }
        // Tax entries go first, always with ledgerGroup "Duties & Taxes". Their amounts follow the
        // item sign rule: positive for "Debit Note" and negated otherwise.
        for (i in 0 until ledgerTaxes.size) {
            val jsonObjectLedgerEntry = JsonObject()
            jsonObjectLedgerEntry.addProperty("ledgerGroupParent", ledgerTaxes[i].parentGroup)
            jsonObjectLedgerEntry.addProperty("amount", if (voucherType == "Debit Note") ledgerTaxAmounts[i] else -ledgerTaxAmounts[i])
            jsonObjectLedgerEntry.addProperty("isMoreLedgerField", "0")
            jsonObjectLedgerEntry.addProperty("ledgerGroup", "Duties & Taxes")
            jsonObjectLedgerEntry.addProperty("ledgerGuid", ledgerTaxes[i].guid)
            jsonObjectLedgerEntry.addProperty("ledgerName", ledgerTaxes[i].access)
            jsonObjectLedgerEntry.add("bankAllocationDetails", JsonArray())
            jsonObjectLedgerEntry.add("billAllocationdetails", JsonArray())
            jsonArrayLedgerEntry.add(jsonObjectLedgerEntry)
        }
        // Extra ledgers follow the tax entries. On a "Credit Note" a row marked Credit is negated;
        // on any other type a row marked Debit is negated. The other side is sent exactly as
        // typed. For example, on a Credit Note, Credit 50 goes as "-50.0" and Debit 50 goes as
        // "50".
        for (i in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
            val jsonObjectLedgerEntry = JsonObject()
            var newAmount: Double

            var preAmount = ledgerCreditNoteDebitNoteMoreModels[i].amount
            // Empty amounts skip the sign logic and are sent as empty strings. checkValidation
            // rejects them before this method runs.
            if(preAmount.isNotEmpty()) {
                if(voucherType == "Credit Note"){
                    // Both sides of the comparison are lowercased, so "credit" or "CREDIT" in
                    // debitCredit also matches.
                    if(ledgerCreditNoteDebitNoteMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Credit".lowercase(Locale.getDefault())){
                        newAmount = -(preAmount.toDouble())
                        preAmount = newAmount.toString()
                    }
                }else {
                    if(ledgerCreditNoteDebitNoteMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())){
                        newAmount = -(preAmount.toDouble())
                        preAmount = newAmount.toString()
                    }
                }
            }
            jsonObjectLedgerEntry.addProperty("ledgerGuid", ledgerCreditNoteDebitNoteMoreModels[i].guid)
            jsonObjectLedgerEntry.addProperty("ledgerName", ledgerCreditNoteDebitNoteMoreModels[i].name)
            jsonObjectLedgerEntry.addProperty("amount", preAmount)
            jsonObjectLedgerEntry.addProperty("ledgerGroup", ledgerCreditNoteDebitNoteMoreModels[i].ledgerGroup)
            jsonObjectLedgerEntry.addProperty("ledgerGroupParent", ledgerCreditNoteDebitNoteMoreModels[i].ledgerGroupParent)
            jsonObjectLedgerEntry.addProperty("isMoreLedgerField", "1")
            jsonObjectLedgerEntry.add("bankAllocationDetails", JsonArray())
            jsonObjectLedgerEntry.add("billAllocationdetails", JsonArray())
            jsonArrayLedgerEntry.add(jsonObjectLedgerEntry)
        }
        // The party entry goes last with totalAmount. It is negated for "Debit Note" and positive
        // otherwise, the opposite of the item and tax sign. totalAmount is whatever the last
        // loadTotalAmount run produced.
        run { // last entry
            val jsonObjectLedgerEntry = JsonObject()
            jsonObjectLedgerEntry.addProperty("ledgerGuid", partyId)
            jsonObjectLedgerEntry.addProperty("ledgerName", partyName)
            jsonObjectLedgerEntry.addProperty("amount", if(voucherType == "Debit Note") -totalAmount else totalAmount)
            // ledgerGroup takes partyNameGroupParent, read from "parent". ledgerGroupParent takes
            // partyNameGroup, read from "parentgroup".
            jsonObjectLedgerEntry.addProperty("ledgerGroup", partyNameGroupParent)
            jsonObjectLedgerEntry.addProperty("ledgerGroupParent", partyNameGroup)
            jsonObjectLedgerEntry.addProperty("isMoreLedgerField", "0")
            jsonObjectLedgerEntry.add("bankAllocationDetails", JsonArray())
            jsonObjectLedgerEntry.add("billAllocationdetails", JsonArray())
            jsonArrayLedgerEntry.add(jsonObjectLedgerEntry)
        }
        jsonObject.add("ledgerEntries", jsonArrayLedgerEntry)

        LogHelper.e(jsonObject.toString())
        // On success this shows the server message and closes the screen through onBackPressed. On
        // failure it shows the error and keeps the filled form.
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }
        // These are two separate checks. A parent other than exactly "Credit Note" or "Debit Note"
        // posts nothing and shows no message.
        if (ApplicationLoader.instance.parent == "Credit Note")
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addCreditNoteVoucherDetails"),
                jsonObject, apiCallingInterface)
        if (ApplicationLoader.instance.parent == "Debit Note")
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addDebitNoteVoucherDetails"),
                jsonObject, apiCallingInterface)
    }

    /**
     * Runs on first show and after every return, for example from the add-item screen. That way
     * the totals and the item list reflect changes made elsewhere to the shared list. Totals are
     * computed before the list is refreshed.
     */
    override fun onResume() {
        super.onResume()
        for (i in 0 until ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.size) {
            LogHelper.e("" + i.toString() + " " + ApplicationLoader.instance.creditNoteDebitNoteAddItemModels[i].toString())
        }
        loadTotalAmount()
        creditNoteDebitNoteAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * Recomputes the subtotal, tax total and net amount from the shared items and the extra
     * ledgers, and rebuilds the taxes dialog rows. For example, items of 100 and 50 with taxes 9
     * and 9 on the first give 150, 18 and 168. A Debit extra ledger of 20 then makes the net 148,
     * while a Credit one makes it 188. It is public, so callers outside the class can run it.
     */
    fun loadTotalAmount() {
        // A new list is assigned on each run. A taxes dialog that is already open keeps showing
        // the old list.
        addCreditNoteDebitNoteItemNameTaxInfoModels = ArrayList()
        var itemTotalAmount = 0.0
        for (i in 0 until ApplicationLoader.instance.creditNoteDebitNoteAddItemModels.size) {
            val item = ApplicationLoader.instance.creditNoteDebitNoteAddItemModels[i]
            itemTotalAmount += item.amount.toDouble()
            // Header rows carry amount 0.0, so the sum of all rows' amounts below counts only real
            // taxes.
            addCreditNoteDebitNoteItemNameTaxInfoModels.add(
                AddCreditNoteDebitNoteItemNameTaxModel(item.itemName, "", 0.0, "", "", "", false)
            )
            for (j in 0 until item.addCreditNoteDebitNoteItemNameTaxModels.size) {
                val itemTax = item.addCreditNoteDebitNoteItemNameTaxModels[j]
                // Marks each tax model selected in place. These are the same objects the items
                // hold, so the flag also shows on the items.
                itemTax.isSelected = true
                addCreditNoteDebitNoteItemNameTaxInfoModels.add(itemTax)
            }
        }
        var totalTax = 0.0
        for (i in 0 until addCreditNoteDebitNoteItemNameTaxInfoModels.size) {
            totalTax += addCreditNoteDebitNoteItemNameTaxInfoModels[i].amount
        }
        tvSubTotalValue.text = Utility.getFormattedAmount(itemTotalAmount)
        tvTaxesAmount.text = Utility.getFormattedAmount(totalTax)
        totalAmount = itemTotalAmount + totalTax
        for(i in 0 until ledgerCreditNoteDebitNoteMoreModels.size) {
            if (ledgerCreditNoteDebitNoteMoreModels[i].amount.isNotEmpty() && ledgerCreditNoteDebitNoteMoreModels[i].amount != ".") {
                if(voucherType == "Credit Note"){
                    if(ledgerCreditNoteDebitNoteMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())){
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    }else{
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    }
                }else{
                    if(ledgerCreditNoteDebitNoteMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())){
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    }else{
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels[i].amount.toDouble()
                    }
                }
            }
        }

        tvNetAmountValue.text = Utility.getFormattedAmount(totalAmount)
    }

    /**
     * Asks for ledgers under "Sales Accounts" when ApplicationLoader.instance.parent is "Credit
     * Note" in any letter case, and under "Purchase Accounts" otherwise. On success the names and
     * the adapter are replaced, while the models are appended. A failure leaves the field without
     * suggestions.
     */
    private fun callLedgerNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", if(ApplicationLoader.instance.parent.lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault())) "Sales Accounts" else "Purchase Accounts")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        val array = data.getJSONArray("ledgerDetails")
                        ledgerVoucherNames = ArrayList()
                        for (i in 0 until array.length()) {
                            val id = JsonHelper.getString(array.getJSONObject(i), "guid")
                            val name = JsonHelper.getString(array.getJSONObject(i), "ledgerName")
                            val parent = JsonHelper.getString(array.getJSONObject(i), "parent")
                            val model = LedgerCreditNoteDebitNoteModel(id, name, parent)
                            ledgerCreditNoteDebitNoteModels.add(model)
                            ledgerVoucherNames.add(
                                JsonHelper.getString(
                                    array.getJSONObject(i),
                                    "ledgerName"
                                )
                            )
                        }
                        ledgerVoucherAdapter = AutoCompleteTextViewAdapter(
                            this@CreateCreditNoteDebitNoteActivity,
                            ledgerVoucherNames
                        )
                        actLedgerName.setAdapter(ledgerVoucherAdapter)
                    } catch (e: Exception) {
                        LogHelper.e(e.message.toString())
                    }
                }

                override fun onFailure(errorMessage: String) {
                }

            })
    }

    /**
     * Fetches groups only on the first tap, and later taps reuse the cache. If the server returns
     * no groups, no dialog opens and the next tap fetches again.
     */
    private fun onClickLedgerGroup() {
        if (ledgerCreditNoteDebitNoteGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    private fun openDialogLedgerGroup() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogLayout = View.inflate(this, R.layout.dialog_title, null)
        dialogLayout.tvTitle.setText(R.string.str_select_ledger_group)
        dialogBuilder.setCustomTitle(dialogLayout)
        val dialogView = View.inflate(this, R.layout.dialog_list_without_search, null)
        dialogView.recyclerView.layoutManager = LinearLayoutManager(this)
        // Picking a group saves its name in ledgerParent, clears the per-group ledger cache and
        // moves on to that group's ledgers.
        ledgerCreditNoteDebitNoteGroupDialogAdapter = LedgerCreditNoteDebitNoteDialogAdapter(this, ledgerCreditNoteDebitNoteGroupModels, object : OnLedgerCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: LedgerCreditNoteDebitNoteModel) {
                dialogLedgerGroup.dismiss()
                ledgerParent = model.ledgerName
                ledgerCreditNoteDebitNoteGroupByParentModels.clear()
                onClickLedgerGroupByParent()
            }
        })
        dialogView.recyclerView.adapter = ledgerCreditNoteDebitNoteGroupDialogAdapter
        dialogBuilder.setView(dialogView)
        dialogLedgerGroup = dialogBuilder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Sends voucherType as vouchersType. Each group becomes a model built from "ledgerId",
     * "ledgerName" and "parentgroup".
     */
    private fun callLedgerGroup() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/allLedgerGroups"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        val array = data.getJSONArray("ledgerGroups")
                        for (i in 0 until array.length()) {
                            val id = JsonHelper.getString(array.getJSONObject(i), "ledgerId")
                            val name = JsonHelper.getString(array.getJSONObject(i), "ledgerName")
                            val parentGroup = JsonHelper.getString(array.getJSONObject(i), "parentgroup")
                            val model = LedgerCreditNoteDebitNoteModel(id, name, parentGroup)
                            ledgerCreditNoteDebitNoteGroupModels.add(model)
                        }
                        if (ledgerCreditNoteDebitNoteGroupModels.isNotEmpty()) openDialogLedgerGroup()
                    } catch (e: Exception) {
                        LogHelper.e(e.message.toString())
                    }
                }

                override fun onFailure(errorMessage: String) {
                }

            })
    }

    /**
     * Its only caller clears the cache right before calling it, so in practice it always goes to
     * the server.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerCreditNoteDebitNoteGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    private fun openDialogLedgerGroupByParent() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogLayout = View.inflate(this, R.layout.dialog_title, null)
        dialogLayout.tvTitle.setText(R.string.str_select_ledger_group)
        dialogBuilder.setCustomTitle(dialogLayout)
        val dialogView = View.inflate(this, R.layout.dialog_list_without_search, null)
        dialogView.recyclerView.layoutManager = LinearLayoutManager(this)
        // Each pick appends a new row built from the picked model, with "Debit" and an empty
        // string, then refreshes the extra-ledger list. Picking the same ledger twice adds two
        // rows. Totals are not recomputed here.
        ledgerCreditNoteDebitNoteGroupByParentDialogAdapter = LedgerCreditNoteDebitNoteDialogAdapter(this, ledgerCreditNoteDebitNoteGroupByParentModels, object : OnLedgerCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: LedgerCreditNoteDebitNoteModel) {
                dialogLedgerGroupByParent.dismiss()
                ledgerParent = model.ledgerName
                ledgerCreditNoteDebitNoteMoreModels.add(LedgerCreditNoteDebitNoteMoreModel(model.ledgerName, model.parent, model.parentGroup, "Debit", "", model.guid))
                ledgerCreditNoteDebitNoteMoreAdapter.notifyDataSetChanged()
            }
        })
        dialogView.recyclerView.adapter = ledgerCreditNoteDebitNoteGroupByParentDialogAdapter
        dialogBuilder.setView(dialogView)
        dialogLedgerGroupByParent = dialogBuilder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Uses the same endpoint as callLedgerNames, but with ledgerParent as the parent. The dialog
     * opens even when the result is empty.
     */
    private fun callLedgerGroupByParent() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", ledgerParent)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        val array = data.getJSONArray("ledgerDetails")
                        for (i in 0 until array.length()) {
                            val id = JsonHelper.getString(array.getJSONObject(i), "ledgerId")
                            val name = JsonHelper.getString(array.getJSONObject(i), "ledgerName")
                            val parent = JsonHelper.getString(array.getJSONObject(i), "parent")
                            val parentGroup = JsonHelper.getString(array.getJSONObject(i), "parentgroup")
                            val guid = JsonHelper.getString(array.getJSONObject(i), "guid")
                            val model = LedgerCreditNoteDebitNoteModel(id, name, parent, parentGroup, guid)
                            ledgerCreditNoteDebitNoteGroupByParentModels.add(model)
                        }
                        openDialogLedgerGroupByParent()
                    } catch (e: Exception) {
                        LogHelper.e(e.message.toString())
                    }
                }

                override fun onFailure(errorMessage: String) {
                }

            })
    }

    /**
     * Reasons are fetched once. Later taps reuse the cached list unless the first fetch returned
     * nothing.
     */
    private fun onClickReturnReason() {
        if (returnReasonCreditNoteDebitNoteGroupModels.isEmpty()) {
            callReturnReasons()
        } else {
            openDialogReturnReasons()
        }
    }

    private fun openDialogReturnReasons() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogLayout = View.inflate(this, R.layout.dialog_title, null)
        dialogLayout.tvTitle.setText(R.string.str_select_reason_for_return)
        dialogBuilder.setCustomTitle(dialogLayout)
        val dialogView = View.inflate(this, R.layout.dialog_list_without_search, null)
        dialogView.recyclerView.layoutManager = LinearLayoutManager(this)
        returnReasonCreditNoteDebitNoteGroupDialogAdapter = LedgerCreditNoteDebitNoteDialogAdapter(this, returnReasonCreditNoteDebitNoteGroupModels, object : OnLedgerCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: LedgerCreditNoteDebitNoteModel) {
                dialogReturnReason.dismiss()
                reasonReturn = model.ledgerName
                // The field shows the reason with "#4; " removed, while reasonReturn keeps the raw
                // value for the payload.
                etSelectReasonForReturnName.setText(model.ledgerName.replace("#4; ", ""))
            }
        })
        dialogView.recyclerView.adapter = returnReasonCreditNoteDebitNoteGroupDialogAdapter
        dialogBuilder.setView(dialogView)
        dialogReturnReason = dialogBuilder.create()
        dialogReturnReason.show()
    }

    /**
     * Sends only companyId. Each reason becomes a model built from "_id" and "reason".
     */
    private fun callReturnReasons() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherReturnReasons"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        val array = data.getJSONArray("reasons")
                        for (i in 0 until array.length()) {
                            val id = JsonHelper.getString(array.getJSONObject(i), "_id")
                            val name = JsonHelper.getString(array.getJSONObject(i), "reason")
                            val model = LedgerCreditNoteDebitNoteModel(id, name)
                            returnReasonCreditNoteDebitNoteGroupModels.add(model)
                        }
                        if (returnReasonCreditNoteDebitNoteGroupModels.isNotEmpty()) openDialogReturnReasons()
                    } catch (e: Exception) {
                        LogHelper.e(e.message.toString())
                    }
                }

                override fun onFailure(errorMessage: String) {
                }

            })
    }

    /**
     * Opens on the last picked voucher date, or on today before any pick.
     */
    private fun onClickDate() {
        val dialog = DatePickerDialog(this, pickerListener, year, month, day)
        dialog.show()
    }

    /**
     * Opens on the transfer date parts set in onCreate or by the last pick.
     */
    private fun onClickTransferDate() {
        val dialog = DatePickerDialog(this, pickerTransferListener, transferYear, transferMonth, transferDay)
        dialog.show()
    }

    /**
     * Both the back button and a successful submit leave the screen through Utility.killActivity
     * instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
