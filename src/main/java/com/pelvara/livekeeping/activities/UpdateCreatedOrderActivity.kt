/*
 * Loads an existing sales or purchase order voucher from the server, lets the user edit its party,
 * ledger, date, items and extra ledgers, and posts the rebuilt voucher back. callVoucherDetails
 * fills the shared ApplicationLoader item list and ledgerOrderMoreModels, then chains
 * callLedgerNames and callPartyNames to fill the two autocomplete fields. loadTotalAmount
 * recomputes subtotal, taxes and net amount from those lists whenever they change. onClickOrder
 * turns the same lists into stock item and ledger entries, with signs chosen by voucher type. A
 * COMPLETED status makes the screen read-only, and the share button fetches a PDF of the voucher.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.annotation.SuppressLint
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

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.adapters.CreateOrderTaxesDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerOrderDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerOrderMoreAdapter
import com.pelvara.livekeeping.adapters.OrderAddItemAdapter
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
import com.pelvara.livekeeping.interfaces.OnCreateOrderItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerOrderItemClickListener
import com.pelvara.livekeeping.models.AddOrderItemNameTaxModel
import com.pelvara.livekeeping.models.LedgerOrderModel
import com.pelvara.livekeeping.models.LedgerOrderMoreModel
import com.pelvara.livekeeping.models.OrderAddItemModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_update_created_order.*
import kotlinx.android.synthetic.main.dialog_list_without_search.view.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the voucher's identifiers and party data as plain fields copied from the server response,
 * so onClickOrder sends them back unchanged unless a new party pick or a new ledger pick replaces
 * them.
 */
class UpdateCreatedOrderActivity : AppCompatActivity() {

    /**
     * Net amount shown on screen and sent as the party ledger entry: item subtotal plus all item
     * taxes, minus Debit and plus Credit extra-ledger amounts, as last set by loadTotalAmount.
     */
    private var totalAmount = 0.00
    /**
     * Status from the launching intent; it stays empty when no status extra is passed, which
     * isCanEdited treats as editable.
     */
    private var status: String = ""

    /**
     * parentType drives the read-only title, the ledger list filter, the ledger group request and
     * the extra-ledger arithmetic in loadTotalAmount; voucherType decides the Debit and Credit
     * mapping of extra ledgers and which addresses are sent.
     */
    private var parentType: String = ""
    private var voucherType: String = ""

    /**
     * partyId and partyName are set together from the voucher or from a list pick and cleared
     * together by autoPartyTextWatcher; checkValidation only tests partyName.
     */
    private var partyId: String = ""
    private var partyName: String = ""
    /**
     * Party group, GSTIN and address values sent in the party ledger entry and request header;
     * callVoucherDetails sets them first and callGetLedgerDetails replaces them after a new party
     * pick.
     */
    private var partyNameGroup: String = ""
    private var partyNameGroupParent: String = ""
    private var partyNameGST: String = ""
    private var partyGSTIN: String = ""
    private var partyNameAddress: String = ""
    /**
     * partyOrderModels pairs each party id with its name, while partyOrderNames holds only the
     * names given to the autocomplete adapter; a pick is matched back to its id by name.
     */
    private var partyOrderModels = ArrayList<LedgerOrderModel>()
    private var partyOrderNames = ArrayList<String>()
    /**
     * Flat list shown by the taxes dialog, with a header row per item followed by that item's tax
     * rows; loadTotalAmount replaces it with a new list on every call.
     */
    private var addOrderItemNameTaxInfoModels = ArrayList<AddOrderItemNameTaxModel>()
    /**
     * The one sales or purchase ledger written into every stock item entry on save;
     * autoTextWatcher clears it on any edit of the ledger field.
     */
    private var ledgerGuid: String = ""
    private var ledgerName: String = ""
    private var ledgerOrderModels = ArrayList<LedgerOrderModel>()
    private var ledgerOrderNames = ArrayList<String>()
    /**
     * Group name chosen in the first group dialog, used as the parent filter by
     * callLedgerGroupByParent.
     */
    private var ledgerParent: String = ""
    /**
     * Cached after the first successful fetch, so the group dialog reopens without another
     * request.
     */
    private var ledgerOrderGroupModels = ArrayList<LedgerOrderModel>()
    private var ledgerOrderGroupByParentModels = ArrayList<LedgerOrderModel>()
    /**
     * voucherId identifies the voucher in every request; voucherReservedName decides item, tax and
     * party amount signs and which update endpoint onClickOrder calls.
     */
    private var voucherId: String = ""
    private var voucherReservedName: String = ""
    /**
     * Date the picker opens on; set to today in onCreate and updated on each pick so the picker
     * reopens on the last chosen day.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    private var calenderDate = Calendar.getInstance()
    private lateinit var orderAddItemAdapter: OrderAddItemAdapter
    private lateinit var ledgerOrderAdapter: AutoCompleteTextViewAdapter
    private lateinit var ledgerOrderMoreAdapter: LedgerOrderMoreAdapter
    private lateinit var partyOrderAdapter: AutoCompleteTextViewAdapter
    private lateinit var ledgerOrderGroupDialogAdapter: LedgerOrderDialogAdapter
    private lateinit var ledgerOrderGroupByParentDialogAdapter: LedgerOrderDialogAdapter
    private var dialogTaxes: AlertDialog? = null
    private lateinit var createOrderTaxesDialogAdapter: CreateOrderTaxesDialogAdapter
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private var dialog: AlertDialog? = null
    /**
     * Tax mode derived from company and party GSTINs in callVoucherDetails and
     * callGetLedgerDetails, and passed to UpdateOrderItemActivity under the key gstNumber.
     */
    private var isGujaratGSTNumber = 0
    /**
     * Extra ledgers, loaded from entries flagged isMoreLedgerField 1 or added through the two
     * group dialogs; each amount is a string that may stay empty until the user types one.
     */
    private var ledgerOrderMoreModels = ArrayList<LedgerOrderMoreModel>()

    /**
     * Any edit of the ledger field forgets the picked ledger, so checkValidation rejects free text
     * until a name is picked from the list, which sets both fields again. Code that sets this text
     * itself removes the watcher first so the loaded ledger survives.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            ledgerGuid = ""
            ledgerName = ""
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Works like autoTextWatcher for the party field. It clears only the party id and name; the
     * group, address and GSTIN fields keep the previous party's values until callGetLedgerDetails
     * runs for a new pick.
     */
    private val autoPartyTextWatcher = object : TextWatcher {
        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            partyId = ""
            partyName = ""
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Row callbacks from OrderAddItemAdapter. Update opens UpdateOrderItemActivity with the row
     * index into the shared item list, the tax mode and the status; delete asks for confirmation
     * first.
     */
    private val onCreateOrderItemClickListener = object : OnCreateOrderItemClickListener {
        override fun onUpdateClick(position: Int) {
            Utility.callActivity(
                this@UpdateCreatedOrderActivity,
                UpdateOrderItemActivity::class.java,
                "itemId",
                position,
                "gstNumber",
                isGujaratGSTNumber,
                "status",
                status
            )
        }

        override fun onDeleteClick(position: Int) {
            openDeleteDialog(position)
        }
    }

    /**
     * Stores the picked date both in calenderDate and in year, month and day, then shows it as
     * day, short month name and two-digit year, the same dd MMM yy pattern onClickOrder parses
     * back into yyyy-MM-dd.
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
        calenderDate[Calendar.YEAR] = selectedYear
        calenderDate[Calendar.MONTH] = selectedMonth
        calenderDate[Calendar.DAY_OF_MONTH] = selectedDay
        val financialStartDate = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
        financialStartDate[Calendar.YEAR] = financialStartDate[Calendar.YEAR] + 1
        year = selectedYear
        month = selectedMonth
        day = selectedDay
        // A formatting failure only logs its message and leaves the field's previous text in
        // place.
        try {
            etDate.setText(
                DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString()
            )
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * True unless status equals COMPLETED ignoring case; an empty status, from an intent without
     * the extra, counts as editable.
     */
    private fun isCanEdited(): Boolean {
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_order)
        tvTitle?.text = resources.getString(R.string.str_update_order)
        // Any status extra, whatever its value, disables the text fields and hides the add, update
        // and more-ledger controls; the click handlers below still guard on isCanEdited
        // separately.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            etNarrationComment.isEnabled = false
            etVoucherNumber.isEnabled = false
            actLedgerName.isEnabled = false
            actPartyName.isEnabled = false
            tvAddItem.visibility = View.INVISIBLE
            btnUpdateOrder.visibility = View.GONE
            tvAddMoreLedgers.visibility = View.GONE
        }
        // Goes through the overridden onBackPressed, so the left button closes the screen through
        // Utility.killActivity.
        llLeft.setOnClickListener {
            onBackPressed()
        }
        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener {
            shareReport()
        }

