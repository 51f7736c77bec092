/*
 * Lets the user add a new credit/debit note line item, or edit one already held in
 * ApplicationLoader's creditNoteDebitNoteUpdateItemModels list. The "itemId" extra picks which
 * one: -1 means add. onCreate reads the intent extras and prefills the form from the stored item,
 * then calls setData to attach watchers and adapters, and starts callItemNames to load the stock
 * item catalog for the name field. Picking a catalog name copies that item's attributes and tax
 * rows into the activity's fields, and any later typing in the name field wipes them again. Rate,
 * quantity and discount edits recompute totalAmount, which Done uses to price each tax row before
 * writing the item back into the shared list. Godown and tax-ledger lists are fetched from the
 * server on first use, cached in fields, and shown in dialogs that fill the form.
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
 * Whether anything can change depends on the "status" extra through isCanEdited, so status must be
 * read before any handler or adapter flag consults it.
 */
class UpdateCreditNoteDebitNoteItemActivity: AppCompatActivity() {
    private lateinit var addCreditNoteDebitNoteItemNameTaxAdapter: AddCreditNoteDebitNoteItemNameTaxAdapter
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter
    private lateinit var addCreditNoteDebitNoteGodownsNameDialogAdapter: AddCreditNoteDebitNoteItemNameDialogAdapter
    private lateinit var dialogGodownsName: AlertDialog
    /**
     * Comes from the "gstNumber" extra and stays 0 when that extra is missing. With 0,
     * callItemNames skips rateLists entirely, so catalog items carry no tax rows and the user must
     * add them by hand through the ledger dialog.
     */
    private var isGujaratGSTNumber = 0
    /**
     * Index of the tax row that the next ledger choice in openDialogTax applies to. The tax
     * adapter's click sets it to a row index, and onClickAddLedgers sets it to -1, which means
     * append a new row instead.
     */
    var taxSelectedPosition = 0

