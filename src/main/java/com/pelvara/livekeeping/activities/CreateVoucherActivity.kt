/*
 * Lets a user build a voucher from a party, one chosen ledger, stock items with their taxes and
 * optional extra ledgers, then posts it as one JSON body to the sales or purchase endpoint picked
 * by ApplicationLoader's parent. Stock items live in ApplicationLoader's shared list, and onResume
 * reruns loadTotalAmount to refresh the subtotal, tax and net amounts and the item list. Party
 * details fetched by callGetLedgerDetails set the GST flag passed to the item screen and the
 * addresses sent in the body. Shipping and bill fields make a round trip through
 * AddEWayBillDetailsActivity with request code 5000. Extra ledgers are picked through two chained
 * dialogs, group first and then ledger, each fed by a fetch whose results are kept in fields.
 * Submitting runs checkValidation before onClickOrder, which signs every amount by voucher type.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.AutoCompleteTextViewAdapter
import com.pelvara.livekeeping.adapters.CreateVoucherTaxesDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerVoucherMoreAdapter
import com.pelvara.livekeeping.adapters.VoucherAddItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateVoucherItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxModel
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.models.LedgerVoucherMoreModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

@Suppress(
    "NAME_SHADOWING", "UNCHECKED_CAST", "SameParameterValue", "UNUSED_ANONYMOUS_PARAMETER", "SimplifyBooleanWithConstants",
    "PrivatePropertyName"
)
/**
 * Screen state sits in plain fields, not in the saved-instance bundle, so only the shared item
 * list in ApplicationLoader survives a recreation; the party, ledger, extra ledgers and shipping
 * fields start over from the launch intent.
 */
class CreateVoucherActivity : AppCompatActivity() {

    /**
     * Recreated on each opening of the taxes dialog, so it always wraps the list that the latest
     * loadTotalAmount call built.
     */
    private lateinit var createVoucherTaxesDialogAdapter: CreateVoucherTaxesDialogAdapter
    /**
     * Flattened rows for the taxes dialog, rebuilt by loadTotalAmount: for each item, a row made
     * from the item's name and guid, followed by that item's own tax models.
     */
    private var addVoucherItemNameTaxInfoModels: ArrayList<AddVoucherItemNameTaxModel> = ArrayList()
    /**
     * Set only when a suggestion is picked in actLedgerName and cleared by any edit to that field;
     * every stock item entry in the posted body carries this guid.
     */
    private var ledgerGuid: String = ""
    /**
     * Net amount from the latest loadTotalAmount run: item subtotal plus taxes, then each extra
     * ledger subtracted if Debit and added otherwise. onClickOrder sends it as the party entry's
     * amount.
     */
    private var totalAmount: Double = 0.0
    /**
     * Empty until a suggestion is picked, and checkValidation rejects the voucher while it is
     * empty, so typed text that was never picked from the list cannot be submitted.
     */
    private var ledgerName: String = ""
    /**
     * Holds 0, 1 or 2 as worked out by callGetLedgerDetails and is handed to the add-item screen
     * as the "gstNumber" extra; until the details fetch finishes it keeps its starting value of 0.
     */
    var isGujaratGSTNumber: Int = 0
    /**
     * Both come from the launch intent; partyId is the key callGetLedgerDetails looks up and is
     * also sent as partyGuid, partyLedgerGuid and the party entry's ledgerGuid.
     */
    private var partyId: String = ""
    private var partyName:String = ""
    /**
     * Taken from the "type" extra. "Sales" and "Purchase" are the only values compared anywhere
     * below; any other value follows the non-Sales branch for signs and addresses and the
     * non-Purchase branch for the advanced-settings link.
     */
    private var voucherType: String = ""
    /**
     * Starts on an empty name list and is swapped for a new adapter once callLedgerNames has
     * loaded the names.
     */
    private lateinit var ledgerVoucherAdapter: AutoCompleteTextViewAdapter
    /**
     * Filled by callLedgerNames and searched by name when a suggestion is picked to find its id.
     */
    private var ledgerVoucherModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Replaced by a fresh list on each successful names fetch; the adapter built from it is what
     * the dropdown shows.
     */
    private var ledgerVoucherNames: ArrayList<String> = ArrayList()
    /**
     * Both adapters are rebuilt each time their dialog opens, over the cached lists below.
     */
    private lateinit var ledgerVoucherGroupDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var ledgerVoucherGroupByParentDialogAdapter: LedgerVoucherDialogAdapter
    /**
     * Name of the ledger group picked in the first dialog; callLedgerGroupByParent sends it as
     * "parent". The second dialog's pick also writes it, but nothing reads it again until the next
     * group pick replaces it.
     */
    private var ledgerParent: String = ""
    /**
     * Cached group list: filled once by callLedgerGroup and reused for every later opening, so a
     * second tap goes straight to the dialog with no request.
     */
    private var ledgerVoucherGroupModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Ledgers under the chosen group; cleared on each group pick, so the second dialog always
     * fetches afresh.
     */
    private var ledgerVoucherGroupByParentModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Created only inside the open-dialog methods, and dismissed only from their own item click
     * handlers, which can run only after creation.
     */
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    /**
     * Extra ledgers added through the dialogs. Each starts as Debit with an empty amount, and
     * checkValidation blocks submission until every amount is filled in.
     */
    private var ledgerVoucherMoreModels: ArrayList<LedgerVoucherMoreModel> = ArrayList()
    private lateinit var ledgerVoucherMoreAdapter: LedgerVoucherMoreAdapter
    /**
     * Holds the picked voucher date; onCreate resets it to the current time, and the
     * advanced-settings click formats it as yyyy-MM-dd for the e-way bill screen.
     */
    private var calenderDate = Calendar.getInstance()
    /**
     * Handed to the item adapter so that row actions can reach this activity.
     */
    private val onCreateOrderItemClickListener: OnCreateVoucherItemClickListener = CreateVoucherItemClickListener(this)
    /**
     * Public and lateinit; it exists only after onCreate has run, and onResume depends on that
     * ordering.
     */
    lateinit var voucherAddItemAdapter: VoucherAddItemAdapter
    /**
     * Filled from the ledger details response; the four values flow into the address, GSTIN and
     * party entry group fields of the posted body.
     */
    private var partyNameAddress: String = ""
    private var partyNameGST: String = ""
    private var partyNameGroupParent: String = ""
    private var partyNameGroup: String = ""
    /**
     * These fields are sent to AddEWayBillDetailsActivity so it can show the current values,
     * overwritten by whatever extras it returns, and copied into the body by onClickOrder; each
     * starts empty.
     */
    private var basicOrderDate:String = ""
    private var basicShipDate: String = ""
    private var basicShipDeliveryNote: String = ""
    private var basicShipDocumentNo: String = ""
    private var basicShipedBy: String = ""
    private var basicFinalDestination: String = ""
    private var billOfLadingNo: String = ""
    private var basicShipVesselNo: String = ""
    private var basicDateTimeOfInvoice: String = ""
    private var basicPurchaseOrderNo: String = ""
    private var basicDueDateOfPayment: String = ""
    private var basicOrderRef: String = ""
    private var basicOrderTerms: String = ""
    private var billDate: String = ""
    private var billNumber: String = ""
    private lateinit var dialogTaxes:AlertDialog