        // voucherId is required; the non-null assertion throws if the launching intent omits it. A
        // voucherNumber extra only pre-fills the field until the server's number replaces it.
        voucherId = intent.getStringExtra("voucherId")!!
        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }
        // The picker starts on today's date until the user picks one; the loaded voucher date only
        // fills the text field.
        calenderDate = Calendar.getInstance()
        year = calenderDate[Calendar.YEAR]
        month = calenderDate[Calendar.MONTH]
        day = calenderDate[Calendar.DAY_OF_MONTH]
        etDate.setOnClickListener {
            if (isCanEdited()) {
                onClickDate()
            }
        }
        // Adding an item passes only the tax mode and no itemId, unlike onUpdateClick, which
        // passes the row index.
        tvAddItem.setOnClickListener {
            if (isCanEdited()) {
                Utility.callActivity(
                    this@UpdateCreatedOrderActivity,
                    UpdateOrderItemActivity::class.java,
                    "gstNumber",
                    isGujaratGSTNumber
                )
            }
        }
        // Tax details stay available for read-only orders, since this click has no isCanEdited
        // guard.
        ivTaxInfo.setOnClickListener {
            onClickTaxes()
        }
        tvAddMoreLedgers.setOnClickListener {
            if (isCanEdited()) {
                onClickLedgerGroup()
            }
        }
        // Validation runs only for editable orders, and onClickOrder only when every check passes.
        btnUpdateOrder.setOnClickListener {
            if (isCanEdited() && checkValidation()) {
                onClickOrder()
            }
        }
        // The item list is shared through the ApplicationLoader singleton, the same list the item
        // screen is opened against by index; clearing it here drops items left from an earlier
        // screen before callVoucherDetails refills it.
        ApplicationLoader.getInstance()
            .orderUpdateItemModels.clear()
        // The last argument is 1 for an editable order and 0 for a read-only one; the extra-ledger
        // adapter below uses the same convention.
        orderAddItemAdapter = OrderAddItemAdapter(
            this,
            ApplicationLoader.getInstance().orderUpdateItemModels,
            onCreateOrderItemClickListener,
            if (isCanEdited()) 1 else 0
        )
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = orderAddItemAdapter

        ledgerOrderMoreAdapter =
            LedgerOrderMoreAdapter(this, ledgerOrderMoreModels, if (isCanEdited()) 1 else 0)
        recyclerViewLedgers.isNestedScrollingEnabled = false
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = ledgerOrderMoreAdapter

        // Both adapters above must exist before this request's success handler runs, since it
        // notifies them after filling their lists.
        callVoucherDetails()
        // Totals start as a rupee-signed zero; loadTotalAmount replaces them with formatted
        // amounts once items are loaded.
        tvSubTotalValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvTaxesAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvNetAmountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        // This adapter starts over the still-empty name list; callLedgerNames later builds a new
        // list and a new adapter over it.
        ledgerOrderAdapter = AutoCompleteTextViewAdapter(
            this@UpdateCreatedOrderActivity,
            ledgerOrderNames
        )
        actLedgerName.setAdapter(ledgerOrderAdapter)

        // The adapter reports the picked name, and the first ledger model with that exact name
        // supplies the guid, so with duplicate names the first one wins. The listener reads the
        // ledgerOrderAdapter field at click time, so it follows the adapter replaced by
        // callLedgerNames.
        actLedgerName.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, pos, id ->
                val model = ledgerOrderAdapter.getSelectedModel(pos)
                for (i in ledgerOrderModels.indices) {
                    if (ledgerOrderModels[i].ledgerName == model) {
                        ledgerGuid = ledgerOrderModels[i].id
                        ledgerName = ledgerOrderModels[i].ledgerName
                        break
                    }
                }
            }
        actLedgerName.addTextChangedListener(autoTextWatcher)
        // The hint shows a typing prompt while the field has focus and returns to the plain ledger
        // label when focus leaves.
        actLedgerName.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                actLedgerName.hint =
                    "Start Typing " + resources.getString(R.string.str_ledger_name)
                actLedgerName.requestFocus()
            } else {
                actLedgerName.hint = resources.getString(R.string.str_ledger_name)
            }
        }

        partyOrderAdapter =
            AutoCompleteTextViewAdapter(this@UpdateCreatedOrderActivity, partyOrderNames)
        actPartyName.setAdapter(partyOrderAdapter)

        // Same name lookup as the ledger field; after a match callGetLedgerDetails fetches the new
        // party's address, GSTIN and groups and recomputes the tax mode.
        actPartyName.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, pos, id ->
                val model = partyOrderAdapter.getSelectedModel(pos)
                for (i in partyOrderModels.indices) {
                    if (partyOrderModels[i].ledgerName == model) {
                        partyId = partyOrderModels[i].id
                        partyName = partyOrderModels[i].ledgerName
                        callGetLedgerDetails()
                        break
                    }
                }
            }
        actPartyName.addTextChangedListener(autoPartyTextWatcher)
        actPartyName.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                actPartyName.hint = "Start Typing " + resources.getString(R.string.str_party_name)
                actPartyName.requestFocus()
            } else {
                actPartyName.hint = resources.getString(R.string.str_party_name)
            }
        }
    }

    /**
     * Confirmation removes the row at pos, the index captured from the item callback, not the
     * position the dialog listener receives; totals are recomputed afterwards because subtotal and
     * taxes include the removed row.
     */
    private fun openDeleteDialog(pos: Int) {
        ToastHelper.displayDialogOkCancel(
            this,
            resources.getString(R.string.str_are_you_sure_you_want_to_delete),
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    ApplicationLoader.getInstance().orderUpdateItemModels.removeAt(pos)
                    orderAddItemAdapter.notifyDataSetChanged()
                    loadTotalAmount()
                }
            })
    }

    /**
     * Copies the voucher into the screen in one pass: header and party fields, tax mode,
     * narration, items with their taxes, then ledger entries. Ledger entries come after items
     * because entries not flagged as extra ledgers fill in parent and parentGroup on item taxes
     * with the same ledgerGuid. Only then are totals computed and, for editable orders, the ledger
     * and party lists requested.
     */
    private fun callVoucherDetails() {
        val requestObject = JsonObject()
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestObject.addProperty("voucher_id", voucherId)
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this@UpdateCreatedOrderActivity,
            WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val responseObject = JSONObject(response).getJSONObject("data")
                    val voucherDetails = responseObject.getJSONObject("voucherdetails")

                    partyId = JsonHelper.getString(voucherDetails, "partyLedgerGuid")
                    partyName = JsonHelper.getString(voucherDetails, "partyLedgerName")
                    // The watcher is removed while the text is set, so the party id and name just
                    // read are not cleared by it.
                    actPartyName.removeTextChangedListener(autoPartyTextWatcher)
                    actPartyName.setText(partyName)
                    actPartyName.addTextChangedListener(autoPartyTextWatcher)
                    // The server's date string is shown as received; onClickOrder later parses
                    // whatever the field holds with the dd MMM yy pattern.
                    etDate.setText(JsonHelper.getString(voucherDetails, "voucherDate"))

                    parentType = JsonHelper.getString(voucherDetails, "parentType")
                    etVoucherNumber.setText(JsonHelper.getString(voucherDetails, "voucherNumber"))
                    voucherType = JsonHelper.getString(voucherDetails, "voucherType")
                    partyNameGroup = JsonHelper.getString(voucherDetails, "ledgerGroup")
                    partyNameGroupParent =
                        JsonHelper.getString(voucherDetails, "ledgerGroupParent")
                    partyNameGST = JsonHelper.getString(voucherDetails, "conSigneegstin")
                    partyNameAddress = JsonHelper.getString(voucherDetails, "basicSenderAddress")
                    partyGSTIN = JsonHelper.getString(voucherDetails, "partygstIn")
                    // A status extra marks the read-only view, where the title shows the parent
                    // type instead of the update title.
                    if (intent.hasExtra("status")) {
                        tvTitle?.text = parentType
                    }

                    // 2: party has no GSTIN or shares the company's state code, 1: state codes differ, 0: company has no GSTIN
                    val partyGSTNumber: String =
                        JsonHelper.getString(voucherDetails, "clientGSTNo").trim { it <= ' ' }
                    // Example: a company GSTIN starting 11 and a party GSTIN starting 12: the
                    // party is not empty or a dash, and 12 is not a prefix of the company number,
                    // so the mode is 1; a party GSTIN starting 11 gives 2.
                    isGujaratGSTNumber = if (LoginHelper.getInstance().userData.companyGSTNumber.trim().isNotEmpty() && LoginHelper.getInstance().userData.companyGSTNumber.trim() != "-") {
                        if (partyGSTNumber.isEmpty() || partyGSTNumber == "-") {
                            2
                        } else {
                            if (LoginHelper.getInstance().userData.companyGSTNumber.trim().isEmpty() || LoginHelper.getInstance().userData.companyGSTNumber.trim() == "-" || partyGSTNumber.isEmpty() || partyGSTNumber == "-") {
                                0
                            } else {
                                val s: String = partyGSTNumber.substring(0, 2)
                                if (LoginHelper.getInstance().userData.companyGSTNumber.startsWith(s)) {
                                    2
                                } else {
                                    1
                                }
                            }
                        }
                    } else {
                        0
                    }
                    LogHelper.e("gst calc $isGujaratGSTNumber")

                    voucherReservedName =
                        JsonHelper.getString(voucherDetails, "voucherReservedName")

                    // onClickOrder saves the narration as an id and creator prefix, then five
                    // spaces, five dashes, five spaces and the user's comment. Splitting at the
                    // first dashes with limit 2 keeps only the comment: for Id : 15 ----- deliver
                    // fast, split[1] trimmed is deliver fast. A narration without dashes leaves
                    // the comment field untouched.
                    try {
                        val split: List<String> =
                            JsonHelper.getString(voucherDetails, "narration").split("-----", limit = 2)
                        if (split.size > 1) {
                            etNarrationComment?.setText(split[1].trim { it <= ' ' })
                        }
                    } catch (e: Exception) {
                        etNarrationComment.setText(
                            JsonHelper.getString(
                                voucherDetails,
                                "narration"
                            )
                        )
                        LogHelper.e(e.message)
                    }

                    // Every item entry overwrites ledgerGuid and ledgerName, so the last item's
                    // ledger ends up in the field; onClickOrder then writes that one ledger into
                    // every item.
                    val stockItemEntriesArray: JSONArray =
                        voucherDetails.getJSONArray("stockItemEntries")
                    for (i in 0 until stockItemEntriesArray.length()) {
                        val stockItemEntries: JSONObject =
                            stockItemEntriesArray.getJSONObject(i)

                        ledgerGuid = JsonHelper.getString(stockItemEntries, "ledgerGuid")
                        ledgerName = JsonHelper.getString(stockItemEntries, "ledgerName")
                        actLedgerName.removeTextChangedListener(autoTextWatcher)
                        actLedgerName.setText(ledgerName)
                        actLedgerName.addTextChangedListener(autoTextWatcher)

                        val stockItemName: String =
                            JsonHelper.getString(stockItemEntries, "stockItemName")
                        val qty: String = JsonHelper.getString(stockItemEntries, "qty")
                        // The server stores each rate as "rate/unit", so "150/Nos" gives rate
                        // "150" here and base unit "Nos" below. A rate with no "/" gives an empty
                        // base unit.
                        val rates: String =
                            JsonHelper.getString(stockItemEntries, "rate").split("/")[0]
                        val discount: String =
                            JsonHelper.getString(stockItemEntries, "discount")
                        val amount: String =
                            JsonHelper.getString(stockItemEntries, "amount")
                        // Every & is removed from stock group and category here; onClickOrder adds
                        // one back only in front of two exact values.
                        val groups: String =
                            JsonHelper.getString(stockItemEntries, "stockGroup").replace("&", "")
                        val categories: String =
                            JsonHelper.getString(stockItemEntries, "stockCategory")
                                .replace("&", "")
                        val baseUnits: String =
                            JsonHelper.getString(stockItemEntries, "rate").split("/").getOrElse(1) { "" }
                        val rateOfVAT: String =
                            JsonHelper.getString(stockItemEntries, "vatTaxRate")
                        val hsnCode: String =
                            JsonHelper.getString(stockItemEntries, "hsnCode")
                        val godownsName: String =
                            JsonHelper.getString(stockItemEntries, "godownName")
                        // This empty list is only a placeholder; the item's tax list is replaced
                        // with taxesModels once its taxes array has been read.
                        val addOrderItemNameTaxModels = java.util.ArrayList<AddOrderItemNameTaxModel>()
                        val itemGuid = JsonHelper.getString(stockItemEntries, "stockItemGuid")
                        val description = JsonHelper.getString(stockItemEntries, "descriptions")

                        val addOrderItemModel = OrderAddItemModel(
                            stockItemName,
                            qty,
                            rates,
                            discount,
                            amount,
                            groups,
                            categories,
                            baseUnits,
                            rateOfVAT,
                            hsnCode,
                            godownsName,
                            addOrderItemNameTaxModels,
                            itemGuid,
                            description
                        )

                        // Each tax starts at 0.00 with empty parent fields; the amount is filled
                        // from a present, non-empty amount value, and the parents come later from
                        // the ledger entries loop. isStockItemMoreLedger 1 marks the row with
                        // ledgerOrTax true.
                        val orderStockItemEntriesTaxesArray: JSONArray =
                            stockItemEntries.getJSONArray("taxes")
                        val taxesModels = java.util.ArrayList<AddOrderItemNameTaxModel>()
                        for (j in 0 until orderStockItemEntriesTaxesArray.length()) {
                            val taxesObject =
                                orderStockItemEntriesTaxesArray.getJSONObject(j)
                            LogHelper.e(taxesObject.toString())

                            val name = JsonHelper.getString(taxesObject, "name")
                            val gstRate =
                                JsonHelper.getDouble(taxesObject, "ratePer").toString()
                            val access = JsonHelper.getString(taxesObject, "ledgerName")
                            val ledgerGuid =
                                JsonHelper.getString(taxesObject, "ledgerGuid")
                            val ledgerOrTax =
                                JsonHelper.getInt(taxesObject, "isStockItemMoreLedger") == 1

                            val taxesModel =
                                AddOrderItemNameTaxModel(
                                    name,
                                    gstRate,
                                    0.00,
                                    access,
                                    "",
                                    "",
                                    false,
                                    ledgerGuid,
                                    ledgerOrTax
                                )
                            // The sign of the tax amount is dropped here; onClickOrder reapplies
                            // one from voucherReservedName when taxes are merged into ledger
                            // entries.
                            if (taxesObject.has("amount")) {
                                if (JsonHelper.getString(taxesObject, "amount").isNotEmpty() && JsonHelper.getString(taxesObject, "amount").isNotEmpty()) {
                                    taxesModel.amount =
                                        Utility.getAbsoluteValue(
                                            JsonHelper.getString(
                                                taxesObject,
                                                "amount"
                                            ).toDouble()
                                        )
                                }
                            }
                            taxesModels.add(taxesModel)
                        }
                        addOrderItemModel.addOrderItemNameTaxModels = taxesModels

                        // Each rebuilt item, taxes included, goes into the shared list the
                        // recycler adapter shows.
                        ApplicationLoader.getInstance().orderUpdateItemModels.add(addOrderItemModel)
                    }

                    // The extra-ledger list is cleared before reading so a repeated load does not
                    // duplicate rows.
                    val ledgerEntriesArray: JSONArray = voucherDetails.getJSONArray("ledgerEntries")
                    ledgerOrderMoreModels.clear()
                    for (i in 0 until ledgerEntriesArray.length()) {
                        val ledgerEntriesObject: JSONObject =
                            ledgerEntriesArray.getJSONObject(i)
                        if (JsonHelper.getString(
                                ledgerEntriesObject,
                                "isMoreLedgerField"
                            ) == "1"
                        ) {

                            val ledgerName =
                                JsonHelper.getString(ledgerEntriesObject, "ledgerName")
                            val ledgerGroup =
                                JsonHelper.getString(ledgerEntriesObject, "ledgerGroup")
                            val ledgerGroupParent =
                                JsonHelper.getString(ledgerEntriesObject, "ledgerGroupParent")
                            // Only the absolute amount is stored; its sign is kept as Debit or
                            // Credit instead.
                            val amount = Utility.getAbsoluteValue(
                                JsonHelper.getString(
                                    ledgerEntriesObject,
                                    "amount"
                                )
                            )
                            val ledgerGuid =
                                JsonHelper.getString(ledgerEntriesObject, "ledgerGuid")
                            val orderLedgerMoreModel = LedgerOrderMoreModel(
                                ledgerName,
                                ledgerGroup,
                                ledgerGroupParent,
                                "Debit",
                                amount,
                                ledgerGuid
                            )
                            // A negative amount becomes Credit on a Purchase Order and Debit
                            // otherwise; a positive one becomes Debit on a Purchase Order and
                            // Credit otherwise. onClickOrder applies the reverse mapping, so a
                            // Debit extra ledger of 50 on a sales order loads from -50 and is
                            // saved as -50 again.
                            if (JsonHelper.getString(
                                    ledgerEntriesObject,
                                    "amount"
                                ).toDouble() < 0
                            ) {
                                if (voucherType.lowercase(Locale.getDefault()) == "Purchase Order".lowercase(
                                        Locale.getDefault()
                                    )
                                ) {
                                    orderLedgerMoreModel.debitCredit = "Credit"
                                } else {
                                    orderLedgerMoreModel.debitCredit = "Debit"
                                }
                            } else {
                                if (voucherType.lowercase(Locale.getDefault()) == "Purchase Order".lowercase(
                                        Locale.getDefault()
                                    )
                                ) {
                                    orderLedgerMoreModel.debitCredit = "Debit"
                                } else {
                                    orderLedgerMoreModel.debitCredit = "Credit"
                                }
                            }
                            ledgerOrderMoreModels.add(orderLedgerMoreModel)
                            // The adapter is notified after each added row, so the extra-ledger
                            // list redraws while entries are read.
                            ledgerOrderMoreAdapter.notifyDataSetChanged()

                        } else {
                            // Entries without the extra-ledger flag are tax or party entries; each
                            // is matched by ledgerGuid against every tax row of every item, and
                            // each match takes that entry's ledger group and group parent, which
                            // onClickOrder sends back in the tax ledger entries.
                            for (j in ApplicationLoader.getInstance().orderUpdateItemModels.indices) {
                                val addOrderItemModel =
                                    ApplicationLoader.getInstance().orderUpdateItemModels[j]
                                for (k in addOrderItemModel.addOrderItemNameTaxModels.indices) {
                                    if (addOrderItemModel.addOrderItemNameTaxModels[k].guid == JsonHelper.getString(
                                            ledgerEntriesObject,
                                            "ledgerGuid"
                                        )
                                    ) {
                                        addOrderItemModel.addOrderItemNameTaxModels[k]
                                            .parent = JsonHelper.getString(
                                            ledgerEntriesObject,
                                            "ledgerGroup"
                                        )
                                        addOrderItemModel.addOrderItemNameTaxModels[k]
                                            .parentGroup = JsonHelper.getString(
                                            ledgerEntriesObject,
                                            "ledgerGroupParent"
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Totals are computed once items, taxes and extra ledgers are all in place;
                    // the ledger list, and through it the party list, is only fetched while the
                    // order can still be edited.
                    loadTotalAmount()
                    orderAddItemAdapter.notifyDataSetChanged()

                    if (isCanEdited()) {
                        callLedgerNames()
                    }
                }

                // On failure only a message is shown; the item list stays empty and the totals
                // stay at zero.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Checks in a fixed order and stops at the first failure with its message: voucher number,
     * party picked from the list, ledger picked from the list, at least one item, then no extra
     * ledger with an empty amount or a lone decimal point. Because the text watchers clear picked
     * names on any edit, a typed but unpicked name fails here.
     */
    private fun checkValidation(): Boolean {

        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreatedOrderActivity,
                R.string.str_please_enter_voucher_number
            )
            return false
        } else if (partyName.isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreatedOrderActivity,
                R.string.str_please_select_party_name
            )
            return false
        } else if (ledgerName.isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreatedOrderActivity,
                R.string.str_please_enter_ledger_name
            )
            return false
        } else if (ApplicationLoader.getInstance().orderUpdateItemModels.size == 0) {
            ToastHelper.displayDialog(
                this@UpdateCreatedOrderActivity,
                R.string.str_please_add_item_to_update_order
            )
            return false
        } else {
            if (ledgerOrderMoreModels.size != 0) {
                var isAmount = false
                for (i in ledgerOrderMoreModels.indices) {
                    if (ledgerOrderMoreModels[i].amount.isEmpty() || ledgerOrderMoreModels[i].amount == ".") {
                        isAmount = true
                        break
                    }
                }

                if (isAmount) {
                    ToastHelper.displayDialog(
                        this@UpdateCreatedOrderActivity,
                        R.string.str_add_amount_in_more_ledgers
                    )
                    return false
                } else {
                    return true
                }
            } else {
                return true
            }
        }
    }

    /**
     * Builds the update request from screen state and the shared item list: header fields, one
     * stock entry per item, one ledger entry per distinct tax ledger, one per extra ledger, and a
     * final party entry for totalAmount. It uses totalAmount as loadTotalAmount last left it, and
     * voucherReservedName picks both amount signs and the endpoint.
     */
    private fun onClickOrder() {
        // The narration prefix is Id : and the voucher number followed by five spaces, then
        // Created By with the user's first and last names when a first name is set.
        val message = StringBuilder()
        message.append("Id : " + etVoucherNumber.text.toString() + "     ")
        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            message.append("Created By : "+LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName)
        }

        val requestObject = JsonObject()
        requestObject.addProperty("voucher_id", voucherId)
        // An empty date field sends empty voucher and reference dates; otherwise the field is
        // parsed as dd MMM yy and both dates are sent as yyyy-MM-dd.
        if (etDate.text.toString() == "") {
            requestObject.addProperty("voucherDate", "")
            requestObject.addProperty("referenceDate", "")
        } else {
            requestObject.addProperty(
                "voucherDate", DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd", etDate.text.toString()
                )
            )
            requestObject.addProperty(
                "referenceDate", DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd", etDate.text.toString()
                )
            )
        }
        requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // company_id falls back to companyId when the user data has no separate company_id.
        val companyId: String =
            if (LoginHelper.getInstance().userData.company_id.isEmpty()) {
                LoginHelper.getInstance().userData.companyId
            } else {
                LoginHelper.getInstance().userData.company_id
            }
        requestObject.addProperty("company_id", companyId)
        requestObject.addProperty(
            "voucherNumber",
            etVoucherNumber.text.toString()
        )
        requestObject.addProperty("isAccountingInvoice", false)
        requestObject.addProperty("partyGuid", partyId)
        requestObject.addProperty("partyName", partyName)
        requestObject.addProperty("isTransfer", "0")
        requestObject.addProperty("partyLedgerGuid", partyId)
        requestObject.addProperty("partyLedgerName", partyName)
        requestObject.addProperty("transferComment", "")
        requestObject.addProperty("voucherType", voucherType)
        // With a comment, the narration ends in five spaces, five dashes, five spaces and the
        // comment, the marker callVoucherDetails splits on when loading; an empty comment adds
        // nothing after the prefix.
        requestObject.addProperty(
            "narration", message.toString() + "" + if (etNarrationComment.text.toString().isEmpty()) {
                ""
            } else {
                "     -----     " + etNarrationComment.text.toString()
            }
        )
        requestObject.addProperty("isInvoice", "No")
        requestObject.addProperty("parentType", parentType)
        requestObject.addProperty("reference", etVoucherNumber.text.toString())
        // A Sales Order sends the party's GSTIN and address as consignee and buyer; any other type
        // sends the company's GSTIN and address as consignee and buyer, with the party address as
        // sender.
        if (voucherType == "Sales Order") {
            requestObject.addProperty("conSigneegstin", partyNameGST)
            requestObject.addProperty("basicBuyerAddress", partyNameAddress)
            requestObject.addProperty("basicSenderAddress", partyNameAddress)
        } else {
            requestObject.addProperty(
                "conSigneegstin",
                LoginHelper.getInstance().userData.companyGSTNumber
            )
            requestObject.addProperty(
                "basicBuyerAddress",
                LoginHelper.getInstance().userData.companyAddress
            )
            requestObject.addProperty("basicSenderAddress", partyNameAddress)
        }
        requestObject.addProperty("partygstIn", partyGSTIN)

        val stockItemEntriesArray = JsonArray()
        for (mainPosition in ApplicationLoader.getInstance().orderUpdateItemModels.indices) {
            val addOrderItemModel =
                ApplicationLoader.getInstance().orderUpdateItemModels[mainPosition]

            val stockItemEntriesObject = JsonObject()
            // Item amounts are positive for a Sales Order and negated for anything else, rounded
            // through Utility.getTwoDecimalAmount; the party entry at the end carries the opposite
            // sign.
            stockItemEntriesObject.addProperty(
                "amount",
                if (voucherReservedName == "Sales Order") {
                    Utility.getTwoDecimalAmount(addOrderItemModel.amount.toDouble())
                } else {
                    Utility.getTwoDecimalAmount(-addOrderItemModel.amount.toDouble())
                }
            )
            // Quantity and base unit are joined with a space, so 5 and Nos give 5 Nos, for both
            // actualQty and billedQty.
            stockItemEntriesObject.addProperty(
                "actualQty",
                addOrderItemModel.quantity + " " + addOrderItemModel.baseUnits
            )
            // Only the exact stripped values get the & back; every other group or category is sent
            // as held in the model.
            stockItemEntriesObject.addProperty(
                "stockGroup",
                if (addOrderItemModel.parent.trim { it <= ' ' } == "#4; Primary") {
                    "&" + addOrderItemModel.parent
                } else {
                    addOrderItemModel.parent
                }
            )
            stockItemEntriesObject.addProperty(
                "stockCategory",
                if (addOrderItemModel.category.trim { it <= ' ' } == "#4; Not Applicable") {
                    "&" + addOrderItemModel.category
                } else {
                    addOrderItemModel.category
                }
            )
            stockItemEntriesObject.addProperty("discount", addOrderItemModel.discount)
            stockItemEntriesObject.addProperty("vatTaxRate", addOrderItemModel.rateOfVAT)
            stockItemEntriesObject.addProperty("stockItemName", addOrderItemModel.itemName)
            stockItemEntriesObject.addProperty("stockItemGuid", addOrderItemModel.itemGuid)
            stockItemEntriesObject.addProperty(
                "billedQty",
                addOrderItemModel.quantity + " " + addOrderItemModel.baseUnits
            )

            // Every item carries the same ledger name and guid, the single ledger picked in the
            // ledger field.
            stockItemEntriesObject.addProperty("ledgerName", ledgerName)
            stockItemEntriesObject.addProperty("ledgerGuid", ledgerGuid)

            stockItemEntriesObject.addProperty("orderNumber", etVoucherNumber.text.toString())
            stockItemEntriesObject.addProperty("godownName", addOrderItemModel.godownsName)
            // Rate and unit are joined with a slash, the form callVoucherDetails splits when
            // loading; an empty unit gives a trailing slash, such as 150/.
            stockItemEntriesObject.addProperty(
                "rate",
                addOrderItemModel.rate + "/" + addOrderItemModel.baseUnits
            )
            stockItemEntriesObject.addProperty("qty", addOrderItemModel.quantity)
            stockItemEntriesObject.addProperty("descriptions", addOrderItemModel.description)

            // Each item's taxes are sent inside its entry with their unsigned amounts; the signed
            // totals go into the ledger entries built below.
            val taxesArray = JsonArray()
            for (position in addOrderItemModel.addOrderItemNameTaxModels.indices) {
                val taxesObject = JsonObject()
                val addOrderItemNameTaxModel =
                    addOrderItemModel.addOrderItemNameTaxModels[position]
                taxesObject.addProperty("ledgerGuid", addOrderItemNameTaxModel.guid)
                taxesObject.addProperty("name", addOrderItemNameTaxModel.name)
                taxesObject.addProperty("ratePer", addOrderItemNameTaxModel.gstRate)
                taxesObject.addProperty("ledgerName", addOrderItemNameTaxModel.access)
                taxesObject.addProperty(
                    "isStockItemMoreLedger",
                    if (addOrderItemNameTaxModel.ledgerOrTax) {
                        1
                    } else {
                        0
                    }
                )
                taxesObject.addProperty("amount", addOrderItemNameTaxModel.amount)
                taxesArray.add(taxesObject)
            }
            stockItemEntriesObject.add("taxes", taxesArray)
            stockItemEntriesArray.add(stockItemEntriesObject)
        }
        requestObject.add("StockItemEntries", stockItemEntriesArray)

        // Tax rows from all items are merged by ledger name, compared trimmed and ignoring case,
        // so each tax ledger appears once with the summed amount: two items with a ledger named
        // Output Tax at 9.00 and 18.00 give one entry of 27.00. On a merge, the latest row's
        // parent and parentGroup replace the stored ones.
        val ledgerEntriesArray = JsonArray()
        val taxesAccess: MutableList<AddOrderItemNameTaxModel> =
            java.util.ArrayList<AddOrderItemNameTaxModel>()
        for (mainPosition in ApplicationLoader.getInstance().orderUpdateItemModels.indices) {
            val addOrderItemModel =
                ApplicationLoader.getInstance().orderUpdateItemModels[mainPosition]
            for (position in addOrderItemModel.addOrderItemNameTaxModels.indices) {
                val addOrderItemNameTaxModel =
                    addOrderItemModel.addOrderItemNameTaxModels[position]

                var isAdded = false
                var changePosition = -1
                for (modelPosition in taxesAccess.indices) {
                    if (taxesAccess[modelPosition].access.trim().lowercase(Locale.getDefault()) == addOrderItemNameTaxModel.access.trim()
                            .lowercase(
                                Locale.getDefault()
                            )
                    ) {
                        isAdded = true
                        changePosition = modelPosition
                    }
                }
                if (isAdded) {
                    if (changePosition != -1) {
                        taxesAccess[changePosition].amount =
                            taxesAccess[changePosition].amount + addOrderItemNameTaxModel.amount

                        taxesAccess[changePosition].parent = addOrderItemNameTaxModel.parent
                        taxesAccess[changePosition].parentGroup =
                            addOrderItemNameTaxModel.parentGroup
                    }
                } else {
                    taxesAccess.add(addOrderItemNameTaxModel.copy())
                }
            }
        }
        // Each merged tax ledger is sent in the Duties & Taxes group, with the Sales Order sign
        // rule used for items and isMoreLedgerField 0, the flag callVoucherDetails uses to route
        // entries back onto item taxes.
        for (taxPosition in taxesAccess.indices) {
            val ledgerEntriesObject = JsonObject()
            ledgerEntriesObject.addProperty("ledgerGuid", taxesAccess[taxPosition].guid)
            ledgerEntriesObject.addProperty("ledgerName", taxesAccess[taxPosition].access)
            ledgerEntriesObject.addProperty(
                "amount",
                if (voucherReservedName == "Sales Order") {
                    taxesAccess[taxPosition].amount
                } else {
                    -taxesAccess[taxPosition].amount
                }
            )
            ledgerEntriesObject.addProperty("ledgerGroup", "Duties & Taxes")
            ledgerEntriesObject.addProperty(
                "ledgerGroupParent",
                taxesAccess[taxPosition].parentGroup
            )
            ledgerEntriesObject.addProperty("isMoreLedgerField", "0")
            ledgerEntriesObject.add("bankAllocationDetails", JsonArray())
            ledgerEntriesObject.add("billAllocationdetails", JsonArray())
            ledgerEntriesArray.add(ledgerEntriesObject)
        }

        // An empty amount is sent as is. Otherwise, on a Purchase Order a Credit amount is negated
        // and a Debit one sent as typed, and on any other type the reverse; this is the inverse of
        // the mapping in callVoucherDetails.
        for (positionMoreLedger in ledgerOrderMoreModels.indices) {
            val amount = ledgerOrderMoreModels[positionMoreLedger].amount
            val ledgerEntriesObject = JsonObject()
            ledgerEntriesObject.addProperty(
                "ledgerGuid",
                ledgerOrderMoreModels[positionMoreLedger].guid
            )
            ledgerEntriesObject.addProperty(
                "ledgerName",
                ledgerOrderMoreModels[positionMoreLedger].name
            )
            if (amount.isNotEmpty()) {
                if (voucherType == "Purchase Order") {
                    if (ledgerOrderMoreModels[positionMoreLedger].debitCredit ==
                        "Credit"
                    ) {
                        ledgerEntriesObject.addProperty("amount", (-amount.toDouble()).toString())
                    } else {
                        ledgerEntriesObject.addProperty("amount", amount)
                    }
                } else {
                    if (ledgerOrderMoreModels[positionMoreLedger].debitCredit ==
                        "Debit"
                    ) {
                        ledgerEntriesObject.addProperty("amount", (-amount.toDouble()).toString())
                    } else {
                        ledgerEntriesObject.addProperty("amount", amount)
                    }
                }
            } else {
                ledgerEntriesObject.addProperty("amount", amount)
            }
            ledgerEntriesObject.addProperty(
                "ledgerGroup",
                ledgerOrderMoreModels[positionMoreLedger].ledgerGroup
            )
            ledgerEntriesObject.addProperty(
                "ledgerGroupParent",
                ledgerOrderMoreModels[positionMoreLedger].ledgerGroupParent
            )
            ledgerEntriesObject.addProperty("isMoreLedgerField", "1")
            ledgerEntriesObject.add("bankAllocationDetails", JsonArray())
            ledgerEntriesObject.add("billAllocationdetails", JsonArray())
            ledgerEntriesArray.add(ledgerEntriesObject)
        }

        // The party entry gets -totalAmount for a Sales Order and totalAmount otherwise. With
        // voucherType and voucherReservedName both Sales Order, items 1000, taxes 180 and a Debit
        // extra ledger of 50 give totalAmount 1130 and entries +1000, +180, -50 and -1130, which
        // sum to zero.
        val ledgerEntriesObject = JsonObject()
        ledgerEntriesObject.addProperty("ledgerGuid", partyId)
        ledgerEntriesObject.addProperty("ledgerName", partyName)
        ledgerEntriesObject.addProperty(
            "amount",
            if (voucherReservedName == "Sales Order") {
                -totalAmount
            } else {
                totalAmount
            }
        )
        ledgerEntriesObject.addProperty("ledgerGroup", partyNameGroup)
        ledgerEntriesObject.addProperty("ledgerGroupParent", partyNameGroupParent)
        ledgerEntriesObject.addProperty("isMoreLedgerField", "0")
        ledgerEntriesObject.add("bankAllocationDetails", JsonArray())
        ledgerEntriesObject.add("billAllocationdetails", JsonArray())
        ledgerEntriesArray.add(ledgerEntriesObject)

        requestObject.add("ledgerEntries", ledgerEntriesArray)

        LogHelper.e(requestObject.toString())

        // On success the server message is shown and the screen closes; on failure the screen
        // stays open with the error message.
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }
        val apiCallingHelper = ApiCallingHelper()
        // The endpoint follows voucherReservedName: sales order update for Sales Order, purchase
        // order update for anything else.
        if (voucherReservedName == "Sales Order") {
            apiCallingHelper.callPostApi(
                this@UpdateCreatedOrderActivity,
                WebLinks.getUrl("BackEntries/updateSalesOrderVoucherDetails"),
                requestObject,
                apiCallingInterface
            )
        } else {
            apiCallingHelper.callPostApi(
                this@UpdateCreatedOrderActivity,
                WebLinks.getUrl("BackEntries/updatePurchaseOrderVoucherDetails"),
                requestObject,
                apiCallingInterface
            )
        }
    }

    /**
     * Runs after a party is picked and replaces the party's address, GSTIN, group and group
     * parent, then recomputes isGujaratGSTNumber with the same rules used in callVoucherDetails.
     * partyNameGST holds the trimmed GSTIN and partyGSTIN the value as received; both are sent on
     * save.
     */
    private fun callGetLedgerDetails() {
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestObject.addProperty("ledgerId", partyId)
        requestObject.addProperty("searchTerm", "")
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@UpdateCreatedOrderActivity,
            WebLinks.getUrl("Ledgers/getLedgerDetails"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val responseObject = JSONObject(response).getJSONObject("data")
                    val ledgerDetails = responseObject.getJSONObject("ledgerDetails")
                    partyNameAddress = JsonHelper.getString(ledgerDetails, "address")
                    partyNameGST =
                        JsonHelper.getString(ledgerDetails, "partyGSTIn").trim { it <= ' ' }
                    partyGSTIN = JsonHelper.getString(ledgerDetails, "partyGSTIn")
                    partyNameGroupParent = JsonHelper.getString(ledgerDetails, "parentgroup")
                    partyNameGroup = JsonHelper.getString(ledgerDetails, "parent")
                    isGujaratGSTNumber =
                        if (LoginHelper.getInstance().userData.companyGSTNumber.trim().isNotEmpty() && LoginHelper.getInstance().userData.companyGSTNumber.trim() != "-") {
                            if (partyNameGST.isEmpty() || partyNameGST == "-") {
                                2
                            } else {
                                if (LoginHelper.getInstance().userData.companyGSTNumber.trim().isEmpty() || LoginHelper.getInstance().userData.companyGSTNumber.trim() == "-" || partyNameGST.isEmpty() || partyNameGST == "-") {
                                    0
                                } else {
                                    val s: String = partyNameGST.substring(0, 2)
                                    if (LoginHelper.getInstance().userData.companyGSTNumber.startsWith(s)) {
                                        2
                                    } else {
                                        1
                                    }
                                }
                            }
                        } else {
                            0
                        }
                    LogHelper.e("gst calc $isGujaratGSTNumber")
                }

                // If ledger details cannot be fetched, the code falls back to 2, the same value
                // used for a party without a GSTIN. The party is cleared so it is picked again.
                override fun onFailure(errorMessage: String) {
                    isGujaratGSTNumber = 2
                    partyId = ""
                    partyName = ""
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Loads all ledgers as party candidates. The names go into a new list, so a new adapter is
     * built over it, because the old adapter still holds the previous list. Parse errors are only
     * logged, and a failed request changes nothing.
     */
    private fun callPartyNames() {
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestObject.addProperty("searchTerm", "")
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@UpdateCreatedOrderActivity,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails = responseObject.getJSONArray("ledgerDetails")
                        partyOrderNames = java.util.ArrayList<String>()
                        for (i in 0 until ledgerDetails.length()) {
                            partyOrderModels.add(
                                LedgerOrderModel(
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(i), "ledgerId"
                                    ), JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName")
                                )
                            )
                            partyOrderNames.add(
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName")
                            )
                        }
                        partyOrderAdapter =
                            AutoCompleteTextViewAdapter(
                                this@UpdateCreatedOrderActivity,
                                partyOrderNames
                            )
                        actPartyName.setAdapter(partyOrderAdapter)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                }

                override fun onFailure(errorMessage: String) {
                }
            })
    }

    /**
     * Shows addOrderItemNameTaxInfoModels as loadTotalAmount last built it; each click makes a new
     * dialog and adapter, and dialogTaxes keeps only the latest one.
     */
    private fun onClickTaxes() {
        val alertDialog = AlertDialog.Builder(this@UpdateCreatedOrderActivity)
        @SuppressLint("InflateParams") val view =
            View.inflate(this@UpdateCreatedOrderActivity, R.layout.dialog_title, null)
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_taxes_information)
        alertDialog.setCustomTitle(view)
        val inflate =
            View.inflate(this@UpdateCreatedOrderActivity, R.layout.dialog_list_without_search, null)
        inflate.recyclerView.layoutManager = LinearLayoutManager(this@UpdateCreatedOrderActivity)
        createOrderTaxesDialogAdapter =
            CreateOrderTaxesDialogAdapter(
                this@UpdateCreatedOrderActivity,
                addOrderItemNameTaxInfoModels
            )
        inflate.recyclerView.adapter = createOrderTaxesDialogAdapter
        alertDialog.setView(inflate)
        dialogTaxes = alertDialog.create()
        dialogTaxes!!.show()
    }

    /**
     * Recomputes totals and redraws rows each time the screen returns to the foreground, so
     * changes made to the shared item list while another screen was on top show here.
     */
    override fun onResume() {
        super.onResume()
        loadTotalAmount()
        orderAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * Recomputes all totals from the shared item list and ledgerOrderMoreModels and writes the
     * three amount labels. Items of 1000 and 500, with taxes of 90 and 90 on the first and 45 and
     * 45 on the second, give subtotal 1500, taxes 270 and, with no extra ledgers, a net of 1770.
     */
    @SuppressLint("SetTextI18n")
    fun loadTotalAmount() {
        // A new list on every call, so the taxes dialog never shows rows from an earlier
        // calculation.
        addOrderItemNameTaxInfoModels = java.util.ArrayList<AddOrderItemNameTaxModel>()

        var subTotal = 0.00
        for (i in ApplicationLoader.getInstance().orderUpdateItemModels.indices) {
            val addOrderItemModel =
                ApplicationLoader.getInstance().orderUpdateItemModels[i]
            subTotal += addOrderItemModel.amount.toDouble()
            // Each item adds a header row with its name, guid and a zero amount, followed by its
            // own tax rows, the layout the taxes dialog shows; the header adds nothing to the tax
            // sum.
            addOrderItemNameTaxInfoModels.add(
                AddOrderItemNameTaxModel(
                    addOrderItemModel.itemName,
                    "",
                    0.00,
                    "",
                    "",
                    "",
                    false,
                    addOrderItemModel.itemGuid
                )
            )
            for (j in addOrderItemModel.addOrderItemNameTaxModels.indices) {
                val addOrderItemNameTaxModel =
                    addOrderItemModel.addOrderItemNameTaxModels[j]
                // The tax rows added here are the item's own objects, so marking them selected
                // also changes the models in the shared item list.
                addOrderItemNameTaxModel.isSelected = true
                addOrderItemNameTaxInfoModels.add(addOrderItemNameTaxModel)
            }
        }
        var taxes = 0.00
        for (i in addOrderItemNameTaxInfoModels.indices) {
            LogHelper.e(i.toString() + " " + addOrderItemNameTaxInfoModels[i].toString())
            taxes += addOrderItemNameTaxInfoModels[i].amount
        }
        tvSubTotalValue.text = Utility.getFormattedAmount(subTotal)
        tvTaxesAmount.text = Utility.getFormattedAmount(taxes)

        totalAmount = subTotal + taxes

        // Extra ledgers with an empty amount or a lone decimal point are skipped. For either
        // parent type, a Debit amount is subtracted and any other amount added, so a Debit of 50
        // turns 1770 into 1720.
        for (position in ledgerOrderMoreModels.indices) {
            if (ledgerOrderMoreModels[position].amount.isNotEmpty() && ledgerOrderMoreModels[position].amount != ".") {
                if (parentType.lowercase(Locale.getDefault()) == "Purchase Order".lowercase(
                        Locale.getDefault()
                    )
                ) {
                    if (ledgerOrderMoreModels[position].debitCredit.lowercase(Locale.getDefault())
                        == "Debit".lowercase(Locale.getDefault())
                    ) {
                        totalAmount -= ledgerOrderMoreModels[position].amount.toDouble()
                    } else {
                        totalAmount += ledgerOrderMoreModels[position].amount.toDouble()
                    }

                } else {
                    if (ledgerOrderMoreModels[position].debitCredit.lowercase(Locale.getDefault())
                        == "Debit".lowercase(Locale.getDefault())
                    ) {
                        totalAmount -= ledgerOrderMoreModels[position].amount.toDouble()
                    } else {
                        totalAmount += ledgerOrderMoreModels[position].amount.toDouble()
                    }

                }
            }
        }
        tvNetAmountValue.text =
            Utility.getFormattedAmount(totalAmount)
    }

    /**
     * Fetches the ledgers for the ledger field: Purchase Accounts when parentType is exactly
     * Purchase or Purchase Order, Sales Accounts for anything else. Success and failure both go on
     * to callPartyNames while the order is editable, so the party list is requested whatever
     * happens here.
     */
    private fun callLedgerNames() {
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestObject.addProperty("searchTerm", "")
        requestObject.addProperty(
            "parent",
            if (parentType != "Purchase" && parentType != "Purchase Order") {
                "Sales Accounts"
            } else {
                "Purchase Accounts"
            }
        )
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@UpdateCreatedOrderActivity,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails = responseObject.getJSONArray("ledgerDetails")
                        // The names go into a new list, so a new adapter is built over it and set
                        // on the field; the item click listener picks it up through the field.
                        ledgerOrderNames = java.util.ArrayList<String>()

                        for (i in 0 until ledgerDetails.length()) {
                            ledgerOrderModels.add(
                                LedgerOrderModel(
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(i), "guid"
                                    ), JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName")
                                )
                            )
                            ledgerOrderNames.add(
                                JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName")
                            )
                        }
                        ledgerOrderAdapter =
                            AutoCompleteTextViewAdapter(
                                this@UpdateCreatedOrderActivity,
                                ledgerOrderNames
                            )
                        actLedgerName.setAdapter(ledgerOrderAdapter)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                    if (isCanEdited()) {
                        callPartyNames()
                    }
                }

                override fun onFailure(errorMessage: String) {
                    if (isCanEdited()) {
                        callPartyNames()
                    }
                }
            })
    }

    /**
     * Fetches the groups only while the cache is empty; otherwise the dialog opens straight from
     * the cached list.
     */
    private fun onClickLedgerGroup() {
        if (ledgerOrderGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Each pick closes this dialog, records the group as ledgerParent and clears the second-level
     * list, so ledgers under the newly chosen group are always fetched fresh.
     */
    private fun openDialogLedgerGroup() {
        val alertDialog = AlertDialog.Builder(this@UpdateCreatedOrderActivity)
        @SuppressLint("InflateParams") val view =
            View.inflate(this@UpdateCreatedOrderActivity, R.layout.dialog_title, null)
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        alertDialog.setCustomTitle(view)
        val inflate =
            View.inflate(this@UpdateCreatedOrderActivity, R.layout.dialog_list_without_search, null)
        inflate.recyclerView.layoutManager = LinearLayoutManager(this@UpdateCreatedOrderActivity)
        ledgerOrderGroupDialogAdapter =
            LedgerOrderDialogAdapter(this@UpdateCreatedOrderActivity,
                ledgerOrderGroupModels,
                object : OnLedgerOrderItemClickListener {
                    override fun onItemClick(model: LedgerOrderModel) {
                        dialogLedgerGroup.dismiss()
                        ledgerParent = model.ledgerName
                        ledgerOrderGroupByParentModels.clear()
                        onClickLedgerGroupByParent()
                    }
                }
            )
        inflate.recyclerView.adapter = ledgerOrderGroupDialogAdapter
        alertDialog.setView(inflate)
        // The dialog field is assigned before show, so it is set by the time a row click dismisses
        // it.
        dialogLedgerGroup = alertDialog.create()
        dialogLedgerGroup.show()
    }

    /**
     * Fetches ledger groups for the current parentType into ledgerOrderGroupModels and then opens
     * the dialog. An empty reply opens an empty dialog and leaves the cache empty, so the next
     * click fetches again; a failed request or a parse error opens nothing.
     */
    private fun callLedgerGroup() {
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestObject.addProperty("vouchersType", parentType)
        requestObject.addProperty("searchTerm", "")
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@UpdateCreatedOrderActivity,
            WebLinks.getUrl("Ledgers/allLedgerGroups"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails = responseObject.getJSONArray("ledgerGroups")

                        for (i in 0 until ledgerDetails.length()) {
                            ledgerOrderGroupModels.add(
                                LedgerOrderModel(
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(i), "ledgerId"
                                    ),
                                    JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"),
                                    JsonHelper.getString(ledgerDetails.getJSONObject(i), "parentgroup")
                                )
                            )
                        }
                        openDialogLedgerGroup()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                }

                override fun onFailure(errorMessage: String) {

                }
            })
    }

    /**
     * Same cache pattern as onClickLedgerGroup, though the group dialog clears this list before
     * each call, so a request is made every time.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerOrderGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /**
     * Picking a ledger closes the dialog and appends it as an extra ledger set to Debit with an
     * empty amount, which checkValidation refuses to save until filled. Picking the same ledger
     * twice adds two rows. ledgerParent is overwritten with the picked name, but the next group
     * pick sets it again before it is read.
     */
    private fun openDialogLedgerGroupByParent() {
        val alertDialog = AlertDialog.Builder(this@UpdateCreatedOrderActivity)
        @SuppressLint("InflateParams") val view =
            View.inflate(this@UpdateCreatedOrderActivity, R.layout.dialog_title, null)
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        alertDialog.setCustomTitle(view)
        val inflate =
            View.inflate(this@UpdateCreatedOrderActivity, R.layout.dialog_list_without_search, null)
        inflate.recyclerView.layoutManager = LinearLayoutManager(this@UpdateCreatedOrderActivity)

        ledgerOrderGroupByParentDialogAdapter =
            LedgerOrderDialogAdapter(
                this@UpdateCreatedOrderActivity,
                ledgerOrderGroupByParentModels,
                object : OnLedgerOrderItemClickListener {
                    override fun onItemClick(model: LedgerOrderModel) {
                        dialogLedgerGroupByParent.dismiss()
                        ledgerParent = model.ledgerName
                        ledgerOrderMoreModels.add(
                            LedgerOrderMoreModel(
                                model.ledgerName,
                                model.parent,
                                model.parentGroup,
                                "Debit",
                                "",
                                model.id
                            )
                        )
                        ledgerOrderMoreAdapter.notifyDataSetChanged()
                    }
                }
            )
        inflate.recyclerView.adapter = ledgerOrderGroupByParentDialogAdapter
        alertDialog.setView(inflate)
        dialogLedgerGroupByParent = alertDialog.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Uses the same endpoint as callLedgerNames, filtered by the group in ledgerParent; results
     * are appended and the dialog opens after parsing, with parse errors only logged and failures
     * ignored.
     */
    private fun callLedgerGroupByParent() {
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestObject.addProperty("searchTerm", "")
        requestObject.addProperty("parent", ledgerParent)
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this@UpdateCreatedOrderActivity,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseObject = JSONObject(response).getJSONObject("data")
                        val ledgerDetails = responseObject.getJSONArray("ledgerDetails")

                        for (i in 0 until ledgerDetails.length()) {
                            ledgerOrderGroupByParentModels.add(
                                LedgerOrderModel(
                                    JsonHelper.getString(
                                        ledgerDetails.getJSONObject(i), "guid"
                                    ),
                                    JsonHelper.getString(ledgerDetails.getJSONObject(i), "ledgerName"),
                                    JsonHelper.getString(ledgerDetails.getJSONObject(i), "parent"),
                                    JsonHelper.getString(ledgerDetails.getJSONObject(i), "parentgroup")
                                )
                            )
                        }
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
     * Sends the request only when both storage permissions are already granted; otherwise nothing
     * is sent here, and onRequestPermissionsResult calls shareReport again once PermissionHelper
     * reports approval. The request carries isPaid as 1 or 0, the currency name, company, user and
     * voucher id, and the reply goes to UpdateCreatedOrderShareReportCallback.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this@UpdateCreatedOrderActivity)
                .checkPermissions(
                    *arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
        ) {
            val requestObject = JsonObject()
            requestObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid){
                "1"
            }else{
                "0"
            })
            requestObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            requestObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            requestObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            requestObject.addProperty("voucher_id", voucherId)
            val apiCallingHelper = ApiCallingHelper()
            apiCallingHelper.callPostApi(
                this@UpdateCreatedOrderActivity,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetailsFromSync"),
                requestObject,
                UpdateCreatedOrderShareReportCallback(this@UpdateCreatedOrderActivity)
            )
        }
    }

    /**
     * Offers actions on a PDF at filePath, chosen by index in the group_of_sharepdf array: 0 opens
     * it in ShowPdfActivity, 1 shares it, 2 prints it and 3 closes the dialog.
     */
    fun showPdfOptionDialog(filePath: String) {

        val builder = AlertDialog.Builder(this@UpdateCreatedOrderActivity)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))

        val animals = resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(animals) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this@UpdateCreatedOrderActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@UpdateCreatedOrderActivity, intent)
                }
                1 -> {
                    // The file is shared as a content URI from the FileProvider authority in
                    // resources, with read access granted; assigning flags replaces any earlier
                    // flags before the persistable grant is added.
                    val share = Intent(Intent.ACTION_SEND)

                    val audioPath: String = filePath
                    val uri = FileProvider.getUriForFile(
                        this@UpdateCreatedOrderActivity,
                        resources.getString(R.string.file_provider_authority),
                        File(audioPath)
                    )
                    share.putExtra(Intent.EXTRA_STREAM, uri)
                    share.type = "application/pdf"
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(share)
                }
                // The print job is named after the part of the path after the last slash, so
                // /files/order_15.pdf gives order_15.pdf; a print failure only prints the stack
                // trace.
                2 -> {
                    val temp = filePath
                    val titlePosition = temp.lastIndexOf("/") + 1
                    val jobName: String = temp.substring(titlePosition)
                    val printManager =
                        this@UpdateCreatedOrderActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter =
                            MyPdfAdpater(
                                this@UpdateCreatedOrderActivity,
                                filePath
                            )
                        val printAttrs = PrintAttributes.Builder().build()
                        printManager.print(jobName, printAdapter, printAttrs)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // dialog is the field assigned just below, so dismiss reaches the dialog being
                // shown.
                3 -> dialog?.dismiss()
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Forwards the result to PermissionHelper, whose approval callback runs shareReport again so
     * sharing continues without another tap.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * Opens the picker on the stored year, month and day, with pickerListener receiving the chosen
     * date.
     */
    private fun onClickDate() {
        DatePickerDialog(
            this, pickerListener,
            year, month, day
        ).show()
    }

    /**
     * Back presses, the left toolbar button and the successful update all end in
     * Utility.killActivity in place of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@UpdateCreatedOrderActivity)
    }
}
