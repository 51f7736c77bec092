/*
 * Edits one voucher line item, either adding a new entry to ApplicationLoader's shared
 * voucherUpdateItemModels list or rewriting the entry at the index passed in the "itemId" extra.
 * On open it prefills the fields from that entry, then fetches stock items from the server to feed
 * the item-name autocomplete. Picking a suggestion copies that item's details and its filtered tax
 * rows into the screen, while typing over the name clears them again. Watchers on rate, quantity
 * and discount keep totalAmount current, and tax rows take their ledger from a list fetched on
 * first use and then cached. Done validates the input, prices each tax row from totalAmount and
 * writes the result back to the shared list.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AddVoucherItemNameDialogAdapter
import com.pelvara.livekeeping.adapters.AddVoucherItemNameTaxAdapter
import com.pelvara.livekeeping.adapters.AddVoucherItemNameTaxMultiAdapter
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnAddVoucherItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxModel
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxMultiModel
import com.pelvara.livekeeping.models.VoucherAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.google.gson.JsonObject
import java.util.ArrayList
import java.util.Locale
import kotlinx.android.synthetic.main.activity_add_voucher_item.*
import org.json.JSONObject

class UpdateVoucherItemActivity : AppCompatActivity() {

    /**
     * Index into ApplicationLoader's voucherUpdateItemModels for the entry being edited; -1, the
     * default when no "itemId" extra is passed, means Done appends a new entry.
     */
    private var itemPosition = -1
    /**
     * Set only from the stored entry or from a picked autocomplete suggestion, and blanked by
     * autoTextWatcher whenever the name text changes, so checkValidation rejects a typed name that
     * was not picked.
     */
    private var itemName = ""
    private var itemGuid = ""

    /**
     * Details of the chosen stock item, copied from the stored entry or from the picked suggestion
     * and written unchanged into the saved model; autoTextWatcher resets them to empty.
     */
    private var parent = ""
    private var category = ""
    private var baseUnits = ""
    private var hsnCode = ""
    private var rateOfVAT = ""
    /**
     * Rate times quantity less the discount percentage, refreshed by calculateAmount; saved as the
     * line amount and used as the base for each tax row's amount on Done.
     */
    var totalAmount: Double = 0.0


    /**
     * Parallel lists filled in the same loop of callItemNames: the names feed the autocomplete,
     * and the full models are searched by name when a suggestion is picked.
     */
    private var voucherAddItemNames = ArrayList<String>()
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter
    private var voucherAddItemModels = ArrayList<VoucherAddItemModel>()

    private lateinit var addVoucherGodownsNameDialogAdapter: AddVoucherItemNameDialogAdapter
    private lateinit var dialogGodownsName: AlertDialog
    /**
     * Godown choices, loaded once by callGodownsNames and reused while non-empty; each one reuses
     * VoucherAddItemModel, with the godown name in the item-name slot.
     */
    private var voucherAddGodownsModels = ArrayList<VoucherAddItemModel>()

    /**
     * Tax rows shown in recyclerViewTax and saved on Done; the reference is replaced when an item
     * is picked or the name text changes, so each replacement needs a new adapter.
     */
    private var addVoucherItemNameTaxModels = ArrayList<AddVoucherItemNameTaxModel>()
    private lateinit var addVoucherItemNameTaxAdapter: AddVoucherItemNameTaxAdapter

    /**
     * Read from the "gstNumber" extra; callItemNames keeps only CGST and SGST rates when it is 2,
     * only IGST rates when it is 1, and no rates when it is 0.
     */
    private var isGujaratGSTNumber = 0

    private lateinit var addVoucherItemNameTaxMultiAdapter: AddVoucherItemNameTaxMultiAdapter
    private lateinit var dialogSelectTax: AlertDialog
    /**
     * Ledgers under "Duties & Taxes", fetched once by callTax and offered in the ledger picker.
     */
    private var addVoucherItemNameTaxMultiModels = ArrayList<AddVoucherItemNameTaxMultiModel>()
    /**
     * Tax row that the next ledger pick applies to; -1 means the pick appends a new row instead.
     */
    var taxSelectedPosition = 0
    /**
     * Value of the "status" extra; empty unless the caller passed one.
     */
    private var status = ""

    /**
     * The comparison ignores case, so "Completed" and "COMPLETED" both lock editing, while an
     * empty status stays editable. Click handlers and item loading check this instead of relying
     * only on the disabled views.
     */
    private fun isCanEdited() : Boolean {
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(Locale.getDefault())
    }


    /**
     * The order of setup matters: the stored entry's name is written into actItemName before
     * setData attaches autoTextWatcher, so prefilling does not wipe the selected item and its tax
     * rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_voucher_item)

        // Any non-empty status disables the inputs and hides Done and the add-ledger link, even a
        // status such as "Pending" for which isCanEdited still returns true; with an empty status
        // only the title differs.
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
                tvTitle?.text = resources.getString(R.string.str_update_item)
            } else {
                tvTitle?.text = resources.getString(R.string.str_update_item1)
            }
        }


        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // The right header slot is not used here, so it is hidden but still keeps its space in the
        // layout.
        llRight.visibility = View.INVISIBLE
        tvAddMoreLedgers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    onClickAddLedgers()
                }
            }
        })
        etSelectGodown.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isCanEdited()) {
                    onClickGodownsName()
                }
            }
        })
        if (intent.hasExtra("gstNumber")) {
            isGujaratGSTNumber = intent.getIntExtra("gstNumber", 0)
        }

        // Without an "itemId" extra the screen adds a new item; with one, the shared entry at that
        // index is loaded, so the index must lie within the shared list.
        itemPosition = intent.getIntExtra("itemId", -1)
        if (itemPosition != -1) {
            val voucherUpdateItemModel =
                ApplicationLoader.getInstance().voucherUpdateItemModels[itemPosition]
            itemGuid = voucherUpdateItemModel.itemGuid
            itemName = voucherUpdateItemModel.itemName
            actItemName.setText(itemName)
            etSelectGodown.setText(voucherUpdateItemModel.godownsName)
            etQuantity.setText(voucherUpdateItemModel.quantity)
            etRate.setText(voucherUpdateItemModel.rate)
            etDiscount.setText(voucherUpdateItemModel.discount)
            parent = voucherUpdateItemModel.parent
            category = voucherUpdateItemModel.category
            baseUnits = voucherUpdateItemModel.baseUnits
            rateOfVAT = voucherUpdateItemModel.rateOfVAT
            hsnCode = voucherUpdateItemModel.hsnCode
            // Descriptions are stored with " | " in place of line breaks
            etDescription.setText(voucherUpdateItemModel.description.replace(" | ", "\n"))
            // Each tax row is copied, so edits made here, such as a changed ledger, do not reach
            // the stored entry until Done assigns the list back.
            addVoucherItemNameTaxModels = voucherUpdateItemModel.addVoucherItemNameTaxModels.mapTo(ArrayList()) { it.copy() }
            // Computes the amount from the prefilled fields; the watchers added in setData take
            // over from then on.
            calculateAmount()
            // The button text doubles as the mode flag that onClickDone reads: str_update means
            // rewrite the entry at itemPosition, and str_done means append.
            btnDone.setText(R.string.str_update)
            if (isCanEdited()) {
                // When editing, items load only to feed the autocomplete, and the godown picker
                // stays closed.
                callItemNames(false)
            }
        } else {
            if (isCanEdited()) {
                // For a new item, callItemNames(true) goes on to onClickGodownsName; the godown
                // list is still empty, so callGodownsNames runs and, because itemPosition is -1,
                // fills in the first godown without opening a dialog.
                callItemNames(true)
            }
        }
        setData()
    }

    /**
     * Wires up the amount watchers, Done, the tax list and the item autocomplete; called once from
     * onCreate, after the fields are prefilled.
     */
    private fun setData() {
        etRate.addTextChangedListener(AmountTextWatcher(etRate, object: OnItemClickListener {
            override fun onItemClick(position: Int) {
                calculateAmount()
            }

        }))
        etQuantity.addTextChangedListener(AmountTextWatcher(etQuantity, object: OnItemClickListener {
            override fun onItemClick(position: Int) {
                calculateAmount()
            }

        }))
        // A discount above 100 is cleared with a notice before the amount is recomputed; for
        // example, typing 150 empties the field and the amount reverts to rate times quantity.
        // Exactly 100 passes this check, but checkValidation rejects it.
        etDiscount.addTextChangedListener(AmountTextWatcher(etDiscount, object: OnItemClickListener {
            override fun onItemClick(position: Int) {
                if (etDiscount.text.toString().isNotEmpty()){
                    if (etDiscount.text.toString().toDouble()>100){
                        ToastHelper.displayInfo("Invalid Amount")
                        etDiscount.setText("")
                    }
                }
                calculateAmount()
            }

        }))

        btnDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both checks must pass: on a locked voucher the tap is ignored, and invalid input
                // shows a dialog instead of saving.
                if (isCanEdited() && checkValidation()) {
                    onClickDone()
                }
            }
        })
        val activity = this@UpdateVoucherItemActivity
        // The last argument passes 1 to the adapter when isCanEdited holds and 0 otherwise.
        addVoucherItemNameTaxAdapter = AddVoucherItemNameTaxAdapter(
            activity, addVoucherItemNameTaxModels, onItemClickListener,
            if (isCanEdited()) 1 else 0
        )
        recyclerViewTax.isNestedScrollingEnabled = false
        recyclerViewTax.layoutManager = LinearLayoutManager(activity)
        recyclerViewTax.adapter = addVoucherItemNameTaxAdapter

        // Starts on the empty name list; callItemNames installs a fresh adapter once the names
        // arrive.
        addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(activity, voucherAddItemNames)
        actItemName.setAdapter(addVoucherItemNameAdapter)
        actItemName.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Looks up the picked name in voucherAddItemModels and, on the first match, takes
                // over that item's details and tax rows; j keeps the index of the model being
                // checked.
                val selectedItemName = addVoucherItemNameAdapter.getSelectedModel(position)
                var j = 0
                for (voucherAddItemModel in voucherAddItemModels) {
                    if (voucherAddItemModel.itemName == selectedItemName) {
                        addVoucherItemNameTaxModels =
                            voucherAddItemModels[j].addVoucherItemNameTaxModels
                        parent = voucherAddItemModels[j].parent
                        category = voucherAddItemModels[j].category
                        baseUnits = voucherAddItemModels[j].baseUnits
                        rateOfVAT = voucherAddItemModels[j].rateOfVAT
                        hsnCode = voucherAddItemModels[j].hsnCode
                        itemGuid = voucherAddItemModels[j].itemGuid
                        itemName = voucherAddItemModels[j].itemName
                        // An existing description is kept; the item's own description fills the
                        // field only when it is empty.
                        if (etDescription.text.toString().trim().isEmpty()) {
                            etDescription.setText(voucherAddItemModels[j].description)
                        }
                        // Detach the watcher so setting the name does not clear the selection
                        actItemName?.removeTextChangedListener(autoTextWatcher)
                        actItemName.setText(itemName)
                        actItemName?.addTextChangedListener(autoTextWatcher)
                        // A new adapter is needed because addVoucherItemNameTaxModels now points
                        // to the picked item's list.
                        addVoucherItemNameTaxAdapter = AddVoucherItemNameTaxAdapter(
                            activity,
                            addVoucherItemNameTaxModels,
                            onItemClickListener
                        )
                        recyclerViewTax.adapter = addVoucherItemNameTaxAdapter
                        break
                    }
                    j++
                }
            }
        }
        actItemName.addTextChangedListener(autoTextWatcher)
    }

    /**
     * Any edit to the item name, even a single key, drops the current selection: the tax rows are
     * replaced by an empty list with a new adapter, and all item details stay blank until a
     * suggestion is picked again.
     */
    private val autoTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            addVoucherItemNameTaxModels = ArrayList()
            addVoucherItemNameTaxAdapter = AddVoucherItemNameTaxAdapter(
                this@UpdateVoucherItemActivity, addVoucherItemNameTaxModels, onItemClickListener,
                if (isCanEdited()) 1 else 0
            )
            recyclerViewTax.adapter = addVoucherItemNameTaxAdapter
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
     * Checks run in order and stop at the first failure, which shows its own message: item picked,
     * quantity and rate present, discount in [0, 100), then every tax row has a rate, each rate is
     * in [0, 100), and each row has a ledger. The tax checks run as three separate passes, so an
     * empty rate is reported before any missing ledger.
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
        }
        else if (etDiscount.text.toString().isNotEmpty() && !(etDiscount.text.toString().toDouble()>=0 && etDiscount.text.toString().toDouble()<100)){
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_discount)
            return false
        }
        else {
            var i = 0
            val size = addVoucherItemNameTaxModels.size
            while (i < size) {
                val gstRate = addVoucherItemNameTaxModels[i].gstRate
                if (gstRate.isEmpty()) {
                    ToastHelper.displayDialog(this, R.string.str_enter_gst_percentage)
                    // Scrolls down to the tax rows so the row at fault is in view.
                    nsvData.smoothScrollTo(0, nsvData.bottom)
                    return false
                }
                i++
            }
            i = 0
            val size2 = addVoucherItemNameTaxModels.size
            while (i < size2) {
                if (!(addVoucherItemNameTaxModels[i].gstRate.toDouble() >= 0 && addVoucherItemNameTaxModels[i].gstRate.toDouble() < 100)) {
                    ToastHelper.displayDialog(this, R.string.str_enter_valid_gst_percentage)
                    nsvData.smoothScrollTo(0, nsvData.bottom)
                    return false
                }
                i++
            }
            i = 0
            val size3 = addVoucherItemNameTaxModels.size
            while (i < size3) {
                val access = addVoucherItemNameTaxModels[i].access
                if (access.isEmpty()) {
                    ToastHelper.displayDialog(this, R.string.str_select_ledger_name)
                    nsvData.smoothScrollTo(0, nsvData.bottom)
                    return false
                }
                i++
            }
        }
        return true
    }

    /**
     * Writes the screen's values into the shared list. With the default empty status the screen
     * closes afterwards, while a non-empty status keeps it open.
     */
    private fun onClickDone(status:String="") {
        // Each tax amount is totalAmount times the row's rate divided by 100, rounded by
        // Utility.getTwoDecimalAmountDouble; for example, totalAmount 540 at 9% gives 48.6. An
        // empty rate counts as 0.
        for (i in addVoucherItemNameTaxModels.indices) {
            addVoucherItemNameTaxModels[i].amount = Utility.getTwoDecimalAmountDouble(
                totalAmount * (if (addVoucherItemNameTaxModels[i].gstRate.isEmpty()) 0.0 else addVoucherItemNameTaxModels[i].gstRate.toDouble()) / 100
            )
        }
        // Compares against the button label set in onCreate: str_done appends a new entry, and any
        // other label updates the entry at itemPosition.
        if (btnDone.text.toString() == resources.getString(R.string.str_done)) {
            // Arguments follow VoucherAddItemModel's constructor order, the same slot order
            // callItemNames uses for stock items; the description is converted back to its " | "
            // stored form.
            val voucherAddItemModel = VoucherAddItemModel(
                itemName,
                etQuantity.text.toString(),
                etRate.text.toString(),
                etDiscount.text.toString(),
                totalAmount.toString(),
                parent,
                category,
                baseUnits,
                rateOfVAT,
                hsnCode,
                etSelectGodown.text.toString(),
                addVoucherItemNameTaxModels,
                itemGuid,
                etDescription.text.toString().replace("\n", " | ")
            )
            // The new entry goes to the end of the shared list, after the caller's existing items.
            ApplicationLoader.getInstance().voucherUpdateItemModels.add(voucherAddItemModel)
            if (status.isEmpty()){
                onBackPressed()
            }
        } else {
            // The stored entry object is changed in place; assigning it back to the same index
            // keeps the list holding that object.
            val voucherUpdateItemModel =
                ApplicationLoader.getInstance().voucherUpdateItemModels[itemPosition]
            voucherUpdateItemModel.itemGuid = itemGuid
            voucherUpdateItemModel.itemName = itemName
            voucherUpdateItemModel.godownsName = etSelectGodown.text.toString()
            voucherUpdateItemModel.quantity = etQuantity.text.toString()
            voucherUpdateItemModel.rate = etRate.text.toString()
            voucherUpdateItemModel.discount = etDiscount.text.toString()
            voucherUpdateItemModel.amount = totalAmount.toString()
            voucherUpdateItemModel.parent = parent
            voucherUpdateItemModel.category = category
            voucherUpdateItemModel.baseUnits = baseUnits
            voucherUpdateItemModel.hsnCode = hsnCode
            voucherUpdateItemModel.rateOfVAT = rateOfVAT
            voucherUpdateItemModel.description = etDescription.text.toString().replace("\n", " | ")
            // The tax list itself is stored, so the saved entry shares the same list object as
            // this screen.
            voucherUpdateItemModel.addVoucherItemNameTaxModels = addVoucherItemNameTaxModels
            ApplicationLoader.getInstance().voucherUpdateItemModels[itemPosition] =
                voucherUpdateItemModel
            if (status.isEmpty()){
                onBackPressed()
            }
        }
    }

    /**
     * Empty fields count as zero, so the amount shows 0 until both rate and quantity are set; for
     * example, rate 200, quantity 3 and discount 10 give 200 × 3 × 0.9 = 540.
     */
    private fun calculateAmount() {
        val rate = if (etRate.text.toString().isNotEmpty()) etRate.text.toString().toDouble()
        else 0.0
        val quantity = if (etQuantity.text.toString().isNotEmpty()) etQuantity.text.toString().toDouble()
        else 0.0
        val discount = if (etDiscount.text.toString().isNotEmpty()) etDiscount.text.toString().toDouble()
        else 0.0
        totalAmount = rate * quantity * ((100.0 - discount) / 100)
        tvAmount.setText(Utility.getFormattedAmount(totalAmount))
    }

    /**
     * Posts the user and company with an empty search term to fetch all stock items. It builds one
     * model per item, using avgRate as the rate, fills the name list in the same order and then
     * replaces the autocomplete adapter. Quantity, discount and amount start empty in these
     * models.
     */
    private fun callItemNames(showGodowns: Boolean) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Items/getDetailedStokItemList"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val dataObject = JSONObject(response).getJSONObject("data")
                        val jsonObjectArray = dataObject.getJSONArray("itemDetails")
                        for (i in 0 until jsonObjectArray.length()) {
                            val stockItemName =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "stockItemName")
                            val avgRate =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "avgRate")
                            val parent =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "parent")
                            val category =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "category")
                            val baseUnits =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "baseUnits")
                            val rateOfVAT =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "rateOfVAT")
                            val hsnCode =
                                JsonHelper.getString(jsonObjectArray.getJSONObject(i), "hsnCode")
                            val taxList = ArrayList<AddVoucherItemNameTaxModel>()
                            val guid = JsonHelper.getString(jsonObjectArray.getJSONObject(i), "guid")
                            val description = JsonHelper.getString(jsonObjectArray.getJSONObject(i), "description")
                            val model = VoucherAddItemModel(
                                stockItemName,
                                "",
                                avgRate,
                                "",
                                "",
                                parent,
                                category,
                                baseUnits,
                                rateOfVAT,
                                hsnCode,
                                "",
                                taxList,
                                guid,
                                description
                            )
                            // Rate rows are read only from the first inner array of rateLists and
                            // then filtered by isGujaratGSTNumber; for example, with 2 and rates
                            // CGST 9, SGST 9 and IGST 18, two rows remain, each with amount 0.0
                            // until Done.
                            val addVoucherItemNameTaxModels = ArrayList<AddVoucherItemNameTaxModel>()
                            if (isGujaratGSTNumber != 0) {
                                val rateListsArray = jsonObjectArray.getJSONObject(i).optJSONArray("rateLists")
                                if (rateListsArray != null && rateListsArray.length() > 0) {
                                    val rateListsJSONArray = rateListsArray.getJSONArray(0)
                                    for (j in 0 until rateListsJSONArray.length()) {
                                        val gstObject = rateListsJSONArray.getJSONObject(j)
                                        val name = gstObject.getString("name")
                                        val value = gstObject.getDouble("value").toString()
                                        val addVoucherItemNameModel = AddVoucherItemNameTaxModel(
                                            name, value, 0.0, "", "", "", false
                                        )
                                        // 2 keeps only CGST and SGST rates, 1 keeps only IGST rates
                                        if (isGujaratGSTNumber == 2) {
                                            if (addVoucherItemNameModel.name.trim().lowercase(Locale.getDefault()) == "CGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                                || addVoucherItemNameModel.name.trim()
                                                    .lowercase(Locale.getDefault()) == "SGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                            ) {
                                                addVoucherItemNameTaxModels.add(addVoucherItemNameModel)
                                            }
                                        } else if (isGujaratGSTNumber == 1) {
                                            if (addVoucherItemNameModel.name.trim()
                                                    .lowercase(Locale.getDefault()) == "IGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                            ) {
                                                addVoucherItemNameTaxModels.add(
                                                    addVoucherItemNameModel
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // Replaces the empty taxList that was passed to the constructor.
                            model.addVoucherItemNameTaxModels = addVoucherItemNameTaxModels
                            voucherAddItemModels.add(model)
                            voucherAddItemNames.add(
                                JsonHelper.getString(
                                    jsonObjectArray.getJSONObject(i),
                                    "stockItemName"
                                )
                            )
                        }
                        addVoucherItemNameAdapter = AutoCompleteTextViewAdapter(
                            this@UpdateVoucherItemActivity,
                            voucherAddItemNames
                        )
                        actItemName.setAdapter(addVoucherItemNameAdapter)
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                    // Runs after the try block, so the godown step still follows when parsing
                    // fails.
                    if (showGodowns) {
                        onClickGodownsName()
                    }
                }

                // Network or server errors only show a dialog, and the name list stays empty.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UpdateVoucherItemActivity, errorMessage)
                }
            })
    }

    /**
     * Fetches godowns on first use; later taps reuse the loaded list.
     */
    private fun onClickGodownsName() {
        if (voucherAddGodownsModels.isEmpty()) {
            callGodownsNames()
        } else {
            openDialogGodownsName()
        }
    }

    /**
     * Builds a fresh dialog each time over voucherAddGodownsModels; picking a row closes it and
     * writes the godown name into etSelectGodown.
     */
    private fun openDialogGodownsName() {
        val activity = this@UpdateVoucherItemActivity
        val dialogBuilder = AlertDialog.Builder(activity)
        var view: View = View.inflate(activity, R.layout.dialog_title, null)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_godowns)
        dialogBuilder.setCustomTitle(view)
        view = View.inflate(activity, R.layout.dialog_list_without_search, null)
        val rvListWithoutSearch: RecyclerView = view.findViewById(R.id.recyclerView)
        rvListWithoutSearch.layoutManager = LinearLayoutManager(activity)
        addVoucherGodownsNameDialogAdapter = AddVoucherItemNameDialogAdapter(
            activity,
            voucherAddGodownsModels,
            object : OnAddVoucherItemClickListener {
                override fun onItemClick(model: VoucherAddItemModel) {
                    dialogGodownsName.dismiss()
                    etSelectGodown.setText(model.itemName)
                }
            })
        rvListWithoutSearch.adapter = addVoucherGodownsNameDialogAdapter
        dialogBuilder.setView(view)
        dialogGodownsName = dialogBuilder.create()
        dialogGodownsName.show()
    }

    /**
     * Appends each godown as a VoucherAddItemModel, with its name first and godownId in the second
     * slot. For a new item the first godown is filled in without a dialog; when editing, the
     * picker opens.
     */
    private fun callGodownsNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Godowns/getGodownsWithoutPagination"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val dataObject = JSONObject(response).getJSONObject("data")
                        val godownsArray = dataObject.getJSONArray("godownsDetails")
                        for (i in 0 until godownsArray.length()) {
                            val name = JsonHelper.getString(godownsArray.getJSONObject(i), "name")
                            val godownId = JsonHelper.getString(godownsArray.getJSONObject(i), "godownId")
                            val taxList = ArrayList<AddVoucherItemNameTaxModel>()
                            val addVoucherItemModel = VoucherAddItemModel(
                                name, godownId, "", "", "", "", "",
                                "", "", "", "", taxList, "","")
                            voucherAddGodownsModels.add(addVoucherItemModel)
                        }
                        if (itemPosition == -1) {
                            if (voucherAddGodownsModels.size > 0) {
                                etSelectGodown.setText(voucherAddGodownsModels[0].itemName)
                            }
                        } else {
                            openDialogGodownsName()
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UpdateVoucherItemActivity, errorMessage)
                }
            })
    }


    /**
     * The ledger list loads once; while it is empty, each tap triggers a fetch that opens the
     * dialog on success.
     */
    private fun onClickTax() {
        if (addVoucherItemNameTaxMultiModels.isEmpty()) {
            callTax()
        } else {
            openDialogTax()
        }
    }

    /**
     * Builds the ledger picker. taxSelectedPosition, set just before by onClickAddLedgers or by a
     * tax row click, decides what a pick does.
     */
    private fun openDialogTax() {
        val activity = this@UpdateVoucherItemActivity
        val dialogBuilder = AlertDialog.Builder(activity)
        var view: View = View.inflate(activity, R.layout.dialog_title, null)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_name)
        dialogBuilder.setCustomTitle(view)
        view = View.inflate(activity, R.layout.dialog_list_without_search, null)
        val rvListWithoutSearch: RecyclerView = view.findViewById(R.id.recyclerView)
        rvListWithoutSearch.layoutManager = LinearLayoutManager(activity)
        addVoucherItemNameTaxMultiAdapter = AddVoucherItemNameTaxMultiAdapter(
            activity,
            addVoucherItemNameTaxMultiModels,
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    dialogSelectTax.dismiss()
                    // -1 adds a new ledger, otherwise the selected row is replaced
                    if (taxSelectedPosition == -1) {
                        // A new row takes the ledger name as both its name and its access value,
                        // with an empty rate that checkValidation requires the user to fill in.
                        addVoucherItemNameTaxModels.add(
                            AddVoucherItemNameTaxModel(
                                addVoucherItemNameTaxMultiModels[position].name,
                                "",
                                0.0,
                                addVoucherItemNameTaxMultiModels[position].name,
                                "",
                                "",
                                false,
                                addVoucherItemNameTaxMultiModels[position].guid,
                                true
                            )
                        )
                        addVoucherItemNameTaxAdapter.notifyDataSetChanged()
                    } else {
                        // Only the ledger fields change; the row's name and rate stay as they
                        // were.
                        addVoucherItemNameTaxModels[taxSelectedPosition].guid =
                            addVoucherItemNameTaxMultiModels[position].guid
                        addVoucherItemNameTaxModels[taxSelectedPosition].access =
                            addVoucherItemNameTaxMultiModels[position].name
                        addVoucherItemNameTaxModels[taxSelectedPosition].parent =
                            addVoucherItemNameTaxMultiModels[position].parent
                        addVoucherItemNameTaxModels[taxSelectedPosition].parentGroup =
                            addVoucherItemNameTaxMultiModels[position].parentGroup
                    }
                    addVoucherItemNameTaxAdapter.notifyDataSetChanged()
                }
            })
        rvListWithoutSearch.adapter = addVoucherItemNameTaxMultiAdapter
        dialogBuilder.setView(view)
        dialogSelectTax = dialogBuilder.create()
        dialogSelectTax.show()
    }

    /**
     * Requests ledgers under the "Duties & Taxes" parent for the current user and company, caches
     * them and then opens the picker.
     */
    private fun callTax() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", "Duties & Taxes")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val dataObject = JSONObject(response).getJSONObject("data")
                        val supplierArray = dataObject.getJSONArray("ledgerDetails")
                        for (i in 0 until supplierArray.length()) {
                            val name =
                                JsonHelper.getString(supplierArray.getJSONObject(i), "ledgerName")
                            val parent =
                                JsonHelper.getString(supplierArray.getJSONObject(i), "parent")
                            val parentGroup = JsonHelper.getString(
                                supplierArray.getJSONObject(i),
                                "parentgroup"
                            )
                            val guid = JsonHelper.getString(supplierArray.getJSONObject(i), "guid")
                            val model =
                                AddVoucherItemNameTaxMultiModel(name, parent, parentGroup, guid)
                            addVoucherItemNameTaxMultiModels.add(model)
                        }
                        openDialogTax()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UpdateVoucherItemActivity, errorMessage)
                }
            })
    }

    /**
     * Passed to the tax adapter; a row click records that row's index so the ledger pick replaces
     * its ledger.
     */
    private val onItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            taxSelectedPosition = position
            onClickTax()
        }
    }

    /**
     * -1 tells openDialogTax to append a row rather than change an existing one.
     */
    private fun onClickAddLedgers() {
        taxSelectedPosition = -1
        onClickTax()
    }

    /**
     * Closes through Utility.killActivity instead of the default back handling; the back arrow and
     * onClickDone also close the screen through here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