    /**
     * Date the picker opens on: today from onCreate, and the last picked date after that.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    /**
     * Copies the picked date into calenderDate and the year/month/day fields, then shows it in
     * etDate. Like Calendar, the month here is zero-based, so March arrives as 2.
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { _, i, i1, i2 ->
        calenderDate.set(Calendar.YEAR, i)
        calenderDate.set(Calendar.MONTH, i1)
        calenderDate.set(Calendar.DAY_OF_MONTH, i2)

        val calendarEnd = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)

        LogHelper.e("calendar" + "End Dates" + calendarEnd.time)

        calendarEnd[Calendar.YEAR] = calendarEnd[Calendar.YEAR] + 1


        // Keeping these in step means that reopening the picker starts on the date just chosen
        // instead of today.
        year = i
        month = i1
        day = i2

        try {
            // onClickOrder parses this text back with the same "dd MMM yy" pattern, so the two
            // patterns must stay identical; for example, 5 March 2024 shows as "05 Mar 24" and is
            // sent as "2024-03-05".
            findViewById<EditText>(R.id.etDate).setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate))

        } catch (ex: Exception) {
            LogHelper.e(ex.message!!)
        }

        LogHelper.e("calendar" + "End Dates" + calendarEnd.time)
        LogHelper.e("calendar" + " Cur" + calenderDate.time)
        LogHelper.e("compny calendar date" + LoginHelper.getInstance().userData.companyStartYear.time)

    }


    /**
     * Static handle to the most recent instance, assigned in onCreate; it keeps pointing at that
     * instance after the activity finishes.
     */
    companion object {
        lateinit var createVoucherActivity: CreateVoucherActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_voucher)

        val context: Context = this

