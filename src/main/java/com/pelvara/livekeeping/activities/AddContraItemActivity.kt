/*
 * Lets the user add a new contra entry or edit an existing one, and keeps the result in the shared
 * contraAddItemModels list held by ApplicationLoader. onCreate wires the header and the pickers,
 * starts loading ledger names, and fills the form when an item position is passed; setData then
 * attaches the ledger autocomplete, the amount formatting and the save button. Choosing a ledger
 * from the suggestions fills the party fields, and a ledger whose guid reads Bank Accounts shows
 * the cheque section; any later typing in that box clears them again. Transaction types are
 * fetched on first use and then kept for later dialogs. Saving either appends a new model or
 * overwrites the one at the given position, then closes the screen.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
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
import com.pelvara.livekeeping.models.ContraAddItemModel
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
 * Keeps the chosen ledger in fields rather than reading it from the text box, so only a name
 * picked from the suggestions, or loaded from an existing item, can pass validation.
 */
class AddContraItemActivity : AppCompatActivity() {
    /**
     * Stays -1 for a new entry; otherwise it is the index into ApplicationLoader's
     * contraAddItemModels of the entry being edited, read from the "itemId" extra.
     */
    private var itemPosition = -1
    /**
     * Runs on every edit of the ledger box, so any typed change drops the earlier selection and
     * hides the cheque section until a suggestion is picked again.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {

        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        // Choosing a suggestion replaces the text first, which clears these fields, and only then
        // does the item-click handler in setData fill them again, so a valid pick still ends with
        // them set.
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            partyId = ""
            partyName = ""
            partyNameGroupParent = ""
            partyNameGroup = ""
            masterReservedName = ""
            findViewById<LinearLayout>(R.id.llCashDetails).visibility = View.GONE
        }
    }
    /**
     * Together with the next four fields, this holds the chosen ledger; the fields are filled by a
     * suggestion pick or by an existing item, cleared by the text watcher, and copied into the
     * model on save.
     */
    private var partyId = ""
    private var partyName = ""
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    private var masterReservedName = ""
    /**
     * Every ledger accepted from the server, in response order; the suggestion handler searches it
     * by ledger name to recover the id and group data.
     */
    private var partyVoucherModels = ArrayList<LedgerVoucherModel>()

    /**
     * Suggestion names shown by the autocomplete. The server callback replaces this list with a
     * new one, so it also rebuilds the adapter.
     */
    private var voucherAddItemNames = ArrayList<String>()
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter

