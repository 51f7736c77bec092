/*
 * Builds or edits one line item of a credit or debit note and stores it in the shared
 * creditNoteDebitNoteAddItemModels list held by ApplicationLoader. onCreate reads the GST mode and
 * an optional list index, and preloads the fields when editing. It then wires the inputs and
 * fetches the stock item catalogue, which in turn triggers the godown fetch. Picking an item
 * copies its details and GST rows into the tax list, and typing in the item field clears them
 * again. Tax rows get their ledgers from a lazily fetched ledger list, and Done validates the
 * form, prices each tax row from the computed amount and writes the item back to the shared list.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AddCreditNoteDebitNoteItemNameDialogAdapter
import com.pelvara.livekeeping.adapters.AddCreditNoteDebitNoteItemNameTaxAdapter
import com.pelvara.livekeeping.adapters.AddCreditNoteDebitNoteItemNameTaxMultiAdapter
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnAddCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxModel
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxMultiModel
import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import java.util.Locale

import org.json.JSONObject

/**
 * Keeps the item being edited in fields and in addCreditNoteDebitNoteItemNameTaxModels, the list
 * shown by recyclerViewTax. The list is only changed in place after setData builds the adapter, so
 * the adapter and the saved model keep seeing the same rows.
 */
class AddCreditNoteDebitNoteItemActivity : AppCompatActivity() {
    // 0: no GST rates, 1: IGST only, 2: CGST and SGST
    private var isGujaratGSTNumber: Int = 0
    /**
     * Rebuilt on each opening of the godown dialog, over voucherAddGodownsModels.
     */
    private lateinit var addVoucherGodownsNameDialogAdapter: AddCreditNoteDebitNoteItemNameDialogAdapter
    /**
     * Assigned in openDialogGodownsName before show, so its row click can dismiss it.
     */
    private lateinit var dialogGodownsName: AlertDialog
    /**
     * Adapter over addCreditNoteDebitNoteItemNameTaxModels; item selection replaces it with a new
     * one over the same list.
     */
    private lateinit var addCreditNoteDebitNoteItemNameTaxAdapter: AddCreditNoteDebitNoteItemNameTaxAdapter
    private var addCreditNoteDebitNoteItemNameTaxModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
    /**
     * Index of the tax row whose ledger is being chosen, or -1 when the ledger dialog should
     * append a new row instead; set before every onClickTax call.
     */
    var taxSelectedPosition = 0
    /**
     * rate × quantity after discount, recomputed by calculateAmount and used both as the saved
     * amount and as the base for each tax row's amount.
     */
    var totalAmount = 0.0
    /**
     * Index into the shared item list when editing, -1 when adding; onClickDone uses it only on
     * the update path.
     */
    private var itemPosition = -1
    /**
     * Assigned in openDialogTax before show, so the ledger pick can dismiss it.
     */
    private lateinit var dialogSelectTax: AlertDialog
    /**
     * Passed to the tax row adapter: tapping a row records its index and opens the ledger picker
     * for that row.
     */
    private val onItemClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            taxSelectedPosition = position
            onClickTax()
        }
    }
    /**
     * Item details of the current selection; itemName staying empty is what checkValidation treats
     * as no item chosen.
     */
    private var itemGuid = ""
    private var itemName = ""
    private var parent = ""
    private var category = ""
    private var baseUnits = ""
    private var hsnCode = ""
    private var rateOfVAT = ""
    /**
     * Catalogue from callItemNames, searched by name when a suggestion is picked; each entry
     * carries the GST rows filtered for the current mode.
     */
    private var voucherAddItemModels = ArrayList<CreditNoteDebitNoteAddItemModel>()
    /**
     * Suggestion names, parallel to voucherAddItemModels; callItemNames replaces the list and so
     * must also rebuild the adapter.
     */
    private var voucherAddItemNames = ArrayList<String>()
    /**
     * Godowns cached after the first fetch; empty means the next tap fetches instead of opening
     * the dialog.
     */
    private var voucherAddGodownsModels = ArrayList<CreditNoteDebitNoteAddItemModel>()
    /**
     * Duties & Taxes ledgers cached after the first fetch by callTax.
     */
    private var addVoucherItemNameTaxMultiModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxMultiModel>()
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter
    private lateinit var addVoucherItemNameTaxMultiAdapter: AddCreditNoteDebitNoteItemNameTaxMultiAdapter

    /**
     * Order matters here. The edit fields are filled before setData attaches the amount watchers
     * and autoTextWatcher, so filling actItemName does not clear itemName or the tax rows. For the
     * same reason calculateAmount has to be called directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_credit_note_debit_note_item)
        findViewById<AutoResizeTextView?>(R.id.tvTitle)?.text = resources.getString(R.string.str_add_item)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.etSelectGodown).setOnClickListener {
            onClickGodownsName()
        }
        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener {
            onClickAddLedgers()
        }
        // Without the extra the mode stays 0, and callItemNames then attaches no GST rows to any
        // item.
        if (intent.hasExtra("gstNumber")) {
            isGujaratGSTNumber = intent.getIntExtra("gstNumber", 0)
        }
        itemPosition = intent.getIntExtra("itemId", -1)
        if (itemPosition != -1) {
            // Assumes the caller passed a valid index into the shared list; the edited item is
            // read from it here and written back in onClickDone.
            val model = ApplicationLoader.getInstance().creditNoteDebitNoteAddItemModels[itemPosition]
            itemGuid = model.itemGuid
            itemName = model.itemName
            findViewById<AutoCompleteTextView>(R.id.actItemName).setText(itemName)
            findViewById<EditText>(R.id.etSelectGodown).setText(model.godownsName)
            findViewById<EditText>(R.id.etQuantity).setText(model.quantity)
            findViewById<EditText>(R.id.etRate).setText(model.rate)
            findViewById<EditText>(R.id.etDiscount).setText(model.discount)
            // Descriptions are stored on one line with " | " as the separator, and this turns them
            // back into lines for editing; onClickDone does the reverse.
            findViewById<EditText>(R.id.etDescription).setText(model.description.replace(" | ", "\n"))
            parent = model.parent
            category = model.category
            baseUnits = model.baseUnits
            rateOfVAT = model.rateOfVAT
            hsnCode = model.hsnCode
            // Each tax row is copied so edits stay off the stored item until Done. Cancelling
            // leaves the shared model's rows unchanged, and this must run before setData hands the
            // list to the adapter.
            addCreditNoteDebitNoteItemNameTaxModels = model.addCreditNoteDebitNoteItemNameTaxModels.mapTo(ArrayList()) { it.copy() }
            calculateAmount()
            // The button label doubles as the mode flag: onClickDone compares it with str_done to
            // choose between adding and updating.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            findViewById<AutoResizeTextView?>(R.id.tvTitle)?.text = resources.getString(R.string.str_update_item)
        }
        setData()
        callItemNames()
    }

    /**
     * Attaches the listeners that keep totalAmount live, the Done button, the tax list, and the
     * item name autocomplete with its selection and clearing logic.
     */
    private fun setData() {
        findViewById<EditText>(R.id.etRate).addTextChangedListener(AmountTextWatcher(findViewById(R.id.etRate), object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                calculateAmount()
            }
        }))
        findViewById<EditText>(R.id.etQuantity).addTextChangedListener(AmountTextWatcher(findViewById(R.id.etQuantity), object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                calculateAmount()
            }
        }))
        findViewById<EditText>(R.id.etDiscount).addTextChangedListener(AmountTextWatcher(findViewById(R.id.etDiscount), object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                // A discount above 100 is rejected while typing and the field is emptied. Exactly
                // 100 passes here but is refused later by checkValidation, which requires a value
                // below 100.
                if (findViewById<EditText>(R.id.etDiscount).text.toString().length > 0) {
                    if (findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() > 100) {
                        ToastHelper.displayInfo("Invalid Amount")
                        findViewById<EditText>(R.id.etDiscount).setText("")
                    }
                }
                calculateAmount()
            }
        }))
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            if (checkValidation()) {
                onClickDone()
            }
        }
        addCreditNoteDebitNoteItemNameTaxAdapter = AddCreditNoteDebitNoteItemNameTaxAdapter(this, addCreditNoteDebitNoteItemNameTaxModels, onItemClickListener)
        findViewById<RecyclerView>(R.id.recyclerViewTax).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerViewTax).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewTax).adapter = addCreditNoteDebitNoteItemNameTaxAdapter
        // Starts with the empty name list; callItemNames installs a new adapter once the catalogue
        // arrives.
        addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(this, voucherAddItemNames)
        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(addVoucherItemNameAdapter)
        // The first catalogue entry whose name equals the picked suggestion supplies the item
        // details. Setting the completion text fires autoTextWatcher first and clears the fields,
        // which this listener then fills again.
        findViewById<AutoCompleteTextView>(R.id.actItemName).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, _ ->
            val itemSelected = addVoucherItemNameAdapter.getSelectedModel(i)
            for (j in 0 until voucherAddItemModels.size) {
                if (voucherAddItemModels[j].itemName == itemSelected) {
                    this.parent = voucherAddItemModels[j].parent
                    this.category = voucherAddItemModels[j].category
                    this.baseUnits = voucherAddItemModels[j].baseUnits
                    this.rateOfVAT = voucherAddItemModels[j].rateOfVAT
                    this.hsnCode = voucherAddItemModels[j].hsnCode
                    this.itemGuid = voucherAddItemModels[j].itemGuid
                    this.itemName = voucherAddItemModels[j].itemName
                    // A description the user already typed is kept; the catalogue description only
                    // fills an empty field.
                    if (findViewById<EditText>(R.id.etDescription).text.toString().trim().isEmpty()) {
                        findViewById<EditText>(R.id.etDescription).setText(voucherAddItemModels[j].description)
                    }
                    // Appends the item's GST rows after any ledger rows the user added; the
                    // watcher has already removed the previous item's rows.
                    addCreditNoteDebitNoteItemNameTaxModels.addAll(voucherAddItemModels[j].addCreditNoteDebitNoteItemNameTaxModels)
                    addCreditNoteDebitNoteItemNameTaxAdapter = AddCreditNoteDebitNoteItemNameTaxAdapter(this, addCreditNoteDebitNoteItemNameTaxModels, onItemClickListener)
                    findViewById<RecyclerView>(R.id.recyclerViewTax).adapter = addCreditNoteDebitNoteItemNameTaxAdapter
                    addCreditNoteDebitNoteItemNameTaxAdapter.notifyDataSetChanged()
                    break
                }
            }
        }
        findViewById<AutoCompleteTextView>(R.id.actItemName).addTextChangedListener(autoTextWatcher)
        findViewById<AutoCompleteTextView>(R.id.actItemName).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<AutoCompleteTextView>(R.id.actItemName).hint = "Start Typing " + resources.getString(R.string.str_item_name)
                findViewById<AutoCompleteTextView>(R.id.actItemName).requestFocus()
            } else {
                findViewById<AutoCompleteTextView>(R.id.actItemName).hint = resources.getString(R.string.str_item_name)
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is shown as a dialog. The
     * order is item, rate, quantity, discount range 0 ≤ d < 100, then the tax rows. Rows are
     * checked in three passes, so a blank rate on any row is reported before an out-of-range rate
     * on any row, and both before a missing ledger.
     */
    private fun checkValidation(): Boolean {
        if (itemName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_select_item_name)
            return false
        } else if (findViewById<EditText>(R.id.etRate).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_rate)
            return false
        } else if (findViewById<EditText>(R.id.etQuantity).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_quantity)
            return false
        } else if (findViewById<EditText>(R.id.etDiscount).text.toString().length > 0 &&
                !(findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() >= 0)) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_discount)
            return false
        } else if (findViewById<EditText>(R.id.etDiscount).text.toString().length > 0 &&
                !(findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() < 100)) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_discount)
            return false
        }

        for (i in 0 until addCreditNoteDebitNoteItemNameTaxModels.size) {
            if (addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.isEmpty()) {
                ToastHelper.displayDialog(this, R.string.str_enter_gst_percentage)
                // The tax rows sit at the foot of the form, so the view scrolls down to show the
                // offending row.
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0, findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }
        for (i in 0 until addCreditNoteDebitNoteItemNameTaxModels.size) {
            if (!(addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.toDouble() >= 0 && addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.toDouble() < 100)) {
                ToastHelper.displayDialog(this, R.string.str_enter_valid_gst_percentage)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0, findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }
        for (i in 0 until addCreditNoteDebitNoteItemNameTaxModels.size) {
            // access holds the chosen ledger name, set by the ledger dialog; every row must have
            // one.
            if (addCreditNoteDebitNoteItemNameTaxModels[i].access.isEmpty()) {
                ToastHelper.displayDialog(this, R.string.str_select_ledger_name)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0, findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }
        return true
    }

    /**
     * status defaults to empty, and every call in this class uses that default, so the screen
     * closes after saving. A non-empty status would save without closing.
     */
    private fun onClickDone(status: String = "") {
        // Each row's amount is recomputed from the current total, so stale amounts are never
        // saved. For example, totalAmount 900 and gstRate "9" give 900 × 9 / 100 = 81.0 after
        // two-decimal rounding, and a blank rate gives 0.0.
        for (i in 0 until addCreditNoteDebitNoteItemNameTaxModels.size) {
            addCreditNoteDebitNoteItemNameTaxModels[i].amount =
                    Utility.getTwoDecimalAmountDouble((totalAmount * (if (addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.isEmpty()) 0.0 else addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.toDouble())) / 100.0)
        }
        if (findViewById<Button>(R.id.btnDone).text.toString() == resources.getString(R.string.str_done)) {
            val itemName = this.itemName
            val itemQuantity = findViewById<EditText>(R.id.etQuantity).text.toString()
            val itemRate = findViewById<EditText>(R.id.etRate).text.toString()
            val itemDiscount = findViewById<EditText>(R.id.etDiscount).text.toString()
            val itemAmount = totalAmount.toString()
            val godownsName = findViewById<EditText>(R.id.etSelectGodown).text.toString()
            // Newlines become " | " so the stored description stays on one line, matching the
            // reverse replacement in onCreate.
            val description = findViewById<EditText>(R.id.etDescription).text.toString().replace("\n", " | ")
            val model = CreditNoteDebitNoteAddItemModel(itemName, itemQuantity, itemRate, itemDiscount, itemAmount, parent, category,
                    baseUnits, rateOfVAT, hsnCode, godownsName, addCreditNoteDebitNoteItemNameTaxModels, itemGuid, description)
            ApplicationLoader.getInstance().creditNoteDebitNoteAddItemModels.add(model)
            if (status.isEmpty()) {
                onBackPressed()
            }
        } else {
            // The stored model is changed in place field by field and then set back at the same
            // index.
            val model = ApplicationLoader.getInstance().creditNoteDebitNoteAddItemModels[itemPosition]
            model.itemGuid = itemGuid
            model.itemName = itemName
            model.godownsName = findViewById<EditText>(R.id.etSelectGodown).text.toString()
            model.quantity = findViewById<EditText>(R.id.etQuantity).text.toString()
            model.rate = findViewById<EditText>(R.id.etRate).text.toString()
            model.discount = findViewById<EditText>(R.id.etDiscount).text.toString()
            model.amount = totalAmount.toString()
            model.parent = parent
            model.category = category
            model.baseUnits = baseUnits
            model.hsnCode = hsnCode
            model.rateOfVAT = rateOfVAT
            model.description = findViewById<EditText>(R.id.etDescription).text.toString().replace("\n", " | ")
            // Replaces the stored rows with the copies edited here, which is why onCreate copied
            // them.
            model.addCreditNoteDebitNoteItemNameTaxModels = addCreditNoteDebitNoteItemNameTaxModels
            ApplicationLoader.getInstance().creditNoteDebitNoteAddItemModels[itemPosition] = model
            if (status.isEmpty()) {
                onBackPressed()
            }
        }
    }

    // Typing in the item field drops the selected item and its item-derived tax rows
    private val autoTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        override fun afterTextChanged(editable: Editable) {}
        // Removes every row whose ledgerOrTax is false and restarts the scan at 0 after each
        // removal. For example, [false, true, false] becomes [true, false], then [true]. The item
        // details are then cleared, so any text change, including one made in code after setData,
        // requires a new selection before Done passes.
        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            var i = 0
            while (i != addCreditNoteDebitNoteItemNameTaxModels.size) {
                LogHelper.e("start $i ")
                if (!addCreditNoteDebitNoteItemNameTaxModels[i].ledgerOrTax) {
                    LogHelper.e(" $i ${addCreditNoteDebitNoteItemNameTaxModels[i].ledgerOrTax}")
                    addCreditNoteDebitNoteItemNameTaxModels.removeAt(i)
                    i = 0
                } else {
                    LogHelper.e("end $i ${addCreditNoteDebitNoteItemNameTaxModels[i].ledgerOrTax}")
                    i++
                }
            }
            addCreditNoteDebitNoteItemNameTaxAdapter.notifyDataSetChanged()
            parent = ""
            category = ""
            baseUnits = ""
            rateOfVAT = ""
            hsnCode = ""
            itemGuid = ""
            itemName = ""
        }
    }

    /**
     * Blank fields count as 0, and the discount is a percentage. For example, rate 100, quantity
     * 10 and discount 10 give 100 × 10 × 0.9 = 900; with quantity blank the total is 0.
     */
    private fun calculateAmount() {
        val etRate = findViewById<EditText>(R.id.etRate).text.toString()
        val rate = if (etRate.length > 0) etRate.toDouble() else 0.0
        val etQuantity = findViewById<EditText>(R.id.etQuantity).text.toString()
        val quantity = if (etQuantity.length > 0) etQuantity.toDouble() else 0.0
        val etDiscount = findViewById<EditText>(R.id.etDiscount).text.toString()
        val discount = if (etDiscount.length > 0) etDiscount.toDouble() else 0.0
        totalAmount = rate * quantity * ((100.0 - discount) / 100.0)
        // Only the formatted text is shown; totalAmount keeps the unrounded value that onClickDone
        // prices the tax rows from.
        findViewById<EditText>(R.id.tvAmount).setText(Utility.getFormattedAmount(totalAmount))
    }

    /**
     * Fetches the stock item list with an empty search term and builds both the suggestion names
     * and the catalogue models. The item's avgRate goes in the rate slot. Success ends by starting
     * the godown flow whether or not parsing succeeded.
     */
    private fun callItemNames() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Items/getDetailedStokItemList"), params, object : ApiCallingInterface {
            override fun onSuccess(result: String, msg: String) {
                try {
                    val data = JSONObject(result).getJSONObject("data")
                    val itemDetails = data.getJSONArray("itemDetails")
                    // A new list replaces the one the first adapter holds, which is why a new
                    // adapter is installed after the loop. voucherAddItemModels, by contrast, is
                    // appended to and never reset.
                    voucherAddItemNames = ArrayList<String>()
                    for (i in 0 until itemDetails.length()) {
                        val stockItemName = JsonHelper.getString(itemDetails.getJSONObject(i), "stockItemName")
                        val avgRate = JsonHelper.getString(itemDetails.getJSONObject(i), "avgRate")
                        val parent = JsonHelper.getString(itemDetails.getJSONObject(i), "parent")
                        val category = JsonHelper.getString(itemDetails.getJSONObject(i), "category")
                        val baseUnits = JsonHelper.getString(itemDetails.getJSONObject(i), "baseUnits")
                        val rateOfVAT = JsonHelper.getString(itemDetails.getJSONObject(i), "rateOfVAT")
                        val hsnCode = JsonHelper.getString(itemDetails.getJSONObject(i), "hsnCode")
                        val addVoucherItemNameTaxModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
                        val guid = JsonHelper.getString(itemDetails.getJSONObject(i), "guid")
                        val description = JsonHelper.getString(itemDetails.getJSONObject(i), "description")
                        val model = CreditNoteDebitNoteAddItemModel(stockItemName, "", avgRate, "", "", parent, category, baseUnits,
                                rateOfVAT, hsnCode, "", addVoucherItemNameTaxModels, guid, description)
                        val addVoucherItemNameTaxModelsGst = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
                        // Only the first array inside rateLists is read. In mode 2 only rows named
                        // CGST or SGST are kept, and in mode 1 only IGST, compared trimmed and
                        // case-insensitively; mode 0 attaches none.
                        if (isGujaratGSTNumber != 0) {
                            // An item without rateLists carries no GST rows.
                            val rateLists = itemDetails.getJSONObject(i).optJSONArray("rateLists")
                            if (rateLists != null && rateLists.length() > 0) {
                                val rateListsData = rateLists.getJSONArray(0)
                                for (j in 0 until rateListsData.length()) {
                                    val ledgerNameTaxModel = AddCreditNoteDebitNoteItemNameTaxModel(rateListsData.getJSONObject(j).getString("name"),
                                            rateListsData.getJSONObject(j).getDouble("value").toString(), 0.0, "", "", "", false)
                                    if (isGujaratGSTNumber == 2) {
                                        if (ledgerNameTaxModel.name.trim().lowercase(Locale.getDefault()) == "CGST".lowercase(Locale.getDefault()) ||
                                                ledgerNameTaxModel.name.trim().lowercase(Locale.getDefault()) == "SGST".lowercase(Locale.getDefault())) {
                                            addVoucherItemNameTaxModelsGst.add(ledgerNameTaxModel)
                                        }
                                    } else if (isGujaratGSTNumber == 1) {
                                        if (ledgerNameTaxModel.name.trim().lowercase(Locale.getDefault()) == "IGST".lowercase(Locale.getDefault())) {
                                            addVoucherItemNameTaxModelsGst.add(ledgerNameTaxModel)
                                        }
                                    }
                                }
                            }
                        }
                        model.addCreditNoteDebitNoteItemNameTaxModels = addVoucherItemNameTaxModelsGst
                        voucherAddItemModels.add(model)
                        voucherAddItemNames.add(JsonHelper.getString(itemDetails.getJSONObject(i), "stockItemName"))
                    }
                    addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(this@AddCreditNoteDebitNoteItemActivity, voucherAddItemNames)
                    findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(addVoucherItemNameAdapter)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
                // On first load the cache is empty, so this fetches godowns and fills a blank
                // godown field with the first one instead of opening the dialog.
                onClickGodownsName()
            }

            override fun onFailure(msg: String) {
                ToastHelper.displayDialog(this@AddCreditNoteDebitNoteItemActivity, msg)
            }
        })
    }

    /**
     * Lazy loading: the first tap, or any tap while no godowns are cached, only fetches; once the
     * cache is filled, taps open the picker.
     */
    private fun onClickGodownsName() {
        if (voucherAddGodownsModels.isEmpty()) {
            callGodownsNames()
        } else {
            openDialogGodownsName()
        }
    }

    /**
     * Godowns reuse CreditNoteDebitNoteAddItemModel, with the name in the item-name slot, so a
     * pick writes model.itemName into the godown field.
     */
    private fun openDialogGodownsName() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val dialogTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_godowns)
        alertDialogBuilder.setCustomTitle(dialogTitle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_list_without_search, null)
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        addVoucherGodownsNameDialogAdapter = AddCreditNoteDebitNoteItemNameDialogAdapter(this, voucherAddGodownsModels, object : OnAddCreditNoteDebitNoteItemClickListener {
            override fun onItemClick(model: CreditNoteDebitNoteAddItemModel) {
                dialogGodownsName.dismiss()
                findViewById<EditText>(R.id.etSelectGodown).setText(model.itemName)
            }
        })
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter = addVoucherGodownsNameDialogAdapter
        alertDialogBuilder.setView(dialogView)
        dialogGodownsName = alertDialogBuilder.create()
        dialogGodownsName.show()
    }

    /**
     * Appends each godown to the cache; it is only called while the cache is empty, so entries are
     * not repeated.
     */
    private fun callGodownsNames() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Godowns/getGodownsWithoutPagination"), params, object : ApiCallingInterface {
            override fun onSuccess(result: String, msg: String) {
                try {
                    val data = JSONObject(result).getJSONObject("data")
                    val godownsDetails = data.getJSONArray("godownsDetails")
                    for (i in 0 until godownsDetails.length()) {
                        val name = godownsDetails.getJSONObject(i).getString("name")
                        val godownId = godownsDetails.getJSONObject(i).getString("godownId")
                        val taxModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
                        // The godown name goes in the first constructor slot and godownId in the
                        // second; every other slot is blank.
                        val model = CreditNoteDebitNoteAddItemModel(name, godownId, "", "", "", "", "", "", "", "", "", taxModels, "", "")
                        voucherAddGodownsModels.add(model)
                    }
                    // Preselects the first godown only when the field is blank, so a godown loaded
                    // for an edited item is kept.
                    if (voucherAddGodownsModels.size > 0 && findViewById<EditText>(R.id.etSelectGodown).text.toString().isEmpty()) {
                        findViewById<EditText>(R.id.etSelectGodown).setText(voucherAddGodownsModels[0].itemName)
                    }
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(msg: String) {
                ToastHelper.displayDialog(this@AddCreditNoteDebitNoteItemActivity, msg)
            }
        })
    }

    /**
     * Uses the cached ledger list when present; otherwise callTax fetches it and opens the dialog
     * itself.
     */
    private fun onClickTax() {
        if (addVoucherItemNameTaxMultiModels.isEmpty()) {
            callTax()
        } else {
            openDialogTax()
        }
    }

    private fun openDialogTax() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val dialogTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_name)
        alertDialogBuilder.setCustomTitle(dialogTitle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_list_without_search, null)
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Applies the picked ledger according to taxSelectedPosition: -1 appends a new row named
        // after the ledger with a blank rate, and any other value fills guid, access, parent and
        // parentGroup on that existing row.
        addVoucherItemNameTaxMultiAdapter = AddCreditNoteDebitNoteItemNameTaxMultiAdapter(this, addVoucherItemNameTaxMultiModels, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                dialogSelectTax.dismiss()
                if (taxSelectedPosition == -1) {
                    addCreditNoteDebitNoteItemNameTaxModels.add(AddCreditNoteDebitNoteItemNameTaxModel(addVoucherItemNameTaxMultiModels[position].name,
                            "", 0.0, addVoucherItemNameTaxMultiModels[position].name, "", "", false, addVoucherItemNameTaxMultiModels[position].guid, true))
                    addCreditNoteDebitNoteItemNameTaxAdapter.notifyDataSetChanged()
                } else {
                    addCreditNoteDebitNoteItemNameTaxModels[taxSelectedPosition].guid = addVoucherItemNameTaxMultiModels[position].guid
                    addCreditNoteDebitNoteItemNameTaxModels[taxSelectedPosition].access = addVoucherItemNameTaxMultiModels[position].name
                    addCreditNoteDebitNoteItemNameTaxModels[taxSelectedPosition].parent = addVoucherItemNameTaxMultiModels[position].parent
                    addCreditNoteDebitNoteItemNameTaxModels[taxSelectedPosition].parentGroup = addVoucherItemNameTaxMultiModels[position].parentGroup
                }
                addCreditNoteDebitNoteItemNameTaxAdapter.notifyDataSetChanged()
            }
        })
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter = addVoucherItemNameTaxMultiAdapter
        alertDialogBuilder.setView(dialogView)
        dialogSelectTax = alertDialogBuilder.create()
        dialogSelectTax.show()
    }

    /**
     * Fetches only ledgers whose parent is "Duties & Taxes", caches them and then opens the
     * picker. If the result is empty the dialog opens with no rows, and the next tap fetches
     * again.
     */
    private fun callTax() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("searchTerm", "")
        params.addProperty("parent", "Duties & Taxes")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), params, object : ApiCallingInterface {
            override fun onSuccess(result: String, msg: String) {
                try {
                    val data = JSONObject(result).getJSONObject("data")
                    val ledgerDetails = data.getJSONArray("ledgerDetails")
                    for (i in 0 until ledgerDetails.length()) {
                        val ledgerName = ledgerDetails.getJSONObject(i).getString("ledgerName")
                        val parent = ledgerDetails.getJSONObject(i).getString("parent")
                        val parentGroup = ledgerDetails.getJSONObject(i).getString("parentgroup")
                        val guid = ledgerDetails.getJSONObject(i).getString("guid")
                        val nameTaxModel = AddCreditNoteDebitNoteItemNameTaxMultiModel(ledgerName, parent, parentGroup, guid)
                        addVoucherItemNameTaxMultiModels.add(nameTaxModel)
                    }
                    openDialogTax()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(msg: String) {
                ToastHelper.displayDialog(this@AddCreditNoteDebitNoteItemActivity, msg)
            }
        })
    }

    /**
     * Marks the next ledger pick as a new row rather than an edit of an existing one.
     */
    private fun onClickAddLedgers() {
        taxSelectedPosition = -1
        onClickTax()
    }

    /**
     * Back, the toolbar's left button and a completed save all end here, without writing anything
     * to the shared list.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