        createVoucherActivity = this

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_create_voucher)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })

        val scSwitch = findViewById<SwitchCompat>(R.id.scRight)

        // The switch is forced on at every start; tapping its row opens the account-voucher screen
        // instead of toggling it here.
        scSwitch.isChecked = true

        // Passes the current party, voucher type, voucher number and the voucher names from
        // ApplicationLoader to CreateVoucherAccountActivity. The values are read at tap time, so
        // edits made before the tap are carried over.
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val accountIntent = Intent(this@CreateVoucherActivity, CreateVoucherAccountActivity::class.java)
                accountIntent.putExtra("ledgerName", partyName)
                accountIntent.putExtra("ledgerId", partyId)
                accountIntent.putExtra("type", voucherType)
                accountIntent.putExtra("voucherNumber", findViewById<EditText>(R.id.etVoucherNumber).text.toString())
                accountIntent.putExtra("vouchersType", ApplicationLoader.getInstance().voucherTypeName)
                accountIntent.putExtra("parentType", ApplicationLoader.getInstance().voucherParent)
                accountIntent.putExtra("parent", ApplicationLoader.getInstance().parent)
                Utility.callActivity(this@CreateVoucherActivity, accountIntent)
            }

        })

        // A voucher number handed in by the caller prefills the field; checkValidation still
        // requires it to be non-empty.
        if (intent.hasExtra("voucherNumber")) {
            findViewById<EditText>(R.id.etVoucherNumber).setText(intent.getStringExtra("voucherNumber"))
        }

        // When a party is passed in, the "ledgerId" extra must be present too, because the !!
        // throws otherwise. partyId has to be set before callGetLedgerDetails runs, since the
        // request sends it.
        if (intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!
            findViewById<EditText>(R.id.etPartyName).setText(partyName)
            callGetLedgerDetails()
        }

        // This must run before the Purchase check just below, which reads voucherType to decide
        // whether the advanced-settings link is shown.
        if (intent.hasExtra("type")) {
            voucherType = intent.getStringExtra("type")!!
        }

        // The e-way bill and shipping screen is offered only for non-Purchase vouchers, so for
        // Purchase every shipping and bill field stays empty in the posted body.
        if (voucherType == "Purchase") {
            findViewById<TextView>(R.id.tvAdvancedSettings).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvAdvancedSettings).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvAdvancedSettings).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@CreateVoucherActivity, AddEWayBillDetailsActivity::class.java)

                    // calenderDate is read at tap time, so a date picked earlier is the one sent.
                    val vDate = DateHelper.getFormattedDate("yyyy-MM-dd", calenderDate)

                    intent.putExtra("voucherDate", vDate)
                    intent.putExtra("basicShippingDate", basicShipDate)
                    intent.putExtra("basicShipDeliveryNote", basicShipDeliveryNote)
                    intent.putExtra("basicShipDocumentNo", basicShipDocumentNo)
                    intent.putExtra("basicShipedBy", basicShipedBy)
                    intent.putExtra("basicFinalDestination", basicFinalDestination)
                    intent.putExtra("billOfLadingNo", billOfLadingNo)
                    intent.putExtra("basicShipVesselNo", basicShipVesselNo)
                    intent.putExtra("basicOrderDate", basicOrderDate)
                    intent.putExtra("basicDateTimeOfInvoice", basicDateTimeOfInvoice)
                    intent.putExtra("basicPurchaseOrderNo", basicPurchaseOrderNo)
                    intent.putExtra("basicDueDateOfPymt", basicDueDateOfPayment)
                    intent.putExtra("basicOrderRef", basicOrderRef)
                    intent.putExtra("basicOrderTerms", basicOrderTerms)
                    intent.putExtra("billDate", billDate)
                    intent.putExtra("billNumber", billNumber)


                    // The request code 5000 must match the check in onActivityResult, or the
                    // returned fields are ignored.
                    Utility.callActivityForResult(this@CreateVoucherActivity, intent, 5000)
                }

            })

        }
        // Resets the voucher date to now. etDate itself is left blank until a date is picked, and
        // onClickOrder then sends both dates as empty strings.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)



        findViewById<EditText>(R.id.etDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickDate()
            }
        })

        findViewById<TextView>(R.id.tvAddItem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // isGujaratGSTNumber is read at tap time; a tap made before the ledger details
                // response arrives passes the starting value of 0.
                Utility.callActivity(this@CreateVoucherActivity, AddVoucherItemActivity::class.java, "gstNumber", isGujaratGSTNumber)
            }
        })

        // Runs once per onCreate; the dropdown offers no suggestions until this response arrives.
        callLedgerNames()

        findViewById<ImageView>(R.id.ivTaxInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickTaxes()
            }

        })

        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickLedgerGroup()
            }

        })

        findViewById<Button>(R.id.btnCreateOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // onClickOrder runs only when every check passes, since checkValidation shows its
                // own message for the first rule that fails.
                if (checkValidation())
                    onClickOrder()
            }
        })

        // The item list lives in ApplicationLoader and outlives this screen. It is cleared on a fresh
        // start so that items from an earlier voucher do not carry over into this one.
        if (savedInstanceState == null) ApplicationLoader.getInstance().voucherAddItemModels.clear()

        // The adapter wraps the shared list itself, so items added on other screens appear after
        // onResume calls notifyDataSetChanged.
        voucherAddItemAdapter =
            VoucherAddItemAdapter(context, ApplicationLoader.getInstance().voucherAddItemModels, onCreateOrderItemClickListener)

        // Nested scrolling is turned off, presumably so the list scrolls along with its parent
        // scroll view instead of on its own.
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = voucherAddItemAdapter

        // Wraps the same list the dialogs append to, so notifyDataSetChanged after an append is
        // enough to show the new row.
        ledgerVoucherMoreAdapter = LedgerVoucherMoreAdapter(context, ledgerVoucherMoreModels)

        findViewById<RecyclerView>(R.id.recyclerViewLedgers).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerViewLedgers).adapter = ledgerVoucherMoreAdapter

        // These placeholders show only until onResume calls loadTotalAmount, which overwrites all
        // three.
        findViewById<TextView>(R.id.tvSubTotalValue).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvTaxesAmount).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvNetAmountValue).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        ledgerVoucherAdapter = AutoCompleteTextViewAdapter(context, ledgerVoucherNames)

        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(ledgerVoucherAdapter)


        // Maps the picked suggestion back to its model by exact name match; the first model whose
        // name matches wins, so duplicate ledger names resolve to the earliest one.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val selectedName = ledgerVoucherAdapter.getSelectedModel(position)

                for (i in 0 until ledgerVoucherModels.size) {

                    if (ledgerVoucherModels[i].ledgerName == selectedName) {
                        ledgerGuid = ledgerVoucherModels[i].id
                        ledgerName = ledgerVoucherModels[i].ledgerName

                        break
                    }
                }
            }

        // Any edit clears the picked ledger, so text typed after a pick has to be confirmed by
        // picking from the list again.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                ledgerGuid = ""
                ledgerName = ""
            }

            override fun afterTextChanged(p0: Editable?) {

            }
        })

        // Only the hint text changes with focus; the selection state is left as it is.
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).hint = "Start Typing " + resources.getString(R.string.str_ledger_name)
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).requestFocus()
                } else {
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).hint = resources.getString(R.string.str_ledger_name)
                }
            }

        }


    }

    /**
     * Shows the rows built by the latest loadTotalAmount run; amounts changed since then are not
     * reflected until that method runs again.
     */
    private fun onClickTaxes() {
        val context: Context = this

        val builder = AlertDialog.Builder(context)

        val alertDialogHeader: View = View.inflate(context, R.layout.dialog_title, null)

        (alertDialogHeader.findViewById<TextView>(R.id.tvTitle)).setText(R.string.str_taxes_information)

        builder.setCustomTitle(alertDialogHeader)

        val alertDialogBody: View = View.inflate(context, R.layout.dialog_list_without_search, null)

        alertDialogBody.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        createVoucherTaxesDialogAdapter = CreateVoucherTaxesDialogAdapter(context, addVoucherItemNameTaxInfoModels)

        alertDialogBody.findViewById<RecyclerView>(R.id.recyclerView).adapter = createVoucherTaxesDialogAdapter

        builder.setView(alertDialogBody)

        dialogTaxes = builder.create()

        dialogTaxes.show()

    }

    /**
     * Looks up the party's address, GSTIN and groups and derives isGujaratGSTNumber from the party
     * and company GST numbers.
     */
    private fun callGetLedgerDetails() {
        val bodyParams = JsonObject()
        bodyParams.addProperty("userId", LoginHelper.getInstance().userData.userId)
        bodyParams.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        bodyParams.addProperty("ledgerId", partyId)
        bodyParams.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getLedgerDetails"), bodyParams, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // The response must contain data.ledgerDetails; this callback has no try block
                // around the parsing.
                val dataObject = (JSONObject(response)).getJSONObject("data")
                val ledgerObject = dataObject.getJSONObject("ledgerDetails")

                partyNameAddress = JsonHelper.getString(ledgerObject, "address")
                partyNameGST = JsonHelper.getString(ledgerObject, "partyGSTIn")
                partyNameGroupParent = JsonHelper.getString(ledgerObject, "parent")
                partyNameGroup = JsonHelper.getString(ledgerObject, "parentgroup")

                // Trimmed so that a blank or padded GSTIN counts as missing in the checks below.
                val gst = partyNameGST.trim().toString()

                LogHelper.e("gst " + gst + " " + LoginHelper.getInstance().userData.companyGSTNumber)

                // Order of cases: company has a GSTIN but the party has none (empty or "-") gives
                // 2; either one missing otherwise gives 0; both present falls through to the
                // prefix comparison.
                if (LoginHelper.getInstance().userData.companyGSTNumber.trim().toString().isNotEmpty()
                    && LoginHelper.getInstance().userData.companyGSTNumber.trim().toString() != "-" && (gst.isEmpty() || gst == "-")
                ) {
                    isGujaratGSTNumber = 2
                } else if (LoginHelper.getInstance().userData.companyGSTNumber.trim().toString()
                        .isEmpty() || LoginHelper.getInstance().userData.companyGSTNumber.trim().toString() == "-" ||
                    gst.isEmpty()
                    || gst == "-"
                ) {
                    isGujaratGSTNumber = 0
                } else {

                    // Compares the first two characters of the party GSTIN with the start of the
                    // company GSTIN. For example, a party starting "24" and a company starting
                    // "24" give 2, while a party starting "27" gives 1.
                    val gstType = gst.substring(0, 2)

                    if (LoginHelper.getInstance().userData.companyGSTNumber.startsWith(gstType))
                        isGujaratGSTNumber = 2
                    else
                        isGujaratGSTNumber = 1
                }

                LogHelper.e("gst calc " + isGujaratGSTNumber)
            }

            // A failed lookup falls back to 2, the same value as a matching prefix.
            override fun onFailure(errorMessage: String) {
                isGujaratGSTNumber = 2
            }
        })

    }

    /**
     * Checks in a fixed order and stops at the first failure: voucher number, party name text, a
     * ledger picked from the dropdown, at least one item in the shared list, then an amount on
     * every extra ledger.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etVoucherNumber).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)

            return false
        } else if (findViewById<EditText>(R.id.etPartyName).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)

            return false
        } else if (ledgerName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_ledger_name)

            return false
        } else if (ApplicationLoader.getInstance().voucherAddItemModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_add_item_to_create_voucher)

            return false
        } else if (ledgerVoucherMoreModels.size != 0) {

            var amount = false

            for (ledgerVoucherModel in ledgerVoucherMoreModels) {
                if (ledgerVoucherModel.amount.isEmpty() || ledgerVoucherModel.amount == ".") {
                    amount = true

                    break
                }
            }

            if (amount) {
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
     * Builds the full voucher body from the fields, the shared item list and the extra ledgers,
     * then posts it. Amount signs depend on voucherType: for Sales, items and taxes are positive
     * and the party amount negative; for other types the signs are reversed.
     */
    private fun onClickOrder() {
        // The voucher number is always included; the creator's name is added only when a first
        // name is set. For example, voucher 12 with a comment gives "Id : 12     Created By :
        // <first> <last>     -----     <comment>".
        var narration = StringBuilder("")

        narration.append("Id : " + findViewById<EditText>(R.id.etVoucherNumber).text.toString() + "     ")

        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narration.append("Created By : " + LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName)
        }

        val bodyParams = JsonObject()

        // An unpicked date leaves etDate blank, which sends both dates as empty strings rather
        // than trying to parse the blank text.
        if (findViewById<EditText>(R.id.etDate).text.toString() == "") {
            bodyParams.addProperty("voucherDate", "")
            bodyParams.addProperty("referenceDate", "")
        } else {
            bodyParams.addProperty(
                "voucherDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).text.toString())
            )
            bodyParams.addProperty(
                "referenceDate",
                DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).text.toString())
            )
        }

        bodyParams.addProperty("userId", LoginHelper.getInstance().userData.userId)
        bodyParams.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // Sends company_id when the user data has one, and otherwise falls back to companyId, so
        // the field is never left empty because of that split.
        bodyParams.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.isEmpty())
                LoginHelper.getInstance().userData.companyId
            else
                LoginHelper.getInstance().userData.company_id
        )
        bodyParams.addProperty("voucherNumber", findViewById<EditText>(R.id.etVoucherNumber).text.toString())
        // These flags and fixed values are the same for every voucher this screen posts.
        bodyParams.addProperty("isAccountingInvoice", false)
        bodyParams.addProperty("partyGuid", partyId)
        bodyParams.addProperty("partyName", findViewById<EditText>(R.id.etPartyName).text.toString())
        bodyParams.addProperty("isTransfer", "0")
        bodyParams.addProperty("partyLedgerGuid", partyId)
        bodyParams.addProperty("partyLedgerName", findViewById<EditText>(R.id.etPartyName).text.toString())
        bodyParams.addProperty("transferComment", "")
        bodyParams.addProperty("voucherType", ApplicationLoader.getInstance().voucherTypeName)
        bodyParams.addProperty(
            "narration",
            narration.toString() + if (findViewById<EditText>(R.id.etNarrationComment).text.toString().isEmpty())
                ""
            else
                "     -----     " + findViewById<EditText>(R.id.etNarrationComment).text.toString()
        )
        bodyParams.addProperty("isInvoice", "Yes")

        bodyParams.addProperty("parentType", ApplicationLoader.getInstance().voucherParent)
        // The voucher number is sent as the reference as well as the voucher number.
        bodyParams.addProperty("reference", findViewById<EditText>(R.id.etVoucherNumber).text.toString())

        // For Sales the consignee GSTIN and both addresses come from the party; for other types
        // the consignee GSTIN and buyer address come from the company, and only the sender address
        // is the party's.
        if (voucherType == "Sales") {
            bodyParams.addProperty("conSigneegstin", partyNameGST)
            bodyParams.addProperty("basicBuyerAddress", partyNameAddress)
            bodyParams.addProperty("basicSenderAddress", partyNameAddress)

        } else {
            bodyParams.addProperty("conSigneegstin", LoginHelper.getInstance().userData.companyGSTNumber)
            bodyParams.addProperty("basicBuyerAddress", LoginHelper.getInstance().userData.companyAddress)
            bodyParams.addProperty("basicSenderAddress", partyNameAddress)
        }

        bodyParams.addProperty("partygstIn", partyNameGST)

        /** Stock Item array **/

        val stockItemArray = JsonArray()

        // One entry per item in the shared list, in list order, each carrying its own tax list.
        for (index in 0 until ApplicationLoader.getInstance().voucherAddItemModels.size) {
            val voucherAddItemModel = ApplicationLoader.getInstance().voucherAddItemModels[index]

            val stockItemParams = JsonObject()

            // Purchase and any other non-Sales type negate the item amount before rounding it to
            // two decimals; for example, 250 goes out as 250.00 for Sales and as -250.00
            // otherwise.
            stockItemParams.addProperty(
                "amount",
                if (voucherType == "Sales")
                    Utility.getTwoDecimalAmount(voucherAddItemModel.amount.toDouble())
                else
                    Utility.getTwoDecimalAmount(-voucherAddItemModel.amount.toDouble())
            )

            // Quantity and unit are joined with a space, for example 5 and "Nos" give "5 Nos";
            // billedQty below uses the same form.
            stockItemParams.addProperty("actualQty", voucherAddItemModel.quantity + " " + voucherAddItemModel.baseUnits)

            // Only an exact match on this marker value gets an ampersand put in front; every other
            // group is sent unchanged. The category below follows the same rule with its own
            // marker.
            stockItemParams.addProperty(
                "stockGroup",
                if (voucherAddItemModel.parent.trim().toString() == "#4; Primary")
                    ("&" + voucherAddItemModel.parent)
                else
                    voucherAddItemModel.parent
            )


            stockItemParams.addProperty(
                "stockCategory",
                if (voucherAddItemModel.category.trim().toString() == "#4; Not Applicable")
                    "&" + voucherAddItemModel.category
                else
                    voucherAddItemModel.category
            )

            stockItemParams.addProperty("discount", voucherAddItemModel.discount)

            stockItemParams.addProperty("vatTaxRate", voucherAddItemModel.rateOfVAT)

            stockItemParams.addProperty("stockItemName", voucherAddItemModel.itemName)

            stockItemParams.addProperty("stockItemGuid", voucherAddItemModel.itemGuid)

            stockItemParams.addProperty("billedQty", voucherAddItemModel.quantity + " " + voucherAddItemModel.baseUnits)
            // Every item entry carries the one ledger picked in the dropdown; items cannot have
            // different ledgers here.
            stockItemParams.addProperty("ledgerName", ledgerName)
            stockItemParams.addProperty("ledgerGuid", ledgerGuid)
            stockItemParams.addProperty("orderNumber", findViewById<EditText>(R.id.etVoucherNumber).text.toString())
            stockItemParams.addProperty("godownName", voucherAddItemModel.godownsName)
            // The rate is sent per base unit, for example 120 and "Nos" give "120/Nos".
            stockItemParams.addProperty("rate", voucherAddItemModel.rate + "/" + voucherAddItemModel.baseUnits)
            stockItemParams.addProperty("qty", voucherAddItemModel.quantity)
            stockItemParams.addProperty("descriptions", voucherAddItemModel.description)

            /** Variable taxes Array **/

            val stockItemTaxesArray = JsonArray()

            // Each item's tax models are sent as they are, with ledgerOrTax mapped to 1 or 0 in
            // isStockItemMoreLedger; signs are not flipped at this level.
            for (taxIndex in 0 until voucherAddItemModel.addVoucherItemNameTaxModels.size) {
                val taxParams = JsonObject()

                taxParams.addProperty("ledgerGuid", voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].guid)
                taxParams.addProperty("name", voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].name)
                taxParams.addProperty("ratePer", voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].gstRate.toDouble())
                taxParams.addProperty("ledgerName", voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].access)
                taxParams.addProperty("isStockItemMoreLedger", if (voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].ledgerOrTax) 1 else 0)
                taxParams.addProperty("amount", voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].amount)

                stockItemTaxesArray.add(taxParams)
            }

            stockItemParams.add("taxes", stockItemTaxesArray)

            stockItemArray.add(stockItemParams)
        }

        bodyParams.add("StockItemEntries", stockItemArray)

        /** LedgerEntries **/

        val ledgerEntries = JsonArray()

        // Three lists kept index-aligned: the first model seen for each tax ledger, the running
        // total of its amounts, and the latest model seen for it.
        val taxLedgers = ArrayList<AddVoucherItemNameTaxModel>()
        val taxAmounts = ArrayList<Double>()
        val taxLatestModels = ArrayList<AddVoucherItemNameTaxModel>()

        for (index in 0 until ApplicationLoader.getInstance().voucherAddItemModels.size) {
            val voucherAddItemModel = ApplicationLoader.getInstance().voucherAddItemModels[index]

            for (modelIndex in 0 until voucherAddItemModel.addVoucherItemNameTaxModels.size) {
                val addVoucherItemNameTaxModel = voucherAddItemModel.addVoucherItemNameTaxModels[modelIndex]

                var isNewItem = true
                var taxLegerIndex:Int? = -1

                // Ledgers are matched on their trimmed, lower-cased access value, so "Tax A" and
                // "tax a " merge. The list holds each key once, so at most one index matches.
                for (taxIndex in 0 until taxLedgers.size) {
                    if (taxLedgers[taxIndex].access.trim().toString().lowercase(Locale.getDefault()) ==
                        addVoucherItemNameTaxModel.access.trim().toString().lowercase(Locale.getDefault())
                    ) {
                        isNewItem = false
                        taxLegerIndex = taxIndex
                    }
                }

                // The first occurrence of a tax ledger becomes the entry. Later occurrences add
                // their amount to its total, and the last occurrence supplies the parentGroup sent.
                if (isNewItem) {
                    taxLedgers.add(addVoucherItemNameTaxModel)
                    taxAmounts.add(addVoucherItemNameTaxModel.amount)
                    taxLatestModels.add(addVoucherItemNameTaxModel)
                } else{
                    if(taxLegerIndex != -1) {
                        taxAmounts[taxLegerIndex!!] += addVoucherItemNameTaxModel.amount
                        taxLatestModels[taxLegerIndex!!] = addVoucherItemNameTaxModel
                    }
                }

            }
        }

        // For example, item one has Tax A 90 and Tax B 90, and item two has Tax A 45: two entries
        // go out, Tax A with 135 and Tax B with 90, negated for non-Sales vouchers.
        for (taxIndex in 0 until taxLedgers.size){

            val taxLedgerParams = JsonObject()

            taxLedgerParams.addProperty("ledgerGuid", taxLedgers[taxIndex].guid)
            taxLedgerParams.addProperty("ledgerName", taxLedgers[taxIndex].access)
            taxLedgerParams.addProperty("amount", if(voucherType == "Sales") taxAmounts[taxIndex] else -taxAmounts[taxIndex])
            // Every merged tax entry is sent under this fixed group name, whatever group the tax
            // model reports.
            taxLedgerParams.addProperty("ledgerGroup", "Duties & Taxes")
            taxLedgerParams.addProperty("ledgerGroupParent", taxLatestModels[taxIndex].parentGroup)
            taxLedgerParams.addProperty("isMoreLedgerField", "0")
            taxLedgerParams.add("bankAllocationDetails", JsonArray())
            taxLedgerParams.add("billAllocationdetails", JsonArray())

            ledgerEntries.add(taxLedgerParams)

        }

        // Extra ledgers follow the tax entries and are flagged with isMoreLedgerField "1", which
        // keeps them apart from the tax and party entries flagged "0".
        for (index in 0 until ledgerVoucherMoreModels.size) {

            val moreLedgersParams = JsonObject()

            // The amount stays a string. For Purchase a Credit amount is negated, and for other
            // types a Debit amount is negated; for example, a Sales Debit of "50" is sent as
            // "-50.0".
            var amount = ledgerVoucherMoreModels[index].amount

            if (amount.isNotEmpty()) {
                if (voucherType == "Purchase") {
                    if (ledgerVoucherMoreModels[index].debitCredit.lowercase(Locale.getDefault()) == "Credit".lowercase(Locale.getDefault()))
                        amount = (-amount.toDouble()).toString()
                } else {
                    if (ledgerVoucherMoreModels[index].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault()))
                        amount = (-amount.toDouble()).toString()
                }

            }

            moreLedgersParams.addProperty("ledgerGuid", ledgerVoucherMoreModels[index].guid)
            moreLedgersParams.addProperty("ledgerName", ledgerVoucherMoreModels[index].name)
            moreLedgersParams.addProperty("amount", amount)
            moreLedgersParams.addProperty("ledgerGroup", ledgerVoucherMoreModels[index].ledgerGroup)
            moreLedgersParams.addProperty("ledgerGroupParent", ledgerVoucherMoreModels[index].ledgerGroupParent)
            moreLedgersParams.addProperty("isMoreLedgerField", "1")
            moreLedgersParams.add("bankAllocationDetails", JsonArray())
            moreLedgersParams.add("billAllocationdetails", JsonArray())

            ledgerEntries.add(moreLedgersParams)

        }

        // The party entry is added last and carries the net total from loadTotalAmount with the
        // sign opposite to the item entries.
        val partyParams = JsonObject()

        partyParams.addProperty("ledgerGuid", partyId)
        partyParams.addProperty("ledgerName", partyName)
        // For example, Sales with items 1000, taxes 180 and a Debit extra ledger of 50 gives a net
        // of 1130. The party is sent -1130, so with the extra ledger at -50.0 the entries add up
        // to zero.
        partyParams.addProperty("amount", if (voucherType == "Sales") -totalAmount else totalAmount)
        // The group field takes the details response's "parent" value and the group-parent field
        // takes its "parentgroup" value.
        partyParams.addProperty("ledgerGroup", partyNameGroupParent)
        partyParams.addProperty("ledgerGroupParent", partyNameGroup)
        partyParams.addProperty("isMoreLedgerField", "0")
        partyParams.add("bankAllocationDetails", JsonArray())
        partyParams.add("billAllocationdetails", JsonArray())

        ledgerEntries.add(partyParams)

        bodyParams.add("ledgerEntries", ledgerEntries)

        // These shipping values are whatever AddEWayBillDetailsActivity last returned, or empty
        // strings if it never returned.
        bodyParams.addProperty("basicShipVesselNo", basicShipVesselNo)
        bodyParams.addProperty("basicOrderRef", basicOrderRef)
        bodyParams.addProperty("basicShipedBy", basicShipedBy)
        bodyParams.addProperty("basicOrderTerms", basicOrderTerms)

        bodyParams.addProperty("basicFinalDestination", basicFinalDestination)
        bodyParams.addProperty("basicDueDateOfPymt", basicDueDateOfPayment)

        // Json Array of e-way bill details
        val eWayBillDetailsArray = JsonArray()
        // Exactly one e-way bill object is sent. Only billDate and billNumber come from the
        // returned fields; every other key goes as an empty string or an empty array.
        val eWayBillParams = JsonObject()

        eWayBillParams.addProperty("consigneeName", "")
        eWayBillParams.addProperty("consigneeGstIn", "")
        eWayBillParams.addProperty("consigneeAddress", "")
        eWayBillParams.addProperty("documentType", "")
        eWayBillParams.addProperty("billStatus", "")
        eWayBillParams.addProperty("billDate", billDate)
        eWayBillParams.addProperty("billNumber", billNumber)
        eWayBillParams.addProperty("consignorAddress", "")
        eWayBillParams.addProperty("consigneeStateName", "")
        eWayBillParams.addProperty("shippedToState", "")
        eWayBillParams.add("transpoertDetails", JsonArray())
        eWayBillParams.addProperty("consignorPincode", "")
        eWayBillParams.addProperty("ignoreGstInValidation", "")
        eWayBillParams.addProperty("consignorGstIn", "")
        eWayBillParams.addProperty("consignorStateName", "")
        eWayBillParams.addProperty("subType", "")
        eWayBillParams.addProperty("consignorName", "")
        eWayBillParams.addProperty("shippedFromState", "")
        eWayBillParams.addProperty("consigneePincode", "")

        // add eWayBill details params to the e-Way bill array
        eWayBillDetailsArray.add(eWayBillParams)
        // add eWayBill details array to the parent object
        bodyParams.add("eWayBillDetails", eWayBillDetailsArray)
        // Json Array of Invoice Orders
        val invoiceOrdersArray = JsonArray()
        // A single invoice order carries the purchase order number and date, even when both are
        // empty.
        val purchaseOrderParams = JsonObject()
        purchaseOrderParams.addProperty("basicPurchaseOrderNo", basicPurchaseOrderNo)
        purchaseOrderParams.addProperty("basicOrderDate", basicOrderDate)

        // add purchase order params to the invoice orders array
        invoiceOrdersArray.add(purchaseOrderParams)
        // add the purchase order array details to the parent object
        bodyParams.add("invoiceOrders", invoiceOrdersArray)

        // Other Params

        bodyParams.addProperty("billOfLadingNo", billOfLadingNo)
        bodyParams.addProperty("basicDateTimeOfInvoice", basicDateTimeOfInvoice)
        bodyParams.addProperty("basicShipDocumentNo", basicShipDocumentNo)

        // add the Invoice DelNotes to the invoice delNotes array details to the parent object
        val delNoteDetailsArray = JsonArray()
        // Exactly one delivery-note object is sent, holding the returned delivery note and
        // shipping date.
        val delNotesParams = JsonObject()
        delNotesParams.addProperty("basicShipDeliveryNote", basicShipDeliveryNote)
        delNotesParams.addProperty("basicShippingDate", basicShipDate)
        delNoteDetailsArray.add(delNotesParams)
        bodyParams.add("invoiceDelNotes", delNoteDetailsArray)


        // Logs the full request body, including user and company ids, before it is posted.
        LogHelper.e(bodyParams.toString())

        // On success the server message is shown and the screen closes; on failure the message is
        // shown and all entered state stays in place for another try.
        val apiCallInterface: ApiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // The endpoint is chosen by ApplicationLoader's parent; a parent other than "Sales
        // Accounts" or "Purchase Accounts" sends no request and gives no feedback.
        if (ApplicationLoader.getInstance().parent == "Sales Accounts") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/addSalesVoucherDetails"),
                bodyParams, apiCallInterface
            )
        }

        if (ApplicationLoader.getInstance().parent == "Purchase Accounts") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/addPurchaseVoucherDetails"),
                bodyParams, apiCallInterface
            )
        }

    }

    /**
     * Runs after onCreate and after returning from any screen, so changes made elsewhere to the
     * shared item list show up in the totals and the list here.
     */
    override fun onResume() {
        super.onResume()

        for (i in 0 until ApplicationLoader.getInstance().voucherAddItemModels.size) {
            LogHelper.e("" + i + " " + ApplicationLoader.getInstance().voucherAddItemModels[i].toString())
        }
        loadTotalAmount()

        // Needed because the adapter's list is changed from outside this screen without the
        // adapter being notified.
        voucherAddItemAdapter.notifyDataSetChanged()

    }

    /**
     * Recomputes the subtotal, tax total and net amount from the shared item list and the extra
     * ledgers, and rebuilds the taxes dialog rows; an item amount that cannot be parsed as a
     * number throws here.
     */
    fun loadTotalAmount() {
        var totalAmount: Double = 0.0

        // A new list object is built on each run, so adapters made before this call still hold the
        // old rows.
        addVoucherItemNameTaxInfoModels = ArrayList()

        for (index in 0 until ApplicationLoader.getInstance().voucherAddItemModels.size) {
            val voucherAddItemModel = ApplicationLoader.getInstance().voucherAddItemModels[index]
            totalAmount += voucherAddItemModel.amount.toDouble()

            // Every item adds one row made from its name and guid before its taxes, so the dialog
            // can group taxes under each item.
            addVoucherItemNameTaxInfoModels.add(
                AddVoucherItemNameTaxModel(
                    voucherAddItemModel.itemName,
                    "",
                    0.0,
                    "",
                    "",
                    "",
                    false,
                    voucherAddItemModel.itemGuid
                )
            )

            for (taxIndex in 0 until voucherAddItemModel.addVoucherItemNameTaxModels.size) {
                // Marks each tax model as selected in place; these are the same objects held in
                // the shared item list.
                voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex].isSelected = true
                addVoucherItemNameTaxInfoModels.add(voucherAddItemModel.addVoucherItemNameTaxModels[taxIndex])
            }

        }

        var taxAmount = 0.0

        // Sums the amount of every row in the list, including the rows that head each item.
        for (index in 0 until addVoucherItemNameTaxInfoModels.size) {
            taxAmount += addVoucherItemNameTaxInfoModels[index].amount
        }

        findViewById<TextView>(R.id.tvSubTotalValue).text = Utility.getFormattedAmount(totalAmount)
        findViewById<TextView>(R.id.tvTaxesAmount).text = Utility.getFormattedAmount(taxAmount)

        // The net amount starts as subtotal plus taxes and is then adjusted by the extra ledgers
        // below.
        this.totalAmount = totalAmount + taxAmount

        for (index in 0 until ledgerVoucherMoreModels.size) {

            // Ledgers whose amount is still empty or a lone "." are left out of the net until a
            // number is entered.
            if (ledgerVoucherMoreModels[index].amount.isNotEmpty() && ledgerVoucherMoreModels[index].amount != ".") {
                // Both branches apply the same rule: a Debit amount lowers the net and any other
                // value raises it. For example, a net of 1180 with a Debit of 50 and a Credit of
                // 20 gives 1150.
                if (voucherType == "Purchase")
                    if (ledgerVoucherMoreModels[index].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault()))
                        this.totalAmount -= ledgerVoucherMoreModels[index].amount.toDouble()
                    else
                        this.totalAmount += ledgerVoucherMoreModels[index].amount.toDouble()
                else
                    if (ledgerVoucherMoreModels[index].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault()))
                        this.totalAmount -= ledgerVoucherMoreModels[index].amount.toDouble()
                    else
                        this.totalAmount += ledgerVoucherMoreModels[index].amount.toDouble()

            }

        }

        findViewById<TextView>(R.id.tvNetAmountValue).text = Utility.getFormattedAmount(this.totalAmount)
    }

    /**
     * Loads the ledgers under ApplicationLoader's parent for the dropdown; any failure is logged
     * or ignored and leaves the suggestions empty.
     */
    private fun callLedgerNames() {
        val bodyParams = JsonObject()
        bodyParams.addProperty("userId", LoginHelper.getInstance().userData.userId)
        bodyParams.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        bodyParams.addProperty("searchTerm", "")
        bodyParams.addProperty("parent", ApplicationLoader.getInstance().parent)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), bodyParams, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {

                try {
                    val dataObject = (JSONObject(response)).getJSONObject("data")
                    val ledgerDetailsArray = dataObject.getJSONArray("ledgerDetails")

                    // The name list is replaced, but ledgerVoucherModels is only appended to, so a
                    // second call would add duplicate models.
                    ledgerVoucherNames = ArrayList()

                    for (i in 0 until ledgerDetailsArray.length()) {
                        ledgerVoucherModels.add(
                            LedgerVoucherModel(
                                JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "guid"),
                                JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "ledgerName"),
                                JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "parent")
                            )
                        )

                        ledgerVoucherNames.add(JsonHelper.getString(ledgerDetailsArray.getJSONObject(i), "ledgerName"))
                    }

                    // A new adapter is needed because the earlier one holds the previous name list
                    // object.
                    ledgerVoucherAdapter = AutoCompleteTextViewAdapter(this@CreateVoucherActivity, ledgerVoucherNames)

                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(ledgerVoucherAdapter)

                } catch (ex: Exception) {
                    LogHelper.e(ex.message)
                }
            }

            override fun onFailure(errorMessage: String) {
            }
        })

    }

    /**
     * Reuses the cached groups after the first successful fetch; an empty response leaves the
     * cache empty, so the next tap fetches again.
     */
    private fun onClickLedgerGroup() {
        if (ledgerVoucherGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Lists the cached groups; picking one records its name in ledgerParent and starts the
     * second-level ledger pick.
     */
    private fun openDialogLedgerGroup() {
        val context: Context = this

        val builder = AlertDialog.Builder(context)

        val alertDialogHeader: View = View.inflate(context, R.layout.dialog_title, null)

        (alertDialogHeader.findViewById<TextView>(R.id.tvTitle)).setText(R.string.str_select_ledger_group)

        builder.setCustomTitle(alertDialogHeader)

        val alertDialogBody: View = View.inflate(context, R.layout.dialog_list_without_search, null)

        alertDialogBody.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        ledgerVoucherGroupDialogAdapter = LedgerVoucherDialogAdapter(context, ledgerVoucherGroupModels, object : OnLedgerVoucherItemClickListener {
            override fun onItemClick(model: LedgerVoucherModel) {

                dialogLedgerGroup.dismiss()
                ledgerParent = model.ledgerName

                // Clearing the cache makes onClickLedgerGroupByParent fetch, so the second dialog
                // lists ledgers of the group just picked and not of an earlier one.
                ledgerVoucherGroupByParentModels.clear()

                onClickLedgerGroupByParent()

            }

        })

        alertDialogBody.findViewById<RecyclerView>(R.id.recyclerView).adapter = ledgerVoucherGroupDialogAdapter

        builder.setView(alertDialogBody)

        dialogLedgerGroup = builder.create()

        dialogLedgerGroup.show()

    }

    /**
     * Fetches the ledger groups for the current voucherType and opens the first dialog only if at
     * least one group came back.
     */
    private fun callLedgerGroup() {

        val bodyParams = JsonObject()

        bodyParams.addProperty("userId", LoginHelper.getInstance().userData.userId)
        bodyParams.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        bodyParams.addProperty("vouchersType", voucherType)
        bodyParams.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/allLedgerGroups"), bodyParams, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {

                try {
                    val dataObject = (JSONObject(response)).getJSONObject("data")
                    val ledgerGroupsArray = dataObject.getJSONArray("ledgerGroups")

                    for (i in 0 until ledgerGroupsArray.length()) {
                        ledgerVoucherGroupModels.add(
                            LedgerVoucherModel(
                                JsonHelper.getString(ledgerGroupsArray.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(ledgerGroupsArray.getJSONObject(i), "ledgerName"),
                                JsonHelper.getString(ledgerGroupsArray.getJSONObject(i), "parentgroup")
                            )
                        )
                    }

                    if (ledgerVoucherGroupModels.isNotEmpty())
                        openDialogLedgerGroup()

                } catch (ex: Exception) {
                    LogHelper.e(ex.message)
                }

            }

            override fun onFailure(errorMessage: String) {

            }
        })

    }

    /**
     * Right after a group pick the list is always empty, so this path fetches.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerVoucherGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /**
     * Each pick appends a new extra-ledger row defaulting to Debit with an empty amount; picking
     * the same ledger again adds a second row.
     */
    private fun openDialogLedgerGroupByParent() {
        val context: Context = this

        val builder = AlertDialog.Builder(context)

        val alertDialogHeader: View = View.inflate(context, R.layout.dialog_title, null)

        (alertDialogHeader.findViewById<TextView>(R.id.tvTitle)).setText(R.string.str_select_ledger_group)

        builder.setCustomTitle(alertDialogHeader)

        val alertDialogBody: View = View.inflate(context, R.layout.dialog_list_without_search, null)

        alertDialogBody.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        ledgerVoucherGroupByParentDialogAdapter =
            LedgerVoucherDialogAdapter(context, ledgerVoucherGroupByParentModels, object : OnLedgerVoucherItemClickListener {
                override fun onItemClick(model: LedgerVoucherModel) {

                    dialogLedgerGroupByParent.dismiss()
                    ledgerParent = model.ledgerName

                    ledgerVoucherMoreModels.add(
                        LedgerVoucherMoreModel(
                            model.ledgerName,
                            model.parent,
                            model.parentGroup,
                            "Debit",
                            "",
                            model.guid
                        )
                    )

                    ledgerVoucherMoreAdapter.notifyDataSetChanged()

                }
            })

        alertDialogBody.findViewById<RecyclerView>(R.id.recyclerView).adapter = ledgerVoucherGroupByParentDialogAdapter

        builder.setView(alertDialogBody)

        dialogLedgerGroupByParent = builder.create()

        dialogLedgerGroupByParent.show()

    }

    /**
     * Fetches the ledgers under ledgerParent and opens the second dialog even when none came back,
     * in which case the list is empty.
     */
    private fun callLedgerGroupByParent() {

        val bodyParams = JsonObject()

        bodyParams.addProperty("userId", LoginHelper.getInstance().userData.userId)
        bodyParams.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        bodyParams.addProperty("searchTerm", "")
        bodyParams.addProperty("parent", ledgerParent)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgersListByParent"), bodyParams, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {

                try {
                    val dataObject = (JSONObject(response)).getJSONObject("data")
                    val ledgerGroupsByParentArray = dataObject.getJSONArray("ledgerDetails")

                    for (i in 0 until ledgerGroupsByParentArray.length()) {
                        ledgerVoucherGroupByParentModels.add(
                            LedgerVoucherModel(
                                JsonHelper.getString(ledgerGroupsByParentArray.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(ledgerGroupsByParentArray.getJSONObject(i), "ledgerName"),
                                JsonHelper.getString(ledgerGroupsByParentArray.getJSONObject(i), "parent"),
                                JsonHelper.getString(ledgerGroupsByParentArray.getJSONObject(i), "parentgroup"),
                                JsonHelper.getString(ledgerGroupsByParentArray.getJSONObject(i), "guid")
                            )
                        )
                    }

                    openDialogLedgerGroupByParent()

                } catch (ex: Exception) {
                    LogHelper.e(ex.message)
                }

            }

            override fun onFailure(errorMessage: String) {

            }
        })

    }

    /**
     * Opens on the stored year, month and day; pickerListener handles the chosen date.
     */
    private fun onClickDate() {
        val dialog: DatePickerDialog = DatePickerDialog(this, pickerListener, year, month, day)

        dialog.show()
    }

    /**
     * Only an OK result for request code 5000 is applied. The !! throws if such a result arrives
     * without data, and each field is overwritten only when its extra is present, so missing
     * extras keep their previous values.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5000) {
                data!!

                if (data.hasExtra("basicShippingDate")) {
                    basicShipDate = data.getStringExtra("basicShippingDate")!!
                }

                if (data.hasExtra("basicShipDeliveryNote")) {
                    basicShipDeliveryNote = data.getStringExtra("basicShipDeliveryNote")!!
                }

                if (data.hasExtra("basicShipDocumentNo")) {
                    basicShipDocumentNo = data.getStringExtra("basicShipDocumentNo")!!
                }
                if (data.hasExtra("basicShipedBy")) {
                    basicShipedBy = data.getStringExtra("basicShipedBy")!!
                }

                if (data.hasExtra("basicFinalDestination")) {
                    basicFinalDestination = data.getStringExtra("basicFinalDestination")!!
                }
                if (data.hasExtra("billOfLadingNo")) {
                    billOfLadingNo = data.getStringExtra("billOfLadingNo")!!
                }

                if (data.hasExtra("basicShipVesselNo")) {
                    basicShipVesselNo = data.getStringExtra("basicShipVesselNo")!!
                }

                if (data.hasExtra("basicOrderDate")) {
                    basicOrderDate = data.getStringExtra("basicOrderDate")!!
                }

                if (data.hasExtra("basicDateTimeOfInvoice")) {
                    basicDateTimeOfInvoice = data.getStringExtra("basicDateTimeOfInvoice")!!
                }

                if (data.hasExtra("basicPurchaseOrderNo")) {
                    basicPurchaseOrderNo = data.getStringExtra("basicPurchaseOrderNo")!!
                }

                if (data.hasExtra("basicDueDateOfPymt")) {
                    basicDueDateOfPayment = data.getStringExtra("basicDueDateOfPymt")!!
                }

                if (data.hasExtra("basicOrderRef")) {
                    basicOrderRef = data.getStringExtra("basicOrderRef")!!
                }
                if (data.hasExtra("basicOrderTerms")) {
                    basicOrderTerms = data.getStringExtra("basicOrderTerms")!!
                }

                if (data.hasExtra("billDate")) {
                    billDate = data.getStringExtra("billDate")!!
                }
                if (data.hasExtra("billNumber")) {
                    billNumber = data.getStringExtra("billNumber")!!
                }

                LogHelper.e(
                    "" + basicShipDate + "," + basicShipDeliveryNote + "," + basicShipDocumentNo + "," + basicShipedBy + "," +
                            basicFinalDestination
                            + "," + billOfLadingNo + "," + basicShipVesselNo + "," + basicOrderDate + "," + basicDateTimeOfInvoice + "," +
                            basicPurchaseOrderNo
                            + "," + basicDueDateOfPayment + "," + basicOrderRef + "," + basicOrderTerms + "," + billDate + "," +
                            billNumber
                )

            }
        }
    }

    /**
     * Closes the screen through Utility.killActivity rather than the default back handling; the
     * back arrow and a successful post both end here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
