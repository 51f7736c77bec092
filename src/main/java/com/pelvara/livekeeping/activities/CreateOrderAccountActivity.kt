/*
 * Lets the user build an accounting order voucher from a party picked beforehand, a voucher
 * number, a date, a narration and a list of extra ledger lines with amounts, then posts it as JSON
 * to a sales or a purchase order endpoint. Extra ledgers are picked through two chained dialogs:
 * first a ledger group, then a ledger inside that group. Each list is fetched from the server and
 * kept in a field. The party's address, GSTIN and groups arrive asynchronously after start-up and
 * are read only when the order payload is built. Both the net amount label and the closing party
 * line use totalAmount, which loadTotalAmount recomputes from the ledger lines.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LedgerOrderDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerOrderMoreAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerOrderItemClickListener
import com.pelvara.livekeeping.models.LedgerOrderModel
import com.pelvara.livekeeping.models.LedgerOrderMoreModel
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_create_order_account.*
import kotlinx.android.synthetic.main.dialog_list_without_search.view.*
import kotlinx.android.synthetic.main.dialog_title.view.*
import org.json.JSONObject

/**
 * Screen state lives in the fields below; nothing is saved across recreation beyond what the
 * intent extras supply again.
 */
class CreateOrderAccountActivity : AppCompatActivity() {

    /**
     * year, month and day hold the date the picker opens on: today at start, then the last date
     * chosen. Month is zero-based, as in Calendar.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private lateinit var dialogLedgerGroup: AlertDialog
    /**
     * parentType is copied into the payload unchanged, while parent only decides which endpoint
     * onClickOrder posts to.
     */
    private var parentType: String = ""
    private var parent: String = ""
    private lateinit var ledgerOrderMoreAdapter: LedgerOrderMoreAdapter
    /**
     * The lines the user added through the dialogs. This same list instance is handed to
     * LedgerOrderMoreAdapter, so any change here must be followed by a notifyDataSetChanged call
     * for the list on screen to match.
     */
    private var ledgerOrderMoreModels: ArrayList<LedgerOrderMoreModel> = ArrayList<LedgerOrderMoreModel>()
    private var partyId = ""
    private var partyName = ""
    private var partyNameGroup = ""
    /**
     * Signed sum of the ledger line amounts, assigned only by loadTotalAmount; it stays 0.0 until
     * that runs.
     */
    private var totalAmount = 0.0
    /**
     * voucherType comes from the "type" extra and drives the sign rules, the GST and address
     * choice, and the ledger group query. vouchersType comes from the "vouchersType" extra and is
     * only sent as the payload's voucherType.
     */
    private var voucherType = ""
    private var vouchersType = ""
    /**
     * These party fields stay empty strings until callGetLedgerDetails succeeds, and they are sent
     * as they are if the order is submitted before then.
     */
    private var partyNameGroupParent = ""
    private var partyNameGST = ""
    private var partyNameAddress = ""
    /**
     * Name of the group chosen in the first dialog; callLedgerGroupByParent sends it as the
     * "parent" filter.
     */
    private var ledgerParent = ""
    private lateinit var ledgerOrderGroupDialogAdapter: LedgerOrderDialogAdapter
    private lateinit var ledgerOrderGroupByParentDialogAdapter: LedgerOrderDialogAdapter
    /**
     * ledgerOrderGroupModels is filled once and reused for the first dialog.
     * ledgerOrderGroupByParentModels is cleared whenever a group is picked, so it only ever holds
     * the ledgers of the current group.
     */
    private var ledgerOrderGroupModels: ArrayList<LedgerOrderModel> = ArrayList<LedgerOrderModel>()
    private var ledgerOrderGroupByParentModels: ArrayList<LedgerOrderModel> = ArrayList<LedgerOrderModel>()


