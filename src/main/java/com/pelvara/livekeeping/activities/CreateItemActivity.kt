/*
 * Runs the screen that creates a stock item, updates one, or shows one read-only. The intent
 * extras choose the mode: an itemId extra switches the title and button text to update and loads
 * the item from the server, and a non-empty itemName extra locks the fields. The parent and unit
 * pickers fetch their lists on the first tap, keep them in fields, and reopen themselves once data
 * arrives. Saving checks the input first, builds one JSON body holding a single-entry rate list,
 * and posts it to the add or update endpoint. The button's current text picks the endpoint. The
 * activity closes after a successful post.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LedgerUnderModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.ArrayList

import org.json.JSONObject

class CreateItemActivity : AppCompatActivity() {
    /**
     * Stays empty unless the intent has an itemId extra. Once set, it goes into the detail request
     * and into the update body as "itemId".
     */
    private var itemId = ""
    /**
     * Holds the itemName extra. isEditable reads it at each click and when the detail response
     * arrives.
     */
    private var status = ""
    /**
     * Labels for the parent dialog, matched by index to ledgerUnderModels: the dialog's selected
     * index reads a model from that list, so both must be filled in the same order.
     */
    private var ledgerUnderModelNames: Array<String> = arrayOf()
    /**
     * An empty list means the groups are not loaded yet, and onClickParent then fetches them
     * instead of showing the dialog.
     */
    private var ledgerUnderModels= ArrayList<LedgerUnderModel>()
    /**
     * Cached unit names. While this is empty, onClickUnits requests the list instead of showing a
     * dialog.
     */
    private var unitsNames: Array<String> = arrayOf()

    /**
     * False when status holds a non-empty item name. An empty status leaves the create button and
     * the parent and unit pickers active.
     */
    private fun isEditable() : Boolean {
        return status.isEmpty()
    }

    /**
     * The listeners are attached before the extras are read, so the later read-only setup only
     * disables views and clears hints. The click handlers check isEditable again on each tap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_item)
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_create_item)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        // Each rate field gets an AmountTextWatcher bound to that same field. The callback passed
        // in has an empty body, so typing triggers nothing in this activity beyond the watcher
        // itself.
        findViewById<EditText>(R.id.etIGST).addTextChangedListener(AmountTextWatcher(findViewById<EditText>(R.id.etIGST), object : OnItemClickListener {
            override fun onItemClick(position: Int) {

            }
        }))
        findViewById<EditText>(R.id.etCGST).addTextChangedListener(AmountTextWatcher(findViewById<EditText>(R.id.etCGST), object : OnItemClickListener {
            override fun onItemClick(position: Int) {

            }
        }))
        findViewById<EditText>(R.id.etSGST).addTextChangedListener(AmountTextWatcher(findViewById<EditText>(R.id.etSGST), object : OnItemClickListener {
            override fun onItemClick(position: Int) {

            }
        }))
        findViewById<EditText>(R.id.etCESS).addTextChangedListener(AmountTextWatcher(findViewById<EditText>(R.id.etCESS), object : OnItemClickListener {
            override fun onItemClick(position: Int) {

            }
        }))
        // Unchecking only hides the rate fields; their text stays. checkValidation skips the
        // hidden values, and the save sends blanks when unchecked.
        findViewById<CheckBox>(R.id.cbGSTApplicable).setOnCheckedChangeListener { _, isChecked ->
            findViewById<EditText>(R.id.etIGST).visibility = if(isChecked)View.VISIBLE else View.GONE
            findViewById<EditText>(R.id.etCGST).visibility = if(isChecked)View.VISIBLE else View.GONE
            findViewById<EditText>(R.id.etSGST).visibility = if(isChecked)View.VISIBLE else View.GONE
            findViewById<EditText>(R.id.etCESS).visibility = if(isChecked)View.VISIBLE else View.GONE
            findViewById<EditText>(R.id.etCESSOnQty).visibility = if(isChecked)View.VISIBLE else View.GONE
        }
        // The request runs only when the screen is editable and checkValidation returns true. Both
        // checks pass, for example, for an editable item with a name and units and all GST rates
        // between 0 and 100.
        findViewById<Button>(R.id.btnCreateStockItem).setOnClickListener {
            if(isEditable())
                if (checkValidation())
                    onClickCreateStockItem()
        }
        findViewById<EditText>(R.id.etParent).setOnClickListener {
            if (isEditable())
                onClickParent()
        }
        findViewById<EditText>(R.id.etUnits).setOnClickListener {
            if (isEditable())
                onClickUnits()
        }
        // The button text is set to the update string here, and onClickCreateStockItem compares
        // that text later to choose the update endpoint. getItemDetail is asynchronous, so the
        // fields fill in only after the response arrives.
        if(intent.hasExtra("itemId")){
            itemId = intent.getStringExtra("itemId") as String
            findViewById<AutoResizeTextView>(R.id.tvTitle).setText(R.string.str_update_item)
            findViewById<Button>(R.id.btnCreateStockItem).setText(R.string.str_update_item)
            getItemDetail()
        }
        // This branch runs after getItemDetail has started its request. status is therefore
        // already set when the response callback checks isEditable.
        if(intent.hasExtra("itemName")){
            status = intent.getStringExtra("itemName") as String
            // A non-empty item name opens the item read-only
            if(status.isNotEmpty()){
                findViewById<EditText>(R.id.etStockName).isEnabled = false
                findViewById<EditText>(R.id.etDescription).isEnabled = false
                findViewById<EditText>(R.id.etHSNCode).isEnabled = false
                findViewById<EditText>(R.id.etIGST).isEnabled = false
                findViewById<EditText>(R.id.etSGST).isEnabled = false
                findViewById<EditText>(R.id.etCGST).isEnabled = false
                findViewById<EditText>(R.id.etCESS).isEnabled = false
                findViewById<EditText>(R.id.etCESSOnQty).isEnabled = false
                findViewById<EditText>(R.id.etStockName).hint = ""
                findViewById<EditText>(R.id.etHSNCode).hint = ""
                findViewById<EditText>(R.id.etIGST).hint = ""
                findViewById<EditText>(R.id.etSGST).hint = ""
                findViewById<EditText>(R.id.etCGST).hint = ""
                findViewById<EditText>(R.id.etCESS).hint = ""
                findViewById<EditText>(R.id.etCESSOnQty).hint = ""
                findViewById<CheckBox>(R.id.cbGSTApplicable).isEnabled = false
                findViewById<Button>(R.id.btnCreateStockItem).visibility = View.GONE
            }
        }
    }
    /**
     * Posts the user, company and item ids with an empty search term, then copies the fields of
     * data.itemDetails into the form. getJSONObject, getJSONArray and getString throw
     * JSONException when a key is missing. The other lookups go through JsonHelper.getString.
     */
    private fun getItemDetail(){
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("itemId", itemId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Items/getItemDetailsFromSync"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val dataObj = JSONObject(response).getJSONObject("data")
                    val stockDetailsObj = dataObj.getJSONObject("itemDetails")
                    findViewById<EditText>(R.id.etStockName).setText(JsonHelper.getString(stockDetailsObj, "stockItemName"));
                    findViewById<EditText>(R.id.etHSNCode).setText(JsonHelper.getString(stockDetailsObj, "hsnCode"));
                    findViewById<EditText>(R.id.etDescription).setText(JsonHelper.getString(stockDetailsObj, "description"));

                    // In read-only mode the title shows the item's own name in place of the update
                    // title set in onCreate.
                    if(!isEditable()){
                        findViewById<AutoResizeTextView>(R.id.tvTitle).setText(JsonHelper.getString(stockDetailsObj, "stockItemName"))
                    }
                    val parent = JsonHelper.getString(stockDetailsObj, "parent");
                    // The server's parent carries a "&#4; " prefix. The "Primary" value shows as
                    // empty and any other value shows with the prefix removed.
                    if(parent == "&#4; Primary"){
                        findViewById<EditText>(R.id.etParent).setText("")
                    }else{
                        findViewById<EditText>(R.id.etParent).setText(parent.replace("&#4; ", ""))
                    }
                    findViewById<EditText>(R.id.etUnits).setText(JsonHelper.getString(stockDetailsObj, "baseUnits"));
                    // Only this exact string counts as applicable. Any other value takes the else
                    // branch and clears the rates.
                    if (stockDetailsObj.getString("gstAppliacable") == "&#4; Applicable") {
                        findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked = true
                        val rateListsArray = stockDetailsObj.getJSONArray("rateLists");
                        // Only the first rate-list entry is shown. If the array is empty, the box
                        // is checked but the rate fields keep their current text.
                        if (rateListsArray.length() > 0) {
                            val objRateList = rateListsArray.getJSONObject(0);
                            findViewById<EditText>(R.id.etIGST).setText(JsonHelper.getString(objRateList, "IGST"));
                            findViewById<EditText>(R.id.etSGST).setText(JsonHelper.getString(objRateList, "SGST"));
                            findViewById<EditText>(R.id.etCGST).setText(JsonHelper.getString(objRateList, "CGST"));
                            findViewById<EditText>(R.id.etCESS).setText(JsonHelper.getString(objRateList, "CESS"));
                            findViewById<EditText>(R.id.etCESSOnQty).setText(JsonHelper.getString(objRateList, "cessOnQty"));
                        }
                    }else{
                        // Unchecking fires the checkbox listener, which also hides the rate
                        // fields.
                        findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked = false;
                        findViewById<EditText>(R.id.etIGST).setText("");
                        findViewById<EditText>(R.id.etSGST).setText("");
                        findViewById<EditText>(R.id.etCGST).setText("");
                        findViewById<EditText>(R.id.etCESS).setText("");
                        findViewById<EditText>(R.id.etCESSOnQty).setText("");
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }
    /**
     * Both branches end in the dialog, either now or after callGetLedgerGroupsList finishes. A
     * selection writes the chosen model's ledgerName into the parent field.
     */
    private fun  onClickParent() {
        // The group list is fetched once per activity. After loading any groups,
        // callGetLedgerGroupsList calls back into this method to show the dialog.
        if(this.ledgerUnderModels.size > 0){
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setItems(
                ledgerUnderModelNames
            ) { dialog, which ->
                findViewById<EditText>(R.id.etParent).setText(ledgerUnderModels[which].ledgerName)
            }
            val layoutInflate = layoutInflater
            val view: View = layoutInflate.inflate(R.layout.dialog_title, null)
            (view.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_select_under)
            alertDialogBuilder.setCustomTitle(view)
            alertDialogBuilder.create().show()
        }else{
            callGetLedgerGroupsList()
        }

    }
    /**
     * Resets both cached lists before the request, which asks for at most one page (startLimit 0,
     * endLimit 100). The reset model list keeps onClickParent on the fetch path until the response
     * arrives.
     */
    private fun callGetLedgerGroupsList() {
        ledgerUnderModelNames = arrayOf("")
        ledgerUnderModels= ArrayList<LedgerUnderModel>()
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("startLimit", "0")
        jsonObject.addProperty("endLimit", "100")
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Items/getItemGroupWithPagination"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val dataObj = JSONObject(response).getJSONObject("data")
                    val ledgersArray = dataObj.getJSONArray("stockDetails");
                    // Replaces the placeholder with an array sized to the response. Each group is
                    // written at the same index in the names array and, by add order, in the model
                    // list. For 3 groups, names gets indices 0 to 2 and the list grows to 3
                    // entries.
                    ledgerUnderModelNames = Array(ledgersArray.length()) {""}
                    for (index in 0 until ledgersArray.length()) {
                        val objLedger = ledgersArray.getJSONObject(index)
                        ledgerUnderModelNames[index] = objLedger.getString("stockGroupName")
                        ledgerUnderModels.add(
                            LedgerUnderModel(
                                "",
                                JsonHelper.getString(objLedger, "stockGroupName"),
                                ""
                            )
                        )
                    }

                    // When zero groups come back, no dialog opens and the list stays empty, so the
                    // next tap sends the request again.
                    if (ledgerUnderModels.size > 0)
                        onClickParent()
                }
                // The model list stays empty after a failure, so tapping the parent field again
                // retries the request.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }
    /**
     * A selection writes the chosen name into the units field. The name itself is the value later
     * sent as baseUnits.
     */
    private fun  onClickUnits() {
        if(unitsNames.isNotEmpty()){
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setItems(
                unitsNames
            ) { dialog, which ->
                findViewById<EditText>(R.id.etUnits).setText(unitsNames[which])
            }
            val layoutInflate = layoutInflater
            val view: View = layoutInflate.inflate(R.layout.dialog_title, null)
            (view.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_units)
            alertDialogBuilder.setCustomTitle(view)
            alertDialogBuilder.create().show()
        }else{
            callGetUnitsList()
        }

    }
    /**
     * Sets a one-element placeholder before the request. This request body carries no userId,
     * unlike the group and detail requests.
     */
    private fun callGetUnitsList(){
        unitsNames = arrayOf("")
        val jsonObject = JsonObject()
        jsonObject.addProperty("startLimit", "0")
        jsonObject.addProperty("endLimit", "100")
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Items/getUnits"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val dataObj = JSONObject(response).getJSONObject("data")
                    val array = dataObj.getJSONArray("units");
                    // The placeholder is replaced by an array sized to the response, then the
                    // dialog reopens through onClickUnits when any units came back.
                    unitsNames = Array(array.length()) {""}
                    for (index in 0 until array.length()) {
                        val obj = array.getJSONObject(index)
                        unitsNames[index] = obj.getString("name")
                    }
                    if (unitsNames.isNotEmpty())
                        onClickUnits()
                }
                // Clearing the array sends the next tap on the units field back to
                // callGetUnitsList.
                override fun onFailure(errorMessage: String) {
                    unitsNames = arrayOf()
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }
    /**
     * Checks run in a fixed order: name, units, then IGST, CGST, SGST and CESS. The first failure
     * shows its dialog and returns false, so only one message appears at a time. Rate fields are
     * checked only when GST is ticked and the field is non-empty, and the cess-on-quantity field
     * is never checked.
     */
    private fun checkValidation() : Boolean {
        if(findViewById<EditText>(R.id.etStockName).text.toString().isEmpty()){
            ToastHelper.displayDialog(this, R.string.str_please_enter_stock_name)
            return false
        }
        else if(findViewById<EditText>(R.id.etUnits).text.toString().isEmpty()){
            ToastHelper.displayDialog(this, R.string.str_select_units)
            return false
        }
        if(findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked && findViewById<EditText>(R.id.etIGST).text.toString().isNotEmpty()){
            // Text that does not parse falls back to -1.0 and fails the range check. For example,
            // "18" passes, "abc" becomes -1.0 and fails, and "150" fails. Both ends are inclusive,
            // so 0 and 100 pass.
            val iGstRate = findViewById<EditText>(R.id.etIGST).text.toString().toDoubleOrNull() ?: -1.0
            if(iGstRate < 0 || iGstRate > 100){
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_igst)
                return false
            }
        }
        if(findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked && findViewById<EditText>(R.id.etCGST).text.toString().isNotEmpty()){
            val cGstRate = findViewById<EditText>(R.id.etCGST).text.toString().toDoubleOrNull() ?: -1.0
            if(cGstRate < 0 || cGstRate > 100){
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_cgst)
                return false
            }
        }
        if(findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked && findViewById<EditText>(R.id.etSGST).text.toString().isNotEmpty()){
            val sGstRate = findViewById<EditText>(R.id.etSGST).text.toString().toDoubleOrNull() ?: -1.0
            if(sGstRate < 0 || sGstRate > 100){
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_sgst)
                return false
            }
        }
        if(findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked && findViewById<EditText>(R.id.etCESS).text.toString().isNotEmpty()){
            val cessRate = findViewById<EditText>(R.id.etCESS).text.toString().toDoubleOrNull() ?: -1.0
            if(cessRate < 0 || cessRate > 100){
                ToastHelper.displayDialog(this, R.string.str_please_enter_valid_cess)
                return false
            }
        }
        return true
    }
    /**
     * Builds the request from the current field text, so hidden rate fields only matter when the
     * box is checked. The body goes to the add or update endpoint chosen below.
     */
    private fun onClickCreateStockItem() {
        val jsonObj = JsonObject()
        jsonObj.addProperty("userId",LoginHelper.getInstance().userData.mainUserId)
        jsonObj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)

        // When company_id is empty, companyId is sent under both keys.
        val company_id = LoginHelper.getInstance().userData.company_id
        jsonObj.addProperty("company_id",if(company_id.isEmpty()) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id)

        jsonObj.addProperty("stockItemName", findViewById<EditText>(R.id.etStockName).text.toString())
        // oldStockItemName is sent with the same text as stockItemName.
        jsonObj.addProperty("oldStockItemName", findViewById<EditText>(R.id.etStockName).text.toString())
        jsonObj.addProperty("hsnCode", findViewById<EditText>(R.id.etHSNCode).text.toString())
        jsonObj.addProperty("description", findViewById<EditText>(R.id.etDescription).text.toString())
        jsonObj.addProperty("category","")
        // An empty parent is sent as "&#4; Primary". getItemDetail maps that exact value back to
        // an empty field, so the two strings must stay in step.
        val under = if(findViewById<EditText>(R.id.etParent).text.toString().isEmpty())"&#4; Primary" else "" + findViewById<EditText>(R.id.etParent).text.toString()
        jsonObj.addProperty("parent",under)
        // Both branches produce the units field text unchanged. checkValidation has already
        // ensured it is non-empty.
        val baseUnit = if(findViewById<EditText>(R.id.etUnits).text.toString().isEmpty()) "" else "" + findViewById<EditText>(R.id.etUnits).text.toString()
        jsonObj.addProperty("baseUnits",baseUnit)
        // Whether the box is ticked or not, rateLists always holds exactly one object with the
        // same five keys. Only the values differ: field text when ticked, blanks when not.
        if (findViewById<CheckBox>(R.id.cbGSTApplicable).isChecked) {
            jsonObj.addProperty("gstAppliacable", "&#4; Applicable")
            val rateList = JsonObject()

            rateList.addProperty("CGST", findViewById<EditText>(R.id.etCGST).text.toString())
            rateList.addProperty("SGST", findViewById<EditText>(R.id.etSGST).text.toString())
            rateList.addProperty("IGST", findViewById<EditText>(R.id.etIGST).text.toString())
            rateList.addProperty("CESS", findViewById<EditText>(R.id.etCESS).text.toString())
            rateList.addProperty("cessOnQty", findViewById<EditText>(R.id.etCESSOnQty).text.toString())

            val jsonArray = JsonArray()
            jsonArray.add(rateList)

            jsonObj.add("rateLists", jsonArray)

        } else {

            jsonObj.addProperty("gstAppliacable", "&#4; Not Applicable");
            val rateList = JsonObject()

            rateList.addProperty("CGST", "")
            rateList.addProperty("SGST", "")
            rateList.addProperty("IGST", "")
            rateList.addProperty("CESS", "")
            rateList.addProperty("cessOnQty", "")

            val jsonArray = JsonArray()
            jsonArray.add(rateList)

            jsonObj.add("rateLists",jsonArray)
        }
        // The create endpoint is used only while the button still shows the create text. If
        // onCreate switched it for an itemId, the update branch runs instead and adds itemId to
        // the body.
        if (findViewById<Button>(R.id.btnCreateStockItem).text.toString() == resources.getString(R.string.str_create_item)) {
            ApiCallingHelper().callPostApi(this,
                WebLinks.getUrl("BackEntries/addStockItemdetails"),
                jsonObj, object : ApiCallingInterface {
                    // On success the server message is shown and the screen closes through the
                    // overridden onBackPressed. On failure the screen stays open with the form
                    // intact.
                    override fun onSuccess(response: String, message: String) {
                        ToastHelper.displayInfo(message)
                        onBackPressed()
                    }
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                }
            )
        }
        else {
            jsonObj.addProperty("itemId",itemId)
            ApiCallingHelper().callPostApi(this,
                WebLinks.getUrl("BackEntries/updateStockItemdetails"),
                jsonObj, object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        ToastHelper.displayInfo(message)
                        onBackPressed()
                    }
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                }
            )
        }
    }
    /**
     * The back arrow and both successful saves all close the screen through here, using
     * Utility.killActivity in place of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
