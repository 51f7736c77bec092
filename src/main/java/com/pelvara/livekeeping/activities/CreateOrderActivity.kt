/*
 * Builds and submits a sales or purchase order: the user picks a party, a ledger and a date, adds
 * stock items through another screen, and may add extra ledgers with debit or credit amounts.
 * Items live in a list shared through ApplicationLoader, and onResume recomputes subtotal, taxes
 * and net amount from it into totalAmount, which onClickOrder later sends as the party's amount.
 * Lookups run as async POST calls: ledger names for the autocomplete, party details that set the
 * GST code, and a group-then-ledger dialog pair. Submission runs checkValidation, then posts one
 * JSON voucher to an endpoint chosen by the account parent.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.DatePicker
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
import com.pelvara.livekeeping.adapters.CreateOrderTaxesDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerOrderDialogAdapter
import com.pelvara.livekeeping.adapters.LedgerOrderMoreAdapter
import com.pelvara.livekeeping.adapters.OrderAddItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateOrderItemClickListener
import com.pelvara.livekeeping.interfaces.OnLedgerOrderItemClickListener
import com.pelvara.livekeeping.models.AddOrderItemNameTaxModel
import com.pelvara.livekeeping.models.LedgerOrderModel
import com.pelvara.livekeeping.models.LedgerOrderMoreModel
import com.pelvara.livekeeping.models.OrderAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Keeps the order state in plain fields. The party, ledger, extra-ledger and total fields are not
 * written to the saved-state bundle, so a recreated screen starts them empty, while the shared
 * item list is kept when savedInstanceState is non-null.
 */
class CreateOrderActivity : AppCompatActivity() {

    /**
     * day, month and year start at today in onCreate and follow each picked date, so the picker
     * reopens on the last choice. month is zero-based, as Calendar uses.
     */
    private var day = 0
    /**
     * Each of the three dialog fields is reassigned every time its dialog is built. The item
     * listeners dismiss through the field, so they close the instance that was shown most
     * recently.
     */
    private lateinit var dialogLedgerGroup: AlertDialog
    private lateinit var dialogLedgerGroupByParent: AlertDialog
    private lateinit var dialogTaxes: AlertDialog
    /**
     * Replaced when ledger names arrive. The item-click listener reads this field at click time,
     * so it looks names up in the adapter bound by the latest callLedgerNames success.
     */
    private lateinit var ledgerOrderAdapter: AutoCompleteTextViewAdapter
    private lateinit var ledgerOrderGroupByParentDialogAdapter: LedgerOrderDialogAdapter
    private lateinit var ledgerOrderGroupDialogAdapter: LedgerOrderDialogAdapter
    private lateinit var ledgerOrderMoreAdapter: LedgerOrderMoreAdapter
    private var month = 0
    /**
     * Bound to the shared item list. onResume calls notifyDataSetChanged on it after the totals
     * are recomputed, which is how returning from the add-item screen shows new rows.
     */
    internal lateinit var orderAddItemAdapter: OrderAddItemAdapter
    /**
     * Net amount from the last loadTotalAmount run: item amounts plus tax rows, then each extra
     * ledger subtracted for Debit or added otherwise. onClickOrder sends it, sign-adjusted, as the
     * party's ledger amount, so it reflects the extra-ledger amounts only as of the last onResume.
     */
    private var totalAmount = 0.0
    private var year = 0
    /**
     * Set from the "type" extra. The item, tax and party signs test for "Sales Order", and the
     * extra-ledger sign tests for "Purchase Order", so any other value takes the non-sales branch
     * in the first group and the non-purchase branch in the second. callLedgerGroup also sends it
     * as vouchersType.
     */
    private var voucherType = ""
    private lateinit var createOrderTaxesDialogAdapter: CreateOrderTaxesDialogAdapter
    /**
     * Extra ledgers added through the two group dialogs. Each starts as Debit with an empty amount
     * string, and checkValidation refuses to submit while any amount is empty or ".".
     */
    private var ledgerOrderMoreModels = ArrayList<LedgerOrderMoreModel>()
    private val onCreateOrderItemClickListener: OnCreateOrderItemClickListener = OrderItemClickListener(this)
    /**
     * Rows for the taxes dialog. loadTotalAmount assigns a new list here on each run, holding for
     * each item one header row followed by that item's own tax model objects.
     */
    private var addOrderItemNameTaxInfoModels = ArrayList<AddOrderItemNameTaxModel>()

    /**
     * Holds 0 until the party details response arrives and is passed as the "gstNumber" extra each
     * time the add-item screen opens, so items added before the response get the 0 value.
     */
    var isGujaratGSTNumber = 0
    /**
     * partyId and partyName come from the intent extras. The address, GST and two group fields are
     * filled only by callGetLedgerDetails, so they stay empty when no party was passed in or the
     * request fails.
     */
    private var partyId = ""
    private var partyName = ""
    private var partyNameGroup = ""
    private var partyNameGroupParent = ""
    private var partyNameGST = ""
    private var partyNameAddress = ""
    /**
     * The ledger chosen in the autocomplete. The text watcher clears both on every edit and
     * onItemClick sets them only when a picked name matches a loaded model, so typed text alone
     * never fills ledgerName.
     */
    private var ledgerGuid = ""
    private var ledgerName = ""
    /**
     * ledgerOrderModels is appended to by each ledger-name response and not cleared anywhere here,
     * while ledgerOrderNames is replaced with a fresh list on each response.
     */
    private var ledgerOrderModels = ArrayList<LedgerOrderModel>()
    private var ledgerOrderNames = ArrayList<String>()
    /**
     * The group picked in the first dialog, sent as the parent filter by callLedgerGroupByParent.
     * A pick in the second dialog then overwrites it with the chosen ledger's name.
     */
    private var ledgerParent = ""
    /**
     * Cache of ledger groups. It is filled by callLedgerGroup and reused on later taps. An empty
     * response leaves it empty, so the next tap requests again.
     */
    private var ledgerOrderGroupModels = ArrayList<LedgerOrderModel>()
    /**
     * Ledgers under ledgerParent. It is cleared on every group pick, so the second dialog reloads
     * for each newly picked group.
     */
    private var ledgerOrderGroupByParentModels = ArrayList<LedgerOrderModel>()
    /**
     * The date shown in etDate. The picker listener updates it in place, and its formatted value
     * is the only source of the displayed date text.
     */
    private var calenderDate: Calendar = Calendar.getInstance()