    /**
     * Unrounded result of calculateAmount. onClickDone reads it to price each tax row and to store
     * the item's amount string, so it must be current before Done runs.
     */
    var totalAmount = 0.0
    /**
     * Index into the shared update list of the item being edited, or -1 when adding. It also
     * decides whether callGodownsNames fills the first godown silently (-1) or opens the picker.
     */
    private var itemPosition = -1
    /**
     * Tax rows shown in recyclerViewTax. The adapter is built over this exact list object, so
     * every place that assigns a new list here also builds and sets a new adapter; in-place
     * changes only need a notify.
     */
    private var addCreditNoteDebitNoteItemNameTaxModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
    /**
     * Stays empty unless the "status" extra is given. Any non-empty value locks the text inputs in
     * onCreate, but isCanEdited blocks actions only when the value equals "COMPLETED", ignoring
     * case.
     */
    private var status: String = ""
    /**
     * Any edit to the item name text throws away the picked item: it clears the tax rows and every
     * item attribute, so checkValidation rejects Done until a suggestion is picked again. It is
     * attached at the end of setData, after onCreate has already called setText on the name, so
     * prefilling an existing item does not trigger this wipe.
     */
    private val autoTextWatcher = object:TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // A new list is made instead of clearing the old one. After a pick, the old list is
            // the same object held by the cached catalog model, and clearing it would erase that
            // catalog item's tax rows for later picks.
            addCreditNoteDebitNoteItemNameTaxModels = ArrayList()
            addCreditNoteDebitNoteItemNameTaxAdapter = AddCreditNoteDebitNoteItemNameTaxAdapter(
                this@UpdateCreditNoteDebitNoteItemActivity,
                addCreditNoteDebitNoteItemNameTaxModels,
                onItemClickListener,
                if(isCanEdited()) 1 else 0
            )
            findViewById<RecyclerView>(R.id.recyclerViewTax).adapter =
                addCreditNoteDebitNoteItemNameTaxAdapter
            parent = ""
            category = ""
            baseUnits = ""
            rateOfVAT = ""
            hsnCode = ""
            itemGuid = ""
            itemName = ""
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

        }

    }
    private lateinit var addCreditNoteDebitNoteItemNameTaxMultiAdapter: AddCreditNoteDebitNoteItemNameTaxMultiAdapter
    private lateinit var dialogSelectTax: AlertDialog
    /**
     * The tax adapter reports the tapped row's index. Storing it before onClickTax makes the
     * ledger picked in the dialog overwrite that row's ledger fields instead of adding a row.
     */
    private val onItemClickListener = object:OnItemClickListener {
        override fun onItemClick(position: Int) {
            taxSelectedPosition = position
            onClickTax()
        }

    }
    /**
     * Attributes of the chosen stock item. They are filled by a catalog pick or from the stored
     * item, cleared by autoTextWatcher, and copied into the saved model by onClickDone; an empty
     * itemName means no item is chosen.
     */
    private var itemGuid = ""
    private var itemName = ""
    private var parent = ""
    private var category = ""
    private var baseUnits = ""
    private var hsnCode = ""
    private var rateOfVAT = ""
    /**
     * Catalog built by callItemNames, one model per stock item, with quantity, discount and amount
     * left blank. The name-field pick finds its entry here by matching itemName.
     */
    private var creditNoteDebitNoteAddItemModels = ArrayList<CreditNoteDebitNoteAddItemModel>()
    /**
     * Suggestion strings for the name field, added in the same order as
     * creditNoteDebitNoteAddItemModels.
     */
    private var voucherAddItemNames = ArrayList<String>()
    /**
     * Godowns stored in the item model type: itemName holds the godown name and the second
     * constructor slot holds the godownId. An empty list means not fetched yet, which makes
     * onClickGodownsName call the server.
     */
    private var creditNoteDebitNoteAddGodownsModels = ArrayList<CreditNoteDebitNoteAddItemModel>()
    /**
     * Ledgers offered in the tax dialog. While it is empty, every tap on a tax row or on
     * add-ledger fetches again.
     */
    private var addCreditNoteDebitNoteItemNameTaxMultiModels = ArrayList<AddCreditNoteDebitNoteItemNameTaxMultiModel>()
    /**
     * The order matters. Status is read first because later calls consult isCanEdited. The stored
     * item is copied into the views before setData attaches the amount watchers and
     * autoTextWatcher, so those setText calls fire neither, and the total is computed explicitly
     * instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_credit_note_debit_note_item)

        // A non-empty status disables the text inputs and hides Done and add-ledger. The godown
        // field and tax rows still receive taps, but their handlers return early unless
        // isCanEdited passes.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            if (status.isNotEmpty()) {
                findViewById<AutoCompleteTextView>(R.id.actItemName).isEnabled = false
                findViewById<EditText>(R.id.etRate).isEnabled = false
                findViewById<EditText>(R.id.etQuantity).isEnabled = false
                findViewById<EditText>(R.id.etDiscount).isEnabled = false
                findViewById<EditText>(R.id.etDescription).isEnabled = false
                findViewById<TextView>(R.id.tvAddMoreLedgers).visibility = View.GONE
                findViewById<Button>(R.id.btnDone).visibility = View.GONE
            }
        }

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_add_item)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        // Sets taxSelectedPosition to -1 through onClickAddLedgers, so the ledger chosen next
        // becomes a new tax row.
        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (isCanEdited()) {
                    onClickAddLedgers()
                }
            }
        })

        findViewById<EditText>(R.id.etSelectGodown).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (isCanEdited()) {
                    onClickGodownsName()
                }
            }
        })
        if (intent.hasExtra("gstNumber")) {
            isGujaratGSTNumber = intent.getIntExtra("gstNumber", 0)
        }

        // -1 (the default when "itemId" is absent) selects add mode. Any other value must be a
        // valid index into the shared update list, because it is read directly.
        itemPosition = intent.getIntExtra("itemId", -1)
        if (itemPosition != -1) {
            val createCreditNoteDebitNoteItemModel = ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[itemPosition]
            itemGuid = createCreditNoteDebitNoteItemModel.itemGuid
            itemName = createCreditNoteDebitNoteItemModel.itemName
            findViewById<AutoCompleteTextView>(R.id.actItemName).setText(itemName)
            findViewById<EditText>(R.id.etSelectGodown).setText(createCreditNoteDebitNoteItemModel.godownsName)
            findViewById<EditText>(R.id.etQuantity).setText(createCreditNoteDebitNoteItemModel.quantity)
            findViewById<EditText>(R.id.etRate).setText(createCreditNoteDebitNoteItemModel.rate)
            findViewById<EditText>(R.id.etDiscount).setText(createCreditNoteDebitNoteItemModel.discount)
            parent = createCreditNoteDebitNoteItemModel.parent
            category = createCreditNoteDebitNoteItemModel.category
            baseUnits = createCreditNoteDebitNoteItemModel.baseUnits
            rateOfVAT = createCreditNoteDebitNoteItemModel.rateOfVAT
            hsnCode = createCreditNoteDebitNoteItemModel.hsnCode
            // Descriptions are stored on one line with " | " between lines and turned back into
            // newlines for editing; onClickDone reverses it. For example, "Blue | Large" shows as
            // two lines, "Blue" and "Large".
            findViewById<EditText>(R.id.etDescription).setText(createCreditNoteDebitNoteItemModel.description.replace(" | ", "\n"))
            // The rows are mapped through copy() into a new ArrayList, so adding rows here does
            // not grow the stored item's list until Done assigns this list back.
            addCreditNoteDebitNoteItemNameTaxModels = createCreditNoteDebitNoteItemModel.addCreditNoteDebitNoteItemNameTaxModels.mapTo(ArrayList()) { it.copy() }
            // Needed because the rate, quantity and discount watchers are not attached yet, so the
            // setText calls above did not compute the total.
            calculateAmount()
            // The button text is more than a label: onClickDone compares it with str_done to
            // choose between appending a new item and overwriting the one at itemPosition.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
                resources.getString(R.string.str_update_item)
            if (isCanEdited()) {
                // When editing, the catalog still loads so the user can pick another item, but the
                // godown picker is not opened automatically.
                callItemNames(false)
            }

        } else if (isCanEdited()) {
            // A new item loads the catalog and then starts the godown flow. Since itemPosition is
            // -1 and the godown cache is empty, that flow fills the first godown without showing a
            // dialog.
            callItemNames(true)
        }
        setData()
    }

    /**
     * Compares case-insensitively, so "completed" or "Completed" also lock the form. An empty or
     * any other status allows editing.
     */
    private fun isCanEdited(): Boolean {
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(
            Locale.getDefault()
        )
    }

    /**
     * Must run after the prefill in onCreate, because the watchers it attaches react to every
     * later text change, including programmatic ones.
     */
    private fun setData() {
        // The callback passed to AmountTextWatcher is used only as a change signal here; the
        // position argument is ignored and the total is recomputed.
        findViewById<EditText>(R.id.etRate).addTextChangedListener(AmountTextWatcher(findViewById(R.id.etRate), object :OnItemClickListener{
            override fun onItemClick(position: Int) {
                calculateAmount()
            }
        }))

        findViewById<EditText>(R.id.etQuantity).addTextChangedListener(AmountTextWatcher(findViewById(R.id.etQuantity), object :OnItemClickListener{
            override fun onItemClick(position: Int) {
                calculateAmount()
            }
        }))

        findViewById<EditText>(R.id.etDiscount).addTextChangedListener(AmountTextWatcher(
            findViewById(R.id.etDiscount), object :OnItemClickListener{
                override fun onItemClick(position: Int) {
                    // Values above 100 are cleared with a toast here, but exactly 100 stays and is
                    // rejected later by checkValidation, which needs less than 100. For example,
                    // 150 is cleared at once, while 100 stays until Done shows an error.
                    if (findViewById<EditText>(R.id.etDiscount).text.toString().isNotEmpty()) {
                        if (findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() > 100) {
                            ToastHelper.displayInfo("Invalid Amount")
                            findViewById<EditText>(R.id.etDiscount).setText("")
                        }
                    }
                    calculateAmount()
                }
            }))

        findViewById<Button>(R.id.btnDone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Both checks must pass: a locked form never saves, even though Done is already
                // hidden for any non-empty status.
                if (isCanEdited()) {
                    if (checkValidation()) {
                        onClickDone()
                    }
                }
            }
        })

        addCreditNoteDebitNoteItemNameTaxAdapter = AddCreditNoteDebitNoteItemNameTaxAdapter(
            this@UpdateCreditNoteDebitNoteItemActivity,
            addCreditNoteDebitNoteItemNameTaxModels,
            onItemClickListener,
            if(isCanEdited()) 1 else 0
        )
        // Scrolling is turned off so the tax list scrolls with the surrounding nsvData, which
        // checkValidation scrolls to the bottom to show the tax rows.
        findViewById<RecyclerView>(R.id.recyclerViewTax).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerViewTax).layoutManager =
            LinearLayoutManager(this@UpdateCreditNoteDebitNoteItemActivity)
        findViewById<RecyclerView>(R.id.recyclerViewTax).adapter =
            addCreditNoteDebitNoteItemNameTaxAdapter

        // Built over a list that is still empty at this point; callItemNames fills that list and
        // sets a fresh adapter once the catalog arrives.
        addVoucherItemNameAdapter =
            AutoCompleteTextViewAdapter(this@UpdateCreditNoteDebitNoteItemActivity,
                voucherAddItemNames
            )
        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(addVoucherItemNameAdapter)
        findViewById<AutoCompleteTextView>(R.id.actItemName).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    // The selected suggestion string is matched against catalog names, and the
                    // first model with that name wins, so duplicate names always resolve to the
                    // earlier entry.
                    val modal = addVoucherItemNameAdapter.getSelectedModel(p2)
                    for (i in creditNoteDebitNoteAddItemModels.indices) {
                        if (creditNoteDebitNoteAddItemModels[i].itemName == modal) {
                            // This takes the catalog model's own list object, not a copy, so
                            // tax-row edits made after the pick also change that catalog entry.
                            addCreditNoteDebitNoteItemNameTaxModels =
                                creditNoteDebitNoteAddItemModels[i].addCreditNoteDebitNoteItemNameTaxModels
                            parent = creditNoteDebitNoteAddItemModels[i].parent
                            category = creditNoteDebitNoteAddItemModels[i].category
                            baseUnits = creditNoteDebitNoteAddItemModels[i].baseUnits
                            rateOfVAT = creditNoteDebitNoteAddItemModels[i].rateOfVAT
                            hsnCode = creditNoteDebitNoteAddItemModels[i].hsnCode
                            itemGuid = creditNoteDebitNoteAddItemModels[i].itemGuid
                            itemName = creditNoteDebitNoteAddItemModels[i].itemName
                            // A description the user already typed is kept; the catalog
                            // description only fills an empty field.
                            if (findViewById<EditText>(R.id.etDescription).text.toString().trim().isEmpty()) {
                                findViewById<EditText>(R.id.etDescription).setText(creditNoteDebitNoteAddItemModels[i].description)
                            }
                            // The watcher is detached around setText because otherwise setting the
                            // name would fire autoTextWatcher and clear the item fields assigned
                            // just above.
                            findViewById<AutoCompleteTextView>(R.id.actItemName).removeTextChangedListener(autoTextWatcher)
                            findViewById<AutoCompleteTextView>(R.id.actItemName).setText(itemName)
                            findViewById<AutoCompleteTextView>(R.id.actItemName).addTextChangedListener(autoTextWatcher)
                            // A new adapter is needed because the tax-row list reference was
                            // replaced by the picked item's list.
                            addCreditNoteDebitNoteItemNameTaxAdapter =
                                AddCreditNoteDebitNoteItemNameTaxAdapter(
                                    this@UpdateCreditNoteDebitNoteItemActivity,
                                    addCreditNoteDebitNoteItemNameTaxModels,
                                    onItemClickListener
                                )
                            findViewById<RecyclerView>(R.id.recyclerViewTax).adapter =
                                addCreditNoteDebitNoteItemNameTaxAdapter
                            break
                        }
                    }
                }

            }
        findViewById<AutoCompleteTextView>(R.id.actItemName).addTextChangedListener(autoTextWatcher)
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a dialog and returns
     * false. Discount, when given, must satisfy 0 <= d < 100: "99.5" passes and "100" fails. An
     * empty tax-row list passes all the row checks.
     */
    private fun checkValidation(): Boolean {
        if (itemName.isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreditNoteDebitNoteItemActivity,
                R.string.str_select_item_name
            )
            return false
        } else if (findViewById<EditText>(R.id.etQuantity).text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreditNoteDebitNoteItemActivity,
                R.string.str_enter_quantity
            )
            return false
        } else if (findViewById<EditText>(R.id.etRate).text.toString().isEmpty()) {
            ToastHelper.displayDialog(
                this@UpdateCreditNoteDebitNoteItemActivity,
                R.string.str_enter_rate
            )
            return false
        } else if (findViewById<EditText>(R.id.etDiscount).text.toString().isNotEmpty()) {
            if (!(findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() >= 0)) {
                ToastHelper.displayDialog(
                    this@UpdateCreditNoteDebitNoteItemActivity,
                    R.string.str_please_enter_valid_discount
                )
                return false
            } else if (!(findViewById<EditText>(R.id.etDiscount).text.toString()
                    .toDouble() < 100)
            ) {
                ToastHelper.displayDialog(
                    this@UpdateCreditNoteDebitNoteItemActivity,
                    R.string.str_please_enter_valid_discount
                )
                return false
            }
        }
        for (i in addCreditNoteDebitNoteItemNameTaxModels.indices) {
            if (addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.isEmpty()) {
                ToastHelper.displayDialog(
                    this@UpdateCreditNoteDebitNoteItemActivity,
                    R.string.str_enter_gst_percentage
                )
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0, findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }
        // Each rate must be at least 0 and below 100: "18" passes and "100" fails.
        for (i in addCreditNoteDebitNoteItemNameTaxModels.indices) {
            if (addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.toDouble() >= 0 && addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.toDouble() < 100) {

            } else {
                ToastHelper.displayDialog(
                    this@UpdateCreditNoteDebitNoteItemActivity,
                    R.string.str_enter_valid_gst_percentage
                )
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0, findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }
        for (i in addCreditNoteDebitNoteItemNameTaxModels.indices) {
            // access is filled when a ledger is picked in openDialogTax, so each row needs a
            // ledger chosen before it can be saved.
            if (addCreditNoteDebitNoteItemNameTaxModels[i].access.isEmpty()) {
                ToastHelper.displayDialog(
                    this@UpdateCreditNoteDebitNoteItemActivity,
                    R.string.str_select_ledger_name
                )
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0, findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }
        return true
    }

    /**
     * With the default empty callFrom, the screen closes after saving; any non-empty value saves
     * and keeps the screen open.
     */
    private fun onClickDone(callFrom:String = "") {

        for (i in addCreditNoteDebitNoteItemNameTaxModels.indices) {
            // Each row's amount is the rate percentage of totalAmount, rounded to two decimals,
            // and a blank rate counts as 0. For example, totalAmount 1000.0 with gstRate "9" gives
            // 1000 * 9 / 100 = 90.0.
            addCreditNoteDebitNoteItemNameTaxModels[i].amount =
                Utility.getTwoDecimalAmountDouble((totalAmount * if (addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.isEmpty()) 0.0 else addCreditNoteDebitNoteItemNameTaxModels[i].gstRate.toDouble()) / 100)
        }
        if (findViewById<Button>(R.id.btnDone).text.toString() == resources.getString(R.string.str_done)) {
            val createCreditNoteDebitNoteItemModel = CreditNoteDebitNoteAddItemModel(
                itemName,
                findViewById<EditText>(R.id.etQuantity).text.toString(),
                findViewById<EditText>(R.id.etRate).text.toString(),
                findViewById<EditText>(R.id.etDiscount).text.toString(),
                totalAmount.toString(),
                parent,
                category,
                baseUnits,
                rateOfVAT,
                hsnCode,
                findViewById<EditText>(R.id.etSelectGodown).text.toString(),
                addCreditNoteDebitNoteItemNameTaxModels,
                itemGuid,
                findViewById<EditText>(R.id.etDescription).text.toString().replace("\n", " | ")
            )
            // A new item is appended at the end of the shared list.
            ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels.add(createCreditNoteDebitNoteItemModel)
            if(callFrom.isEmpty()){
                onBackPressed()
            }
        } else {
            // The edit path changes the stored model's fields and writes it back at the same
            // index. Its tax-row list becomes the activity's list, which replaces the copy made in
            // onCreate.
            val createCreditNoteDebitNoteItemModel =
                ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[itemPosition]
            createCreditNoteDebitNoteItemModel.itemGuid = itemGuid
            createCreditNoteDebitNoteItemModel.itemName = itemName
            createCreditNoteDebitNoteItemModel.godownsName =
                findViewById<EditText>(R.id.etSelectGodown).text.toString()
            createCreditNoteDebitNoteItemModel.quantity =
                findViewById<EditText>(R.id.etQuantity).text.toString()
            createCreditNoteDebitNoteItemModel.rate =
                findViewById<EditText>(R.id.etRate).text.toString()
            createCreditNoteDebitNoteItemModel.discount =
                findViewById<EditText>(R.id.etDiscount).text.toString()
            createCreditNoteDebitNoteItemModel.amount = totalAmount.toString()
            createCreditNoteDebitNoteItemModel.parent = parent
            createCreditNoteDebitNoteItemModel.category = category
            createCreditNoteDebitNoteItemModel.baseUnits = baseUnits
            createCreditNoteDebitNoteItemModel.hsnCode = hsnCode
            createCreditNoteDebitNoteItemModel.rateOfVAT = rateOfVAT
            createCreditNoteDebitNoteItemModel.description =
                findViewById<EditText>(R.id.etDescription).text.toString().replace("\n", " | ")
            createCreditNoteDebitNoteItemModel.addCreditNoteDebitNoteItemNameTaxModels =
                addCreditNoteDebitNoteItemNameTaxModels
            ApplicationLoader.getInstance().creditNoteDebitNoteUpdateItemModels[itemPosition] =
                createCreditNoteDebitNoteItemModel
            if(callFrom.isEmpty()){
                onBackPressed()
            }
        }
    }

    /**
     * An empty field counts as 0, so a missing quantity gives a total of 0. The formula is rate *
     * quantity * (100 - discount) / 100; for example, rate 250, quantity 4 and discount 10 give
     * 1000 * 0.9 = 900.0.
     */
    private fun calculateAmount() {
        val rate: Double = if (findViewById<EditText>(R.id.etRate).text.toString().isNotEmpty()) {
            findViewById<EditText>(R.id.etRate).text.toString().toDouble()
        } else {
            0.0
        }
        val quantity: Double = if (findViewById<EditText>(R.id.etQuantity).text.toString().isNotEmpty()) {
            findViewById<EditText>(R.id.etQuantity).text.toString().toDouble()
        } else {
            0.0
        }
        val discount: Double =
            if (findViewById<EditText>(R.id.etDiscount).text.toString().isNotEmpty()) {
                findViewById<EditText>(R.id.etDiscount).text.toString().toDouble()
            } else {
                0.0
            }

        totalAmount = (rate * quantity) * ((100 - discount) / 100)
        // Only the displayed text is formatted; totalAmount keeps full precision for onClickDone.
        findViewById<EditText>(R.id.tvAmount).setText(Utility.getFormattedAmount(totalAmount))
    }

    /**
     * Posts userId, companyId and an empty searchTerm, and appends each returned stock item to
     * both the catalog and the suggestion list. When openGodowns is true, the godown flow starts
     * after the response has been handled.
     */
    private fun callItemNames(openGodowns: Boolean) {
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
            this@UpdateCreditNoteDebitNoteItemActivity,
            WebLinks.getUrl("Items/getDetailedStokItemList"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        val itemDetails = data.getJSONArray("itemDetails")
                        for (i in 0 until itemDetails.length()) {
                            val itemDetail = itemDetails.getJSONObject(i)
                            val itemName = JsonHelper.getString(itemDetail, "stockItemName")
                            // The item's avgRate prefills the catalog model's rate slot, while
                            // quantity, discount and amount stay blank.
                            val rate = JsonHelper.getString(itemDetail, "avgRate")
                            val parent = JsonHelper.getString(itemDetail, "parent")
                            val category = JsonHelper.getString(itemDetail, "category")
                            val baseUnits = JsonHelper.getString(itemDetail, "baseUnits")
                            val rateOfVAT = JsonHelper.getString(itemDetail, "rateOfVAT")
                            val hsnCode = JsonHelper.getString(itemDetail, "hsnCode")
                            // A placeholder list; the rows actually built from rateLists replace
                            // it below.
                            val addCreditNoteDebitNoteItemNameTaxModels =
                                ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
                            val itemGuid = JsonHelper.getString(itemDetail, "guid")
                            val description = JsonHelper.getString(itemDetail, "description")
                            val createCreditNoteDebitNoteItemModel = CreditNoteDebitNoteAddItemModel(
                                itemName,
                                "",
                                rate,
                                "",
                                "",
                                parent,
                                category,
                                baseUnits,
                                rateOfVAT,
                                hsnCode,
                                "",
                                addCreditNoteDebitNoteItemNameTaxModels,
                                itemGuid,
                                description
                            )

                            val gstRateModel = ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()

                            // 2 keeps the CGST and SGST rates, 1 keeps only IGST
                            if (isGujaratGSTNumber != 0) {
                                // Only the first element of rateLists is read, and it is itself an
                                // array of name/value objects. Each value is read as a double and
                                // stored as text, so 9 becomes "9.0".
                                val rateLists = itemDetail.optJSONArray("rateLists")
                                if (rateLists != null && rateLists.length() > 0) {
                                    val rateListsValue = rateLists.getJSONArray(0)
                                    for (j in 0 until rateListsValue.length()) {
                                        val rateListsValueItem = rateListsValue.getJSONObject(j)
                                        val name = rateListsValueItem.getString("name")
                                        val rate = rateListsValueItem.getDouble("value").toString()
                                        // Each row starts with the rate from the server, an amount
                                        // of 0.0, and blank ledger fields, so a ledger must still
                                        // be picked before checkValidation accepts it.
                                        val addCreditNoteDebitNoteItemNameTaxModel =
                                            AddCreditNoteDebitNoteItemNameTaxModel(
                                                name, rate, 0.0, "",
                                                "", "", false
                                            )
                                        if (isGujaratGSTNumber == 2) {
                                            // Names are trimmed and compared case-insensitively,
                                            // so " cgst " matches. Any name other than those
                                            // checked is dropped.
                                            if (addCreditNoteDebitNoteItemNameTaxModel.name.trim()
                                                    .lowercase(Locale.getDefault()) == "CGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                                || (addCreditNoteDebitNoteItemNameTaxModel.name.trim()
                                                    .lowercase(Locale.getDefault()) == "SGST".lowercase(
                                                    Locale.getDefault()
                                                ))
                                            ) {
                                                gstRateModel.add(addCreditNoteDebitNoteItemNameTaxModel)
                                            }
                                        } else if (isGujaratGSTNumber == 1) {
                                            if (addCreditNoteDebitNoteItemNameTaxModel.name.trim()
                                                    .lowercase(Locale.getDefault()) == "IGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                            ) {
                                                gstRateModel.add(addCreditNoteDebitNoteItemNameTaxModel)
                                            }
                                        }
                                    }
                                }
                            }
                            createCreditNoteDebitNoteItemModel.addCreditNoteDebitNoteItemNameTaxModels =
                                gstRateModel

                            // Added right before the matching name, which keeps the two lists at
                            // the same indices.
                            creditNoteDebitNoteAddItemModels.add(createCreditNoteDebitNoteItemModel)

                            voucherAddItemNames.add(
                                JsonHelper.getString(
                                    itemDetails.getJSONObject(
                                        i
                                    ), "stockItemName"
                                )
                            )
                        }
                        // Replacing the adapter makes the dropdown show the names that were just
                        // loaded.
                        addVoucherItemNameAdapter =
                            AutoCompleteTextViewAdapter(
                                this@UpdateCreditNoteDebitNoteItemActivity,
                                voucherAddItemNames
                            )
                        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(
                            addVoucherItemNameAdapter
                        )
                    } catch (e: Exception) {
                        // A parse error is only logged, and the lists keep whatever entries were
                        // added before the failing one.
                        LogHelper.e(e.message)
                    }
                    // This sits outside the try block, so the godown flow starts even if parsing
                    // failed.
                    if (openGodowns) {
                        onClickGodownsName()
                    }
                }

                // On failure only a dialog is shown, and the godown flow is not started.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(
                        this@UpdateCreditNoteDebitNoteItemActivity,
                        errorMessage
                    )
                }

            }
        )
    }

    /**
     * The first tap fetches from the server, and later taps reuse the cached list.
     */
    private fun onClickGodownsName() {
        if (creditNoteDebitNoteAddGodownsModels.isEmpty()) {
            callGodownsNames()
        } else {
            openDialogGodownsName()
        }
    }

    /**
     * Builds a fresh dialog each time and keeps it in dialogGodownsName so the row callback can
     * dismiss it. Only the chosen godown's name text goes into etSelectGodown, and that text is
     * what onClickDone saves.
     */
    private fun openDialogGodownsName() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val titleDialog = View.inflate(this, R.layout.dialog_title, null)
        titleDialog.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_godowns)
        alertDialogBuilder.setCustomTitle(titleDialog)

        val dialogView = View.inflate(this, R.layout.dialog_list_without_search, null)
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        addCreditNoteDebitNoteGodownsNameDialogAdapter = AddCreditNoteDebitNoteItemNameDialogAdapter(
            this,
            creditNoteDebitNoteAddGodownsModels, object : OnAddCreditNoteDebitNoteItemClickListener {
                override fun onItemClick(createCreditNoteDebitNoteItemModel: CreditNoteDebitNoteAddItemModel) {
                    dialogGodownsName.dismiss()
                    findViewById<EditText>(R.id.etSelectGodown).setText(createCreditNoteDebitNoteItemModel.itemName)
                }
            }
        )
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            addCreditNoteDebitNoteGodownsNameDialogAdapter
        alertDialogBuilder.setView(dialogView)
        dialogGodownsName = alertDialogBuilder.create()
        dialogGodownsName.show()
    }

    /**
     * Posts userId, companyId and an empty searchTerm. After loading, add mode puts the first
     * godown into the field without a dialog, while edit mode opens the picker. So on a new item
     * the first tap fills a default, and only later taps show the list.
     */
    private fun callGodownsNames() {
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
            this@UpdateCreditNoteDebitNoteItemActivity,
            WebLinks.getUrl("Godowns/getGodownsWithoutPagination"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        val itemDetails = data.getJSONArray("godownsDetails")
                        for (i in 0 until itemDetails.length()) {
                            val itemDetail = itemDetails.getJSONObject(i)
                            val itemName = JsonHelper.getString(itemDetail, "name")
                            // The godownId goes into the model's second slot, the one onClickDone
                            // uses for quantity.
                            val avgRate = JsonHelper.getString(itemDetail, "godownId")
                            val addCreditNoteDebitNoteItemNameTaxModels =
                                ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>()
                            val createCreditNoteDebitNoteItemModel = CreditNoteDebitNoteAddItemModel(
                                itemName,
                                avgRate,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                addCreditNoteDebitNoteItemNameTaxModels,
                                "",
                                ""
                            )
                            creditNoteDebitNoteAddGodownsModels.add(createCreditNoteDebitNoteItemModel)
                        }
                        if (itemPosition == -1) {
                            if (creditNoteDebitNoteAddGodownsModels.size > 0) {
                                findViewById<EditText>(R.id.etSelectGodown).setText(
                                    creditNoteDebitNoteAddGodownsModels[0].itemName
                                )
                            }
                        } else {
                            openDialogGodownsName()
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(
                        this@UpdateCreditNoteDebitNoteItemActivity,
                        errorMessage
                    )
                }

            }
        )
    }

    /**
     * Same lazy pattern as the godowns: fetch once, then reuse
     * addCreditNoteDebitNoteItemNameTaxMultiModels.
     */
    private fun onClickTax() {
        if (addCreditNoteDebitNoteItemNameTaxMultiModels.isEmpty()) {
            callTax()
        } else {
            openDialogTax()
        }
    }

    /**
     * The chosen ledger either appends a new row (taxSelectedPosition -1), named after the ledger
     * and with a blank rate that checkValidation will require, or it fills the ledger fields of
     * the row at taxSelectedPosition.
     */
    private fun openDialogTax() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val titleDialog = View.inflate(this, R.layout.dialog_title, null)
        titleDialog.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_name)
        alertDialogBuilder.setCustomTitle(titleDialog)
        val dialogView = View.inflate(this, R.layout.dialog_list_without_search, null)
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        addCreditNoteDebitNoteItemNameTaxMultiAdapter =
            AddCreditNoteDebitNoteItemNameTaxMultiAdapter(this, addCreditNoteDebitNoteItemNameTaxMultiModels, object :
                OnItemClickListener {
                override fun onItemClick(position: Int) {
                    dialogSelectTax.dismiss()
                    val addCreditNoteDebitNoteItemNameTaxMultiModel = addCreditNoteDebitNoteItemNameTaxMultiModels[position]
                    if (taxSelectedPosition == -1) {
                        addCreditNoteDebitNoteItemNameTaxModels.add(
                            AddCreditNoteDebitNoteItemNameTaxModel(
                                addCreditNoteDebitNoteItemNameTaxMultiModel.name, "", 0.0, addCreditNoteDebitNoteItemNameTaxMultiModel.name,
                                "", "", false, addCreditNoteDebitNoteItemNameTaxMultiModel.guid, true
                            )
                        )
                        addCreditNoteDebitNoteItemNameTaxAdapter.notifyDataSetChanged()
                    } else {
                        // An existing row keeps its name and rate; only guid, access, parent and
                        // parentGroup take the ledger's values.
                        val addCreditNoteDebitNoteItemNameTaxModel = addCreditNoteDebitNoteItemNameTaxModels[taxSelectedPosition]
                        addCreditNoteDebitNoteItemNameTaxModel.guid = addCreditNoteDebitNoteItemNameTaxMultiModel.guid
                        addCreditNoteDebitNoteItemNameTaxModel.access = addCreditNoteDebitNoteItemNameTaxMultiModel.name
                        addCreditNoteDebitNoteItemNameTaxModel.parent = addCreditNoteDebitNoteItemNameTaxMultiModel.parent
                        addCreditNoteDebitNoteItemNameTaxModel.parentGroup = addCreditNoteDebitNoteItemNameTaxMultiModel.parentGroup
                    }
                    addCreditNoteDebitNoteItemNameTaxAdapter.notifyDataSetChanged()
                }
            })
        dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            addCreditNoteDebitNoteItemNameTaxMultiAdapter
        alertDialogBuilder.setView(dialogView)
        dialogSelectTax = alertDialogBuilder.create()
        dialogSelectTax.show()
    }

    /**
     * Requests ledgers whose parent is "Duties & Taxes" and opens the dialog as soon as they are
     * parsed. If parsing throws, no dialog appears. If the server returns no ledgers, the dialog
     * is empty and the next tap fetches again.
     */
    private fun callTax() {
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
        jsonObject.addProperty("parent", "Duties & Taxes")
        ApiCallingHelper().callPostApi(
            this@UpdateCreditNoteDebitNoteItemActivity,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val dataArray =
                            JSONObject(response).getJSONObject("data").getJSONArray("ledgerDetails")
                        for (i in 0 until dataArray.length()) {
                            val addCreditNoteDebitNoteItemNameTaxMultiModel = AddCreditNoteDebitNoteItemNameTaxMultiModel(
                                    JsonHelper.getString(dataArray.getJSONObject(i), "ledgerName"),
                                    JsonHelper.getString(dataArray.getJSONObject(i), "parent"),
                                    JsonHelper.getString(dataArray.getJSONObject(i), "parentgroup"),
                                    JsonHelper.getString(dataArray.getJSONObject(i), "guid")
                                )
                            addCreditNoteDebitNoteItemNameTaxMultiModels.add(addCreditNoteDebitNoteItemNameTaxMultiModel)
                        }
                        openDialogTax()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(
                        this@UpdateCreditNoteDebitNoteItemActivity,
                        errorMessage
                    )
                }

            }
        )
    }

    private fun onClickAddLedgers() {
        // -1 tells openDialogTax to add a row rather than change an existing one.
        taxSelectedPosition = -1
        onClickTax()
    }

    /**
     * The header's back button and a successful Done both leave the screen through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@UpdateCreditNoteDebitNoteItemActivity)

    }
}
