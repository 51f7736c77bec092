/*
 * Builds and submits a contra voucher from rows kept in a list on the ApplicationLoader instance.
 * Rows are added and edited in AddContraItemActivity and deleted here. The adapter wraps that same
 * list, so each onResume sorts it by type, recomputes the totals and refreshes the view.
 * Submitting checks the voucher number, that rows exist and that By and To amounts net to zero. It
 * then turns the rows into a JSON voucher with signed ledger entries and bank allocations, and
 * posts it to the contra endpoint.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ContraAddItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateContraItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ContraAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_create_contra.*
import java.math.BigDecimal
import java.util.Calendar
import java.util.Collections

class CreateContraActivity : AppCompatActivity() {

    /**
     * Running totals of By rows and of all other rows; loadTotalAmount zeroes and rebuilds both on
     * every call.
     */
    private var debitAmount: Double = 0.0
    private var creditAmount: Double = 0.0

    private var voucherType = ""
    private var partyId = ""
    private var partyName = ""

    private lateinit var contraAddItemAdapter: ContraAddItemAdapter
    /**
     * Row callbacks from the adapter; positions index the shared list in its current sorted order.
     */
    private val onCreateContraItemClickListener = object : OnCreateContraItemClickListener {
        override fun onUpdateClick(position: Int) {
            // Editing reopens AddContraItemActivity with the row index as "itemId"; the changed
            // row is picked up again in onResume.
            Utility.callActivity(this@CreateContraActivity, AddContraItemActivity::class.java, "itemId", position)
        }

        override fun onDeleteClick(posi: Int) {
            // Removal happens only after the user confirms; the outer posi is used, not the
            // dialog's position argument.
            ToastHelper.displayDialogOkCancel(this@CreateContraActivity, resources.getString(R.string.str_are_you_sure_you_want_to_delete), object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    ApplicationLoader.getInstance().contraAddItemModels.removeAt(posi)
                    contraAddItemAdapter.notifyDataSetChanged()
                    loadTotalAmount()
                }
            })
        }
    }

    /**
     * Holds today's date until the user picks one; it also supplies the default instrument date
     * for bank rows.
     */
    private var calenderDate: Calendar = Calendar.getInstance()
    /**
     * Initial selection for the date dialog, updated after each pick so the dialog reopens on the
     * last chosen day.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_contra)

        tvTitle?.text = resources.getString(R.string.str_create_contra)
        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.INVISIBLE

        // All intent extras are optional, but when "ledgerName" is present "ledgerId" must be too,
        // or the !! throws.
        if (intent.hasExtra("voucherNumber")) {
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        }

        if (intent.hasExtra("ledgerName")) {
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!
        }

        if (intent.hasExtra("type")) {
            voucherType = intent.getStringExtra("type")!!
        }

        // MONTH is zero-based as Calendar returns it, which is the form DatePickerDialog expects.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        etDate.setOnClickListener { onClickDate() }
        tvAddParticulars.setOnClickListener { Utility.callActivity(this, AddContraItemActivity::class.java) }
        // Submission goes ahead only when every check in checkValidation passes.
        btnCreateContra.setOnClickListener { if (checkValidation()) onClickOrder() }

        // The shared list starts empty for each new contra; a recreated screen keeps its rows. The
        // adapter wraps this same list instance, so rows added elsewhere show up after
        // notifyDataSetChanged in onResume.
        if (savedInstanceState == null) ApplicationLoader.getInstance().contraAddItemModels.clear()
        contraAddItemAdapter = ContraAddItemAdapter(this, ApplicationLoader.getInstance().contraAddItemModels, onCreateContraItemClickListener)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = contraAddItemAdapter

        // Placeholder totals; onResume runs right after this and replaces them via
        // loadTotalAmount.
        tvDebitTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvCreditTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }


    /**
     * Checks run in order, and only the first failure shows a dialog: voucher number, then at
     * least one row, then balanced amounts.
     */
    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        }

        if (ApplicationLoader.getInstance().contraAddItemModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_particulars_to_create_contra)
            return false
        }

        // The totals must match exactly. They are summed here as decimals from the current rows.
        val totalDifference = ApplicationLoader.getInstance().contraAddItemModels.fold(BigDecimal.ZERO) { sum, ledger ->
            if (ledger.type.toLowerCase() == "By".toLowerCase()) sum.add(BigDecimal(ledger.amount.toString())) else sum.subtract(BigDecimal(ledger.amount.toString()))
        }
        // signum ignores scale, so a difference of 0.00 passes. Example: By 250, To 100 and To 150
        // gives 250 - 100 - 150 = 0, which is accepted.
        if (totalDifference.signum() != 0) {
            ToastHelper.displayDialog(this, R.string.str_debit_credit_amount_must_equal)
            return false
        }

        return true
    }

    /**
     * Builds the request body from the form and the shared rows, then posts it.
     */
    private fun onClickOrder() {
        val narration = StringBuilder()
        narration.append("Id : " + etVoucherNumber.text.toString() + "     ")
        // Needs a logged-in user with a non-null first name, or the !! throws. The narration reads
        // "Id : <number>" followed by the creator's name, then the optional comment after a dash
        // separator.
        if (LoginHelper.instance.userData?.firstName!!.isNotEmpty()) {
            narration.append("Created By : " + LoginHelper.instance.userData?.firstName + " " + LoginHelper.instance.userData?.lastName)
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData?.userId)

        // An empty date field sends empty strings. Otherwise the displayed "dd MMM yy" text is
        // converted to "yyyy-MM-dd".
        if (etDate.text.toString().equals("")) {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty("voucherDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString()))
            jsonObject.addProperty("referenceDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString()))
        }

        jsonObject.addProperty("companyId", LoginHelper.instance.userData?.companyId)
        // Falls back to companyId only when company_id is an empty string. A null company_id fails
        // the length check and is sent as is.
        jsonObject.addProperty("company_id", if(LoginHelper.instance.userData?.company_id?.length==0) LoginHelper.instance.userData?.companyId else LoginHelper.instance.userData?.company_id)

        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        // The voucher type comes from the loader, not from the "type" intent extra.
        jsonObject.addProperty("voucherType", ApplicationLoader.getInstance().voucherTypeName)
        jsonObject.addProperty("partyGuid", "")
        jsonObject.addProperty("partyName", "")
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("transferComment", "")
        jsonObject.addProperty("narration", narration.toString() + if (etNarrationComment.text.toString().isEmpty()) "" else "     -----     " + etNarrationComment.text.toString())
        jsonObject.addProperty("isInvoice", "No")
        jsonObject.addProperty("parentType", ApplicationLoader.getInstance().voucherParent)
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())

        jsonObject.addProperty("conSigneegstin", "")
        jsonObject.addProperty("basicBuyerAddress", "")
        jsonObject.addProperty("basicSenderAddress", "")
        jsonObject.addProperty("partygstIn", "")
        jsonObject.addProperty("partyLedgerGuid", "")
        jsonObject.addProperty("partyLedgerName", "")
        // The party ledger is the first "To" row. If there is none, the empty strings set above
        // remain.
        for (i in 0 until ApplicationLoader.getInstance().contraAddItemModels.size) {
            val ledger = ApplicationLoader.getInstance().contraAddItemModels[i]
            if (ledger.type.toLowerCase() == "To".toLowerCase()){
                jsonObject.addProperty("partyLedgerGuid", ledger.ledgerId)
                jsonObject.addProperty("partyLedgerName", ledger.ledgerName)
                break
            }
        }

        jsonObject.add("StockItemEntries", JsonArray())

        val jsArrayLedgerEntries = JsonArray()
        for (i in 0 until ApplicationLoader.getInstance().contraAddItemModels.size) {
            val ledger = ApplicationLoader.getInstance().contraAddItemModels[i]

            val jsLedger = JsonObject()
            jsLedger.addProperty("ledgerGuid", ledger.ledgerId)
            jsLedger.addProperty("ledgerName", ledger.ledgerName)

            // By rows are sent negative and To rows positive. For example, By 500 becomes -500.0
            // and To 500 becomes 500.0.
            jsLedger.addProperty("amount", if (ledger.type.toLowerCase() == "By".toLowerCase()) -(ledger.amount.toDouble()) else (ledger.amount.toDouble()))
            jsLedger.addProperty("ledgerGroup", ledger.parent)
            jsLedger.addProperty("ledgerGroupParent", ledger.parentGroup)

            // Default empty allocations. The bank branch below replaces bankAllocationDetails
            // under the same key, since JsonObject.add overwrites an existing member.
            jsLedger.add("bankAllocationDetails", JsonArray())
            jsLedger.add("billAllocationdetails", JsonArray())


            // bank account
            if (ledger.isBankAccount.toLowerCase() == "Bank Accounts".toLowerCase()) {
                val jsonArray = JsonArray()

                val jsonObjectBankAllocationDetails = JsonObject()
                if (etDate.text.toString().equals("")) {
                    jsonObjectBankAllocationDetails.addProperty("date", "")
                } else {
                    jsonObjectBankAllocationDetails.addProperty("date", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", etDate.text.toString()))
                }
               // Uses the row's own cheque date when set. Otherwise it uses the screen's calendar
               // date, which is today unless a date was picked.
               jsonObjectBankAllocationDetails.addProperty("InstrumentDate", if(ledger.chequeCalenderDate.isNotEmpty()) ledger.chequeCalenderDate else DateHelper.getFormattedDate("yyyy-MM-dd", calenderDate))
                jsonObjectBankAllocationDetails.addProperty("name", ledger.chequeNumber)
                jsonObjectBankAllocationDetails.addProperty("transactionType", ledger.transactionType)
                jsonObjectBankAllocationDetails.addProperty("micrCode", "")
                jsonObjectBankAllocationDetails.addProperty("ifsCode", "")
                jsonObjectBankAllocationDetails.addProperty("bankName", ledger.bankName)
                jsonObjectBankAllocationDetails.addProperty("narration", "")
                jsonObjectBankAllocationDetails.addProperty("bankBranchName", "")
                jsonObjectBankAllocationDetails.addProperty("paymentGateway", "")
                jsonObjectBankAllocationDetails.addProperty("accountNumber", "")
                jsonObjectBankAllocationDetails.addProperty("paymentFavouring", ledger.ledgerName)
                jsonObjectBankAllocationDetails.addProperty("transactionName", "")
                jsonObjectBankAllocationDetails.addProperty("accountType", "")
                jsonObjectBankAllocationDetails.addProperty("deliveryMode", "")
                jsonObjectBankAllocationDetails.addProperty("deliveryTo", "")
                jsonObjectBankAllocationDetails.addProperty("cardNumber", "")
                jsonObjectBankAllocationDetails.addProperty("bankcode", "")

                // Same sign rule as the ledger amount, so the allocation matches its ledger entry.
                jsonObjectBankAllocationDetails.addProperty("amount", if (ledger.type.toLowerCase() == "By".toLowerCase()) -(ledger.amount.toDouble()) else (ledger.amount.toDouble()))
                jsonArray.add(jsonObjectBankAllocationDetails)

                jsLedger.add("bankAllocationDetails", jsonArray)
            } else {
                jsLedger.add("bankAllocationDetails", JsonArray())
            }

            jsArrayLedgerEntries.add(jsLedger)
        }
        jsonObject.add("ledgerEntries", jsArrayLedgerEntries)

        LogHelper.e(jsonObject.toString())

        val objectInterface = object : ApiCallingInterface {
            // On success the screen closes. On failure it stays open with the rows kept, so the
            // user can resubmit.
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }
        // The request is sent only when the loader's parent is "Contra".
        if (ApplicationLoader.getInstance().parent == "Contra") {
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addContraVoucherDetails"), jsonObject, objectInterface)
        }
    }

    /**
     * Sums rows as doubles for display, apart from the decimal sum used in checkValidation. By
     * rows count as debit and all other types as credit.
     */
    fun loadTotalAmount() {
        debitAmount = 0.0
        creditAmount = 0.0

        for (i in 0 until ApplicationLoader.getInstance().contraAddItemModels.size) {
            val ledger = ApplicationLoader.getInstance().contraAddItemModels[i]

            if (ledger.type.toLowerCase() == "By".toLowerCase()) {
                debitAmount += ledger.amount.toDouble()
            } else {
                creditAmount += ledger.amount.toDouble()
            }
        }

        // Absolute values are shown, so the sign of the stored amounts does not affect the
        // display.
        tvDebitTotal.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(debitAmount))
        tvCreditTotal.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(creditAmount))
    }

    /**
     * Stores the picked date in calenderDate and in the dialog fields, then shows it as "dd MMM
     * yy".
     */
    private val pickerListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
            calenderDate.set(Calendar.YEAR, year)
            calenderDate.set(Calendar.MONTH, month)
            calenderDate.set(Calendar.DAY_OF_MONTH, day)

            val endDate = FinancialYearHelper.displayFinancialEndDate(LoginHelper.instance.userData!!.companyEndYear)
            endDate.set(Calendar.YEAR, endDate.get(Calendar.YEAR) + 1)

            this@CreateContraActivity.year = year
            this@CreateContraActivity.month = month
            this@CreateContraActivity.day = day

            // If formatting throws, the error is logged and the field keeps its previous text.
            try {
                etDate!!.setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString())
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }

        }
    }

    private fun onClickDate() {
        val dialog = DatePickerDialog(this, pickerListener, year, month, day)
        dialog.show()
    }

    /**
     * Closes through Utility.killActivity instead of the default back handling. Both the toolbar
     * button and a successful post use this path.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    /**
     * Runs on first display and after returning from AddContraItemActivity. Sorting by type with
     * case-sensitive compareTo puts "By" rows before "To" rows, because 'B' sorts before 'T'. The
     * totals and the list are then refreshed so positions match the adapter.
     */
    override fun onResume() {
        super.onResume()
        Collections.sort(ApplicationLoader.getInstance().contraAddItemModels, object : Comparator<ContraAddItemModel> {
            override fun compare(first: ContraAddItemModel, second: ContraAddItemModel): Int {
                return (first.type.compareTo(second.type))
            }
        })
        loadTotalAmount()
        contraAddItemAdapter.notifyDataSetChanged()
    }
}
