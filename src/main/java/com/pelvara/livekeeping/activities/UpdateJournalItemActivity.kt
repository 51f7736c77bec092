/*
 * Edits one journal line (a type, a ledger, an amount and optional cheque details) held in the
 * shared journalUpdateItemModels list on ApplicationLoader. With an itemId extra, onCreate fills
 * the form from that list entry and the Done button writes the changes back at the same index;
 * without one, it appends a new entry. The ledger names and the transaction types are fetched from
 * the server with POST calls, and the transaction types are fetched once and then reused. The
 * selected ledger is held in the party fields, which setData's text watcher clears whenever the
 * ledger text changes. Validation runs before every save, and a "completed" status blocks the
 * pickers and the save.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.json.JSONObject

/**
 * Screen for adding or updating one journal item. The item lives in the app-wide list, not in a
 * result Intent.
 */
class UpdateJournalItemActivity : AppCompatActivity() {

    /**
     * Index into journalUpdateItemModels. The value -1 means a new item is being added, and any
     * other value is the entry being edited.
     */
    private var itemPosition: Int = -1
    /**
     * Status from the intent. Any non-empty value locks the amount and cheque inputs and hides
     * Done. Only a case-insensitive "completed" also blocks the type, transaction-type and date
     * pickers.
     */
    private var status: String = ""
    /**
     * Id of the selected ledger. These party fields are empty until a ledger is picked or loaded,
     * and checkValidation rejects the form while partyName is empty.
     */
    private var partyId: String = ""
    private var partyName: String = ""
    private var partyNameGroup: String = ""
    private var partyNameGroupParent: String = ""
    /**
     * Names shown in the ledger dropdown, in the same order as partyVoucherModels when loaded.
     */
    private var voucherAddItemNames = arrayListOf<String>()
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter
    private var partyVoucherModels = arrayListOf<LedgerVoucherModel>()
    /**
     * Copy of the selected ledger's masterReservedName. A value of "Bank Accounts" (any case)
     * reveals the cheque section.
     */
    private var masterReservedName = ""
    private var selectTransactionTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter? =
        null
    private var selectTransactionTypeReceiptModels = arrayListOf<LedgerReceiptPaymentModel>()
    /**
     * Date stored with the item as yyyy-MM-dd. It stays today's date unless an edited bank item or
     * the picker sets it.
     */
    private var chequeCalenderDate: Calendar = Calendar.getInstance()
    /**
     * Year, month and day the date picker opens on. The month is 0-based as in Calendar, so March
     * is 2.
     */
    private var chequeYear: Int = 0
    private var chequeMonth: Int = 0
    private var chequeDay: Int = 0
    /**
     * Assigned before the transaction-type dialog is shown, so that the list's click callback can
     * dismiss it.
     */
    private lateinit var dialogSelectTransactionType: AlertDialog
    /**
     * Compares the status case-insensitively, so "Completed" and "COMPLETED" both block editing.
     * An empty status allows it.
     */
    private fun isCanEdited() =
        (status.lowercase(Locale.getDefault())) != "COMPLETED".lowercase(Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_journal_item)

