/*
 * Lets a user view and edit an existing sales or purchase voucher, then posts the whole voucher
 * back to the server. onCreate fetches the voucher, wires the item list, the extra-ledger list and
 * the two autocomplete fields, and each screen action calls one server endpoint whose callback
 * fills fields or opens a dialog. The voucher's items live in the shared
 * ApplicationLoader.voucherUpdateItemModels list, which this screen clears on start, hands to the
 * item screen by index, and reads in loadTotalAmount and onClickOrder. loadTotalAmount must run
 * after any change to items or extra ledgers, because onClickOrder sends the party amount from the
 * totalAmount it leaves behind. Sharing fetches a PDF and offers to view, share or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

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
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateVoucherItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxModel
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.models.LedgerVoucherMoreModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_update_created_voucher.*
import kotlinx.android.synthetic.main.dialog_list_without_search.view.*

import org.json.JSONObject

/**
 * All voucher state is kept in mutable fields that server callbacks, pickers and returned results
 * fill in; onClickOrder reads them only at send time, so any string field its callback has not yet
 * filled is sent as an empty string.
 */
class UpdateCreatedVoucherActivity : AppCompatActivity() {

    /**
     * Internal, so other classes in the module can reach it; it is notified after a delete and on
     * every resume so the rows match the shared item list.
     */
    internal lateinit var voucherAddItemAdapter: VoucherAddItemAdapter
    /**
     * Shows ledgerVoucherMoreModels; it is notified after a ledger is picked from the second group
     * dialog.
     */
    internal lateinit var ledgerVoucherMoreAdapter: LedgerVoucherMoreAdapter
    private lateinit var ledgerVoucherGroupByParentDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var createVoucherTaxesDialogAdapter: CreateVoucherTaxesDialogAdapter
    /**
     * Taken from the required "voucherId" intent extra and sent unchanged to the detail fetch, the
     * update call and the PDF request.
     */
    private var voucherId: String = ""
    /**
     * Only the exact value "Sales" takes the sales endpoint and positive item and tax signs; any
     * other value, including the empty default, takes the purchase endpoint and the negated signs.
     */
    internal var voucherReservedName: String = ""
    /**
     * Stays empty when the intent has no "status" extra, and an empty status keeps isCanEdited
     * true.
     */
    private var status: String = ""
    /**
     * Start date for the date picker; onCreate sets these to today and pickerListener overwrites
     * them, so the picker reopens on the last chosen day.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * Holds the PDF options dialog so option 3 of that dialog can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Passed to the item adapter. onUpdateClick opens the item screen with the row position as
     * "itemId", together with the GST flag and status current at the moment of the tap;
     * onDeleteClick asks for confirmation first.
     */
    private val onCreateOrderItemClickListener = object : OnCreateVoucherItemClickListener {
        override fun onUpdateClick(position: Int) {
            Utility.callActivity(
                this@UpdateCreatedVoucherActivity,
                UpdateVoucherItemActivity::class.java,
                "itemId", position,
                "gstNumber", isGujaratGSTNumber,
                "status", status
            )
        }

        override fun onDeleteClick(position: Int) {
            openDeleteDialog(position)
        }
    }

    /**
     * True unless status equals "completed" in any letter case, so an empty status is editable.
     * Each edit action checks it, and both adapters get 1 or 0 from it once, when they are
     * created.
     */
    internal fun isCanEdited(): Boolean {
        return status.lowercase(Locale.getDefault()) != "COMPLETED".lowercase(Locale.getDefault())
    }

