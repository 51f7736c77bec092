/*
 * Shows the vouchers posted to one ledger, named by the launching intent, over a date range with
 * opening and closing balances, and offers the same report as a PDF to view, share or print. The
 * range lives in the startDate and endDate fields in yyyy-MM-dd form. The year arrows, the preset
 * filter dialog and the range picker each rewrite those fields, refresh the label through
 * updateFinancialYear and call callSales. callSales empties the list shared with the adapter and
 * posts the range to the vouchers endpoint, and only the newest request's reply fills it.
 * shareReport posts the same range to the PDF endpoint, renders the returned HTML to a file and
 * opens showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CashDetailsVouchersAdapter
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
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CashDetailsVouchersModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonObject

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Implements OnItemClickListener so the adapter can report row taps back to onItemClick, which
 * opens the details screen matching the tapped voucher's type.
 */
class LedgerReportsVouchersActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Built in onCreate with this activity as its click listener; it is lateinit, so callSales
     * must not run before onCreate has assigned it.
     */
    private lateinit var salesItemAdapter: CashDetailsVouchersAdapter
    /**
     * Holds the options dialog last built by showPdfOptionDialog; each call replaces the
     * reference.
     */
    private var dialog: AlertDialog? = null

    /**
     * The same instance is handed to the adapter, so it is changed in place with clear and add
     * rather than reassigned, and notifyDataSetChanged follows each change.
     */
    private var cashDetailsVouchersModels: ArrayList<CashDetailsVouchersModel> = ArrayList()
    private var ledgerName = ""
    /**
     * Counts voucher requests sent; sendRequestFetchSales raises it and each reply compares the
     * value it captured against it to drop replies for ranges that were since replaced.
     */
    private var salesRequestId = 0

    /**
     * Receives the custom range from the picker opened by openStartDatePicker. Days and months go
     * straight into Calendar fields, so months arrive zero-based, matching what
     * openStartDatePicker seeds the picker with. Only year, month and day are set, so both
     * Calendars keep the current time of day, which the formatted dates leave out.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            startDay: Int,
            startMonth: Int,
            startYear: Int,
            endDay: Int,
            endMonth: Int,
            endYear: Int
        ) {
            // Logs the raw picker values, months still zero-based.
            LogHelper.e("$startYear $startMonth $startDay $endYear $endMonth $endDay")

            val startCal = Calendar.getInstance()
            startCal.set(Calendar.YEAR, startYear)
            startCal.set(Calendar.MONTH, startMonth)
            startCal.set(Calendar.DAY_OF_MONTH, startDay)

            val endCal = Calendar.getInstance()
            endCal.set(Calendar.YEAR, endYear)
            endCal.set(Calendar.MONTH, endMonth)
            endCal.set(Calendar.DAY_OF_MONTH, endDay)

            // Display forms of the start and end, filled in whichever order the comparison below
            // picks.
            val dateName1: String
            val dateName2: String
            // The earlier of the two picked dates becomes the start of the range
            if (DateHelper.compareDate(startCal.time, endCal.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCal)
                dateName1 = DateHelper.getFormattedDate("dd MMM yy", startCal)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)
                dateName2 = DateHelper.getFormattedDate("dd MMM yy", endCal)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCal)
                dateName2 = DateHelper.getFormattedDate("dd MMM yy", startCal)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)
                dateName1 = DateHelper.getFormattedDate("dd MMM yy", endCal)
            }

            // Label shows both ends upper-cased, e.g. 05 JAN 24 To 20 JAN 24 in an English locale.
            updateFinancialYear(
                dateName1.uppercase(
                    Locale.getDefault()
                ) + " To " + dateName2.uppercase(Locale.getDefault())
            )
            // Reloads the list for the new range; the picker path does its own label update and
            // fetch, separate from chooseFilter.
            callSales()
        }
    }
    /**
     * Range sent with both the voucher request and the PDF request, always in yyyy-MM-dd form;
     * seeded from ApplicationLoader in onCreate and rewritten by each range-changing path.
     */
    private var endDate = ""
    private var startDate = ""
    /**
     * A Calendar of this screen's own; onCreate copies the shared time into it, so stepping years
     * here leaves ApplicationLoader's calendar as it was. The filter dialog and the range picker
     * never move it, so an arrow tap after a filter steps from the last year reached by the
     * arrows, not from the filtered range.
     */
    private var currentCalendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger_reports_vouchers)

        setSupportActionBar(findViewById(R.id.toolbar))

        // The launching intent must carry a ledgerName extra; without it the !! throws
        // NullPointerException during onCreate.
        ledgerName = intent.getStringExtra("ledgerName")!!

        // Starts from the calendar and range held by ApplicationLoader, while the label is built
        // from the copied calendar's financial year.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        findViewById<AutoResizeTextView>(R.id.tvTitle).text = ledgerName
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_share)

        // The date label doubles as the button that opens the preset filter dialog; the two arrows
        // step the financial year back or forward.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener { shareReport() }
        findViewById<TextView>(R.id.tvDate).setOnClickListener { chooseFilter() }
        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener { decreaseYear() }
        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener { increaseYear() }

        salesItemAdapter = CashDetailsVouchersAdapter(this, cashDetailsVouchersModels, this)
        val linearLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val theItemDecorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        theItemDecorator.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(theItemDecorator)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = salesItemAdapter

        // The spinner is turned off at once rather than when the reply comes; callSales has
        // already cleared the rows, so the list stays empty until the reply arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
            .setOnRefreshListener {
                callSales()
                findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing =
                    false
            }

        // First fetch for the starting range.
        callSales()

        // Zero placeholders with the rupee sign; a successful reply in sendRequestFetchSales sets
        // the real balances.
        findViewById<TextView>(R.id.tvOpeningBal).text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvClosingBal).text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Moves one financial year forward: bumps the calendar's year, lets FinancialYearHelper derive
     * that year's start and end dates, refreshes the label and reloads. decreaseYear is the same
     * with minus one.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Shows any range text, not only a year; wrapping it in u tags makes Html.fromHtml render it
     * underlined.
     */
    private fun updateFinancialYear(year: String) {
        findViewById<TextView>(R.id.tvDate).text = Html.fromHtml("<u>$year</u>")
    }

    /**
     * Runs the export only when both storage permissions are already held; otherwise nothing is
     * sent here, and the call is repeated from onRequestPermissionsResult once PermissionHelper
     * reports approval. The body carries the same ledger and range as the list request, plus the
     * currency name and the paid flag sent as the string 1 or 0.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("searchTerm", "")
            jsonObject.addProperty("ledgerName", ledgerName)

            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForVouchersByLedgerNameAndGroup"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // Below KitKat no PDF is built; the user gets a dialog instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@LedgerReportsVouchersActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                // The reply's data object carries fileName and htmlString; the
                                // HTML is rendered to PDF on the device by Html2Pdf.
                                val data = JSONObject(response).getJSONObject("data")

                                // The loader is dismissed in whichever completion callback runs,
                                // or in the catch block below.
                                LoadingHelper.getInstance().show(this@LedgerReportsVouchersActivity)

                                // The server-given file name becomes the local path that the
                                // conversion writes and the options dialog later reads.
                                val path = FileHelper.getPdfFilePath(JsonHelper.getString(data, "fileName"))

                                Html2Pdf.Companion.Builder()
                                    .context(this@LedgerReportsVouchersActivity)
                                    .html(JsonHelper.getString(data, "htmlString"))
                                    .file(File(path))
                                    .build()
                                    .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                        override fun onSuccess() {
                                            LoadingHelper.getInstance().dismiss()
                                            // The same path is handed on so viewing, sending and
                                            // printing all use the one file.
                                            showPdfOptionDialog(path)
                                        }

                                        override fun onFailed() {
                                            LoadingHelper.getInstance().dismiss()
                                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                        }
                                    })
                            }
                        } catch (e: Exception) {
                            // Any exception thrown while parsing the response or starting the
                            // conversion is logged, the loader is dismissed and an error is shown.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // A request failure only shows the message; no loader has been shown on this
                    // path yet.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * Offers the rendered PDF to the user. The action depends only on the tapped index, so the
     * entries of R.array.group_of_sharepdf must stay in the order these branches expect: viewer,
     * send, print, close.
     */
    fun showPdfOptionDialog(pdfPathName: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))

        val animals = resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(animals) { dialogInterface, which ->
            when (which) {
                0 -> {
                    // Opens the in-app viewer with the file path passed under the ledgers extra.
                    val intent = Intent(this@LedgerReportsVouchersActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", pdfPathName)
                    Utility.callActivity(this@LedgerReportsVouchersActivity, intent)
                }
                1 -> {
                    // Sends the file through any app that accepts ACTION_SEND. The path is wrapped
                    // in a content URI from the FileProvider authority held in resources, and the
                    // read grant lets the receiving app open that URI.
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.putExtra(
                        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this@LedgerReportsVouchersActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(pdfPathName)
                        )
                    )
                    emailIntent.type = "application/pdf"
                    // Assigning flags replaces any set earlier, so the persistable grant has to be
                    // added after this line, not before.
                    emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    emailIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

                    startActivity(emailIntent)
                }
                2 -> {
                    // The print job is named after the file, e.g. /a/b/Report.pdf gives
                    // Report.pdf; a path with no slash gives the whole string, since lastIndexOf
                    // returns -1 and -1 + 1 is 0.
                    val jobName = pdfPathName.substring(pdfPathName.lastIndexOf("/") + 1)
                    val printManager = this@LedgerReportsVouchersActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@LedgerReportsVouchersActivity, pdfPathName)
                        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The last entry only closes the dialog.
                3 -> dialogInterface?.dismiss()
            }
        }

        // Kept in the field so the dialog built last stays reachable.
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Hands the result to PermissionHelper; on approval shareReport runs again from the start.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode,
            permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Routes by the tapped voucher's parentType, compared in lower case so RECEIPT and receipt
     * match. Receipt or Payment opens ReceiptPaymentVoucherDetailsActivity, Journal or Contra
     * opens JournalVoucherDetailsActivity, and any other type opens
     * MasterItemDetailsVoucherDetailsActivity with an empty vouchersType. All three get the guid
     * and the model's id as voucherNumber.
     */
    override fun onItemClick(position: Int) {
        if (cashDetailsVouchersModels[position].parentType
                .lowercase(Locale.getDefault()) != "Receipt".lowercase(Locale.getDefault())
            && cashDetailsVouchersModels[position].parentType
                .lowercase(Locale.getDefault()) != "Payment".lowercase(Locale.getDefault())
        ) {
            if (cashDetailsVouchersModels[position].parentType
                    .lowercase(Locale.getDefault()) != "Journal".lowercase(Locale.getDefault())
                && cashDetailsVouchersModels[position].parentType
                    .lowercase(Locale.getDefault()) != "Contra".lowercase(Locale.getDefault())
            ) {
                val intent = Intent(this, MasterItemDetailsVoucherDetailsActivity::class.java)
                intent.putExtra("guid", cashDetailsVouchersModels[position].guid)
                intent.putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                intent.putExtra("vouchersType", "")
                Utility.callActivity(this, intent)
            } else {
                val intent = Intent(this, JournalVoucherDetailsActivity::class.java)
                intent.putExtra("guid", cashDetailsVouchersModels[position].guid)
                intent.putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
                intent.putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
                Utility.callActivity(this, intent)
            }
        } else {
            val intent = Intent(this, ReceiptPaymentVoucherDetailsActivity::class.java)
            intent.putExtra("guid", cashDetailsVouchersModels[position].guid)
            intent.putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
            intent.putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
            Utility.callActivity(this, intent)
        }
    }

    /**
     * Offers preset ranges, and each index must match the order of R.array.filter_array. The
     * locals startDate and endDate shadow the fields and hold the dd MMM yy label form, so the
     * yyyy-MM-dd values sent to the server are written through this.startDate and this.endDate.
     */
    private fun chooseFilter() {
        var startDate = ""
        var endDate = ""
        val animals = resources.getStringArray(R.array.filter_array)

        val builder = AlertDialog.Builder(this)
        builder.setItems(animals) { dialog, which ->
            val calendar = Calendar.getInstance()
            when (which) {
                // Today: both ends are the same day.
                0 -> {
                    this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                1 -> {
                    // Yesterday. Calendar is lenient, so on the 1st the day becomes 0 and rolls
                    // into the month before, e.g. 1 March 2024 gives 29 February 2024 for both
                    // ends.
                    calendar[Calendar.DAY_OF_MONTH] = calendar[Calendar.DAY_OF_MONTH] - 1
                    this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                2 -> {
                    // DAY_OF_WEEK 1 is Calendar.SUNDAY and 7 is Calendar.SATURDAY. The week is
                    // taken to start on Sunday, so the range runs Sunday to Saturday of the current
                    // week whatever the locale. Both ends use the same calendar one after the other.
                    calendar.firstDayOfWeek = Calendar.SUNDAY
                    calendar[Calendar.DAY_OF_WEEK] = 1
                    this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar[Calendar.DAY_OF_WEEK] = 7
                    this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                3 -> {
                    // Current month, from the 1st to the last day that getActualMaximum reports,
                    // e.g. 29 for February 2024.
                    calendar[Calendar.DAY_OF_MONTH] = 1
                    this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)

                    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                4 -> {
                    // Previous month. Lenient arithmetic turns January (0) minus one into December
                    // of the year before. Day 1 is set before any read, so on 31 March the month
                    // change cannot overflow and the range becomes 1 to 29 February in 2024.
                    calendar[Calendar.MONTH] = calendar[Calendar.MONTH] - 1
                    calendar[Calendar.DAY_OF_MONTH] = 1
                    this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)

                    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                5 -> {
                    // Current calendar quarter
                    when ((calendar[Calendar.MONTH] / 3) + 1) {
                        // Month index 7 (August) gives 7 / 3 + 1 = 3, the July to September
                        // branch. Each branch sets day 1 before changing the month, so moving from
                        // a 31st into a shorter month cannot overflow.
                        1 -> {
                            calendar[Calendar.DAY_OF_MONTH] = 1
                            calendar[Calendar.MONTH] = 0
                            this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)

                            // The quarter ends in March (2), and getActualMaximum then gives 31.
                            calendar[Calendar.MONTH] = 2
                            calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                                Locale.getDefault()
                            ))
                            callSales()
                        }
                        2 -> {
                            calendar[Calendar.DAY_OF_MONTH] = 1
                            calendar[Calendar.MONTH] = 3
                            this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)

                            calendar[Calendar.MONTH] = 5
                            calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                                Locale.getDefault()
                            ))
                            callSales()
                        }
                        3 -> {
                            calendar[Calendar.DAY_OF_MONTH] = 1
                            calendar[Calendar.MONTH] = 6
                            this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)

                            calendar[Calendar.MONTH] = 8
                            calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                                Locale.getDefault()
                            ))
                            callSales()
                        }
                        4 -> {
                            calendar[Calendar.DAY_OF_MONTH] = 1
                            calendar[Calendar.MONTH] = 9
                            this.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", calendar)

                            calendar[Calendar.MONTH] = 11
                            calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            this.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                                Locale.getDefault()
                            ))
                            callSales()
                        }
                    }
                }
                6 -> {
                    // Current financial year as FinancialYearHelper defines it around today, with
                    // the helper giving each end in both formats.
                    this.startDate = FinancialYearHelper.displayFinancialStartDate(calendar, "yyyy-MM-dd")
                    startDate = FinancialYearHelper.displayFinancialStartDate(calendar, "dd MMM yy")
                    this.endDate = FinancialYearHelper.displayFinancialEndDate(calendar, "yyyy-MM-dd")
                    endDate = FinancialYearHelper.displayFinancialEndDate(calendar, "dd MMM yy")
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                7 -> {
                    // Previous financial year: one year back, then the same helper calls.
                    calendar[Calendar.YEAR] = calendar[Calendar.YEAR] - 1
                    this.startDate = FinancialYearHelper.displayFinancialStartDate(calendar, "yyyy-MM-dd")
                    startDate = FinancialYearHelper.displayFinancialStartDate(calendar, "dd MMM yy")
                    this.endDate = FinancialYearHelper.displayFinancialEndDate(calendar, "yyyy-MM-dd")
                    endDate = FinancialYearHelper.displayFinancialEndDate(calendar, "dd MMM yy")
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
                8 -> {
                    // Custom range: the picker opens on the current fields and its choice arrives
                    // through onRangeDateSelectedListener, which does its own label update and
                    // fetch.
                    openStartDatePicker()
                }
                else -> {
                    // Any index past the listed ones reloads with the range already in the fields.
                    updateFinancialYear(startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                        Locale.getDefault()
                    ))
                    callSales()
                }
            }
        }
        // A custom title view carries the heading in place of a plain dialog title.
        val titleView = layoutInflater.inflate(R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(titleView)
        builder.create().show()
    }

    /**
     * Seeds the range picker with the current range by parsing the yyyy-MM-dd fields back into
     * Calendars; months are passed zero-based, as Calendar stores them.
     */
    private fun openStartDatePicker() {
        val startDateCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endDateCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)

        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startDateCalendar[Calendar.YEAR],
                startDateCalendar[Calendar.MONTH], startDateCalendar[Calendar.DAY_OF_MONTH]
            )
            .endDate(
                endDateCalendar[Calendar.YEAR],
                endDateCalendar[Calendar.MONTH], endDateCalendar[Calendar.DAY_OF_MONTH]
            )
            .build()
            .show()
    }

    /**
     * Each range change ends here: the shared list is emptied and the adapter told at once, so
     * rows of the old range vanish before the new request is sent.
     */
    private fun callSales() {
        cashDetailsVouchersModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        sendRequestFetchSales()
    }

    /**
     * Tags each request with the next counter value. If the range changes twice in quick
     * succession, requests 1 and 2 go out; when reply 1 arrives salesRequestId is already 2, so it
     * is dropped and only reply 2 fills the list.
     */
    private fun sendRequestFetchSales() {
        val requestId = ++salesRequestId
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerName", ledgerName)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        LogHelper.e("objjj----", "---" + jsonObject.toString())
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVouchersByLedgerNameAndGroup"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (requestId != salesRequestId) return
                    // Reply layout: data.vouchers is an array of voucher objects and data.balance
                    // holds openingBalance and closingBalance. getString and getDouble throw
                    // JSONException when a key is missing.
                    val data = JSONObject(response).getJSONObject("data")
                    val vouchersArray = data.getJSONArray("vouchers")
                    // removeLoadingFooter is called on both success and failure before the outcome
                    // is shown.
                    salesItemAdapter.removeLoadingFooter()
                    for (i in 0 until vouchersArray.length()) {
                        val jsonObjectData = vouchersArray[i] as JSONObject

                        // Every voucher field is kept as a string, amounts and balances included,
                        // in the order of the model's constructor.
                        val model = CashDetailsVouchersModel(
                            jsonObjectData.getString("voucherNumber"),
                            jsonObjectData.getString("guid"),
                            jsonObjectData.getString("partyLedgerName"),
                            jsonObjectData.getString("amount"),
                            jsonObjectData.getString("voucherDate"),
                            jsonObjectData.getString("currentBalance"),
                            jsonObjectData.getString("voucherType")
                        )

                        cashDetailsVouchersModels.add(model)
                    }

                    val jsonBalance = data.getJSONObject("balance")
                    // Both balances replace the zero placeholders set in onCreate, formatted by
                    // Utility.
                    findViewById<TextView>(R.id.tvOpeningBal).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonBalance.getDouble("openingBalance"))
                    findViewById<TextView>(R.id.tvClosingBal).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonBalance.getDouble("closingBalance"))

                    salesItemAdapter.notifyDataSetChanged()
                    // An empty range hides the list and shows the no-data text in its place.
                    if (cashDetailsVouchersModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Stale failures are ignored as well; the current one leaves the list as
                    // callSales cleared it and shows the no-data text.
                    if (requestId != salesRequestId) return
                    salesItemAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            })
    }

    /**
     * Back, from the system or from the toolbar's left button, closes the screen through
     * Utility.killActivity instead of the default handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
