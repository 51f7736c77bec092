/*
 * Lets a user create a ledger, or load an existing one to update it or only view it, with pickers
 * for the group, country and state filled from server lists. onCreate wires the listeners. If the
 * intent carries "ledgerId", it calls getLedgerDetail, and that call's success or failure leads to
 * checkUpdate, which either locks the form or opens the country picker. Each picker's click
 * handler fetches its list while the cached list is empty, and the fetch's success handler opens
 * the picker. Chosen ids and group names are kept in fields, and onClickCreateLedger reads them
 * with the text fields to post either an add request or an update request.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.LedgerUnderModel
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AmountTextWatcher
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import java.util.Locale

import org.json.JSONObject

/**
 * Screen for creating, updating or viewing one ledger; all state lives in the fields below, and
 * the views are looked up by id each time they are used.
 */
class CreateLedgerActivity : AppCompatActivity() {

    /**
     * Assigned only when each dialog is built. dialogCountry and dialogState are dismissed from
     * adapter item clicks, which can only happen after create() has assigned them.
     */
    private lateinit var dialogSelect: AlertDialog
    private lateinit var dialogCountry: AlertDialog
    private lateinit var dialogState: AlertDialog
    /**
     * A new adapter is built each time a picker opens, and that picker's search box filters
     * through it.
     */
    private lateinit var countryDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var stateDialogAdapter: LedgerVoucherDialogAdapter

    /**
     * Empty in create mode. Otherwise it holds the "ledgerId" intent extra, which is sent in the
     * detail request and the update request.
     */
    private var ledgerId: String = ""
    /**
     * The ledger name as loaded from the server, sent as "oldLedgerName" on update so the request
     * carries both the previous and the edited name.
     */
    private var oldLedgerName: String = ""
    /**
     * Copied from the "ledgerName" intent extra by checkUpdate; a non-empty value puts the form in
     * read-only mode.
     */
    private var status: String = ""

    /**
     * Set by the case-insensitive name match in callCountry or by the country picker. It is posted
     * as "countryId" by callGetStateList and stays empty if no country matched.
     */
    private var selectCountryId: String = ""
    /**
     * An empty list makes onClickCountry fetch again instead of opening the picker.
     */
    private var countryModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Set only by picking a state and cleared when a new country is picked; the save requests send
     * the state text, not this id.
     */
    private var selectStateId: String = ""
    private var stateModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Parallel to ledgerUnderModels: entry i of both comes from the same response element, so the
     * index clicked in the group dialog selects the matching model.
     */
    private var ledgerUnderModelNames: Array<String> = Array(0) { "" }
    private var ledgerUnderModels: ArrayList<LedgerUnderModel> = ArrayList()
    /**
     * Sent as "parent" and "parentgroup" on save. They come from the detail response or the group
     * picker, never from the etUnder text.
     */
    private var ledgerUnderLedgerName: String = ""
    private var ledgerUnderParentGroup: String = ""


    /**
     * Returns false whenever status is non-empty, matching the read-only mode set by checkUpdate.
     * status stays empty until checkUpdate runs after the detail request, so every picker and the
     * save button work until then.
     */
    private fun isEditable(): Boolean {
        return status.isEmpty()
    }