    /**
     * The row index is captured from the outer call; the listener's own position argument is
     * ignored. On confirm the row leaves the shared list, the list is redrawn and the totals
     * recomputed; cancelling changes nothing.
     */
    private fun openDeleteDialog(pos: Int) {
        ToastHelper
            .displayDialogOkCancel(
                this, resources.getString(R.string.str_are_you_sure_you_want_to_delete),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        ApplicationLoader.getInstance().voucherUpdateItemModels.removeAt(pos)
                        voucherAddItemAdapter.notifyDataSetChanged()
                        loadTotalAmount()
                    }
                })
    }

    /**
     * Extra ledgers added through the group dialogs. Each new row starts as "Debit" with an empty
     * amount; checkValidation refuses to save while any amount is empty, and loadTotalAmount and
     * onClickOrder apply the debit/credit signs.
     */
    internal var ledgerVoucherMoreModels: ArrayList<LedgerVoucherMoreModel> = ArrayList()

    /**
     * Set by callGetLedgerDetails after a party is picked and 0 until that answer arrives; it is
     * passed to the item screen as the "gstNumber" extra.
     */
    internal var isGujaratGSTNumber: Int = 0

    /**
     * "Purchase" selects the Purchase Accounts parent in callLedgerNames and the credit-negating
     * rule for extra ledgers in onClickOrder; it is also sent as "vouchersType" when groups are
     * fetched.
     */
    internal var parentType: String = ""
    internal var voucherType: String = ""
    private lateinit var partyVoucherAdapter: AutoCompleteTextViewAdapter
    /**
     * Both watchers are built during construction with this activity, before any view exists, and
     * are attached to the two autocomplete fields in onCreate.
     */
    internal val autoTextWatcher = AutoTextWatcher(this)
    internal val autoPartyTextWatcher = AutoPartyTextWatcher(this)
    /**
     * Set only when a party is picked from the list and cleared again if its ledger details fail
     * to load; checkValidation requires partyName, and both values go into the header and the
     * party ledger entry.
     */
    internal var partyId: String = ""
    internal var partyName: String = ""
    /**
     * Filled by callGetLedgerDetails; the group values go into the party ledger entry, and the GST
     * and address values into the header fields of the update.
     */
    internal var partyNameGroup:String = ""
    internal var partyNameGroupParent: String = ""
    internal var partyNameGST: String = ""
    internal var partyGSTIN: String = ""
    internal var partyNameAddress: String = ""
    /**
     * Models are appended on every fetch while the names list is replaced, and selection matches
     * by name, taking the first model found.
     */
    private var partyVoucherModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private var partyVoucherNames: ArrayList<String> = ArrayList()


    /**
     * Rebuilt on each loadTotalAmount as each item's name row followed by its taxes, and shown by
     * onClickTaxes.
     */
    private var addVoucherItemNameTaxInfoModels: ArrayList<AddVoucherItemNameTaxModel> =
        ArrayList()
    /**
     * The sales or purchase account ledger picked in actLedgerName; both values are copied into
     * every stock item entry of the update.
     */
    internal var ledgerGuid: String = ""
    internal var ledgerName: String = ""
    private var ledgerVoucherModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private var ledgerVoucherNames: ArrayList<String> = ArrayList()
    private lateinit var ledgerVoucherAdapter: AutoCompleteTextViewAdapter
    private lateinit var dialogLedgerGroup: AlertDialog
    /**
     * Name of the group chosen in the first group dialog; callLedgerGroupByParent sends it as
     * "parent".
     */
    private var ledgerParent: String = ""
    /**
     * Fetched once and kept, so a non-empty list means the group dialog opens without asking the
     * server again.
     */
    private var ledgerVoucherGroupModels: ArrayList<LedgerVoucherModel> = ArrayList()
    /**
     * Cleared on every group pick, so the ledgers under the newly chosen group are always fetched
     * fresh.
     */
    private var ledgerVoucherGroupByParentModels: ArrayList<LedgerVoucherModel> = ArrayList()
    private lateinit var ledgerVoucherGroupDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    /**
     * Net amount from the last loadTotalAmount run; onClickOrder sends it, signed, as the party
     * ledger amount.
     */
    private var totalAmount: Double = 0.0

    internal var calenderDate = Calendar.getInstance()
    /**
     * The picker's month is zero-based like Calendar.MONTH, so all three values are stored
     * unchanged.
     */
    private val pickerListener: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { view, year1, monthOfYear1, dayOfMonth1 ->
            calenderDate.set(Calendar.YEAR, year1)
            calenderDate.set(Calendar.MONTH, monthOfYear1)
            calenderDate.set(Calendar.DAY_OF_MONTH, dayOfMonth1)

            val endCal = FinancialYearHelper
                .displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
            endCal[Calendar.YEAR] = endCal[Calendar.YEAR] + 1
            // Keeping the picked values makes the next picker open on this date rather than on
            // today.
            year = year1
            month = monthOfYear1
            day = dayOfMonth1

            // The text uses the "dd MMM yy" pattern, which onClickOrder parses back into
            // "yyyy-MM-dd"; a formatting error is only logged and leaves the old text.
            try {
                etDate.setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString()
                )

            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }

        }

    /**
     * Order matters: the read-only state is applied before the adapters are created, and the
     * shared item list is cleared before the adapter is bound to it and before callVoucherDetails
     * is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_voucher)

        var tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        if (tvTitle != null)
            tvTitle.text = resources.getString(R.string.str_update_voucher)

        // The mere presence of the extra disables the fields and hides the add, update and
        // more-ledger controls, whatever its value; the click handlers below gate separately on
        // isCanEdited.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            etNarrationComment.isEnabled = false
            etVoucherNumber.isEnabled = false
            actLedgerName.isEnabled = false
            actPartyName.isEnabled = false
            tvAddItem.visibility = View.INVISIBLE
            btnUpdateOrder.visibility = View.GONE
            tvAddMoreLedgers.visibility = View.GONE
        }

        // The left toolbar button goes back, and the right one becomes a share button that starts
        // shareReport.
        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }


        // The intent must carry "voucherId"; without it the non-null assertion throws here.
        voucherId = intent.getStringExtra("voucherId")!!
        if (intent.hasExtra("voucherNumber"))
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))

        // The calendar is reset to now, so the picker's first default is today.
        calenderDate = Calendar.getInstance()
        year = calenderDate[Calendar.YEAR]
        month = calenderDate[Calendar.MONTH]
        day = calenderDate[Calendar.DAY_OF_MONTH]

        etDate.setOnClickListener {
            if (isCanEdited())
                onClickDate()
        }

        // Opens the item screen with only the GST flag, without the "itemId" and "status" extras
        // that onUpdateClick sends.
        tvAddItem.setOnClickListener {
            if (isCanEdited())
                Utility.callActivity(
                    this@UpdateCreatedVoucherActivity,
                    UpdateVoucherItemActivity::class.java,
                    "gstNumber", isGujaratGSTNumber
                )
        }

        // Not gated by isCanEdited, so the tax breakdown stays viewable on a read-only voucher.
        ivTaxInfo.setOnClickListener { onClickTaxes() }

        tvAddMoreLedgers.setOnClickListener {
            if (isCanEdited())
                onClickLedgerGroup()
        }

        // The update request is built only when the voucher is editable and every check in
        // checkValidation passes.
        btnUpdateOrder.setOnClickListener {
            if (isCanEdited()) {
                if (checkValidation()) {
                    onClickOrder()
                }
            }
        }

        // The list lives in the ApplicationLoader singleton, so clearing it drops rows left behind
        // by an earlier screen before this voucher's rows are loaded.
        ApplicationLoader.getInstance().voucherUpdateItemModels.clear()
        // The last argument is 1 when editable and 0 otherwise; it is fixed here and does not
        // follow later changes to status.
        voucherAddItemAdapter = VoucherAddItemAdapter(
            this,
            ApplicationLoader.getInstance().voucherUpdateItemModels,
            onCreateOrderItemClickListener,
            if (isCanEdited()) 1 else 0
        )
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = voucherAddItemAdapter

        ledgerVoucherMoreAdapter =
            LedgerVoucherMoreAdapter(this, ledgerVoucherMoreModels, if (isCanEdited()) 1 else 0)
        recyclerViewLedgers.isNestedScrollingEnabled = false
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = ledgerVoucherMoreAdapter

        // The detail request runs asynchronously and its response is handled by
        // CallVoucherDetailsCallback; the three zero labels below are set straight away, and
        // onResume recomputes them after onCreate returns.
        callVoucherDetails()
        tvSubTotalValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvTaxesAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvNetAmountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        //apply ledger names here
        ledgerVoucherAdapter = AutoCompleteTextViewAdapter(this, ledgerVoucherNames)
        // The adapter starts over an empty names list; callLedgerNames builds a new adapter once
        // the names arrive.
        actLedgerName.setAdapter(ledgerVoucherAdapter)

        // The chosen text is matched against the models by name and the first match wins; if
        // nothing matches, ledgerGuid and ledgerName keep their previous values.
        actLedgerName.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val selectedModel = ledgerVoucherAdapter.getSelectedModel(position)
            val size = ledgerVoucherModels.size
            for (i in 0 until size) {
                if (ledgerVoucherModels[i].ledgerName == selectedModel) {
                    this.ledgerGuid = this.ledgerVoucherModels[i].id
                    this.ledgerName = this.ledgerVoucherModels[i].ledgerName
                    break
                }
            }
        }

        actLedgerName.addTextChangedListener(autoTextWatcher)

        // While focused the hint reads "Start Typing " followed by the ledger-name string, and it
        // reverts to the plain label on blur.
        actLedgerName.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                actLedgerName.hint =
                    "Start Typing ${resources.getString(R.string.str_ledger_name)}"
                actLedgerName.requestFocus()
            } else {
                actLedgerName.hint = resources.getString(R.string.str_ledger_name)
            }
        }

        //apply party names here
        partyVoucherAdapter = AutoCompleteTextViewAdapter(this, partyVoucherNames)
        // Starts over an empty names list; callPartyNames replaces the adapter when the party
        // names arrive.
        actPartyName.setAdapter(partyVoucherAdapter)

        // Picking a party also requests its ledger details, and until that answer returns the GST,
        // address and group fields keep their earlier values.
        actPartyName.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->

            val selectedModel = partyVoucherAdapter.getSelectedModel(position)
            val size = partyVoucherModels.size
            for (i in 0 until size) {
                if (partyVoucherModels[i].ledgerName == selectedModel) {
                    this.partyId = this.partyVoucherModels[i].id
                    this.partyName = this.partyVoucherModels[i].ledgerName
                    callGetLedgerDetails()
                    break
                }
            }
        }

        actPartyName.addTextChangedListener(autoPartyTextWatcher)

        actPartyName.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                actPartyName.hint =
                    "Start Typing ${resources.getString(R.string.str_party_name)}"
                actPartyName.requestFocus()
            } else {
                actPartyName.hint = resources.getString(R.string.str_party_name)
            }
        }
    }

    /**
     * Posts the company and voucher ids to the full-detail endpoint; the response is passed to
     * CallVoucherDetailsCallback with this activity.
     */
    private fun callVoucherDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("voucher_id", voucherId)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"),
            jsonObject,
            CallVoucherDetailsCallback(this)
        )
    }

    /**
     * Checks run in a fixed order (voucher number, party, ledger, at least one item, amounts on
     * extra ledgers); the first failure shows its message dialog and returns false.
     */
    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        }
        if (partyName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_select_party_name)
            return false
        }
        if (ledgerName.isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_ledger_name)
            return false
        }

        if (ApplicationLoader.getInstance().voucherUpdateItemModels.size == 0) {
            ToastHelper
                .displayDialog(this, R.string.str_please_add_item_to_update_voucher)
            return false
        } else {
            // With no extra ledgers the voucher is valid; otherwise hasAmount turns true at the
            // first row whose amount is empty, and that blocks saving.
            if (ledgerVoucherMoreModels.size != 0) {
                var hasAmount = false
                val size = ledgerVoucherMoreModels.size
                for (i in 0 until size) {
                    if (ledgerVoucherMoreModels[i].amount.isEmpty()) {
                        hasAmount = true
                        break
                    }
                }
                if (hasAmount) {
                    ToastHelper
                        .displayDialog(this, R.string.str_add_amount_in_more_ledgers)
                    return false
                } else {
                    return true
                }
            } else {
                return true
            }
        }
    }

    /**
     * Builds the full update body from the header fields, the shared items with their taxes, the
     * merged tax ledgers, the extra ledgers, the party ledger and the shipping fields, then posts
     * it to the sales or purchase endpoint.
     */
    private fun onClickOrder() {
        // For voucher number "S-12" and a user named First Last the narration starts "Id : S-12
        // Created By : First Last"; the comment, if any, is appended after "     -----     ".
        var narration = StringBuilder()
        narration.append("Id : ${etVoucherNumber.text}     ")
        if (LoginHelper.getInstance().userData.firstName.isNotEmpty())
            narration.append("Created By : ${LoginHelper.getInstance().userData.firstName} ${LoginHelper.getInstance().userData.lastName}")

        val jsonObject = JsonObject()
        jsonObject.addProperty("voucher_id", voucherId)
        // An empty date box sends empty voucher and reference dates; otherwise both get the same
        // "dd MMM yy" text converted to "yyyy-MM-dd".
        if (etDate.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                "voucherDate",
                DateHelper
                    .getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
            )
            jsonObject.addProperty(
                "referenceDate",
                DateHelper
                    .getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
            )
        }

        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // "company_id" falls back to companyId when the user record's company_id is empty.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.isEmpty())
                LoginHelper.getInstance().userData.companyId
            else
                LoginHelper.getInstance().userData.company_id
        )
        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObject.addProperty("isAccountingInvoice", false)
        jsonObject.addProperty("partyGuid", this.partyId)
        jsonObject.addProperty("partyName", this.partyName)
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("partyLedgerGuid", this.partyId)
        jsonObject.addProperty("partyLedgerName", this.partyName)
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty("voucherType", this.voucherType)
        jsonObject.addProperty(
            "narration", "$narration${
                if (etNarrationComment.text.toString().isEmpty())
                    ""
                else
                    "     -----     ${etNarrationComment.text}"
            }"
        )
        jsonObject.addProperty("isInvoice", "Yes")
        jsonObject.addProperty("parentType", this.parentType)
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())
        // A "Sales" voucherType sends the party's GST and address as consignee and as both
        // addresses; any other type sends the company's GST and address as consignee and buyer and
        // the party address as sender.
        if (this.voucherType == "Sales") {
            jsonObject.addProperty("conSigneegstin", this.partyNameGST)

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
        jsonObject.addProperty("partygstIn", this.partyGSTIN)

        val jaItemEntries = JsonArray()

        // One stock entry per row of the shared item list, in list order, and every entry carries
        // the same ledger and voucher number.
        var size = ApplicationLoader.getInstance().voucherUpdateItemModels.size
        for (i in 0 until size) {
            val voucherItemModel = ApplicationLoader.getInstance().voucherUpdateItemModels[i]

            val jsonObjectItemEntries = JsonObject()
            // The item amount is a string that must parse as a double; it is sent positive for
            // Sales and negated otherwise, through getTwoDecimalAmount.
            jsonObjectItemEntries.addProperty(
                "amount", if (voucherReservedName == "Sales")
                    Utility.getTwoDecimalAmount(voucherItemModel.amount.toDouble())
                else
                    Utility.getTwoDecimalAmount(-(voucherItemModel.amount.toDouble()))
            )
            // Quantity and unit are joined with a space, so quantity "5" and unit "Nos" give "5
            // Nos" for both actualQty and billedQty, and a rate of "120" gives "120/Nos".
            jsonObjectItemEntries.addProperty(
                "actualQty",
                "${voucherItemModel.quantity} ${voucherItemModel.baseUnits}"
            )
            // When the trimmed group or category equals the shown literal, the untrimmed value is
            // sent with "&" in front; any other value is sent unchanged.
            jsonObjectItemEntries.addProperty(
                "stockGroup",
                if (voucherItemModel.parent.trim() == "#4; Primary") "&${voucherItemModel.parent}" else voucherItemModel.parent
            )
            jsonObjectItemEntries.addProperty(
                "stockCategory",
                if (voucherItemModel.category.trim() == "#4; Not Applicable") "&${voucherItemModel.category}" else voucherItemModel.category
            )
            jsonObjectItemEntries.addProperty(
                "discount",
                voucherItemModel.discount
            )
            jsonObjectItemEntries.addProperty(
                "vatTaxRate",
                voucherItemModel.rateOfVAT
            )
            jsonObjectItemEntries.addProperty("stockItemName", voucherItemModel.itemName)
            jsonObjectItemEntries.addProperty("stockItemGuid", voucherItemModel.itemGuid)
            jsonObjectItemEntries.addProperty(
                "billedQty",
                "${voucherItemModel.quantity} ${voucherItemModel.baseUnits}"
            )
            jsonObjectItemEntries.addProperty("ledgerName", ledgerName)
            jsonObjectItemEntries.addProperty("ledgerGuid", ledgerGuid)
            jsonObjectItemEntries.addProperty("orderNumber", etVoucherNumber.text.toString())
            jsonObjectItemEntries.addProperty("godownName", voucherItemModel.godownsName)
            jsonObjectItemEntries.addProperty(
                "rate",
                "${voucherItemModel.rate}/${voucherItemModel.baseUnits}"
            )
            jsonObjectItemEntries.addProperty("qty", voucherItemModel.quantity)
            jsonObjectItemEntries.addProperty("descriptions", voucherItemModel.description)

            // Each item's own taxes are copied as they stand, before the merge below runs.
            val taxJA = JsonArray()

            val size1 = voucherItemModel.addVoucherItemNameTaxModels.size
            for (j in 0 until size1) {
                val jsonObjectTaxes = JsonObject()
                jsonObjectTaxes.addProperty(
                    "ledgerGuid",
                    voucherItemModel.addVoucherItemNameTaxModels[j].guid
                )
                jsonObjectTaxes.addProperty(
                    "name",
                    voucherItemModel.addVoucherItemNameTaxModels[j].name
                )
                jsonObjectTaxes.addProperty(
                    "ratePer",
                    voucherItemModel.addVoucherItemNameTaxModels[j].gstRate
                )
                jsonObjectTaxes.addProperty(
                    "ledgerName",
                    voucherItemModel.addVoucherItemNameTaxModels[j].access
                )
                // ledgerOrTax true is sent as 1 and false as 0.
                jsonObjectTaxes.addProperty(
                    "isStockItemMoreLedger",
                    if(voucherItemModel.addVoucherItemNameTaxModels[j].ledgerOrTax) 1 else 0
                )
                jsonObjectTaxes.addProperty(
                    "amount",
                    if (voucherReservedName == "Sales")
                        voucherItemModel.addVoucherItemNameTaxModels[j].amount
                    else
                        voucherItemModel.addVoucherItemNameTaxModels[j].amount
                )

                taxJA.add(jsonObjectTaxes)
            }
            jsonObjectItemEntries.add("taxes", taxJA)

            jaItemEntries.add(jsonObjectItemEntries)
        }
        jsonObject.add("StockItemEntries", jaItemEntries)

        // The tax merge runs after StockItemEntries is built. `list.add(model)` stores the item's
        // own model, but summed amounts are kept in mergedAmounts so item tax amounts stay as they
        // are. The per-item numbers were already copied into the JSON above.
        val jsonArray = JsonArray()
        var list = ArrayList<AddVoucherItemNameTaxModel>()
        val mergedAmounts = ArrayList<Double>()
        val size1 = ApplicationLoader.getInstance().voucherUpdateItemModels.size
        // Example: item A has "CGST" 90 and item B has "cgst " 60; both trim and lowercase to
        // "cgst", so one entry with 150 is sent, and as -150 when voucherReservedName is not
        // "Sales".
        for (i in 0 until size1) {
            val voucherItemModel = ApplicationLoader.getInstance().voucherUpdateItemModels[i]
            val sizei = voucherItemModel.addVoucherItemNameTaxModels.size
            for (k in 0 until sizei) {
                val model = voucherItemModel.addVoucherItemNameTaxModels[k]

                // merge taxes of the same ledger, matched case-insensitively
                var isExist = false
                var position = -1
                val sizemList = list.size
                // Entries enter the list only when their trimmed lowercase name is new, so at most
                // one entry can match here.
                for (j in 0 until sizemList) {
                    if (list[j].access.trim().lowercase(Locale.getDefault()) == model.access.trim().lowercase(Locale.getDefault())) {
                        isExist = true
                        position = j
                    }
                }

                if (isExist) {
                    if (position != -1) {
                        mergedAmounts[position] += model.amount
                        // The stored entry is the first item's own tax model object, so these two
                        // assignments change that model's parent fields to those of the latest
                        // duplicate.
                        list[position].parent = model.parent
                        list[position].parentGroup = model.parentGroup
                    }
                } else {
                    list.add(model)
                    mergedAmounts.add(model.amount)
                }
            }
        }
        val sizemList = list.size
        for (j in 0 until sizemList) {
            val jsonObjectTaxes = JsonObject()
            jsonObjectTaxes.addProperty("ledgerGuid", list[j].guid)
            jsonObjectTaxes.addProperty("ledgerName", list[j].access)
            jsonObjectTaxes.addProperty(
                "amount",
                if (voucherReservedName == "Sales") mergedAmounts[j] else -mergedAmounts[j]
            )
            // Merged tax entries always send the fixed group "Duties & Taxes" and "0" as the
            // more-ledger flag.
            jsonObjectTaxes.addProperty("ledgerGroup", "Duties & Taxes")
            jsonObjectTaxes.addProperty("ledgerGroupParent", list[j].parentGroup)
            jsonObjectTaxes.addProperty(
                "isMoreLedgerField", "0"
            )
            jsonObjectTaxes.add("bankAllocationDetails", JsonArray())
            jsonObjectTaxes.add("billAllocationdetails", JsonArray())
            jsonArray.add(jsonObjectTaxes)
        }

        // Example: with parentType "Purchase" a Credit row of "50" is sent as "-50.0" and a Debit
        // row as "50"; with any other parentType a Debit row is negated instead and a Credit row
        // stays "50".
        val size2 = ledgerVoucherMoreModels.size
        for (i in 0 until size2) {
            val jsonObjectTaxes = JsonObject()
            val amount = ledgerVoucherMoreModels[i].amount

            var enterAmount = ""

            if (amount.isNotEmpty()) {
                if (parentType == "Purchase") {
                    enterAmount = if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Credit".lowercase(Locale.getDefault())) {
                        (-(amount.toDouble())).toString()
                    } else {
                        amount
                    }
                } else {
                    enterAmount = if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        (-(amount.toDouble())).toString()
                    } else {
                        amount
                    }
                }
            }

            jsonObjectTaxes.addProperty("ledgerGuid", ledgerVoucherMoreModels[i].guid)
            jsonObjectTaxes.addProperty("ledgerName", ledgerVoucherMoreModels[i].name)
            jsonObjectTaxes.addProperty(
                "amount",
                enterAmount
            )
            jsonObjectTaxes.addProperty("ledgerGroup", ledgerVoucherMoreModels[i].ledgerGroup)
            jsonObjectTaxes.addProperty(
                "ledgerGroupParent",
                ledgerVoucherMoreModels[i].ledgerGroupParent
            )
            jsonObjectTaxes.addProperty(
                "isMoreLedgerField",
                "1"
            )
            jsonObjectTaxes.add("bankAllocationDetails", JsonArray())
            jsonObjectTaxes.add("billAllocationdetails", JsonArray())
            jsonArray.add(jsonObjectTaxes)
        }

        // The party entry balances the others. For Sales with items of 1000 and taxes of 180 the
        // body carries +1000, +180 and a party amount of -1180, taken from the totalAmount of the
        // last loadTotalAmount run.
        val jsonObjectTaxes = JsonObject()
        jsonObjectTaxes.addProperty("ledgerGuid", this.partyId)
        jsonObjectTaxes.addProperty("ledgerName", this.partyName)
        jsonObjectTaxes.addProperty(
            "amount",
            if (voucherReservedName == "Sales") -totalAmount else totalAmount
        )
        jsonObjectTaxes.addProperty("ledgerGroup", partyNameGroup)
        jsonObjectTaxes.addProperty("ledgerGroupParent", partyNameGroupParent)
        jsonObjectTaxes.addProperty(
            "isMoreLedgerField", "0"
        )
        jsonObjectTaxes.add("bankAllocationDetails", JsonArray())
        jsonObjectTaxes.add("billAllocationdetails", JsonArray())
        jsonArray.add(jsonObjectTaxes)

        jsonObject.add("ledgerEntries", jsonArray)

        // These shipping and order fields come from onActivityResult and stay empty strings until
        // a result carrying them arrives.
        jsonObject.addProperty("basicShipVesselNo", basicShipVesselNo)
        jsonObject.addProperty("basicOrderRef", basicOrderRef)
        jsonObject.addProperty("basicShipedBy", basicShipedBy)
        jsonObject.addProperty("basicOrderTerms", basicOrderTerms)
        jsonObject.addProperty("basicFinalDestination", basicFinalDestination)
        jsonObject.addProperty("basicDueDateOfPymt", basicDueDateOfPayment)


        // Only billDate and billNumber are filled; every other e-way bill field is sent as an
        // empty string or an empty array.
        val eWayBillDetailsJA = JsonArray()
        val eWayBillJO = JsonObject()
        eWayBillJO.addProperty("consigneeName", "")
        eWayBillJO.addProperty("consigneeGstIn", "")
        eWayBillJO.addProperty("consigneeAddress", "")
        eWayBillJO.addProperty("documentType", "")
        eWayBillJO.addProperty("billStatus", "")
        eWayBillJO.addProperty("billDate", billDate)
        eWayBillJO.addProperty("billNumber", billNumber)
        eWayBillJO.addProperty("consignorAddress", "")
        eWayBillJO.addProperty("consigneeStateName", "")
        eWayBillJO.addProperty("shippedToState", "")
        eWayBillJO.add("transpoertDetails", JsonArray())
        eWayBillJO.addProperty("consignorPincode", "")
        eWayBillJO.addProperty("ignoreGstInValidation", "")
        eWayBillJO.addProperty("consignorGstIn", "")
        eWayBillJO.addProperty("consignorStateName", "")
        eWayBillJO.addProperty("subType", "")
        eWayBillJO.addProperty("consignorName", "")
        eWayBillJO.addProperty("shippedFromState", "")
        eWayBillJO.addProperty("consigneePincode", "")
        eWayBillDetailsJA.add(eWayBillJO)
        jsonObject.add("eWayBillDetails", eWayBillDetailsJA)


        val inVoiceOrdersJA = JsonArray()
        val inVoiceOrdersJO = JsonObject()
        inVoiceOrdersJO.addProperty("basicPurchaseOrderNo", basicPurchaseOrderNo)
        inVoiceOrdersJO.addProperty("basicOrderDate", basicOrderDate)
        inVoiceOrdersJA.add(inVoiceOrdersJO)
        jsonObject.add("invoiceOrders", inVoiceOrdersJA)

        jsonObject.addProperty("billOfLadingNo", billOfLadingNo)
        jsonObject.addProperty("basicDateTimeOfInvoice", basicDateTimeOfInvoice)
        jsonObject.addProperty("basicShipDocumentNo", basicShipDocumentNo)

        val inVoiceDeliverJA = JsonArray()
        val inVoiceDeliverJO = JsonObject()
        inVoiceDeliverJO.addProperty("basicShipDeliveryNote", basicShipDeliveryNote)
        inVoiceDeliverJO.addProperty("basicShippingDate", basicShipDate)
        inVoiceDeliverJA.add(inVoiceDeliverJO)
        jsonObject.add("invoiceDelNotes", inVoiceDeliverJA)

        LogHelper.e(jsonObject.toString())
        // On success the server message is shown and the screen closes; on failure only the error
        // is shown, so the user stays and can submit again.
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // Exactly "Sales" selects the sales update endpoint; every other voucherReservedName goes
        // to the purchase one.
        if (voucherReservedName == "Sales") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateSalesVoucherDetails"),
                jsonObject,
                apiCallingInterface
            )
        } else {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updatePurchaseVoucherDetails"),
                jsonObject,
                apiCallingInterface
            )
        }

    }

    /**
     * Loads the picked party's address, GST and groups, then derives isGujaratGSTNumber by
     * comparing the party's GSTIN with the company's.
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
                    val jsonObject = JSONObject(response)
                    val jsonData = jsonObject.getJSONObject("data")
                    val jsonLedgerDetails = jsonData.getJSONObject("ledgerDetails")

                    partyNameAddress = JsonHelper.getString(jsonLedgerDetails, "address")

                    // partyNameGST is trimmed for the comparisons below, while partyGSTIN keeps
                    // the raw value sent as "partygstIn".
                    partyNameGST = JsonHelper.getString(jsonLedgerDetails, "partyGSTIn").trim()
                    partyNameGroupParent = JsonHelper.getString(jsonLedgerDetails, "parentgroup")
                    partyNameGroup = JsonHelper.getString(jsonLedgerDetails, "parent")
                    partyGSTIN = JsonHelper.getString(jsonLedgerDetails, "partyGSTIn")

                    // True only when the company GST number, once trimmed, is neither empty nor
                    // "-".
                    val flag =
                        (LoginHelper.getInstance().userData.companyGSTNumber.trim().isNotEmpty()) &&
                                (LoginHelper.getInstance().userData.companyGSTNumber.trim() != "-")

                    // 2: same state (or no party GSTIN), 1: other state, 0: company has no GSTIN
                    if (flag && (partyNameGST.isEmpty() || partyNameGST == "-")) {
                        isGujaratGSTNumber = 2
                    } else {
                        // A company GST number that is empty, or "-", after trimming gives 0, as
                        // does a party GST that is empty or "-" when flag was false.
                        isGujaratGSTNumber =
                            if (LoginHelper.getInstance().userData.companyGSTNumber.trim()
                                    .isEmpty()
                            )
                                0
                            else {
                                if ((LoginHelper.getInstance().userData.companyGSTNumber.trim() == "-") || partyNameGST.isEmpty() || partyNameGST == "-") {
                                    0
                                } else {
                                    // The party's first two characters are compared with the start
                                    // of the untrimmed company number: company "22ABC" with party
                                    // "22XYZ" gives 2, with party "11XYZ" gives 1.
                                    val partyAddressNumber = partyNameGST.substring(0, 2)
                                    if (LoginHelper.getInstance().userData.companyGSTNumber.startsWith(
                                            partyAddressNumber
                                        )
                                    )
                                        2
                                    else
                                        1
                                }
                            }
                    }
                    LogHelper.e("gst calc $isGujaratGSTNumber")
                }

                // When the ledger details fail to load, the value falls back to 2, the same as a
                // party without a GSTIN. The party is cleared so it is picked again.
                override fun onFailure(errorMessage: String) {
                    isGujaratGSTNumber = 2
                    partyId = ""
                    partyName = ""
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Fetches every ledger of the company without paging as the party list; callLedgerNames starts
     * it only when the voucher is editable.
     */
    private fun callPartyNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/getLedgersWithoutPagination"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObjectData = JSONObject(response)
                        val jsonData = jsonObjectData.getJSONObject("data")

                        val jsonArray = jsonData.getJSONArray("ledgerDetails")

                        // The names list is replaced while the models are appended, and a fresh
                        // adapter is then set on the party field.
                        partyVoucherNames = ArrayList()
                        val length = jsonArray.length()
                        for (i in 0 until length) {
                            val ledgerVoucherModel = LedgerVoucherModel(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerId"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                )
                            )

                            partyVoucherModels.add(ledgerVoucherModel)

                            partyVoucherNames.add(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                )
                            )
                        }
                        partyVoucherAdapter =
                            AutoCompleteTextViewAdapter(this@UpdateCreatedVoucherActivity, partyVoucherNames)
                        actPartyName.setAdapter(partyVoucherAdapter)

                    } catch (e: Exception) {
                        // A malformed response is only logged, leaving the party list as it was.
                        LogHelper.e(e.message)
                    }
                }

                // A failed request is ignored, so the party field keeps its earlier list.
                override fun onFailure(errorMessage: String) {
                }

            })
    }

    /**
     * Shows addVoucherItemNameTaxInfoModels as loadTotalAmount last built it: each item's name row
     * followed by its taxes.
     */
    private fun onClickTaxes() {
        val builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.dialog_title, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_taxes_information)

        builder.setCustomTitle(dialogView)
        val view = View.inflate(this, R.layout.dialog_list_without_search, null)
        view.recyclerView.layoutManager = LinearLayoutManager(this)
        createVoucherTaxesDialogAdapter = CreateVoucherTaxesDialogAdapter(
            this,
            addVoucherItemNameTaxInfoModels
        )
        view.recyclerView.adapter = createVoucherTaxesDialogAdapter

        builder.setView(view)
        dialogTaxes = builder.create()
        dialogTaxes!!.show()
    }

    /**
     * Holds the last tax dialog created; each tap builds a new one.
     */
    private var dialogTaxes: AlertDialog? = null

    /**
     * Runs after onCreate and again on return from the item screen, so totals and rows reflect any
     * items added or changed there.
     */
    override fun onResume() {
        super.onResume()
        loadTotalAmount()
        voucherAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * Computes the subtotal from item amounts, the tax total from the rows built here, and the net
     * amount including extra ledgers; it writes all three labels and the totalAmount field.
     */
    fun loadTotalAmount() {
        addVoucherItemNameTaxInfoModels = ArrayList()
        // This local totalAmount hides the field of the same name and holds only the tax sum; the
        // field is written through this.totalAmount.
        var totalAmount = 0.0
        var subTotalAmount = 0.0

        val size = ApplicationLoader.getInstance().voucherUpdateItemModels.size
        for (i in 0 until size) {
            val model = ApplicationLoader.getInstance().voucherUpdateItemModels[i]
            LogHelper.e("$i $model")

            // Each item amount must parse as a double for the subtotal.
            val amount = model.amount.toDouble()
            subTotalAmount += amount

            //add item name also...
            addVoucherItemNameTaxInfoModels.add(
                AddVoucherItemNameTaxModel(
                    model.itemName,
                    "",
                    0.0,
                    "",
                    "",
                    "",
                    false,
                    model.itemGuid
                )
            )
            // the item's taxes follow it, marked as selected
            val sizei = model.addVoucherItemNameTaxModels.size
            // The item's own tax models are flagged selected here, so the flag stays set on the
            // shared list's models.
            for (k in 0 until sizei) {
                val model2 = model.addVoucherItemNameTaxModels[k]
                model2.isSelected = true
                addVoucherItemNameTaxInfoModels.add(model2)
            }
        }


        LogHelper.e("size " + ApplicationLoader.getInstance().voucherUpdateItemModels.size)
        val sizei = addVoucherItemNameTaxInfoModels.size
        // The item name rows are summed along with the taxes, so whatever amount they carry counts
        // in the tax total.
        for (i in 0 until sizei) {
            LogHelper.e("$i ${addVoucherItemNameTaxInfoModels[i]}")
            totalAmount += addVoucherItemNameTaxInfoModels[i].amount
        }

        tvSubTotalValue.text = Utility.getFormattedAmount(subTotalAmount)
        tvTaxesAmount.text = Utility.getFormattedAmount(totalAmount)

        // Net starts as subtotal plus taxes, then extra ledgers move it.
        this.totalAmount = subTotalAmount + totalAmount

        // Rows with an empty amount are skipped; in both parentType branches a Debit row subtracts
        // and any other row adds. With 1000 items and 180 taxes, a Credit row of 50 gives 1230 and
        // a Debit row of 50 gives 1130.
        val size2 = ledgerVoucherMoreModels.size
        for (i in 0 until size2) {
            if (ledgerVoucherMoreModels[i].amount.isNotEmpty()) {
                if (this.parentType.lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault())) {
                    if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        this.totalAmount -= ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                    else{
                        this.totalAmount += ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                } else {
                    if (ledgerVoucherMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                        this.totalAmount -= ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                    else{
                        this.totalAmount += ledgerVoucherMoreModels[i].amount.toDouble()
                    }
                }
            }
        }
        tvNetAmountValue.text = Utility.getFormattedAmount(this.totalAmount)
    }

    /**
     * Fetches ledgers under "Purchase Accounts" when parentType is "Purchase" and under "Sales
     * Accounts" otherwise, and rebuilds the ledger autocomplete from them.
     */
    internal fun callLedgerNames() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty(
            "parent",
            if (parentType == "Purchase") "Purchase Accounts" else "Sales Accounts"
        )

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObjectData = JSONObject(response)
                        val jsonData = jsonObjectData.getJSONObject("data")

                        val jsonArray = jsonData.getJSONArray("ledgerDetails")

                        // The names list is replaced while the models are appended, and a fresh
                        // adapter is then set on the ledger field.
                        ledgerVoucherNames = ArrayList()
                        val length = jsonArray.length()
                        for (i in 0 until length) {
                            val ledgerVoucherModel = LedgerVoucherModel(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "guid"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                )
                            )

                            ledgerVoucherModels.add(ledgerVoucherModel)

                            ledgerVoucherNames.add(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                )
                            )
                        }
                        ledgerVoucherAdapter =
                            AutoCompleteTextViewAdapter(
                                this@UpdateCreatedVoucherActivity,
                                ledgerVoucherNames
                            )
                        actLedgerName.setAdapter(ledgerVoucherAdapter)

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                    // The party list is fetched only after this call finishes, whether it
                    // succeeded or failed, and only for an editable voucher.
                    if (isCanEdited())
                        callPartyNames()
                }

                override fun onFailure(errorMessage: String) {
                    if (isCanEdited())
                        callPartyNames()
                }
            })
    }

    /**
     * The first tap fetches the groups, and callLedgerGroup then opens the dialog. Later taps
     * reuse the cached list.
     */
    private fun onClickLedgerGroup() {
        if (ledgerVoucherGroupModels.isEmpty())
            callLedgerGroup()
        else
            openDialogLedgerGroup()
    }

    /**
     * Lists the cached ledger groups; picking one closes the dialog, remembers the group name,
     * empties the ledger cache and moves on to that group's ledgers.
     */
    private fun openDialogLedgerGroup() {
        val builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.dialog_title, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)

        builder.setCustomTitle(dialogView)
        val view = View.inflate(this, R.layout.dialog_list_without_search, null)

        view.recyclerView.layoutManager = LinearLayoutManager(this)
        ledgerVoucherGroupDialogAdapter = LedgerVoucherDialogAdapter(
            this,
            ledgerVoucherGroupModels,
            object : OnLedgerVoucherItemClickListener {
                override fun onItemClick(model: LedgerVoucherModel) {
                    dialogLedgerGroup.dismiss()

                    this@UpdateCreatedVoucherActivity.ledgerParent = model.ledgerName

                    ledgerVoucherGroupByParentModels.clear()
                    onClickLedgerGroupByParent()
                }

            })

        view.recyclerView.adapter = ledgerVoucherGroupDialogAdapter
        builder.setView(view)
        dialogLedgerGroup = builder.create()
        dialogLedgerGroup.show()
    }

    /**
     * Appends the fetched groups and opens the group dialog; on failure or a malformed response
     * the cache stays empty, so the next tap asks again.
     */
    private fun callLedgerGroup() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", parentType)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/allLedgerGroups"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObjectData = JSONObject(response)
                        val jsonData = jsonObjectData.getJSONObject("data")

                        val jsonArray = jsonData.getJSONArray("ledgerGroups")
                        val length = jsonArray.length()
                        for (i in 0 until length) {
                            val ledgerVoucherModel = LedgerVoucherModel(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerId"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "parentgroup"
                                )
                            )
                            ledgerVoucherGroupModels.add(ledgerVoucherModel)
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
     * Because each group pick empties the ledger list first, this fetches from the server every
     * time it follows a group choice.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerVoucherGroupByParentModels.isEmpty())
            callLedgerGroupByParent()
        else
            openDialogLedgerGroupByParent()
    }

    /**
     * Lists the ledgers under the chosen group; picking one adds it as a new extra-ledger row.
     */
    private fun openDialogLedgerGroupByParent() {
        val builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.dialog_title, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)

        builder.setCustomTitle(dialogView)
        val view = View.inflate(this, R.layout.dialog_list_without_search, null)

        view.recyclerView.layoutManager = LinearLayoutManager(this)
        ledgerVoucherGroupByParentDialogAdapter = LedgerVoucherDialogAdapter(
            this,
            ledgerVoucherGroupByParentModels,
            object : OnLedgerVoucherItemClickListener {
                override fun onItemClick(model: LedgerVoucherModel) {
                    dialogLedgerGroupByParent.dismiss()

                    this@UpdateCreatedVoucherActivity.ledgerParent = model.ledgerName

                    // The new row defaults to "Debit" with an empty amount; totals do not change
                    // until loadTotalAmount runs and a valid amount is entered.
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

        view.recyclerView.adapter = ledgerVoucherGroupByParentDialogAdapter
        builder.setView(view)
        dialogLedgerGroupByParent = builder.create()
        dialogLedgerGroupByParent.show()
    }

    /**
     * Asks for ledgers whose parent is ledgerParent, appends them and opens the second dialog; a
     * failure leaves the dialog closed.
     */
    private fun callLedgerGroupByParent() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", this.ledgerParent)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersListByParent"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObjectData = JSONObject(response)
                        val jsonData = jsonObjectData.getJSONObject("data")

                        val jsonArray = jsonData.getJSONArray("ledgerDetails")
                        val length = jsonArray.length()
                        for (i in 0 until length) {
                            val ledgerVoucherModel = LedgerVoucherModel(
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerId"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "ledgerName"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "parent"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "parentgroup"
                                ),
                                JsonHelper.getString(
                                    jsonArray.getJSONObject(i),
                                    "guid"
                                )
                            )

                            ledgerVoucherGroupByParentModels.add(ledgerVoucherModel)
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
     * Requests the voucher PDF only when both storage permissions are held; otherwise
     * onRequestPermissionsResult calls this again once PermissionHelper reports approval.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val jsonObject = JsonObject()
            // Paid users send "1" and all others "0"; the currency symbol field carries the user's
            // currency name.
            jsonObject.addProperty(
                "isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            jsonObject.addProperty(
                "currencySymbol", LoginHelper.getInstance().userData.currencyName
            )
            jsonObject.addProperty(
                "companyId", LoginHelper.getInstance().userData.companyId
            )
            jsonObject.addProperty(
                "userId", LoginHelper.getInstance().userData.userId
            )
            jsonObject.addProperty(
                "voucher_id", voucherId
            )

            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetailsFromSync"),
                jsonObject,
                ShareReportCallback(this)
            )
        }
    }

    /**
     * The option indices must follow the order of the group_of_sharepdf array: 0 view, 1 share, 2
     * print, 3 close.
     */
    internal fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val items = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    // Opens the in-app viewer, passing the file path under the "ledgers" extra and
                    // the fixed title "Sales Report".
                    val shareIntent = Intent(this, ShowPdfActivity::class.java)
                    shareIntent.putExtra("name", "Sales Report")
                    shareIntent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, shareIntent)
                }
                1 -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // The file is exposed through the FileProvider authority and the receiving app
                    // is granted read access to it.
                    val uri = FileProvider.getUriForFile(
                        this, resources.getString(R.string.file_provider_authority), File(
                            filePath
                        )
                    )
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM, uri
                    )
                    shareIntent.type = "application/pdf"
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    if (Build.VERSION.SDK_INT > 18) {
                        shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    }
                    startActivity(shareIntent)
                }
                2 -> {
                    val tempString = filePath
                    // The print job is named after the file: "/files/pdf/v12.pdf" gives "v12.pdf";
                    // a failure while printing is only printed to the log.
                    var tempString1 = tempString.substring(tempString.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager

                    val printAdapter: PrintDocumentAdapter?
                    try {
                        printAdapter = MyPdfAdpater(this, filePath)
                        printManager.print(tempString1, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                3 -> {
                    dialog?.dismiss()
                }
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Passes the result to PermissionHelper; when it reports approval the share request is
     * retried.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * Opens the picker on the stored year, month and day, and pickerListener receives the chosen
     * date.
     */
    private fun onClickDate() {
        val datePicker = DatePickerDialog(this, pickerListener, year, month, day)
        datePicker.show()
    }

    /**
     * Shipping, order and bill fields filled from a returned result and sent as they stand by
     * onClickOrder; each stays empty until set.
     */
    internal var basicShipDate = ""
    internal var basicShipDeliveryNote = ""
    internal var basicShipDocumentNo = ""
    internal var basicShipedBy = ""
    internal var basicFinalDestination = ""
    internal var billOfLadingNo = ""
    internal var basicShipVesselNo = ""
    internal var basicOrderDate = ""
    internal var basicDateTimeOfInvoice = ""
    internal var basicPurchaseOrderNo = ""
    internal var basicDueDateOfPayment = ""
    internal var basicOrderRef = ""
    internal var basicOrderTerms = ""
    internal var billDate = ""
    internal var billNumber = ""

    /**
     * Only a successful result for request code 5000 is read, and each field is overwritten only
     * when its key is present, so missing keys keep their previous values.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5000) {
                if (data!!.hasExtra("basicShippingDate")) {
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

                // The extra key "basicDueDateOfPymt" fills basicDueDateOfPayment, and
                // "basicShippingDate" earlier fills basicShipDate.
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

                LogHelper
                    .e("$basicShipDate,$basicShipDeliveryNote,$basicShipDocumentNo,$basicShipedBy,$basicFinalDestination,$billOfLadingNo,$basicShipVesselNo,$basicOrderDate,$basicDateTimeOfInvoice,$basicPurchaseOrderNo,$basicDueDateOfPayment,$basicOrderRef,$basicOrderTerms,$billDate,$billNumber")
            }
        }
    }

    /**
     * Back, the toolbar's left button and a successful update all close the screen through
     * Utility.killActivity in place of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
