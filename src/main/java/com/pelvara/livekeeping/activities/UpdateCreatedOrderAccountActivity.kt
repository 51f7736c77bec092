/*
 * Lets a user view, edit and resubmit an existing order voucher made of free ledger lines plus one
 * party ledger line. On create it reads the voucher id and an optional status from the intent and
 * fetches the voucher details. Those details fill the party fields, the ledger line list and the
 * running total, and on an editable voucher they also trigger the party name fetch for the
 * autocomplete. New lines come from two chained dialogs, ledger group first and then the ledgers
 * under that group, each backed by its own request. Saving validates the form, rebuilds the whole
 * voucher JSON with signed amounts and posts it to a sales or purchase endpoint chosen by
 * voucherReservedName.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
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
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerOrderItemClickListener
import com.pelvara.livekeeping.models.LedgerOrderModel
import com.pelvara.livekeeping.models.LedgerOrderMoreModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_update_created_order_account.*

import org.json.JSONObject

class UpdateCreatedOrderAccountActivity : AppCompatActivity() {

    /**
     * Required intent extra, sent with the details fetch, the update and the PDF request.
     */
    private var voucherId = ""
    /**
     * Read from the voucher details. When it equals "Sales Order", the update goes to the sales
     * endpoint and the party line carries the negated total. Any other value uses the purchase
     * endpoint and the total as is.
     */
    private var voucherReservedName = ""
    /**
     * Stays empty unless the intent carries a status. Any value other than completed, compared
     * ignoring case, keeps the screen editable (see isCanEdited).
     */
    private var status = ""
    /**
     * Ledger lines shown in recyclerViewLedgers. The adapter is built with this list object, and
     * the code here only clears and adds to it, so adapter notifications see every change. The
     * amounts are strings; their sign is applied from debitCredit only when the voucher is saved.
     */
    private var ledgerOrderMoreModels = ArrayList<LedgerOrderMoreModel>()
    private lateinit var ledgerOrderMoreAdapter: LedgerOrderMoreAdapter
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    /**
     * Net of the ledger lines as last computed by loadTotalAmount. onClickOrder reads it unchanged
     * for the party line amount.
     */
    private var totalAmount = 0.0
    /**
     * Any edit of the party text clears the chosen party id and name. Text that is typed but not
     * picked from the suggestions therefore leaves partyName empty, and checkValidation refuses to
     * save. callVoucherDetails detaches this watcher while it writes the loaded name.
     */
    private val autoPartyTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            partyId = ""
            partyName = ""
        }

        override fun afterTextChanged(s: Editable?) {}
    }
    /**
     * Recomputed in callVoucherDetails and callGetLedgerDetails. It becomes true when the company
     * GST number starts with the first two characters of the other GST number, or when the client
     * state equals the company state ignoring case.
     */
    private var isGujaratGSTNumber = true
    /**
     * Comes from the voucher details. It is used as the title in read-only mode, as vouchersType
     * in the ledger group request, as parentType in the saved payload, and for the Purchase Order
     * check in loadTotalAmount.
     */
    private var parentType = ""
    /**
     * Decides how amount signs are read on load and written on save, and which consignee GST and
     * buyer address are sent.
     */
    private var voucherType = ""
    /**
     * Set from the loaded voucher or from a suggestion pick. Cleared by the text watcher or by a
     * failed ledger detail lookup. On save it fills partyGuid and the party ledger line.
     */
    private var partyId = ""
    private var partyName = ""
    /**
     * These party fields are loaded with the voucher and replaced by callGetLedgerDetails when a
     * different party is picked.
     */
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    private var partyNameGST = ""
    private var partyGSTIN = ""
    private var partyNameAddress = ""
    /**
     * Id and name pairs filled by callPartyNames. The suggestion click handler searches them by
     * name.
     */
    private var partyOrderModels = java.util.ArrayList<LedgerOrderModel>()
    private lateinit var partyOrderAdapter: AutoCompleteTextViewAdapter
    private var partyOrderNames = ArrayList<String>()
    /**
     * Group name picked in the first ledger dialog, sent as parent by callLedgerGroupByParent.
     */
    private var ledgerParent = ""
    /**
     * Ledger groups are fetched once and reused on later adds. The by-parent list is cleared on
     * each group pick, so it is fetched again for the new group.
     */
    private var ledgerOrderGroupModels = java.util.ArrayList<LedgerOrderModel>()
    private var ledgerOrderGroupByParentModels = java.util.ArrayList<LedgerOrderModel>()
    private lateinit var ledgerOrderGroupDialogAdapter: LedgerOrderDialogAdapter
    private lateinit var ledgerOrderGroupByParentDialogAdapter: LedgerOrderDialogAdapter
    /**
     * Date picker state. Year, month (zero based, as in Calendar) and day start at today and then
     * follow the last picked date, so the picker reopens on that date.
     */
    private var calenderDate: Calendar = Calendar.getInstance()
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    /**
     * Holds the most recent PDF options dialog.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_order_account)

        tvTitle?.text = resources.getString(R.string.str_update_order)

        // A status extra switches the screen to read-only: the comment, voucher number and party
        // fields are disabled and the update button is hidden. Status has to be read before the
        // adapter below is built, because the adapter mode comes from isCanEdited.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!

            etNarrationComment.isEnabled = false
            etVoucherNumber.isEnabled = false
            actPartyName.isEnabled = false

            btnUpdateOrder.visibility = View.GONE
        }

        llLeft.setOnClickListener { onBackPressed() }

        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener {
            shareReport()
        }

        // The !! throws when the voucherId extra is missing. A voucherNumber extra only prefills
        // the field until the loaded details overwrite it.
        voucherId = intent.getStringExtra("voucherId")!!
        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }

        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        // On a read-only voucher the date, add-ledger and update clicks do nothing.
        etDate.setOnClickListener {
            if(isCanEdited()){
                onClickDate()
            }
        }

        tvAddMoreLedgers.setOnClickListener {
            if(isCanEdited()){
                onClickLedgerGroup()
            }
        }

        btnUpdateOrder.setOnClickListener {
            // checkValidation runs only on editable vouchers, and the save starts only when every
            // check passes.
            if(isCanEdited() && checkValidation()){
                onClickOrder()
            }
        }

        // The last argument is the adapter mode: 1 for an editable voucher, 0 for a completed one.
        ledgerOrderMoreAdapter = LedgerOrderMoreAdapter(this, ledgerOrderMoreModels,if(isCanEdited()) 1 else 0)

        recyclerViewLedgers.isNestedScrollingEnabled = false
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = ledgerOrderMoreAdapter

        // The details callback fills the fields, lines and total. It then requests party names
        // when the voucher is editable, whether the fetch succeeded or failed.
        callVoucherDetails()

        // Shows zero with the rupee sign until loadTotalAmount writes the computed total. The
        // suggestion adapter starts on an empty list; callPartyNames later replaces both the list
        // and the adapter.
        tvNetAmountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        partyOrderAdapter = AutoCompleteTextViewAdapter(this, partyOrderNames)
        actPartyName.setAdapter(partyOrderAdapter)

        // Maps the picked suggestion back to its model by name. With duplicate names, the first
        // model in partyOrderModels wins. Only a match sets the party and fetches its ledger
        // details.
        actPartyName.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem: String? = partyOrderAdapter.getSelectedModel(position)

                for (partyOrderModel in partyOrderModels) {
                    if (partyOrderModel.ledgerName == selectedItem) {
                        partyId = partyOrderModel.id
                        partyName = partyOrderModel.ledgerName
                        callGetLedgerDetails()
                        break
                    }
                }
            }
        }
        actPartyName.addTextChangedListener(autoPartyTextWatcher)
        // Focus changes only swap the hint text.
        actPartyName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                actPartyName.hint =
                    "Start Typing " + resources.getString(R.string.str_party_name)
                actPartyName.requestFocus()
            } else {
                actPartyName.hint = resources.getString(R.string.str_party_name)
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private fun isCanEdited(): Boolean{
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(Locale.getDefault())
    }

    /**
     * Loads the voucher by companyId and voucher_id and copies its header, party and ledger data
     * into the fields. On success this path produces the line list and the total used by the later
     * save.
     */
    private fun callVoucherDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("voucher_id", voucherId)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(responseString: String, message: String) {
                val jsonObjectData = JSONObject(responseString).getJSONObject("data")
                val dataJsonObject = jsonObjectData.getJSONObject("voucherdetails")

                partyId = JsonHelper.getString(dataJsonObject, "partyLedgerGuid")
                partyName = JsonHelper.getString(dataJsonObject, "partyLedgerName")
                // The watcher is removed around setText so that writing the loaded name does not
                // clear the partyId and partyName set just above.
                actPartyName.removeTextChangedListener(autoPartyTextWatcher)
                actPartyName.setText(partyName)
                actPartyName.addTextChangedListener(autoPartyTextWatcher)

                etDate.setText(JsonHelper.getString(dataJsonObject, "voucherDate").toString())

                parentType = JsonHelper.getString(dataJsonObject, "parentType")

                etVoucherNumber.setText(JsonHelper.getString(dataJsonObject, "voucherNumber"))
                voucherType = JsonHelper.getString(dataJsonObject, "voucherType")
                partyNameGroup = JsonHelper.getString(dataJsonObject, "ledgerGroup")
                partyNameGroupParent = JsonHelper.getString(dataJsonObject, "ledgerGroupParent")
                partyNameGST = JsonHelper.getString(dataJsonObject, "conSigneegstin")
                partyNameAddress = JsonHelper.getString(dataJsonObject, "basicSenderAddress")
                partyGSTIN = JsonHelper.getString(dataJsonObject, "partygstIn")

                // In read-only mode the title becomes the voucher's parentType.
                if (intent.hasExtra("status")) {
                    tvTitle?.text = parentType
                }

                // For example, a client GST number starting "XY" sets the flag true when the
                // company GST number also starts "XY".
                val gstNumber = JsonHelper.getString(dataJsonObject, "clientGSTNo")

                // Here an empty or "-" client GST number starts the flag at false. A matching
                // client state below can still turn it true.
                if (gstNumber.isNotEmpty()) {
                    if (gstNumber.trim() == "-") {
                        isGujaratGSTNumber = false
                    } else {
                        val sellerGstStateCode = gstNumber.substring(0, 2)
                        isGujaratGSTNumber =
                                LoginHelper.getInstance().userData.companyGSTNumber.startsWith(sellerGstStateCode)
                    }
                } else {
                    isGujaratGSTNumber = false
                }

                if (!isGujaratGSTNumber) {
                    val customerState = JsonHelper.getString(dataJsonObject, "clientState")

                    if (customerState.lowercase(Locale.getDefault()) == LoginHelper.getInstance().userData.companyState.lowercase(Locale.getDefault())) {
                        isGujaratGSTNumber = true
                    }
                }


                voucherReservedName = JsonHelper.getString(dataJsonObject, "voucherReservedName")

                // Saved narration has the form "Id : 7     Created By : A B     -----     deliver
                // soon". Only the text after the first "-----" is shown, trimmed, which gives
                // "deliver soon" here. Without the separator the field is left unset. With limit
                // 2, a comment that itself contains "-----" survives whole.
                try {
                    val narration = JsonHelper.getString(dataJsonObject, "narration").split("-----", limit = 2)

                    if (narration.size > 1) {
                        etNarrationComment.setText(narration[1].trim())
                    }
                } catch (e: Exception) {
                    etNarrationComment.setText(JsonHelper.getString(dataJsonObject, "narration"))
                    LogHelper.e(e.message)
                }

                // Only entries flagged isMoreLedgerField "1" become editable lines. The party
                // entry, flagged "0" by onClickOrder, is skipped because the save rebuilds it from
                // the party fields.
                val jsonArray = dataJsonObject.getJSONArray("ledgerEntries")

                ledgerOrderMoreModels.clear()

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    if (JsonHelper.getString(jsonObject, "isMoreLedgerField") == "1") {
                        val ledgerOrderMoreModel = LedgerOrderMoreModel(
                            JsonHelper.getString(jsonObject, "ledgerName"),
                            JsonHelper.getString(jsonObject, "ledgerGroup"),
                            JsonHelper.getString(jsonObject, "ledgerGroupParent"),
                            "Debit",
                            Utility.getAbsoluteValue(JsonHelper.getString(jsonObject, "amount")),
                            JsonHelper.getString(jsonObject, "ledgerGuid")
                        )

                        val amount = JsonHelper.getString(jsonObject, "amount").toDouble()
                        if (voucherType.lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())) {
                            if (amount < 0) {
                                ledgerOrderMoreModel.debitCredit = "Credit"
                            } else {
                                ledgerOrderMoreModel.debitCredit = "Debit"
                            }
                        } else {
                            if (amount < 0) {
                                ledgerOrderMoreModel.debitCredit = "Debit"
                            } else {
                                ledgerOrderMoreModel.debitCredit = "Credit"
                            }
                        }

                        ledgerOrderMoreModels.add(ledgerOrderMoreModel)
                        ledgerOrderMoreAdapter.notifyDataSetChanged()
                    }
                }
                // The total is computed only after every line is loaded. Party names are requested
                // only for an editable voucher, and the same applies in the failure handler below.
                loadTotalAmount()

                if(isCanEdited()) {
                    callPartyNames()
                }
            }

            override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
                if(isCanEdited()) {
                    callPartyNames()
                }
            }
        })
    }

    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        }
        if (partyName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            return false
        }
        if (ledgerOrderMoreModels.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_add_more_ledgers)
            return false
        }

        if (ledgerOrderMoreModels.isNotEmpty()) {
            var isEmptyAmount = false

            for (model in ledgerOrderMoreModels) {
                if (model.amount.isEmpty() || model.amount == ".") {
                    isEmptyAmount = true
                    break
                }
            }

            return if (isEmptyAmount) {
                ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                false
            } else {
                true
            }
        }

        return true
    }

    private fun onClickOrder() {
        val narration = StringBuilder()

        narration.append("Id : " + etVoucherNumber.text.toString() + "     ")

        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narration.append(
                "Created By : " + LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName
            )
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("voucher_id", voucherId)

        // An empty date sends empty voucherDate and referenceDate. Otherwise the field text, in
        // the dd MMM yy form the picker writes, is reformatted with the yyyy-MM-dd pattern.
        if (etDate.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                "voucherDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
            )
            jsonObject.addProperty(
                "referenceDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
            )
        }

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // company_id falls back to companyId when the user's company_id is empty.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.isEmpty()
            ) LoginHelper.getInstance().userData.companyId
            else LoginHelper.getInstance().userData.company_id
        )

        jsonObject.addProperty("isAccountingInvoice", true)
        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObject.addProperty("partyGuid", partyId)
        jsonObject.addProperty("partyName", partyName)

        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty(
            "partyLedgerGuid",
            partyId
        )
        jsonObject.addProperty(
            "partyLedgerName",
            partyName
        )
        jsonObject.addProperty(
            "transferComment",
            ""
        )

        jsonObject.addProperty("voucherType", voucherType)
        // The user comment is joined after "     -----     ", the same separator
        // callVoucherDetails splits on, so the comment is shown again on the next load. An empty
        // comment adds nothing after the prefix.
        jsonObject.addProperty(
            "narration",
            narration.toString() + (if (etNarrationComment.text.toString().isEmpty()
            ) "" else "     -----     " + etNarrationComment.text.toString())
        )
        jsonObject.addProperty("isInvoice", "No")
        jsonObject.addProperty("parentType", parentType)
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())

        // Exact match on "Sales Order": the party GST and address go out as consignee and buyer.
        // Otherwise the company GST number and address are sent. In both cases the party address
        // is the sender address.
        if (voucherType == "Sales Order") {
            jsonObject.addProperty("conSigneegstin", partyNameGST)
            jsonObject.addProperty("basicBuyerAddress", partyNameAddress)
            jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        } else {
            jsonObject.addProperty(
                "conSigneegstin",
                LoginHelper.getInstance().userData.companyGSTNumber
            )
            jsonObject.addProperty(
                "basicBuyerAddress",
                LoginHelper.getInstance().userData.companyAddress
            )
            jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        }

        jsonObject.addProperty("partygstIn", partyGSTIN)

        jsonObject.add("StockItemEntries", JsonArray())

        val ledgerAscJsonArray = JsonArray()

        // Reverses the load mapping so that a reload gives the same directions. For Purchase
        // Order, Credit lines are negated; for other types, Debit lines are negated. Example for a
        // sales order: Debit "75" becomes "-75.0" and Credit "200" stays "200". An empty amount is
        // sent as "".
        for (i in ledgerOrderMoreModels.indices) {
            val ledgerAscJsonObject = JsonObject()

            var amount = ledgerOrderMoreModels[i].amount

            if (amount.isNotEmpty()) {
                if (voucherType == "Purchase Order") {
                    if (ledgerOrderMoreModels[i].debitCredit == "Credit") {
                        amount = "" + -amount.toDouble()
                    }
                } else {
                    if (ledgerOrderMoreModels[i].debitCredit == "Debit") {
                        amount = "" + -amount.toDouble()
                    }
                }
            }

            ledgerAscJsonObject.addProperty(
                "ledgerGuid",
                ledgerOrderMoreModels[i].guid
            )
            ledgerAscJsonObject.addProperty(
                "ledgerName",
                ledgerOrderMoreModels[i].name
            )
            ledgerAscJsonObject.addProperty("amount", amount)
            ledgerAscJsonObject.addProperty(
                "ledgerGroup",
                ledgerOrderMoreModels[i].ledgerGroup
            )
            ledgerAscJsonObject.addProperty(
                "ledgerGroupParent",
                ledgerOrderMoreModels[i].ledgerGroupParent
            )
            ledgerAscJsonObject.addProperty("isMoreLedgerField", "1")
            ledgerAscJsonObject.add("bankAllocationDetails", JsonArray())
            ledgerAscJsonObject.add("billAllocationdetails", JsonArray())

            ledgerAscJsonArray.add(ledgerAscJsonObject)
        }

        // The party line is appended after all other lines, with flag "0". Its amount is
        // totalAmount, negated when voucherReservedName is "Sales Order". Example: Credit 200 and
        // Debit 75 give a total of 125, so the party line is -125.0 for a sales order.
        val ledgerAscJsonPartyObject = JsonObject()

        ledgerAscJsonPartyObject.addProperty("ledgerGuid", partyId)
        ledgerAscJsonPartyObject.addProperty("ledgerName", partyName)
        ledgerAscJsonPartyObject.addProperty("amount", if(voucherReservedName=="Sales Order") -totalAmount else totalAmount)
        ledgerAscJsonPartyObject.addProperty("ledgerGroup", partyNameGroup)
        ledgerAscJsonPartyObject.addProperty(
            "ledgerGroupParent",
            partyNameGroupParent
        )
        ledgerAscJsonPartyObject.addProperty("isMoreLedgerField", "0")
        ledgerAscJsonPartyObject.add("bankAllocationDetails", JsonArray())
        ledgerAscJsonPartyObject.add("billAllocationdetails", JsonArray())

        ledgerAscJsonArray.add(ledgerAscJsonPartyObject)

        jsonObject.add("ledgerEntries", ledgerAscJsonArray)

        LogHelper.e(jsonObject.toString())

        // On success the message is shown and the screen closes through onBackPressed. On failure
        // the screen stays open with its data, so the user can try again.
        val iApiCallingInterface: ApiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(responseString: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
            }
        }

        val apiCallingHelper = ApiCallingHelper()
        // The endpoint follows voucherReservedName, while the signs and consignee fields above
        // follow voucherType.
        if (voucherReservedName == "Sales Order") {
            apiCallingHelper.callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateSalesOrderVoucherDetails"),
                jsonObject,
                iApiCallingInterface
            )
        } else {
            apiCallingHelper.callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updatePurchaseOrderVoucherDetails"),
                jsonObject,
                iApiCallingInterface
            )
        }
    }

    /**
     * Runs after a party suggestion is picked and fetches that party's address, GST number and
     * groups. partyNameGST and partyGSTIN both read the same key. A failure clears the party, so
     * checkValidation blocks saving until another pick succeeds.
     */
    private fun callGetLedgerDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Ledgers/getLedgerDetails"), jsonObject, object : ApiCallingInterface {
            @SuppressLint("DefaultLocale")
            override fun onSuccess(responseString: String, message: String) {
                val jsonObject = JSONObject(responseString).getJSONObject("data")
                val ledgerDetails = jsonObject.getJSONObject("ledgerDetails")
                partyNameAddress = JsonHelper.getString(ledgerDetails, "address")
                partyNameGST = JsonHelper.getString(ledgerDetails, "partyGSTIn")
                partyGSTIN = JsonHelper.getString(ledgerDetails, "partyGSTIn")
                partyNameGroupParent = JsonHelper.getString(ledgerDetails, "parentgroup")
                partyNameGroup =
                    JsonHelper.getString(ledgerDetails, "parent")

                // Unlike the load path, an empty or "-" GST number sets the flag true here.
                if (partyNameGST.isNotEmpty()) {
                    if (partyNameGST.trim() == "-") {
                        isGujaratGSTNumber = true
                    } else {
                        val sellerGstStateCode = partyNameGST.substring(0, 2)
                        isGujaratGSTNumber =
                                LoginHelper.getInstance().userData.companyGSTNumber.startsWith(sellerGstStateCode)
                    }
                } else {
                    isGujaratGSTNumber = true
                }

                if (!isGujaratGSTNumber) {
                    val customerState = JsonHelper.getString(
                        ledgerDetails,
                        "clientState"
                    )

                    if (customerState.lowercase(Locale.getDefault()) == LoginHelper.getInstance().userData.companyState.lowercase(Locale.getDefault())) {
                        isGujaratGSTNumber = true
                    }
                }
            }

            override fun onFailure(message: String) {
                partyId = ""
                partyName = ""
                ToastHelper.displayInfo(message)
            }
        })
    }

    /**
     * Fetches all ledgers for the party suggestions. The names list is rebuilt as a new list, but
     * models are appended to partyOrderModels, so after repeated calls the earlier models come
     * first in the name search. A failure leaves the suggestions unchanged.
     */
    private fun callPartyNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(responseString: String, message: String) {
                try {
                    val jsonObject = JSONObject(responseString).getJSONObject("data")
                    val jsonAscArray = jsonObject.getJSONArray("ledgerDetails")
                    partyOrderNames = java.util.ArrayList()

                    for (i in 0 until jsonAscArray.length()) {
                        val partyOrderModel = LedgerOrderModel(
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "ledgerId"),
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "ledgerName")
                        )
                        partyOrderModels.add(partyOrderModel)
                        partyOrderNames.add(
                            JsonHelper.getString(
                                jsonAscArray.getJSONObject(i),
                                "ledgerName"
                            )
                        )
                    }

                    // A new adapter is created because the old one was built with the previous
                    // list object, not the one just filled.
                    partyOrderAdapter = AutoCompleteTextViewAdapter(this@UpdateCreatedOrderAccountActivity, partyOrderNames)
                    actPartyName.setAdapter(partyOrderAdapter)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(message: String) {}
        })
    }

    /**
     * Recomputes the net from scratch. Lines with an empty or "." amount are skipped. Debit
     * (compared ignoring case) subtracts and anything else adds. Example: Credit 200, Debit 75 and
     * one empty line give 125.0, which is then written formatted to tvNetAmountValue.
     */
    fun loadTotalAmount() {
        totalAmount = 0.0
        for (i in ledgerOrderMoreModels.indices) {
            if (ledgerOrderMoreModels[i].amount.isNotEmpty() && ledgerOrderMoreModels[i].amount != ".") {
                if(parentType.lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())){
                    if (ledgerOrderMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        totalAmount =
                            totalAmount.minus(ledgerOrderMoreModels[i].amount.toDouble())
                    } else {
                        totalAmount =
                            totalAmount.plus(ledgerOrderMoreModels[i].amount.toDouble())
                    }
                }else{
                    if (ledgerOrderMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        totalAmount =
                            totalAmount.minus(ledgerOrderMoreModels[i].amount.toDouble())
                    } else {
                        totalAmount =
                            totalAmount.plus(ledgerOrderMoreModels[i].amount.toDouble())
                    }
                }
            }
        }
        tvNetAmountValue.text = Utility.getFormattedAmount(totalAmount)
    }

    /**
     * The first tap fetches the groups; later taps reuse the cached list. If the fetch returns no
     * groups, the next tap fetches again.
     */
    private fun onClickLedgerGroup() {
        if (ledgerOrderGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Builds a new dialog each time. Picking a group closes it, records the group name, clears the
     * by-parent cache and moves on to the ledger step.
     */
    private fun openDialogLedgerGroup() {
        val builder = AlertDialog.Builder(this)
        val dialogTitle = View.inflate(this, R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(dialogTitle)

        val layout = View.inflate(this, R.layout.dialog_list_without_search, null)
        layout.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        ledgerOrderGroupDialogAdapter = LedgerOrderDialogAdapter(this, ledgerOrderGroupModels, object : OnLedgerOrderItemClickListener {
                override fun onItemClick(ledgerOrderModel: LedgerOrderModel) {
                    dialogLedgerGroup.dismiss()
                    ledgerParent = ledgerOrderModel.ledgerName
                    ledgerOrderGroupByParentModels.clear()
                    onClickLedgerGroupByParent()
                }
            })
            layout.findViewById<RecyclerView>(R.id.recyclerView).adapter = ledgerOrderGroupDialogAdapter

        builder.setView(layout)
        dialogLedgerGroup = builder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Appends the returned groups and opens the dialog. A parse error is only logged and no dialog
     * opens; a failure does nothing.
     */
    private fun callLedgerGroup() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", parentType)
        jsonObject.addProperty("searchTerm", "")

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Ledgers/allLedgerGroups"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(responseString: String, message: String) {
                try {
                    val jsonObject = JSONObject(responseString).getJSONObject("data")
                    val jsonAscArray = jsonObject.getJSONArray("ledgerGroups")

                    for (i in 0 until jsonAscArray.length()) {
                        val ledgerOrderModel = LedgerOrderModel(
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "ledgerId"),
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "ledgerName"),
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "parentgroup")
                        )
                        ledgerOrderGroupModels.add(ledgerOrderModel)
                    }

                    openDialogLedgerGroup()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(message: String) {}
        })
    }

    /**
     * The by-parent list is cleared on each group pick, so in practice this fetches once per pick.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerOrderGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    private fun openDialogLedgerGroupByParent() {
        val builder = AlertDialog.Builder(this)
        val dialogTitle = View.inflate(this, R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(dialogTitle)

        val layout = View.inflate(this, R.layout.dialog_list_without_search, null)
        layout.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        // Picking a ledger appends a Debit line with an empty amount. The total is not recomputed
        // here; an empty amount adds nothing, and checkValidation demands an amount before saving.
        ledgerOrderGroupByParentDialogAdapter = LedgerOrderDialogAdapter(this, ledgerOrderGroupByParentModels, object : OnLedgerOrderItemClickListener {
                override fun onItemClick(ledgerOrderModel: LedgerOrderModel) {
                    dialogLedgerGroupByParent.dismiss()
                    // ledgerParent now holds the ledger's name. The next fetch still uses a group
                    // name, because a group pick resets this field first.
                    ledgerParent = ledgerOrderModel.ledgerName
                    ledgerOrderMoreModels.add(
                        LedgerOrderMoreModel(
                            ledgerOrderModel.ledgerName,
                            ledgerOrderModel.parent,
                            ledgerOrderModel.parentGroup,
                            "Debit",
                            "",
                            ledgerOrderModel.id
                        )
                    )
                    ledgerOrderMoreAdapter.notifyDataSetChanged()
                }
            })
        layout.findViewById<RecyclerView>(R.id.recyclerView).adapter = ledgerOrderGroupByParentDialogAdapter

        builder.setView(layout)
        dialogLedgerGroupByParent = builder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Fetches the ledgers under ledgerParent, appends them to the by-parent list and opens the
     * second dialog. A parse error is logged and a failure is ignored.
     */
    private fun callLedgerGroupByParent() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", ledgerParent)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(responseString: String, message: String) {
                try {
                    val jsonObject = JSONObject(responseString).getJSONObject("data")
                    val jsonAscArray = jsonObject.getJSONArray("ledgerDetails")

                    for (i in 0 until jsonAscArray.length()) {
                        val ledgerOrderModel = LedgerOrderModel(
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "guid"),
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "ledgerName"),
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "parent"),
                            JsonHelper.getString(jsonAscArray.getJSONObject(i), "parentgroup")
                        )
                        ledgerOrderGroupByParentModels.add(ledgerOrderModel)
                    }

                    openDialogLedgerGroupByParent()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(message: String) {}
        })
    }

    /**
     * Requests a PDF of this voucher only when the storage permission check passes.
     * onRequestPermissionsResult calls this again when PermissionHelper reports approval.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val jsonObject = JsonObject()
            jsonObject.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            jsonObject.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("voucher_id", voucherId)

            val apiCallingHelper = ApiCallingHelper()
            apiCallingHelper.callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetailsFromSync"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(responseString: String, message: String) {
                        // The response string is passed on as the report location. It is used as a
                        // viewer extra, as a File for FileProvider, and for the print job name.
                        showPdfOptionDialog(responseString)
                    }

                    override fun onFailure(message: String) {
                        ToastHelper.displayInfo(message)
                    }
                }
            )
        }
    }

    /**
     * The choice index must follow the order of R.array.group_of_sharepdf: 0 opens
     * ShowPdfActivity, 1 shares, 2 prints and 3 closes the dialog.
     */
    fun showPdfOptionDialog(reportUrl: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val addtowallet = resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(addtowallet) { di, which ->
            when (which) {
                0 -> {

                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", reportUrl)
                    Utility.callActivity(this, intent)
                }

                1 -> {
                    // Shares the file through the FileProvider authority as application/pdf.
                    // Assigning flags replaces any earlier ones, and the persistable flag is added
                    // only above API 18.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    val pdfUri = FileProvider.getUriForFile(
                        this,
                        resources.getString(R.string.file_provider_authority), File(reportUrl)
                    )
                    shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri)
                    shareIntent.type = "application/pdf"
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    }
                    startActivity(shareIntent)
                }

                2 -> {
                    // The print job name is the text after the last "/", so "/x/report.pdf" gives
                    // "report.pdf". A location without "/" is used whole, because lastIndexOf
                    // returns -1.
                    val fileName = reportUrl.substring(reportUrl.lastIndexOf("/") + 1)

                    val printManager =
                        getSystemService(PRINT_SERVICE) as PrintManager

                    // A print failure is only printed to the stack trace; the dialog has already
                    // handled the choice.
                    try {
                        val printAdapter = MyPdfAdpater(this, reportUrl)

                        printManager.print(
                            fileName,
                            printAdapter, PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                3 -> {
                    di?.dismiss()
                }
            }
        }
        dialog = builder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }

    /**
     * Forwards the permission result to PermissionHelper and retries shareReport when it reports
     * approval.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this)
            .onRequestPermissionsResult(requestCode, permissions, grantResults,
                object : PermissionHelper.OnPermissionHelper {
                    override fun permissionApprove() {
                        shareReport()
                    }
                })
    }

    /**
     * Opens the picker on the last chosen date, or on today before any pick.
     */
    private fun onClickDate() {
        DatePickerDialog(this, pickerListener, year, month, day).show()
    }

    private val pickerListener =
        object : DatePickerDialog.OnDateSetListener {
            // The property is initialized when the activity is constructed, before onCreate can
            // open the picker. The picked values are stored so the picker reopens on them.
            override fun onDateSet(view: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                calenderDate.set(Calendar.YEAR, selectedYear)
                calenderDate.set(Calendar.MONTH, selectedMonth)
                calenderDate.set(Calendar.DAY_OF_MONTH, selectedDay)

                val c = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
                c[Calendar.YEAR] = c[Calendar.YEAR] + 1

                year = selectedYear
                month = selectedMonth
                day = selectedDay

                // Writes the picked date with the dd MMM yy pattern, for example "05 Mar 24",
                // which onClickOrder later reformats. On an error the field keeps its old text.
                try {
                    etDate.setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate))
                } catch (e: java.lang.Exception) {
                    LogHelper.e(e.message!!)
                }
            }
        }

    /**
     * The toolbar back, the system back and a successful save all close the screen through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