        // The non-empty check disables the inputs before any data is loaded. Because isEnabled
        // only blocks typing, the click handlers below check isCanEdited separately.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            if (status.isNotEmpty()) {
                findViewById<EditText>(R.id.etAmount).isEnabled = false
                findViewById<EditText>(R.id.etChequeNumber).isEnabled = false
                findViewById<EditText>(R.id.etBankName).isEnabled = false
                findViewById<Button>(R.id.btnDone).visibility = View.GONE
            }
        }

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_add_item)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE


        findViewById<EditText>(R.id.etSelectType).setOnClickListener {
            if (isCanEdited())
                onClickType()
        }
        findViewById<EditText>(R.id.etSelectTransactionType).setOnClickListener {
            if (isCanEdited())
                onClickSelectTransactionType()
        }
        findViewById<TextView>(R.id.tvSelectChequeDate).setOnClickListener {
            if (isCanEdited())
                onClickSelectChequeDate()
        }

        // Seeds the picker with today's date, so a new item opens the picker on today.
        chequeCalenderDate = Calendar.getInstance()
        chequeYear = chequeCalenderDate.get(Calendar.YEAR)
        chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
        chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)


        // The extra is named itemId but carries the list index.
        itemPosition = intent.getIntExtra("itemId", -1)
        if (itemPosition != -1) {
            // Reads the shared list at itemPosition. The caller must pass an index that exists in
            // the list.
            val item =
                ApplicationLoader.getInstance().journalUpdateItemModels[itemPosition]
            findViewById<EditText>(R.id.etSelectType).setText(item.type)
            partyId = item.ledgerId
            partyName = item.ledgerName
            // Filled before setData attaches autoTextWatcher. If the watcher were attached first,
            // this setText would clear the ledger fields that are loaded just after it.
            findViewById<AutoCompleteTextView>(R.id.actLedgerName).setText(partyName)
            partyNameGroupParent = item.parent
            partyNameGroup = item.parentGroup
            masterReservedName = item.masterReservedName
            findViewById<EditText>(R.id.etAmount).setText(item.amount)

            // A non-empty isBankAccount marks a bank ledger, so the cheque section is shown and
            // refilled from the saved item.
            if (item.isBankAccount.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.llCashDetails).visibility = View.VISIBLE
                findViewById<EditText>(R.id.etChequeNumber).setText(item.chequeNumber)
                findViewById<EditText>(R.id.etSelectTransactionType).setText(item.transactionType)
                findViewById<EditText>(R.id.etBankName).setText(item.bankName)
                // The Calendar and chequeYear, chequeMonth and chequeDay take the stored date.
                chequeCalenderDate = DateHelper.getFormattedCalendar(
                    dateFormat = "yyyy-MM-dd",
                    date = item.chequeCalenderDate
                )
                chequeYear = chequeCalenderDate.get(Calendar.YEAR)
                chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
                chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)
                findViewById<TextView>(R.id.tvSelectChequeDate).text = DateHelper.getFormattedDate(
                    dateFormat = "dd MMM yy",
                    calendar = chequeCalenderDate
                )
            }

            // Changing the button text also switches onClickDone into update mode, because
            // onClickDone chooses add or update by comparing this text with str_done.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
                resources.getString(R.string.str_update_journal)
        }
        // A completed item loads no ledger names, so its dropdown stays on the empty list from
        // setData.
        if (isCanEdited())
            callPartyNames()
        setData()
    }

    /**
     * Any edit to the ledger text clears the chosen ledger and hides the cheque section, so a
     * typed name never stands for a ledger unless it is picked from the list. Picking from the
     * list changes the text, which fires this watcher before the item-click listener fills the
     * fields again.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            partyId = ""
            partyName = ""
            partyNameGroupParent = ""
            partyNameGroup = ""
            masterReservedName = ""
            findViewById<LinearLayout>(R.id.llCashDetails).visibility = View.GONE
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Wires the amount formatter, the Done button and the ledger dropdown. It must run after the
     * prefill in onCreate (see the note on actLedgerName).
     */
    private fun setData() {
        // AmountTextWatcher formats the amount field. Its click callback is left empty here.
        findViewById<EditText>(R.id.etAmount).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etAmount),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                    }
                })
        )

        // Saves only when the item is editable and every validation passes. The first failed check
        // shows its own message and stops the save.
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            if (isCanEdited())
                if (checkValidation())
                    onClickDone()
        }

        // Starts the adapter on the current name list. callPartyNames replaces it when the server
        // answers.
        addVoucherItemNameAdapter =
            AutoCompleteTextViewAdapter(this, voucherAddItemNames)
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(
            addVoucherItemNameAdapter
        )
        // Maps the chosen row back to a ledger by comparing names. The first model with that name
        // wins, so if two ledgers share a name the later one cannot be selected.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                val name = addVoucherItemNameAdapter.getSelectedModel(i)
                val n = partyVoucherModels.size
                for (x in 0 until n) {
                    if (partyVoucherModels[x].ledgerName == name) {
                        partyId = partyVoucherModels[x].id
                        partyName = partyVoucherModels[x].ledgerName
                        partyNameGroupParent = partyVoucherModels[x].parent
                        partyNameGroup = partyVoucherModels[x].parentGroup
                        masterReservedName = partyVoucherModels[x].guid
                        // The model's guid field holds the server's masterReservedName, which is
                        // the value compared here.
                        if (partyVoucherModels[x].guid.lowercase(Locale.getDefault()) ==
                            "Bank Accounts".lowercase(Locale.getDefault())
                        ) {
                            findViewById<LinearLayout>(R.id.llCashDetails).visibility =
                                View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.llCashDetails).visibility = View.GONE
                        }
                        break
                    }
                }
            }
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).addTextChangedListener(
            autoTextWatcher
        )
    }

    /**
     * Checks run in a fixed order (type, ledger, amount, then cheque details), and only the first
     * failure is reported. The cheque checks apply only while the cheque section is visible.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etSelectType).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this@UpdateJournalItemActivity, R.string.str_select_type)
            return false
        } else if (partyName.isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateJournalItemActivity,
                R.string.str_select_ledger_name
            )
            return false
        } else if (findViewById<EditText>(R.id.etAmount).text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateJournalItemActivity,
                R.string.str_please_enter_amount
            )
            return false
        } else if (findViewById<LinearLayout>(R.id.llCashDetails).visibility == View.VISIBLE) {
            if (findViewById<EditText>(R.id.etSelectTransactionType).text.toString().isEmpty()) {
                ToastHelper.displayDialog(this, R.string.str_select_transaction_type)
                return false
            } else if (findViewById<EditText>(R.id.etSelectTransactionType).text.toString()
                    .lowercase(Locale.getDefault()) != "Cash".lowercase(Locale.getDefault())
            ) {
                if (findViewById<EditText>(R.id.etChequeNumber).text.toString().isEmpty()) {
                    ToastHelper.displayDialog(
                        this@UpdateJournalItemActivity,
                        R.string.str_please_enter_cheque_number
                    )
                    return false
                } else if (findViewById<TextView>(R.id.tvSelectChequeDate).text.toString()
                        .isEmpty()
                ) {
                    ToastHelper.displayDialog(
                        this@UpdateJournalItemActivity,
                        R.string.str_select_cheque_date
                    )
                    return false
                } else if (findViewById<EditText>(R.id.etBankName).text.toString().isEmpty()) {
                    ToastHelper.displayDialog(
                        this@UpdateJournalItemActivity,
                        R.string.str_please_enter_bank_name
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * The status parameter hides the status field inside this method. Done calls it with the
     * default empty value, so every save closes the screen.
     */
    private fun onClickDone(
        status: String = ""
    ) {
        // Add mode runs only when the button still reads str_done. onCreate relabels the button
        // for an existing item, which sends the save to the update branch.
        if (findViewById<Button>(R.id.btnDone).text.toString() ==
            resources.getString(R.string.str_done)
        ) {
            val item = JournalAddItemModel(
                type = findViewById<EditText>(R.id.etSelectType).text.toString(),
                ledgerId = partyId,
                ledgerName = partyName,
                parent = partyNameGroupParent,
                parentGroup = partyNameGroup,
                masterReservedName = masterReservedName,
                amount = findViewById<EditText>(R.id.etAmount).text.toString(),
                isBankAccount = if (findViewById<LinearLayout>(R.id.llCashDetails).visibility
                    == View.VISIBLE
                )
                    "Bank Accounts"
                else
                    "",
                chequeNumber = findViewById<EditText>(R.id.etChequeNumber).text.toString(),
                transactionType = findViewById<EditText>(R.id.etSelectTransactionType).text.toString(),
                bankName = findViewById<EditText>(R.id.etBankName).text.toString(),
                chequeCalenderDate = DateHelper.getFormattedDate(
                    dateFormat = "yyyy-MM-dd",
                    calendar = chequeCalenderDate
                )
            )

            // The new item is appended at the end of the shared list, and the caller reads it from
            // there.
            ApplicationLoader.getInstance().journalUpdateItemModels.add(item)
            if (status.isEmpty())
                onBackPressed()
        } else {
            // The entry is changed in place. The assignment below puts the same object back at the
            // same index.
            val item =
                ApplicationLoader.getInstance().journalUpdateItemModels[itemPosition]
            item.type = findViewById<EditText>(R.id.etSelectType).text.toString()
            item.ledgerName = partyName
            item.ledgerId = partyId
            item.parent = partyNameGroupParent
            item.parentGroup = partyNameGroup
            item.masterReservedName = masterReservedName
            item.amount = findViewById<EditText>(R.id.etAmount).text.toString()
            item.isBankAccount = if (findViewById<LinearLayout>(R.id.llCashDetails).visibility
                == View.VISIBLE
            )
                "Bank Accounts"
            else
                ""
            // The cheque fields are copied even when the section is hidden, so they keep whatever
            // the inputs hold.
            item.let {
                it.chequeNumber = findViewById<EditText>(R.id.etChequeNumber).text.toString()
                it.transactionType = findViewById<EditText>(R.id.etSelectTransactionType).text.toString()
                it.bankName = findViewById<EditText>(R.id.etBankName).text.toString()
                it.chequeCalenderDate = DateHelper.getFormattedDate(
                    dateFormat = "yyyy-MM-dd", calendar = chequeCalenderDate
                )
            }
            ApplicationLoader.getInstance().journalUpdateItemModels[itemPosition] =
                item

            if (status.isEmpty())
                onBackPressed()
        }
    }

    /**
     * Builds a fresh single-choice dialog on each tap from the journal_type_array resource.
     * Choosing an entry writes it into the type field without checking it further.
     */
    private fun onClickType() {
        val types = resources.getStringArray(R.array.journal_type_array)
        val build = AlertDialog.Builder(this@UpdateJournalItemActivity)
        build.setItems(types) { _, i ->
            findViewById<EditText>(R.id.etSelectType).setText(types[i])
        }

        val view = View.inflate(
            this@UpdateJournalItemActivity,
            R.layout.dialog_title, null
        )
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_type)

        build.setCustomTitle(view)
        val dialog = build.create()
        dialog.show()
    }

    /**
     * Requests every ledger of the logged-in user's company with an empty searchTerm. The answer
     * refills the dropdown.
     */
    private fun callPartyNames() {

        val obj = JsonObject()
        obj.addProperty("userId", LoginHelper.getInstance().userData.userId)
        obj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)

        obj.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this@UpdateJournalItemActivity,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"),
            obj,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response)
                        val data = jsonObject.getJSONObject("data")
                        val jsonArray = data.getJSONArray("ledgerDetails")
                        // The name list is recreated on each response, but partyVoucherModels is
                        // added to without being cleared.
                        voucherAddItemNames = arrayListOf()
                        for (i in 0 until jsonArray.length()) {
                            // The server key parentgroup is lowercase, unlike the other keys read
                            // here.
                            val voucherModel = LedgerVoucherModel(
                                id = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerId"),
                                ledgerName = JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                ),
                                parent = JsonHelper.getString(jsonArray.getJSONObject(i), "parent"),
                                parentGroup = JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "parentgroup"
                                ),
                                guid = JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "masterReservedName"
                                )
                            )
                            partyVoucherModels.add(voucherModel)
                            voucherAddItemNames.add(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(
                                        i
                                    ), "ledgerName"
                                )
                            )
                        }
                        // A new adapter is needed because the old one still holds the list that
                        // was just replaced.
                        addVoucherItemNameAdapter =
                            AutoCompleteTextViewAdapter(
                                this@UpdateJournalItemActivity,
                                voucherAddItemNames
                            )
                        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(
                            addVoucherItemNameAdapter
                        )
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
     * Fetches the transaction types on first use and reuses them afterwards. If the server returns
     * none, the list stays empty and the next tap fetches again.
     */
    private fun onClickSelectTransactionType() {
        if (selectTransactionTypeReceiptModels.isEmpty()) {
            callSelectTransactionType()
        } else openDialogSelectTransactionType()
    }

    /**
     * Builds a new dialog each time from the cached models, with a custom title and a list without
     * a search box.
     */
    private fun openDialogSelectTransactionType() {
        val build = AlertDialog.Builder(this)
        val dialogButtonLayout: View = View.inflate(
            this,
            R.layout.dialog_title,
            null
        )
        dialogButtonLayout.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_transaction_type)
        build.setCustomTitle(dialogButtonLayout)


        val view: View =
            View.inflate(this, R.layout.dialog_list_without_search, null)

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)

        selectTransactionTypeReceiptPaymentDialogAdapter =
            LedgerReceiptPaymentDialogAdapter(
                this@UpdateJournalItemActivity,
                selectTransactionTypeReceiptModels as List<LedgerReceiptPaymentModel>,
                object : OnLedgerReceiptPaymentItemClickListener {
                    // Dismissing uses dialogSelectTransactionType, which is always set before
                    // show(), so it is ready before any row can be tapped.
                    override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                        dialogSelectTransactionType.dismiss()
                        findViewById<EditText>(R.id.etSelectTransactionType).setText(paymentModel.ledgerName)
                    }
                }
            )
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            selectTransactionTypeReceiptPaymentDialogAdapter
        build.setView(view)

        dialogSelectTransactionType = build.create()
        dialogSelectTransactionType.show()
    }

    /**
     * Same request body as callPartyNames, sent to the transaction-types endpoint.
     */
    private fun callSelectTransactionType() {
        val obj = JsonObject()
        obj.addProperty("userId", LoginHelper.getInstance().userData.userId)
        obj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        obj.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this@UpdateJournalItemActivity, WebLinks.getUrl(
                "Vouchers/getTransactionTypes"
            ), obj,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response)
                        val data = jsonObject.getJSONObject("data")
                        val transactionTypes = data.getJSONArray("transactionTypes")
                        // Each type's name goes in as the model's second constructor argument,
                        // with an empty first argument.
                        for (i in 0 until transactionTypes.length()) {
                            val model = LedgerReceiptPaymentModel(
                                "",
                                JsonHelper.getString(transactionTypes.getJSONObject(i), "name")
                            )
                            selectTransactionTypeReceiptModels.add(
                                model
                            )
                        }
                        // The dialog opens only after a successful parse. A failure or a bad
                        // response leaves the tap with no visible result.
                        openDialogSelectTransactionType()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                }
            }
        )
    }

    private fun onClickSelectChequeDate() {
        // The picker opens on chequeYear/Month/Day, which the date listener and onCreate set.
        DatePickerDialog(
            this,
            chequePickerListener,
            chequeYear,
            chequeMonth,
            chequeDay
        ).show()
    }

    private val chequePickerListener: DatePickerDialog.OnDateSetListener =
        object : DatePickerDialog.OnDateSetListener {
            // i, i1 and i2 are the year, the 0-based month and the day. Both the Calendar and the
            // picker's start values are updated, so the picker reopens on the date just chosen.
            override fun onDateSet(datePicker: DatePicker?, i: Int, i1: Int, i2: Int) {
                chequeCalenderDate.set(Calendar.YEAR, i)
                chequeCalenderDate.set(Calendar.MONTH, i1)
                chequeCalenderDate.set(Calendar.DAY_OF_MONTH, i2)
                chequeYear = i
                chequeMonth = i1
                chequeDay = i2
                try {
                    // Shown as dd MMM yy, for example day 5 of March displays as "05 Mar" followed
                    // by the two-digit year.
                    findViewById<TextView>(R.id.tvSelectChequeDate).setText(
                        DateHelper.getFormattedDate(
                            "dd MMM yy",
                            chequeCalenderDate
                        )
                    )
                } catch (e: Exception) {
                    LogHelper.e(e.message!!)
                }
            }
        }

    /**
     * Both the system back key and the left header button come here, and so does every successful
     * save.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@UpdateJournalItemActivity)
    }
}
