/*
 * Loads one saved contra voucher from the server, lets the user edit its date, number, narration
 * and ledger lines, and posts the edited voucher back. It can also fetch a PDF of the voucher and
 * then view, share or print it. The ledger lines live in the contraUpdateItemModels list on the
 * ApplicationLoader instance, not in this activity. onCreate clears that list before the adapter
 * is bound, and the detail request then fills it. Deleting a row and every onResume re-total and
 * refresh the list. The update payload is built from that list, with "By" rows turned back into
 * negative amounts.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ContraAddItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateContraItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ContraAddItemModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.Calendar
import java.util.Collections
import kotlinx.android.synthetic.main.activity_update_created_contra.*
import org.json.JSONObject

class UpdateCreatedContraActivity : AppCompatActivity() {

    /**
     * Bound to the shared contraUpdateItemModels list in onCreate, before callVoucherDetails runs,
     * so the response callback can notify it.
     */
    private lateinit var contraAddItemAdapter: ContraAddItemAdapter
    /**
     * Sum of the amounts of every row whose type is not "By"; loadTotalAmount rebuilds it and
     * checkValidation compares it with debitAmount.
     */
    private var creditAmount = 0.0
    /**
     * day, month and year are the date picker's starting selection; month is zero-based, as
     * Calendar.MONTH returns it.
     */
    private var day = 0
    /**
     * Sum of the amounts of the "By" rows, rebuilt by loadTotalAmount.
     */
    private var debitAmount = 0.0
    /**
     * The PDF options dialog, kept so the Cancel choice can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Holds the voucherdetails object from the last successful load; reading it before a load
     * succeeds throws UninitializedPropertyAccessException.
     */
    private lateinit var jsonObjectResponse: JSONObject
    private var month = 0
    private var year = 0
    /**
     * Sent as voucher_id in the detail, update and PDF requests.
     */
    private var voucherId = ""
    /**
     * Filled from the loaded details; onClickOrder sends the update only when it equals "Contra".
     */
    private var voucherReservedName = ""
    /**
     * voucherType and parentType are copied unchanged from the loaded details into the update
     * payload.
     */
    private var voucherType = ""
    private var parentType = ""
    /**
     * Empty unless the "status" extra is passed in; it drives isCanEdited and is forwarded to the
     * item screen.
     */
    private var status = ""
    /**
     * Holds partyLedgerGuid from the loaded voucher details.
     */
    private var partyId = ""

    /**
     * Case-insensitive, so "Completed" also makes this false. An empty status, which is the case
     * when no extra was passed, counts as editable.
     */
    private val isCanEdited: Boolean
        get() = !status.lowercase() .equals("COMPLETED".lowercase())

    /**
     * Handed to the adapter. Update opens UpdateContraItemActivity with the row index as "itemId"
     * plus the current status. Delete asks for confirmation first.
     */
    private val onCreateContraItemClickListener = object : OnCreateContraItemClickListener {
        override fun onUpdateClick(position: Int) {
            Utility.callActivity(this@UpdateCreatedContraActivity, UpdateContraItemActivity::class.java, "itemId", position, "status", status)
        }

        override fun onDeleteClick(position: Int) {
            openDeleteDialog(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_contra)

        tvTitle?.text = resources.getString(R.string.str_update_contra)

        // Any "status" extra locks the narration and number fields and hides the add and update
        // controls, whatever its value. The click handlers also check isCanEdited on their own.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            etNarrationComment.isEnabled = false
            etVoucherNumber.isEnabled = false
            tvAddParticulars.visibility = View.INVISIBLE
            btnUpdateContra.visibility = View.GONE
        }

        // Back in the toolbar goes through onBackPressed, which calls Utility.killActivity.
        llLeft.setOnClickListener { onBackPressed() }

        // The right toolbar button becomes a share icon that starts the PDF flow.
        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }

        // The !! throws NullPointerException when the activity is started without a voucherId
        // extra.
        voucherId = intent.getStringExtra("voucherId")!!
        // Only a prefill; the voucherNumber from the loaded details overwrites it.
        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }

        // The picker defaults to today until the loaded voucher date replaces these values.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        // On Click Listeners
        etDate.setOnClickListener { if (isCanEdited) onClickDate() }
        // Launched with no extras, so the item screen gets no row index.
        tvAddParticulars.setOnClickListener { if (isCanEdited) Utility.callActivity(this, UpdateContraItemActivity::class.java) }
        // Validation runs only when editing is allowed, and the request is built only when
        // validation passes.
        btnUpdateContra.setOnClickListener { if (isCanEdited && checkValidation()) onClickOrder() }

        //List Initialization
        ApplicationLoader.getInstance().contraUpdateItemModels.clear()
        // The list was just cleared, because it is application-wide and could still hold rows from
        // another voucher. The last argument is 1 when editable and 0 otherwise.
        contraAddItemAdapter = ContraAddItemAdapter(this, ApplicationLoader.getInstance().contraUpdateItemModels, onCreateContraItemClickListener, if (isCanEdited) 1 else 0)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = contraAddItemAdapter

        // Get Voucher Details
        callVoucherDetails()

        // Both totals start at zero; loadTotalAmount overwrites them once the details arrive.
        tvDebitTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvCreditTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * On confirmation it removes the row at pos, the index captured here, not the position the
     * dialog callback receives. It then refreshes the list and recomputes the totals.
     */
    private fun openDeleteDialog(pos: Int) {
        ToastHelper.displayDialogOkCancel(this, resources.getString(R.string.str_are_you_sure_you_want_to_delete), object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                ApplicationLoader.getInstance().contraUpdateItemModels.removeAt(pos)
                contraAddItemAdapter.notifyDataSetChanged()
                loadTotalAmount()
            }
        })
    }

    /**
     * Posts companyId and voucher_id. On success it reads data.voucherdetails into the form fields
     * and rebuilds the shared list from its ledgerEntries.
     */
    private fun callVoucherDetails() {
        val jobj = JsonObject()
        jobj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jobj.addProperty("voucher_id", voucherId)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"), jobj, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val dataJsonObject = JSONObject(response).getJSONObject("data")
                jsonObjectResponse = dataJsonObject.getJSONObject("voucherdetails")

                partyId = JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails") , "partyLedgerGuid")
                // The voucher date is parsed with the "dd MMM yy" pattern. It also resets the
                // picker's year, month and day, so the picker opens on the saved date.
                calenderDate = DateHelper.getFormattedCalendar("dd MMM yy", JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "voucherDate"))
                year = calenderDate.get(Calendar.YEAR)
                month = calenderDate.get(Calendar.MONTH)
                day = calenderDate.get(Calendar.DAY_OF_MONTH)
                etDate.setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString())
                etVoucherNumber.setText(JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "voucherNumber"))
                voucherType = JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "voucherType")
                parentType = JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "parentType")
                voucherReservedName = JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "voucherReservedName")
                try {
                    // onClickOrder stores the narration as a header, then "     -----     ", then
                    // the comment. Splitting once at the first "-----" gives the comment back: "Id
                    // : 12     -----     rent" yields "rent". With no separator, the field keeps
                    // what it had.
                    val narrationArray = JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "narration").split("-----", limit = 2)
                    if (narrationArray.size > 1) {
                        etNarrationComment.setText(narrationArray[1].trim())
                    }
                } catch (e: Exception) {
                    etNarrationComment.setText(JsonHelper.getString(dataJsonObject.getJSONObject("voucherdetails"), "narration"))
                    LogHelper.e(e.message)
                }

                val ledgerEntries = dataJsonObject.getJSONObject("voucherdetails").getJSONArray("ledgerEntries")

                for (j in 0 until ledgerEntries.length()) {
                    // Example: an amount of -500 gives type "By" with amount "500.0", and 200
                    // gives "To" with "200.0". onClickOrder puts the sign back.
                    val ledgerEntriesObject = ledgerEntries.getJSONObject(j)
                    // Negative amounts are "By" entries, the rest "To"
                    val ledgerEntry = ContraAddItemModel(
                            if (JsonHelper.getDouble(ledgerEntriesObject, "amount") < 0) "By" else "To",
                            JsonHelper.getString(ledgerEntriesObject, "ledgerName"),
                            JsonHelper.getString(ledgerEntriesObject, "ledgerGuid"),
                            JsonHelper.getString(ledgerEntriesObject, "ledgerGroup"),
                            JsonHelper.getString(ledgerEntriesObject, "ledgerGroupParent"),
                            JsonHelper.getString(ledgerEntriesObject, "masterReservedName"),
                            Utility.getAbsoluteValue(JsonHelper.getDouble(ledgerEntriesObject, "amount")).toString(),
                            "", "", "", "", ""
                    )
                    // getJSONArray throws JSONException when an entry has no bankAllocationDetails
                    // key. Only the first allocation is read.
                    val bankAllocationDetailsArray = ledgerEntriesObject.getJSONArray("bankAllocationDetails")
                    if (bankAllocationDetailsArray.length() > 0) {
                        val obj = bankAllocationDetailsArray.getJSONObject(0)
                        // This marker is the exact text that onClickOrder checks,
                        // case-insensitively, before it rebuilds a bank allocation.
                        ledgerEntry.isBankAccount = "Bank Accounts"
                        ledgerEntry.chequeCalenderDate = JsonHelper.getString(obj, "InstrumentDate")
                        ledgerEntry.chequeNumber = JsonHelper.getString(obj, "name")
                        ledgerEntry.transactionType = JsonHelper.getString(obj, "transactionType")
                        ledgerEntry.bankName = JsonHelper.getString(obj, "bankName")
                    }
                    ApplicationLoader.getInstance().contraUpdateItemModels.add(ledgerEntry)
                }
                // Totals are computed before the refresh so both reflect the rows just added.
                loadTotalAmount()
                contraAddItemAdapter.notifyDataSetChanged()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * The checks run in order, and only the first failure is shown: voucher number, then at least
     * one row, then balance. The amounts are compared as formatted strings, so only a difference
     * visible after formatting fails the check.
     */
    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false

        } else if (ApplicationLoader.getInstance().contraUpdateItemModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_particulars_to_update_contra)
            return false

        } else if (Utility.getFormattedAmount(debitAmount) != Utility.getFormattedAmount(creditAmount)) {
            ToastHelper.displayDialog(this, R.string.str_debit_credit_amount_must_equal)
            return false
        }
        return true
    }

    private fun onClickOrder() {
        // Builds the narration header as "Id : <number>", plus "Created By" with the user's name
        // when a first name exists. A non-empty comment is appended after the "-----" separator
        // that callVoucherDetails splits on.
        val narrationCreatedName = StringBuilder()
        narrationCreatedName.append("Id : ${etVoucherNumber.text}     ")
        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narrationCreatedName.append("Created By : ${LoginHelper.getInstance().userData.firstName} ${LoginHelper.getInstance().userData.lastName}")
        }

        val jobj = JsonObject()
        jobj.addProperty("voucher_id", voucherId)
        // An empty date field sends an empty string. Otherwise the text is converted from "dd MMM
        // yy" to "yyyy-MM-dd"; referenceDate gets the same value.
        jobj.addProperty("voucherDate",
                if (etDate.text.toString() == "") {
                    "" ;
                } else {
                    DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
                })
        jobj.addProperty("referenceDate",
                if (etDate.text.toString() == "") {
                    "" ;
                } else {
                    DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString())
                })
        jobj.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jobj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // Falls back to companyId when the user's company_id is empty.
        jobj.addProperty("company_id", if (LoginHelper.getInstance().userData.company_id.isEmpty()) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id)
        jobj.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jobj.addProperty("voucherType", voucherType)
        jobj.addProperty("partyGuid", "")
        jobj.addProperty("partyName", "")
        jobj.addProperty("isTransfer", "0")
        jobj.addProperty("transferComment", "")
        jobj.addProperty("narration", narrationCreatedName.toString() + if (etNarrationComment.text.toString().isEmpty()) "" else "     -----     " + etNarrationComment.text.toString())
        jobj.addProperty("isInvoice", "No")
        jobj.addProperty("parentType", parentType)
        jobj.addProperty("reference", etVoucherNumber.text.toString())
        jobj.addProperty("conSigneegstin", "")
        jobj.addProperty("basicBuyerAddress", "")
        jobj.addProperty("basicSenderAddress", "")
        jobj.addProperty("partygstIn", "")
        // The party fields start empty and stay empty unless the loop below finds a matching row.
        jobj.addProperty("partyLedgerGuid", "")
        jobj.addProperty("partyLedgerName", "")

        // The first sundry creditor or debtor becomes the party ledger
        run loop@{ (0 until ApplicationLoader.getInstance().contraUpdateItemModels.size).forEach {
            val k = ApplicationLoader.getInstance().contraUpdateItemModels[it]
            if (k.masterReservedName.lowercase() == "Sundry Creditors".lowercase() || k.masterReservedName.lowercase()  == "Sundry Debtors".lowercase()) {
                jobj.addProperty("partyLedgerGuid", k.ledgerId)
                jobj.addProperty("partyLedgerName", k.ledgerName)
                return@loop
            }
        }
        }

        jobj.add("StockItemEntries", JsonArray())
        val array = JsonArray()

        for (p in  0 until ApplicationLoader.getInstance().contraUpdateItemModels.size) {
            val k = ApplicationLoader.getInstance().contraUpdateItemModels[p]
            val jsonleadge = JsonObject()
            jsonleadge.addProperty("ledgerGuid", k.ledgerId)
            jsonleadge.addProperty("ledgerName", k.ledgerName)
            // Reverses the load's sign split: a "By" row with "500.0" is sent as -500.0, and every
            // other row is sent positive.
            jsonleadge.addProperty("amount", if (k.type.lowercase() == "By".lowercase()) -k.amount.toDouble() else k.amount.toDouble())
            jsonleadge.addProperty("ledgerGroup", k.parent)
            jsonleadge.addProperty("ledgerGroupParent", k.parentGroup)
            // Added empty first. For bank rows, adding the same key again on the Gson JsonObject
            // replaces this empty array.
            jsonleadge.add("bankAllocationDetails", JsonArray())
            jsonleadge.add("billAllocationdetails", JsonArray())

            // Only rows marked "Bank Accounts" get an allocation, and it carries the same signed
            // amount as the ledger entry.
            if (k.isBankAccount.lowercase() == "Bank Accounts".lowercase()) {
                val bankAllocationDetails = JsonArray()
                val bnkObj = JsonObject()
                if (etDate.text.toString() == "") {
                    bnkObj.addProperty("date", "")
                } else {
                    bnkObj.addProperty("date", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString()))
                }
                // Keeps the cheque date from the loaded allocation when there is one. Otherwise it
                // uses calenderDate, the voucher date, in "yyyy-MM-dd".
                bnkObj.addProperty("InstrumentDate", if (k.chequeCalenderDate.length > 0) k.chequeCalenderDate else DateHelper.getFormattedDate("yyyy-MM-dd",calenderDate))
                bnkObj.addProperty("name", k.chequeNumber)
                bnkObj.addProperty("transactionType", k.transactionType)
                bnkObj.addProperty("micrCode", "")
                bnkObj.addProperty("ifsCode", "")
                bnkObj.addProperty("bankName", k.bankName)
                bnkObj.addProperty("narration", "")
                bnkObj.addProperty("bankBranchName", "")
                bnkObj.addProperty("paymentGateway", "")
                bnkObj.addProperty("accountNumber", "")
                bnkObj.addProperty("paymentFavouring", k.ledgerName)
                bnkObj.addProperty("transactionName", "")
                bnkObj.addProperty("accountType", "")
                bnkObj.addProperty("deliveryMode", "")
                bnkObj.addProperty("deliveryTo", "")
                bnkObj.addProperty("cardNumber", "")
                bnkObj.addProperty("bankcode", "")
                bnkObj.addProperty("amount", if (k.type.lowercase()  == "By".lowercase()) -k.amount.toDouble() else k.amount.toDouble())
                bankAllocationDetails.add(bnkObj)
                jsonleadge.add("bankAllocationDetails", bankAllocationDetails)
            } else {
                jsonleadge.add("bankAllocationDetails", JsonArray())
            }
            array.add(jsonleadge)
        }
        jobj.add("ledgerEntries", array)
        LogHelper.e(jobj.toString())

        // On success it shows the server's message and leaves the screen through onBackPressed.
        val result = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // The comparison is case-sensitive. For any other reserved name, no request is sent and no
        // message is shown.
        if (voucherReservedName == "Contra") {
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/updateContraVoucherDetails"), jobj, result)
        }
    }

    override fun onResume() {
        super.onResume()
        // Sorting by the type string puts "By" rows before "To" rows, since 'B' sorts before 'T'.
        // This runs on first display and every time the user returns from the item screen.
        Collections.sort(ApplicationLoader.getInstance().contraUpdateItemModels, Comparator { l1, l2 -> l1.type.compareTo(l2.type) })
        loadTotalAmount()
        contraAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * Adds "By" amounts into debitAmount and all other rows into creditAmount. Example: By 500, To
     * 300 and To 200 give 500 on each side, so checkValidation passes.
     */
    fun loadTotalAmount() {
        debitAmount = 0.0
        creditAmount = 0.0
        for (p in 0 until ApplicationLoader.getInstance().contraUpdateItemModels.size) {
            val k = ApplicationLoader.getInstance().contraUpdateItemModels[p]
            if (k.type.lowercase() == "By".lowercase() ) {
                debitAmount = debitAmount + k.amount.toDouble()
            } else {
                creditAmount = creditAmount + k.amount.toDouble()
            }
        }
        tvDebitTotal.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(debitAmount))
        tvCreditTotal.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(creditAmount))
    }

    private fun onClickDate() {
        // Opens on the stored year, month and day: today at first, then the loaded date or the
        // last pick.
        val datePickerDialog = DatePickerDialog(this, pickerListener, year, month, day)
        datePickerDialog.show()
    }

    /**
     * Initialised when the activity is constructed, before onCreate runs. onCreate and the load
     * replace it, and the picker listener changes it in place.
     */
    private var calenderDate = Calendar.getInstance()
    /**
     * Stores the picked values so the picker reopens on them, then writes the date to etDate in
     * "dd MMM yy".
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
        calenderDate.set(Calendar.YEAR, selectedYear)
        calenderDate.set(Calendar.MONTH, selectedMonth)
        calenderDate.set(Calendar.DAY_OF_MONTH, selectedDay)
        val fyd = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
        fyd.set(Calendar.YEAR, fyd.get(Calendar.YEAR) + 1)
        year = selectedYear
        month = selectedMonth
        day = selectedDay
        try {
            etDate.setText((DateHelper.getFormattedDate("dd MMM yy", calenderDate)).toString())
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * Proceeds only if PermissionHelper reports both storage permissions granted. If not,
     * onRequestPermissionsResult calls this again after approval. The response's htmlString is
     * rendered into a PDF at the path built from fileName.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val jobj = JsonObject()
            jobj.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jobj.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            jobj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jobj.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jobj.addProperty("voucher_id", voucherId)

            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForVoucherDetailsForJournalsOrContraFromSync"), jobj, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Below KITKAT, no PDF is made and a message is shown instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            val dataJsonObject = JSONObject(response).getJSONObject("data")
                            // The loading indicator is dismissed in the success callback, in the
                            // failure callback and in the catch block, so no path leaves it
                            // showing.
                            LoadingHelper.getInstance().show(this@UpdateCreatedContraActivity)
                            val filePath = FileHelper.getPdfFilePath(JsonHelper.getString(dataJsonObject, "fileName"))
                            Html2Pdf.Companion.Builder().context(this@UpdateCreatedContraActivity).html(JsonHelper.getString(dataJsonObject, "htmlString")).file(File(filePath)).build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    showPdfOptionDialog(filePath)
                                }

                                override fun onFailed() {
                                    LoadingHelper.getInstance().dismiss()
                                    ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                }
                            })
                        } else {
                            ToastHelper.displayDialog(this@UpdateCreatedContraActivity, this@UpdateCreatedContraActivity.resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }

    /**
     * The choice index maps to R.array.group_of_sharepdf in the order view, share, print, cancel,
     * so that array's order must match these branches.
     */
    fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(resources.getStringArray(R.array.group_of_sharepdf)) { dialog, which ->
            when (which) {
                0 -> { //view
                    // The viewer gets the file path in the "ledgers" extra and a fixed "Sales
                    // Report" name.
                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }
                1 -> { //Share
                    val intent = Intent(Intent.ACTION_SEND)
                    // The FileProvider authority comes from a string resource and must match the
                    // provider declared for the app.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, resources.getString(R.string.file_provider_authority), File(filePath)))
                    intent.type = "application/pdf"
                    // The read grant lets the receiving app open the content URI.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(intent)
                }
                2 -> { //Print
                    val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)
                    val printManager = getSystemService(PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this, filePath)
                        // The file name is used as the print job name.
                        printManager.print(fileName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                3 -> { //Cancel
                    // Here dialog is the lambda's own parameter, not the field, and dismissing it
                    // closes this list dialog.
                    dialog?.dismiss()
                }
            }
        }
        // Stored in the field so it can be reached after creation.
        dialog = builder.create()
        dialog?.show()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    override fun onBackPressed() {
        // Used for both back actions and after a successful update.
        Utility.killActivity(this)
    }
}