    /**
     * Wires the views first. In update mode it then requests the ledger details, prefills country
     * and state from the logged-in user, and finally fetches the country list in both modes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_ledger)


        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_create_ledger)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE


        // Saving needs both the editable state and every validation check to pass; checkValidation
        // shows its own message for the first field that fails.
        findViewById<Button>(R.id.btnCreateLedger).setOnClickListener {
            if (isEditable() && checkValidation()) onClickCreateLedger()
        }
        // Each picker is guarded by isEditable, because these EditTexts are opened by tapping
        // rather than typing and checkUpdate does not disable them.
        findViewById<EditText>(R.id.etUnder).setOnClickListener {
            if (isEditable()) onClickUnder()
        }
        findViewById<EditText>(R.id.etCountry).setOnClickListener {
            if (isEditable()) onClickCountry()
        }
        findViewById<EditText>(R.id.etState).setOnClickListener {
            if (isEditable()) onClickState()
        }

        // The Debit/Credit label decides the sign of the opening balance at save time.
        findViewById<TextView>(R.id.tvDebitCredit).setOnClickListener {
            if (isEditable()) openDialogLedgerName()
        }

        // The button text set here is what onClickCreateLedger later compares against
        // str_create_ledger, so it is this change that routes the save to the update request.
        if (intent.hasExtra("ledgerId")) {
            ledgerId = intent.getStringExtra("ledgerId")!!
            findViewById<AutoResizeTextView>(R.id.tvTitle).setText(R.string.str_update_ledger)
            findViewById<Button>(R.id.btnCreateLedger).setText(R.string.str_update_ledger)
            getLedgerDetail()
        }

        // These profile values are the defaults callCountry matches against, unless the fields
        // hold other text when its response is handled.
        findViewById<EditText>(R.id.etCountry).setText(LoginHelper.getInstance().userData.country)
        findViewById<EditText>(R.id.etState).setText(LoginHelper.getInstance().userData.state)


        // AmountTextWatcher is given an empty item-click callback, so only its own text handling
        // applies to the opening balance field.
        findViewById<EditText>(R.id.etOpeningBalance).addTextChangedListener(
            AmountTextWatcher(
                findViewById<EditText>(R.id.etOpeningBalance),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {

                    }
                })
        )

        // Runs on every create, so the country list and the selected country id are ready before
        // the first country or state tap.
        callCountry()
    }


    /**
     * Called only from getLedgerDetail's callbacks, so read-only mode can arise only when a
     * ledgerId was passed.
     */
    private fun checkUpdate() {


        // A non-empty "ledgerName" extra locks the form: text fields are disabled, most hints are
        // blanked so empty fields show nothing, and the save button is hidden. With the extra
        // absent or empty, the country picker opens instead.
        if (intent.hasExtra("ledgerName")) {
            status = intent.getStringExtra("ledgerName")!!
            if (status.isNotEmpty()) {
                findViewById<EditText>(R.id.etLedgerName).isEnabled = false
                findViewById<EditText>(R.id.etDescription).isEnabled = false
                findViewById<EditText>(R.id.etGST).isEnabled = false
                findViewById<EditText>(R.id.etOpeningBalance).isEnabled = false
                findViewById<EditText>(R.id.etPostalAddress).isEnabled = false
                findViewById<EditText>(R.id.etPinCode).isEnabled = false
                findViewById<EditText>(R.id.etLedgerName).hint = ""
                findViewById<EditText>(R.id.etGST).hint = ""
                findViewById<EditText>(R.id.etOpeningBalance).hint = ""
                findViewById<EditText>(R.id.etPostalAddress).hint = ""
                findViewById<EditText>(R.id.etPinCode).hint = ""
                findViewById<Button>(R.id.btnCreateLedger).visibility = View.GONE
            } else
                onClickCountry()
        } else
            onClickCountry()
    }