    private var calenderDate: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order_account)

        tvTitle?.text = resources.getString(R.string.str_create_order)

        llLeft.setOnClickListener {
            onBackPressed()
        }

        llRight.setOnClickListener {
            onBackPressed()
        }

        scRight.isChecked = false

        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }

        // "ledgerName" and "ledgerId" are expected together; the !! throws if "ledgerId" is absent
        // or null.
        if (intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!
            etPartyName.setText(partyName)
            // Only partyId is needed for this request, which is why it can start before the
            // remaining extras are read; its result arrives later through the callback.
            callGetLedgerDetails()
        }

        if (intent.hasExtra("type")) {
            voucherType = intent.getStringExtra("type")!!
        }

        if (intent.hasExtra("vouchersType")) {
            vouchersType = intent.getStringExtra("vouchersType")!!
        }

        if (intent.hasExtra("parentType")) {
            parentType = intent.getStringExtra("parentType")!!
        }

        if (intent.hasExtra("parent")) {
            parent = intent.getStringExtra("parent")!!
        }

        calenderDate = Calendar.getInstance()

        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        etDate.setOnClickListener {
            onClickDate()
        }

        tvAddMoreLedgers.setOnClickListener {
            onClickLedgerGroup()
        }

        btnCreateOrder.setOnClickListener {
            if (checkValidation()) {
                onClickOrder()
            }
        }

        // The adapter receives the same list object that the dialogs append to and that validation
        // and payload building read.
        ledgerOrderMoreAdapter = LedgerOrderMoreAdapter(this, ledgerOrderMoreModels)
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = ledgerOrderMoreAdapter

        // Shows zero until loadTotalAmount first replaces it with the formatted total.
        tvNetAmountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

    }

    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        } else if (etPartyName.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            return false
        } else if (ledgerOrderMoreModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_more_ledgers)
            return false
        } else if (ledgerOrderMoreModels.size != 0) {
            var check = false
            for (i in 0 until ledgerOrderMoreModels.size) {
                if (ledgerOrderMoreModels[i].amount.isEmpty() || ledgerOrderMoreModels[i].amount == ".") {
                    check = true
                    break
                }
            }
            if (check) {
                ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                return false
            } else {
                return true
            }

        } else {
            return true
        }
    }

    /**
     * Builds the voucher JSON from the form, the logged-in user's data and the party details, then
     * posts it. Ledger lines come first and the party line is added last.
     */
    private fun onClickOrder() {
        var reference: String

        // The narration has the form "Id : <voucher number>", then the creator's name when a first
        // name is set, then "-----" and the comment when one was typed, joined by runs of spaces.
        var narrationText = "Id : ${etVoucherNumber.text.toString()}" + "     "

        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            reference = "Created By : ${LoginHelper.getInstance().userData.firstName} ${LoginHelper.getInstance().userData.lastName}"
            narrationText += reference
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        // With no date picked, both dates are sent as empty strings. Otherwise the "dd MMM yy"
        // text shown in etDate is converted to "yyyy-MM-dd".
        if (etDate.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty("voucherDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString()))
            jsonObject.addProperty("referenceDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString()))
        }
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)


        // company_id falls back to companyId when the user data has an empty company_id.
        var company = LoginHelper.getInstance().userData.company_id

        if (company.isEmpty()) {
            company = LoginHelper.getInstance().userData.companyId
        }

        jsonObject.addProperty("company_id", company)
        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObject.addProperty("isAccountingInvoice", true)
        jsonObject.addProperty("partyGuid", partyId)
        jsonObject.addProperty("partyName", etPartyName.text.toString())
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("partyLedgerGuid", partyId)
        jsonObject.addProperty("partyLedgerName", etPartyName.text.toString())
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty("voucherType", vouchersType)
        var nText = ""
        if (etNarrationComment.text.toString().isNotEmpty()) {
            nText = "     -----     " + etNarrationComment.text.toString()
        }
        jsonObject.addProperty("narration", narrationText + nText)
        jsonObject.addProperty("isInvoice", "No")
        jsonObject.addProperty("parentType", parentType) //Parent Type
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())
        // For a Sales Order, the consignee GSTIN and the buyer address come from the party. For
        // any other type they come from the company. The sender address is the party's in both
        // cases.
        if (voucherType == "Sales Order") {
            jsonObject.addProperty("conSigneegstin", partyNameGST)
            jsonObject.addProperty("basicBuyerAddress", partyNameAddress)
            jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        } else {
            jsonObject.addProperty("conSigneegstin", LoginHelper.getInstance().userData.companyGSTNumber)
            jsonObject.addProperty("basicBuyerAddress", LoginHelper.getInstance().userData.companyAddress)
            jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        }
        jsonObject.addProperty("partygstIn", partyNameGST)
        jsonObject.add("StockItemEntries", JsonArray())

        val jsonArray = JsonArray()

        // Signs are flipped per line. For a Purchase Order, Credit lines are negated; for any
        // other type, Debit lines are negated. Example: a Debit line "100" on a Sales Order
        // becomes "-100.0" (String to Double, negated, back to String), while a Credit line "100"
        // stays "100".
        for (i in 0 until ledgerOrderMoreModels.size) {

            val jsonObjectItem = JsonObject()

            var amount = ledgerOrderMoreModels[i].amount

            // Empty amounts pass through unchanged, although checkValidation has already blocked
            // them before this runs.
            if (amount.isNotEmpty()) {
                if (voucherType == "Purchase Order") {
                    if (ledgerOrderMoreModels[i].debitCredit == "Credit") {
                        amount = ((-amount.toDouble()).toString())
                    }
                } else {
                    if (ledgerOrderMoreModels[i].debitCredit == "Debit") {
                        amount = ((-amount.toDouble()).toString())
                    }
                }
            }

            jsonObjectItem.addProperty("ledgerGuid", ledgerOrderMoreModels[i].guid)
            jsonObjectItem.addProperty("ledgerName", ledgerOrderMoreModels[i].name)
            jsonObjectItem.addProperty("amount", amount)
            jsonObjectItem.addProperty("ledgerGroup", ledgerOrderMoreModels[i].ledgerGroup)
            jsonObjectItem.addProperty("ledgerGroupParent", ledgerOrderMoreModels[i].ledgerGroupParent)
            jsonObjectItem.addProperty("isMoreLedgerField", "1")
            jsonObjectItem.add("bankAllocationDetails", JsonArray())
            jsonObjectItem.add("billAllocationdetails", JsonArray())

            jsonArray.add(jsonObjectItem)

        }

        // Closing entry for the party ledger. It uses totalAmount as last computed by
        // loadTotalAmount, which is not recomputed here. Example: with one Debit line of 100,
        // totalAmount is -100.0; a Sales Order sends 100.0 for the party, and any other type sends
        // -100.0.
        val jsonObjectLast = JsonObject()
        jsonObjectLast.addProperty("ledgerGuid", partyId)
        jsonObjectLast.addProperty("ledgerName", partyName)
        jsonObjectLast.addProperty("amount", if (voucherType == "Sales Order") -(totalAmount) else totalAmount)
        jsonObjectLast.addProperty("ledgerGroup", partyNameGroupParent)
        jsonObjectLast.addProperty("ledgerGroupParent", partyNameGroup)
        jsonObjectLast.addProperty("isMoreLedgerField", "0")
        jsonObjectLast.add("bankAllocationDetails", JsonArray())
        jsonObjectLast.add("billAllocationdetails", JsonArray())

        jsonArray.add(jsonObjectLast)

        jsonObject.add("ledgerEntries", jsonArray)

        LogHelper.e(jsonObject.toString())

        // On success, this closes the activity held in CreateOrderActivity.createOrderActivity and
        // then this screen. On failure, it only shows the message and leaves the form filled so it
        // can be sent again.
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                CreateOrderActivity.createOrderActivity.finish()
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // Only these two parent values send a request; with any other value the button press posts
        // nothing.
        if (parent == "Sales Accounts") {
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addSalesOrderVoucherDetails"), jsonObject, apiCallingInterface)
        }

        if (parent == "Purchase Accounts") {
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addPurchaseOrderVoucherDetails"), jsonObject, apiCallingInterface)
        }

    }

    /**
     * Recomputes totalAmount from scratch and shows it. A line whose debitCredit equals "Debit",
     * ignoring case, is subtracted, and any other line is added; both voucher types apply this
     * same rule. Empty and "." amounts are skipped. Example: Debit 100 and Credit 30 give -70.0.
     * It is public so the total can be refreshed from outside this class.
     */
    fun loadTotalAmount() {
        totalAmount = 0.0
        for (i in 0 until ledgerOrderMoreModels.size) {
            if (ledgerOrderMoreModels[i].amount.isNotEmpty()) {
                if (ledgerOrderMoreModels[i].amount == ".") {
                    continue
                }
                if (voucherType == "Purchase Order") {
                    if (ledgerOrderMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        totalAmount -= ledgerOrderMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerOrderMoreModels[i].amount.toDouble()
                    }
                } else {
                    if (ledgerOrderMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        totalAmount -= ledgerOrderMoreModels[i].amount.toDouble()
                    } else {
                        totalAmount += ledgerOrderMoreModels[i].amount.toDouble()
                    }

                }
            }
        }

        tvNetAmountValue.text = Utility.getFormattedAmount(totalAmount)
    }

    /**
     * Looks up the chosen party and stores its address, GSTIN, parent and parent group, which
     * onClickOrder reads later. On failure those fields stay empty.
     */
    private fun callGetLedgerDetails() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getLedgerDetails"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // getJSONObject throws if "data" or "ledgerDetails" is missing from the response.
                val jsonObjectData = JSONObject(response).getJSONObject("data")
                val jsonObjectDetails = jsonObjectData.getJSONObject("ledgerDetails")
                partyNameAddress = JsonHelper.getString(jsonObjectDetails, "address")
                partyNameGST = JsonHelper.getString(jsonObjectDetails, "partyGSTIn")
                partyNameGroupParent = JsonHelper.getString(jsonObjectDetails, "parent")
                partyNameGroup = JsonHelper.getString(jsonObjectDetails, "parentgroup")
            }

            override fun onFailure(errorMessage: String) {

            }

        })

    }

    /**
     * The first tap fetches the group list, and the dialog opens once the response has been
     * parsed. Later taps reuse the cached list without a request.
     */
    private fun onClickLedgerGroup() {
        if (ledgerOrderGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * A new dialog and adapter are built on every call. Picking a group dismisses the dialog,
     * records the group name and clears the ledger cache, so the second list is fetched for this
     * group.
     */
    private fun openDialogLedgerGroup() {
        val alertDialogBuilder = AlertDialog.Builder(this@CreateOrderAccountActivity)
        val titleView = View.inflate(this@CreateOrderAccountActivity, R.layout.dialog_title, null)
        titleView.tvTitle.setText(R.string.str_select_ledger_group)
        alertDialogBuilder.setCustomTitle(titleView)

        val view = View.inflate(this@CreateOrderAccountActivity, R.layout.dialog_list_without_search, null)

        view.recyclerView.layoutManager = LinearLayoutManager(this@CreateOrderAccountActivity)

        ledgerOrderGroupDialogAdapter = LedgerOrderDialogAdapter(this@CreateOrderAccountActivity, ledgerOrderGroupModels, object : OnLedgerOrderItemClickListener {
            override fun onItemClick(model: LedgerOrderModel) {
                dialogLedgerGroup.dismiss()

                ledgerParent = model.ledgerName

                ledgerOrderGroupByParentModels.clear()
                onClickLedgerGroupByParent()

            }
        })

        view.recyclerView.adapter = ledgerOrderGroupDialogAdapter

        alertDialogBuilder.setView(view)
        dialogLedgerGroup = alertDialogBuilder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Sends voucherType under the key "vouchersType". Parsed groups are appended to the cache and
     * then the dialog opens. A parse error is logged and no dialog is shown.
     */
    private fun callLedgerGroup() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/allLedgerGroups"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObjectData = JSONObject(response).getJSONObject("data")

                    val jsonArray = jsonObjectData.getJSONArray("ledgerGroups")

                    for (i in 0 until jsonArray.length()) {
                        val id = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerId")
                        val name = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName")
                        val parentGroup = JsonHelper.getString(jsonArray.getJSONObject(i), "parentgroup")
                        val ledgerOrderModel = LedgerOrderModel(id, name, parentGroup)
                        ledgerOrderGroupModels.add(ledgerOrderModel)
                    }

                    openDialogLedgerGroup()

                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {

            }

        })

    }

    /**
     * Because the only caller clears the list just before this, the list is empty at that point
     * and a fresh fetch runs each time a group is picked.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerOrderGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /**
     * Picking a ledger appends a new line with "Debit" as the default side and an empty amount, so
     * validation fails until an amount is entered. The same ledger can be added more than once.
     */
    private fun openDialogLedgerGroupByParent() {
        val alertDialogBuilder = AlertDialog.Builder(this@CreateOrderAccountActivity)
        val titleView = View.inflate(this@CreateOrderAccountActivity, R.layout.dialog_title, null)
        titleView.tvTitle.setText(R.string.str_select_ledger_group)
        alertDialogBuilder.setCustomTitle(titleView)

        val view = View.inflate(this@CreateOrderAccountActivity, R.layout.dialog_list_without_search, null)

        view.recyclerView.layoutManager = LinearLayoutManager(this@CreateOrderAccountActivity)

        ledgerOrderGroupByParentDialogAdapter = LedgerOrderDialogAdapter(this@CreateOrderAccountActivity, ledgerOrderGroupByParentModels, object : OnLedgerOrderItemClickListener {
            override fun onItemClick(model: LedgerOrderModel) {
                dialogLedgerGroupByParent.dismiss()
                ledgerParent = model.ledgerName
                // Arguments map, in order, to the name, parent, parent group, side, amount and
                // guid of the line; the guid is what goes out as ledgerGuid.
                ledgerOrderMoreModels.add(LedgerOrderMoreModel(model.ledgerName, model.parent, model.parentGroup, "Debit", "", model.id))
                ledgerOrderMoreAdapter.notifyDataSetChanged()
            }
        })

        view.recyclerView.adapter = ledgerOrderGroupByParentDialogAdapter

        alertDialogBuilder.setView(view)
        dialogLedgerGroupByParent = alertDialogBuilder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Depends on ledgerParent having been set by the group dialog before this call.
     */
    private fun callLedgerGroupByParent() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", ledgerParent)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObjectData = JSONObject(response).getJSONObject("data")

                    val jsonArray = jsonObjectData.getJSONArray("ledgerDetails")

                    for (i in 0 until jsonArray.length()) {
                        val guid = JsonHelper.getString(jsonArray.getJSONObject(i), "guid")
                        val name = JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName")
                        val parent = JsonHelper.getString(jsonArray.getJSONObject(i), "parent")
                        val parentGroup = JsonHelper.getString(jsonArray.getJSONObject(i), "parentgroup")
                        // The same "guid" value fills both the first and the last constructor
                        // arguments.
                        val id = JsonHelper.getString(jsonArray.getJSONObject(i), "guid")
                        val ledgerOrderModel = LedgerOrderModel(guid, name, parent, parentGroup, id)
                        ledgerOrderGroupByParentModels.add(ledgerOrderModel)
                    }

                    openDialogLedgerGroupByParent()

                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {

            }

        })
    }

    /**
     * Opens on the stored year, month and day, so after a first choice the picker reopens on that
     * date.
     */
    private fun onClickDate() {
        DatePickerDialog(this, pickerListener, year, month, day).show()
    }

    /**
     * Runs when the user confirms a date in the picker. The lambda's month parameter shadows the
     * field, which is why the field is written through this.month.
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, month, selectedDay ->

        calenderDate.set(Calendar.YEAR, selectedYear)
        calenderDate.set(Calendar.MONTH, month)
        calenderDate.set(Calendar.DAY_OF_MONTH, selectedDay)

        val startDay = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
        startDay.set(Calendar.YEAR, (startDay.get(Calendar.YEAR)) + 1)

        // Storing the choice here is what lets the next picker open on it.
        year = selectedYear
        this.month = month
        day = selectedDay

        try {
            // Shown as "dd MMM yy", the format onClickOrder parses back. If formatting throws, the
            // error is logged and the field keeps its previous text.
            etDate.setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString())
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * Back presses, both toolbar buttons and a successful order all go through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
