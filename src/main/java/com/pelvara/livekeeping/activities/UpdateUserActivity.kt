/*
 * Lets the signed-in main user view and edit another user's permissions company by company, then
 * send the whole set back to the server in one request. onCreate wires the views and calls
 * sendRequestCompany, whose reply fills companyModels, selects index 0 and opens the company
 * picker. Two pieces of state are shared by every handler: companyModels, which both list adapters
 * display, and currentCompanyPosition, the company whose flags the eleven switches show and edit.
 * Switch clicks, the ledger picker result and the all-ledger request all write into the selected
 * model, and onClickSubmit reads the whole list back when it sends.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CompanyTempAdapter
import com.pelvara.livekeeping.adapters.SelectCompanyUserAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnDeleteItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CompanyUserModel
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

import kotlinx.android.synthetic.main.activity_update_user.*
import kotlinx.android.synthetic.main.dialog_list_with_search.view.*
import kotlinx.android.synthetic.main.dialog_update_user_details.view.*

import org.json.JSONObject

/**
 * Every edit stays in memory in companyModels until submit; no switch change, ledger pick or
 * company removal is sent to the server on its own.
 */
class UpdateUserActivity : AppCompatActivity() {
    /**
     * Shows companyModels in the main recyclerView; every change to the list or to one of its
     * models is followed by notifyDataSetChanged on this adapter.
     */
    private lateinit var companyTempAdapter: CompanyTempAdapter
    /**
     * Holds the picker most recently built by openSelectCompanyDialog; the picker's item click
     * dismisses whatever this field holds at that moment.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Rebuilt on each picker open; the search TextWatcher filters through this field, so it must
     * be assigned before any text is typed.
     */
    private lateinit var selectCompanyUserAdapter: SelectCompanyUserAdapter
    /**
     * The same list object is handed to both adapters and is only changed in place with clear, add
     * and removeAt, never reassigned.
     */
    private var companyModels: ArrayList<CompanyUserModel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_user)

        // Set up the new toolbar
        setSupportActionBar(toolbar)

        // The shared toolbar layout gets the permissions title; its left and right slots are
        // configured below.
        val title = findViewById<TextView>(R.id.tvTitle)
        title.text = resources.getString(R.string.str_permissions)

        // Click : Back
        val back = findViewById<LinearLayout>(R.id.llLeftOne)
        back.setOnClickListener { onBackPressed() }

        val right1 = findViewById<ImageView>(R.id.ivRightOne)
        right1.setImageResource( R.drawable.ic_action_add)

        val right2 = findViewById<ImageView>(R.id.ivRightTwo)
        right2.setImageResource( R.drawable.ic_action_info)

        val rightOneLayout = findViewById<LinearLayout>(R.id.llRightOne)
        rightOneLayout.setOnClickListener {}

        // Starts with an empty listener; sendRequestCompany replaces it once the user's details
        // arrive, so tapping the info icon does nothing until then.
        val rightTwoLayout = findViewById<LinearLayout>(R.id.llRightTwo)
        rightTwoLayout.setOnClickListener {}

        // Click : tv Select Company
        tvSelectCompany.setOnClickListener {
            openSelectCompanyDialog()
        }

        // Click : tv No Data
        tvNoData.setOnClickListener {
        }

        // Click : Select Ledger
        btnSelectLedger.setOnClickListener {
            // Ledger picking needs a selected company; SelectLedgerActivity gets the company id
            // and its current comma-joined ledger string, and its answer comes back under request
            // code 12345 in onActivityResult.
            if (currentCompanyPosition != -1) {
                val i = Intent(this, SelectLedgerActivity::class.java)
                i.putExtra("companyId", companyModels[currentCompanyPosition].companyId)
                i.putExtra("ledgers", companyModels[currentCompanyPosition].ledgers)
                startActivityForResult(i, 12345)
            }
        }

        // Click : Select All Ledger
        btnSelectAllLedger.setOnClickListener {
            // Guarded the same way as ledger picking, because sendRequestAllLedger indexes
            // companyModels with currentCompanyPosition.
            if (currentCompanyPosition != -1) {
                sendRequestAllLedger()
            }
        }

        // Click : Submit
        btnSubmit.setOnClickListener {
            // All validation and sending happen in onClickSubmit; nothing is checked here.
            onClickSubmit()
        }

        // Click : Switch Sales
        switchSales.setOnClickListener(onSwitchClickListener)

        // Click : Switch Purchase
        switchPurchase.setOnClickListener(onSwitchClickListener)

        // Click : Switch Cash
        switchCash.setOnClickListener(onSwitchClickListener)

        // Click : Switch Bank
        switchBank.setOnClickListener(onSwitchClickListener)

        // Click : Switch Receipt
        switchReceipt.setOnClickListener(onSwitchClickListener)

        // Click : Switch Payment
        switchPayment.setOnClickListener(onSwitchClickListener)

        // Click : Switch OS Receivable
        switchOSReceivable.setOnClickListener(onSwitchClickListener)

        // Click : Switch OS Payable
        switchOSPayable.setOnClickListener(onSwitchClickListener)

        // Click : Switch Trial Balance
        switchTrialBalance.setOnClickListener(onSwitchClickListener)

        // Click : Switch Profit And Loss
        switchProfitAndLoss.setOnClickListener(onSwitchClickListener)

        // Click : Switch Balance Sheet
        switchBalanceSheet.setOnClickListener(onSwitchClickListener)

        // Row taps and deletes from this list go to onItemClickListener, which selects or removes
        // by adapter position.
        companyTempAdapter =
            CompanyTempAdapter(
                this@UpdateUserActivity,
                companyModels,
                onItemClickListener
            )
        val mLayoutManager =
            LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        val dividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        // The same list_bar divider is used here and in the picker's list.
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = companyTempAdapter
        // Called last because the success callback uses companyTempAdapter, a lateinit field that
        // would throw if it were read before the assignment above.
        sendRequestCompany()
    }

    // Switch Click Listener
    private val onSwitchClickListener = View.OnClickListener {
        // All eleven switches share this listener; instead of tracking which switch changed, it
        // copies every switch state into the selected model. The property is initialised when the
        // activity object is constructed, so it is already set when onCreate attaches it, even
        // though it is declared after onCreate.
        if (currentCompanyPosition != -1) {
            companyModels[currentCompanyPosition].isSales = switchSales.isChecked
            companyModels[currentCompanyPosition].isPurchase = switchPurchase.isChecked
            companyModels[currentCompanyPosition].isCash = switchCash.isChecked
            companyModels[currentCompanyPosition].isBank = switchBank.isChecked
            companyModels[currentCompanyPosition].isReceipt = switchReceipt.isChecked
            companyModels[currentCompanyPosition].isPayment = switchPayment.isChecked
            companyModels[currentCompanyPosition].isOSReceivable = switchOSReceivable.isChecked
            companyModels[currentCompanyPosition].isOSPayable = switchOSPayable.isChecked
            companyModels[currentCompanyPosition].isTrialBalance = switchTrialBalance.isChecked
            companyModels[currentCompanyPosition].isProfitAndLoss = switchProfitAndLoss.isChecked
            companyModels[currentCompanyPosition].isBalanceSheet = switchBalanceSheet.isChecked

            // Redraws the list so the selected company's row shows its new flags.
            companyTempAdapter.notifyDataSetChanged()
        }
    }

    // Item Click Listener
    var onItemClickListener: OnDeleteItemClickListener = object :
        OnDeleteItemClickListener {

        // A row tap loads that company's flags into the switches and title.
        override fun onItemClick(position: Int) {
            selectCompany(position)
        }

        // Removes the company and falls back to index 0. With three companies, deleting position 1
        // leaves two and the switches then show the first; deleting the last one left sends
        // selectCompany into its no-data branch.
        override fun onDeleteItemClick(position: Int) {
            companyModels.removeAt(position)
            companyTempAdapter.notifyDataSetChanged()
            selectCompany(0)
        }
    }


    /**
     * Clearing first means a reload replaces the list rather than appending to it, and a failed
     * reload leaves it empty.
     */
    private fun sendRequestCompany() {

        companyModels.clear()

        // Loading JSON Object
        val body = JsonObject()
        // The user being edited comes from the launching intent's "userId" extra; mainUserId is
        // the signed-in user from LoginHelper.
        body.addProperty("userId", intent.getStringExtra("userId"))
        body.addProperty("mainUserId", LoginHelper.getInstance().getUserData().userId)

        // Call Api
        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("UserPermissions/getUserPermissionDetails"),
            body, object : ApiCallingInterface {
                override fun onSuccess(
                    response: String,
                    message: String,
                ) {

                    try {
                        // The reply must hold a "data" object with firstName, lastName, mobileNo,
                        // email and a "companies" array; any missing key throws and lands in the
                        // catch below, keeping whatever companies were added before the throw.
                        val data = JSONObject(response).getJSONObject("data")
                        // The listener captures this data object, so the details dialog always
                        // shows the values from the latest successful load.
                        llRightTwo.setOnClickListener {

                            dialogPlusTest(
                                data.getString("firstName"),
                                data.getString("lastName"),
                                data.getString("mobileNo"),
                                data.getString("email"),

                                )
                        }
                        val companies = data.getJSONArray("companies")


                        // Loop
                        for (i in 0 until companies.length()) {

                            // Ledger
                            val ledgerId = companies.getJSONObject(i).getJSONArray("ledgers")
                            // Joins the company's ledger ids with commas and no trailing comma:
                            // ids 7 and 9 give "7,9", and an empty array gives an empty string,
                            // which onClickSubmit later rejects.
                            var str = ""
                            for (j in 0 until ledgerId.length()) {
                                if (str.isNotEmpty())
                                    str += ","

                                // Append the current ledger ID
                                str += ledgerId.getString(j)
                            }
                            // Server keys isOutstandingReceivable, isOutstandingPayable and
                            // isProfitLoss feed the model's OS and ProfitAndLoss flags; since the
                            // arguments are positional, their order here has to follow the
                            // constructor's parameter order.
                            companyModels.add(
                                CompanyUserModel(
                                    companies.getJSONObject(i)
                                        .getString("companyId"),
                                    companies.getJSONObject(i)
                                        .getString("companyName"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isSales"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isPurchase"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isCash"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isBank"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isReceipt"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isPayment"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isOutstandingReceivable"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isOutstandingPayable"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isTrialBalance"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isProfitLoss"),
                                    companies.getJSONObject(i)
                                        .getBoolean("isBalanceSheet"),
                                    str

                                )
                            )
                        }

                        companyTempAdapter.notifyDataSetChanged()
                        // Selecting index 0 also switches the data layout on; the picker then
                        // opens only if at least one company was parsed.
                        selectCompany(0)

                        openSelectCompanyDialog()

                    } catch (ex: Exception) {
                        // A parse failure is only logged; the screen keeps whatever state the
                        // partial parse produced.
                        LogHelper.e(ex.message)
                    }
                }

                // The list was cleared when the request started, so a failed load normally leaves
                // it empty and shows the no-data text.
                override fun onFailure(errorMessage: String) {

                    // If there is no data
                    if (companyModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        llData.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        llData.visibility = View.VISIBLE
                    }
                }
            })
    }


    /**
     * Shows the edited user's details in a DialogPlus sheet. Each field is hidden when its value
     * is an empty string; otherwise it is shown as its label resource, then " : ", then the value.
     */
    fun dialogPlusTest(fname:String, lname:String, mobile:String, email:String) {

        // A local variable that shadows the dialog field, so showing these details never touches
        // the company picker.
        var dialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(R.layout.dialog_update_user_details))
            .setExpanded(false)
            .create()

        if(fname=="") {
            dialog.holderView.tvFirstName.visibility= View.GONE
        }else{
            dialog.holderView.tvFirstName.visibility= View.VISIBLE
            dialog.holderView.tvFirstName.text = resources.getString(R.string.str_first_name) + " : $fname"
        }
        if(lname==""){
            dialog.holderView.tvLastName.visibility= View.GONE
        }else{
            dialog.holderView.tvLastName.visibility= View.VISIBLE
            dialog.holderView.tvLastName.text = resources.getString(R.string.str_last_name) + " : $lname"
        }
        if(mobile==""){
            dialog.holderView.tvMobile.visibility= View.GONE
        }else{
            dialog.holderView.tvMobile.visibility= View.VISIBLE
            dialog.holderView.tvMobile.text = resources.getString(R.string.str_mobile_number) + " : $mobile"
        }
        if(email==""){
            dialog.holderView.tvEmail.visibility= View.GONE
        }else{
            dialog.holderView.tvEmail.visibility= View.VISIBLE
            dialog.holderView.tvEmail.text = resources.getString(R.string.str_email_address) + " : $email"
        }

        dialog.show()
    }

    // Handles the opening of Select Company and its implementation
    fun openSelectCompanyDialog() {
        // Builds a fresh picker each time, with a new adapter over the current companyModels, so
        // the choices reflect every add and removal made so far.
        val builder = AlertDialog.Builder(this)

        // Set Title
        val dialogCustomTitle = View.inflate(this, R.layout.dialog_title, null)
        (dialogCustomTitle.findViewById<View>(R.id.tvTitle) as TextView).setText(R.string.str_select_company)
        builder.setCustomTitle(dialogCustomTitle)

        // Dialog View
        val dialogView = View.inflate(this, R.layout.dialog_list_with_search, null)

        // Init Views
        val recyclerViewSearch = dialogView.findViewById<View>(R.id.recyclerViewSearch) as RecyclerView

        // Edit Text : Text Change
        dialogView.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Filters on every keystroke using the whole field text, not just the changed
                // characters passed in.
                selectCompanyUserAdapter.getFilter().filter(dialogView.etSearch.text.toString())
            }
        })

        // Select Company Adapter
        selectCompanyUserAdapter = SelectCompanyUserAdapter(
            this,
            companyModels,
            object : OnItemClickListener {

                // Dismisses the picker, then loads the chosen company through the same
                // selectCompany path that a row tap in the main list uses.
                override fun onItemClick(position: Int) {
                    dialog.dismiss()
                    selectCompany(position)
                }
            })

        // Set the Adapter
        val verticalLayoutManager = LinearLayoutManager(this)
        recyclerViewSearch.layoutManager = verticalLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        dialogView.recyclerViewSearch.addItemDecoration(dividerItemDecoration)
        recyclerViewSearch.adapter = selectCompanyUserAdapter

        // Bind the View
        builder.setView(dialogView)

        // Create, and show only when there are companies
        dialog = builder.create()
        // The dialog field is assigned even when nothing is shown, so later dismiss calls always
        // have a dialog to act on.
        if (companyModels.size > 0) dialog.show()
    }

    // Position of the selected company, -1 when none
    private var currentCompanyPosition = -1


    /*
     ***********************************************************
     * Handles to select the Company
     ***********************************************************
     */
    fun selectCompany(position: Int) {
        // The position is stored before the size check, so on an empty list currentCompanyPosition
        // still takes the value passed in. A position at or beyond the list size throws on the
        // index below.
        currentCompanyPosition = position

        if (companyModels.size > 0) {

            // INVISIBLE keeps the hidden view's layout space, while onFailure uses GONE for
            // llData.
            llData.visibility = View.VISIBLE
            tvNoData.visibility = View.INVISIBLE

            // Initial : current company position = -1
            if (currentCompanyPosition != -1) {

                // Setting isChecked in code does not fire the switches' OnClickListener, so
                // loading a company here never writes back into its model.
                tvSelectCompany.text =
                    companyModels[currentCompanyPosition].companyName
                switchSales.isChecked = companyModels[currentCompanyPosition].isSales
                switchPurchase.isChecked =
                    companyModels[currentCompanyPosition].isPurchase
                switchCash.isChecked = companyModels[currentCompanyPosition].isCash
                switchBank.isChecked = companyModels[currentCompanyPosition].isBank
                switchReceipt.isChecked =
                    companyModels[currentCompanyPosition].isReceipt
                switchPayment.isChecked =
                    companyModels[currentCompanyPosition].isPayment
                switchOSReceivable.isChecked =
                    companyModels[currentCompanyPosition].isOSReceivable
                switchOSPayable.isChecked =
                    companyModels[currentCompanyPosition].isOSPayable
                switchTrialBalance.isChecked =
                    companyModels[currentCompanyPosition].isTrialBalance
                switchProfitAndLoss.isChecked =
                    companyModels[currentCompanyPosition].isProfitAndLoss
                switchBalanceSheet.isChecked =
                    companyModels[currentCompanyPosition].isBalanceSheet

            }
        } else {
            llData.visibility = View.INVISIBLE
            tvNoData.visibility = View.VISIBLE
        }
    }


    /*
     ***********************************************************
     * Api Calling : Select all ledgers of the current company
     ***********************************************************
     */
    private fun sendRequestAllLedger() {

        // Loading JSON Object
        val body = JsonObject()
        // This request sends the signed-in user's id, not the edited user's id that the load and
        // submit requests use.
        body.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        // The model is held as an object, so the reply updates the company that was current when
        // the request was sent, even if another one is selected by then.
        val selectedCompany = companyModels[currentCompanyPosition]
        body.addProperty("companyId", selectedCompany.companyId)
        body.addProperty("searchTerm", "")

        // Call Api
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersOwenerWiseWithoutPagination"),
            body, object : ApiCallingInterface {
                override fun onSuccess(
                    response: String,
                    message: String,
                ) {

                    try {

                        // Get Data
                        val data = JSONObject(response).getJSONObject("data")
                        // Each ledgerDetails entry supplies a ledgerId; entries with ids 3, 5 and
                        // 8 produce "3,5,8", the same format SelectLedgerActivity and
                        // onClickSubmit use.
                        val ledgers = data.getJSONArray("ledgerDetails")

                        var str = ""
                        for (j in 0 until ledgers.length()) {
                            if (str.isNotEmpty())
                                str += ","

                            // Append the current ledger ID
                            str += ledgers.getJSONObject(j).getString("ledgerId")
                        }

                        var strArray: List<String> = str.split(",").map { it.trim() }

                        // This replaces any earlier hand-picked ledgers of the company that was
                        // current when the request was sent with every ledger returned.
                        selectedCompany.ledgers =
                            str
                        // Only the list is refreshed; the switches do not show ledgers, so they
                        // need no update.
                        companyTempAdapter.notifyDataSetChanged()

                    } catch (ex: Exception) {
                        LogHelper.e(ex.message)
                    }
                }

                // A failed request leaves the company's ledger string as it was.
                override fun onFailure(errorMessage: String) {


                }
            })
    }

    /**
     * Joins every company id in list order with commas; ids A and B give "A,B", and an empty list
     * gives an empty string.
     */
    private fun getSelectedIds(): String {
        var str = ""
        for (i in 0 until companyModels.size) {

            // Append ","
            if (str.isNotEmpty())
                str += ","

            // Append the id
            str += companyModels[i].companyId
        }

        return str
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            // Select Company
            if (requestCode == 1234) {
                // Get Array List of Selected
                val bundle = data!!.extras
                // The result must carry a "companies" extra holding a serializable list of
                // SelectCompanyModel; a missing intent, extras bundle or company id throws on the
                // !! checks.
                val selectedIds =
                    bundle!!.getSerializable("companies") as ArrayList<SelectCompanyModel>

                // Set For Unique
                val uniqueIds = HashSet<String>()

                // The set joins picked and existing ids, so each company id is looked at exactly
                // once even if it appears in both lists.
                for (i in 0 until selectedIds.size) {
                    val id = selectedIds[i].companyId!!
                    uniqueIds.add(id)
                }

                for (i in 0 until companyModels.size) {
                    uniqueIds.add(companyModels[i].companyId)
                }

                // Handling : Remove, New
                for (o in 0 until uniqueIds.size) {

                    // Get Id
                    val id = uniqueIds.elementAt(o)
                    // Status codes: 0 means the id was not found in either list, 1 only in the
                    // existing list, 2 in both, and 3 only in the new pick. With existing A and B
                    // and picked B and C, A is removed, B keeps its flags and ledgers, and C is
                    // added.
                    var index = -1

                    // Checking if already added
                    var status = 0
                    for (i in 0 until companyModels.size) {
                        // Status : 1 it contains
                        if (companyModels[i].companyId.equals(id)) {
                            status = 1
                            index = i
                        }
                    }

                    // Checking in Selected IDs
                    for (i in 0 until selectedIds.size) {
                        // Status : 2 already added and selected, 3 newly selected
                        if (selectedIds[i].companyId.equals(id)) {
                            if (status == 1) status = 2
                            else status = 3
                        }
                    }

                    // Check to Remove
                    if (status == 1)
                        // The index comes from a scan made in this same pass, so earlier removals
                        // cannot leave it pointing at a different company.
                        companyModels.removeAt(index)

                    // Check to Add New Item
                    if (status == 3) {
                        // A newly picked company starts with all eleven flags on and an empty
                        // ledger string, so submit refuses it until ledgers are chosen for it.
                        val companyModel = CompanyUserModel(
                            id,
                            "",
                            true, true, true, true, true, true, true, true, true, true, true,
                            ""
                        )

                        // Set Name
                        for (i in 0 until selectedIds.size) {
                            if (selectedIds[i].companyId.equals(id)) {
                                companyModel.companyName =
                                    selectedIds[i].companyName
                            }
                        }

                        companyModels.add(companyModel)
                    }
                }
                // Index 0 is reselected because the old position may no longer exist after
                // removals; an emptied list takes the no-data branch in selectCompany.
                selectCompany(0)
                companyTempAdapter.notifyDataSetChanged()

                // Particular Checkboxes
            } else if (requestCode == 12345) {

                // Check whether already added
                if (currentCompanyPosition != -1) {
                    // The ledger picker returns its selection as a single string under "id", which
                    // is stored exactly as received.
                    val ids = data!!.getStringExtra("id")

                    companyModels[currentCompanyPosition].ledgers =
                        ids.toString()
                    companyTempAdapter.notifyDataSetChanged()
                }
            }
        }
    }


    /**
     * Requires at least one company, then builds one JSON object per company with the server's key
     * names, the reverse of the mapping in sendRequestCompany.
     */
    private fun onClickSubmit() {

        if (companyModels.size == 0) {
            // "Select atleast one company"
            ToastHelper.displayInfo(R.string.str_select_atleast_one_company)

            // Valid Ledger Selection
        } else {

            // Loading JSON Object
            val body = JsonObject()
            body.addProperty("userId", intent.getStringExtra("userId"))
            body.addProperty("mainUserId", LoginHelper.getInstance().getUserData().userId)

            // Set Companies
            val companies = JsonArray()
            for (i in 0 until companyModels.size) {

                val company = JsonObject()
                company.addProperty("companyId", companyModels[i].companyId)
                company.addProperty("isSales", companyModels[i].isSales)
                company.addProperty("isPurchase", companyModels[i].isPurchase)
                company.addProperty("isCash", companyModels[i].isCash)
                company.addProperty("isBank", companyModels[i].isBank)
                company.addProperty("isReceipt", companyModels[i].isReceipt)
                company.addProperty("isPayment", companyModels[i].isPayment)
                company.addProperty(
                    "isOutstandingReceivable",
                    companyModels[i].isOSReceivable
                )
                company.addProperty(
                    "isOutstandingPayable",
                    companyModels[i].isOSPayable
                )
                company.addProperty("isTrialBalance", companyModels[i].isTrialBalance)
                company.addProperty("isProfitLoss", companyModels[i].isProfitAndLoss)
                company.addProperty("isBalanceSheet", companyModels[i].isBalanceSheet)

                val ledgers = JsonArray()
                val str = companyModels[i].ledgers


                // Splits the stored string on commas and trims each part: "7, 9" gives ledger ids
                // "7" and "9".
                if (str.isNotEmpty()) {
                    val arrayList: List<String> = str.split(",").map { it.trim() }
                    for (i in arrayList.indices) {
                        ledgers.add(arrayList[i])
                    }

                    // Check the size
                    if (ledgers.size() == 0) {
                        ToastHelper.displayInfo(
                            resources.getString(R.string.str_question_must_contain_at_least,
                                companyModels[i].companyName))
                        // This return leaves the whole method, so a company without ledgers
                        // cancels the entire submit and no partial request is sent.
                        return
                    } else {
                        company.add("ledgers", ledgers)
                    }
                } else {

                    // "{0} must contain at least one ledger"
                    ToastHelper.displayInfo(
                        resources.getString(R.string.str_question_must_contain_at_least,
                            companyModels[i].companyName))
                    // A company with an empty ledger string stops the submit here, and the toast
                    // names that company.
                    return
                }

                companies.add(company)
            }
            body.add("companies", companies)

            // Call Api
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("UserPermissions/updatePermissions"),
                body, object : ApiCallingInterface {
                    // Shows the server's message in a dialog either way; the activity stays open
                    // and the edits in memory are kept.
                    override fun onSuccess(
                        response: String,
                        message: String,
                    ) {

                        // On Success Dialog
                        ToastHelper.displayDialog(this@UpdateUserActivity, message)
                    }

                    override fun onFailure(errorMessage: String) {

                        ToastHelper.displayDialog(this@UpdateUserActivity, errorMessage)
                    }
                })
        }
    }

    /**
     * The toolbar back button also calls onBackPressed, so both exits go through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
