/*
 * Lets the user add a line item to the order list held by ApplicationLoader, or edit one at a
 * given index, by picking a stock item, godown, quantity, rate, discount and tax ledgers. On
 * create it loads any existing item into the form, wires the text watchers and adapters in
 * setData, then fetches the stock item catalog, whose success handler goes on to fetch godowns.
 * Rate, quantity and discount edits recompute totalAmount; picking a catalog item copies its
 * details and rate-list tax rows into addOrderItemNameTaxModels, and any change to the name text
 * clears them again. Tax ledgers are fetched on first use and either fill in an existing row or
 * append a new one. On Done the form is validated, each row's tax amount is derived from
 * totalAmount, and the item is appended or written back before the screen closes.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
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
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject
import java.util.Locale
import org.json.JSONObject

/**
 * State lives in fields shared by the listeners and API callbacks below. itemName and the other
 * item fields are set only while a catalog item is picked or an existing item is being edited.
 */
class AddOrderItemActivity : AppCompatActivity() {

    /**
     * Replaced by a new instance whenever a catalog item is picked. The watcher and the tax dialog
     * reach the current one through this field.
     */
    private lateinit var addOrderItemNameTaxAdapter: AddOrderItemNameTaxAdapter
    /**
     * Index into ApplicationLoader's order item list, taken from the itemId extra. -1 means a new
     * item is being added, and callGodownsNames preselects a godown only in that case.
     */
    private var itemPosition: Int = -1
    /**
     * Taken from the gstNumber extra, default 0. In callItemNames, 0 skips rate-list tax rows, 1
     * keeps only rows named IGST and 2 keeps only rows named CGST or SGST.
     */
    private var isGujaratGSTNumber: Int = 0
    private lateinit var addOrderItemNameAdapter: AutoCompleteTextViewAdapter
    private lateinit var addOrderGodownsNameDialogAdapter: AddOrderItemNameDialogAdapter
    /**
     * Assigned in openDialogGodownsName before the dialog is shown. The row click listener
     * dismisses it, so the listener depends on that assignment having happened.
     */
    private lateinit var dialogGodownsName: AlertDialog
    private lateinit var dialogSelectTax: AlertDialog

    /**
     * Tax and ledger rows shown in recyclerViewTax and saved with the item. When the name text
     * changes, only rows whose ledgerOrTax is true are kept.
     */
    private var addOrderItemNameTaxModels: ArrayList<AddOrderItemNameTaxModel> = ArrayList()
    private var addOrderItemNameTaxMultiAdapter: AddOrderItemNameTaxMultiAdapter? = null

    /**
     * This and the six fields below are set together, either from the stored item in edit mode or
     * from the catalog entry picked in the dropdown. autoTextWatcher resets all seven to empty,
     * and checkValidation then treats the form as having no item selected.
     */
    private var itemName: String = ""
    private var itemGuid: String = ""
    private var parent: String = ""
    private var category: String = ""
    private var baseUnits: String = ""
    private var hsnCode: String = ""
    private var rateOfVAT: String = ""

    /**
     * Holds rate × quantity reduced by the discount percentage. calculateAmount keeps it current,
     * and onClickDone uses it both for the item's amount and for each tax row's amount.
     */
    var totalAmount: Double = 0.0

    private val autoTextWatcher: TextWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        // Any change to the name text, including typing, invalidates the chosen catalog item. The
        // user must pick again from the suggestions before Done is accepted.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            // Drop the tax rows that came with the selected item, keep the ledgers added by hand
            // and clear the selected item
            var start = 0
            // After each removal the scan restarts at index 0, and it stops only on reaching the
            // end, so every remaining row has ledgerOrTax true. For example, [false, true, false]:
            // index 0 is removed, giving [true, false]; index 0 is kept and index 1 removed,
            // giving [true]; index 0 is kept and the index then equals the size, which ends the
            // loop.
            while (start != addOrderItemNameTaxModels.size) {
                LogHelper.e("start $start ")
                if (addOrderItemNameTaxModels[start].ledgerOrTax) {
                    LogHelper.e("end " + start + " " + addOrderItemNameTaxModels[start].ledgerOrTax)
                    start++
                } else {
                    LogHelper.e(" $start " + addOrderItemNameTaxModels[start].ledgerOrTax)
                    addOrderItemNameTaxModels.removeAt(start)
                    start = 0
                }
            }
            addOrderItemNameTaxAdapter.notifyDataSetChanged()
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
     * Catalog built by callItemNames. The dropdown click handler searches it by name to find the
     * picked item's details and tax rows.
     */
    private var orderAddItemModels: ArrayList<OrderAddItemModel> = ArrayList()
    /**
     * Item names for the dropdown adapter, one per catalog entry and in the same order.
     */
    private var orderAddItemNames: ArrayList<String> = ArrayList()

