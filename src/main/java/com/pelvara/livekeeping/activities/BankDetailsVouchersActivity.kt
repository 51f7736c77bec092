/*
 * Shows the vouchers of one ledger (passed in as partyLedgerName with ledgerGroup and
 * vouchersType) for a date range, fetched from the server and listed in a RecyclerView with
 * opening and closing balances. The range lives in startDate and endDate, shared by every path
 * that changes it: the year arrows, the filter dialog and the range picker. Each of these sets
 * both dates, rewrites the label through updateFinancialYear and then calls callSales, which
 * clears the list and sends a new request. Each request carries a number from fetchSeq, so only
 * the newest response is applied. Sharing asks the server for HTML, converts it to a PDF, then
 * offers view, share or print, and tapping a row opens a detail screen chosen by the voucher's
 * type.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.DialogInterface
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
import androidx.appcompat.widget.Toolbar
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
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Implements OnItemClickListener so the adapter built in onCreate can report row taps back to
 * onItemClick.
 */
class BankDetailsVouchersActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Holds the PDF options dialog built in showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null
    private lateinit var salesItemAdapter: CashDetailsVouchersAdapter
    /**
     * The "data" object of the last accepted fetch response; it is lateinit and assigned only in
     * sendRequestFetchSales.onSuccess, so it must not be read before a fetch has succeeded.
     */
    private lateinit var jsonObjectResponse: JSONObject
    /**
     * The adapter gets this same list object, so the list is cleared and refilled in place and the
     * adapter sees changes after notifyDataSetChanged; replacing the reference would leave the
     * adapter on the old list.
     */
    private var cashDetailsVouchersModels: ArrayList<CashDetailsVouchersModel> = ArrayList()
    private var vouchersType: String = ""
    private var ledgerGroup: String = ""
    private var partyLedgerName: String = ""
    /**
     * The anchor date for the year arrows and the filter dialog; the arrows shift its year, and
     * each filter pick first resets it to now.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Both range ends use the yyyy-MM-dd format and go into the fetch request and the PDF request
     * alike.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Keeps the last range label written by updateFinancialYear.
     */
    private var period = ""
    /**
     * Receives the range chosen in the spinner picker that openStartDatePicker opens.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            sDay: Int,
            sMonth: Int,
            sYear: Int,
            eDay: Int,
            eMonth: Int,
            eYear: Int
        ) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            // Calendar.getInstance starts at now and only year, month and day are overwritten, so
            // the month value goes straight into Calendar.MONTH and is read as zero-based,
            // matching what openStartDatePicker passes in.
            val sCalendar = Calendar.getInstance()
            sCalendar.set(Calendar.YEAR, sYear)
            sCalendar.set(Calendar.MONTH, sMonth)
            sCalendar.set(Calendar.DAY_OF_MONTH, sDay)
            val eCalendar = Calendar.getInstance()
            eCalendar.set(Calendar.YEAR, eYear)
            eCalendar.set(Calendar.MONTH, eMonth)
            eCalendar.set(Calendar.DAY_OF_MONTH, eDay)
            val sDate = sCalendar.time
            val eDate = eCalendar.time
            var startLabel: String
            var endLabel: String
            // When DateHelper.compareDate returns true, the picked start stays the start;
            // otherwise the two calendars trade roles for both the request dates and the labels.
            if (DateHelper.compareDate(sDate, eDate)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", sCalendar)
                startLabel = DateHelper.getFormattedDate("dd MMM yy", sCalendar)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", eCalendar)
                endLabel = DateHelper.getFormattedDate("dd MMM yy", eCalendar)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", sCalendar)
                endLabel = DateHelper.getFormattedDate("dd MMM yy", sCalendar)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", eCalendar)
                startLabel = DateHelper.getFormattedDate("dd MMM yy", eCalendar)
            }
            // Builds a label like "DD MMM YY To DD MMM YY" in upper case, then refetches for the
            // new range.
            updateFinancialYear(
                startLabel.uppercase(Locale.getDefault()) + " To " + endLabel.uppercase(Locale.getDefault())
            )
            callSales()
        }
    }
    /**
     * Filled from each accepted fetch response's totals and balance object.
     */
    private var creditTotal = ""
    private var debitTotal = ""
    private var openingBalance = ""
    private var closingBalance = ""
    /**
     * Incremented per fetch request; a response is applied only if its captured number still
     * equals this field.
     */
    private var fetchSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_details_vouchers)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! makes a missing extra throw at launch, so every caller must put all three strings
        // in the intent.
        vouchersType = intent.getStringExtra("vouchersType")!!
        ledgerGroup = intent.getStringExtra("ledgerGroup")!!
        partyLedgerName = intent.getStringExtra("partyLedgerName")!!
        // Copies only the time into this screen's own Calendar, so moving the year here does not
        // move the application-wide calendar.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        val ltSummary = findViewById<AutoResizeTextView>(R.id.tvTitle)
        ltSummary.text = partyLedgerName
        // The first label comes from the calendar's financial year while the request dates come
        // from ApplicationLoader, so the two agree only if the app keeps them in step.
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        //Toolbar
        val goBack = findViewById<LinearLayout>(R.id.llLeft)
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.visibility = View.VISIBLE
        val ivShare = findViewById<ImageView>(R.id.ivRight)
        ivShare.setImageResource(R.drawable.ic_action_share)
        goBack.setOnClickListener { onBackPressed() }
        // The right toolbar button is turned into the share button.
        llRight.setOnClickListener { shareReport() }
        val tvFilter = findViewById<TextView>(R.id.tvDate)
        // The underlined range label opens the filter dialog.
        tvFilter.setOnClickListener { chooseFilter() }
        val cAr1 = findViewById<ImageView>(R.id.ivArrowLeft)
        cAr1.setOnClickListener { decreaseYear() }
        val cAr2 = findViewById<ImageView>(R.id.ivArrowRight)
        cAr2.setOnClickListener { increaseYear() }
        //init recyclerview
        salesItemAdapter = CashDetailsVouchersAdapter(this, cashDetailsVouchersModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        val dividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = salesItemAdapter
        //SwipeToRefresh
        val swipeToRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        // The spinner is cleared right away rather than when the response arrives; callSales only
        // starts the request.
        swipeToRefresh.setOnRefreshListener {
            callSales()
            swipeToRefresh.isRefreshing = false
        }
        // Zero placeholders are shown until a response with a balance object overwrites them.
        callSales()
        findViewById<TextView>(R.id.tvOpeningBal).text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvClosingBal).text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Only changes the shown label and period; the request dates must be set separately before
     * calling callSales.
     */
    private fun updateFinancialYear(year: String) {
        period = year
        findViewById<TextView>(R.id.tvDate).text = Html.fromHtml("<u>$year</u>")
    }

    /**
     * Moves the calendar forward one year, then derives the financial-year start and end from it.
     * The calendar has to change before the helpers read it, and the fetch comes last so it uses
     * the new dates.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR].plus(1)
        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate =
            FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Mirror of increaseYear, moving the calendar back one year before deriving the range.
     */
    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR].minus(1)
        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate =
            FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Builds the PDF only when both storage permissions are held; otherwise nothing is sent, and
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
            // Uses the same range and ledger as the list, plus the user's currency and a paid flag
            // sent as "1" or "0".
            val requestBody = JsonObject()
            requestBody.addProperty("ledgerGroup", ledgerGroup)
            requestBody.addProperty("userId", LoginHelper.getInstance().userData.userId)
            requestBody.addProperty("startDate", startDate)
            requestBody.addProperty("endDate", endDate)
            requestBody.addProperty("searchTerm", "")
            requestBody.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            requestBody.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            requestBody.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            requestBody.addProperty("partyLedgerName", partyLedgerName)
            requestBody.addProperty("vouchersType", vouchersType)
            val apiCallingHelper = ApiCallingHelper()
            apiCallingHelper.callPostApi(this,
                WebLinks.getUrl("PDFs/getPDFForVouchersCashAndBankWise"),
                requestBody,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // On versions below KitKat only a message is shown and no PDF is made.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@BankDetailsVouchersActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                // This local jsonObjectResponse shadows the field, so the list's
                                // stored response is left as it was.
                                val obj = JSONObject(response)
                                val jsonObjectResponse = obj.getJSONObject("data")
                                // The loader is shown before conversion and dismissed in each
                                // conversion callback or in the catch below.
                                LoadingHelper.getInstance().show(this@BankDetailsVouchersActivity)
                                // The server's fileName decides the local path, so a repeated name
                                // writes to the same file.
                                val filePath = FileHelper.getPdfFilePath(
                                    JsonHelper.getString(
                                        jsonObjectResponse,
                                        "fileName"
                                    )
                                )
                                val html2Pdf =
                                    Html2Pdf.Companion.Builder().context(this@BankDetailsVouchersActivity)
                                        .html(
                                            JsonHelper.getString(
                                                jsonObjectResponse,
                                                "htmlString"
                                            )
                                        )
                                        .file(File(filePath)).build()
                                // Conversion reports back through a callback; the options dialog
                                // opens only after the file has been written.
                                html2Pdf.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(filePath)
                                    }

                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                            }
                        } catch (e: Exception) {
                            // Any parsing or conversion setup error lands here; dismiss is called
                            // even if the loader was never shown.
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
     * The item indices follow the order of R.array.group_of_sharepdf: 0 opens the viewer, 1
     * shares, 2 prints and 3 closes.
     */
    private fun showPdfOptionDialog(filePath: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(resources.getString(R.string.str_choose_your_options))
        val pickerArray = resources.getStringArray(R.array.group_of_sharepdf)
        dialogBuilder.setItems(pickerArray) { dialog: DialogInterface?, which: Int ->
            when (which) {
                0 -> {
                    val intent =
                        Intent(this@BankDetailsVouchersActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    // The viewer receives the file path under the "ledgers" key and a fixed title.
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }
                1 -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // A content URI from FileProvider is used instead of a file path; the
                    // authority string must match the provider declared for the app.
                    val uri = FileProvider.getUriForFile(this,
                        resources.getString(R.string.file_provider_authority),
                        File(filePath)
                    )
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.type = "application/pdf"
                    // Assigning flags replaces any earlier flags, and addFlags then adds the
                    // persistable grant on top.
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(shareIntent)
                }
                2 -> {
                    // The job name is the text after the last slash, so "/a/b/report.pdf" gives
                    // "report.pdf"; with no slash, lastIndexOf returns -1 and the whole path is
                    // used.
                    val jobName = filePath.substring(filePath.lastIndexOf("/") + 1)
                    val printManager =
                        getSystemService(PRINT_SERVICE) as PrintManager
                    // Print setup errors are only printed to the log, and the dialog is already
                    // gone.
                    try {
                        val adpater =
                            MyPdfAdpater(this@BankDetailsVouchersActivity, filePath)
                        printManager.print(
                            jobName,
                            adpater,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Here dialog is the lambda's DialogInterface parameter, which shadows the field,
                // so it closes the dialog that was clicked.
                3 -> dialog?.dismiss()
            }
        }
        // The field is assigned just before showing.
        dialog = dialogBuilder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Hands the result to PermissionHelper, whose approval callback retries the share.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this)
            .onRequestPermissionsResult(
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
     * Each option index in R.array.filter_array sets both range ends in two formats: yyyy-MM-dd
     * for the request and dd MMM yy for the label. Afterwards the label is redrawn and the list
     * refetched. Option 8 leaves early and lets the range picker do both.
     */
    private fun chooseFilter() {
        // Label parts of the chosen range; they stay empty for an index that matches no branch.
        var sDate = ""
        var eDate = ""
        val pickerArray = resources.getStringArray(R.array.filter_array)
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setItems(pickerArray) { dialogInterface: DialogInterface?, i: Int ->
            currentCalendar = Calendar.getInstance()
            when (i) {
                // Today: start and end are the same day.
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Yesterday: on the 1st this sets day 0, which the lenient Calendar rolls to
                    // the last day of the previous month.
                    currentCalendar[Calendar.DAY_OF_MONTH] =
                        currentCalendar[Calendar.DAY_OF_MONTH] - 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // This week from Sunday to Saturday; the first day of the week is set so that
                    // both DAY_OF_WEEK writes stay inside the same Sunday-based week.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    // This month, from day 1 to getActualMaximum, for example 29 for February in a
                    // leap year.
                    currentCalendar[Calendar.DAY_OF_MONTH] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_MONTH] =
                        currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // Last month: in January MONTH becomes -1, which rolls to December of the year
                    // before, then the range runs from day 1 to that month's last day.
                    currentCalendar[Calendar.MONTH] = currentCalendar[Calendar.MONTH] - 1
                    currentCalendar[Calendar.DAY_OF_MONTH] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_MONTH] =
                        currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // The quarter is worked out from the zero-based month, for example May is 4,
                    // and 4 / 3 + 1 = 2 gives April to June. Day 1 is set before the month, so the
                    // start is the quarter's first day, and getActualMaximum then reads the last
                    // month's length.
                    val quarter = currentCalendar[Calendar.MONTH] / 3 + 1
                    if (quarter == 1) {
                        currentCalendar[Calendar.DAY_OF_MONTH] = 1
                        currentCalendar[Calendar.MONTH] = Calendar.JANUARY
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar[Calendar.MONTH] = Calendar.MARCH
                        currentCalendar[Calendar.DAY_OF_MONTH] =
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    } else if (quarter == 2) {
                        currentCalendar[Calendar.DAY_OF_MONTH] = 1
                        currentCalendar[Calendar.MONTH] = Calendar.APRIL
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar[Calendar.MONTH] = Calendar.JUNE
                        currentCalendar[Calendar.DAY_OF_MONTH] =
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    } else if (quarter == 3) {
                        currentCalendar[Calendar.DAY_OF_MONTH] = 1
                        currentCalendar[Calendar.MONTH] = Calendar.JULY
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar[Calendar.MONTH] = Calendar.SEPTEMBER
                        currentCalendar[Calendar.DAY_OF_MONTH] =
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    } else if (quarter == 4) {
                        currentCalendar[Calendar.DAY_OF_MONTH] = 1
                        currentCalendar[Calendar.MONTH] = Calendar.OCTOBER
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        sDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar[Calendar.MONTH] = Calendar.DECEMBER
                        currentCalendar[Calendar.DAY_OF_MONTH] =
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        eDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                }
                6 -> {
                    // This financial year, as FinancialYearHelper derives it from today.
                    startDate =
                        FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    sDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar, "dd MMM yy"
                    )
                    endDate =
                        FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    eDate =
                        FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                7 -> {
                    // The previous financial year, taken from the date one year before today.
                    currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR].minus(1)
                    startDate =
                        FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    sDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar, "dd MMM yy"
                    )
                    endDate =
                        FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    eDate =
                        FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                8 -> {
                    // Returns early because the picker's listener sets the dates, label and fetch
                    // itself.
                    openStartDatePicker()
                    return@setItems
                }
                else -> {}
            }
            // Uses the label parts set in the branch above with the same " To " joining as the
            // picker.
            updateFinancialYear(
                sDate.uppercase(Locale.getDefault()) + " To " + eDate.uppercase(Locale.getDefault())
            )
            callSales()
        }

        val inflater = layoutInflater
        // A custom title view replaces the plain dialog title.
        val dialogView = inflater.inflate(R.layout.dialog_title, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_time)
        builder.setCustomTitle(dialogView)
        builder.create().show()
    }

    private fun openStartDatePicker() {
        // Parses the current range back into calendars so the picker opens on it.
        val startCal = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCal = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startCal[Calendar.YEAR],
                startCal[Calendar.MONTH],
                startCal[Calendar.DAY_OF_MONTH]
            )
            .endDate(
                endCal[Calendar.YEAR],
                endCal[Calendar.MONTH],
                endCal[Calendar.DAY_OF_MONTH]
            )
            .build()
            .show()
    }


    /**
     * Routes by parentType, compared without case. Receipt and Payment open one detail screen,
     * Journal and Contra another, and every other type opens the item screen. That last screen
     * receives this screen's vouchersType instead of the row's type.
     */
    override fun onItemClick(position: Int) {
        if (cashDetailsVouchersModels[position].parentType.lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault()) ||
            cashDetailsVouchersModels[position].parentType.lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())
        ) {
            val ledger = Intent(this, ReceiptPaymentVoucherDetailsActivity::class.java)
            ledger.putExtra("guid", cashDetailsVouchersModels[position].guid)
            ledger.putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
            ledger.putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
            Utility.callActivity(this, ledger)
        } else if (cashDetailsVouchersModels[position].parentType.lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault()) ||
            cashDetailsVouchersModels[position].parentType.lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault())
        ) {
            val ledger = Intent(this, JournalVoucherDetailsActivity::class.java)
            ledger.putExtra("guid", cashDetailsVouchersModels[position].guid)
            ledger.putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
            ledger.putExtra("vouchersType", cashDetailsVouchersModels[position].parentType)
            Utility.callActivity(this, ledger)
        } else {
            val ledger = Intent(this, MasterItemDetailsVoucherDetailsActivity::class.java)
            ledger.putExtra("guid", cashDetailsVouchersModels[position].guid)
            ledger.putExtra("voucherNumber", cashDetailsVouchersModels[position].id)
            ledger.putExtra("vouchersType", vouchersType)
            Utility.callActivity(this, ledger)
        }
    }

    /**
     * Empties the list and redraws before sending, so rows from the previous range vanish while
     * the request is in flight.
     */
    private fun callSales() {
        cashDetailsVouchersModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        sendRequestFetchSales()
    }

    /**
     * Sends the current ledger and range. The response must hold a data object with a vouchers
     * array and creditTotal and debitTotal values, and may hold a balance object.
     */
    private fun sendRequestFetchSales() {
        val requestBody = JsonObject()
        requestBody.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestBody.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestBody.addProperty("partyLedgerName", partyLedgerName)
        requestBody.addProperty("searchTerm", "")
        requestBody.addProperty("startDate", startDate)
        requestBody.addProperty("endDate", endDate)
        requestBody.addProperty("ledgerGroup", ledgerGroup)
        requestBody.addProperty("vouchersType", vouchersType)
        // Each request captures its own number, so later calls make the captured value stale.
        val seq = ++fetchSeq
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this,
            WebLinks.getUrl("Vouchers/getVouchersForCashOrBank"),
            requestBody,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A response for an older request is dropped. For example, two quick arrow
                    // taps send requests 1 and 2, and if request 1 answers last it is ignored, so
                    // its vouchers are not appended after request 2's.
                    if (seq != fetchSeq) return
                    // A missing "data" object makes getJSONObject throw out of this callback;
                    // nothing here catches it.
                    jsonObjectResponse = JSONObject(response)
                    jsonObjectResponse = jsonObjectResponse.getJSONObject("data")
                    val vouchers = jsonObjectResponse.getJSONArray("vouchers")
                    val len = vouchers.length()
                    for (i in 0 until len) {
                        // Every field is read with getString, so a voucher missing any key throws
                        // and stops the loop.
                        val data = vouchers[i] as JSONObject
                        val id = data.getString("voucherNumber")
                        val guid = data.getString("guid")
                        val partyLedgerName = data.getString("partyLedgerName")
                        val amount = data.getString("amount")
                        val voucherDate = data.getString("voucherDate")
                        val currentBalance = data.getString("currentBalance")
                        val type = data.getString("parentType")
                        val model = CashDetailsVouchersModel(
                            id,
                            guid,
                            partyLedgerName,
                            amount,
                            voucherDate,
                            currentBalance,
                            type
                        )
                        cashDetailsVouchersModels.add(model)
                    }
                    // The list is shown in the reverse of the server's order.
                    cashDetailsVouchersModels.reverse()
                    // The balance object is optional; when it is absent, the balance labels keep
                    // whatever they showed before.
                    if (jsonObjectResponse.has("balance")) {
                        val data = jsonObjectResponse.getJSONObject("balance")
                        openingBalance = data.getString("openingBalance")
                        closingBalance = data.getString("closingBalance")
                        findViewById<TextView>(R.id.tvOpeningBal).text =
                            Utility.getAbsoluteAmountInFormatDebitCredit(
                                openingBalance
                            )
                        findViewById<TextView>(R.id.tvClosingBal).text =
                            Utility.getAbsoluteAmountInFormatDebitCredit(
                                closingBalance
                            )
                    }
                    // Both totals are required keys here, unlike the balance object.
                    creditTotal = jsonObjectResponse.getString("creditTotal")
                    debitTotal = jsonObjectResponse.getString("debitTotal")
                    salesItemAdapter.notifyDataSetChanged()
                    // The empty-state text and the list swap visibility based on how many vouchers
                    // arrived.
                    if (cashDetailsVouchersModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Stale failures are ignored too; the list was already cleared by callSales,
                    // so only the empty state is shown.
                    if (seq != fetchSeq) return
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            })
    }

    override fun onBackPressed() {
        // Back goes through Utility.killActivity rather than the default handling.
        Utility.killActivity(this)
    }
}
