/*
 * Lets the user add a stock item line to a voucher, or edit one, and stores it in the shared list
 * held by ApplicationLoader. On start it loads the stock items for the name autocomplete and then
 * the godowns, and it loads the tax ledgers the first time a tax row or "add more" is tapped.
 * Picking an item copies its details and tax rows into the screen's fields; typing in the name
 * clears them again. Rate, quantity and discount give totalAmount, and Done checks the inputs
 * before it writes the line back by index or appends it.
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
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION", "PrivatePropertyName", "SimplifyBooleanWithConstants", "BooleanLiteralArgument")
class AddVoucherItemActivity : AppCompatActivity() {

    /**
     * Index into ApplicationLoader's voucherAddItemModels of the line being edited, taken from the
     * "itemId" extra; -1 means a new line is being added.
     */
    private var itemPosition: Int = -1
    /**
     * itemName through parent describe the chosen stock item. They are filled only by picking a
     * suggestion or by loading an existing line, and autoTextWatcher empties them on any edit of
     * the name, so an empty itemName fails checkValidation.
     */
    private var itemName: String = ""
    private var itemGuid: String = ""
    private var hsnCode: String = ""
    private var rateOfVAT: String = ""
    private var baseUnits: String = ""
    private var category: String = ""
    private var parent: String = ""

    /**
     * Every stock item parsed from the item list response, searched by name when a suggestion is
     * picked.
     */
    private var voucherAddItemModels: ArrayList<VoucherAddItemModel> = ArrayList()
    /**
     * Suggestion strings for the name field, one per parsed item, in the same order as they are
     * added to voucherAddItemModels.
     */
    private var voucherAddItemNames: ArrayList<String> = ArrayList()
    /**
     * Godowns reuse VoucherAddItemModel: the godown name sits in itemName and the godownId in
     * quantity. The list is filled once, and it is empty until the first response.
     */
    private var voucherAddGodownsModels: ArrayList<VoucherAddItemModel> = ArrayList()
    /**
     * Ledgers offered in the tax dialog. They are fetched once, on the first tax click that finds
     * this list empty.
     */
    private var addVoucherItemNameTaxMultiModels: ArrayList<AddVoucherItemNameTaxMultiModel> =
        ArrayList()
    /**
     * Tax rows shown in recyclerViewTax and saved with the line; the adapter and the saved model
     * hold this same list object.
     */
    private var addVoucherItemNameTaxModels: ArrayList<AddVoucherItemNameTaxModel> = ArrayList()
    private lateinit var addVoucherItemNameAdapter: AutoCompleteTextViewAdapter
    private lateinit var addVoucherGodownsNameDialogAdapter: AddVoucherItemNameDialogAdapter
    private lateinit var addVoucherItemNameTaxAdapter: AddVoucherItemNameTaxAdapter
    private lateinit var addVoucherItemNameTaxMultiAdapter: AddVoucherItemNameTaxMultiAdapter
    private lateinit var dialogGodownsName: androidx.appcompat.app.AlertDialog
    private lateinit var dialogSelectTax: androidx.appcompat.app.AlertDialog
    /**
     * Row index that the next ledger pick overwrites, or -1 to append a new row instead.
     */
    var taxSelectedPosition = 0
    /**
     * Value of the "gstNumber" extra. At 0 no tax rows are taken from the item list response.
     */
    private var isGujaratGSTNumber: Int = 0
    /**
     * Last result of calculateAmount; Done saves it as the amount and bases every tax row's amount
     * on it.
     */
    var totalAmount = 0.0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_voucher_item)



        // The title view is looked up first because the layout may not include it.
        if (findViewById<AutoResizeTextView>(R.id.tvTitle) != null){
            findViewById<AutoResizeTextView>(R.id.tvTitle).text= resources.getString(R.string.str_add_item)
        }


        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        // The right toolbar slot is hidden on this screen.
        findViewById<LinearLayout>(R.id.llRight).visibility= View.INVISIBLE

        findViewById<EditText>(R.id.etSelectGodown).setOnClickListener {

            onClickGodownsName()

        }

        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener {

            onClickAddLedgers()

        }

        // Without the extra, isGujaratGSTNumber stays 0.
        if (intent.hasExtra("gstNumber")){
            isGujaratGSTNumber = intent.getIntExtra("gstNumber",0)
        }

        itemPosition= intent.getIntExtra("itemId",-1)

        // Edit mode: the stored line's values are put into the fields before setData attaches the
        // text watchers, so this prefill neither triggers calculateAmount nor clears the item
        // fields through autoTextWatcher.
        if (itemPosition != -1){
            val voucherAddItemModel = ApplicationLoader.getInstance().voucherAddItemModels[itemPosition]
            itemGuid = voucherAddItemModel.itemGuid
            itemName = voucherAddItemModel.itemName
            findViewById<AutoCompleteTextView>(R.id.actItemName).setText(voucherAddItemModel.itemName)
            findViewById<EditText>(R.id.etSelectGodown).setText(voucherAddItemModel.godownsName)
            findViewById<EditText>(R.id.etQuantity).setText(voucherAddItemModel.quantity)
            findViewById<EditText>(R.id.etRate).setText(voucherAddItemModel.rate)
            findViewById<EditText>(R.id.etDiscount).setText(voucherAddItemModel.discount)
            // Descriptions are stored with " | " in place of newlines; they are turned back into
            // line breaks for editing.
            findViewById<EditText>(R.id.etDescription).setText(voucherAddItemModel.description.replace(" | ","\n"))
            parent = voucherAddItemModel.parent
            category = voucherAddItemModel.category
            baseUnits = voucherAddItemModel.baseUnits
            rateOfVAT = voucherAddItemModel.rateOfVAT
            hsnCode = voucherAddItemModel.hsnCode
            // The rows are collected into a new ArrayList from each row's copy(), so adding or
            // removing rows here leaves the stored line's list untouched until Done assigns it.
            addVoucherItemNameTaxModels = voucherAddItemModel.addVoucherItemNameTaxModels.mapTo(ArrayList()) { it.copy() }
            // Called directly because the amount watchers are not attached yet.
            calculateAmount()
            // The button label set here is what onClickDone later compares to str_done to choose
            // between appending and updating.
            findViewById<Button>(R.id.btnDone).setText(R.string.str_update)
            if (findViewById<AutoResizeTextView>(R.id.tvTitle) != null){
                findViewById<AutoResizeTextView>(R.id.tvTitle).text= resources.getString(R.string.str_update_item)
            }
        }

        setData()
        // Loads the item suggestions. Its success callback then calls onClickGodownsName, which
        // loads the godowns on first use.
        callItemNames()

    }

    /**
     * Wires the input listeners, the tax row list and the name autocomplete. It must run after any
     * edit-mode prefill in onCreate, for the reasons noted there.
     */
    private fun setData() {

        // Each amount field gets an AmountTextWatcher whose callback recomputes totalAmount.
        findViewById<EditText>(R.id.etRate).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etRate),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {

                        calculateAmount()

                    }

                }
            )
        )

        findViewById<EditText>(R.id.etQuantity).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etQuantity),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {

                        calculateAmount()

                    }

                }
            )
        )
        findViewById<EditText>(R.id.etDiscount).addTextChangedListener(
            AmountTextWatcher(
                findViewById(R.id.etDiscount),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // A discount above 100 is shown as invalid and cleared here. Exactly 100
                        // passes this check but is still rejected by checkValidation, which needs
                        // a value below 100.
                        if (findViewById<EditText>(R.id.etDiscount).text.toString().isNotEmpty()){
                            if (findViewById<EditText>(R.id.etDiscount).text.toString()
                                    .toDouble() > 100){
                                ToastHelper.displayInfo("Invalid Amount")
                                findViewById<EditText>(R.id.etDiscount).setText("")
                            }
                        }
                        calculateAmount()

                    }

                }
            )
        )

        // onClickDone runs only if every check in checkValidation passes.
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            if (checkValidation()){
                onClickDone()
            }
        }

        addVoucherItemNameTaxAdapter= AddVoucherItemNameTaxAdapter(this, addVoucherItemNameTaxModels, onItemClickListener)
        // Nested scrolling is turned off so the tax rows scroll together with the surrounding
        // nsvData instead of on their own.
        findViewById<RecyclerView>(R.id.recyclerViewTax).apply {
            isNestedScrollingEnabled= false
            layoutManager= LinearLayoutManager(this@AddVoucherItemActivity)
            adapter= addVoucherItemNameTaxAdapter
        }

        // This adapter holds the list that exists now. callItemNames later replaces
        // voucherAddItemNames with a new list, so it binds a fresh adapter at that point.
        addVoucherItemNameAdapter= AutoCompleteTextViewAdapter(this,voucherAddItemNames)
        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(addVoucherItemNameAdapter)
        findViewById<AutoCompleteTextView>(R.id.actItemName).onItemClickListener= object : AdapterView.OnItemClickListener{
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Looks up the picked name in voucherAddItemModels and uses the first match only.
                // If no model has that name, the item fields stay as they are.
                val s= addVoucherItemNameAdapter.getSelectedModel(position)
                for (i in 0 until voucherAddItemModels.size){

                    if (voucherAddItemModels[i].itemName != s){
                        continue
                    }

                    this@AddVoucherItemActivity.parent= voucherAddItemModels[i].parent
                    category= voucherAddItemModels[i].category
                    baseUnits= voucherAddItemModels[i].baseUnits
                    rateOfVAT= voucherAddItemModels[i].rateOfVAT
                    hsnCode= voucherAddItemModels[i].hsnCode
                    itemGuid= voucherAddItemModels[i].itemGuid
                    itemName= voucherAddItemModels[i].itemName

                    // An existing description is kept; the item's own description fills the field
                    // only when the field is blank.
                    if (findViewById<EditText>(R.id.etDescription).text.toString().trim().isEmpty()){
                        findViewById<EditText>(R.id.etDescription).setText(voucherAddItemModels[i].description)
                    }

                    // The item's tax rows are appended after any rows already present, such as
                    // ledgers added by hand.
                    addVoucherItemNameTaxModels.addAll(voucherAddItemModels[i].addVoucherItemNameTaxModels)

                    addVoucherItemNameTaxAdapter= AddVoucherItemNameTaxAdapter(this@AddVoucherItemActivity, addVoucherItemNameTaxModels,onItemClickListener)
                    findViewById<RecyclerView>(R.id.recyclerViewTax).apply {
                        adapter= addVoucherItemNameTaxAdapter
                    }

                    addVoucherItemNameTaxAdapter.notifyDataSetChanged()

                    break

                }

            }

        }

        // Any change to the name text runs autoTextWatcher, which drops the item's tax rows and
        // clears the item fields.
        findViewById<AutoCompleteTextView>(R.id.actItemName).addTextChangedListener(autoTextWatcher)

        // While the field has focus, its hint is prefixed with "Start Typing"; when focus leaves,
        // the plain item name hint comes back.
        findViewById<AutoCompleteTextView>(R.id.actItemName).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        findViewById<AutoCompleteTextView>(R.id.actItemName).hint = "Start Typing ${resources.getString(R.string.str_item_name)}"
                        findViewById<AutoCompleteTextView>(R.id.actItemName).requestFocus()
                    } else {
                        findViewById<AutoCompleteTextView>(R.id.actItemName).hint =
                            resources.getString(R.string.str_item_name)
                    }
                }
            }
    }

    /**
     * Click on an existing tax row: records which row was tapped so that the ledger picked in the
     * dialog overwrites that row.
     */
    private val onItemClickListener= object : OnItemClickListener{
        override fun onItemClick(position: Int) {

            taxSelectedPosition= position

            onClickTax()

        }

    }

    /**
     * Checks are made in order, and the first failure shows a dialog and returns false. The order
     * is item chosen, rate, quantity, then discount in [0, 100), then every tax row for a
     * non-empty gstRate in [0, 100) and a non-empty access. With no tax rows, the row checks pass.
     */
    private fun checkValidation(): Boolean {

        if (itemName.isEmpty()){
            ToastHelper.displayDialog(this,R.string.str_select_item_name)
            return false
        }

        if (findViewById<EditText>(R.id.etRate).text.toString().isEmpty()){
            ToastHelper.displayDialog(this,R.string.str_enter_rate)
            return false
        }

        if (findViewById<EditText>(R.id.etQuantity).text.toString().isEmpty()){
            ToastHelper.displayDialog(this,R.string.str_enter_quantity)
            return false
        }

        // An empty discount is allowed and counts as 0 in calculateAmount.
        if(!(findViewById<EditText>(R.id.etDiscount).text.toString().isEmpty())){
            if (!(findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() >= 0)){
                ToastHelper.displayDialog(this,R.string.str_please_enter_valid_discount)
                return false
            }

            if (!(findViewById<EditText>(R.id.etDiscount).text.toString().toDouble() < 100)){
                ToastHelper.displayDialog(this,R.string.str_please_enter_valid_discount)
                return false
            }
        }


        for (i in 0 until addVoucherItemNameTaxModels.size){
            if (addVoucherItemNameTaxModels[i].gstRate.isEmpty()){
                ToastHelper.displayDialog(this,R.string.str_enter_gst_percentage)
                // Tax row failures scroll nsvData to its bottom so the tax list comes into view.
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0,findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }

        for (i in 0 until addVoucherItemNameTaxModels.size){
            if (!((addVoucherItemNameTaxModels[i].gstRate.toDouble() >= 0) &&
                        (addVoucherItemNameTaxModels[i].gstRate.toDouble() < 100))){
                ToastHelper.displayDialog(this,R.string.str_enter_valid_gst_percentage)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0,findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }

        for (i in 0 until addVoucherItemNameTaxModels.size){
            if (addVoucherItemNameTaxModels[i].access.isEmpty()){
                ToastHelper.displayDialog(this,R.string.str_select_ledger_name)
                findViewById<NestedScrollView>(R.id.nsvData).smoothScrollTo(0,findViewById<NestedScrollView>(R.id.nsvData).bottom)
                return false
            }
        }

        return true

    }

    /**
     * Sets each tax row's amount from totalAmount, then either appends a new line or overwrites
     * the one at itemPosition. The screen closes only when status is empty, which is the default.
     */
    private fun onClickDone(status: String = "") {

        // Example: totalAmount 540.0 and gstRate "9" give 540.0 * 9 / 100 = 48.6 before
        // Utility.getTwoDecimalAmountDouble. An empty gstRate counts as 0.
        for (i in 0 until addVoucherItemNameTaxModels.size){
            addVoucherItemNameTaxModels[i].amount = Utility.getTwoDecimalAmountDouble(totalAmount * (if (addVoucherItemNameTaxModels[i].gstRate.isEmpty())
            {0.0} else{addVoucherItemNameTaxModels[i].gstRate.toDouble()}) / 100)
        }

        // The label is str_done only in add mode, because onCreate changes it to str_update when
        // an itemId is given.
        if (findViewById<Button>(R.id.btnDone).text.toString() == resources.getString(R.string.str_done)){

            val quantity= findViewById<EditText>(R.id.etQuantity).text.toString()
            val rate= findViewById<EditText>(R.id.etRate).text.toString()
            val discount= findViewById<EditText>(R.id.etDiscount).text.toString()
            val amount= totalAmount.toString()
            val godownsName= findViewById<EditText>(R.id.etSelectGodown).text.toString()
            // Newlines are stored as " | ", which onCreate reverses when the line is loaded again.
            val description= findViewById<EditText>(R.id.etDescription).text.toString().replace("\n"," | ")

            val voucherAddItemModel= VoucherAddItemModel(itemName, quantity, rate, discount, amount, parent, category, baseUnits, rateOfVAT, hsnCode,
                godownsName, addVoucherItemNameTaxModels, itemGuid, description)

            // Adds to the app-wide list that onCreate indexes with "itemId".
            ApplicationLoader.getInstance().voucherAddItemModels.add(voucherAddItemModel)

            if (status.isEmpty()){
                onBackPressed()
            }

        }else{

            // Update mode: changes the stored model in place, then stores it back at the same
            // index. Its tax list becomes this screen's list object.
            val voucherAddItemModel= ApplicationLoader.getInstance().voucherAddItemModels[itemPosition]
            voucherAddItemModel.apply {
                this.itemGuid= this@AddVoucherItemActivity.itemGuid
                this.itemName= this@AddVoucherItemActivity.itemName
                this.godownsName= findViewById<EditText>(R.id.etSelectGodown).text.toString()
                this.quantity= findViewById<EditText>(R.id.etQuantity).text.toString()
                this.rate= findViewById<EditText>(R.id.etRate).text.toString()
                this.discount= findViewById<EditText>(R.id.etDiscount).text.toString()
                this.amount= totalAmount.toString()
                this.parent= this@AddVoucherItemActivity.parent
                this.category= this@AddVoucherItemActivity.category
                this.baseUnits= this@AddVoucherItemActivity.baseUnits
                this.hsnCode= this@AddVoucherItemActivity.hsnCode
                this.rateOfVAT= this@AddVoucherItemActivity.rateOfVAT
                this.description= findViewById<EditText>(R.id.etDescription).text.toString().replace("\n"," | ")
                this.addVoucherItemNameTaxModels= this@AddVoucherItemActivity.addVoucherItemNameTaxModels
            }
            ApplicationLoader.getInstance().voucherAddItemModels[itemPosition]= voucherAddItemModel

            if (status.isEmpty()){
                onBackPressed()
            }

        }

    }

    /**
     * Treats an empty field as 0 and applies the discount as a percentage. Example: rate 200,
     * quantity 3, discount 10 gives 200 * 3 * (90 / 100) = 540.0, which is shown in tvAmount.
     */
    private fun calculateAmount() {

        val rate = if (findViewById<EditText>(R.id.etRate).text.toString().isNotEmpty()){findViewById<EditText>(R.id.etRate).text.toString().toDouble()}else{0.00}
        val quantity = if (findViewById<EditText>(R.id.etQuantity).text.toString().isNotEmpty()){findViewById<EditText>(R.id.etQuantity).text.toString().toDouble()}else{0.00}
        val discount = if (findViewById<EditText>(R.id.etDiscount).text.toString().isNotEmpty()){findViewById<EditText>(R.id.etDiscount).text.toString().toDouble()}else{0.00}
        totalAmount= rate * quantity * ((100-discount)/100)
        findViewById<EditText>(R.id.tvAmount).setText(Utility.getFormattedAmount(totalAmount))

    }

    /**
     * Posts the user and company with an empty searchTerm and parses data.itemDetails. Each entry
     * becomes one model plus one suggestion string. Tax rows are kept only when isGujaratGSTNumber
     * is not 0.
     */
    private fun callItemNames() {

        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.instance.userData.userId)
        requestObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        requestObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Items/getDetailedStokItemList"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {

                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val jsonArray: JSONArray = jsonObject.getJSONArray("itemDetails")

                        // A new list replaces the old one, so the adapter from setData no longer
                        // sees these names; a new adapter is bound below.
                        voucherAddItemNames = ArrayList()
                        for (i in 0 until jsonArray.length()) {
                            val jsonObjectValue =  jsonArray.getJSONObject(i)
                            val name = JsonHelper.getString(jsonObjectValue, "stockItemName")
                            val quantity = JsonHelper.getString(jsonObjectValue, "avgRate")
                            val parent = JsonHelper.getString(jsonObjectValue, "parent")
                            val category = JsonHelper.getString(jsonObjectValue, "category")
                            val baseUnits = JsonHelper.getString(jsonObjectValue, "baseUnits")
                            val rateOfVAT = JsonHelper.getString(jsonObjectValue, "rateOfVAT")
                            val hsnCode = JsonHelper.getString(jsonObjectValue, "hsnCode")
                            val godownsName= ""
                            val voucherAddItemNameTaxModelsValue= ArrayList<AddVoucherItemNameTaxModel>()
                            val itemGuid = JsonHelper.getString(jsonObjectValue, "guid")
                            val description= JsonHelper.getString(jsonObjectValue, "description")
                            // The value read from "avgRate" goes into the model's rate position.
                            // Quantity, discount and amount start empty.
                            val voucherAddItemModel = VoucherAddItemModel(name,"",quantity,"",
                                "",parent,category, baseUnits,rateOfVAT,hsnCode,godownsName,
                                voucherAddItemNameTaxModelsValue,
                                itemGuid,
                                description)
                            val addVoucherItemNameTaxModelsValue= ArrayList<AddVoucherItemNameTaxModel>()
                            // 2 keeps only the CGST and SGST rates, 1 keeps only the IGST rate
                            if (isGujaratGSTNumber != 0){
                                // Only the first entry of rateLists is read. An empty or missing
                                // rateLists gives the item no tax rows.
                                val rateJsonArray= jsonObjectValue.optJSONArray("rateLists")
                                // Each tax entry becomes a row holding the entry's name and its
                                // "value" as a string. The row starts with amount 0.0 and false as
                                // its last argument.
                                if (rateJsonArray != null && rateJsonArray.length() > 0){
                                    val rateJsonArray1= rateJsonArray.getJSONArray(0)
                                    for (j in 0 until rateJsonArray1.length()){
                                        val jsonObjectValue1= rateJsonArray1.getJSONObject(j)
                                        val name1 = JsonHelper.getString(jsonObjectValue1, "name")
                                        val quantity1 = JsonHelper.getDouble(jsonObjectValue1, "value").toString()
                                        val addVoucherItemNameTaxModel= AddVoucherItemNameTaxModel(name1,quantity1,0.0,"","","",false)
                                        if (isGujaratGSTNumber == 2){
                                            // Names are trimmed and compared without regard to
                                            // case, so " cgst" still counts as CGST. The !! means
                                            // a null name throws, and the catch below then stops
                                            // parsing of the remaining items.
                                            if (addVoucherItemNameTaxModel.name!!.trim().toString().lowercase(Locale.getDefault()) != "CGST".lowercase(Locale.getDefault())){
                                                if (addVoucherItemNameTaxModel.name!!.trim().toString().lowercase(Locale.getDefault()) != "SGST".lowercase(Locale.getDefault())){
                                                    continue
                                                }
                                            }

                                            addVoucherItemNameTaxModelsValue.add(addVoucherItemNameTaxModel)

                                        }else if (isGujaratGSTNumber == 1){
                                            if (addVoucherItemNameTaxModel.name!!.trim().toString().lowercase(Locale.getDefault()) != "IGST".lowercase(Locale.getDefault())){
                                                continue
                                            }
                                            addVoucherItemNameTaxModelsValue.add(addVoucherItemNameTaxModel)
                                        }
                                    }
                                }
                            }

                            voucherAddItemModel.addVoucherItemNameTaxModels= addVoucherItemNameTaxModelsValue
                            voucherAddItemModels.add(voucherAddItemModel)
                            // The suggestion text is read again from the same JSON entry, so it
                            // matches the model's itemName.
                            voucherAddItemNames.add(JsonHelper.getString(jsonArray.getJSONObject(i), "stockItemName"))

                        }

                        addVoucherItemNameAdapter=
                            AutoCompleteTextViewAdapter(this@AddVoucherItemActivity,
                                voucherAddItemNames)
                        findViewById<AutoCompleteTextView>(R.id.actItemName).setAdapter(
                            addVoucherItemNameAdapter
                        )

                    }catch (e: Exception){
                        // A parse failure is only logged. The suggestions then stay as they were,
                        // and the godown step below still runs.
                        LogHelper.e(e.message)
                    }

                    // Runs after each successful response, even one that failed to parse. On the
                    // first load this fetches the godowns; once they are loaded, it opens the
                    // godown dialog instead.
                    onClickGodownsName()

                }

                // On failure the server's message is shown and no godown request is made.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@AddVoucherItemActivity, errorMessage)
                }
            })
    }

    /**
     * Loads the godowns if none are cached; otherwise it shows the picker. The first load only
     * fills a default godown and does not open the dialog.
     */
    private fun onClickGodownsName() {
       if (voucherAddGodownsModels.isEmpty()){
           callGodownsNames()
       }else{
           openDialogGodownsName()
       }
    }

    /**
     * Builds a new dialog on every call. The dialog is stored in dialogGodownsName before it is
     * shown, so the row click can dismiss it.
     */
    private fun openDialogGodownsName() {

        val builder = AlertDialog.Builder(this)
        val customTitleView: View = View.inflate(this,R.layout.dialog_title, null)
        customTitleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_godowns)
        builder.setCustomTitle(customTitleView)
        val customView: View = View.inflate(this,R.layout.dialog_list_without_search, null)
        customView.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager= LinearLayoutManager(this@AddVoucherItemActivity)
        }
        addVoucherGodownsNameDialogAdapter= AddVoucherItemNameDialogAdapter(this, voucherAddGodownsModels, object :
            OnAddVoucherItemClickListener {
            override fun onItemClick(model: VoucherAddItemModel) {
                dialogGodownsName.dismiss()
                // The godown's name, kept in the model's itemName, is put into etSelectGodown.
                findViewById<EditText>(R.id.etSelectGodown).setText(model.itemName)
            }
        })
        customView.findViewById<RecyclerView>(R.id.recyclerView).adapter = addVoucherGodownsNameDialogAdapter
        builder.setView(customView)
        dialogGodownsName = builder.create()
        dialogGodownsName.show()

    }

    /**
     * Fetches the company's godowns and appends them to voucherAddGodownsModels. If the response
     * has no godowns, the list stays empty and the next click requests them again.
     */
    private fun callGodownsNames() {

        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.instance.userData.userId)
        requestObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        requestObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Godowns/getGodownsWithoutPagination"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {

                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val jsonArray: JSONArray = jsonObject.getJSONArray("godownsDetails")

                        for (i in 0 until jsonArray.length()) {
                            val jsonObjectValue =  jsonArray.getJSONObject(i)
                            val name = JsonHelper.getString(jsonObjectValue, "name")
                            val quantity = JsonHelper.getString(jsonObjectValue, "godownId")
                            val addVoucherItemNameTaxModelsValue= ArrayList<AddVoucherItemNameTaxModel>()
                            val voucherAddItemModel = VoucherAddItemModel(name,quantity,"","",
                                "","","","",
                                "","","",addVoucherItemNameTaxModelsValue,"",
                                "")
                            voucherAddGodownsModels.add(voucherAddItemModel)
                        }

                        // The first godown returned is filled in as the default choice when none is set.
                        if (voucherAddGodownsModels.size > 0 && findViewById<EditText>(R.id.etSelectGodown).text.toString().isEmpty()){
                            findViewById<EditText>(R.id.etSelectGodown).setText(voucherAddGodownsModels[0].itemName)
                        }

                    }catch (e: Exception){
                        // A parse failure is logged. Godowns parsed before the error stay in the
                        // list.
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@AddVoucherItemActivity, errorMessage)
                }
            })

    }

    /**
     * Ledgers are fetched once; callTax opens the dialog itself when its response has been parsed.
     */
    private fun onClickTax() {
        if (addVoucherItemNameTaxMultiModels.isEmpty()){
            callTax()
        }else{
            openDialogTax()
        }
    }

    /**
     * Builds the ledger picker over addVoucherItemNameTaxMultiModels. The pick is applied
     * according to taxSelectedPosition, which must be set before this dialog opens.
     */
    private fun openDialogTax() {
        val builder = AlertDialog.Builder(this)
        val customTitleView: View = View.inflate(this,R.layout.dialog_title, null)
        customTitleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_name)
        builder.setCustomTitle(customTitleView)
        val customView: View = View.inflate(this,R.layout.dialog_list_without_search, null)
        customView.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager= LinearLayoutManager(this@AddVoucherItemActivity)
        }
        addVoucherItemNameTaxMultiAdapter= AddVoucherItemNameTaxMultiAdapter(this, addVoucherItemNameTaxMultiModels, object :
            OnItemClickListener {
            override fun onItemClick(position: Int) {
                dialogSelectTax.dismiss()

                // -1, set by onClickAddLedgers, appends a new row. It uses the ledger name twice,
                // an empty rate, amount 0.00, the ledger guid and true as its last argument.
                if(taxSelectedPosition == -1){
                    val addVoucherItemNameTaxModel=
                        AddVoucherItemNameTaxModel(addVoucherItemNameTaxMultiModels[position].name,"",0.00,addVoucherItemNameTaxMultiModels[position].name,"","",false,
                            addVoucherItemNameTaxMultiModels[position].guid,true)

                    addVoucherItemNameTaxModels.add(addVoucherItemNameTaxModel)
                    addVoucherItemNameTaxAdapter.notifyDataSetChanged()
                    }else{
                    addVoucherItemNameTaxModels[taxSelectedPosition].guid= addVoucherItemNameTaxMultiModels[position].guid
                    addVoucherItemNameTaxModels[taxSelectedPosition].access= addVoucherItemNameTaxMultiModels[position].name
                    addVoucherItemNameTaxModels[taxSelectedPosition].parent= addVoucherItemNameTaxMultiModels[position].parent
                    addVoucherItemNameTaxModels[taxSelectedPosition].parentGroup= addVoucherItemNameTaxMultiModels[position].parentGroup
                }

                addVoucherItemNameTaxAdapter.notifyDataSetChanged()

            }

        })
        customView.findViewById<RecyclerView>(R.id.recyclerView).adapter = addVoucherItemNameTaxMultiAdapter
        builder.setView(customView)
        dialogSelectTax = builder.create()
        dialogSelectTax.show()
    }

    /**
     * Requests only ledgers whose parent is "Duties & Taxes", appends them to
     * addVoucherItemNameTaxMultiModels and then opens the dialog. If the response fails to parse,
     * no dialog is shown.
     */
    private fun callTax() {

        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.instance.userData.userId)
        requestObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        requestObject.addProperty("searchTerm", "")
        requestObject.addProperty("parent", "Duties & Taxes")

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            requestObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {

                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val jsonArray: JSONArray = jsonObject.getJSONArray("ledgerDetails")

                        for (i in 0 until jsonArray.length()) {
                            val jsonObjectValue =  jsonArray.getJSONObject(i)
                            val name = JsonHelper.getString(jsonObjectValue, "ledgerName")
                            val parent= JsonHelper.getString(jsonArray.getJSONObject(i), "parent")
                            // The response key is "parentgroup", in lower case; it is stored as
                            // parentGroup.
                            val parentGroup= JsonHelper.getString(jsonArray.getJSONObject(i), "parentgroup")
                            val guid= JsonHelper.getString(jsonArray.getJSONObject(i), "guid")
                            val addVoucherItemNameTaxMultiModel= AddVoucherItemNameTaxMultiModel(name,parent,parentGroup,guid)
                            addVoucherItemNameTaxMultiModels.add(addVoucherItemNameTaxMultiModel)
                        }

                        openDialogTax()

                    }catch (e: Exception){
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@AddVoucherItemActivity, errorMessage)
                }
            })

    }

    /**
     * Sets -1 so the next ledger pick adds a row rather than replacing one.
     */
    private fun onClickAddLedgers() {
        taxSelectedPosition= -1
        onClickTax()
    }

    /**
     * Runs on every change to the name text, whether typed or set in code, once setData has
     * attached it.
     */
    private val autoTextWatcher: TextWatcher= object : TextWatcher{
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Drops the item's own tax rows and rescans from the start after each removal
            var i = 0
            while (i < addVoucherItemNameTaxModels.size) {
                LogHelper.e("start $i ")
                // Only rows whose ledgerOrTax is false are removed, so rows with ledgerOrTax true
                // stay when the item changes.
                if (!addVoucherItemNameTaxModels[i].ledgerOrTax) {
                    LogHelper.e(" $i ${addVoucherItemNameTaxModels[i].ledgerOrTax}")
                    addVoucherItemNameTaxModels.removeAt(i)
                    i = 0
                    continue
                }
                LogHelper.e("end $i ${addVoucherItemNameTaxModels[i].ledgerOrTax}")

                i++
            }
            addVoucherItemNameTaxAdapter.notifyDataSetChanged()

            // Clearing the item fields means checkValidation fails until a suggestion is picked
            // again.
            hsnCode= ""
            itemGuid= ""
            itemName= ""
            category= ""
            baseUnits= ""
            rateOfVAT= ""
            parent= ""

        }

        override fun afterTextChanged(s: Editable?) {
        }

    }

    /**
     * Closes the screen through Utility.killActivity. The toolbar back button and Done both end
     * here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