    /**
     * Shared by every tax row adapter. A row click records that row's index, so the ledger picked
     * next in openDialogTax overwrites that row instead of adding a new one.
     */
    private val onItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            taxSelectedPosition = position
            onClickTax()
        }
    }

    /**
     * The edit branch must run before setData. setData attaches autoTextWatcher to the name field,
     * so filling the field here does not wipe the item fields just loaded, and the tax adapter it
     * builds receives the copied list.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_add_order_item)

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_add_item)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        // The right toolbar slot is hidden but still takes up its space.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.etSelectGodown).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                onClickGodownsName()
            }
        })
        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                onClickAddLedgers()
            }
        })

        // Left at 0 when the extra is absent, which turns off rate-list tax rows in callItemNames.
        if (intent.hasExtra("gstNumber")) {
            isGujaratGSTNumber = intent.getIntExtra("gstNumber", 0)
        }

        // The itemId extra is used as an index into ApplicationLoader's order item list, not
        // looked up as an id.
        itemPosition = intent.getIntExtra("itemId", -1)
        // Edit mode: every field is restored from the stored item, and the button and title switch
        // to update wording.
        if (itemPosition != -1) {
            val orderAddItemModel = ApplicationLoader.getInstance().getOrderAddItemModels()
                .get(itemPosition)
            itemGuid = orderAddItemModel.itemGuid
            itemName = orderAddItemModel.itemName
            findViewById<AutoCompleteTextView>(R.id.actItemName).setText(itemName)
            findViewById<EditText>(R.id.etSelectGodown).setText(orderAddItemModel.godownsName)
            findViewById<EditText>(R.id.etQuantity).setText(orderAddItemModel.quantity)
            findViewById<EditText>(R.id.etRate).setText(orderAddItemModel.rate)
            findViewById<EditText>(R.id.etDiscount).setText(orderAddItemModel.discount)
            // Descriptions are stored on one line with " | " between lines. onClickDone joins
            // lines the same way, so this restores the line breaks for editing.
            findViewById<EditText>(R.id.etDescription).setText(
                orderAddItemModel.description.replace(
                    " | ",
                    "\n"
                )
            )
            parent = orderAddItemModel.parent
            category = orderAddItemModel.category
            baseUnits = orderAddItemModel.baseUnits
            rateOfVAT = orderAddItemModel.rateOfVAT
            hsnCode = orderAddItemModel.hsnCode
            // From here on the screen edits a copy of the tax list held by the stored item at
            // itemPosition.
            addOrderItemNameTaxModels = orderAddItemModel.addOrderItemNameTaxModels.mapTo(ArrayList()) { it.copy() }

            // Fills totalAmount and the amount field from the restored rate, quantity and
            // discount, because the watchers that normally do this are not attached yet.
            calculateAmount()

            // onClickDone compares this button's text with str_done to choose between appending
            // and updating, so the label also acts as the mode flag.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
                resources.getString(R.string.str_update_item)
        }
        setData()
        callItemNames()
    }

    private fun setData() {

        // The callback given to each AmountTextWatcher recomputes the total. Its position argument
        // is not used.
        findViewById<EditText>(R.id.etRate).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etRate)!!,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        calculateAmount()
                    }
                }
            )
        )
        findViewById<EditText>(R.id.etQuantity).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etQuantity)!!,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        calculateAmount()
                    }
                }
            )
        )
        findViewById<EditText>(R.id.etDiscount).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etDiscount)!!,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // A discount above 100 is rejected as soon as it is typed, and the field
                        // is cleared. Exactly 100 passes here but is refused by checkValidation,
                        // which requires a value below 100.
                        if (findViewById<EditText>(R.id.etDiscount).text.toString().length > 0) {
                            if (findViewById<EditText>(R.id.etDiscount).text.toString()
                                    .toDouble() > 100
                            ) {

                                ToastHelper.displayInfo("Invalid Amount")
                                // Clearing the field makes the discount count as 0 in the
                                // calculateAmount call below.
                                findViewById<EditText>(R.id.etDiscount).setText("")
                            }
                        }
                        calculateAmount()
                    }
                }
            )
        )
        // Nothing is saved unless every check in checkValidation passes.
        findViewById<Button>(R.id.btnDone).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (checkValidation()) {
                        onClickDone()
                    }
                }
            }
        )
        // Built after onCreate's edit branch, so in edit mode it receives the copy of the item's
        // tax list rather than the initial empty one.
        addOrderItemNameTaxAdapter =
            AddOrderItemNameTaxAdapter(
                this,
                addOrderItemNameTaxModels,
                onItemClickListener
            )
        findViewById<RecyclerView>(R.id.recyclerViewTax).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerViewTax).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewTax).adapter = addOrderItemNameTaxAdapter

        // Starts with an empty name list. callItemNames replaces this adapter once the catalog
        // arrives.
        addOrderItemNameAdapter = AutoCompleteTextViewAdapter(this, orderAddItemNames)
        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(addOrderItemNameAdapter)
        findViewById<AutoCompleteTextView>(R.id.actItemName).setOnItemClickListener(object :
            AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Looks up the picked name in the catalog and stops at the first match, so with
                // duplicate names the earliest entry wins. Picking a suggestion writes the name
                // into the field first, so autoTextWatcher has already cleared the previous item's
                // fields and rate-list rows when this runs.
                val itemName: String = addOrderItemNameAdapter.getSelectedModel(position)
                var i = 0
                val size = orderAddItemModels.size
                while (i < size) {
                    if (orderAddItemModels[i].itemName == itemName) {
                        this@AddOrderItemActivity.parent = orderAddItemModels[i].parent
                        this@AddOrderItemActivity.category = orderAddItemModels[i].category
                        this@AddOrderItemActivity.baseUnits = orderAddItemModels[i].baseUnits
                        this@AddOrderItemActivity.rateOfVAT = orderAddItemModels[i].rateOfVAT
                        this@AddOrderItemActivity.hsnCode = orderAddItemModels[i].hsnCode
                        this@AddOrderItemActivity.itemGuid = orderAddItemModels[i].itemGuid
                        this@AddOrderItemActivity.itemName = orderAddItemModels[i].itemName
                        // A description already typed or restored is kept. The catalog description
                        // fills only an empty field.
                        if (findViewById<EditText>(R.id.etDescription).text.toString().trim().length == 0) {
                            findViewById<EditText>(R.id.etDescription).setText(orderAddItemModels[i].description)
                        }

                        // These rows go after any hand-added ledger rows that survived the
                        // watcher, so they come after those rows in the list.
                        addOrderItemNameTaxModels.addAll(orderAddItemModels[i].addOrderItemNameTaxModels)


                        // A new adapter over the list is attached and stored in the field, so the
                        // watcher and the tax dialog refresh this instance.
                        addOrderItemNameTaxAdapter =
                            AddOrderItemNameTaxAdapter(
                                this@AddOrderItemActivity,
                                addOrderItemNameTaxModels,
                                onItemClickListener
                            )
                        findViewById<RecyclerView>(R.id.recyclerViewTax).adapter =
                            addOrderItemNameTaxAdapter
                        addOrderItemNameTaxAdapter.notifyDataSetChanged()
                        return
                    } else {
                        i++
                    }
                }
            }
        })
        findViewById<AutoCompleteTextView>(R.id.actItemName).addTextChangedListener(
            autoTextWatcher
        )
        findViewById<AutoCompleteTextView>(R.id.actItemName).setOnFocusChangeListener(object :
            View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Only the hint changes with focus: the longer "Start Typing" prompt while
                // focused, and the plain label otherwise.
                if (hasFocus) {
                    findViewById<AutoCompleteTextView>(R.id.actItemName).hint =
                        "Start Typing " + resources.getString(R.string.str_item_name)
                    findViewById<AutoCompleteTextView>(R.id.actItemName).requestFocus()
                } else {
                    findViewById<AutoCompleteTextView>(R.id.actItemName).hint =
                        resources.getString(R.string.str_item_name)
                }
            }
        })
    }

    /**
     * The checks run in a fixed order, and the first failure shows its dialog and returns false.
     * The order is: item chosen, quantity and rate present, discount (if given) in [0, 100), then
     * a non-empty GST rate on every row, then every rate in [0, 100), then a ledger chosen on
     * every row. For example, a row with gstRate "100" passes the first row loop and fails the
     * second.
     */
    private fun checkValidation(): Boolean {
        // itemName is empty unless a catalog item was picked or an item is being edited, because
        // any change to the name text clears it.
        if (itemName.length == 0) {
            ToastHelper.displayDialog(this, R.string.str_select_item_name)
            return false
        } else if (findViewById<EditText>(R.id.etQuantity).text.toString().length == 0) {
            ToastHelper.displayDialog(this, R.string.str_enter_quantity)
            return false
        } else if (findViewById<EditText>(R.id.etRate).text.toString().length == 0) {
            ToastHelper.displayDialog(this, R.string.str_enter_rate)
            return false
        } else if (findViewById<EditText>(R.id.etDiscount).text.toString().length > 0) {
            // A negative discount fails this first test. A discount of 100 or more fails the next
            // one.
            if (!(java.lang.Double.parseDouble(
                    findViewById<EditText>(R.id.etDiscount).text.toString()
                ) >= 0)
            ) {
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_discount)
                return false
            } else if (!(java.lang.Double.parseDouble(
                    findViewById<EditText>(R.id.etDiscount).text.toString()
                ) < 100)
            ) {
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_discount)
                return false
            }
        }
        var i = 0
        val size = addOrderItemNameTaxModels.size
        while (i < size) {
            if (addOrderItemNameTaxModels[i].gstRate.length == 0) {
                ToastHelper.displayDialog(this, R.string.str_enter_gst_percentage)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(
                    0,
                    findViewById<NestedScrollView>(R.id.nsvData)!!.bottom
                )
                return false
            }
            i++
        }
        var j = 0
        val size2 = addOrderItemNameTaxModels.size
        while (j < size2) {
            // Runs only after every row is known to have a non-empty rate, so the parse here never
            // receives an empty string.
            if (java.lang.Double.parseDouble(addOrderItemNameTaxModels[j].gstRate) >= 0
                && java.lang.Double.parseDouble(
                    addOrderItemNameTaxModels[j].gstRate
                ) < 100
            ) {
                j++
            } else {
                ToastHelper.displayDialog(this, R.string.str_enter_valid_gst_percentage)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(
                    0,
                    findViewById<NestedScrollView>(R.id.nsvData)!!.bottom
                )
                return false
            }
        }
        var k = 0
        val size3 = addOrderItemNameTaxModels.size
        while (k < size3) {
            // access is filled for an existing row when a ledger is picked for it in
            // openDialogTax.
            if (addOrderItemNameTaxModels[k].access.length == 0) {
                ToastHelper.displayDialog(this, R.string.str_select_ledger_name)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(
                    0,
                    findViewById<NestedScrollView>(R.id.nsvData)!!.bottom
                )
                return false
            }
            k++
        }
        return true
    }

    /**
     * Expects checkValidation to have passed. status only controls closing: with the default empty
     * value, which the only call here uses, the screen closes after saving.
     */
    private fun onClickDone(status: String = "") {
        var i = 0
        val size = addOrderItemNameTaxModels.size
        // Each row's amount is its GST percentage of totalAmount, passed through
        // Utility.getTwoDecimalAmountDouble, and an empty rate counts as 0. For example,
        // totalAmount 900.0 and gstRate "9" give 900.0 × 9.0 / 100.0 = 81.0 before that helper.
        while (i < size) {
            val orderAddItemNameTaxModel = addOrderItemNameTaxModels[i]
            orderAddItemNameTaxModel.amount = Utility.getTwoDecimalAmountDouble(
                (totalAmount * (if (addOrderItemNameTaxModels[i].gstRate.length == 0) 0.0 else addOrderItemNameTaxModels[i].gstRate.toDouble())) / 100.0
            )
            i++
        }
        // The button reads str_done for a new item and str_update when onCreate loaded one. This
        // branch appends, and the other branch writes back to itemPosition.
        if (findViewById<Button>(R.id.btnDone).getText().toString() == resources.getString(R.string.str_done)) {
            // Arguments are positional. The description is flattened to one line with " | "
            // between lines, the form onCreate expands again. The new item is given the
            // addOrderItemNameTaxModels list object itself.
            val orderAddItemModel = OrderAddItemModel(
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
                addOrderItemNameTaxModels, itemGuid,
                findViewById<EditText>(R.id.etDescription).text.toString()
                    .replace("\n", " | ")
            )
            ApplicationLoader.getInstance().getOrderAddItemModels().add(orderAddItemModel)
            if (status.length == 0) {
                onBackPressed()
            }
        } else {
            // Updates the stored item's fields in place. The screen's tax list, a copy made in
            // onCreate, replaces the stored list only at this point, so leaving without Done does
            // not change the stored item's rows.
            val applicationLoader = ApplicationLoader.getInstance()
            val orderAddItemModel: OrderAddItemModel =
                applicationLoader.getOrderAddItemModels()
                    .get(itemPosition)
            orderAddItemModel.itemGuid = itemGuid
            orderAddItemModel.itemName = itemName
            orderAddItemModel.godownsName = (
                findViewById<EditText>(R.id.etSelectGodown).text.toString()
            )
            orderAddItemModel.quantity = findViewById<EditText>(R.id.etQuantity).text.toString()
            orderAddItemModel.rate = findViewById<EditText>(R.id.etRate).text.toString()
            orderAddItemModel.discount = (
                findViewById<EditText>(R.id.etDiscount).text.toString()
            )
            orderAddItemModel.amount = totalAmount.toString()
            orderAddItemModel.parent = parent
            orderAddItemModel.category = category
            orderAddItemModel.baseUnits = baseUnits
            orderAddItemModel.hsnCode = hsnCode
            orderAddItemModel.rateOfVAT = rateOfVAT
            orderAddItemModel.description = (
                findViewById<EditText>(R.id.etDescription).text.toString()
                    .replace("\n", " | ")
            )
            orderAddItemModel.addOrderItemNameTaxModels = addOrderItemNameTaxModels
            applicationLoader.getOrderAddItemModels()[itemPosition] =
                orderAddItemModel
            if (status.length == 0) {
                onBackPressed()
            }
        }
    }

    /**
     * Empty fields count as 0, so the total stays 0 until both rate and quantity are entered. The
     * total is rate × quantity × (100 − discount) / 100; for rate 50, quantity 20 and discount 10
     * that is 1000 × 0.9 = 900.0, shown through Utility.getFormattedAmount.
     */
    private fun calculateAmount() {
        val rateBuilder = StringBuilder()
        // The StringBuilders only test the text for emptiness; each value is parsed again straight
        // from its field.
        rateBuilder.append(findViewById<EditText>(R.id.etRate)!!.text.toString())
        rateBuilder.append("")
        val rate: Double =
            if (rateBuilder.toString().length > 0) findViewById<EditText>(R.id.etRate)!!.text.toString()
                .toDouble() else 0.0
        val quantityBuilder = StringBuilder()
        quantityBuilder.append(findViewById<EditText>(R.id.etQuantity)!!.text.toString())
        quantityBuilder.append("")
        val quantity: Double =
            if (quantityBuilder.toString().length > 0) findViewById<EditText>(R.id.etQuantity)!!.text.toString()
                .toDouble() else 0.0
        val discountBuilder = StringBuilder()
        discountBuilder.append(findViewById<EditText>(R.id.etDiscount)!!.text.toString())
        discountBuilder.append("")
        val discount: Double =
            if (discountBuilder.toString().length > 0) findViewById<EditText>(R.id.etDiscount)!!.text.toString()
                .toDouble() else 0.0
        totalAmount = rate * quantity
        totalAmount = totalAmount * ((100.0 - discount) / 100.0)
        findViewById<EditText>(R.id.tvAmount).setText(Utility.getFormattedAmount(totalAmount))
    }

    /**
     * Posts the user and company ids with an empty searchTerm. It parses data.itemDetails into
     * catalog entries shaped as OrderAddItemModel: stockItemName as the name and avgRate in the
     * rate slot, with quantity, discount, amount and godown left blank.
     */
    private fun callItemNames() {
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
                        val jsonResponse = JSONObject(response)
                        val data = jsonResponse.getJSONObject("data")
                        val itemDetails = data.getJSONArray("itemDetails")
                        // Because a new list is assigned here, the dropdown gets a new adapter
                        // after the loop.
                        orderAddItemNames = ArrayList()
                        var i = 0
                        val length = itemDetails.length()
                        while (i < length) {
                            val itemObject = itemDetails.getJSONObject(i)
                            val stockItemName = itemObject.getString("stockItemName")
                            val avgRate = itemObject.getString("avgRate")
                            val itemParent = itemObject.getString("parent")
                            val itemCategory = itemObject.getString("category")
                            val itemBaseUnits = itemObject.getString("baseUnits")
                            val itemRateOfVAT = itemObject.getString("rateOfVAT")
                            val itemHsnCode = itemObject.getString("hsnCode")
                            // This empty list is replaced by models at the end of each iteration.
                            val taxModels = ArrayList<AddOrderItemNameTaxModel>()
                            val guid = itemObject.getString("guid")
                            val description = JsonHelper.getString(itemObject, "description")
                            val orderAddItemModel = OrderAddItemModel(
                                stockItemName,
                                "",
                                avgRate,
                                "",
                                "",
                                itemParent,
                                itemCategory,
                                itemBaseUnits,
                                itemRateOfVAT,
                                itemHsnCode,
                                "",
                                taxModels,
                                guid,
                                description
                            )
                            val models = ArrayList<AddOrderItemNameTaxModel>()
                            // Rate-list rows are built only when isGujaratGSTNumber is non-zero,
                            // and only from the first array in rateLists. Each row takes the
                            // entry's name and its numeric value as text, so 9 becomes "9.0".
                            if (isGujaratGSTNumber != 0) {
                                val rateLists = itemObject.optJSONArray("rateLists")
                                if (rateLists != null && rateLists.length() > 0) {
                                    val rates = rateLists.getJSONArray(0)
                                    var j = 0
                                    val length2 = rates.length()
                                    while (j < length2) {
                                        val rateObject = rates.getJSONObject(j)
                                        val orderAddItemNameTaxModel =
                                            AddOrderItemNameTaxModel(
                                                rateObject.getString("name"),
                                                rateObject.getDouble("value")
                                                    .toString(),
                                                0.0,
                                                "",
                                                "",
                                                "",
                                                false
                                            )
                                        // Names are compared after trimming and lower-casing. With
                                        // 2, a row named " cgst " or "SGST" is kept; with 1, only
                                        // IGST is kept; every other name is dropped.
                                        if (isGujaratGSTNumber == 2) {
                                            if (orderAddItemNameTaxModel.name.trim().toString()
                                                    .lowercase(Locale.getDefault()) == "CGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                                || orderAddItemNameTaxModel.name.trim().toString()
                                                    .lowercase(Locale.getDefault()) == "SGST".lowercase(
                                                    Locale.getDefault()
                                                )
                                            ) {
                                                models.add(orderAddItemNameTaxModel)
                                            }
                                        } else if (isGujaratGSTNumber == 1 && orderAddItemNameTaxModel.name.trim()
                                                .toString()
                                                .lowercase(Locale.getDefault()) == "IGST".lowercase(
                                                Locale.getDefault()
                                            )
                                        ) {
                                            models.add(orderAddItemNameTaxModel)
                                        }
                                        j++
                                    }
                                }
                            }
                            orderAddItemModel.addOrderItemNameTaxModels = models
                            orderAddItemModels.add(orderAddItemModel)
                            // One name is added per catalog entry, which keeps this list
                            // index-aligned with orderAddItemModels.
                            orderAddItemNames.add(JsonHelper.getString(itemDetails.getJSONObject(i), "stockItemName"))
                            i++
                        }
                        addOrderItemNameAdapter =
                            AutoCompleteTextViewAdapter(
                                this@AddOrderItemActivity,
                                orderAddItemNames
                            )
                        // Replaces the adapter set in setData. The dropdown click handler reads
                        // picks through addOrderItemNameAdapter, which now points to this
                        // instance.
                        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(
                            addOrderItemNameAdapter
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                    // Runs even if parsing failed. On first load this fetches the godowns, which
                    // also preselects the first one for a new item.
                    onClickGodownsName()
                }

                // A failed request leaves the catalog empty. Unlike the success path, it does not
                // go on to load godowns.
                override fun onFailure(responseError: String) {
                    ToastHelper.displayDialog(this@AddOrderItemActivity, responseError)
                }
            })
    }

    /**
     * While the list is empty, a tap fetches godowns. callGodownsNames only fills the list and may
     * preselect one, without opening the dialog, so later taps open the picker.
     */
    private fun onClickGodownsName() {
        if (orderAddGodownsModels.isEmpty()) {
            callGodownsNames()
        } else {
            openDialogGodownsName()
        }
    }

    /**
     * Builds a new dialog on each call, listing orderAddGodownsModels. Picking one writes its name
     * into etSelectGodown, and onClickDone saves that text as godownsName.
     */
    private fun openDialogGodownsName() {
        val dialog = AlertDialog.Builder(this)

        val dialogTitle =
            LayoutInflater.from(this!!).inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_godowns)
        dialog.setCustomTitle(dialogTitle)

        val inflate = LayoutInflater.from(this!!)
            .inflate(R.layout.dialog_list_without_search, null)

        inflate.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
            this!!
        )

        addOrderGodownsNameDialogAdapter =
            AddOrderItemNameDialogAdapter(
                this!!,
                orderAddGodownsModels,
                object : OnAddOrderItemClickListener {
                    override fun onItemClick(orderAddItemModel: OrderAddItemModel) {
                        // Only the godown's name is used here. Its id, held in the second slot, is
                        // not read.
                        dialogGodownsName.dismiss()
                        findViewById<EditText>(R.id.etSelectGodown)
                            .setText(orderAddItemModel.itemName)
                    }
                }
            )
        inflate.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            addOrderGodownsNameDialogAdapter

        dialog.setView(inflate)
        dialogGodownsName = dialog.create()
        dialogGodownsName.show()
    }

    /**
     * Godowns reuse OrderAddItemModel, with the name in itemName, the godownId in the second
     * constructor slot and the rest blank. callGodownsNames appends to this list, and nothing here
     * clears it.
     */
    private var orderAddGodownsModels: ArrayList<OrderAddItemModel> = ArrayList<OrderAddItemModel>()

    private fun callGodownsNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Godowns/getGodownsWithoutPagination"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(responseBody: String, message: String) {
                    try {
                        val jsonObject = JSONObject(responseBody)
                        val jsonObjectData = jsonObject.getJSONObject("data")
                        val jsonArrayLedger = jsonObjectData.getJSONArray("godownsDetails")
                        for (i in 0 until jsonArrayLedger.length()) {
                            val name = jsonArrayLedger.getJSONObject(i).getString("name")
                            val godownsId = jsonArrayLedger.getJSONObject(i).getString("godownId")
                            val addOrderItemNameTaxModels: ArrayList<AddOrderItemNameTaxModel> =
                                ArrayList()
                            val orderAddItemModel = OrderAddItemModel(
                                name,
                                godownsId,
                                "",
                                "",
                                "",
                                "", "",
                                "", "", "",
                                "",
                                addOrderItemNameTaxModels,
                                "",
                                ""
                            )
                            orderAddGodownsModels.add(orderAddItemModel)
                        }
                        // For a new item, the first godown returned becomes the selection.
                        if (orderAddGodownsModels.size > 0 && itemPosition == -1) {
                            findViewById<EditText>(R.id.etSelectGodown)
                                .setText(orderAddGodownsModels[0].itemName)
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(responseError: String) {
                    ToastHelper.displayDialog(this@AddOrderItemActivity, responseError)
                }
            }

        )
    }


    /**
     * The ledgers under "Duties & Taxes" load on first use. Unlike the godown path, callTax opens
     * the dialog itself after parsing, so the first tap still shows the picker.
     */
    private fun onClickTax() {
        if (addOrderItemNameTaxMultiModels.isEmpty()) {
            callTax()
        } else {
            openDialogTax()
        }
    }

    /**
     * What a pick does depends on taxSelectedPosition. A value of -1, set by onClickAddLedgers,
     * appends a new row for the chosen ledger. Any other value is a row index from the tax
     * adapter, and that row's guid, access, parent and parentGroup are overwritten with the
     * ledger's values.
     */
    private fun openDialogTax() {
        val dialog = AlertDialog.Builder(this)

        val dialogTitle =
            LayoutInflater.from(this!!).inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_name)
        dialog.setCustomTitle(dialogTitle)

        val inflate = LayoutInflater.from(this!!)
            .inflate(R.layout.dialog_list_without_search, null)

        inflate.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
            this!!
        )

        addOrderItemNameTaxMultiAdapter =
            AddOrderItemNameTaxMultiAdapter(
                this!!,
                addOrderItemNameTaxMultiModels,
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        dialogSelectTax.dismiss()
                        // A new row uses the ledger name both as its name and in the fourth slot.
                        // Its GST rate is blank, so checkValidation requires a rate to be entered
                        // before saving.
                        if (taxSelectedPosition == -1) {
                            addOrderItemNameTaxModels.add(
                                AddOrderItemNameTaxModel(
                                    addOrderItemNameTaxMultiModels.get(position).name,
                                    "", 0.0,
                                    addOrderItemNameTaxMultiModels.get(position).name,
                                    "", "", false,
                                    addOrderItemNameTaxMultiModels.get(position).guid,
                                    true
                                )
                            )
                            addOrderItemNameTaxAdapter.notifyDataSetChanged()
                        } else {
                            addOrderItemNameTaxModels[taxSelectedPosition].guid =
                                addOrderItemNameTaxMultiModels[position].guid
                            addOrderItemNameTaxModels[taxSelectedPosition].access =
                                addOrderItemNameTaxMultiModels[position].name
                            addOrderItemNameTaxModels[taxSelectedPosition].parent =
                                addOrderItemNameTaxMultiModels[position].parent
                            addOrderItemNameTaxModels[taxSelectedPosition].parentGroup =
                                addOrderItemNameTaxMultiModels[position].parentGroup
                        }
                        addOrderItemNameTaxAdapter.notifyDataSetChanged()
                    }
                }
            )
        inflate.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            addOrderItemNameTaxMultiAdapter

        dialog.setView(inflate)
        dialogSelectTax = dialog.create()
        dialogSelectTax.show()
    }

    /**
     * A value of -1 means append; any other value is a row index. It starts at 0, but every path
     * that opens the tax dialog sets it first, either the row click listener or onClickAddLedgers.
     */
    var taxSelectedPosition = 0
    private var addOrderItemNameTaxMultiModels: ArrayList<AddOrderItemNameTaxMultiModel> =
        ArrayList()

    /**
     * Requests ledgers whose parent is "Duties & Taxes", appends them to
     * addOrderItemNameTaxMultiModels and opens the picker. If parsing throws, the error is only
     * logged and no dialog opens.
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
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(responseBody: String, message: String) {
                    try {
                        val jsonObject = JSONObject(responseBody)
                        val jsonObjectData = jsonObject.getJSONObject("data")
                        val jsonArrayLedger = jsonObjectData.getJSONArray("ledgerDetails")
                        for (i in 0 until jsonArrayLedger.length()) {

                            val name = jsonArrayLedger.getJSONObject(i).getString("ledgerName")
                            val parent = jsonArrayLedger.getJSONObject(i).getString("parent")
                            val parentGroup =
                                jsonArrayLedger.getJSONObject(i).getString("parentgroup")
                            val guid = jsonArrayLedger.getJSONObject(i).getString("guid")

                            addOrderItemNameTaxMultiModels.add(
                                AddOrderItemNameTaxMultiModel(
                                    name,
                                    parent,
                                    parentGroup,
                                    guid
                                )
                            )
                        }
                        openDialogTax()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(responseError: String) {
                    ToastHelper.displayDialog(this@AddOrderItemActivity, responseError)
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
     * Both the toolbar's left button and the Done path end here. Nothing is saved unless
     * onClickDone ran first.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
