/*
 * Screen for reviewing and editing a saved journal voucher. On creation it fetches the voucher
 * from the server and fills the date, number and narration fields. It turns each ledger entry into
 * a row in the list journalUpdateItemModels, which lives on the ApplicationLoader singleton and is
 * shared with UpdateJournalItemActivity. Rows are added, edited and deleted through that list, and
 * the totals are recomputed from it after each change. On save it validates the rows, rebuilds the
 * full voucher payload and posts it. The header's right button asks the server for the voucher's
 * HTML, converts it to a PDF file and offers to view, share or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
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
import com.pelvara.livekeeping.adapters.JournalAddItemAdapter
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
import com.pelvara.livekeeping.interfaces.OnCreateJournalItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.JournalAddItemModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.math.BigDecimal
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import kotlinx.android.synthetic.main.activity_update_created_journal.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nearly every action reads or writes the shared journalUpdateItemModels list, so the list's
 * contents at any moment are whatever this screen and the item screen last left in it.
 */
class UpdateCreatedJournalActivity : AppCompatActivity() {
    /**
     * Holds the voucher date. It starts as today, is replaced by the server's voucherDate once
     * loading succeeds, and is changed by the date picker. On save it supplies the fallback cheque
     * InstrumentDate.
     */
    private var calenderDate = Calendar.getInstance()
    /**
     * year, month and day seed the DatePickerDialog; month is zero-based, as Calendar.MONTH is.
     */
    private var year = 0
    private var month = 0
    private var day = 0

    /**
     * Required id of the voucher being edited. It is read from the launching intent and sent with
     * the detail, update and PDF requests.
     */
    private var voucherId = ""
    /**
     * Copied from the loaded voucher. onClickOrder posts an update only when this equals "Journal"
     * exactly.
     */
    private var voucherReservedName = ""
    /**
     * voucherType and parentType are not edited here; they are echoed back unchanged from the
     * loaded voucher into the update payload.
     */
    private var voucherType = ""
    private var parentType = ""

    /**
     * Running totals rebuilt by loadTotalAmount. "By" rows go into debitAmount and every other row
     * goes into creditAmount.
     */
    private var creditAmount = 0.0
    private var debitAmount = 0.0
    /**
     * Empty unless the launching intent passes a status. A value of "completed", in any case,
     * makes isCanEdited false and so disables editing actions.
     */
    private var status = ""
    private var partyId = ""

    /**
     * Bound in onCreate to the shared list itself, so notifyDataSetChanged after any list change
     * is enough to refresh the rows.
     */
    private lateinit var journalAddItemAdapter: JournalAddItemAdapter

    private lateinit var jsonObjectResponse: JSONObject
    /**
     * Row callbacks from the adapter, each given the row's index in the shared list.
     */
    private val onCreateJournalItemClickListener: OnCreateJournalItemClickListener =
        object : OnCreateJournalItemClickListener {
            // Opens the item editor with the row index under "itemId" and the current status, so
            // that screen can find the same entry in the shared list.
            override fun onUpdateClick(position: Int) {
                Utility.callActivity(
                    this@UpdateCreatedJournalActivity,
                    UpdateJournalItemActivity::class.java,
                    "itemId",
                    position,
                    "status",
                    status
                )
            }

            // Deletion goes through a confirmation dialog rather than removing the row at once.
            override fun onDeleteClick(position: Int) {
                openDeleteDialog(position)
            }
        }

