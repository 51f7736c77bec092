/*
 * Edits one line of an order, either appending a new entry to the orderUpdateItemModels list held
 * by ApplicationLoader or rewriting an existing one. onCreate reads the intent and preloads an
 * existing entry when itemId is given; setData then wires the amount watchers, the tax row list
 * and the item-name field, and callItemNames fills the item catalogue from the server. Picking a
 * catalogue item copies its parent, category, units, VAT rate, HSN code, guid and tax rows into
 * fields, while any typing in the name field clears them through autoTextWatcher. Godown and
 * tax-ledger lists are fetched on first use and cached for their dialogs, and onClickDone writes
 * everything back only after checkValidation passes.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AddOrderItemNameDialogAdapter
import com.pelvara.livekeeping.adapters.AddOrderItemNameTaxAdapter
import com.pelvara.livekeeping.adapters.AddOrderItemNameTaxMultiAdapter
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnAddOrderItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.AddOrderItemNameTaxModel
import com.pelvara.livekeeping.models.AddOrderItemNameTaxMultiModel
import com.pelvara.livekeeping.models.OrderAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.google.gson.JsonObject

import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_order_item.*

import org.json.JSONObject

class UpdateOrderItemActivity : AppCompatActivity() {
    /**
     * Order status from the intent, empty when none is passed; isCanEdited compares it with
     * COMPLETED ignoring case.
     */
    private var status = ""
    /**
     * Taken from the gstNumber extra and read by callItemNames to choose tax rows: 0 adds none, 1
     * and 2 filter as noted there, and any other value also adds none.
     */
    private var isGujaratGSTNumber = 0
    /**
     * Index of the edited entry in the shared orderUpdateItemModels list; -1 means a new entry is
     * being added, which also changes how callGodownsNames uses its result.
     */
    private var itemPosition = -1
    /**
     * Line total after discount, recomputed by calculateAmount and used by onClickDone both as the
     * saved amount and as the base for each tax row's amount.
     */
    var totalAmount = 0.0
    /**
     * Row of addOrderItemNameTaxModels whose ledger the next pick in the tax dialog replaces; -1
     * makes the pick append a new row instead.
     */
    var taxSelectedPosition = 0
    /**
     * itemGuid and the fields below it through hsnCode describe the chosen item; they are filled
     * from the intent entry or a catalogue pick and all reset to empty by autoTextWatcher, so an
     * empty itemName means no item is chosen.
     */
    private var itemGuid = ""

    private var itemName = ""
    private var parent = ""
    private var category = ""
    private var baseUnits = ""
    private var rateOfVAT = ""
    private var hsnCode = ""
    /**
     * Tax rows shown in recyclerViewTax and saved with the item; this reference is replaced rather
     * than cleared on a pick or name edit, so the adapter must be rebuilt each time to show the
     * new list.
     */
    private var addOrderItemNameTaxModels = arrayListOf<AddOrderItemNameTaxModel>()
    /**
     * Catalogue from callItemNames; orderAddItemNames gets the same names for the autocomplete,
     * and a pick is matched back to this list by name.
     */
    private var orderAddItemModels = arrayListOf<OrderAddItemModel>()
    private var orderAddItemNames = arrayListOf<String>()
    /**
     * Godowns from callGodownsNames, cached so later taps open the dialog without another request;
     * each godown's name is kept in the itemName slot.
     */
    private var orderAddGodownsModels = arrayListOf<OrderAddItemModel>()
    private lateinit var addOrderItemNameAdapter: AutoCompleteTextViewAdapter
    private lateinit var addOrderItemNameTaxAdapter: AddOrderItemNameTaxAdapter
    private lateinit var addOrderItemNameTaxMultiAdapter: AddOrderItemNameTaxMultiAdapter
    private lateinit var addOrderGodownsNameDialogAdapter: AddOrderItemNameDialogAdapter
    /**
     * Ledgers from callTax, cached the same way for the tax dialog.
     */
    private var addOrderItemNameTaxMultiModels = arrayListOf<AddOrderItemNameTaxMultiModel>()
    private lateinit var dialogSelectTax: androidx.appcompat.app.AlertDialog
    private lateinit var dialogGodownsName: androidx.appcompat.app.AlertDialog

    /**
     * True unless status equals COMPLETED ignoring case, so an empty status allows editing; the
     * add-ledger, godown and done handlers all check it before acting.
     */
    private fun isCanEdited(): Boolean {
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_order_item)

        // Any non-empty status locks the text inputs and hides the add-ledger and done controls,
        // whether or not isCanEdited would allow editing.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!

            if (status.isNotEmpty()) {
                actItemName.isEnabled = false
                etRate.isEnabled = false
                etQuantity.isEnabled = false
                etDiscount.isEnabled = false
                etDescription.isEnabled = false
                tvAddMoreLedgers.visibility = View.GONE
                btnDone.visibility = View.GONE
            }
        }

        tvTitle?.text = resources.getString(R.string.str_add_item)
        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.INVISIBLE
        tvAddMoreLedgers.setOnClickListener {
            if (isCanEdited()) {
                onClickAddLedgers()
            }
        }
        etSelectGodown.setOnClickListener {
            if (isCanEdited()) {
                onClickGodownsName()
            }
        }

        if (intent.hasExtra("gstNumber")) isGujaratGSTNumber = intent.getIntExtra("gstNumber", 0)

        // Fields are filled here before setData attaches autoTextWatcher, so setting actItemName's
        // text does not wipe the item fields that were just loaded.
        itemPosition = intent.getIntExtra("itemId", -1)
        if (itemPosition != -1) {
            val model = ApplicationLoader.getInstance()?.orderUpdateItemModels?.get(itemPosition)
            itemGuid = model!!.itemGuid
            itemName = model.itemName
            actItemName.setText(itemName)
            etSelectGodown.setText(model.godownsName)
            etQuantity.setText(model.quantity)
            etRate.setText(model.rate)
            etDiscount.setText(model.discount)
            parent = model.parent
            category = model.category
            baseUnits = model.baseUnits
            rateOfVAT = model.rateOfVAT
            hsnCode = model.hsnCode
            // onClickDone stores descriptions with newlines turned into " | "; this reverses it,
            // so a stored "Red | Large" shows on two lines.
            etDescription.setText(model.description.replace(" | ", "\n"))
            // Works on copies of the tax rows, made with copy() on each, so the shared entry sees
            // the edits only when onClickDone assigns the list back.
            addOrderItemNameTaxModels = model.addOrderItemNameTaxModels.mapTo(arrayListOf()) { it.copy() }
            calculateAmount()
            btnDone.setText(R.string.str_update)
            tvTitle?.text = resources.getString(R.string.str_update_item)

            // Edit mode loads the catalogue without a godown step; add mode passes true so the
            // godown lookup follows and, with an empty cache, preselects the first godown.
            if (isCanEdited()) {
                callItemNames(false)
            }
        } else {
            if (isCanEdited()) {
                callItemNames(true)
            }
        }

        setData()
    }

    private fun setData() {
        // Every change to rate, quantity or discount reaches calculateAmount through the
        // AmountTextWatcher callback.
        etRate.addTextChangedListener(AmountTextWatcher(etRate, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                calculateAmount()
            }
        }))

        etQuantity.addTextChangedListener(AmountTextWatcher(etQuantity, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                calculateAmount()
            }
        }))

        // A discount above 100 is cleared with a toast; exactly 100 passes here, but
        // checkValidation still rejects it because it requires 0 up to but not including 100.
        etDiscount.addTextChangedListener(AmountTextWatcher(etDiscount, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                if (etDiscount.text.toString().isNotEmpty()) {
                    if (etDiscount.text.toString().toDouble() > 100) {
                        ToastHelper.displayInfo("Invalid Amount")
                        etDiscount.setText("")
                    }
                }
                calculateAmount()
            }
        }))

        btnDone.setOnClickListener {

            if (isCanEdited()) {
                if (checkValidation()) onClickDone()
            }
        }

        addOrderItemNameTaxAdapter = AddOrderItemNameTaxAdapter(this, addOrderItemNameTaxModels, onItemClickListener, if (isCanEdited()) 1 else 0)
        recyclerViewTax.isNestedScrollingEnabled = false
        recyclerViewTax.layoutManager = LinearLayoutManager(this)
        recyclerViewTax.adapter = addOrderItemNameTaxAdapter

        addOrderItemNameAdapter = AutoCompleteTextViewAdapter(this, orderAddItemNames)
        actItemName.setAdapter(addOrderItemNameAdapter)
        // A catalogue pick looks up the chosen name in orderAddItemModels and takes the first
        // entry with that name.
        actItemName.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val selectedItemName = addOrderItemNameAdapter.getSelectedModel(position)

            val size = orderAddItemModels.size
            for (index in 0 until size) {
                if (orderAddItemModels[index].itemName == selectedItemName) {
                    // Uses the catalogue entry's own tax list rather than a copy, so edits to the
                    // rows also show up in that entry.
                    addOrderItemNameTaxModels = orderAddItemModels[index].addOrderItemNameTaxModels

                    parent = orderAddItemModels[index].parent
                    category = orderAddItemModels[index].category
                    baseUnits = orderAddItemModels[index].baseUnits
                    rateOfVAT = orderAddItemModels[index].rateOfVAT
                    hsnCode = orderAddItemModels[index].hsnCode
                    itemGuid = orderAddItemModels[index].itemGuid
                    itemName = orderAddItemModels[index].itemName

                    // Keeps a description the user already typed; only an empty or blank one is
                    // replaced by the catalogue's.
                    if (etDescription.text.toString().trim().isEmpty()) {
                        etDescription.setText(orderAddItemModels[index].description)
                    }

                    // The watcher is detached around setText because onTextChanged would otherwise
                    // clear itemName and the other fields just copied, leaving no item chosen.
                    actItemName.removeTextChangedListener(autoTextWatcher)
                    actItemName.setText(itemName)
                    actItemName.addTextChangedListener(autoTextWatcher)
                    // A new adapter is needed because addOrderItemNameTaxModels now refers to a
                    // different list.
                    addOrderItemNameTaxAdapter = AddOrderItemNameTaxAdapter(this, addOrderItemNameTaxModels, onItemClickListener)
                    recyclerViewTax.adapter = addOrderItemNameTaxAdapter
                    break
                }
            }
        }
        // Attached last so the setText calls made earlier in onCreate do not trigger it.
        actItemName.addTextChangedListener(autoTextWatcher)
    }

    /**
     * Runs checks in a fixed order and stops at the first failure with a dialog: item chosen,
     * quantity, rate, discount range, then each tax row for a GST rate, a rate in range and a
     * ledger.
     */
    private fun checkValidation(): Boolean {
        if (itemName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_select_item_name)
            return false
        } else if (etQuantity.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_quantity)
            return false
        } else if (etRate.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_rate)
            return false
        } else if (etDiscount.text.toString().isNotEmpty() && (!(etDiscount.text.toString().toDouble() >= 0) || !(etDiscount.text.toString().toDouble() < 100))) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_discount)
            return false
        }

        // Every row is checked for an empty rate before any is range-checked, so the next pass
        // only converts rates that have text.
        var size = addOrderItemNameTaxModels.size
        for (position in 0 until size) {
            if (addOrderItemNameTaxModels[position].gstRate.isEmpty()) {
                ToastHelper.displayDialog(this, R.string.str_enter_gst_percentage)
                nsvData.smoothScrollTo(0, nsvData.bottom)
                return false
            }
        }

        size = addOrderItemNameTaxModels.size
        for (position in 0 until size) {
            if (!(addOrderItemNameTaxModels[position].gstRate.toDouble() >= 0 && addOrderItemNameTaxModels[position].gstRate.toDouble() < 100)) {
                ToastHelper.displayDialog(this, R.string.str_enter_valid_gst_percentage)
                nsvData.smoothScrollTo(0, nsvData.bottom)
                return false
            }
        }

        size = addOrderItemNameTaxModels.size
        for (position in 0 until size) {
            if (addOrderItemNameTaxModels[position].access.isEmpty()) {
                ToastHelper.displayDialog(this, R.string.str_select_ledger_name)
                nsvData.smoothScrollTo(0, nsvData.bottom)
                return false
            }
        }

        return true
    }

    /**
     * The status parameter shadows the field; with its default empty value the screen closes after
     * saving.
     */
    private fun onClickDone(status: String = "") {
        // Each tax row's amount is totalAmount times its rate over 100, rounded by
        // Utility.getTwoDecimalAmountDouble: a total of 900.0 with rate 18 gives 162.0, and an
        // empty rate gives 0.
        var size = addOrderItemNameTaxModels.size
        for (position in 0 until size) {
            addOrderItemNameTaxModels[position].amount =
                Utility.getTwoDecimalAmountDouble(totalAmount * (if (addOrderItemNameTaxModels[position].gstRate.isEmpty()) 0.0 else addOrderItemNameTaxModels[position].gstRate.toDouble()) / 100)
        }

        // The button label decides the mode: str_done appends a new entry, while any other label,
        // such as the str_update set in onCreate for an existing entry, updates the entry at
        // itemPosition.
        if (btnDone.text.toString() == resources.getString(R.string.str_done)) {
            // Arguments go in the same positional order callItemNames and callGodownsNames use:
            // name, quantity, rate, discount, amount, parent, category, units, VAT rate, HSN code,
            // godown, tax rows, guid, description.
            val model = OrderAddItemModel(
                itemName, etQuantity.text.toString(),
                etRate.text.toString(), etDiscount.text.toString(), totalAmount.toString(), parent, category,
                baseUnits, rateOfVAT, hsnCode, etSelectGodown.text.toString(), addOrderItemNameTaxModels, itemGuid, etDescription.text.toString().replace("\n", " | ")
            )

            ApplicationLoader.getInstance()?.orderUpdateItemModels?.add(model)

            if (status.isEmpty()) {
                onBackPressed()
            }
        } else {
            (ApplicationLoader.getInstance()?.orderUpdateItemModels?.get(itemPosition))?.also { model ->
                model.itemGuid = itemGuid
                model.itemName = itemName
                model.godownsName = etSelectGodown.text.toString()
                model.quantity = etQuantity.text.toString()
                model.rate = etRate.text.toString()
                model.discount = etDiscount.text.toString()
                model.amount = totalAmount.toString()
                model.parent = parent
                model.category = category
                model.baseUnits = baseUnits
                model.hsnCode = hsnCode
                model.rateOfVAT = rateOfVAT
                model.description = etDescription.text.toString().replace("\n", " | ")
                // The working tax list, with its copied rows, becomes the entry's list.
                model.addOrderItemNameTaxModels = addOrderItemNameTaxModels

                ApplicationLoader.getInstance()!!.orderUpdateItemModels[itemPosition] = model
                if (status.isEmpty()) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Empty fields count as 0 for rate and quantity and as no discount; rate 250, quantity 4 and
     * discount 10 give 250 × 4 × 0.9 = 900.0.
     */
    private fun calculateAmount() {
        val rate = if (etRate.text.toString().isNotEmpty()) etRate.text.toString().toDouble() else 0.0
        val quantity = if (etQuantity.text.toString().isNotEmpty()) etQuantity.text.toString().toDouble() else 0.0
        val discount = if (etDiscount.text.toString().isNotEmpty()) etDiscount.text.toString().toDouble() else 0.0

        totalAmount = rate * quantity * ((100.0 - discount) / 100.0)
        tvAmount.setText(Utility.getFormattedAmount(totalAmount))
    }

    /**
     * Fetches the full stock item list for the logged-in user and company with an empty search
     * term, then rebuilds the autocomplete; openGodownsAfter chains into onClickGodownsName once
     * the response is handled.
     */
    private fun callItemNames(openGodownsAfter: Boolean) {
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance()!!.userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance()!!.userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Items/getDetailedStokItemList"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonArray = JSONObject(response)
                            .getJSONObject("data")
                            .getJSONArray("itemDetails")

                        val size = jsonArray.length()
                        for (position in 0 until size) {
                            val jsonObject = jsonArray.getJSONObject(position)
                            // avgRate goes into the rate slot, while quantity, discount, amount
                            // and godown stay empty for catalogue entries.
                            val model = OrderAddItemModel(
                                JsonHelper.getString(jsonObject, "stockItemName"), "", JsonHelper.getString(jsonObject, "avgRate"),
                                "", "", JsonHelper.getString(jsonObject, "parent"), JsonHelper.getString(jsonObject, "category"),
                                JsonHelper.getString(jsonObject, "baseUnits"), JsonHelper.getString(jsonObject, "rateOfVAT"),
                                JsonHelper.getString(jsonObject, "hsnCode"),"", arrayListOf(), JsonHelper.getString(jsonObject, "guid"), JsonHelper.getString(jsonObject, "description")
                            )

                            val addOrderItemNameTaxModels = arrayListOf<AddOrderItemNameTaxModel>()
                            // Tax rows come only from the first inner array of rateLists, each row
                            // keeping its name and its value as the rate.
                            if (isGujaratGSTNumber != 0) {
                                val rateLists = jsonObject.optJSONArray("rateLists")
                                if (rateLists != null && rateLists.length() > 0) {
                                    val list = rateLists.getJSONArray(0)
                                    val listSize = list.length()
                                    for (listPosition in 0 until listSize) {
                                        val listObject = list.getJSONObject(listPosition)
                                        val addOrderItemNameTaxModel =
                                            AddOrderItemNameTaxModel(
                                                listObject.getString("name"),
                                                listObject.getDouble("value").toString(),
                                                0.0,
                                                "", "", "", false
                                            )
                                        // 1 keeps only IGST, 2 keeps only CGST and SGST
                                        if (isGujaratGSTNumber == 1) {
                                            if (addOrderItemNameTaxModel.name.trim().lowercase(Locale.getDefault()) == "IGST".lowercase(Locale.getDefault()))
                                                addOrderItemNameTaxModels.add(addOrderItemNameTaxModel)
                                        } else if (isGujaratGSTNumber == 2) {
                                            if (addOrderItemNameTaxModel.name.trim().lowercase(Locale.getDefault()) == "CGST".lowercase(Locale.getDefault()) || addOrderItemNameTaxModel.name.trim().lowercase(Locale.getDefault()) == "SGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                            )
                                                addOrderItemNameTaxModels.add(addOrderItemNameTaxModel)
                                        }
                                    }
                                }
                            }

                            model.addOrderItemNameTaxModels = addOrderItemNameTaxModels
                            orderAddItemModels.add(model)
                            orderAddItemNames.add(JsonHelper.getString(jsonArray.getJSONObject(position), "stockItemName"))
                        }

                        // Replaces the adapter set up in setData with one over the filled name
                        // list.
                        addOrderItemNameAdapter = AutoCompleteTextViewAdapter(this@UpdateOrderItemActivity, orderAddItemNames)
                        actItemName.setAdapter(addOrderItemNameAdapter)
                    } catch (exception: Exception) {
                        // Parse errors are only logged; the godown step below still runs because
                        // it sits outside the try.
                        LogHelper.e(exception.message)
                    }

                    if (openGodownsAfter) onClickGodownsName()
                }

                // On failure neither list changes and the godown lookup is not chained.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UpdateOrderItemActivity, errorMessage)
                }
            }
        )
    }

    /**
     * Requests godowns only while the cache is empty; otherwise the dialog opens directly.
     */
    private fun onClickGodownsName() {
        if (orderAddGodownsModels.isEmpty()) callGodownsNames()
        else openDialogGodownsName()
    }

    private fun openDialogGodownsName() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        val titleView = View.inflate(this, R.layout.dialog_title, null)
        titleView?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.str_select_godowns)
        builder.setCustomTitle(titleView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Choosing a godown closes the dialog and puts its name in etSelectGodown.
        addOrderGodownsNameDialogAdapter = AddOrderItemNameDialogAdapter(this, orderAddGodownsModels, object : OnAddOrderItemClickListener {
            override fun onItemClick(model: OrderAddItemModel) {
                dialogGodownsName.dismiss()
                etSelectGodown.setText(model.itemName)
            }
        })
        recyclerView.adapter = addOrderGodownsNameDialogAdapter

        builder.setView(view)
        dialogGodownsName = builder.create()
        dialogGodownsName.show()
    }

    private fun callGodownsNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.userData.userId)
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance()!!.userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Godowns/getGodownsWithoutPagination"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonArray = JSONObject(response)
                            .getJSONObject("data")
                            .getJSONArray("godownsDetails")

                        val size = jsonArray.length()
                        for (position in 0 until size) {
                            val jsonObject = jsonArray.getJSONObject(position)
                            // The godown's name fills the itemName slot and its godownId the
                            // second slot; every other slot is empty.
                            val model = OrderAddItemModel(
                                JsonHelper.getString(jsonObject, "name"), JsonHelper.getString(jsonObject, "godownId"), "",
                                "", "", "", "", "", "", "", "", arrayListOf(), "", ""
                            )

                            orderAddGodownsModels.add(model)
                        }

                        // In add mode the first godown is preselected without a dialog, and an
                        // empty list leaves the field unchanged; when editing, the dialog opens so
                        // the user can pick.
                        if (itemPosition == -1) {
                            if (orderAddGodownsModels.size > 0) {
                                etSelectGodown.setText(orderAddGodownsModels[0].itemName)
                            }
                        } else {
                            openDialogGodownsName()
                        }
                    } catch (exception: Exception) {
                        LogHelper.e(exception.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UpdateOrderItemActivity, errorMessage)
                }
            }
        )
    }

    /**
     * Same caching as for godowns: callTax runs while the ledger cache is empty, and later taps
     * open the dialog straight away.
     */
    private fun onClickTax() {
        if (addOrderItemNameTaxMultiModels.isEmpty()) callTax()
        else openDialogTax()
    }

    private fun openDialogTax() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        val titleView = View.inflate(this, R.layout.dialog_title, null)
        titleView?.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.str_select_ledger_name)
        builder.setCustomTitle(titleView)

        val view = View.inflate(this, R.layout.dialog_list_without_search, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        addOrderItemNameTaxMultiAdapter =
            AddOrderItemNameTaxMultiAdapter(this, addOrderItemNameTaxMultiModels, object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    dialogSelectTax.dismiss()

                    // -1, set by onClickAddLedgers, appends a row built from the chosen ledger's
                    // name and guid; any other value rewrites that row's guid, access, parent and
                    // parentGroup from the ledger and leaves its rate alone.
                    if (taxSelectedPosition == -1) {
                        addOrderItemNameTaxModels.add(
                            AddOrderItemNameTaxModel(
                                addOrderItemNameTaxMultiModels[position].name,
                                "", 0.0, addOrderItemNameTaxMultiModels[position].name, "", "", false,
                                addOrderItemNameTaxMultiModels[position].guid, true
                            )
                        )

                        addOrderItemNameTaxAdapter.notifyDataSetChanged()
                    } else {
                        addOrderItemNameTaxModels[taxSelectedPosition].apply {
                            guid = addOrderItemNameTaxMultiModels[position].guid
                            access = addOrderItemNameTaxMultiModels[position].name
                            parent = addOrderItemNameTaxMultiModels[position].parent
                            parentGroup = addOrderItemNameTaxMultiModels[position].parentGroup
                        }
                    }

                    addOrderItemNameTaxAdapter.notifyDataSetChanged()
                }
            })
        recyclerView.adapter = addOrderItemNameTaxMultiAdapter

        builder.setView(view)
        dialogSelectTax = builder.create()
        dialogSelectTax.show()
    }

    /**
     * Asks for ledgers whose parent is Duties & Taxes, caches them and opens the tax dialog.
     */
    private fun callTax() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance()!!.userData.userId)
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance()!!.userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", "Duties & Taxes")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonArray = JSONObject(response)
                            .getJSONObject("data")
                            .getJSONArray("ledgerDetails")

                        val size = jsonArray.length()
                        for (position in 0 until size) {
                            val model = AddOrderItemNameTaxMultiModel(
                                JsonHelper.getString(jsonArray.getJSONObject(position), "ledgerName"),
                                JsonHelper.getString(jsonArray.getJSONObject(position), "parent"),
                                JsonHelper.getString(jsonArray.getJSONObject(position), "parentgroup"),
                                JsonHelper.getString(jsonArray.getJSONObject(position), "guid")
                            )

                            addOrderItemNameTaxMultiModels.add(model)
                        }

                        // Opened inside the try, so a parse failure is logged and no dialog
                        // appears.
                        openDialogTax()
                    } catch (exception: Exception) {
                        LogHelper.e(exception.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UpdateOrderItemActivity, errorMessage)
                }
            }
        )
    }

    /**
     * Given to the tax adapter: a tap on a row marks that row as the one the next ledger pick
     * replaces.
     */
    private var onItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            taxSelectedPosition = position
            onClickTax()
        }
    }

    /**
     * Marks the next ledger pick as a new row.
     */
    private fun onClickAddLedgers() {
        taxSelectedPosition = -1
        onClickTax()
    }

    /**
     * Any change to the name text, typed or pasted, drops the chosen item: tax rows become a fresh
     * empty list with a new adapter and every item field is emptied, so checkValidation fails
     * until a catalogue name is picked again.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            addOrderItemNameTaxModels = arrayListOf()
            addOrderItemNameTaxAdapter = AddOrderItemNameTaxAdapter(this@UpdateOrderItemActivity, addOrderItemNameTaxModels, onItemClickListener, if (isCanEdited()) 1 else 0)
            recyclerViewTax.adapter = addOrderItemNameTaxAdapter
            parent = ""
            category = ""
            baseUnits = ""
            rateOfVAT = ""
            hsnCode = ""
            itemGuid = ""
            itemName = ""
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Both the back arrow and a completed save end here, handing the activity to
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
