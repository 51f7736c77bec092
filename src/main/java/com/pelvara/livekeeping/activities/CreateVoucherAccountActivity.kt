/*
 * Screen for building an accounting voucher against one party ledger and posting it to the server.
 * The party name and id arrive as intent extras, and callGetLedgerDetails then fills in the
 * party's GST number, address and groups in the background. The user adds ledgers through two
 * chained dialogs: first a group (callLedgerGroup, openDialogLedgerGroup), then a ledger under
 * that group (callLedgerGroupByParent, openDialogLedgerGroupByParent). Each picked ledger is
 * appended to ledgerVoucherMoreModels, which is the same list the on-screen adapter displays. On
 * submit, checkValidation gates onClickOrder, which turns the form, the added rows, a party entry
 * carrying totalAmount and the fetched party fields into one JSON body, and posts it to the sales
 * or purchase endpoint chosen by `parent`.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerVoucherMoreAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.models.LedgerVoucherMoreModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class CreateVoucherAccountActivity : AppCompatActivity() {

    /**
     * The date last picked, set to today in onCreate and updated by pickerListener, so the picker
     * reopens on the previous choice. month is 0-based, as Calendar.MONTH is.
     */
    private var day = 0
    private var month = 0
    private var year = 0
    /**
     * Signed net of the added ledger amounts. Only loadTotalAmount recomputes it, so the party
     * entry in onClickOrder sends whatever value that method last left here.
     */
    private var totalAmount = 0.0

    /**
     * voucherType comes from the "type" extra and picks the Sales or Purchase branches; it is also
     * sent as "vouchersType" to allLedgerGroups. vouchersType comes from the "vouchersType" extra
     * and is sent as "voucherType" in the submitted body.
     */
    private var voucherType: String = ""
    private var vouchersType: String = ""
    /**
     * parentType is passed through unchanged in the submitted body. parent picks the endpoint:
     * only "Sales Accounts" or "Purchase Accounts" cause a request.
     */
    private var parentType: String = ""
    private var parent: String = ""

    /**
     * Handed to ledgerVoucherMoreAdapter as the same instance, so adding a row here and calling
     * notifyDataSetChanged is enough to show it. checkValidation, loadTotalAmount and onClickOrder
     * all read the amount and debitCredit of these rows.
     */
    private var ledgerVoucherMoreModels: ArrayList<LedgerVoucherMoreModel> = arrayListOf()

    // Party - Entries
    private var partyId: String = ""
    /**
     * partyName and partyId come from the intent extras. The group, GST and address fields stay
     * empty until the getLedgerDetails call succeeds, and stay empty for good if it fails.
     */
    private var partyName: String = ""
    private var partyNameGroup: String = ""
    private var partyNameGroupParent: String = ""
    private var partyNameGST: String = ""
    private var partyNameAddress: String = ""

    // Ledger Group
    private var ledgerParent: String = ""
    /**
     * The group list is fetched once and then reused. The by-parent list is cleared on every group
     * pick, so each pick fetches its own ledgers.
     */
    private var ledgerVoucherGroupModels: ArrayList<LedgerVoucherModel> = arrayListOf()
    private var ledgerVoucherGroupByParentModels: ArrayList<LedgerVoucherModel> = arrayListOf()

    /**
     * Rebuilt each time the matching dialog opens. The shared row adapter is built once in
     * onCreate.
     */
    private lateinit var ledgerVoucherGroupDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var ledgerVoucherGroupByParentDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var ledgerVoucherMoreAdapter: LedgerVoucherMoreAdapter

    /**
     * Assigned just before show(), so the item-click handlers inside each dialog can dismiss it.
     */
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var dialogLedgerGroupByParent: AlertDialog

    /**
     * Mutated in place by pickerListener, then formatted into the date field.
     */
    private var calenderDate: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_voucher_account)

        findViewById<AutoResizeTextView?>(R.id.tvTitle)?.text = resources.getString(R.string.str_create_voucher)

        // Both header areas close the screen through the overridden onBackPressed.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            onBackPressed()
        }

        val scRight = findViewById<SwitchCompat>(R.id.scRight)
        // The switch is forced off at start; nothing else in this class reads it.
        scRight.isChecked = false

        if (intent.hasExtra("voucherNumber")) {
            findViewById<EditText>(R.id.etVoucherNumber).setText(intent.getStringExtra("voucherNumber"))
        }

        // When "ledgerName" is present, "ledgerId" must be present too, because the !! operators
        // throw on a missing extra. The details fetch starts at once, using partyId.
        if (intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!

            findViewById<EditText>(R.id.etPartyName).setText(partyName)
            callGetLedgerDetails()
        }

        // A missing extra leaves the field as an empty string. With an empty parent, onClickOrder
        // builds the body but posts nothing.
        if (intent.hasExtra("type"))
            voucherType = intent.getStringExtra("type")!!
        if (intent.hasExtra("vouchersType"))
            vouchersType = intent.getStringExtra("vouchersType")!!
        if (intent.hasExtra("parentType"))
            parentType = intent.getStringExtra("parentType")!!
        if (intent.hasExtra("parent"))
            parent = intent.getStringExtra("parent")!!

        // Seeds the picker with today's date. The date field itself stays blank until the user
        // picks a date.
        calenderDate = Calendar.getInstance()
        year = calenderDate[Calendar.YEAR]
        month = calenderDate[Calendar.MONTH]
        day = calenderDate[Calendar.DAY_OF_MONTH]

        findViewById<EditText>(R.id.tvDate).setOnClickListener {
            onClickDate()
        }

        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener {
            onClickLedgerGroup()
        }

        findViewById<Button>(R.id.btnCreateOrder).setOnClickListener {
            if (checkValidation()) {
                onClickOrder()
            }
        }

        // Passing the shared list here is what links later additions to the RecyclerView.
        ledgerVoucherMoreAdapter = LedgerVoucherMoreAdapter(this, ledgerVoucherMoreModels)
        findViewById<RecyclerView>(R.id.recyclerViewLedgers).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewLedgers).adapter = ledgerVoucherMoreAdapter

        // Shows zero until loadTotalAmount first runs.
        findViewById<TextView>(R.id.tvNetAmountValue).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    private fun checkValidation(): Boolean {
        return if (findViewById<EditText>(R.id.etVoucherNumber).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            false
        } else if (findViewById<EditText>(R.id.etPartyName).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            false
        } else if (ledgerVoucherMoreModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_more_ledgers)
            false
        } else if (ledgerVoucherMoreModels.size != 0) {
            // The scan stops at the first row with an unusable amount. For example, amounts "100"
            // and "." fail on the second row.
            var isAmount = false
            for (i in ledgerVoucherMoreModels.indices)
                if (ledgerVoucherMoreModels[i].amount.isEmpty() || ledgerVoucherMoreModels[i].amount == ".") {
                    isAmount = true
                    break
                }

            if (isAmount) {
                ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    /**
     * Builds the request body from the form fields, the fetched party fields,
     * ledgerVoucherMoreModels and totalAmount, then posts it. checkValidation must pass first, so
     * every row amount here is numeric text.
     */
    private fun onClickOrder() {
        LogHelper.e(findViewById<EditText>(R.id.tvDate).text.toString())

        // The narration becomes "Id : <number>" plus five spaces, then "Created By : first last"
        // when a first name exists. If the user typed a comment, "     -----     " and that
        // comment are appended.
        val narrationComment = StringBuilder()
        narrationComment.append("Id : " + findViewById<EditText>(R.id.etVoucherNumber).text.toString() + "     ")
        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narrationComment.append("Created By : " + LoginHelper.getInstance().userData.firstName + " " +
                    LoginHelper.getInstance().userData.lastName)
        }

        val jsonObjectBasicItem = JsonObject()
        jsonObjectBasicItem.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        // A blank date sends empty strings. Otherwise the displayed "dd MMM yy" text is reparsed
        // into "yyyy-MM-dd", e.g. "05 Apr 24" becomes "2024-04-05", and voucherDate and
        // referenceDate get the same value.
        if (findViewById<EditText>(R.id.tvDate).text.toString() == "") {
            jsonObjectBasicItem.addProperty(
                "voucherDate",
                ""
            )

            jsonObjectBasicItem.addProperty(
                "referenceDate",
                ""
            )
        } else {
            jsonObjectBasicItem.addProperty(
                "voucherDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.tvDate).text.toString()
                )
            )

            jsonObjectBasicItem.addProperty(
                "referenceDate",
                DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.tvDate).text.toString()
                )
            )
        }
        jsonObjectBasicItem.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )
        // company_id falls back to companyId when the user record's company_id is empty.
        jsonObjectBasicItem.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.isEmpty())
                LoginHelper.getInstance().userData.companyId
            else
                LoginHelper.getInstance().userData.company_id
        )
        jsonObjectBasicItem.addProperty(
            "voucherNumber",
            findViewById<EditText>(R.id.etVoucherNumber).text.toString()
        )
        jsonObjectBasicItem.addProperty(
            "isAccountingInvoice",
            true
        )
        jsonObjectBasicItem.addProperty(
            "partyGuid",
            partyId
        )
        jsonObjectBasicItem.addProperty(
            "partyName",
            findViewById<EditText>(R.id.etPartyName).text.toString()
        )
        jsonObjectBasicItem.addProperty("isTransfer", "0")
        jsonObjectBasicItem.addProperty("partyLedgerGuid", partyId)
        jsonObjectBasicItem.addProperty(
            "partyLedgerName",
            findViewById<EditText>(R.id.etPartyName).text.toString()
        )
        jsonObjectBasicItem.addProperty("transferComment", "")
        jsonObjectBasicItem.addProperty("voucherType", vouchersType)

        jsonObjectBasicItem.addProperty(
            "narration",
            (narrationComment.toString()
                        + if (findViewById<EditText>(R.id.etNarrationComment).text.toString()
                    .isNotEmpty()
            ) "     -----     " + findViewById<EditText>(
                R.id.etNarrationComment
            ).text.toString() else "")
        )

        jsonObjectBasicItem.addProperty(
            "isInvoice", "Yes"
        )
        jsonObjectBasicItem.addProperty("parentType", parentType)

        jsonObjectBasicItem.addProperty("reference", findViewById<EditText>(R.id.etVoucherNumber).text.toString())

        // For Sales, the consignee GSTIN and the buyer address are the party's. For any other
        // type, they are the logged-in company's own. The sender address is the party's address in
        // both cases.
        if (voucherType == "Sales") {
            jsonObjectBasicItem.addProperty("conSigneegstin", partyNameGST)
            jsonObjectBasicItem.addProperty("basicBuyerAddress", partyNameAddress)
            jsonObjectBasicItem.addProperty("basicSenderAddress", partyNameAddress)
        } else {
            jsonObjectBasicItem.addProperty("conSigneegstin", LoginHelper.getInstance().userData.companyGSTNumber)
            jsonObjectBasicItem.addProperty("basicBuyerAddress", LoginHelper.getInstance().userData.companyAddress)
            jsonObjectBasicItem.addProperty("basicSenderAddress", partyNameAddress)
        }
        jsonObjectBasicItem.addProperty("partygstIn", partyNameGST)
        jsonObjectBasicItem.add("StockItemEntries", JsonArray())

        val ledgerEntries = JsonArray()
        // One entry per added ledger, flagged isMoreLedgerField "1". Under Purchase, Credit rows
        // are negated; under any other voucherType, Debit rows are negated. For example, a Sales
        // Debit "150" is sent as "-150.0", while an unflipped row keeps its raw text such as
        // "150".
        for (i in ledgerVoucherMoreModels.indices) {
            val jsonObject = JsonObject()

            var amount = ledgerVoucherMoreModels[i].amount
            if (amount.isNotEmpty()) {
                if (voucherType == "Purchase") {
                    if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Credit".lowercase(Locale.getDefault())) {
                        amount = ((-0.00) - amount.toDouble()).toString()
                    }
                }else{
                    if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        amount = ((-0.00) - amount.toDouble()).toString()
                    }
                }

            }

            jsonObject.addProperty("ledgerGuid", ledgerVoucherMoreModels[i].guid)
            jsonObject.addProperty("ledgerName", ledgerVoucherMoreModels[i].name)
            jsonObject.addProperty("amount", amount)
            jsonObject.addProperty("ledgerGroup", ledgerVoucherMoreModels[i].ledgerGroup)
            jsonObject.addProperty("ledgerGroupParent", ledgerVoucherMoreModels[i].ledgerGroupParent)
            jsonObject.addProperty("isMoreLedgerField", "1")
            jsonObject.add("bankAllocationDetails", JsonArray())
            jsonObject.add("billAllocationdetails", JsonArray())
            ledgerEntries.add(jsonObject)
        }

        // The party's own entry goes last, flagged "0", with totalAmount negated for Sales. Its
        // ledgerGroup carries the party's "parent" value and its ledgerGroupParent carries the
        // "parentgroup" value from getLedgerDetails.
        val jsonObject = JsonObject()
        jsonObject.addProperty("ledgerGuid", partyId)
        jsonObject.addProperty("ledgerName", partyName)
        jsonObject.addProperty(
            "amount",
            if (voucherType == "Sales")
                -totalAmount
            else
                totalAmount
        )
        jsonObject.addProperty("ledgerGroup", partyNameGroupParent)
        jsonObject.addProperty("ledgerGroupParent", partyNameGroup)
        jsonObject.addProperty("isMoreLedgerField", "0")
        jsonObject.add("bankAllocationDetails", JsonArray())
        jsonObject.add("billAllocationdetails", JsonArray())
        ledgerEntries.add(jsonObject)

        jsonObjectBasicItem.add("ledgerEntries", ledgerEntries)

        LogHelper.e(jsonObjectBasicItem.toString())

        // On success, the static CreateVoucherActivity instance is finished and then this screen
        // closes. On failure, only a message is shown and the form stays as it was.
        val apiCalling = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                CreateVoucherActivity.createVoucherActivity.finish()
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // These are two independent checks. A parent that matches neither sends no request and
        // gives the user no feedback.
        if (parent == "Sales Accounts")
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addSalesVoucherDetails"), jsonObjectBasicItem, apiCalling)
        if (parent == "Purchase Accounts")
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addPurchaseVoucherDetails"), jsonObjectBasicItem, apiCalling)
    }

    /**
     * Rebuilds totalAmount from scratch. Rows with an empty or "." amount are skipped. Debit rows
     * subtract and every other row adds, and both voucherType branches apply the same rule. For
     * example, Debit 100 and Credit 250 give 150.
     */
    fun loadTotalAmount() {
        totalAmount = 0.0
        for (i in ledgerVoucherMoreModels.indices) {
            if (ledgerVoucherMoreModels[i].amount.isNotEmpty() && ledgerVoucherMoreModels[i].amount != ".")
                if (voucherType == "Purchase") {
                    if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        totalAmount -= ledgerVoucherMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                } else {
                    if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        totalAmount -= ledgerVoucherMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                }
        }
        // Only the displayed value is formatted; totalAmount keeps the raw double used in the
        // party entry.
        findViewById<TextView>(R.id.tvNetAmountValue).text = Utility.getFormattedAmount(totalAmount)
    }

    /**
     * Fetches the details of the intent-supplied party. It reads data.ledgerDetails and copies
     * address, partyGSTIn, parent and parentgroup into the party fields used by onClickOrder.
     * Failures are ignored, leaving those fields empty.
     */
    private fun callGetLedgerDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgerDetails"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val mainData = JSONObject(response).getJSONObject("data")

                    val jsonObjectData = mainData.getJSONObject("ledgerDetails")
                    partyNameAddress = JsonHelper.getString(jsonObjectData, "address")
                    partyNameGST = JsonHelper.getString(jsonObjectData, "partyGSTIn")
                    partyNameGroupParent = JsonHelper.getString(jsonObjectData, "parent")
                    partyNameGroup = JsonHelper.getString(jsonObjectData, "parentgroup")
                }

                override fun onFailure(errorMessage: String) {}
            })
    }

    // Group
    private fun onClickLedgerGroup() {
        // Ledger groups are fetched once and then reused. The success callback opens the dialog
        // directly from the fetched list.
        if (ledgerVoucherGroupModels.isEmpty())
            callLedgerGroup()
        else
            openDialogLedgerGroup()
    }

    /**
     * Builds a new dialog and adapter over the cached group list each time. Picking a group
     * records its name in ledgerParent and empties the by-parent list, which forces
     * callLedgerGroupByParent to fetch ledgers for that group.
     */
    private fun openDialogLedgerGroup() {
        val builder = AlertDialog.Builder(this)
        val titleView = View.inflate(this, com.pelvara.livekeeping.R.layout.dialog_title, null)
        (titleView.findViewById<TextView>(com.pelvara.livekeeping.R.id.tvTitle)).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(titleView)

        val view = View.inflate(this, com.pelvara.livekeeping.R.layout.dialog_list_without_search, null)
        view.findViewById<RecyclerView>(com.pelvara.livekeeping.R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        ledgerVoucherGroupDialogAdapter = LedgerVoucherDialogAdapter(this, ledgerVoucherGroupModels, object : OnLedgerVoucherItemClickListener {
            override fun onItemClick(model: LedgerVoucherModel) {
                dialogLedgerGroup.dismiss()
                ledgerParent = model.ledgerName
                ledgerVoucherGroupByParentModels.clear()
                onClickLedgerGroupByParent()
            }
        })
        view.findViewById<RecyclerView>(com.pelvara.livekeeping.R.id.recyclerView).adapter = ledgerVoucherGroupDialogAdapter
        builder.setView(view)
        dialogLedgerGroup = builder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Requests the ledger groups for voucherType. On success it appends each group from
     * data.ledgerGroups and opens the dialog. A parse error is only logged, and then no dialog
     * appears.
     */
    private fun callLedgerGroup() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/allLedgerGroups"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val mainData = JSONObject(response).getJSONObject("data")
                        val jsonArray = mainData.getJSONArray("ledgerGroups")
                        for (i in 0 until jsonArray.length()) {
                            val ledgerId = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerId")
                            val ledgerName = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName")
                            val ledgerGroup = JsonHelper.getString(jsonArray.getJSONObject(i), "parentgroup")
                            val ledgerVoucherModel = LedgerVoucherModel(ledgerId, ledgerName, ledgerGroup)
                            // Rows are appended rather than replaced, which is why
                            // onClickLedgerGroup fetches only while the list is empty.
                            ledgerVoucherGroupModels.add(ledgerVoucherModel)
                        }
                        openDialogLedgerGroup()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {}
            })
    }

    // Group Parent
    private fun onClickLedgerGroupByParent() {
        // Because onItemClick clears this list just before calling here, a group pick always leads
        // to a fresh fetch.
        if (ledgerVoucherGroupByParentModels.isEmpty())
            callLedgerGroupByParent()
        else
            openDialogLedgerGroupByParent()
    }

    /**
     * Reuses the same title string as the group dialog. Each pick appends a new row, so picking
     * the same ledger twice adds it twice.
     */
    private fun openDialogLedgerGroupByParent() {
        val builder = AlertDialog.Builder(this)
        val titleView = View.inflate(this, com.pelvara.livekeeping.R.layout.dialog_title, null)
        (titleView.findViewById<TextView>(com.pelvara.livekeeping.R.id.tvTitle)).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(titleView)

        val view = View.inflate(this, com.pelvara.livekeeping.R.layout.dialog_list_without_search, null)
        view.findViewById<RecyclerView>(com.pelvara.livekeeping.R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        ledgerVoucherGroupByParentDialogAdapter = LedgerVoucherDialogAdapter(this, ledgerVoucherGroupByParentModels, object : OnLedgerVoucherItemClickListener {
            override fun onItemClick(model: LedgerVoucherModel) {
                dialogLedgerGroupByParent.dismiss()
                ledgerParent = model.ledgerName
                // The new row starts as "Debit" with an empty amount, so checkValidation rejects
                // it until the user enters a number.
                ledgerVoucherMoreModels.add(LedgerVoucherMoreModel(model.ledgerName, model.parent, model.parentGroup, "Debit", "", model.guid))
                // Only the list view is refreshed here; the net amount updates only when
                // loadTotalAmount runs.
                ledgerVoucherMoreAdapter.notifyDataSetChanged()
            }
        })
        view.findViewById<RecyclerView>(com.pelvara.livekeeping.R.id.recyclerView).adapter = ledgerVoucherGroupByParentDialogAdapter
        builder.setView(view)
        dialogLedgerGroupByParent = builder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Requests the ledgers under the group name in ledgerParent. It reads id, name, parent,
     * parentgroup and guid from each item in data.ledgerDetails, then opens the picker; a parse
     * error is only logged.
     */
    private fun callLedgerGroupByParent() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", ledgerParent)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val mainData = JSONObject(response).getJSONObject("data")
                        val jsonArray = mainData.getJSONArray("ledgerDetails")
                        for (i in 0 until jsonArray.length()) {
                            val ledgerId = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerId")
                            val ledgerName = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName")
                            val parent = JsonHelper.getString(jsonArray.getJSONObject(i), "parent")
                            val parentGroup = JsonHelper.getString(jsonArray.getJSONObject(i), "parentgroup")
                            val guid = JsonHelper.getString(jsonArray.getJSONObject(i), "guid")
                            val ledgerVoucherModel = LedgerVoucherModel(ledgerId, ledgerName, parent, parentGroup, guid)
                            ledgerVoucherGroupByParentModels.add(ledgerVoucherModel)
                        }
                        openDialogLedgerGroupByParent()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {}
            })
    }

    private fun onClickDate() {
        // Opens on the date last chosen, or on today before any choice.
        DatePickerDialog(this, pickerListener, year, month, day).show()
    }

    private val pickerListener =
        DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            calenderDate[Calendar.YEAR] = selectedYear
            calenderDate[Calendar.MONTH] = selectedMonth
            calenderDate[Calendar.DATE] = selectedDay

            val financialYearEndDate = FinancialYearHelper.displayFinancialEndDate(
                LoginHelper.getInstance().userData.companyEndYear
            )
            financialYearEndDate[Calendar.YEAR] = financialYearEndDate[Calendar.YEAR] + 1

            // Storing the choice lets the next onClickDate reopen the picker on it.
            year = selectedYear
            month = selectedMonth
            day = selectedDay

            try {
                // Shown as "dd MMM yy", the pattern onClickOrder parses back, so the two must stay
                // in step. If formatting throws, the error is logged and the field keeps its old
                // text.
                findViewById<EditText>(R.id.tvDate).setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString())
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * Every exit goes through Utility.killActivity: the system back key, both header areas, and a
     * successful post.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