    /**
     * Transaction types cached after the first successful fetch; while it stays empty, each tap on
     * the field asks the server again.
     */
    private var selectTransactionTypeReceiptModels = ArrayList<LedgerReceiptPaymentModel>()
    private lateinit var selectTransactionTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter
    private lateinit var dialogSelectTransactionType: AlertDialog
    /**
     * Shared with the date picker listener, which changes it in place; onClickDone writes it out
     * as yyyy-MM-dd even when the cheque section is hidden.
     */
    private var chequeCalenderDate: Calendar = Calendar.getInstance()
    /**
     * The year, month and day are kept apart so the picker reopens on the last chosen date; the
     * month is zero-based, as Calendar and DatePicker use it.
     */
    private var chequeYear = 0
    private var chequeMonth = 0
    private var chequeDay = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contra_item)

        val autoResizeTextView = findViewById<AutoResizeTextView>(R.id.tvTitle)
        if (autoResizeTextView != null) {
            autoResizeTextView.text = resources.getString(R.string.str_add_contra)
        }
        findViewById<LinearLayout>(R.id.llLeft)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onBackPressed()
                    }
                })
        // INVISIBLE rather than GONE keeps the right header button's space, so the title stays
        // where it is.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        findViewById<EditText>(R.id.etSelectType)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onClickType()
                    }
                })


        // The request is asynchronous; its callback swaps in a filled adapter after setData has
        // attached the first, empty one.
        callPartyNames()
        findViewById<EditText>(R.id.etSelectTransactionType)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onClickSelectTransactionType()
                    }
                })
        findViewById<TextView>(R.id.tvSelectChequeDate)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onClickSelectChequeDate()
                    }
                })
        // By default the cheque date is today, so a bank entry saved without picking a date stores
        // today's date.
        chequeCalenderDate = Calendar.getInstance()
        chequeYear = chequeCalenderDate.get(Calendar.YEAR)
        chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
        chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)

        itemPosition = intent.getIntExtra("itemId", -1)

        // Edit mode: the form is filled before setData adds the text watcher, so setting the
        // ledger name here does not clear the party fields it just copied.
        if (itemPosition != -1) {
            val contraAddItemModel =
                    ApplicationLoader.getInstance().contraAddItemModels[itemPosition]
            findViewById<EditText>(R.id.etSelectType)
                    .setText(contraAddItemModel.type)
            partyName = contraAddItemModel.ledgerName
            findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                    .setText(partyName)
            partyId = contraAddItemModel.ledgerId
            partyNameGroupParent = contraAddItemModel.parent
            partyNameGroup = contraAddItemModel.parentGroup
            masterReservedName = contraAddItemModel.masterReservedName
            findViewById<EditText>(R.id.etAmount)
                    .setText(contraAddItemModel.amount)
            // A non-empty isBankAccount marks an entry saved while the cheque section was showing,
            // so the section and its fields are restored.
            if (contraAddItemModel.isBankAccount.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.llCashDetails).visibility = View.VISIBLE
                findViewById<EditText>(R.id.etChequeNumber)
                        .setText(contraAddItemModel.chequeNumber)
                findViewById<EditText>(R.id.etSelectTransactionType)
                        .setText(contraAddItemModel.transactionType)
                findViewById<EditText>(R.id.etBankName)
                        .setText(contraAddItemModel.bankName)
                // The stored date is read with the same yyyy-MM-dd pattern that onClickDone
                // writes, so the value round-trips.
                chequeCalenderDate = DateHelper.getFormattedCalendar(
                        "yyyy-MM-dd",
                        contraAddItemModel.chequeCalenderDate
                )
                chequeYear = chequeCalenderDate.get(Calendar.YEAR)
                chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
                chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)
                findViewById<TextView>(R.id.tvSelectChequeDate)
                        .text = DateHelper.getFormattedDate("dd MMM yy", chequeCalenderDate)
            }
            // Changing the button label is what later sends onClickDone down the update path
            // instead of the append path.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            if (autoResizeTextView != null) {
                autoResizeTextView.text = resources.getString(R.string.str_update_contra)
            }
        }
        // Must run after the edit-mode prefill, because it attaches the watcher that clears the
        // party fields on any text change.
        setData()

    }


    private fun setData() {

        // Formats amount input as it is typed; the click callback passed in does nothing here.
        findViewById<EditText>(R.id.etAmount).addTextChangedListener(
                AmountTextWatcher(
                        findViewById<EditText>(R.id.etAmount),
                        object : OnItemClickListener {
                            override fun onItemClick(position: Int) {

                            }

                        })
        )

        findViewById<Button>(R.id.btnDone)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Nothing is saved unless all three checks in checkValidation pass.
                        if (checkValidation())
                            onClickDone()
                    }
                })

        addVoucherItemNameAdapter =
                AutoCompleteTextViewAdapter(this, voucherAddItemNames)
        findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                .setAdapter(addVoucherItemNameAdapter)
        findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    id: Long
            ) {
                // Matches on the name that was shown, and the loop stops at the first ledger with
                // that name, so if two ledgers share a name the earlier one from the response is
                // used.
                val selectedModel = addVoucherItemNameAdapter.getSelectedModel(position)
                for (i in partyVoucherModels.indices) {
                    if (partyVoucherModels[i].ledgerName == selectedModel) {
                        partyId = partyVoucherModels[i].id
                        partyName = partyVoucherModels[i].ledgerName
                        partyNameGroupParent = partyVoucherModels[i].parent
                        partyNameGroup = partyVoucherModels[i].parentGroup
                        masterReservedName = partyVoucherModels[i].guid
                        // Compared without regard to case; for example "bank accounts" also shows
                        // the cheque section, and any other value hides it.
                        if ((partyVoucherModels[i].guid).lowercase(Locale.getDefault()) ==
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
        }
        // Added after the item listener and after any prefill; see the watcher field for why the
        // order matters.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                .addTextChangedListener(autoTextWatcher)

        findViewById<AutoCompleteTextView>(R.id.actLedgerName).onFocusChangeListener =
                object : View.OnFocusChangeListener {
                    override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                        // Adds a "Start Typing" prefix to the hint while the box has focus and
                        // restores the plain hint when focus leaves.
                        if (hasFocus) {
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                                    .hint = "Start Typing "+
                                    resources.getString(
                                            R.string.str_ledger_name
                                    )
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName).requestFocus()
                        } else {
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName).hint = resources.getString(
                                    R.string.str_ledger_name
                            )
                        }
                    }
                }
    }

    /**
     * Checks run in order (type, then ledger, then amount), and only the first failure is shown in
     * a dialog. partyName is empty whenever the ledger text was typed rather than picked.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etSelectType).text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                    this,
                    R.string.str_select_type
            )
            return false
        }
        if (partyName.isEmpty()) {
            ToastHelper.displayDialog(
                    this,
                    R.string.str_select_ledger_name
            )
            return false
        }
        if (findViewById<EditText>(R.id.etAmount).text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                    this,
                    R.string.str_please_enter_amount
            )
            return false
        }
        return true
    }

    /**
     * With the default empty status the screen closes after saving; either way the shared list is
     * changed before the close.
     */
    private fun onClickDone(status: String = "") {
        // The button label picks the path: the done label appends a new model, and any other
        // label, such as the update label set in edit mode, overwrites the entry at itemPosition.
        if (findViewById<Button>(R.id.btnDone).text.toString() ==
                resources.getString(R.string.str_done)
        ) {
            val contraAddItemModel = ContraAddItemModel(
                    findViewById<EditText>(R.id.etSelectType).text.toString(),
                    partyName,
                    partyId,
                    partyNameGroupParent,
                    partyNameGroup,
                    masterReservedName,
                    findViewById<EditText>(R.id.etAmount).text.toString(),
                    if (findViewById<LinearLayout>(R.id.llCashDetails).visibility == View.VISIBLE) {
                        "Bank Accounts"
                    } else {
                        ""
                    },
                    findViewById<EditText>(R.id.etChequeNumber).text.toString(),
                    findViewById<EditText>(R.id.etSelectTransactionType).text.toString(),
                    findViewById<EditText>(R.id.etBankName).text.toString(),
                    DateHelper.getFormattedDate("yyyy-MM-dd", chequeCalenderDate)
            )
            ApplicationLoader.getInstance().contraAddItemModels.add(contraAddItemModel)
            if (status.isEmpty()) {
                onBackPressed()
            }
        } else {
            // Takes the existing model, changes it in place and stores it back at the same index;
            // itemPosition must be a valid index here, which edit mode provides.
            val contraAddItemModel =
                    ApplicationLoader.getInstance().contraAddItemModels[itemPosition]
            contraAddItemModel.type = findViewById<EditText>(R.id.etSelectType)
                    .text.toString()
            contraAddItemModel.ledgerName = partyName
            contraAddItemModel.ledgerId = partyId
            contraAddItemModel.parent = partyNameGroupParent
            contraAddItemModel.parentGroup = partyNameGroup
            contraAddItemModel.masterReservedName = masterReservedName
            contraAddItemModel.amount = findViewById<EditText>(R.id.etAmount)
                    .text.toString()
            // Uses the same visibility rule as the append path, so the two paths write matching
            // values.
            contraAddItemModel.isBankAccount =
                    if (findViewById<LinearLayout>(R.id.llCashDetails).visibility == View.VISIBLE) {
                        "Bank Accounts"
                    } else {
                        ""
                    }
            contraAddItemModel.chequeNumber = findViewById<EditText>(R.id.etChequeNumber)
                    .text.toString()
            contraAddItemModel.transactionType = findViewById<EditText>(R.id.etSelectTransactionType)
                    .text.toString()
            contraAddItemModel.bankName = findViewById<EditText>(R.id.etBankName)
                    .text.toString()
            contraAddItemModel.chequeCalenderDate = DateHelper.getFormattedDate(
                    "yyyy-MM-dd",
                    chequeCalenderDate
            )
            ApplicationLoader.getInstance().contraAddItemModels[itemPosition] = contraAddItemModel
            if (status.isEmpty()) {
                onBackPressed()
            }
        }
    }

    private fun onClickType() {
        // The options come from the journal type array resource; choosing one writes its text into
        // the type field unless the duplicate rule below blocks it.
        val typeArray = resources.getStringArray(R.array.journal_type_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(
                typeArray,
                object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, position: Int) {
                        // the "By" entry may only be added once
                        var isByAdded = false
                        // The duplicate check runs only for the first entry of the type array. It
                        // matches any other saved item whose type is "By" in any letter case.
                        if (position == 0) {
                            for (i in ApplicationLoader.getInstance().contraAddItemModels.indices) {
                                // Skipping itemPosition lets an entry keep its own "By". For
                                // example, with saved types [By, To], editing index 0 and choosing
                                // the first option again is accepted, while a new entry
                                // (itemPosition -1) choosing it is rejected.
                                if (i != itemPosition && ApplicationLoader
                                        .getInstance().contraAddItemModels[i].type
                                        .lowercase(Locale.getDefault())
                                        == "By".lowercase(Locale.getDefault())
                                ) {
                                    isByAdded = true
                                    break
                                }
                            }
                        }
                        // When blocked, the type field keeps its earlier value.
                        if (isByAdded) {
                            ToastHelper.displayDialog(
                                    this@AddContraItemActivity,
                                    R.string.str_by_can_not_be_added_twice
                            )
                        } else {
                            findViewById<EditText>(R.id.etSelectType)
                                    .setText(
                                            typeArray[position]
                                    )
                        }
                    }
                }
        )
        val view = View.inflate(this, R.layout.dialog_title, null)
        view.findViewById<TextView>(R.id.tvTitle)
                .setText(R.string.str_select_type)
        builder.setCustomTitle(view)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Posts the user and company ids with an empty search term, so the server returns ledgers
     * unfiltered; the filtering to cash and bank ledgers happens in the callback.
     */
    private fun callPartyNames() {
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
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this,
                WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            val data = JSONObject(response).getJSONObject("data")
                            val ledgerDetails = data.getJSONArray("ledgerDetails")
                            // A fresh list is created on each success, which is why the adapter is
                            // rebuilt below rather than notified.
                            voucherAddItemNames = ArrayList()
                            for (i in 0 until ledgerDetails.length()) {
                                // Only ledgers whose parent is Cash-in-hand or Bank Accounts,
                                // compared without regard to case, become suggestions; all others
                                // are skipped.
                                if (JsonHelper
                                                .getString(
                                                        ledgerDetails.getJSONObject(
                                                                i
                                                        ),
                                                        "parent"
                                                )
                                                .lowercase(Locale.getDefault()) == "Cash-in-hand".lowercase(Locale.getDefault()) ||
                                        JsonHelper
                                                .getString(
                                                        ledgerDetails.getJSONObject(
                                                                i
                                                        ),
                                                        "parent"
                                                )
                                                .lowercase(Locale.getDefault()) == "Bank Accounts".lowercase(Locale.getDefault())
                                ) {
                                    // The model is built from the ledgerId, ledgerName, parent,
                                    // parentgroup and masterReservedName keys of the same JSON
                                    // entry.
                                    val model = LedgerVoucherModel(
                                            JsonHelper
                                                    .getString(
                                                            ledgerDetails.getJSONObject(
                                                                    i
                                                            ),
                                                            "ledgerId"
                                                    ),
                                            JsonHelper
                                                    .getString(
                                                            ledgerDetails.getJSONObject(
                                                                    i
                                                            ),
                                                            "ledgerName"
                                                    ),
                                            JsonHelper
                                                    .getString(
                                                            ledgerDetails.getJSONObject(
                                                                    i
                                                            ),
                                                            "parent"
                                                    ),
                                            JsonHelper
                                                    .getString(
                                                            ledgerDetails.getJSONObject(
                                                                    i
                                                            ),
                                                            "parentgroup"
                                                    ),
                                            JsonHelper
                                                    .getString(
                                                            ledgerDetails.getJSONObject(
                                                                    i
                                                            ),
                                                            "masterReservedName"
                                                    )
                                    )
                                    partyVoucherModels.add(model)
                                    voucherAddItemNames
                                            .add(
                                                    JsonHelper
                                                            .getString(
                                                                    ledgerDetails.getJSONObject(
                                                                            i
                                                                    ),
                                                                    "ledgerName"
                                                            )
                                            )
                                }
                            }
                            // The adapter made in setData still holds the old empty list, so a new
                            // adapter over the filled list must be set for the suggestions to
                            // appear.
                            addVoucherItemNameAdapter =
                                    AutoCompleteTextViewAdapter(
                                            this@AddContraItemActivity,
                                            voucherAddItemNames
                                    )
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                                    .setAdapter(addVoucherItemNameAdapter)
                        } catch (exception: Exception) {
                            LogHelper.e(exception.message)
                        }
                    }

                    // A failed request leaves the suggestions empty and shows nothing to the user.
                    override fun onFailure(errorMessage: String) {

                    }
                })
    }

    /**
     * Loads the types from the server only while the cache is empty; after that, each tap reopens
     * the dialog from memory.
     */
    private fun onClickSelectTransactionType() {
        if (selectTransactionTypeReceiptModels.isEmpty()) {
            callSelectTransactionType()
        } else {
            openDialogSelectTransactionType()
        }
    }

    /**
     * Builds a new dialog each time. The field is assigned before show, so the item click can
     * always dismiss the dialog that is open.
     */
    private fun openDialogSelectTransactionType() {
        val builder = AlertDialog.Builder(this)
        val view = View.inflate(this, R.layout.dialog_title, null)
        view.findViewById<TextView>(R.id.tvTitle)
                .setText(R.string.str_select_transaction_type)
        builder.setCustomTitle(view)
        val view1 = View.inflate(this, R.layout.dialog_list_without_search, null)
        view1.findViewById<RecyclerView>(R.id.recyclerView)
                .layoutManager = LinearLayoutManager(this)
        selectTransactionTypeReceiptPaymentDialogAdapter =
                LedgerReceiptPaymentDialogAdapter(
                        this,
                        selectTransactionTypeReceiptModels,
                        object : OnLedgerReceiptPaymentItemClickListener {
                            // Picking a row closes the dialog and writes the row's ledgerName into
                            // the transaction type field.
                            override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                                dialogSelectTransactionType.dismiss()
                                findViewById<EditText>(R.id.etSelectTransactionType).setText(
                                        paymentModel
                                                .ledgerName
                                )
                            }
                        })
        view1.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                selectTransactionTypeReceiptPaymentDialogAdapter
        builder.setView(view1)
        dialogSelectTransactionType = builder.create()
        dialogSelectTransactionType.show()

    }

    /**
     * Uses the same request body as the ledger lookup; on success it fills the cache and opens the
     * dialog at once, so the first tap still ends with a list on screen.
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
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper
                .callPostApi(
                        this, WebLinks.getUrl("Vouchers/getTransactionTypes"), jsonObject,
                        object : ApiCallingInterface {
                            override fun onSuccess(response: String, message: String) {
                                try {
                                    val data = JSONObject(response).getJSONObject("data")
                                    val transactionTypes = data.getJSONArray("transactionTypes")
                                    // Each type becomes a model with an empty first value and its
                                    // name as the shown label. An empty array leaves the cache
                                    // empty, so the next tap fetches again.
                                    for (i in 0 until transactionTypes.length()) {
                                        val model = LedgerReceiptPaymentModel(
                                                "",
                                                JsonHelper.getString(transactionTypes.getJSONObject(i), "name")
                                        )
                                        selectTransactionTypeReceiptModels.add(model)
                                    }
                                    openDialogSelectTransactionType()
                                } catch (exception: Exception) {
                                    LogHelper.e(exception.message)
                                }

                            }

                            // A failed request opens no dialog, and the cache stays empty for the
                            // next attempt.
                            override fun onFailure(errorMessage: String) {

                            }
                        })
    }

    /**
     * Updates the shared calendar and the separate year, month and day fields together, so the
     * saved date and the picker's next start point agree.
     */
    private val chequePickerListener: DatePickerDialog.OnDateSetListener =
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(p0: DatePicker?, year: Int, month: Int, day: Int) {
                    chequeCalenderDate.set(Calendar.YEAR, year)
                    chequeCalenderDate.set(Calendar.MONTH, month)
                    chequeCalenderDate.set(Calendar.DAY_OF_MONTH, day)
                    chequeYear = year
                    chequeMonth = month
                    chequeDay = day
                    try {
                        // Shows the chosen date with the "dd MMM yy" pattern; a formatting error
                        // is logged and leaves the label as it was.
                        findViewById<TextView>(R.id.tvSelectChequeDate)
                                .text =
                                DateHelper.getFormattedDate("dd MMM yy", chequeCalenderDate)
                    } catch (exception: Exception) {
                        LogHelper.e(exception.message!!)
                    }
                }
            }

    /**
     * Opens on the last chosen date, or on the edited entry's stored date, or on today.
     */
    private fun onClickSelectChequeDate() {
        val datePickerDialog = DatePickerDialog(
                this,
                chequePickerListener,
                chequeYear, chequeMonth, chequeDay
        )
        datePickerDialog.show()
    }

    /**
     * Back navigation, the header's left button and a completed save all close the screen through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
