/*
 * Lets the user add a contra voucher line, or edit one, in the shared list
 * ApplicationLoader.getInstance().contraUpdateItemModels; the "itemId" extra picks which. onCreate
 * reads the intent, fills the form from an existing item and fetches the cash and bank ledgers.
 * setData then wires the amount watcher, the Done button and the ledger autocomplete. Picking a
 * ledger fills the party fields, and any later edit of the ledger text clears them; the cheque
 * details block shows only for bank ledgers. Done validates the form, then writes it back into the
 * list with the cheque date as yyyy-MM-dd.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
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
import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_contra_item.*

import org.json.JSONArray
import org.json.JSONObject

class UpdateContraItemActivity : AppCompatActivity()
{
    /**
     * -1 means a new item is appended; any other value is an index into contraUpdateItemModels,
     * read in onCreate and written in onClickDone.
     */
    private var itemPosition : Int = -1
    /**
     * Copied from the "status" extra; it stays empty when the extra is absent, which keeps
     * isCanEdited true.
     */
    private var status : String = ""

    private fun isCanEdited(): Boolean
    {
        // Case-insensitive test against "completed": "Completed" or "COMPLETED" gives false, while
        // "" or "Pending" gives true. Only a completed item blocks the pickers, Done and the
        // ledger fetch.
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(Locale.getDefault());
    }

    /*------------------------------------ Activity Override Methods ----------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contra_item)

        if(intent.hasExtra("status")){
            status = intent.getStringExtra("status")!!

            // Any non-empty status, not only a completed one, disables amount, cheque number and
            // bank name and hides Done. The type, transaction type and date pickers are gated
            // separately by isCanEdited.
            if (status.isNotEmpty()){
                etAmount.isEnabled = false
                etChequeNumber.isEnabled = false
                etBankName.isEnabled = false

                btnDone.visibility = View.GONE
            }
        }

        /* Set Title */
        tvTitle?.text = resources.getString(R.string.str_add_item)

        /* Set OnClickListener */
        llLeft.setOnClickListener {
            onBackPressed()
        }

        // INVISIBLE rather than GONE, so the right toolbar slot still takes its space in the
        // layout.
        llRight.visibility = View.INVISIBLE

        // Each picker opens only while the item is editable; for a completed item, taps on these
        // fields do nothing.
        etSelectType.setOnClickListener {
            if (isCanEdited()) this.onClickType()
        }

        etSelectTransactionType.setOnClickListener {
            if (isCanEdited()) this.onClickSelectTransactionType()
        }

        tvSelectChequeDate.setOnClickListener{
            if (isCanEdited()) this.onClickSelectChequeDate()
        }

        /*------------------------- Set Cheque Date Current Date  --------------------------- */
        chequeCalenderDate = Calendar.getInstance()
        // Defaults the picker to today. The month is Calendar's 0-based value, so March gives 2,
        // which is what DatePickerDialog expects.
        chequeYear = chequeCalenderDate.get(Calendar.YEAR);
        chequeMonth = chequeCalenderDate.get(Calendar.MONTH);
        chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH);

        // The itemId extra is a list index, not a database id; when it is missing, -1 selects add
        // mode.
        itemPosition = intent.getIntExtra("itemId", -1)

        /* If Item Id == -1 then Add New Item in List Other Wise Update the Item */
        if (itemPosition != -1)
        {
            // Reads the item at itemPosition; an index outside the list throws
            // IndexOutOfBoundsException here.
            val ledgerItemModel = ApplicationLoader.getInstance().contraUpdateItemModels[itemPosition]

            etSelectType.setText(ledgerItemModel.type)

            partyID = ledgerItemModel.ledgerId
            partyName = ledgerItemModel.ledgerName
            actLedgerName.setText(partyName)

            partyNameGroupParent = ledgerItemModel.parent
            partyNameGroup = ledgerItemModel.parentGroup

            masterReservedName = ledgerItemModel.masterReservedName

            etAmount.setText(ledgerItemModel.amount)

            // A non-empty isBankAccount marks a bank ledger, so the cheque block is shown and
            // filled. For other items the block keeps the visibility set in the layout.
            if (ledgerItemModel.isBankAccount.isNotEmpty())
            {
                llCashDetails.visibility = View.VISIBLE

                etChequeNumber.setText(ledgerItemModel.chequeNumber)
                etSelectTransactionType.setText(ledgerItemModel.transactionType)
                etBankName.setText(ledgerItemModel.bankName)

                // Stored dates use yyyy-MM-dd, the same pattern onClickDone writes. chequeYear,
                // chequeMonth and chequeDay follow it, so the picker opens on the stored date.
                chequeCalenderDate = DateHelper.getFormattedCalendar("yyyy-MM-dd", ledgerItemModel.chequeCalenderDate)
                chequeYear = chequeCalenderDate.get(Calendar.YEAR)
                chequeMonth = chequeCalenderDate.get(Calendar.MONTH)
                chequeDay = chequeCalenderDate.get(Calendar.DAY_OF_MONTH)
                tvSelectChequeDate.text =
                    DateHelper.getFormattedDate("dd MMM yy", chequeCalenderDate)

            }

            // onClickDone later checks this button text to choose between updating and appending.
            btnDone.setText(R.string.str_update)

            /* Set Title */
            tvTitle?.text = resources.getString(R.string.str_update_contra)
        }

        if (isCanEdited())
        {
            // No fetch is made for a completed item, so its ledger suggestions stay empty.
            this.callPartyNames()
        }

        //Set Data
        this.setData()

    }

    /*----------------------- Text Watcher ------------------------------*/
    private val autoTextWatcher : TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any change to the ledger text drops the chosen party and hides the cheque block.
            // checkValidation then fails on partyName until a suggestion is picked again; typing a
            // name that matches a ledger is not enough.
            partyID = ""
            partyName = ""
            partyNameGroupParent = ""
            partyNameGroup = ""
            masterReservedName = ""

            llCashDetails.visibility = View.GONE
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    //---------------------------- Set Data-----------------------------------
    private fun setData()
    {
        //etAmount
        etAmount.addTextChangedListener(AmountTextWatcher(etAmount, object: OnItemClickListener{
            // Empty callback: AmountTextWatcher is handed a listener, but nothing here reacts to
            // it.
            override fun onItemClick(pos: Int) {
            }
        }))


        btnDone.setOnClickListener {
            // Done does nothing for a completed item, and onClickDone runs only after every
            // checkValidation test passes.
            if (isCanEdited())
            {
                if (this.checkValidation())
                {
                    this.onClickDone()
                }
            }
        }


        // Bound to the current name list. callPartyNames builds a new adapter when the ledgers
        // arrive, because it replaces that list rather than filling this one.
        addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(this, this.partyVoucherAddItemNames);
        actLedgerName.setAdapter(addVoucherItemNameAdapter);

        actLedgerName.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // The adapter maps the clicked row to a ledger name, which is then matched against
                // partyVoucherModels; with duplicate names the first match wins.
                val name = addVoucherItemNameAdapter.getSelectedModel(position);

                // size - 1 makes 0..count inclusive; for an empty list, 0..-1 is an empty range
                // and nothing is set.
                val count = partyVoucherModels.size - 1
                for (i in 0..count) {
                    if (partyVoucherModels[i].ledgerName == name) {
                        partyID = partyVoucherModels[i].id
                        partyName = partyVoucherModels[i].ledgerName
                        partyNameGroupParent = partyVoucherModels[i].parent
                        partyNameGroup = partyVoucherModels[i].parentGroup

                        masterReservedName = partyVoucherModels[i].guid

                        // A case-insensitive check of the model's guid against "Bank Accounts"
                        // decides whether the cheque block shows; every other ledger hides it.
                        if (partyVoucherModels[i].guid.lowercase(Locale.getDefault()) == "Bank Accounts".lowercase(Locale.getDefault())){
                            llCashDetails.visibility = View.VISIBLE
                        }
                        else{
                            llCashDetails.visibility = View.GONE
                        }

                        break
                    }
                }
            }

        }

        // Attached last, so the ledger name set in onCreate for an existing item does not clear
        // the party loaded with it.
        actLedgerName.addTextChangedListener(autoTextWatcher);
    }

    /*----------------------------------- Check Validation -----------------------------------*/
    private fun checkValidation(): Boolean
    {
        // Checks run in order and stop at the first failure, so each tap shows at most one dialog.
        if (etSelectType.text.toString().isEmpty())
        {
            ToastHelper.displayDialog(this, R.string.str_select_type)
            return false
        }

        /* Check Ledger Name */
        if (partyName.isEmpty())
        {
            ToastHelper.displayDialog(this, R.string.str_select_ledger_name)
            return false
        }

        if (etAmount.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_amount)
            return false
        }

        // Cheque fields are checked only while the bank block is shown. A transaction type of
        // "Cash", in any case, skips the cheque number, date and bank name checks.
        if (llCashDetails.visibility == View.VISIBLE)
        {
            if (etSelectTransactionType.text.toString().isEmpty())
            {
                ToastHelper.displayDialog(this, R.string.str_select_transaction_type)
                return false
            }
            else{
                if (etSelectTransactionType.text.toString().lowercase(Locale.getDefault()) != "Cash".lowercase(Locale.getDefault())){
                    if (etChequeNumber.text.toString().isEmpty())
                    {
                        ToastHelper.displayDialog(this, R.string.str_please_enter_cheque_number)
                        return false
                    }

                    // The date label is empty until a date is set, either from a stored bank item
                    // or from the picker.
                    if (tvSelectChequeDate.text.toString().isEmpty())
                    {
                        ToastHelper.displayDialog(this, R.string.str_select_cheque_date)
                        return false
                    }

                    if (etBankName.text.toString().isEmpty())
                    {
                        ToastHelper.displayDialog(this, R.string.str_please_enter_bank_name)
                        return false
                    }
                }
            }
        }

        return true
    }

    /*----------------------------------- Button Click Methods ------------------------------------*/
    private fun onClickDone(status : String = "") {
        // The button text picks add or update. onCreate switches it to str_update for an existing
        // item, so only while it reads str_done is a new model appended.
        if (btnDone.text.toString() == resources.getString(R.string.str_done))
        {
            val ledgerItemModel = ContraAddItemModel(
                etSelectType.text.toString(),
                partyName,
                partyID,
                partyNameGroupParent,
                partyNameGroup,
                masterReservedName,
                etAmount.text.toString(),
                if (llCashDetails.visibility == View.VISIBLE) "Bank Accounts" else "",
                etChequeNumber.text.toString(),
                etSelectTransactionType.text.toString(),
                etBankName.text.toString(),
                DateHelper.getFormattedDate("yyyy-MM-dd", chequeCalenderDate)
            )

            // Appended at the end of the shared list with no duplicate check; the only caller
            // passes no status, so the screen then closes.
            ApplicationLoader.getInstance().contraUpdateItemModels.add(ledgerItemModel)
            if (status.isEmpty()){
                onBackPressed()
            }
        }
        else
        {
            // Mutates the stored model in place, then assigns it back to the same index.
            val ledgerItemModel = ApplicationLoader.getInstance().contraUpdateItemModels[itemPosition]

            ledgerItemModel.type = etSelectType.text.toString()

            ledgerItemModel.ledgerName = partyName
            ledgerItemModel.ledgerId = partyID
            ledgerItemModel.parent = partyNameGroupParent
            ledgerItemModel.parentGroup = partyNameGroup

            ledgerItemModel.masterReservedName = masterReservedName

            ledgerItemModel.amount = etAmount.text.toString()

            // isBankAccount is rebuilt from the block's visibility: "Bank Accounts" when shown, ""
            // otherwise. onCreate reads it back on the next edit to decide whether to show the
            // block.
            ledgerItemModel.isBankAccount = if (llCashDetails.visibility == View.VISIBLE) "Bank Accounts" else ""
            ledgerItemModel.chequeNumber = etChequeNumber.text.toString()
            ledgerItemModel.transactionType = etSelectTransactionType.text.toString()
            ledgerItemModel.bankName = etBankName.text.toString()
            // Written as yyyy-MM-dd even when the block is hidden, so a cash line stores the
            // current picker date, which is today unless one was picked.
            ledgerItemModel.chequeCalenderDate = DateHelper.getFormattedDate("yyyy-MM-dd", chequeCalenderDate)

            ApplicationLoader.getInstance().contraUpdateItemModels[itemPosition] = ledgerItemModel
            if (status.isEmpty()){
                onBackPressed()
            }
        }
    }

    /*------------------------- Type ---------------------------------*/
    private fun onClickType()
    {
        // Types come from a fixed resource array. The chosen entry's text goes into etSelectType,
        // which checkValidation requires to be non-empty.
        val typeArray = resources.getStringArray(R.array.journal_type_array)

        val dialogTypes = AlertDialog.Builder(this)
        dialogTypes.setItems(
            typeArray
        ) { _: DialogInterface, pos: Int ->
            etSelectType.setText(typeArray[pos])
        }

        val dialogTypeTitle: View = View.inflate(this, R.layout.dialog_title, null)
        dialogTypeTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_type)
        dialogTypes.setCustomTitle(dialogTypeTitle)
        dialogTypes.create().show()
    }

    /*--------------------- Party Names ---------------------------------*/
    private fun callPartyNames()
    {
        val body = JsonObject()
        body.addProperty("userId", LoginHelper.getInstance().userData.userId)
        body.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        body.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"), body, object :
                ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Expects data.ledgerDetails. A missing key or malformed JSON throws and
                        // is only logged, which leaves the previous suggestion list in place.
                        val jsonResponse: JSONObject = JSONObject(response).getJSONObject("data")

                        val ledgerDetailsArray: JSONArray =
                            jsonResponse.getJSONArray("ledgerDetails")

                        // A fresh list replaces the one the setData adapter holds, which is why a
                        // new adapter is set below.
                        partyVoucherAddItemNames = arrayListOf()

                        val count = ledgerDetailsArray.length() - 1
                        for (i in 0..count) {
                            /* Only cash and bank ledgers */
                            if (JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "parent").lowercase(Locale.getDefault()) == "Cash-in-hand".lowercase(Locale.getDefault())
                                || JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "parent").lowercase(Locale.getDefault()) == "Bank Accounts".lowercase(Locale.getDefault())) {
                                val model = LedgerVoucherModel(
                                    JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "ledgerId"),
                                    JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "ledgerName"),
                                    JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "parent"),
                                    JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "parentgroup"),
                                    JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "masterReservedName")
                                )

                                // partyVoucherModels is appended to, not reset, and it is the list
                                // the item-click listener searches by name.
                                partyVoucherModels.add(model)
                                partyVoucherAddItemNames.add(JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "ledgerName"))
                            }
                        }

                        addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(this@UpdateContraItemActivity, partyVoucherAddItemNames);
                        actLedgerName.setAdapter(addVoucherItemNameAdapter);

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // Failures are ignored, and the autocomplete keeps whatever suggestions it already
                // had.
                override fun onFailure(errorMessage: String) {
                }
            }
        )
    }

    //-------------------- Select Transaction Type ----------------------------------
    private fun onClickSelectTransactionType(){
        // Types are fetched once: the first tap requests them and opens the dialog when they
        // arrive, and later taps reuse the cached list. If the reply holds no types, the list
        // stays empty and the next tap asks again.
        if (selectTransactionTypeReceiptModels.isEmpty())
        {
            this.callSelectTransactionType()
        }
        else
        {
            this.openDialogSelectTransactionType()
        }
    }

    private fun openDialogSelectTransactionType(){

        val dialog = AlertDialog.Builder(this)
        val dialogTitle: View = View.inflate(this, R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_transaction_type)
        dialog.setCustomTitle(dialogTitle)

        val dialogView: View = View.inflate(this, R.layout.dialog_list_without_search, null)

        dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)

        // Picking a row closes the dialog and copies the row's ledgerName, which holds the type
        // name from callSelectTransactionType, into the field.
        selectTransactionTypeReceiptPaymentDialogAdapter =
            LedgerReceiptPaymentDialogAdapter(
                this, selectTransactionTypeReceiptModels,
                object : OnLedgerReceiptPaymentItemClickListener {
                    override fun onItemClick(paymentModel: LedgerReceiptPaymentModel) {
                        // dialogSelectTransactionType is assigned below, before show, so it is
                        // initialised by the time a row can be tapped.
                        dialogSelectTransactionType.dismiss()
                        etSelectTransactionType.setText(paymentModel.ledgerName)
                    }
                })

        dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            selectTransactionTypeReceiptPaymentDialogAdapter

        dialog.setView(dialogView)
        dialogSelectTransactionType = dialog.create()
        dialogSelectTransactionType.show()
    }

    private fun callSelectTransactionType(){
        val body = JsonObject()
        body.addProperty("userId", LoginHelper.getInstance().userData.userId)
        body.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        body.addProperty("searchTerm", "")


        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getTransactionTypes"), body, object :
            ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonResponse: JSONObject = JSONObject(response).getJSONObject("data")
                    val selectTransactionTypeArray: JSONArray = jsonResponse.getJSONArray("transactionTypes")

                    val count = selectTransactionTypeArray.length() - 1
                    for (i in 0..count) {
                        // Each entry's name becomes a model with "" as its first argument; only
                        // the name is read back when a row is picked.
                        val model = LedgerReceiptPaymentModel(
                            "",
                            JsonHelper.getString(selectTransactionTypeArray.getJSONObject(i), "name")
                        )

                        selectTransactionTypeReceiptModels.add(model)
                    }

                    // The dialog opens only after a successful parse, so the first tap shows
                    // nothing if the request fails.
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

    /*--------------------------------- Cheque Date ---------------------------------*/
    private fun onClickSelectChequeDate() {
        // Opens on the last picked or loaded date, since chequePickerListener updates the same
        // three fields.
        val dialog = DatePickerDialog(
            this,
            chequePickerListener,
            chequeYear,
            chequeMonth,
            chequeDay
        )
        dialog.show()
    }

    /**
     * Year, 0-based month and day mirroring chequeCalenderDate, kept as the picker's starting
     * date.
     */
    private var chequeYear: Int = 0
    private var chequeMonth: Int = 0
    private var chequeDay: Int = 0
    private var chequeCalenderDate: Calendar = Calendar.getInstance()
    private val chequePickerListener: DatePickerDialog.OnDateSetListener =
        object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                // Sets fields on the same Calendar instance in place, keeping its time of day;
                // onClickDone formats only the date part.
                chequeCalenderDate.set(Calendar.YEAR, year)
                chequeCalenderDate.set(Calendar.MONTH, month)
                chequeCalenderDate.set(Calendar.DAY_OF_MONTH, day)
                chequeYear = year
                chequeMonth = month
                chequeDay = day

                try {
                    tvSelectChequeDate.text =
                        DateHelper.getFormattedDate("dd MMM yy", chequeCalenderDate)
                } catch (e: Exception) {
                    LogHelper.e(e.message!!)
                }
            }
        }

    /**
     * Created in openDialogSelectTransactionType; reading it before the first dialog opens throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialogSelectTransactionType: AlertDialog
    private lateinit var selectTransactionTypeReceiptPaymentDialogAdapter: LedgerReceiptPaymentDialogAdapter;

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    /**
     * Set in setData and replaced in callPartyNames; the ledger item-click listener resolves
     * positions through whichever one is current.
     */
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter;

    /**
     * The selected ledger comes either from the stored item in onCreate or from a suggestion, and
     * autoTextWatcher clears it. An empty partyName fails validation.
     */
    private var partyID: String = ""
    private var partyName: String = ""
    private var partyNameGroup: String = ""
    private var partyNameGroupParent: String = ""

    private var masterReservedName: String = ""

    /**
     * Full models for the filtered ledgers, parallel in content to partyVoucherAddItemNames, and
     * searched by name when a suggestion is clicked.
     */
    private var partyVoucherModels: ArrayList<LedgerVoucherModel> = arrayListOf()
    private var partyVoucherAddItemNames: ArrayList<String> = arrayListOf()
    /**
     * Cached transaction types. The dialog adapter reads this list, and it is only ever filled,
     * never cleared.
     */
    private var selectTransactionTypeReceiptModels : ArrayList<LedgerReceiptPaymentModel> = arrayListOf()

}