    /**
     * Lets the user choose the balance side. The label's exact text "Debit" is compared in
     * onClickCreateLedger, so these strings must stay identical.
     */
    private fun openDialogLedgerName() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_title, null)
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(view)

        val items = arrayOf("Debit", "Credit")
        builder.setItems(items) { _, i ->
            when (i) {
                0 -> findViewById<TextView>(R.id.tvDebitCredit).text = "Debit"
                1 -> findViewById<TextView>(R.id.tvDebitCredit).text = "Credit"
            }
        }
        dialogSelect = builder.create()
        dialogSelect.show()
    }


    /**
     * While the list is empty, this refetches. The refetch opens the picker only when both the
     * country and state values it reads are empty; otherwise it only re-matches the shown country.
     */
    private fun onClickCountry() {
        if (countryModels.isEmpty()) callCountry() else openDialogCountry()
    }

    /**
     * Builds a new searchable dialog over countryModels on every open, replacing
     * countryDialogAdapter and dialogCountry.
     */
    private fun openDialogCountry() {
        val innerBuilder1 = AlertDialog.Builder(this)
        val titleView = View.inflate(this, R.layout.dialog_title, null)
        (titleView.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_select_country)
        innerBuilder1.setCustomTitle(titleView)
        val dialogView = View.inflate(this, R.layout.dialog_list_with_search, null)
        dialogView.findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filters on the search box's full current text each time it changes.
                    countryDialogAdapter.getFilter().filter(dialogView.findViewById<EditText>(R.id.etSearch).text.toString())
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch).apply {
            this.layoutManager = LinearLayoutManager(this@CreateLedgerActivity)
            countryDialogAdapter = LedgerVoucherDialogAdapter(
                this@CreateLedgerActivity,
                countryModels,
                object : OnLedgerVoucherItemClickListener {
                    override fun onItemClick(model: LedgerVoucherModel) {
                        // Picking a country stores its id and clears the state id, the cached
                        // state list and the state text, so the next state tap fetches states for
                        // the new country.
                        dialogCountry.dismiss()
                        this@CreateLedgerActivity.findViewById<EditText>(R.id.etCountry).setText(model.ledgerName)
                        selectCountryId = model.id
                        selectStateId = ""
                        stateModels.clear()
                        this@CreateLedgerActivity.findViewById<EditText>(R.id.etState).setText("")
                    }

                })
            this.adapter = countryDialogAdapter
        }
        innerBuilder1.setView(dialogView)
        dialogCountry = innerBuilder1.create()
        dialogCountry.show()
    }


    /**
     * Clears the cached list first, so a country tap made before the response arrives triggers
     * another fetch rather than opening an empty picker.
     */
    private fun callCountry() {
        countryModels = ArrayList()
        ApiCallingHelper().callGetApi(this,
            WebLinks.getUrl("Places/getPlacesAPIForCountry"), object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonArray =
                        JSONObject(response).getJSONObject("data").getJSONArray("placeDetails")

                    // Text already in the fields wins over the profile values. For example, field
                    // text "india" matches a model named "India": the field is rewritten as
                    // "India" and that model's id is stored.
                    var country = LoginHelper.getInstance().userData.country
                    var state = LoginHelper.getInstance().userData.state
                    if (findViewById<EditText>(R.id.etCountry).text.toString().isNotEmpty())
                        country = findViewById<EditText>(R.id.etCountry).text.toString()
                    if (findViewById<EditText>(R.id.etState).text.toString().isNotEmpty())
                        state = findViewById<EditText>(R.id.etState).text.toString()

                    countryModels = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        countryModels.add(
                            LedgerVoucherModel(
                                JsonHelper.getString(jsonObject, "_id"),
                                JsonHelper.getString(jsonObject, "countryName"),
                                ""
                            )
                        )
                    }
                    // If both the country and the state are empty, no match is attempted and the
                    // picker opens so the user must choose.
                    if (state.isNotEmpty() || country.isNotEmpty()) {
                        for (i in 0 until countryModels.size) {
                            if (countryModels[i].ledgerName.lowercase(Locale.getDefault()) == country.lowercase(
                                    Locale.getDefault()
                                )
                            ) {
                                findViewById<EditText>(R.id.etCountry).setText(
                                    countryModels[i].ledgerName)
                                selectCountryId = countryModels[i].id
                                break
                            }
                        }
                        // Writes back the chosen state text, which is either the field's own text
                        // or the profile value when the field was empty.
                        findViewById<EditText>(R.id.etState).setText(state)

                    } else {
                        openDialogCountry()
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }


    /**
     * While the cached state list is empty, a tap fetches states for selectCountryId.
     */
    private fun onClickState() {
        if (stateModels.isEmpty()) callGetStateList() else openDialogState()
    }

    /**
     * Same searchable dialog as the country picker but over stateModels; picking a state sets only
     * the state text and selectStateId.
     */
    private fun openDialogState() {
        val innerBuilder1 = AlertDialog.Builder(this)
        val titleView = View.inflate(this, R.layout.dialog_title, null)
        (titleView.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_select_state_province)
        innerBuilder1.setCustomTitle(titleView)
        val dialogView = View.inflate(this, R.layout.dialog_list_with_search, null)
        dialogView.findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    stateDialogAdapter.getFilter().filter(dialogView.findViewById<EditText>(R.id.etSearch).text.toString())
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch).apply {
            this.layoutManager = LinearLayoutManager(this@CreateLedgerActivity)
            stateDialogAdapter = LedgerVoucherDialogAdapter(
                this@CreateLedgerActivity, stateModels, object : OnLedgerVoucherItemClickListener {
                    override fun onItemClick(model: LedgerVoucherModel) {
                        dialogState.dismiss()
                        this@CreateLedgerActivity.findViewById<EditText>(R.id.etState).setText(model.ledgerName)
                        selectStateId = model.id
                    }

                })
            this.adapter = stateDialogAdapter
        }
        innerBuilder1.setView(dialogView)
        dialogState = innerBuilder1.create()
        dialogState.show()
    }


    /**
     * Replaces stateModels with a new list, fills it from the response, then opens the picker. If
     * the response is empty, the list stays empty and the next tap fetches again.
     */
    private fun callGetStateList() {
        stateModels = ArrayList()
        val jsonObject = JsonObject()
        // Sends the current selectCountryId, which is empty when callCountry found no name match
        // and no country was picked.
        jsonObject.addProperty("countryId", selectCountryId)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Places/getPlacesAPIForStates"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonArray =
                        JSONObject(response).getJSONObject("data").getJSONArray("placeDetails")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject1 = jsonArray.getJSONObject(i)
                        stateModels.add(
                            LedgerVoucherModel(
                                JsonHelper.getString(jsonObject1, "_id"),
                                JsonHelper.getString(jsonObject1, "stateName"),
                                ""
                            )
                        )
                    }
                    // Opens the picker with the response, which may be an empty list.
                    openDialogState()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }


    /**
     * Loads one ledger by user, company and ledgerId, and fills the form, the parent group fields
     * and oldLedgerName from the "ledgerDetails" object.
     */
    private fun getLedgerDetail() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgerDetailsFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // JSONObject.getString throws when a key is missing, which would end this
                    // handler before it reaches checkUpdate.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonObject1 = jsonObject.getJSONObject("ledgerDetails")
                    findViewById<EditText>(R.id.etLedgerName).setText(
                        jsonObject1.getString("ledgerName"))
                    // Kept separately from the field, because the user may edit the name before
                    // saving.
                    oldLedgerName = jsonObject1.getString("ledgerName")
                    findViewById<EditText>(R.id.etUnder).setText(jsonObject1.getString("parent"))
                    ledgerUnderLedgerName = jsonObject1.getString("parent")
                    ledgerUnderParentGroup = jsonObject1.getString("parentgroup")
                    findViewById<EditText>(R.id.etGST).setText(jsonObject1.getString("partyGSTIn"))
                    findViewById<EditText>(R.id.etPostalAddress).setText(
                        jsonObject1.getString("address"))
                    findViewById<EditText>(R.id.etState).setText(jsonObject1.getString("stateName"))
                    findViewById<EditText>(R.id.etCountry).setText(
                        jsonObject1.getString("countryName"))
                    findViewById<EditText>(R.id.etPinCode).setText(jsonObject1.getString("pincode"))
                    findViewById<EditText>(R.id.etDescription).setText(
                        jsonObject1.getString("description"))

                    if (!isEditable()) {
                        findViewById<AutoResizeTextView>(R.id.tvTitle).text =
                            jsonObject1.getString("ledgerName")
                    }


                    // The server sends a signed balance. For example, "-250.5" sets the label to
                    // Debit and fills the field from Utility.getAbsoluteValue(-250.5); zero or any
                    // positive value gives Credit. An empty string leaves both the field and the
                    // label untouched.
                    if (jsonObject1.getString("openingBalance").isNotEmpty()) {
                        val openingBalance = jsonObject1.getString("openingBalance").toDouble()
                        findViewById<EditText>(R.id.etOpeningBalance).setText(
                            Utility.getAbsoluteValue(openingBalance).toString())
                        if (openingBalance < 0) findViewById<TextView>(R.id.tvDebitCredit).text =
                            "Debit"
                        else
                            findViewById<TextView>(R.id.tvDebitCredit).text = "Credit"
                    }

                    // Read-only handling runs only after the fields are filled.
                    checkUpdate()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                    // Also runs on failure, so read-only mode still applies when the details could
                    // not be loaded.
                    checkUpdate()
                }
            })
    }


    /**
     * Shows the cached group names, or fetches them when none are cached. Picking a group writes
     * its name into etUnder and stores its name and parent group for the save request.
     */
    private fun onClickUnder() {
        if (ledgerUnderModels.size > 0) {
            val dialogBuilder = AlertDialog.Builder(this).apply {
                setItems(ledgerUnderModelNames) { _, i ->
                    findViewById<EditText>(R.id.etUnder).setText(ledgerUnderModels[i].ledgerName)
                    ledgerUnderLedgerName = ledgerUnderModels[i].ledgerName
                    ledgerUnderParentGroup = ledgerUnderModels[i].parentGroup
                }
                val view = layoutInflater.inflate(R.layout.dialog_title, null)
                view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_under)
                setCustomTitle(view)

            }
            dialogBuilder.create().show()
        } else {
            callGetLedgerGroupsList()
        }
    }


    /**
     * Fetches up to the requested range of ledger groups, with search term "Sundry", for the main
     * user and company. It clears both parallel collections first.
     */
    private fun callGetLedgerGroupsList() {
        ledgerUnderModelNames = arrayOf("")
        ledgerUnderModels = ArrayList()
        val jsonObject = JsonObject()
        jsonObject.addProperty("startLimit", "0")
        jsonObject.addProperty("endLimit", "100")
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("searchTerm", "Sundry")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgerGroups"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonArray =
                        JSONObject(response).getJSONObject("data").getJSONArray("ledgerGroups")
                    // The names array is sized to the response, so index i always lines up with
                    // the i-th model added in the same loop.
                    ledgerUnderModelNames = Array(jsonArray.length()) { "" }
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject1 = jsonArray.getJSONObject(i)
                        ledgerUnderModelNames[i] = jsonObject1.getString("ledgerName")
                        ledgerUnderModels.add(
                            LedgerUnderModel(
                                JsonHelper.getString(jsonObject1, "ledgerId"),
                                JsonHelper.getString(jsonObject1, "ledgerName"),
                                JsonHelper.getString(jsonObject1, "parentgroup")
                            )
                        )
                    }
                    // The dialog opens only when at least one group came back. An empty response
                    // leaves the list empty, so the next tap fetches again.
                    if (ledgerUnderModels.isNotEmpty()) onClickUnder()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }


    /**
     * Checks the fields in a fixed order (name, group, GST, address, state, country) and shows a
     * dialog for the first failure only. Pin code, description and opening balance are not
     * checked.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etLedgerName).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_ledger_name)
            return false
        } else if (findViewById<EditText>(R.id.etUnder).text.toString()
                .isEmpty()
        ) {
            ToastHelper.displayDialog(this, R.string.str_select_under)
            return false
        } else if (findViewById<EditText>(R.id.etGST).text.toString()
                .isNotEmpty() && ValidationHelper.isGstNumber(
                findViewById<EditText>(R.id.etGST).text.toString()
            )
        ) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_gst_number)
            return false
        } else if (findViewById<EditText>(R.id.etPostalAddress).text.toString().isEmpty()
        ) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_postal_address)
            return false
        } else if (findViewById<EditText>(R.id.etState).text.toString()
                .isEmpty()
        ) {
            ToastHelper.displayDialog(this, R.string.str_please_select_state_province)
            return false
        } else if (findViewById<EditText>(R.id.etCountry).text.toString()
                .isEmpty()
        ) {
            ToastHelper.displayDialog(this, R.string.str_please_select_country)
            return false
        }
        return true

    }


    /**
     * One handler covers both modes, choosing between the add and update endpoints by the button's
     * current text.
     */
    private fun onClickCreateLedger() {


        // True unless onCreate changed the button to the update text, which happens when a
        // ledgerId was passed.
        if (findViewById<Button>(R.id.btnCreateLedger).text.toString() == resources.getString(R.string.str_create_ledger)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty(
                "userId",
                LoginHelper.getInstance().userData.mainUserId
            )
            jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
            )
            // Sends company_id from the user data, falling back to companyId when it is empty.
            jsonObject.addProperty(
                "company_id",
                if (LoginHelper.getInstance().userData.company_id.isEmpty()) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id
            )

            jsonObject.addProperty(
                "ledgerName",
                findViewById<EditText>(R.id.etLedgerName).text.toString()
            )
            // In create mode there is no earlier name, so the typed name is sent as oldLedgerName
            // too.
            jsonObject.addProperty(
                "oldLedgerName",
                findViewById<EditText>(R.id.etLedgerName).text.toString()
            )
            jsonObject.addProperty(
                "stateName",
                findViewById<EditText>(R.id.etState).text.toString()
            )
            jsonObject.addProperty(
                "pincode",
                findViewById<EditText>(R.id.etPinCode).text.toString()
            )
            jsonObject.addProperty(
                "address",
                findViewById<EditText>(R.id.etPostalAddress).text.toString()
            )
            jsonObject.addProperty(
                "countryName",
                findViewById<EditText>(R.id.etCountry).text.toString()
            )
            jsonObject.addProperty("parent", ledgerUnderLedgerName)
            jsonObject.addProperty("parentgroup", ledgerUnderParentGroup)

            jsonObject.addProperty(
                "description",
                findViewById<EditText>(R.id.etDescription).text.toString()
            )

            var openingBalance = 0.0
            if (findViewById<EditText>(R.id.etOpeningBalance).text.toString().isNotEmpty()) {
                openingBalance =
                    findViewById<EditText>(R.id.etOpeningBalance).text.toString().toDouble()
                if (findViewById<TextView>(R.id.tvDebitCredit).text.toString() == "Debit")
                    openingBalance = -openingBalance
            }
            jsonObject.addProperty("openingBalance", openingBalance.toString())

            jsonObject.addProperty("partyGSTIn", findViewById<EditText>(R.id.etGST).text.toString())


            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/addLedgerDetails"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        ToastHelper.displayInfo(message)
                        // A successful save shows the server message and closes the screen through
                        // onBackPressed.
                        onBackPressed()
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        } else {
            // The update request has the same fields as the add request, plus ledgerId and the
            // stored oldLedgerName.
            val jsonObject = JsonObject()
            jsonObject.addProperty("ledgerId", ledgerId)
            jsonObject.addProperty(
                "userId",
                LoginHelper.getInstance().userData.mainUserId
            )
            jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
            )
            jsonObject.addProperty(
                "company_id",
                if (LoginHelper.getInstance().userData.company_id.isEmpty()) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id
            )

            jsonObject.addProperty(
                "ledgerName",
                findViewById<EditText>(R.id.etLedgerName).text.toString()
            )
            jsonObject.addProperty(
                "oldLedgerName",
                oldLedgerName
            )
            jsonObject.addProperty(
                "stateName",
                findViewById<EditText>(R.id.etState).text.toString()
            )
            jsonObject.addProperty(
                "pincode",
                findViewById<EditText>(R.id.etPinCode).text.toString()
            )
            jsonObject.addProperty(
                "address",
                findViewById<EditText>(R.id.etPostalAddress).text.toString()
            )
            jsonObject.addProperty(
                "countryName",
                findViewById<EditText>(R.id.etCountry).text.toString()
            )
            jsonObject.addProperty("parent", ledgerUnderLedgerName)
            jsonObject.addProperty("parentgroup", ledgerUnderParentGroup)

            jsonObject.addProperty(
                "description",
                findViewById<EditText>(R.id.etDescription).text.toString()
            )

            var openingBalance = 0.0
            if (findViewById<EditText>(R.id.etOpeningBalance).text.toString().isNotEmpty()) {
                openingBalance =
                    findViewById<EditText>(R.id.etOpeningBalance).text.toString().toDouble()
                // Uses the same sign rule as the create branch, so a Debit balance is sent as a
                // negative number.
                if (findViewById<TextView>(R.id.tvDebitCredit).text.toString() == "Debit")
                    openingBalance = -openingBalance
            }
            jsonObject.addProperty("openingBalance", openingBalance.toString())

            jsonObject.addProperty("partyGSTIn", findViewById<EditText>(R.id.etGST).text.toString())


            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateLedgerDetails"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        ToastHelper.displayInfo(message)
                        // Closes the screen only when the update succeeds; a failure shows the
                        // error and keeps the form open.
                        onBackPressed()
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }


    /**
     * The back arrow, the system back action and both save success callbacks all close the screen
     * through Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }


}