    companion object {
        // Set to the current instance in onCreate so code outside this class can reach the live
        // screen. It keeps pointing at the most recently created instance.
        lateinit var createOrderActivity: CreateOrderActivity

    }

    /**
     * Wires the title bar, reads the extras, sets click handlers, starts the ledger-name request
     * and binds the two lists. The totals show zero here, and their real values are first computed
     * in onResume, which the framework runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order)
        createOrderActivity = this
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.setText(resources.getString(R.string.str_create_order))
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                onBackPressed()
            }
        })
        // The switch is set on. Tapping its row opens the account screen with the party, voucher
        // number, type and the ApplicationLoader voucher settings as extras.
        val scRight: SwitchCompat = findViewById(R.id.scRight)
        scRight.setChecked(true)
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                val intent: Intent = Intent(this@CreateOrderActivity, CreateOrderAccountActivity::class.java)
                intent.putExtra("ledgerName", partyName)
                intent.putExtra("ledgerId", partyId)
                intent.putExtra("type", voucherType)
                intent.putExtra(
                        "voucherNumber",
                        findViewById<EditText>(R.id.etVoucherNumber).text.toString()
                )
                intent.putExtra(
                        "vouchersType",
                        ApplicationLoader.getInstance().voucherTypeName
                )
                intent.putExtra(
                        "parentType",
                        ApplicationLoader.getInstance().voucherParent
                )
                intent.putExtra("parent", ApplicationLoader.getInstance().parent)
                Utility.callActivity(this@CreateOrderActivity, intent)
            }
        })
        // An incoming voucher number pre-fills the field. checkValidation rejects an empty one,
        // and the same text becomes the id, reference and orderNumber in the request.
        if (getIntent().hasExtra("voucherNumber")) {
            findViewById<EditText>(R.id.etVoucherNumber).setText(
                    getIntent().getStringExtra(
                            "voucherNumber"
                    )
            )
        }
        // A passed-in party triggers the details request at once. Both extras are asserted
        // non-null, so "ledgerName" must arrive together with "ledgerId".
        if (getIntent().hasExtra("ledgerName")) {
            partyName = getIntent().getStringExtra("ledgerName")!!
            partyId = getIntent().getStringExtra("ledgerId")!!
            findViewById<EditText>(R.id.etPartyName).setText(partyName)
            callGetLedgerDetails()
        }
        if (getIntent().hasExtra("type")) {
            voucherType = getIntent().getStringExtra("type")!!
        }
        // The picker starts on today, but etDate stays empty until a date is picked. An empty date
        // is sent as empty voucherDate and referenceDate.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)
        findViewById<EditText>(R.id.etDate).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                onClickDate()
            }
        })
        // Opens the add-item screen with the current GST code. On return, onResume recomputes
        // totals from the shared list and redraws it.
        findViewById<TextView>(R.id.tvAddItem).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                Utility.callActivity(
                        this@CreateOrderActivity,
                        AddOrderItemActivity::class.java,
                        "gstNumber",
                        isGujaratGSTNumber
                )
            }
        })
        // Loads suggestions for the ledger field. Until it answers, the autocomplete has the empty
        // name list bound further down.
        callLedgerNames()
        findViewById<ImageView>(R.id.ivTaxInfo).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                onClickTaxes()
            }
        })
        // First step of adding an extra ledger, which leads through the group dialog to the ledger
        // dialog.
        findViewById<TextView>(R.id.tvAddMoreLedgers).setOnClickListener(object :
                View.OnClickListener {
            public override fun onClick(view: View) {
                onClickLedgerGroup()
            }
        })
        // Submission passes through checkValidation, which shows a dialog and stops at the first
        // missing value.
        findViewById<Button>(R.id.btnCreateOrder).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                if (checkValidation()) {
                    onClickOrder()
                }
            }
        })
        // The item list lives on ApplicationLoader and outlives this screen, so it is emptied on a
        // fresh start to start every order blank. The adapter below is bound to this same list, so
        // onResume only needs to notify it after returning from the add-item screen.
        if (savedInstanceState == null) ApplicationLoader.getInstance().orderAddItemModels.clear()
        // The adapter is bound to the shared list object itself, so changes made to that list
        // elsewhere only need a notify here.
        orderAddItemAdapter = OrderAddItemAdapter(
                this@CreateOrderActivity,
                ApplicationLoader.getInstance().orderAddItemModels,
                onCreateOrderItemClickListener
        )
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.setLayoutManager(LinearLayoutManager(this@CreateOrderActivity))
        recyclerView.setAdapter(orderAddItemAdapter)
        // ledgerOrderMoreModels is shared with this adapter, so the append in the second group
        // dialog only needs notifyDataSetChanged.
        ledgerOrderMoreAdapter =
                LedgerOrderMoreAdapter(this@CreateOrderActivity, ledgerOrderMoreModels)
        val recyclerViewLedgers: RecyclerView = findViewById(R.id.recyclerViewLedgers)
        recyclerViewLedgers.setLayoutManager(LinearLayoutManager(this@CreateOrderActivity))
        recyclerViewLedgers.setAdapter(ledgerOrderMoreAdapter)
        // Placeholder zero amounts with the rupee sign until loadTotalAmount writes formatted
        // values.
        findViewById<TextView>(R.id.tvSubTotalValue).setText(
                Utility.addRupeeSign(
                        resources.getString(R.string.str_zero)
                )
        )
        findViewById<TextView>(R.id.tvTaxesAmount).setText(
                Utility.addRupeeSign(
                        resources.getString(R.string.str_zero)
                )
        )
        findViewById<TextView>(R.id.tvNetAmountValue).setText(
                Utility.addRupeeSign(
                        resources.getString(R.string.str_zero)
                )
        )
        // Bound to an empty name list first and replaced once callLedgerNames succeeds.
        ledgerOrderAdapter =
                AutoCompleteTextViewAdapter(this@CreateOrderActivity, ledgerOrderNames)
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(ledgerOrderAdapter)
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).setOnItemClickListener(object :
                AdapterView.OnItemClickListener {
            public override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
            ) {
                // Resolves the picked name back to a model by linear search. Duplicate names
                // resolve to the first model loaded, and a name with no model leaves ledgerGuid
                // and ledgerName empty.
                val name: String = ledgerOrderAdapter.getSelectedModel(position)
                run {
                    var i: Int = 0
                    val j: Int = ledgerOrderModels.size
                    while (i < j) {
                        if (ledgerOrderModels[i].ledgerName == name) {
                            ledgerGuid = ledgerOrderModels[i].id
                            ledgerName = ledgerOrderModels[i].ledgerName
                            break
                        }
                        i++
                    }
                }
            }
        })
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).addTextChangedListener(object :
                TextWatcher {
            public override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Any edit drops the chosen ledger, so checkValidation only passes when a suggestion
            // was picked after the last typed change.
            public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                ledgerGuid = ""
                ledgerName = ""
            }

            public override fun afterTextChanged(s: Editable) {}
        })
        findViewById<AutoCompleteTextView>(R.id.actLedgerName).onFocusChangeListener =
                object : View.OnFocusChangeListener {
                    // Only swaps the hint between a typing prompt on focus and the plain label
                    // when focus leaves.
                    public override fun onFocusChange(v: View, hasFocus: Boolean) {
                        if (hasFocus) {
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName).setHint(
                                    "Start Typing " + resources.getString(
                                            R.string.str_ledger_name
                                    )
                            )
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName).requestFocus()
                        } else {
                            findViewById<AutoCompleteTextView>(R.id.actLedgerName).setHint(
                                    resources.getString(R.string.str_ledger_name)
                            )
                        }
                    }
                }
    }

    /**
     * Builds a new dialog and adapter on each tap, because loadTotalAmount assigns a new list to
     * addOrderItemNameTaxInfoModels, and an adapter kept from an earlier open would still hold the
     * old list.
     */
    private fun onClickTaxes() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOrderActivity)
        val titleView: View = View.inflate(this@CreateOrderActivity, R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_taxes_information)
        builder.setCustomTitle(titleView)
        val dialogView: View =
                View.inflate(this@CreateOrderActivity, R.layout.dialog_list_without_search, null)
        val recyclerView: RecyclerView = dialogView.findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this@CreateOrderActivity))
        createOrderTaxesDialogAdapter =
                CreateOrderTaxesDialogAdapter(this@CreateOrderActivity, addOrderItemNameTaxInfoModels)
        recyclerView.setAdapter(createOrderTaxesDialogAdapter)
        builder.setView(dialogView)
        dialogTaxes = builder.create()
        dialogTaxes!!.show()
    }

    /**
     * Posts the party id and reads address, GST number and the two group names from
     * data.ledgerDetails. These feed the consignee and party entries in onClickOrder, so an order
     * sent before the response goes out with them empty.
     */
    private fun callGetLedgerDetails() {
        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("ledgerId", partyId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this@CreateOrderActivity, WebLinks.getUrl("Ledgers/getLedgerDetails"), jsonObject,
                object : ApiCallingInterface {
                    public override fun onSuccess(
                            response: String,
                            message: String
                    ) {
                        val jsonObjectData: JSONObject = JSONObject(response).getJSONObject("data")
                        val jsonObjectLedgerDetails: JSONObject =
                                jsonObjectData.getJSONObject("ledgerDetails")
                        partyNameAddress = JsonHelper.getString(jsonObjectLedgerDetails, "address")
                        partyNameGST = JsonHelper.getString(jsonObjectLedgerDetails, "partyGSTIn")
                        partyNameGroupParent = JsonHelper.getString(jsonObjectLedgerDetails, "parent")
                        partyNameGroup = JsonHelper.getString(jsonObjectLedgerDetails, "parentgroup")
                        // Both GST numbers are trimmed, and "-" counts the same as empty.
                        val partyGST: String = partyNameGST.trim()
                        LogHelper.e("gst " + partyGST + " " + LoginHelper.getInstance().userData.companyGSTNumber)
                        val companyGST: String = LoginHelper.getInstance().userData.companyGSTNumber.trim()
                        // 2: party GST missing or with the company's state code, 1: other state, 0: no company GST
                        isGujaratGSTNumber = if ((companyGST.length > 0 && companyGST != "-") && (partyGST.length == 0 || partyGST == "-")) {
                            // Example: a company GST present with a party GST of "" or "-" gives
                            // 2. With no company GST, the last branch gives 0 whatever the party
                            // has.
                            2
                        } else if (companyGST.length != 0 && companyGST != "-" && partyGST.length != 0 && partyGST != "-") {
                            // Compares the company number with the first two characters of the
                            // party number. Example: company "ABxyz" with party "ABqrs" gives 2,
                            // and with party "CDqrs" gives 1.
                            if (LoginHelper.getInstance()
                                            .userData.companyGSTNumber.startsWith(partyGST.substring(0, 2))
                            ) {
                                2
                            } else {
                                1
                            }
                        } else {
                            0
                        }
                        LogHelper.e("gst calc $isGujaratGSTNumber")
                    }

                    // A failed lookup falls back to 2.
                    public override fun onFailure(message: String) {
                        isGujaratGSTNumber = 2
                    }
                })
    }

    /**
     * Checks, in order: voucher number, party text, chosen ledger, at least one item, then every
     * extra-ledger amount. The first failure shows its message dialog and returns false.
     */
    private fun checkValidation(): Boolean {
        return if (findViewById<EditText>(R.id.etVoucherNumber).text.toString()
                        .length == 0
        ) {
            ToastHelper.displayDialog(
                    this@CreateOrderActivity,
                    R.string.str_please_enter_voucher_number
            )
            false
        } else if (findViewById<EditText>(R.id.etPartyName).text.toString().length == 0) {
            ToastHelper.displayDialog(this@CreateOrderActivity, R.string.str_please_select_party_name)
            false
        } else if (ledgerName.length == 0) {
            ToastHelper.displayDialog(this@CreateOrderActivity, R.string.str_please_enter_ledger_name)
            false
        } else if (ApplicationLoader.getInstance().orderAddItemModels.size == 0) {
            ToastHelper.displayDialog(
                    this@CreateOrderActivity,
                    R.string.str_add_item_to_create_order
            )
            false
        } else {
            if (ledgerOrderMoreModels.size != 0) {
                var i: Int = 0
                val j: Int = ledgerOrderMoreModels.size
                while (i < j) {
                    if (ledgerOrderMoreModels[i].amount.length == 0 || ledgerOrderMoreModels[i].amount == ".") {
                        ToastHelper.displayDialog(
                                this@CreateOrderActivity,
                                R.string.str_add_amount_in_more_ledgers
                        )
                        return false
                    }
                    i++
                }
            }
            true
        }
    }

    /**
     * Builds the whole voucher from screen fields, the shared item list, the extra ledgers and the
     * party fields, then posts it. It has header fields, StockItemEntries with per-item taxes, and
     * ledgerEntries with merged tax ledgers, then extra ledgers, then the party. Example: a Sales
     * Order with one item of 100, one tax of 18, no extra ledgers and totalAmount at 118 sends
     * 100, 18 and -118.
     */
    private fun onClickOrder() {
        // The narration starts with the voucher number and is padded with spaces before the
        // creator part.
        val stringBuilder: StringBuilder = StringBuilder()
        stringBuilder.append(
                "Id : " + findViewById<EditText>(R.id.etVoucherNumber).text.toString() + "     "
        )
        // The creator is added only when a first name exists. A non-empty comment follows after a
        // dashed separator, and an empty one adds nothing.
        if (LoginHelper.getInstance().userData.firstName.length > 0) {
            stringBuilder.append(
                    "Created By : " + LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName
            )
        }
        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        // The displayed "dd MMM yy" text is converted to "yyyy-MM-dd" and sent as both voucherDate
        // and referenceDate.
        if (findViewById<EditText>(R.id.etDate).text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                    "voucherDate",
                    DateHelper.getFormattedDate(
                            "dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).getText().toString()
                    )
            )
            jsonObject.addProperty(
                    "referenceDate",
                    DateHelper.getFormattedDate(
                            "dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).getText().toString()
                    )
            )
        }
        jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
        )
        // company_id falls back to companyId when the user's own company_id is empty.
        jsonObject.addProperty(
                "company_id",
                if (LoginHelper.getInstance().userData.company_id.length == 0) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id
        )
        jsonObject.addProperty(
                "voucherNumber",
                findViewById<EditText>(R.id.etVoucherNumber).text.toString()
        )
        jsonObject.addProperty("isAccountingInvoice", false)
        jsonObject.addProperty(
                "partyGuid",
                partyId
        )
        jsonObject.addProperty(
                "partyName",
                findViewById<EditText>(R.id.etPartyName).text.toString()
        )
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty(
                "partyLedgerGuid",
                partyId
        )
        jsonObject.addProperty(
                "partyLedgerName",
                findViewById<EditText>(R.id.etPartyName).text.toString()
        )
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty(
                "voucherType",
                ApplicationLoader.getInstance().voucherTypeName
        )
        jsonObject.addProperty(
                "narration",
                stringBuilder.toString() + (if (findViewById<EditText>(R.id.etNarrationComment).text.toString()
                                .length == 0
                ) "" else "     -----     " + findViewById<EditText>(R.id.etNarrationComment).text.toString())
        )
        jsonObject.addProperty("isInvoice", "No")
        jsonObject.addProperty(
                "parentType",
                ApplicationLoader.getInstance().voucherParent
        )
        jsonObject.addProperty(
                "reference",
                findViewById<EditText>(R.id.etVoucherNumber).text.toString()
        )
        // A Sales Order sends the party's GST as consignee and the party address as buyer. Any
        // other type sends the company's GST and address there. The sender address is the party
        // address in both cases.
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
        jsonObject.addProperty("partygstIn", partyNameGST)
        val jsonArrayStockItemEntries: JsonArray = JsonArray()
        run {
            var i: Int = 0
            var j: Int = 0
            j = ApplicationLoader.getInstance().orderAddItemModels.size
            i = 0
            while (i < j) {
                val orderAddItemModel: OrderAddItemModel =
                        ApplicationLoader.getInstance().orderAddItemModels[i]
                val jsonObjectStockItemEntries: JsonObject = JsonObject()
                jsonObjectStockItemEntries.addProperty(
                        "amount",
                        (if (voucherType == "Sales Order") Utility.getTwoDecimalAmount(
                                orderAddItemModel.amount.toDouble()
                        ) else Utility.getTwoDecimalAmount(-orderAddItemModel.amount.toDouble()))
                )
                // Quantity is sent as quantity and unit joined by a space, for both actualQty and
                // billedQty. Rate is sent as rate and unit joined by "/".
                jsonObjectStockItemEntries.addProperty(
                        "actualQty",
                        orderAddItemModel.quantity + " " + orderAddItemModel.baseUnits
                )
                // When the trimmed group or category equals the exact marker text compared here,
                // the untrimmed value is sent with a leading "&". Every other value passes through
                // unchanged.
                jsonObjectStockItemEntries.addProperty(
                        "stockGroup",
                        if (orderAddItemModel.parent.trim() == "#4; Primary") "&" + orderAddItemModel.parent else orderAddItemModel.parent
                )
                jsonObjectStockItemEntries.addProperty(
                        "stockCategory",
                        if (orderAddItemModel.category.trim() == "#4; Not Applicable") "&" + orderAddItemModel.category else orderAddItemModel.category
                )
                jsonObjectStockItemEntries.addProperty(
                        "discount",
                        orderAddItemModel.discount
                )
                jsonObjectStockItemEntries.addProperty(
                        "vatTaxRate",
                        orderAddItemModel.rateOfVAT
                )
                jsonObjectStockItemEntries.addProperty(
                        "stockItemName",
                        orderAddItemModel.itemName
                )
                jsonObjectStockItemEntries.addProperty(
                        "stockItemGuid",
                        orderAddItemModel.itemGuid
                )
                jsonObjectStockItemEntries.addProperty(
                        "billedQty",
                        orderAddItemModel.quantity + " " + orderAddItemModel.baseUnits
                )
                // Every stock entry carries the single ledger chosen in the autocomplete, and the
                // voucher number as orderNumber.
                jsonObjectStockItemEntries.addProperty("ledgerName", ledgerName)
                jsonObjectStockItemEntries.addProperty("ledgerGuid", ledgerGuid)
                jsonObjectStockItemEntries.addProperty(
                        "orderNumber",
                            findViewById<EditText>(R.id.etVoucherNumber).getText().toString()
                )
                jsonObjectStockItemEntries.addProperty(
                        "godownName",
                        orderAddItemModel.godownsName
                )
                jsonObjectStockItemEntries.addProperty(
                        "rate",
                        orderAddItemModel.rate + "/" + orderAddItemModel.baseUnits
                )
                jsonObjectStockItemEntries.addProperty("qty", orderAddItemModel.quantity)
                jsonObjectStockItemEntries.addProperty(
                        "descriptions",
                        orderAddItemModel.description
                )
                // Each item's tax rows go out with their stored amounts and no sales or purchase
                // sign change. ledgerOrTax becomes 1 or 0 in isStockItemMoreLedger, and gstRate
                // must parse as a Double.
                val jsonArrayTaxes: JsonArray = JsonArray()
                var k: Int = 0
                val l: Int = orderAddItemModel.addOrderItemNameTaxModels.size
                while (k < l) {
                    val json: JsonObject = JsonObject()
                    json.addProperty(
                            "ledgerGuid",
                            orderAddItemModel.addOrderItemNameTaxModels[k].guid
                    )
                    json.addProperty(
                            "name",
                            orderAddItemModel.addOrderItemNameTaxModels[k].name
                    )
                    json.addProperty(
                            "ratePer",
                            orderAddItemModel.addOrderItemNameTaxModels[k].gstRate
                                    .toDouble()
                    )
                    json.addProperty(
                            "ledgerName",
                            orderAddItemModel.addOrderItemNameTaxModels[k].access
                    )
                    json.addProperty(
                            "isStockItemMoreLedger",
                            if (orderAddItemModel.addOrderItemNameTaxModels[k].ledgerOrTax) 1 else 0
                    )
                    json.addProperty(
                            "amount",
                            orderAddItemModel.addOrderItemNameTaxModels[k].amount
                    )
                    jsonArrayTaxes.add(json)
                    k++
                }
                jsonObjectStockItemEntries.add("taxes", jsonArrayTaxes)
                jsonArrayStockItemEntries.add(jsonObjectStockItemEntries)
                i++
            }
        }
        jsonObject.add("StockItemEntries", jsonArrayStockItemEntries)
        // Ledger entries are added in a fixed order: merged tax ledgers, then extra ledgers, then
        // the party entry last.
        val jsonArrayLedgerEntries: JsonArray = JsonArray()
        val addOrderItemNameTaxModelList: ArrayList<AddOrderItemNameTaxModel> =
                ArrayList<AddOrderItemNameTaxModel>()
        // mergedAmounts and lastMergedModels are index-aligned with addOrderItemNameTaxModelList.
        // Entry i holds the running sum and the model most recently merged for the i-th distinct
        // ledger name.
        val mergedAmounts = ArrayList<Double>()
        val lastMergedModels = ArrayList<AddOrderItemNameTaxModel>()
        // Merge the tax ledgers of all items by ledger name
        run {
            var i: Int = 0
            val j: Int = ApplicationLoader.getInstance().orderAddItemModels.size
            while (i < j) {
                val orderAddItemModel: OrderAddItemModel =
                        ApplicationLoader.getInstance().orderAddItemModels[i]
                var k: Int = 0
                val l: Int = orderAddItemModel.addOrderItemNameTaxModels.size
                while (k < l) {
                    // The first model seen for each ledger name is stored in the merged list as
                    // the same object, not a copy. The running sum and the last merged model are
                    // kept in lists beside it, so the item's own tax amount is not changed.
                    val addOrderItemNameTaxModel: AddOrderItemNameTaxModel =
                            orderAddItemModel.addOrderItemNameTaxModels[k]
                    var isLedgerFound: Boolean = false
                    var m: Int = 0
                    var indexFound: Int = -1
                    val n: Int = addOrderItemNameTaxModelList.size
                    // Scans the whole merged list, comparing access names after trimming and
                    // lowercasing. A name is added only when absent, so at most one index can
                    // match. Example: "Tax A" at 9 and " tax a " at 4.5 merge into one entry of
                    // 13.5.
                    while (m < n) {
                        if (addOrderItemNameTaxModelList[m].access.trim()
                                        .lowercase(Locale.getDefault()) == addOrderItemNameTaxModel.access.trim()
                                        .lowercase(Locale.getDefault())
                        ) {
                            isLedgerFound = true
                            indexFound = m
                        }
                        m++
                    }
                    // isLedgerFound and indexFound are set together, so a found ledger always has
                    // a valid index.
                    if (isLedgerFound) {
                        if (indexFound != -1) {
                            mergedAmounts[indexFound] =
                                    mergedAmounts[indexFound] + addOrderItemNameTaxModel.amount
                            lastMergedModels[indexFound] = addOrderItemNameTaxModel
                        }
                    } else {
                        addOrderItemNameTaxModelList.add(addOrderItemNameTaxModel)
                        mergedAmounts.add(addOrderItemNameTaxModel.amount)
                        lastMergedModels.add(addOrderItemNameTaxModel)
                    }
                    k++
                }
                i++
            }
        }
        // Emits one entry per merged name in the "Duties & Taxes" group. Guid and name come from
        // the first model seen, the summed amount is negated unless Sales Order, and the group
        // parent comes from the last model merged.
        run {
            var i: Int = 0
            val j: Int = addOrderItemNameTaxModelList.size
            while (i < j) {
                val addOrderItemNameTaxModel: AddOrderItemNameTaxModel =
                        addOrderItemNameTaxModelList[i]
                val jsonObjectLedgerEntries: JsonObject = JsonObject()
                jsonObjectLedgerEntries.addProperty(
                        "ledgerGuid",
                        addOrderItemNameTaxModel.guid
                )
                jsonObjectLedgerEntries.addProperty(
                        "ledgerName",
                        addOrderItemNameTaxModel.access
                )
                jsonObjectLedgerEntries.addProperty(
                        "amount",
                        if (voucherType == "Sales Order") mergedAmounts[i] else -mergedAmounts[i]
                )
                jsonObjectLedgerEntries.addProperty(
                        "ledgerGroup",
                        "Duties & Taxes"
                )
                jsonObjectLedgerEntries.addProperty(
                        "ledgerGroupParent",
                        lastMergedModels[i].parentGroup
                )
                jsonObjectLedgerEntries.addProperty(
                        "isMoreLedgerField",
                        "0"
                )
                jsonObjectLedgerEntries.add(
                        "bankAllocationDetails",
                        JsonArray()
                )
                jsonObjectLedgerEntries.add(
                        "billAllocationdetails",
                        JsonArray()
                )
                jsonArrayLedgerEntries.add(jsonObjectLedgerEntries)
                i++
            }
        }
        // Sign rule: for a Purchase Order a Credit amount is negated, and for any other type a
        // Debit amount is negated, both compared case-insensitively. A negated amount is sent as
        // Double.toString text, so "10" becomes "-10.0", while an unchanged one keeps the typed
        // text.
        run {
            var i: Int = 0
            val j: Int = ledgerOrderMoreModels.size
            while (i < j) {
                val jsonObjectLedgerEntries: JsonObject = JsonObject()
                var withOurWithoutSign: String = ledgerOrderMoreModels[i].amount
                if (withOurWithoutSign.length > 0) {
                    if (voucherType == "Purchase Order") {
                        if (ledgerOrderMoreModels[i].debitCredit
                                        .lowercase(Locale.getDefault()) == "Credit".lowercase(
                                        Locale.getDefault()
                                )
                        ) {
                            withOurWithoutSign = (-withOurWithoutSign.toDouble()).toString()
                        }
                    } else {
                        if (ledgerOrderMoreModels[i].debitCredit
                                        .lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())
                        ) {
                            withOurWithoutSign = (-withOurWithoutSign.toDouble()).toString()
                        }
                    }
                }
                jsonObjectLedgerEntries.addProperty(
                        "ledgerGuid",
                        ledgerOrderMoreModels[i].guid
                )
                jsonObjectLedgerEntries.addProperty(
                        "ledgerName",
                        ledgerOrderMoreModels[i].name
                )
                jsonObjectLedgerEntries.addProperty(
                        "amount",
                        withOurWithoutSign
                )
                jsonObjectLedgerEntries.addProperty(
                        "ledgerGroup",
                        ledgerOrderMoreModels[i].ledgerGroup
                )
                jsonObjectLedgerEntries.addProperty(
                        "ledgerGroupParent", ledgerOrderMoreModels[i].ledgerGroupParent
                )
                jsonObjectLedgerEntries.addProperty(
                        "isMoreLedgerField",
                        "1"
                )
                jsonObjectLedgerEntries.add(
                        "bankAllocationDetails",
                        JsonArray()
                )
                jsonObjectLedgerEntries.add(
                        "billAllocationdetails",
                        JsonArray()
                )
                jsonArrayLedgerEntries.add(jsonObjectLedgerEntries)
                i++
            }
        }
        // The party entry carries totalAmount negated for a Sales Order and unchanged otherwise,
        // the opposite sign of the item and tax entries. ledgerGroup takes the value read from
        // "parent", and ledgerGroupParent the value read from "parentgroup".
        val jsonObjectLedgerEntriesParty: JsonObject = JsonObject()
        jsonObjectLedgerEntriesParty.addProperty(
                "ledgerGuid",
                partyId
        )
        jsonObjectLedgerEntriesParty.addProperty(
                "ledgerName",
                partyName
        )
        jsonObjectLedgerEntriesParty.addProperty(
            "amount",
                (if (voucherType == "Sales Order") -totalAmount else totalAmount)
        )
        jsonObjectLedgerEntriesParty.addProperty(
                "ledgerGroup",
                partyNameGroupParent
        )
        jsonObjectLedgerEntriesParty.addProperty(
                "ledgerGroupParent", partyNameGroup
        )
        jsonObjectLedgerEntriesParty.addProperty(
                "isMoreLedgerField",
                "0"
        )
        jsonObjectLedgerEntriesParty.add(
                "bankAllocationDetails",
                JsonArray()
        )
        jsonObjectLedgerEntriesParty.add(
                "billAllocationdetails",
                JsonArray()
        )
        jsonArrayLedgerEntries.add(jsonObjectLedgerEntriesParty)
        jsonObject.add("ledgerEntries", jsonArrayLedgerEntries)
        // Logs the complete request body before it is sent.
        LogHelper.e(jsonObject.toString())
        // On success, shows the server message and closes the screen. On failure, shows the
        // message and keeps the screen with its entries.
        var apiCallingInterface: ApiCallingInterface = object : ApiCallingInterface {
            public override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            public override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
            }
        }
        // Only these two account parents send anything. With any other parent, no request is made
        // and no message appears.
        if (ApplicationLoader.getInstance().parent == "Sales Accounts") {
            ApiCallingHelper().callPostApi(this@CreateOrderActivity, WebLinks.getUrl("BackEntries/addSalesOrderVoucherDetails"), jsonObject, apiCallingInterface)
        }
        if (ApplicationLoader.getInstance().parent == "Purchase Accounts") {
            ApiCallingHelper().callPostApi(this@CreateOrderActivity, WebLinks.getUrl("BackEntries/addPurchaseOrderVoucherDetails"), jsonObject, apiCallingInterface)
        }
    }

    /**
     * Runs after onCreate and again on each return to this screen. It logs every item, recomputes
     * the totals and redraws the item list.
     */
    protected override fun onResume() {
        super.onResume()
        run {
            var i: Int = 0
            val j: Int = ApplicationLoader.getInstance().orderAddItemModels.size
            while (i < j) {
                LogHelper.e(
                        i.toString() + " " + ApplicationLoader.getInstance().orderAddItemModels[i].toString()
                )
                i++
            }
        }
        loadTotalAmount()
        orderAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * Recomputes subtotal, taxes, totalAmount and the three labels. Subtotal sums item amounts,
     * taxes sum the amount of every row in the new info list, and net then applies the extra
     * ledgers. Example, counting only tax rows: items 100 and 50 with taxes 18 and 9 give 150, 27
     * and 177, and a Debit extra ledger of 7 makes it 170.
     */
    fun loadTotalAmount() {
        addOrderItemNameTaxInfoModels = ArrayList<AddOrderItemNameTaxModel>()
        var subTotal: Double = 0.0
        var i: Int = 0
        val j: Int = ApplicationLoader.getInstance().orderAddItemModels.size
        while (i < j) {
            val orderAddItemModel: OrderAddItemModel =
                    ApplicationLoader.getInstance().orderAddItemModels[i]
            subTotal = subTotal + orderAddItemModel.amount.toDouble()
            // A header row per item built from its name and guid, placed before that item's tax
            // rows in the list.
            addOrderItemNameTaxInfoModels.add(
                    AddOrderItemNameTaxModel(
                            orderAddItemModel.itemName,
                            "",
                            0.0,
                            "",
                            "",
                            "",
                            false,
                            orderAddItemModel.itemGuid
                    )
            )
            var k: Int = 0
            val l: Int = orderAddItemModel.addOrderItemNameTaxModels.size
            while (k < l) {
                val addOrderItemNameTaxModel: AddOrderItemNameTaxModel =
                        orderAddItemModel.addOrderItemNameTaxModels[k]
                // isSelected is set on the item's own tax objects, not copies, so the flag stays
                // on them inside the shared list.
                addOrderItemNameTaxModel.isSelected = true
                addOrderItemNameTaxInfoModels.add(addOrderItemNameTaxModel)
                k++
            }
            i++
        }
        var taxesTotal: Double = 0.0
        var k: Int = 0
        val l: Int = addOrderItemNameTaxInfoModels.size
        while (k < l) {
            taxesTotal = taxesTotal + addOrderItemNameTaxInfoModels[k].amount
            k++
        }
        findViewById<TextView>(R.id.tvSubTotalValue).setText(
                Utility.getFormattedAmount(
                        subTotal
                )
        )
        findViewById<TextView>(R.id.tvTaxesAmount).setText(
                Utility.getFormattedAmount(
                        taxesTotal
                )
        )
        totalAmount = subTotal + taxesTotal
        run {
            var i: Int = 0
            val j: Int = ledgerOrderMoreModels.size
            while (i < j) {
                // Empty or "." amounts are skipped so an unfinished entry doesn't throw during a
                // refresh. In both voucher types, a Debit amount is subtracted and any other
                // value, Credit included, is added.
                if (ledgerOrderMoreModels[i].amount.length > 0 && ledgerOrderMoreModels[i].amount != ".") {
                    if (voucherType == "Purchase Order") {
                        if (ledgerOrderMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                            totalAmount = totalAmount - ledgerOrderMoreModels[i].amount.toDouble()
                        } else {
                            totalAmount = totalAmount + ledgerOrderMoreModels[i].amount.toDouble()
                        }
                    } else {
                        if (ledgerOrderMoreModels[i].debitCredit.lowercase(Locale.getDefault()) == "Debit".lowercase(Locale.getDefault())) {
                            totalAmount = totalAmount - ledgerOrderMoreModels[i].amount.toDouble()
                        } else {
                            totalAmount = totalAmount + ledgerOrderMoreModels[i].amount.toDouble()
                        }
                    }
                }
                i++
            }
        }
        findViewById<TextView>(R.id.tvNetAmountValue).setText(
                Utility.getFormattedAmount(
                        totalAmount
                )
        )
    }

    /**
     * Requests ledgers under ApplicationLoader's parent for the autocomplete. Names go into a
     * fresh list with a new adapter, since the adapter bound in onCreate holds the previous list
     * object. Parse errors are only logged, and a failed call does nothing, leaving the field
     * without suggestions.
     */
    private fun callLedgerNames() {
        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty(
                "parent",
                ApplicationLoader.getInstance().parent
        )
        ApiCallingHelper().callPostApi(this@CreateOrderActivity, WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject, object :
                ApiCallingInterface {
            public override fun onSuccess(
                    response: String,
                    message: String
            ) {
                try {
                    val jsonObjectData: JSONObject = JSONObject(response).getJSONObject("data")
                    val jsonArrayLedgerDetails: JSONArray =
                            jsonObjectData.getJSONArray("ledgerDetails")
                    ledgerOrderNames = ArrayList<String>()
                    var i: Int = 0
                    val j: Int = jsonArrayLedgerDetails.length()
                    while (i < j) {
                        val jsonObjectLedgerDetails: JSONObject =
                                jsonArrayLedgerDetails.getJSONObject(i)
                        val ledgerOrderModel: LedgerOrderModel = LedgerOrderModel(
                                JsonHelper.getString(jsonObjectLedgerDetails, "guid"),
                                JsonHelper.getString(
                                        jsonObjectLedgerDetails,
                                        "ledgerName"
                                ),
                                JsonHelper.getString(
                                        jsonObjectLedgerDetails,
                                        "parent"
                                )
                        )
                        ledgerOrderModels.add(ledgerOrderModel)
                        ledgerOrderNames.add(
                                JsonHelper.getString(
                                        jsonArrayLedgerDetails.getJSONObject(i),
                                        "ledgerName"
                                )
                        )
                        i++
                    }
                    ledgerOrderAdapter = AutoCompleteTextViewAdapter(
                            this@CreateOrderActivity,
                            ledgerOrderNames
                    )
                    findViewById<AutoCompleteTextView>(R.id.actLedgerName).setAdapter(ledgerOrderAdapter)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            public override fun onFailure(message: String) {}
        })
    }

    /**
     * Groups are fetched on first use, and once the cache holds any, the dialog opens from it
     * directly.
     */
    private fun onClickLedgerGroup() {
        if (ledgerOrderGroupModels.isEmpty()) {
            callLedgerGroup()
        } else {
            openDialogLedgerGroup()
        }
    }

    /**
     * Picking a group stores it as ledgerParent, empties the per-group cache and moves to the
     * second dialog, which therefore fetches ledgers for the newly picked group.
     */
    private fun openDialogLedgerGroup() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOrderActivity)
        val titleView: View = View.inflate(this@CreateOrderActivity, R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(titleView)
        val dialogView: View =
                View.inflate(this@CreateOrderActivity, R.layout.dialog_list_without_search, null)
        val recyclerView: RecyclerView = dialogView.findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this@CreateOrderActivity))
        // The listener dismisses the group dialog before the second request starts, so only one
        // list dialog is on screen at a time.
        ledgerOrderGroupDialogAdapter =
                LedgerOrderDialogAdapter(this@CreateOrderActivity, ledgerOrderGroupModels, object : OnLedgerOrderItemClickListener {
                    public override fun onItemClick(ledgerOrderModel: LedgerOrderModel) {
                        dialogLedgerGroup!!.dismiss()
                        ledgerParent = ledgerOrderModel.ledgerName
                        ledgerOrderGroupByParentModels.clear()
                        onClickLedgerGroupByParent()
                    }
                })
        recyclerView.setAdapter(ledgerOrderGroupDialogAdapter)
        builder.setView(dialogView)
        dialogLedgerGroup = builder.create()
        dialogLedgerGroup!!.show()
    }

    /**
     * Fetches all ledger groups for voucherType and appends them to the cache. The dialog opens
     * only after parsing finishes, so a parse error or a failed call is only logged or ignored and
     * no dialog appears.
     */
    private fun callLedgerGroup() {
        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this@CreateOrderActivity, WebLinks.getUrl("Ledgers/allLedgerGroups"), jsonObject, object :
                ApiCallingInterface {
            public override fun onSuccess(
                    response: String,
                    message: String
            ) {
                try {
                    val jsonObjectData: JSONObject = JSONObject(response).getJSONObject("data")
                    val jsonArrayLedgerGroups: JSONArray =
                            jsonObjectData.getJSONArray("ledgerGroups")
                    var i: Int = 0
                    val j: Int = jsonArrayLedgerGroups.length()
                    while (i < j) {
                        val ledgerOrderModel: LedgerOrderModel = LedgerOrderModel(
                                JsonHelper.getString(
                                        jsonArrayLedgerGroups.getJSONObject(i),
                                        "ledgerId"
                                ),
                                JsonHelper.getString(
                                        jsonArrayLedgerGroups.getJSONObject(i),
                                        "ledgerName"
                                ),
                                JsonHelper.getString(
                                        jsonArrayLedgerGroups.getJSONObject(i),
                                        "parentgroup"
                                )
                        )
                        ledgerOrderGroupModels.add(ledgerOrderModel)
                        i++
                    }
                    openDialogLedgerGroup()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            public override fun onFailure(message: String) {}
        })
    }

    /**
     * The cache is always empty here after a group pick, so this path fetches each time it follows
     * the first dialog.
     */
    private fun onClickLedgerGroupByParent() {
        if (ledgerOrderGroupByParentModels.isEmpty()) {
            callLedgerGroupByParent()
        } else {
            openDialogLedgerGroupByParent()
        }
    }

    /**
     * Shows the ledgers of the picked group. Each pick adds a new extra-ledger row, so picking the
     * same ledger twice adds two rows.
     */
    private fun openDialogLedgerGroupByParent() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@CreateOrderActivity)
        val titleView: View = View.inflate(this@CreateOrderActivity, R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(titleView)
        val dialogView: View =
                View.inflate(this@CreateOrderActivity, R.layout.dialog_list_without_search, null)
        val recyclerView: RecyclerView = dialogView.findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this@CreateOrderActivity))
        ledgerOrderGroupByParentDialogAdapter =
                LedgerOrderDialogAdapter(this@CreateOrderActivity, ledgerOrderGroupByParentModels, object : OnLedgerOrderItemClickListener {
                    public override fun onItemClick(ledgerOrderModel: LedgerOrderModel) {
                        dialogLedgerGroupByParent!!.dismiss()
                        ledgerParent = ledgerOrderModel.ledgerName
                        // The new row takes the ledger's name, parent, parent group and id, with
                        // Debit and an empty amount as defaults.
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
        recyclerView.setAdapter(ledgerOrderGroupByParentDialogAdapter)
        builder.setView(dialogView)
        dialogLedgerGroupByParent = builder.create()
        dialogLedgerGroupByParent!!.show()
    }

    /**
     * Loads ledgers under ledgerParent and then opens the second dialog. Each model takes guid,
     * name, parent and parentgroup, with guid given again as the last argument.
     */
    private fun callLedgerGroupByParent() {
        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
        )
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("parent", ledgerParent)
        ApiCallingHelper().callPostApi(this@CreateOrderActivity, WebLinks.getUrl("Ledgers/ledgersListByParent"), jsonObject, object :
                ApiCallingInterface {
            public override fun onSuccess(
                    response: String,
                    message: String
            ) {
                try {
                    val jsonObjectData: JSONObject = JSONObject(response).getJSONObject("data")
                    val jsonArrayLedgerDetails: JSONArray =
                            jsonObjectData.getJSONArray("ledgerDetails")
                    var i: Int = 0
                    val j: Int = jsonArrayLedgerDetails.length()
                    while (i < j) {
                        val ledgerOrderModel: LedgerOrderModel = LedgerOrderModel(
                                JsonHelper.getString(
                                        jsonArrayLedgerDetails.getJSONObject(i),
                                        "guid"
                                ),
                                JsonHelper.getString(
                                        jsonArrayLedgerDetails.getJSONObject(i),
                                        "ledgerName"
                                ),
                                JsonHelper.getString(
                                        jsonArrayLedgerDetails.getJSONObject(i),
                                        "parent"
                                ),
                                JsonHelper.getString(
                                        jsonArrayLedgerDetails.getJSONObject(i),
                                        "parentgroup"
                                ),
                                JsonHelper.getString(
                                        jsonArrayLedgerDetails.getJSONObject(i),
                                        "guid"
                                )
                        )
                        ledgerOrderGroupByParentModels.add(ledgerOrderModel)
                        i++
                    }
                    openDialogLedgerGroupByParent()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            public override fun onFailure(message: String) {}
        })
    }

    /**
     * Opens the picker on the last chosen day, or today before any pick.
     */
    private fun onClickDate() {
        DatePickerDialog(this, pickerListener, year, month, day).show()
    }

    /**
     * Writes the picked day into calenderDate and the year, month and day fields, then shows it in
     * etDate as "dd MMM yy". onClickOrder parses that same pattern back to yyyy-MM-dd. A
     * formatting exception is logged and leaves the field text as it was.
     */
    private val pickerListener: DatePickerDialog.OnDateSetListener =
            object : DatePickerDialog.OnDateSetListener {
                public override fun onDateSet(
                        view: DatePicker,
                        selectedYear: Int,
                        selectedMonth: Int,
                        selectedDay: Int
                ) {
                    calenderDate.set(Calendar.YEAR, selectedYear)
                    calenderDate.set(Calendar.MONTH, selectedMonth)
                    calenderDate.set(Calendar.DAY_OF_MONTH, selectedDay)
                    val calendar: Calendar = FinancialYearHelper.displayFinancialEndDate(
                            LoginHelper.getInstance().userData.companyEndYear
                    )
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1)
                    year = selectedYear
                    month = selectedMonth
                    day = selectedDay
                    try {
                        findViewById<EditText>(R.id.etDate).setText(
                            DateHelper.getFormattedDate(
                                        "dd MMM yy",
                                        calenderDate
                                 ).toString()
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message!!)
                    }
                }
            }

    /**
     * Back, the title bar's left button and a successful submit all close the screen through
     * Utility.killActivity instead of the default back handling.
     */
    public override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
