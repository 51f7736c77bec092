/*
 * Screen for building an accounting-only credit or debit note. The user enters a voucher number,
 * dates and a narration, then adds ledgers through a two-step group-then-ledger picker. The party
 * ledger comes in through the intent, and its address, GSTIN and groups are fetched once and kept
 * in fields. Each picked ledger becomes a row in a list the adapter shares, and loadTotalAmount
 * sums those rows into totalAmount. On submit, checkValidation must pass before onClickOrder
 * builds one JSON body, with signed amounts and a balancing party entry, and posts it to the
 * endpoint chosen by the parent extra.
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
import com.pelvara.livekeeping.adapters.LedgerCreditNoteDebitNoteDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerCreditNoteDebitNoteMoreAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteMoreModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * The intent extras type, vouchersType, parentType and parent are copied into fields once in
 * onCreate and read later by the request builders and the sign rules.
 */
class CreateCreditNoteDebitNoteAccountActivity : AppCompatActivity() {

    private lateinit var dialogLedgerGroup: AlertDialog
    /**
     * Set from the "type" extra. "Credit Note" or any other value picks the sign rule in
     * onClickOrder, and the value is also sent as vouchersType when ledger groups are fetched.
     */
    private var voucherType = ""
    /**
     * From the "vouchersType" extra and sent unchanged as the submit request's voucherType field.
     */
    private var vouchersType = ""
    /**
     * From the "parentType" extra and sent unchanged as parentType in the submit request.
     */
    private var parentType = ""
    private lateinit var ledgerCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    /**
     * Start date for the voucher date picker; each pick replaces it, so reopening the picker shows
     * the last choice.
     */
    private var day = 0
    private var month = 0
    private var year = 0
    private lateinit var ledgerCreditNoteDebitNoteMoreAdapter: LedgerCreditNoteDebitNoteMoreAdapter
    /**
     * Rows shown in recyclerViewLedgers. The adapter holds this same list, so a row appears once
     * it is added here and the adapter is notified. Each row's amount is the string the user
     * typed.
     */
    private var ledgerCreditNoteDebitNoteMoreModels = ArrayList<LedgerCreditNoteDebitNoteMoreModel>()
    /**
     * Party ledger id from the intent. It is sent as partyGuid, partyLedgerGuid and the balancing
     * entry's ledgerGuid, and it is used to fetch the party details.
     */
    private var partyId = ""
    private var partyName = ""
    /**
     * Name of the group picked in the first dialog, sent as parent when that group's ledgers are
     * listed.
     */
    private var ledgerParent = ""
    /**
     * Cache of ledger groups, filled once by callLedgerGroup and reused on later taps.
     */
    private var ledgerCreditNoteDebitNoteGroupModels = ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private lateinit var ledgerCreditNoteDebitNoteGroupByParentDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    /**
     * Ledgers of the chosen group; cleared on every group pick so the list is fetched again for
     * the new group.
     */
    private var ledgerCreditNoteDebitNoteGroupByParentModels =
        ArrayList<LedgerCreditNoteDebitNoteModel>()
    private lateinit var dialogReturnReason: AlertDialog
    private lateinit var returnReasonCreditNoteDebitNoteGroupDialogAdapter: LedgerCreditNoteDebitNoteDialogAdapter
    /**
     * Reason text exactly as the server returned it, sent as gstNatureOfReturn; stays empty when
     * no reason is picked.
     */
    private var reasonReturn = ""
    private var returnReasonCreditNoteDebitNoteGroupModels =
        ArrayList<LedgerCreditNoteDebitNoteModel>()
    /**
     * Party details filled by callGetLedgerDetails; they stay empty strings if that call fails or
     * has not returned before submit.
     */
    private var partyNameGST = ""
    private var partyNameAddress = ""
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    private var transferDay = 0
    private var transferMonth = 0
    private var transferYear = 0
    /**
     * Signed sum of the row amounts as last computed by loadTotalAmount; onClickOrder reads it as
     * it stands for the party entry.
     */
    private var totalAmount = 0.0
    /**
     * From the "parent" extra; "Credit Note" or "Debit Note" chooses the submit endpoint.
     */
    private var parent = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_credit_note_debit_note_account)


        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_create_credit_note)


        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<SwitchCompat>(R.id.scRight).isChecked = false

        if (intent.hasExtra("voucherNumber")) {
            findViewById<EditText>(R.id.etVoucherNumber).setText(
                intent.getStringExtra("voucherNumber")
            )
        }
        // ledgerId must come along with ledgerName, since the !! throws NullPointerException when
        // it is absent. Only when both are present does the screen fetch the party's address,
        // GSTIN and groups.
        if (intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!

            findViewById<EditText>(R.id.etPartyName).setText(partyName)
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

        // Both pickers start at the current date. The date text fields stay empty until a pick, so
        // an untouched date is sent as an empty string.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)



        findViewById<EditText>(R.id.etDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickDate()
            }
        })

        calenderTransferDate = Calendar.getInstance()
        // Seeds the transfer picker at the current date, read from calenderDate, which was set to
        // now just above.
        transferYear = calenderDate.get(Calendar.YEAR)
        transferMonth = calenderDate.get(Calendar.MONTH)
        transferDay = calenderDate.get(Calendar.DAY_OF_MONTH)


        findViewById<EditText>(R.id.etTransferDate).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onClickTransferDate()
            }
        })



        // Adding a ledger always starts at the group picker.
        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onClickLedgerGroup()
            }
        })
        findViewById<EditText>(R.id.etSelectReasonForReturnName).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onClickReturnReason()
            }
        })


        // Submit runs only after every validation rule passes.
        findViewById<Button>(R.id.btnCreateNote).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkValidation()) {
                    onClickOrder()
                }
            }
        })

        // The adapter shares ledgerCreditNoteDebitNoteMoreModels with this activity, so rows added
        // by the ledger dialog appear after notifyDataSetChanged.
        ledgerCreditNoteDebitNoteMoreAdapter =
            LedgerCreditNoteDebitNoteMoreAdapter(this@CreateCreditNoteDebitNoteAccountActivity,
                ledgerCreditNoteDebitNoteMoreModels
            )
        findViewById<RecyclerView>(R.id.recyclerViewLedgers).layoutManager =
            LinearLayoutManager(this@CreateCreditNoteDebitNoteAccountActivity)
        findViewById<RecyclerView>(R.id.recyclerViewLedgers).adapter =
            ledgerCreditNoteDebitNoteMoreAdapter


        // Net amount shows zero with the rupee sign until loadTotalAmount reformats it.
        findViewById<TextView>(R.id.tvNetAmountValue).text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))

    }

    /**
     * Blocks submit on an empty voucher number, an empty party name, no added ledgers, or any
     * added row with an empty amount or a lone ".". The first failing rule shows its message and
     * stops.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etVoucherNumber).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        }

        if (findViewById<EditText>(R.id.etPartyName).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            return false
        }

        if (ledgerCreditNoteDebitNoteMoreModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_more_ledgers)
            return false
        } else if (ledgerCreditNoteDebitNoteMoreModels.size != 0) {
            var b = false
            for (i in 0..<ledgerCreditNoteDebitNoteMoreModels.size) {
                if (ledgerCreditNoteDebitNoteMoreModels.get(i).amount.isEmpty() || ledgerCreditNoteDebitNoteMoreModels.get(i).amount == ".") {
                    b = true
                    break;
                }
            }
            if (b) {
                ToastHelper.displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                return false
            }
        }

        return true
    }


    /**
     * Builds the whole voucher request from the form and fields and posts it. It relies on
     * checkValidation having passed, so every row has an amount that parses.
     */
    private fun onClickOrder() {
        val stringBuilder = StringBuilder()
        // The narration prefix is the voucher number followed by five spaces, then the creator's
        // name when a first name exists, for example "Id : 12     Created By : A B".
        stringBuilder.append("Id : " + findViewById<EditText>(R.id.etVoucherNumber).text.toString() + "     ")
        if (LoginHelper.getInstance().userData.firstName.length > 0) {
            stringBuilder.append("Created By : " + LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName)
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("isInvoice", "Yes")
        // The date field shows dd MMM yy, while the request wants yyyy-MM-dd, so the text is
        // converted. The same value serves as both voucherDate and referenceDate, and an untouched
        // field sends both as empty strings.
        if (findViewById<EditText>(R.id.etDate).text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                "voucherDate", DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.etDate).text.toString()
                )
            )
            jsonObject.addProperty(
                "referenceDate", DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.etDate).text.toString()
                )
            )
        }
        jsonObject.addProperty(
            "partyLedgerName",
            findViewById<EditText>(R.id.etPartyName).text.toString()
        )
        jsonObject.addProperty("isAccountingInvoice", true)
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty(
            "reference",
            findViewById<EditText>(R.id.etVoucherNumber).text.toString()
        )
        // The user's comment is added after a dashed separator only when the comment field is not
        // empty.
        jsonObject.addProperty(
            "narration",
            stringBuilder.toString() + if (findViewById<EditText>(R.id.etNarrationComment).text.toString().isEmpty()) "" else "     -----     " + findViewById<EditText>(
                R.id.etNarrationComment
            ).text.toString()
        )
        // The transfer date follows the same rule: it is converted from the field text, or sent
        // empty when no date was picked.
        if (findViewById<EditText>(R.id.etTransferDate).text.toString() == "") {
            jsonObject.addProperty("vatPartyTransferReturnDate", "")
        } else {
            jsonObject.addProperty(
                "vatPartyTransferReturnDate", DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    findViewById<EditText>(R.id.etTransferDate).text.toString()
                )
            )
        }
        jsonObject.addProperty("voucherType", vouchersType)
        jsonObject.addProperty(
            "partyName",
            findViewById<EditText>(R.id.etPartyName).text.toString()
        )
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("partyGuid", partyId)
        jsonObject.addProperty(
            "vatPartyTransferReturnNumber",
            findViewById<EditText>(R.id.etReturnNumber).text.toString()
        )
        jsonObject.addProperty("partyLedgerGuid", partyId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // company_id falls back to companyId when the user data's company_id is empty.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.length == 0) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id
        )
        jsonObject.addProperty(
            "voucherNumber",
            findViewById<EditText>(R.id.etVoucherNumber).text.toString()
        )
        jsonObject.addProperty("gstNatureOfReturn", reasonReturn)
        jsonObject.addProperty("parentType", parentType)
        jsonObject.addProperty("conSigneegstin", partyNameGST)
        jsonObject.addProperty("basicBuyerAddress", partyNameAddress)
        jsonObject.addProperty("basicSenderAddress", partyNameAddress)
        jsonObject.addProperty("partygstIn", partyNameGST)
        // No stock lines are sent; this screen posts ledger entries only.
        jsonObject.add("StockItemEntries", JsonArray())


        val jsonArray = JsonArray()

        // Row amounts go out as typed, except that Credit rows are negated for a Credit Note and
        // Debit rows are negated for any other type. With Debit 100 and Credit 30, a Credit Note
        // sends "100" and "-30.0", and a Debit Note sends "-100.0" and "30".
        for (i in 0..<ledgerCreditNoteDebitNoteMoreModels.size) {
            val jsonObjectItem = JsonObject()
            var amount = ledgerCreditNoteDebitNoteMoreModels.get(i).amount
            if (amount.isNotEmpty()) {
                if (voucherType == "Credit Note") {
                    if (ledgerCreditNoteDebitNoteMoreModels.get(i).debitCredit.lowercase(Locale.getDefault()) == "Credit".lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        amount = (amount.toDouble() * (-1)).toString()
                    }
                } else {
                    if (ledgerCreditNoteDebitNoteMoreModels.get(i).debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        amount = (amount.toDouble() * (-1)).toString()
                    }
                }
            }

            jsonObjectItem.addProperty("ledgerGuid", ledgerCreditNoteDebitNoteMoreModels.get(i).guid)
            jsonObjectItem.addProperty("ledgerName", ledgerCreditNoteDebitNoteMoreModels.get(i).name)
            jsonObjectItem.addProperty("amount", amount)
            jsonObjectItem.addProperty("ledgerGroup", ledgerCreditNoteDebitNoteMoreModels.get(i).ledgerGroup)
            jsonObjectItem.addProperty("ledgerGroupParent", ledgerCreditNoteDebitNoteMoreModels.get(i).ledgerGroupParent)
            jsonObjectItem.addProperty("isMoreLedgerField", "1")
            jsonObjectItem.add("bankAllocationDetails", JsonArray())
            jsonObjectItem.add("billAllocationdetails", JsonArray())
            jsonArray.add(jsonObjectItem)
        }

        // The party's own entry balances the voucher. With Debit 100 and Credit 30,
        // loadTotalAmount gives -70.0; a Credit Note sends -70.0 and a Debit Note sends 70.0, so
        // in both cases the rows and this entry add up to zero. Here ledgerGroup takes the party's
        // parent value and ledgerGroupParent takes its parentgroup value.
        val jsonObjectItemCurrent = JsonObject()
        jsonObjectItemCurrent.addProperty("ledgerGuid", partyId)
        jsonObjectItemCurrent.addProperty("ledgerName", partyName)
        jsonObjectItemCurrent.addProperty(
            "amount",
            if (voucherType == "Debit Note") (totalAmount * (-1)) else totalAmount
        )
        jsonObjectItemCurrent.addProperty("ledgerGroup", partyNameGroupParent)
        jsonObjectItemCurrent.addProperty("ledgerGroupParent", partyNameGroup)
        jsonObjectItemCurrent.addProperty("isMoreLedgerField", "0")
        jsonObjectItemCurrent.add("bankAllocationDetails", JsonArray())
        jsonObjectItemCurrent.add("billAllocationdetails", JsonArray())
        jsonArray.add(jsonObjectItemCurrent)

        jsonObject.add("ledgerEntries", jsonArray)

        // Writes the full request body to the log.
        LogHelper.e(jsonObject.toString())


        val apiCallingInterface = object : ApiCallingInterface {
            // Closes the screen this one was opened from before leaving. That screen's instance
            // must still be reachable through createCreditNoteDebitNoteActivity.
            override fun onSuccess(response: String, message: String) {
                CreateCreditNoteDebitNoteActivity.createCreditNoteDebitNoteActivity.finish()
                ToastHelper.displayInfo(message)
                onBackPressed()
            }


            // On failure only the message is shown and the form stays as it is, so the user can
            // submit again.
            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // The parent extra chooses the endpoint. If it matches neither value, nothing is posted
        // and the screen stays open.
        if (parent == "Credit Note") {
            ApiCallingHelper().callPostApi(
                this@CreateCreditNoteDebitNoteAccountActivity,
                WebLinks.getUrl("BackEntries/addCreditNoteVoucherDetails"), jsonObject,
                apiCallingInterface
            )
        }
        if (parent == "Debit Note") {
            ApiCallingHelper().callPostApi(
                this@CreateCreditNoteDebitNoteAccountActivity,
                WebLinks.getUrl("BackEntries/addDebitNoteVoucherDetails"), jsonObject,
                apiCallingInterface
            )
        }

    }


    /**
     * Recomputes totalAmount from every row, skipping empty and "." amounts, and shows it
     * formatted. Debit rows subtract and all others add, whatever the voucher type, so Debit 100
     * and Credit 30 give -70.0. Nothing in this class calls it, so totalAmount changes only when
     * code outside this class calls it.
     */
    fun loadTotalAmount() {
        totalAmount = 0.0
        for (i in 0..<ledgerCreditNoteDebitNoteMoreModels.size) {
            if (ledgerCreditNoteDebitNoteMoreModels.get(i).amount.length > 0 && ledgerCreditNoteDebitNoteMoreModels.get(
                    i
                ).amount != "."
            ) {
                if (voucherType == "Credit Note") {
                    if (ledgerCreditNoteDebitNoteMoreModels.get(i).debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels.get(i).amount.toDouble()
                    } else {
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels.get(i).amount.toDouble()
                    }
                } else {
                    if (ledgerCreditNoteDebitNoteMoreModels.get(i).debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        totalAmount -= ledgerCreditNoteDebitNoteMoreModels.get(i).amount.toDouble()
                    } else {
                        totalAmount += ledgerCreditNoteDebitNoteMoreModels.get(i).amount.toDouble()
                    }
                }
            }
        }
        findViewById<TextView>(R.id.tvNetAmountValue).text = Utility.getFormattedAmount(totalAmount)
    }


    /**
     * Fetches the party ledger by partyId and stores its address, GSTIN, parent and parentgroup
     * for the submit request. Failures are ignored, which leaves those fields empty.
     */
    private fun callGetLedgerDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")



        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgerDetails"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The response must hold data.ledgerDetails as a single object, or org.json
                    // throws JSONException.
                    val data =
                        JSONObject(response).getJSONObject("data").getJSONObject("ledgerDetails")

                    partyNameAddress = JsonHelper.getString(data, "address")
                    partyNameGST = JsonHelper.getString(data, "partyGSTIn")
                    partyNameGroupParent = JsonHelper.getString(data, "parent")
                    partyNameGroup = JsonHelper.getString(data, "parentgroup")
                }

                override fun onFailure(errorMessage: String) {

                }

            }
        )
    }


    /**
     * The group list is fetched on the first tap and reused afterwards. A failed or empty fetch
     * leaves the cache empty, so the next tap asks the server again.
     */
    private fun onClickLedgerGroup() {
        if (ledgerCreditNoteDebitNoteGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Builds a new dialog over the cached group list each time. Picking a group closes the dialog,
     * stores the group name in ledgerParent and clears the old ledger list, so the next step
     * fetches ledgers for the new group.
     */
    private fun openDialogLedgerGroup() {
        val builder = AlertDialog.Builder(
            this@CreateCreditNoteDebitNoteAccountActivity
        )
        val inflate = View.inflate(this@CreateCreditNoteDebitNoteAccountActivity, R.layout.dialog_title, null)
        inflate.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(inflate)

        val inflate1 = View.inflate(
            this@CreateCreditNoteDebitNoteAccountActivity,
            R.layout.dialog_list_without_search,
            null
        )
        inflate1.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@CreateCreditNoteDebitNoteAccountActivity)
        ledgerCreditNoteDebitNoteGroupDialogAdapter =
            LedgerCreditNoteDebitNoteDialogAdapter(this@CreateCreditNoteDebitNoteAccountActivity,
                ledgerCreditNoteDebitNoteGroupModels,
                object : OnLedgerCreditNoteDebitNoteItemClickListener {
                    override fun onItemClick(ledgerCreditNoteDebitNoteModel: LedgerCreditNoteDebitNoteModel) {
                        dialogLedgerGroup.dismiss()
                        ledgerParent = ledgerCreditNoteDebitNoteModel.ledgerName
                        ledgerCreditNoteDebitNoteGroupByParentModels.clear()

                        // The list was just cleared, so this goes through callLedgerGroupByParent.
                        onClickLedgerGroupByParent()
                    }
                }
            )

        inflate1.findViewById<RecyclerView>(R.id.recyclerView)
            .setAdapter(ledgerCreditNoteDebitNoteGroupDialogAdapter)

        builder.setView(inflate1)
        val setView = builder.create()
        dialogLedgerGroup = setView
        dialogLedgerGroup.show()
    }


    /**
     * Posts userId, companyId and voucherType (as vouchersType), appends each returned group to
     * the cache, then opens the picker. A parse error is logged and no dialog opens.
     */
    private fun callLedgerGroup() {
        val jSONObject = JsonObject()
        jSONObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jSONObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jSONObject.addProperty("vouchersType", voucherType)
        jSONObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/allLedgerGroups"),
            jSONObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonArray = JSONObject(response).getJSONObject("data")
                            .getJSONArray("ledgerGroups")
                        // Each group keeps its ledgerId, ledgerName and parentgroup; the click
                        // handler reads only ledgerName.
                        for (i in 0..<jsonArray.length()) {
                            ledgerCreditNoteDebitNoteGroupModels.add(
                                LedgerCreditNoteDebitNoteModel(
                                    JsonHelper.getString(
                                        jsonArray.getJSONObject(i),
                                        "ledgerId"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i), "ledgerName"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i),
                                        "parentgroup"
                                    )
                                )
                            )
                        }
                        openDialogLedgerGroup()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }
            }
        )
    }

    private fun onClickLedgerGroupByParent() {
        if (ledgerCreditNoteDebitNoteGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /**
     * Opens the ledgers of the chosen group. Each pick closes the dialog and adds one row, so
     * picking the same ledger twice gives two rows.
     */
    private fun openDialogLedgerGroupByParent() {
        val builder = AlertDialog.Builder(
            this@CreateCreditNoteDebitNoteAccountActivity
        )
        val inflate = View.inflate(this@CreateCreditNoteDebitNoteAccountActivity, R.layout.dialog_title, null)
        inflate.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(inflate)

        val inflate1 = View.inflate(
            this@CreateCreditNoteDebitNoteAccountActivity,
            R.layout.dialog_list_without_search,
            null
        )
        inflate1.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@CreateCreditNoteDebitNoteAccountActivity)
        ledgerCreditNoteDebitNoteGroupByParentDialogAdapter =
            LedgerCreditNoteDebitNoteDialogAdapter(this@CreateCreditNoteDebitNoteAccountActivity,
                ledgerCreditNoteDebitNoteGroupByParentModels,
                object : OnLedgerCreditNoteDebitNoteItemClickListener {
                    override fun onItemClick(ledgerCreditNoteDebitNoteModel: LedgerCreditNoteDebitNoteModel) {
                        dialogLedgerGroupByParent.dismiss()
                        // ledgerParent now holds the ledger's name instead of the group's. The
                        // next group pick sets it again before callLedgerGroupByParent reads it.
                        ledgerParent = ledgerCreditNoteDebitNoteModel.ledgerName

                        // A new row starts as Debit with an empty amount. That empty amount keeps
                        // checkValidation failing until the user fills it in.
                        val ledgerCreditNoteDebitNoteMoreModel =
                            LedgerCreditNoteDebitNoteMoreModel(
                                ledgerCreditNoteDebitNoteModel.ledgerName,
                                ledgerCreditNoteDebitNoteModel.parent,
                                ledgerCreditNoteDebitNoteModel.parentGroup,
                                "Debit",
                                "",
                                ledgerCreditNoteDebitNoteModel.guid
                            )

                        ledgerCreditNoteDebitNoteMoreModels.add(
                            ledgerCreditNoteDebitNoteMoreModel
                        )
                        ledgerCreditNoteDebitNoteMoreAdapter.notifyDataSetChanged()
                    }
                }
            )

        inflate1.findViewById<RecyclerView>(R.id.recyclerView)
            .setAdapter(ledgerCreditNoteDebitNoteGroupByParentDialogAdapter)

        builder.setView(inflate1)
        val setView = builder.create()
        dialogLedgerGroupByParent = setView
        dialogLedgerGroupByParent.show()
    }


    /**
     * Lists the ledgers under ledgerParent, caches each one with its id, name, parent, parentgroup
     * and guid, then opens the picker. A parse error is logged and no dialog opens.
     */
    private fun callLedgerGroupByParent() {
        val jSONObject = JsonObject()
        jSONObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jSONObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jSONObject.addProperty("searchTerm", "")
        jSONObject.addProperty("parent", ledgerParent)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jSONObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonArray = JSONObject(response).getJSONObject("data")
                            .getJSONArray("ledgerDetails")
                        for (i in 0..<jsonArray.length()) {
                            ledgerCreditNoteDebitNoteGroupByParentModels.add(
                                LedgerCreditNoteDebitNoteModel(
                                    JsonHelper.getString(
                                        jsonArray.getJSONObject(i),
                                        "ledgerId"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i), "ledgerName"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i),
                                        "parent"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i),
                                        "parentgroup"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i), "guid"
                                    )
                                )
                            )
                        }
                        openDialogLedgerGroupByParent();
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }
            }
        )
    }

    /**
     * Reasons are fetched once and then reused; a failed fetch leaves the list empty, so the next
     * tap retries.
     */
    private fun onClickReturnReason() {
        if (returnReasonCreditNoteDebitNoteGroupModels.isEmpty()) {
            callReturnReasons()
        } else {
            openDialogReturnReasons()
        }
    }

    /**
     * Builds the reason picker over the cached reasons; the chosen reason replaces any earlier
     * one.
     */
    private fun openDialogReturnReasons() {
        val builder = AlertDialog.Builder(
            this@CreateCreditNoteDebitNoteAccountActivity
        )
        val inflate = View.inflate(this@CreateCreditNoteDebitNoteAccountActivity, R.layout.dialog_title, null)
        inflate.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_reason_for_return)
        builder.setCustomTitle(inflate)

        val inflate1 = View.inflate(
            this@CreateCreditNoteDebitNoteAccountActivity,
            R.layout.dialog_list_without_search,
            null
        )
        inflate1.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@CreateCreditNoteDebitNoteAccountActivity)
        returnReasonCreditNoteDebitNoteGroupDialogAdapter =
            LedgerCreditNoteDebitNoteDialogAdapter(this@CreateCreditNoteDebitNoteAccountActivity,
                returnReasonCreditNoteDebitNoteGroupModels,
                object : OnLedgerCreditNoteDebitNoteItemClickListener {
                    override fun onItemClick(ledgerCreditNoteDebitNoteModel: LedgerCreditNoteDebitNoteModel) {
                        dialogReturnReason.dismiss()
                        reasonReturn = ledgerCreditNoteDebitNoteModel.ledgerName
                        // The "#4; " prefix is kept in the request value but hidden in the field
                        findViewById<EditText>(R.id.etSelectReasonForReturnName).setText(
                            ledgerCreditNoteDebitNoteModel.ledgerName.replace("#4; ", "")
                        )
                    }
                }
            )

        inflate1.findViewById<RecyclerView>(R.id.recyclerView)
            .setAdapter(returnReasonCreditNoteDebitNoteGroupDialogAdapter)

        builder.setView(inflate1)
        val setView = builder.create()
        dialogReturnReason = setView
        dialogReturnReason.show()
    }


    /**
     * Posts only companyId. Each reason keeps its _id and its reason text, and a pick stores the
     * text.
     */
    private fun callReturnReasons() {
        val jSONObject = JsonObject()
        jSONObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVoucherReturnReasons"),
            jSONObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonArray = JSONObject(response).getJSONObject("data")
                            .getJSONArray("reasons")
                        for (i in 0..<jsonArray.length()) {
                            returnReasonCreditNoteDebitNoteGroupModels.add(
                                LedgerCreditNoteDebitNoteModel(
                                    JsonHelper.getString(
                                        jsonArray.getJSONObject(i),
                                        "_id"
                                    ), JsonHelper.getString(
                                        jsonArray.getJSONObject(i), "reason"
                                    )
                                )
                            )
                        }
                        openDialogReturnReasons();
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }
            }
        )
    }


    /**
     * Holds the last picked voucher date; onCreate resets it to the current time.
     */
    private var calenderDate: Calendar = Calendar.getInstance()
    private fun onClickDate() {
        DatePickerDialog(this, pickerListener, year, month, day).show()
    }

    /**
     * Writes the pick into calenderDate and the picker start fields, then shows it as dd MMM yy,
     * the pattern onClickOrder parses back.
     */
    private val pickerListener =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->

            calenderDate[Calendar.YEAR] = selectedYear
            calenderDate[Calendar.MONTH] = selectedMonth
            calenderDate[Calendar.DAY_OF_MONTH] = selectedDay

            val financialEndYearDate = FinancialYearHelper.displayFinancialEndDate(
                LoginHelper.getInstance().userData.companyEndYear
            )
            financialEndYearDate[Calendar.YEAR] = financialEndYearDate[Calendar.YEAR] + 1

            year = selectedYear
            month = selectedMonth
            day = selectedDay

            try {
                findViewById<EditText>(R.id.etDate).setText(
                    DateHelper.getFormattedDate(
                        "dd MMM yy", calenderDate
                    ).toString()
                )
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }



    /**
     * Last picked transfer date; its text field supplies vatPartyTransferReturnDate.
     */
    private var calenderTransferDate: Calendar = Calendar.getInstance()
    private var transferDate = ""
    private fun onClickTransferDate() {
        DatePickerDialog(this, pickerTransferListener, transferYear, transferMonth, transferDay).show()
    }

    /**
     * Works like the voucher date listener and also keeps a yyyy-MM-dd copy in transferDate. The
     * request itself is built from the field text.
     */
    private val pickerTransferListener =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->

            calenderTransferDate[Calendar.YEAR] = selectedYear
            calenderTransferDate[Calendar.MONTH] = selectedMonth
            calenderTransferDate[Calendar.DAY_OF_MONTH] = selectedDay


            transferYear = selectedYear
            transferMonth = selectedMonth
            transferDay = selectedDay

            try {
                transferDate = DateHelper.getFormattedDate(
                    "yyyy-MM-dd", calenderTransferDate
                )
                findViewById<EditText>(R.id.etTransferDate).setText(
                    DateHelper.getFormattedDate(
                        "dd MMM yy", calenderTransferDate
                    )
                )

            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }
        }

    /**
     * Every exit, including the header back button and a successful submit, goes through
     * Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@CreateCreditNoteDebitNoteAccountActivity)
    }
}
