/*
 * Builds a journal voucher from debit and credit entries kept in the list on the ApplicationLoader
 * singleton, then posts it as JSON. AddJournalItemActivity adds entries to that list and edits
 * them in place, and each return here runs onResume, which sorts the list, rebuilds the totals and
 * refreshes the adapter. The create button runs checkValidation and then onClickOrder, which sends
 * a request only when ApplicationLoader's parent is "Journal". The date picker updates
 * calenderDate and the year, month and day fields. onClickOrder later reads calenderDate and the
 * etDate text.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.JournalAddItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateJournalItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.JournalAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.util.Calendar
import java.util.Collections
import java.util.Comparator

class CreateJournalActivity : AppCompatActivity() {
    private lateinit var journalAddItemAdapter: JournalAddItemAdapter

    /**
     * Running sums that only loadTotalAmount rebuilds, starting from zero each call. They feed the
     * two total labels only, while checkValidation sums the entries again as BigDecimal through
     * totalFor.
     */
    private var debitAmount: Double = 0.0
    private var creditAmount: Double = 0.0
    private var voucherType: String = ""
    private var partyName: String = ""
    private var partyId: String = ""
    /**
     * The date the picker opens on. onCreate sets it to today and each pick replaces it; month is
     * zero-based because it comes from Calendar.MONTH.
     */
    private var year: Int = 0
    private var month:Int = 0
    private var day: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_journal)
        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        if (tvTitle != null) {
            tvTitle.text = resources.getString(R.string.str_create_journal)
        }
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.visibility = View.INVISIBLE
        if (intent.hasExtra("voucherNumber")) {
            findViewById<EditText>(R.id.etVoucherNumber).setText(intent.getStringExtra("voucherNumber"))
        }
        if (intent.hasExtra("ledgerName")) {
            // Both values are read with !!, so an intent that carries ledgerName must also carry
            // ledgerId, or this line throws.
            partyName = intent.getStringExtra("ledgerName")!!
            partyId = intent.getStringExtra("ledgerId")!!
        }

        if (intent.hasExtra("type")) {
            voucherType = intent.getStringExtra("type")!!
        }
        // Reassigned to a fresh Calendar for today, and year, month and day are copied from it.
        // This is the date the picker starts on and the InstrumentDate fallback in onClickOrder
        // until the user picks another.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        // etDate starts empty, and onClickOrder then sends empty date strings. Only pickerListener
        // fills it.
        findViewById<EditText>(R.id.etDate).setOnClickListener {
            onClickDate()
        }
        findViewById<TextView>(R.id.tvAddParticulars).setOnClickListener {
            Utility.callActivity(this, AddJournalItemActivity::class.java)
        }
        findViewById<Button>(R.id.btnCreateJournal).setOnClickListener {
            if (checkValidation()) {
                onClickOrder()
            }
        }
        // The entry list lives on the ApplicationLoader singleton, so it is cleared on a fresh start to keep
        // entries from an earlier journal out of this one. The adapter is given that same list, so
        // changes made to it while another screen is on top appear after onResume notifies the
        // adapter.
        if (savedInstanceState == null) ApplicationLoader.getInstance().journalAddItemModels.clear()
        journalAddItemAdapter = JournalAddItemAdapter(this, ApplicationLoader.getInstance().journalAddItemModels, onCreateJournalItemClickListener)
        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = journalAddItemAdapter
        // Placeholder labels: onResume runs after onCreate and loadTotalAmount overwrites both
        // with formatted amounts.
        findViewById<TextView>(R.id.tvDebitTotal).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvCreditTotal).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * The checks run in order and only the first failure is shown: a missing voucher number, then
     * an empty entry list, then unequal totals.
     */
    private fun checkValidation(): Boolean {
        if (findViewById<EditText>(R.id.etVoucherNumber).text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_voucher_number)
            return false
        } else if (ApplicationLoader.getInstance().journalAddItemModels.size == 0) {
            ToastHelper.displayDialog(this, R.string.str_please_add_particulars_to_create_journal)
            return false
        } else if (totalFor(true).compareTo(totalFor(false)) != 0) {
            ToastHelper.displayDialog(this, R.string.str_debit_credit_amount_must_equal)
            return false
        }
        return true
    }

    private fun totalFor(isBy: Boolean): BigDecimal =
        ApplicationLoader.getInstance().journalAddItemModels
            .filter { (it.type.toLowerCase() == "By".toLowerCase()) == isBy }
            .fold(BigDecimal.ZERO) { acc, m -> acc.add(m.amount.toDouble().toBigDecimal()) }

    /**
     * Narration starts as "Id : " plus the voucher number. The creator's first and last name
     * follow when a first name exists, and any user comment is appended after a "-----" separator.
     * For voucher J12 with no first name and the comment "rent", the result is "Id : J12" and
     * "----- rent", joined by runs of spaces.
     */
    private fun onClickOrder() {
        var narration: String = ""
        narration = "Id : ${findViewById<EditText>(R.id.etVoucherNumber).text.toString()}     "
        if (LoginHelper.getInstance().userData.firstName.isNotEmpty()) {
            narration += "Created By : ${LoginHelper.getInstance().userData.firstName} ${LoginHelper.getInstance().userData.lastName}"
        }

        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)

        // With no picked date, both date fields are empty strings. Otherwise the etDate text is
        // converted from the "dd MMM yy" pattern that pickerListener writes to "yyyy-MM-dd".
        if (findViewById<EditText>(R.id.etDate).text.toString() == "") {
            params.addProperty("voucherDate", "")
            params.addProperty("referenceDate", "")
        } else {
            params.addProperty("voucherDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).text.toString()))
            params.addProperty("referenceDate", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).text.toString()))
        }

        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // company_id falls back to companyId when the user's company_id is empty.
        params.addProperty("company_id", if (LoginHelper.getInstance().userData.company_id.isEmpty()) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id)
        params.addProperty("voucherNumber", findViewById<EditText>(R.id.etVoucherNumber).text.toString())
        params.addProperty("voucherType", ApplicationLoader.getInstance().voucherTypeName)
        params.addProperty("partyGuid", "")
        params.addProperty("partyName", "")
        params.addProperty("isTransfer", "0")
        params.addProperty("transferComment", "")
        params.addProperty("narration", narration + (if (findViewById<EditText>(R.id.etNarrationComment).text.toString().isEmpty()) "" else "     -----     " + findViewById<EditText>(R.id.etNarrationComment).text.toString()))
        params.addProperty("isInvoice", "No")
        params.addProperty("parentType", ApplicationLoader.getInstance().voucherParent)
        params.addProperty("reference", findViewById<EditText>(R.id.etVoucherNumber).text.toString())
        params.addProperty("conSigneegstin", "")
        params.addProperty("basicBuyerAddress", "")
        params.addProperty("basicSenderAddress", "")
        params.addProperty("partygstIn", "")
        // The party ledger defaults to empty. The loop below may replace it, because addProperty
        // on an existing key overwrites that key.
        params.addProperty("partyLedgerGuid", "")
        params.addProperty("partyLedgerName", "")
        // The first entry whose masterReservedName is Sundry Creditors or Sundry Debtors, in any
        // case, becomes the party. The break keeps later matches from overriding it.
        for (i in 0 until ApplicationLoader.getInstance().journalAddItemModels.size) {
            val model = ApplicationLoader.getInstance().journalAddItemModels.get(i)
            if (model.masterReservedName.toLowerCase() == "Sundry Creditors".toLowerCase() || model.masterReservedName.toLowerCase() == "Sundry Debtors".toLowerCase()) {
                params.addProperty("partyLedgerGuid", model.ledgerId)
                params.addProperty("partyLedgerName", model.ledgerName)
                break
            }
        }
        params.add("StockItemEntries", JsonArray())
        val ledgerEntries = JsonArray()
        // One ledgerEntries element per entry, in list order, which is the type order from the
        // sort in onResume.
        for (i in 0 until ApplicationLoader.getInstance().journalAddItemModels.size) {
            val model = ApplicationLoader.getInstance().journalAddItemModels.get(i)
            val object_param = JsonObject()
            object_param.addProperty("ledgerGuid", model.ledgerId)
            object_param.addProperty("ledgerName", model.ledgerName)
            // "By" entries are sent as negative and all others as positive. For example, By 500
            // and To 500 become -500.0 and 500.0, so a voucher that passes checkValidation sums to
            // zero.
            object_param.addProperty("amount", if (model.type.toLowerCase() == "By".toLowerCase()) -model.amount.toDouble() else model.amount.toDouble())
            object_param.addProperty("ledgerGroup", model.parent)
            object_param.addProperty("ledgerGroupParent", model.parentGroup)
            // Added empty first, then replaced below. JsonObject.add overwrites the key, so each
            // entry ends up with one bankAllocationDetails.
            object_param.add("bankAllocationDetails", JsonArray())
            object_param.add("billAllocationdetails", JsonArray())
            // Only entries whose isBankAccount equals "Bank Accounts", in any case, get a filled
            // allocation with the cheque and bank fields.
            if (model.isBankAccount.toLowerCase() == "Bank Accounts".toLowerCase()) {
                val bankAllocationDetails = JsonArray()
                val object1 = JsonObject()
                // The allocation date follows the same rule as voucherDate: empty with no picked
                // date, otherwise converted from the etDate text.
                if (findViewById<EditText>(R.id.etDate).text.toString() == "") {
                    object1.addProperty("date", "")
                } else {
                    object1.addProperty("date", DateHelper.getFormattedDate("dd MMM yy", "yyyy-MM-dd", findViewById<EditText>(R.id.etDate).text.toString()))
                }
                // Uses the entry's cheque date when it is non-empty. Otherwise it uses
                // calenderDate, which is today unless the user picked a date.
                object1.addProperty("InstrumentDate", if (model.chequeCalenderDate.length > 0) model.chequeCalenderDate else DateHelper.getFormattedDate("yyyy-MM-dd", calenderDate))
                object1.addProperty("name", model.chequeNumber)
                object1.addProperty("transactionType", model.transactionType)
                object1.addProperty("micrCode", "")
                object1.addProperty("ifsCode", "")
                object1.addProperty("bankName", model.bankName)
                object1.addProperty("narration", "")
                object1.addProperty("bankBranchName", "")
                object1.addProperty("paymentGateway", "")
                object1.addProperty("accountNumber", "")
                object1.addProperty("paymentFavouring", model.ledgerName)
                object1.addProperty("transactionName", "")
                object1.addProperty("accountType", "")
                object1.addProperty("deliveryMode", "")
                object1.addProperty("deliveryTo", "")
                object1.addProperty("cardNumber", "")
                object1.addProperty("bankcode", "")
                // Same sign rule as the ledger entry's amount, so the allocation matches its
                // ledger line.
                object1.addProperty("amount", if (model.type.toLowerCase() == "By".toLowerCase()) -model.amount.toDouble() else model.amount.toDouble())
                bankAllocationDetails.add(object1)
                object_param.add("bankAllocationDetails", bankAllocationDetails)
            } else {
                object_param.add("bankAllocationDetails", JsonArray())
            }
            ledgerEntries.add(object_param)
        }
        params.add("ledgerEntries", ledgerEntries)
        LogHelper.e(params.toString())
        val callback = object : ApiCallingInterface {
            // On success the server message is shown and the screen closes through onBackPressed.
            // On failure the error is shown and the screen stays open with the entries intact.
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }
        // With any other parent value, nothing is sent and nothing is shown after validation
        // passes.
        if (ApplicationLoader.getInstance().parent == "Journal") {
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("BackEntries/addJournalVoucherDetails"), params, callback)
        }
    }

    override fun onResume() {
        super.onResume()
        // Sorts by the type string, case-sensitively and lexicographically, so "By" entries come
        // before "To". Collections.sort is stable, so entries with the same type keep their
        // insertion order. The !! assumes the list holds no nulls. Adapter positions used for
        // update and delete refer to this sorted order.
        Collections.sort(ApplicationLoader.getInstance().journalAddItemModels, object : Comparator<JournalAddItemModel> {
            override fun compare(p0: JournalAddItemModel?, p1: JournalAddItemModel?): Int = p0!!.type.compareTo(p1!!.type)
        })
        loadTotalAmount()
        journalAddItemAdapter.notifyDataSetChanged()
    }

    /**
     * Called from onResume and after each delete, so the labels track the shared list.
     */
    fun loadTotalAmount() {
        debitAmount = 0.0
        creditAmount = 0.0
        for (i in 0 until ApplicationLoader.getInstance().journalAddItemModels.size) {
            val model = ApplicationLoader.getInstance().journalAddItemModels.get(i)
            // Entries typed "By" (in any case) count as debit and every other type counts as
            // credit. checkValidation compares the same split summed as exact decimals.
            if (model.type.toLowerCase() == "By".toLowerCase()) {
                debitAmount += model.amount.toDouble()
            } else {
                creditAmount += model.amount.toDouble()
            }
        }
        // Both labels show absolute values, so a sum that comes out negative still displays as
        // positive.
        findViewById<TextView>(R.id.tvDebitTotal).text = Utility.getFormattedAmount(Utility.getAbsoluteValue(debitAmount))
        findViewById<TextView>(R.id.tvCreditTotal).text = Utility.getFormattedAmount(Utility.getAbsoluteValue(creditAmount))
    }

    /**
     * Opens on the last picked date, or on today if none was picked.
     */
    private fun onClickDate() {
        DatePickerDialog(this@CreateJournalActivity, pickerListener, year, month, day).show()
    }

    /**
     * Shared by pickerListener and by onClickOrder's InstrumentDate fallback. onCreate replaces
     * this instance before either can run.
     */
    private var calenderDate = Calendar.getInstance()
    private val pickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
        calenderDate.set(Calendar.YEAR, selectedYear)
        calenderDate.set(Calendar.MONTH, selectedMonth)
        calenderDate.set(Calendar.DATE, selectedDay)
        val BOOK_BEGINNING_MONTH = FinancialYearHelper.displayFinancialEndDate(LoginHelper.getInstance().userData.companyEndYear)
        BOOK_BEGINNING_MONTH.set(Calendar.YEAR, BOOK_BEGINNING_MONTH.get(Calendar.YEAR) + 1)
        // Stored so the next picker opens on this date.
        year = selectedYear
        month = selectedMonth
        day = selectedDay

        // If formatting throws, the exception is logged and etDate keeps its previous text.
        // calenderDate and the year, month and day fields are already updated at that point.
        try {
            findViewById<EditText>(R.id.etDate).setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate).toString())
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * Closes through Utility.killActivity. The back arrow and a successful post both come through
     * here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    private val onCreateJournalItemClickListener = object : OnCreateJournalItemClickListener {
        override fun onUpdateClick(position: Int) {
            // Sends the list position as "itemId" so AddJournalItemActivity can edit that entry in
            // place. On return, onResume re-sorts and re-totals.
            Utility.callActivity(this@CreateJournalActivity, AddJournalItemActivity::class.java, "itemId", position)
        }

        // Removal happens only when the confirmation dialog calls back, and it uses the captured
        // posi, not the dialog's own position argument. Removing keeps the sorted order, so no
        // re-sort is needed before the totals are rebuilt.
        override fun onDeleteClick(posi: Int) {
            ToastHelper.displayDialogOkCancel(this@CreateJournalActivity, resources.getString(R.string.str_are_you_sure_you_want_to_delete), object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    ApplicationLoader.getInstance().journalAddItemModels.removeAt(posi)
                    journalAddItemAdapter.notifyDataSetChanged()
                    loadTotalAmount()
                }
            })
        }
    }
}
