/*
 * An Android screen that adds one journal entry line, or edits an existing one, in the shared
 * journalAddItemModels list held by ApplicationLoader. onCreate wires the click handlers, starts
 * the asynchronous ledger download and, when an "itemId" extra is present, fills the form from the
 * stored entry; only after that does setData attach the watchers and the suggestion adapter.
 * Choosing a ledger suggestion fills the party fields and shows or hides the bank cheque panel,
 * while any typing in the ledger box clears them again. Done validates the form, then either
 * appends a new JournalAddItemModel or overwrites the one at itemPosition, and closes the screen.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.adapters.LedgerReceiptPaymentDialogAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerReceiptPaymentItemClickListener
import com.pelvara.livekeeping.models.JournalAddItemModel
import com.pelvara.livekeeping.models.LedgerReceiptPaymentModel
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_journal_item.*
import kotlinx.android.synthetic.main.dialog_list_without_search.view.*

import org.json.JSONObject

class AddJournalItemActivity : AppCompatActivity() {
    /**
     * -1 means a new entry is being added; any other value is the index into journalAddItemModels
     * of the entry being edited, taken from the "itemId" extra.
     */
    private var itemPosition = -1

    /**
     * Any edit of the ledger text drops the current selection, so the text can never keep an id
     * that belongs to a different ledger; partyName stays empty until a suggestion is chosen
     * again, which checkValidation then rejects.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            partyId = ""
            partyName = ""
            partyNameGroupParent = ""
            partyNameGroup = ""
            masterReservedName = ""
            llCashDetails.visibility = View.GONE
        }
    }

    /**
     * These fields describe the ledger chosen from the suggestions and are copied as they are into
     * the saved entry.
     */
    private var partyId = ""
    private var partyName = ""
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    private var masterReservedName = ""
    /**
     * partyVoucherModels holds every ledger from the server and is searched by name when a
     * suggestion is picked; voucherAddItemNames holds the names the suggestion adapter shows.
     */
    private var partyVoucherModels = ArrayList<LedgerVoucherModel>()
    private var voucherAddItemNames = ArrayList<String>()

    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter

    /**
     * Transaction types are downloaded on first use and kept here, so later taps open the dialog
     * without another request.
     */
    private var selectTransactionTypeReceiptModels = ArrayList<LedgerReceiptPaymentModel>()

    private lateinit var selectTransactionTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter

    private lateinit var dialogSelectTransactionType: AlertDialog

    // select cheque date
    private var chequeCalenderDate: Calendar = Calendar.getInstance()
    /**
     * These mirror the fields of chequeCalenderDate and seed the DatePickerDialog; the month is
     * zero-based like Calendar.MONTH, so March is 2 in both places and no offset is needed.
     */
    private var chequeYear: Int = 0
    private var chequeMonth: Int = 0
    private var chequeDay: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_journal_item)

        // set title
        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.let {
            it.text = resources.getString(R.string.str_add_journal)
        }
        llLeft.setOnClickListener {
            onBackPressed()
        }
        llRight.visibility = View.INVISIBLE

        findViewById<EditText>(R.id.etSelectType).setOnClickListener {
            onClickType()
        }
        // The request is asynchronous, so until it answers the ledger box offers no suggestions.
        callPartyNames()
        findViewById<EditText>(R.id.etSelectTransactionType).setOnClickListener {
            onClickSelectTransactionType()
        }
        findViewById<TextView>(R.id.tvSelectChequeDate).setOnClickListener {
            onClickSelectChequeDate()
        }

        // get the current date for cheque date
        chequeCalenderDate = Calendar.getInstance()
        chequeYear = chequeCalenderDate.get(Calendar.YEAR)
        chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
        chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)

        // The index is only valid while journalAddItemModels keeps the same order as when the
        // caller read it.
        itemPosition = intent.getIntExtra("itemId", -1)
        if (itemPosition != -1) {
            val addItemModel: JournalAddItemModel =
                ApplicationLoader.getInstance().journalAddItemModels[itemPosition]
            // These setText calls run before setData attaches autoTextWatcher, so the restored
            // party fields are not wiped by the watcher.
            findViewById<EditText>(R.id.etSelectType).setText(addItemModel.type)
            partyName = addItemModel.ledgerName
            findViewById<AutoCompleteTextView>(R.id.actLedgerName).setText(partyName)
            partyId = addItemModel.ledgerId
            partyNameGroupParent = addItemModel.parent
            partyNameGroup = addItemModel.parentGroup
            masterReservedName = addItemModel.masterReservedName
            findViewById<EditText>(R.id.etAmount).setText(addItemModel.amount)
            // A non-empty isBankAccount means the entry was saved while the bank panel was
            // visible; only then are the cheque fields restored.
            if (addItemModel.isBankAccount.isNotEmpty()) {
                llCashDetails.visibility = View.VISIBLE
                findViewById<EditText>(R.id.etChequeNumber).setText(addItemModel.chequeNumber)
                findViewById<EditText>(R.id.etSelectTransactionType).setText(addItemModel.transactionType)
                findViewById<EditText>(R.id.etBankName).setText(addItemModel.bankName)
                // get cheque date
                chequeCalenderDate = DateHelper.getFormattedCalendar(
                    "yyyy-MM-dd",
                    addItemModel.chequeCalenderDate
                )
                chequeYear = chequeCalenderDate.get(Calendar.YEAR)
                chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
                chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)
                findViewById<TextView>(R.id.tvSelectChequeDate).text =
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        chequeCalenderDate
                    )
            }
            // Changing the button text also switches onClickDone to its update branch, since that
            // method compares this text with str_done.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            tvTitle?.let {
                it.text = resources.getString(R.string.str_update_journal)
            }
        }
        // setData must run after the prefill above; if the watcher were attached first, setting
        // the ledger name would clear partyId and the other party fields.
        setData()
    }

    private fun setData() {
        val etAmount: EditText = findViewById(R.id.etAmount)

        // The callback passed to AmountTextWatcher does nothing; the watcher is only used for its
        // handling of the amount text.
        etAmount.addTextChangedListener(
            AmountTextWatcher(
                etAmount,
                object : OnItemClickListener {
                    override fun onItemClick(itemId: Int) {}
                }
            )
        )

        findViewById<Button>(R.id.btnDone).setOnClickListener {
            if (checkValidation())
                onClickDone()
        }

        // This first adapter wraps the list that is still empty; callPartyNames replaces it once
        // the ledgers arrive.
        addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(this, voucherAddItemNames)
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(addVoucherItemNameAdapter)

        // The chosen name is matched against the downloaded ledgers and the first ledger with that
        // name wins, so two ledgers sharing a name always resolve to the earlier one.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setOnItemClickListener { _, _, position, _ ->
            val selectedName = addVoucherItemNameAdapter.getSelectedModel(position)
            for (i in partyVoucherModels.indices) {
                if (partyVoucherModels[i].ledgerName == selectedName) {
                    partyId = partyVoucherModels[i].id
                    partyName = partyVoucherModels[i].ledgerName
                    partyNameGroupParent = partyVoucherModels[i].parent
                    partyNameGroup = partyVoucherModels[i].parentGroup
                    masterReservedName = partyVoucherModels[i].guid
                    // check party type
                    if (partyVoucherModels[i].guid.lowercase(Locale.getDefault())
                            .equals("Bank Accounts".lowercase(Locale.getDefault()))
                    ) {
                        llCashDetails.visibility = View.VISIBLE
                    } else {
                        llCashDetails.visibility = View.GONE
                    }
                    break
                }
            }
        }

        findViewById<AutoCompleteTextView>(R.id.actLedgerName).addTextChangedListener(autoTextWatcher)

        // Focus only swaps the hint between a typing prompt and the plain ledger label.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).hint =
                        "Start Typing " + resources.getString(R.string.str_ledger_name)
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).requestFocus()
                } else {
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).hint =
                        resources.getString(R.string.str_ledger_name)
                }
            }
    }

    /**
     * Checks run in order and stop at the first failure, showing one message dialog; the ledger
     * check reads partyName rather than the text box, so typed text that was never picked from the
     * suggestions fails.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etSelectType).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_select_type)
            return false
        }
        if (partyName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_select_ledger_name)
            return false
        }
        if (findViewById<EditText>(R.id.etAmount).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_amount)
            return false
        }
        return true
    }

    /**
     * With an empty status the screen closes after saving; a non-empty status saves and leaves it
     * open.
     */
    private fun onClickDone(status: String = "") {
        // The button text decides the mode: str_done means a new entry, while the edit path in
        // onCreate has changed it to str_update.
        if (findViewById<Button>(R.id.btnDone).text.toString() == resources.getString(R.string.str_done)) {
            val addItemModel = JournalAddItemModel(
                findViewById<EditText>(R.id.etSelectType).text.toString(),
                partyName, partyId, partyNameGroupParent, partyNameGroup, masterReservedName,
                findViewById<EditText>(R.id.etAmount).text.toString(),
                if (llCashDetails.visibility == View.VISIBLE) "Bank Accounts" else "",
                findViewById<EditText>(R.id.etChequeNumber).text.toString(),
                findViewById<EditText>(R.id.etSelectTransactionType).text.toString(),
                findViewById<EditText>(R.id.etBankName).text.toString(),
                DateHelper.getFormattedDate("yyyy-MM-dd", chequeCalenderDate)
            )
            ApplicationLoader.getInstance().journalAddItemModels.add(addItemModel)
            if (status.isEmpty()) {
                onBackPressed()
            }
        } else {
            // The stored object is updated field by field and then written back to the same index,
            // replacing the entry in place.
            var addItemModel: JournalAddItemModel =
                ApplicationLoader.getInstance().journalAddItemModels[itemPosition]

            addItemModel.type = findViewById<EditText>(R.id.etSelectType).text.toString()
            addItemModel.ledgerName = partyName
            addItemModel.ledgerId = partyId
            addItemModel.parent = partyNameGroupParent
            addItemModel.parentGroup = partyNameGroup
            addItemModel.masterReservedName = masterReservedName
            addItemModel.amount = findViewById<EditText>(R.id.etAmount).text.toString()
            addItemModel.isBankAccount =
                if (llCashDetails.visibility == View.VISIBLE) "Bank Accounts" else ""
            addItemModel.chequeNumber = findViewById<EditText>(R.id.etChequeNumber).text.toString()
            addItemModel.transactionType = findViewById<EditText>(R.id.etSelectTransactionType).text.toString()
            addItemModel.bankName = findViewById<EditText>(R.id.etBankName).text.toString()
            addItemModel.chequeCalenderDate =
                DateHelper.getFormattedDate("yyyy-MM-dd", chequeCalenderDate)

            ApplicationLoader.getInstance().journalAddItemModels[itemPosition] = addItemModel
            if (status.isEmpty())
                onBackPressed()
        }
    }

    /**
     * The types come from a string array resource; tapping a row copies that entry into
     * etSelectType by its index "which".
     */
    private fun onClickType() {

        // Array of choices
        val list = resources.getStringArray(R.array.journal_type_array)
        // Initialize a new instance of alert dialog builder object
        val builder = AlertDialog.Builder(this)
        builder.setItems(list) { _, which ->
            findViewById<EditText>(R.id.etSelectType).setText(list[which])
        }

        val customTitleDialog = View.inflate(
            this,
            R.layout.dialog_title, null
        )

        customTitleDialog.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_type)

        // set custom view title
        builder.setCustomTitle(customTitleDialog)
        val dialog = builder.create()
        dialog.show()

    }

    /**
     * The user and company ids come from the logged-in session held by LoginHelper.
     */
    private fun callPartyNames() {
        val parameters = JsonObject()
        parameters.addProperty("userId", LoginHelper.getInstance().userData.userId)
        parameters.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        parameters.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"),
            parameters,
            object : ApiCallingInterface {
                override fun onSuccess(responses: String, message: String) {

                    // Any parse error is logged and the suggestions are left as they were; a
                    // failed request is ignored in onFailure, leaving the ledger box without
                    // suggestions.
                    try {
                        val rootData = JSONObject(responses).getJSONObject("data")
                        val ledgerDetailsArray = rootData.getJSONArray("ledgerDetails")
                        // The name list is replaced with a new one, while partyVoucherModels keeps
                        // receiving new ledgers through add.
                        voucherAddItemNames = ArrayList()
                        for (i in 0 until ledgerDetailsArray.length()) {
                            val addAllItem = LedgerVoucherModel(
                                JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(
                                    ledgerDetailsArray.getJSONObject(i),
                                    "ledgerName"
                                ),
                                JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "parent"),
                                JsonHelper.getString(
                                    ledgerDetailsArray.getJSONObject(i),
                                    "parentgroup"
                                ),
                                JsonHelper.getString(
                                    ledgerDetailsArray.getJSONObject(i),
                                    "masterReservedName"
                                )
                            )
                            // Each ledger goes into both lists in the same order, so name i in
                            // voucherAddItemNames belongs to model i in partyVoucherModels.
                            partyVoucherModels.add(addAllItem)
                            voucherAddItemNames.add(
                                JsonHelper.getString(
                                    ledgerDetailsArray.getJSONObject(i),
                                    "ledgerName"
                                )
                            )
                        }
                        // A new adapter is built because the old one still wraps the list replaced
                        // above.
                        addVoucherItemNameAdapter =
                            AutoCompleteTextViewAdapter(this@AddJournalItemActivity, voucherAddItemNames)
                        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(
                            addVoucherItemNameAdapter
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                }

                override fun onFailure(message: String) {}
            })
    }

    /**
     * An empty cache, either before the first fetch or after a failed or empty one, triggers a
     * download; otherwise the dialog opens at once.
     */
    private fun onClickSelectTransactionType() {
        if (selectTransactionTypeReceiptModels.isEmpty())
            callSelectTransactionType()
        else
            openDialogSelectTransactionType()
    }

    private fun openDialogSelectTransactionType() {
        val builder = AlertDialog.Builder(this)
        val customTitleDialog = View.inflate(
            this,
            R.layout.dialog_title, null
        )
        customTitleDialog.findViewById<TextView>(R.id.tvTitle)
            .setText(R.string.str_select_transaction_type)
        builder.setCustomTitle(customTitleDialog)

        val customDialog = View.inflate(
            this,
            R.layout.dialog_list_without_search, null
        )
        customDialog.recyclerView.layoutManager =
            LinearLayoutManager(this)
        // The row callback dismisses dialogSelectTransactionType, which is assigned a few lines
        // below before the dialog is shown, so it is set by the time any row can be tapped.
        selectTransactionTypeReceiptPaymentDialogAdapter =
            LedgerReceiptPaymentDialogAdapter(this,
                selectTransactionTypeReceiptModels,
                object : OnLedgerReceiptPaymentItemClickListener {
                    override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                        dialogSelectTransactionType.dismiss()
                        // Only the type's name is kept; the form stores it as text in
                        // etSelectTransactionType.
                        findViewById<EditText>(R.id.etSelectTransactionType).setText(paymentModel.ledgerName)
                    }
                })
        customDialog.recyclerView.adapter =
            selectTransactionTypeReceiptPaymentDialogAdapter
        builder.setView(customDialog)
        dialogSelectTransactionType = builder.create()
        dialogSelectTransactionType.show()
    }

    private fun callSelectTransactionType() {
        val parameters = JsonObject()
        parameters.addProperty("userId", LoginHelper.getInstance().userData.userId)
        parameters.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        parameters.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getTransactionTypes"),
            parameters,
            object : ApiCallingInterface {
                override fun onSuccess(responses: String, message: String) {

                    try {
                        // Each transaction type becomes a LedgerReceiptPaymentModel with an empty
                        // first value and the type's "name" as its ledgerName.
                        val ledgerDetailsArray = JSONObject(responses).getJSONObject("data")
                            .getJSONArray("transactionTypes")
                        for (i in 0 until ledgerDetailsArray.length()) {
                            val item = LedgerReceiptPaymentModel(
                                "",
                                JsonHelper.getString(
                                    ledgerDetailsArray.getJSONObject(i),
                                    "name"
                                )
                            )
                            selectTransactionTypeReceiptModels.add(item)
                        }
                        // The dialog opens straight after a successful download, so the first tap
                        // still ends with a choice on screen.
                        openDialogSelectTransactionType()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(message: String) {}
            })
    }

    /**
     * The picker starts at the last chosen or restored date held in chequeYear, chequeMonth and
     * chequeDay.
     */
    private fun onClickSelectChequeDate() {
        DatePickerDialog(
            this,
            chequePickerListener,
            chequeYear, chequeMonth, chequeDay
        ).show()
    }

    /**
     * The picked day updates both the Calendar that is saved and the three fields that seed the
     * next picker, keeping them equal.
     */
    private val chequePickerListener: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            chequeCalenderDate.set(Calendar.YEAR, year)
            chequeCalenderDate.set(Calendar.MONTH, monthOfYear)
            chequeCalenderDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            chequeYear = year
            chequeMonth = monthOfYear
            chequeDay = dayOfMonth
            try {
                // The label shows the "dd MMM yy" form, while onClickDone saves the same Calendar
                // as "yyyy-MM-dd".
                findViewById<TextView>(R.id.tvSelectChequeDate).text =
                    DateHelper.getFormattedDate(
                        "dd MMM yy",
                        chequeCalenderDate
                    )
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * Back navigation, including the close after saving, goes through Utility.killActivity instead
     * of the default behaviour.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