    /**
     * On OK it removes the entry at pos, the index captured from the row click (not the dialog's
     * own position argument), then refreshes the list and the totals. With three rows and pos 1,
     * the former row 2 becomes row 1.
     */
    private fun openDeleteDialog(pos: Int) {
        ToastHelper.displayDialogOkCancel(this,
            resources.getString(R.string.str_are_you_sure_you_want_to_delete),
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    ApplicationLoader.getInstance().journalUpdateItemModels.removeAt(pos)
                    journalAddItemAdapter.notifyDataSetChanged()
                    loadTotalAmount()
                }
            })
    }

    /**
     * Setup order matters: status is read before the adapter is built, because the adapter's edit
     * flag depends on isCanEdited. The shared list is also cleared before it is bound and before
     * the detail request fills it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_created_journal)
        tvTitle?.text = resources.getString(R.string.str_update_journal)

        // Any status extra, whatever its value, locks the narration and number fields and hides
        // the add and update controls. isCanEdited separately blocks the date, add and save
        // actions only when the status is completed.
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")!!
            etNarrationComment.setEnabled(false)
            etVoucherNumber.setEnabled(false)
            tvAddParticulars.visibility = View.INVISIBLE
            btnUpdateJournal.visibility = View.GONE
        }

        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        llRight.visibility = View.VISIBLE
        ivRight.setImageResource(R.drawable.ic_action_share)
        // The header's right button becomes a share action that produces the voucher PDF.
        llRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareReport()
            }
        })

        // The !! makes voucherId a precondition: launching this screen without it throws here.
        voucherId = intent.getStringExtra("voucherId")!!
        if(intent.hasExtra("voucherNumber"))
            etVoucherNumber.setText(intent.getStringExtra("voucherNumber"))
        // The picker opens on today's date until the voucher's own date arrives from the server.
        calenderDate = Calendar.getInstance()
        year = calenderDate.get(Calendar.YEAR)
        month = calenderDate.get(Calendar.MONTH)
        day = calenderDate.get(Calendar.DAY_OF_MONTH)

        // Changing the date is blocked for completed vouchers. The picked date is written into
        // etDate by pickerListener.
        etDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isCanEdited()) return
                onClickDate()
            }
        })
        // Opens the item editor with no position, which adds a new entry; onResume re-sorts and
        // re-totals when the screen comes back.
        tvAddParticulars.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (!isCanEdited()) return

                Utility.callActivity(
                    this@UpdateCreatedJournalActivity,
                    UpdateJournalItemActivity::class.java
                )
            }
        })
        // Save runs three steps in order: the editability check, then checkValidation, then
        // onClickOrder to build and post the payload.
        btnUpdateJournal.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (!isCanEdited()) return
                if (!checkValidation()) return
                onClickOrder()
            }
        })

        // Clears entries left in the shared list by an earlier visit, so only this voucher's
        // ledger entries are shown.
        ApplicationLoader.getInstance().journalUpdateItemModels.clear()
        // The last argument passes 1 when the voucher is editable and 0 when it is completed.
        journalAddItemAdapter = JournalAddItemAdapter(
            this,
            ApplicationLoader.getInstance().journalUpdateItemModels,
            onCreateJournalItemClickListener,
            if (isCanEdited()) 1 else 0
        )

        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = journalAddItemAdapter

        // Starts loading the voucher; its callback fills the fields and the list and then
        // recomputes the totals.
        callVoucherDetails()
        // Both totals are shown as zero with the currency sign until loadTotalAmount replaces them
        // with the computed sums.
        tvDebitTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvCreditTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

    }

    /**
     * Compares in lower case, so "COMPLETED", "Completed" and "completed" all lock the voucher; an
     * empty status stays editable.
     */
    private fun isCanEdited(): Boolean {
        return (status.toLowerCase() != "COMPLETED".toLowerCase())
    }

    /**
     * Posts companyId and voucher_id to the full-details endpoint. On success it reads
     * data.voucherdetails for the header fields and turns ledgerEntries into rows in the shared
     * list; on failure it only shows the message.
     */
    private fun callVoucherDetails() {

        var jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("voucher_id", voucherId)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVoucherFullDetailsFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject: JSONObject = JSONObject(response)
                        .getJSONObject("data")
                    // Keeps the raw voucherdetails object; partyId is read from partyLedgerGuid.
                    jsonObjectResponse = jsonObject.getJSONObject("voucherdetails")
                    partyId = JsonHelper.getString(
                        jsonObject.getJSONObject("voucherdetails"),
                        "partyLedgerGuid"
                    )
                    // voucherDate is parsed with the "dd MMM yy" pattern. The picker fields and
                    // the displayed date are then taken from the parsed calendar, so all three
                    // agree.
                    calenderDate = DateHelper.getFormattedCalendar(
                        "dd MMM yy",
                        JsonHelper.getString(
                            jsonObject.getJSONObject("voucherdetails"),
                            "voucherDate"
                        )
                    )
                    year = calenderDate.get(Calendar.YEAR)
                    month = calenderDate.get(Calendar.MONTH)
                    day = calenderDate.get(Calendar.DAY_OF_MONTH)
                    etDate.setText(
                        DateHelper.getFormattedDate(
                            "dd MMM yy",
                            calenderDate
                        ).toString()
                    )
                    etVoucherNumber.setText(
                        JsonHelper.getString(
                            jsonObject.getJSONObject("voucherdetails"),
                            "voucherNumber"
                        )
                    )
                    // These values are kept only to be sent back unchanged in the update payload.
                    voucherType =
                        JsonHelper.getString(jsonObject.getJSONObject("voucherdetails"), "voucherType")
                    parentType =
                        JsonHelper.getString(jsonObject.getJSONObject("voucherdetails"), "parentType")

                    // Decides in onClickOrder whether the update request is sent.
                    voucherReservedName = JsonHelper.getString(
                        jsonObject.getJSONObject("voucherdetails"),
                        "voucherReservedName"
                    )
                    // Stored narrations have the form "Id : 7     Created By : name     -----
                    // comment". Splitting on the first "-----" with limit 2 gives the comment
                    // after trimming, for example "comment". A narration with no separator leaves
                    // the comment field empty.
                    try {
                        val narrationParts: List<String> = JsonHelper.getString(
                            jsonObject.getJSONObject("voucherdetails"),
                            "narration"
                        ).split("-----", limit = 2)
                        if (narrationParts.size > 1) {
                            etNarrationComment.setText(narrationParts[1].trim())
                        }
                    } catch (exception: Exception) {
                        // If reading or splitting fails, the whole narration is shown instead and
                        // the error is logged.
                        etNarrationComment.setText(
                            JsonHelper.getString(
                                jsonObject.getJSONObject("voucherdetails"),
                                "narration"
                            )
                        )
                        LogHelper.e(exception.message)
                    }

                    // Each ledger entry becomes one row, kept in server order until onResume sorts
                    // the list.
                    val jsonArray: JSONArray = jsonObject.getJSONObject("voucherdetails")
                        .getJSONArray("ledgerEntries")
                    for (i in 0 until jsonArray.length()) {
                        val jsonArrayPosition = jsonArray.getJSONObject(i)
                        val amount: Double = JsonHelper.getDouble(jsonArrayPosition, "amount")
                        // A negative amount becomes a "By" row and a zero or positive one a "To"
                        // row. The text amount goes through Utility.getAbsoluteValue, so the row
                        // type records which side the entry was on. For example, -250.0 gives type
                        // "By".
                        val itemModel = JournalAddItemModel(
                            if (amount < 0) "By" else "To",
                            JsonHelper.getString(jsonArrayPosition, "ledgerName"),
                            JsonHelper.getString(jsonArrayPosition, "ledgerGuid"),
                            JsonHelper.getString(jsonArrayPosition, "ledgerGroup"),
                            JsonHelper.getString(jsonArrayPosition, "ledgerGroupParent"),
                            JsonHelper.getString(jsonArrayPosition, "masterReservedName"),
                            Utility.getAbsoluteValue(amount).toString(), "", "", "", "", ""
                        )

                        // Only the first bank allocation is read. Its presence marks the row as a
                        // bank account row and copies the cheque date, cheque number, transaction
                        // type and bank name.
                        val jsonArrayBank: JSONArray = jsonArrayPosition
                            .getJSONArray("bankAllocationDetails")
                        if (jsonArrayBank.length() > 0) {
                            val jsonObjectBank = jsonArrayBank.getJSONObject(0)
                            itemModel.isBankAccount = "Bank Accounts"

                            itemModel.chequeCalenderDate = JsonHelper.getString(
                                jsonObjectBank,
                                "InstrumentDate"
                            )
                            itemModel.chequeNumber = JsonHelper.getString(jsonObjectBank, "name")
                            itemModel.transactionType =
                                JsonHelper.getString(jsonObjectBank, "transactionType")
                            itemModel.bankName = JsonHelper.getString(jsonObjectBank, "bankName")

                        }
                        // Rows are appended straight into the shared list that the adapter is
                        // bound to.
                        ApplicationLoader.getInstance().journalUpdateItemModels.add(itemModel)
                    }
                    // Totals are recomputed before the adapter is notified, so the summary and the
                    // rows show the same data.
                    loadTotalAmount()
                    journalAddItemAdapter.notifyDataSetChanged()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Checks run in this order: a non-empty voucher number, then at least one entry, then equal
     * "By" and "To" totals. The first failing check shows its dialog and returns false, so only
     * one message appears per attempt.
     */
    private fun checkValidation(): Boolean {
        if (etVoucherNumber.text.toString().length == 0) {
            ToastHelper.displayDialog(
                this,
                R.string.str_please_enter_voucher_number
            )
            return false
        }
        if (ApplicationLoader.getInstance().journalUpdateItemModels.size == 0) {
            ToastHelper.displayDialog(
                this,
                R.string.str_please_add_particulars_to_update_journal
            )
            return false
        }
        // Sums the entry amounts as decimals, so amounts that balance are not rejected through
        // floating rounding.
        var debitTotal = BigDecimal.ZERO
        var creditTotal = BigDecimal.ZERO
        // Example: "By" rows of 100.1 and 0.2 add to 100.3, which matches a single "To" row of
        // 100.3.
        for (itemModel in ApplicationLoader.getInstance().journalUpdateItemModels) {
            val value = BigDecimal.valueOf(itemModel.amount.toDouble())
            if (itemModel.type.toLowerCase() == "By".toLowerCase()) debitTotal = debitTotal.add(value)
            else creditTotal = creditTotal.add(value)
        }
        // compareTo ignores scale, so totals such as 100.3 and 100.30 still count as equal.
        if (debitTotal.compareTo(creditTotal) != 0) {
            ToastHelper.displayDialog(
                this,
                R.string.str_debit_credit_amount_must_equal
            )
            return false
        }
        return true
    }

    /**
     * Rebuilds the whole voucher from the form and the shared list rather than sending only what
     * changed. Party fields start blank and are set from the first creditor or debtor entry.
     */
    private fun onClickOrder() {
        // Builds the narration header in the form "Id : <number>     Created By : first last"; it
        // is placed before the "-----" separator that callVoucherDetails splits on.
        var builder = StringBuilder()
        builder.append("Id : " + etVoucherNumber.text!!.toString() + "     ")
        // The "Created By" part is added only when the user has a first name; otherwise the header
        // is just the voucher number.
        if (LoginHelper.getInstance().userData.firstName.length > 0) {
            builder.append(
                "Created By : " + LoginHelper.getInstance().userData
                    .firstName + " " + LoginHelper.getInstance().userData.lastName
            )
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("voucher_id", voucherId)
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        // An empty date is sent as empty strings. Otherwise "dd MMM yy" text is converted to
        // "yyyy-MM-dd", so "05 Apr 24" is sent as "2024-04-05" for both voucherDate and
        // referenceDate.
        if (etDate.text.toString() == "") {
            jsonObject.addProperty("voucherDate", "")
            jsonObject.addProperty("referenceDate", "")
        } else {
            jsonObject.addProperty(
                "voucherDate", DateHelper.getFormattedDate(
                    "dd MMM yy", "yyyy-MM-dd",
                    etDate.text.toString()
                )
            )
            jsonObject.addProperty(
                "referenceDate", DateHelper.getFormattedDate(
                    "dd MMM yy", "yyyy-MM-dd",
                    etDate.text.toString()
                )
            )
        }
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // company_id falls back to companyId when the user's company_id is empty.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.getInstance().userData.company_id.length == 0
            ) LoginHelper.getInstance().userData.companyId else LoginHelper.getInstance().userData.company_id
        )
        jsonObject.addProperty("voucherNumber", etVoucherNumber.text.toString())
        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("partyGuid", "")
        jsonObject.addProperty("partyName", "")
        jsonObject.addProperty("isTransfer", "0")
        jsonObject.addProperty("transferComment", "")
        // The separator "     -----     " and the comment are added only when a comment was typed,
        // so an empty comment leaves just the header.
        jsonObject.addProperty(
            "narration",
            builder.toString() + (if (etNarrationComment.text.toString().length == 0) "" else "     -----     " + etNarrationComment.text.toString())
        )
        jsonObject.addProperty("isInvoice", "No")
        jsonObject.addProperty("parentType", parentType)
        jsonObject.addProperty("reference", etVoucherNumber.text.toString())
        jsonObject.addProperty("conSigneegstin", "")
        jsonObject.addProperty("basicBuyerAddress", "")
        jsonObject.addProperty("basicSenderAddress", "")
        jsonObject.addProperty("partygstIn", "")
        jsonObject.addProperty("partyLedgerGuid", "")
        jsonObject.addProperty("partyLedgerName", "")

        // The first entry whose master group is Sundry Creditors or Sundry Debtors, matched
        // without regard to case, supplies partyLedgerGuid and partyLedgerName. The break keeps
        // later matches from overwriting it.
        for (i in 0 until ApplicationLoader.getInstance().journalUpdateItemModels.size) {
            val itemModel = ApplicationLoader.getInstance().journalUpdateItemModels[i]

            if ((itemModel.masterReservedName.toLowerCase() == "Sundry Creditors".toLowerCase() || itemModel.masterReservedName.toLowerCase() == "Sundry Debtors".toLowerCase())) {
                jsonObject.addProperty("partyLedgerGuid", itemModel.ledgerId)
                jsonObject.addProperty("partyLedgerName", itemModel.ledgerName)
                break
            }
        }

        // The stock item list is always sent empty.
        jsonObject.add("StockItemEntries", JsonArray())
        val jsonArray = JsonArray()
        for (i in 0 until ApplicationLoader.getInstance().journalUpdateItemModels.size) {
            val itemModel = ApplicationLoader.getInstance().journalUpdateItemModels[i]
            val jsonItem = JsonObject()
            jsonItem.addProperty("ledgerGuid", itemModel.ledgerId)
            jsonItem.addProperty("ledgerName", itemModel.ledgerName)
            // The sign is put back here: "By" rows go out negative and "To" rows positive, the
            // reverse of the mapping used when loading.
            jsonItem.addProperty(
                "amount",
                if (itemModel.type.toLowerCase() == "By".toLowerCase()) -itemModel.amount.toDouble() else itemModel
                    .amount.toDouble()
            )
            jsonItem.addProperty("ledgerGroup", itemModel.parent)
            jsonItem.addProperty("ledgerGroupParent", itemModel.parentGroup)
            // bankAllocationDetails starts as an empty array. The branch below replaces it,
            // because JsonObject.add overwrites a member that already has the same name.
            jsonItem.add("bankAllocationDetails", JsonArray())
            jsonItem.add("billAllocationdetails", JsonArray())
            // Bank rows are the ones whose isBankAccount was set to "Bank Accounts", either during
            // loading or in the item editor.
            if (itemModel.isBankAccount!!.toLowerCase() ==
                "Bank Accounts".toLowerCase()
            ) {
                val jsonArrayBank = JsonArray()
                val jsonBank = JsonObject()
                if (etDate.text.toString() == "") {
                    jsonBank.addProperty("date", "")
                } else {
                    jsonBank.addProperty(
                        "date", DateHelper.getFormattedDate(
                            "dd MMM yy",
                            "yyyy-MM-dd", etDate.text.toString()
                        )
                    )
                }
                // Uses the row's own cheque date when there is one, and otherwise calenderDate
                // formatted as "yyyy-MM-dd".
                jsonBank.addProperty(
                    "InstrumentDate",
                    if (itemModel.chequeCalenderDate!!.length > 0) itemModel.chequeCalenderDate else
                        DateHelper.getFormattedDate("yyyy-MM-dd", calenderDate)
                )

                jsonBank.addProperty("name", itemModel.chequeNumber)
                jsonBank.addProperty("transactionType", itemModel.transactionType)
                jsonBank.addProperty("micrCode", "")
                jsonBank.addProperty("ifsCode", "")
                jsonBank.addProperty("bankName", itemModel.bankName)
                jsonBank.addProperty("narration", "")
                jsonBank.addProperty("bankBranchName", "")
                jsonBank.addProperty("paymentGateway", "")
                jsonBank.addProperty("accountNumber", "")
                // Most bank fields are sent blank; the payee is the row's ledger name.
                jsonBank.addProperty("paymentFavouring", itemModel.ledgerName)
                jsonBank.addProperty("transactionName", "")
                jsonBank.addProperty("accountType", "")
                jsonBank.addProperty("deliveryMode", "")
                jsonBank.addProperty("deliveryTo", "")
                jsonBank.addProperty("cardNumber", "")
                jsonBank.addProperty("bankcode", "")
                // The bank allocation amount carries the same sign as the ledger entry it belongs
                // to.
                jsonBank.addProperty(
                    "amount",
                    if (itemModel.type.toLowerCase() == "By".toLowerCase())
                        -itemModel.amount.toDouble() else itemModel.amount.toDouble()
                )
                jsonArrayBank.add(jsonBank)
                jsonItem.add("bankAllocationDetails", jsonArrayBank)
            } else {
                jsonItem.add("bankAllocationDetails", JsonArray())
            }
            jsonArray.add(jsonItem)
        }
        jsonObject.add("ledgerEntries", jsonArray)
        LogHelper.e(jsonObject.toString())
        // After a successful update, the message is shown and the screen is closed. After a
        // failure, the screen stays open with the form unchanged.
        val onApi = object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        }

        // The request is sent only for vouchers whose reserved name is "Journal". For any other
        // reserved name, the payload is logged and no request is made.
        if (voucherReservedName == "Journal") {
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("BackEntries/updateJournalVoucherDetails"), jsonObject, onApi
            )
        }
    }

    /**
     * Runs each time the screen returns from the item editor, so added or changed rows are sorted,
     * totalled and redrawn.
     */
    override fun onResume() {
        super.onResume()
        // Sorts by the type string. "By" comes before "To" because 'B' sorts before 'T', so debit
        // rows are listed first.
        Collections.sort(ApplicationLoader.getInstance().journalUpdateItemModels,
            object : Comparator<JournalAddItemModel> {
                override fun compare(
                    o1: JournalAddItemModel?,
                    o2: JournalAddItemModel?
                ): Int {
                    return o1!!.type.compareTo(o2!!.type)
                }

            })
        loadTotalAmount()
        journalAddItemAdapter.notifyDataSetChanged()
        for (i in 0 until ApplicationLoader.getInstance().journalUpdateItemModels.size) {
            LogHelper.e(
                ApplicationLoader.getInstance().journalUpdateItemModels[i].toString()
            )
        }
    }

    /**
     * Sums the shared list into debitAmount ("By") and creditAmount (any other type) from zero on
     * every call, so repeated calls do not add up.
     */
    fun loadTotalAmount() {
        debitAmount = 0.0
        creditAmount = 0.0
        for (i in 0 until ApplicationLoader.getInstance().journalUpdateItemModels.size) {
            val itemModel = ApplicationLoader.getInstance().journalUpdateItemModels[i]
            if (itemModel.type.toLowerCase() == "By".toLowerCase()) {
                debitAmount += itemModel.amount.toDouble()
            } else {
                creditAmount += itemModel.amount.toDouble()
            }
        }
        // Both totals go through Utility.getAbsoluteValue before formatting.
        tvDebitTotal.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(debitAmount))
        tvCreditTotal.text = Utility.getFormattedAmount(Utility.getAbsoluteValue(creditAmount))
    }

    /**
     * Stores the picked date in calenderDate and in the year, month and day fields, so the next
     * picker opens on it. It then shows the date in etDate as "dd MMM yy", the pattern
     * onClickOrder parses back.
     */
    private val pickerListener = DatePickerDialog.OnDateSetListener { picker, year, month, dayOfMonth ->
        calenderDate.set(Calendar.YEAR, year)
        calenderDate.set(Calendar.MONTH, month)
        calenderDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val liveCalender = FinancialYearHelper.displayFinancialEndDate(
            LoginHelper.getInstance().userData.companyEndYear
        )
        liveCalender[Calendar.YEAR] = liveCalender[Calendar.YEAR] + 1
        // The lambda parameters shadow the fields, so this. is needed to update the fields.
        this.year = year
        this.month = month
        this.day = dayOfMonth
        try {
            etDate!!.setText(DateHelper.getFormattedDate("dd MMM yy", calenderDate))
        } catch (e: Exception) {
            LogHelper.e(e.message!!)
        }
    }

    /**
     * Opens on the last loaded or picked date, or on today's date before the voucher has loaded.
     */
    private fun onClickDate() {
        val dpd =
            DatePickerDialog(this, pickerListener, year, month, day)
        dpd.show()
    }

    /**
     * Runs only when both storage permissions are already granted. Otherwise nothing is sent from
     * here, and onRequestPermissionsResult calls this method again once PermissionHelper reports
     * approval.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this@UpdateCreatedJournalActivity)!!.
            checkPermissions(
                arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            // Sends the paid flag as "1" or "0", the currency name, the company, the user and the
            // voucher id to the PDF endpoint.
            val jsonObject = JsonObject()
            jsonObject.addProperty(
                "isPaid", if (LoginHelper.getInstance().userData.isPaid) "1"
                else "0"
            )
            jsonObject.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            jsonObject.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
            )
            jsonObject.addProperty(
                "userId",
                LoginHelper.getInstance().userData.userId
            )
            jsonObject.addProperty("voucher_id", voucherId)
            ApiCallingHelper().callPostApi(this,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetailsForJournalsOrContraFromSync"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // Below KitKat only a "not supported" dialog is shown; from KitKat on,
                            // data.htmlString is converted to a file.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@UpdateCreatedJournalActivity,
                                    resources
                                        .getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                val jsonObject: JSONObject = JSONObject(response)
                                    .getJSONObject("data")
                                // The loader shown here is dismissed in both conversion callbacks.
                                LoadingHelper.getInstance()
                                    .show(this@UpdateCreatedJournalActivity)
                                // The output path is built by FileHelper from the fileName the
                                // server returned.
                                val filePath = FileHelper.getPdfFilePath(
                                    JsonHelper.getString(
                                        jsonObject, "fileName"
                                    )
                                )

                                val builder = Html2Pdf.Companion.Builder()
                                    .context(this@UpdateCreatedJournalActivity)
                                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                                    .file(File(filePath))
                                    .build()
                                // build() may return null, and the ?. then skips the conversion.
                                builder?.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        // Once the PDF file exists, the user chooses what to do
                                        // with it.
                                        showPdfOptionDialog(filePath)

                                    }

                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper
                                            .displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                            }
                        } catch (exception: Exception) {
                            LogHelper.e(exception.message)
                        }
                    }

                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * Holds the last options dialog created by showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * The choice index follows the order of R.array.group_of_sharepdf: 0 views, 1 shares, 2 prints
     * and 3 closes.
     */
    fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val options = resources.getStringArray(R.array.group_of_sharepdf)
        // The lambda's dialog parameter shadows the field, so dialog?.dismiss() in option 3 closes
        // the clicked dialog through that parameter.
        builder.setItems(
            options
        ) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    // ShowPdfActivity receives the file path under the "ledgers" key.
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }
                1 -> {
                    val email = Intent(Intent.ACTION_SEND)
                    // The file is shared as a FileProvider content URI under the app's authority.
                    email.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@UpdateCreatedJournalActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(filePath)
                        )
                    )
                    email.type = "application/pdf"
                    // setFlags replaces all flags with the read grant, then addFlags adds the
                    // persistable grant on top.
                    email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    email.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(email)
                }
                2 -> {
                    val mFileName = filePath
                    // The print job is named after the last path segment, so ".../pdf/JV-7.pdf"
                    // prints as "JV-7.pdf".
                    val n = mFileName.lastIndexOf("/")
                    val jobName = mFileName.substring(n + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(
                            this@UpdateCreatedJournalActivity, filePath
                        )
                        printManager.print(
                            jobName,
                            printAdapter,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                3 -> dialog?.dismiss()
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Passes the permission result to PermissionHelper; approval re-runs shareReport so the share
     * continues without a second tap.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this)!!.onRequestPermissionsResult(requestCode,
            permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * The header back button and a successful update also close the screen through this override,
     * which calls Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
