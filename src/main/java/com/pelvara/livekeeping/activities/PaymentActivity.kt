/*
 * Shows a paged summary of payment vouchers for a date range, grouped by ledger, ledger group,
 * voucher type or month, and lets the user drill into rows, search, change the range and share the
 * report as a PDF. The request body is built from the activity's fields: startDate and endDate,
 * groupBy, ledgerGroup, voucherType, month and searchTerm, with startLimit, currentPage,
 * TOTAL_PAGES, isLoading and isLastPage driving paging. Grouping, drill-down, date and refresh
 * changes go through callReceipt, which clears the list and paging state and then calls
 * sendRequestFetchReceipt. The scroll listener fetches further pages by raising startLimit, and
 * each reply is appended to receiptModels. Search goes through callReceiptForSearch, which numbers
 * its requests so that only the reply to the latest one updates the screen. onBackPressed undoes
 * one drill-down level per press before the screen closes.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ReceiptPaymentItemsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.DateHelper.getFormattedCalendar
import com.pelvara.livekeeping.helpers.DateHelper.getFormattedDate
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_payment.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives row taps from ReceiptPaymentItemsAdapter through OnItemClickListener and search text
 * through SearchingViewTwo.OnQueryTextListener. The suppression covers deprecated platform calls
 * used below, such as resources.getDrawable(int) and the no-argument Handler constructor.
 */
@Suppress("DEPRECATION")
class PaymentActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {
    /**
     * Reference date for the financial-year title and the preset ranges. onCreate and the reset
     * paths copy its time from ApplicationLoader, while chooseFilter replaces it with a fresh
     * Calendar for the current moment.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Range bounds in yyyy-MM-dd form. Both go into every list request and into the PDF request.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Starts as the literal "Ledger", but onItemClick compares groupBy with R.string values. The
     * first tap therefore takes the ledger branch only if R.string.str_ledger holds that same
     * text.
     */
    private var groupBy = "Ledger"
    /**
     * Set when a ledger-group row is tapped. While it is non-empty, onBackPressed returns to the
     * ledger-group grouping.
     */
    private var ledgerGroup = ""
    /**
     * Holds "Month" after a month row is tapped and is empty otherwise. chooseGroupBy and
     * onBackPressed read it to decide whether the default date range must be restored.
     */
    private var month = ""
    /**
     * Name of the tapped voucher-type row. It is sent as a filter, and while it is non-empty, back
     * returns to the voucher-type grouping.
     */
    private var voucherType = ""
    /**
     * Changed only by onQueryTextChange, to an empty string or to text of three or more
     * characters. Load-more requests reuse it, so later pages of a search keep the same term.
     */
    private var searchTerm = ""
    private var period = ""
    /**
     * Raw grandTotal string from the last reply. It is reset to "0" when a request fails with
     * nothing loaded.
     */
    private var totalSales = "0"
    /**
     * Holds the PDF options dialog created in showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * Built over the same receiptModels list, so the RecyclerView shows whatever that list holds
     * after notifyDataSetChanged.
     */
    private lateinit var receiptPaymentItemAdapter: ReceiptPaymentItemsAdapter
    /**
     * Read by the scroll listener, which calls loadMoreItems only while both isLastPage and
     * isLoading are false.
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Row offset of the next request. It grows by endLimit per loaded page, so the third page asks
     * for offset 40 with a page size of 20.
     */
    var startLimit = 0
    val endLimit = 20
    private var receiptModels = ArrayList<SalesModel>()
    /**
     * Passed as the last argument of callPostApi. Fresh loads set it to true, while load-more and
     * searches with text set it to false.
     */
    var isLoader = true
    private var currentPage = PAGE_START
    /**
     * Set from the first page's totalCounts. sendRequestFetchReceipt compares it with the number
     * of loaded rows and with currentPage to decide whether more pages exist.
     */
    var TOTAL_PAGES = 0
    /**
     * Runs the delayed load-more fetch. callReceipt and callReceiptForSearch clear it, so a fetch
     * queued under the old filters cannot run after the list is reset.
     */
    private val loadMoreHandler = Handler()
    /**
     * Counter compared in search callbacks, so a reply is used only if no newer search has started
     * since its request.
     */
    private var searchGeneration = 0

    /**
     * Applies a custom range from the picker. Months arrive zero-based, as Calendar.MONTH expects.
     * The time of day comes from Calendar.getInstance and is dropped by the date-only formats.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            val startCalendar = Calendar.getInstance()
            startCalendar.set(Calendar.YEAR, sYear)
            startCalendar.set(Calendar.MONTH, sMonth)
            startCalendar.set(Calendar.DATE, sDay)
            val endCalendar = Calendar.getInstance()
            endCalendar.set(Calendar.YEAR, eYear)
            endCalendar.set(Calendar.MONTH, eMonth)
            endCalendar.set(Calendar.DATE, eDay)
            // When compareDate accepts the pair, the dates are used in the order picked.
            if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                startDate = getFormattedDate("yyyy-MM-dd", startCalendar)
                val displayStartDate = getFormattedDate("dd MMM yy", startCalendar)
                endDate = getFormattedDate("yyyy-MM-dd", endCalendar)
                val displayEndDate = getFormattedDate("dd MMM yy", endCalendar)
                // A picked range from the 1st to the 30th of an English-locale "Apr" gives the
                // label "01 APR .. To 30 APR ..", with the two-digit year filling the dots.
                updateFinancialYear("${displayStartDate.uppercase()} To ${displayEndDate.uppercase()}")
            } else {
                // Picked dates are in reverse order, so swap them
                endDate = getFormattedDate("yyyy-MM-dd", startCalendar)
                val displayEndDate = getFormattedDate("dd MMM yy", startCalendar)
                startDate = getFormattedDate("yyyy-MM-dd", endCalendar)
                val displayStartDate = getFormattedDate("dd MMM yy", endCalendar)
                updateFinancialYear("${displayStartDate.uppercase()} To ${displayEndDate.uppercase()}")
            }
            // Reloads from the first page with the new range.
            callReceipt()
        }
    }

    /**
     * PAGE_START is the page number that makes a reply set TOTAL_PAGES. groupByAmount lives in the
     * companion, so its value is shared by all instances of this activity; the shown code only
     * ever sets it to "Gross".
     */
    companion object {
        private const val PAGE_START = 1
        private var groupByAmount = "Gross"
    }

    /**
     * Seeds the range from ApplicationLoader, wires the toolbar buttons to search, date presets
     * and sharing, sets up the paged list and starts the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // Copies only the time, so later edits to currentCalendar leave ApplicationLoader's
        // calendar as it is.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.ic_action_calendar)
        ivRightThree.setImageResource(R.drawable.ic_action_share)
        llLeftOne.setOnClickListener { onBackPressed() }
        rlSearchByLedger.setOnClickListener { chooseGroupBy() }
        llRightOne.setOnClickListener { searchingView.showSearch(true) }
        llRightTwo.setOnClickListener { chooseFilter() }
        llRightThree.setOnClickListener { shareReport() }
        searchingView.background = resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)
        receiptPaymentItemAdapter = ReceiptPaymentItemsAdapter(this, receiptModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = receiptPaymentItemAdapter
        // Paging relies on the callbacks below reading this activity's fields, which the request
        // callbacks update.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // currentPage is reset to PAGE_START and then incremented, so it is 2 for every
            // load-more. That keeps TOTAL_PAGES from being re-read. startLimit goes 0, 20, 40
            // across loads, and isLoading blocks further triggers until a reply clears it.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1
                // The fetch starts after 1000 ms. callReceipt and callReceiptForSearch remove this
                // runnable if the filters change before it runs.
                loadMoreHandler.postDelayed(object : Runnable {
                    override fun run() {
                        sendRequestFetchReceipt()
                    }
                }, 1000)
            }
        })
        // Reloads from the first page. The refresh indicator is cleared at once instead of when
        // the reply arrives.
        swipeToRefresh.setOnRefreshListener {
            callReceipt()
            swipeToRefresh.isRefreshing = false
        }
        callReceipt()
        // Placeholder total. Each successful reply overwrites tvTotalAmount with its grandTotal.
        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Shows the payment title followed by the range label in parentheses, and keeps the label in
     * period.
     */
    private fun updateFinancialYear(financialYear: String) {
        period = financialYear
        tvTitle.text = resources.getString(R.string.str_payment) + " ($financialYear)"
    }

    /**
     * Drills down according to the current grouping. A ledger row opens PaymentCompanyWiseActivity
     * with its name, amount and the range. A ledger-group, voucher-type or month row switches to
     * ledger grouping, filtered by that group, by that voucher type, or by that month's dates.
     * Each of the last three reloads the list.
     */
    override fun onItemClick(position: Int) {
        if (groupBy == resources.getString(R.string.str_ledger)) {
            val intent = Intent(this, PaymentCompanyWiseActivity::class.java)
            intent.putExtra("name", receiptModels[position].name)
            intent.putExtra("total", receiptModels[position].amount)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this, intent)
        } else if (groupBy == resources.getString(R.string.str_ledger_group)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = receiptModels[position].name
            callReceipt()
        } else if (groupBy == resources.getString(R.string.str_voucher_type)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            // Clears any earlier group filter, so only the voucher type narrows the ledger list.
            ledgerGroup = ""
            voucherType = receiptModels[position].name
            callReceipt()
        } else if (groupBy == resources.getString(R.string.str_month)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = ""
            // Marker read by onBackPressed and chooseGroupBy. It is not sent in any request.
            month = "Month"
            // The row name is parsed as "MMM yy". A "Feb" row in a leap year runs from day 1 to
            // day 29, because getActualMaximum uses that month's length.
            val calender = getFormattedCalendar("MMM yy", receiptModels[position].name)
            calender[Calendar.DAY_OF_MONTH] = 1
            startDate = getFormattedDate("yyyy-MM-dd", calender)
            val displayStartDate = getFormattedDate("dd MMM yy", calender)
            calender[Calendar.DAY_OF_MONTH] = calender.getActualMaximum(Calendar.DATE)
            endDate = getFormattedDate("yyyy-MM-dd", calender)
            val displayEndDate = getFormattedDate("dd MMM yy", calender)
            updateFinancialYear("${displayStartDate.uppercase()} To ${displayEndDate.uppercase()}")
            callReceipt()
        }
    }

    /**
     * Runs only when checkPermissions reports both storage permissions granted. The server returns
     * a fileName and an htmlString for the current filters, the HTML is converted to a PDF at the
     * path FileHelper derives, and on success the user picks what to do with the file.
     */
    private fun shareReport() {
        val permissionHelper = PermissionHelper.getInstance(this)
        val readWritePermissionArray = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionHelper.checkPermissions(readWritePermissionArray)) {
            val json = JsonObject()
            json.addProperty("voucherType", voucherType)
            json.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            json.addProperty("searchTerm", searchTerm)
            json.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            json.addProperty("ledgerGroup", ledgerGroup)
            json.addProperty("startDate", startDate)
            json.addProperty("endDate", endDate)
            // Sent as the string "1" or "0", not as a boolean.
            json.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            json.addProperty("groupByAmount", groupByAmount)
            json.addProperty("groupBy", groupBy)
            json.addProperty("userId", LoginHelper.getInstance().userData.userId)
            val vouchersType = JsonArray()
            vouchersType.add("Payment")
            json.add("vouchersType", vouchersType)
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFBySummary"), json, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Below API 19 (KitKat) no PDF is made; an explanatory dialog is shown
                        // instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            ToastHelper.displayDialog(this@PaymentActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {
                            val result = JSONObject(response)
                            val data: JSONObject = result.getJSONObject("data")
                            // The loader shown here is dismissed in both conversion callbacks and
                            // in the catch block.
                            LoadingHelper.getInstance().show(this@PaymentActivity)
                            val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(data, "fileName"))
                            val html2Pdf = Html2Pdf.Companion.Builder()
                                .context(this@PaymentActivity)
                                .html(JsonHelper.getString(data, "htmlString"))
                                .file(File(pdfFilePath))
                                .build()
                            html2Pdf.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    showPdfOptionDialog(pdfFilePath)
                                }

                                override fun onFailed() {
                                    LoadingHelper.getInstance().dismiss()
                                    ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                }
                            })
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
     * Options follow the order of R.array.group_of_sharepdf. Index 0 opens the file in
     * ShowPdfActivity, passing the path in the "ledgers" extra. Index 1 shares it through a
     * content URI, index 2 prints it, and index 3 closes the dialog.
     */
    internal fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val sharePDF = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(sharePDF) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this@PaymentActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Payment Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@PaymentActivity, intent)
                }
                1 -> {
                    val share = Intent(Intent.ACTION_SEND)
                    share.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this@PaymentActivity, resources.getString(R.string.file_provider_authority), File(filePath)))
                    share.type = "application/pdf"
                    // Lets the receiving app read the content URI without holding storage
                    // permission.
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(share)
                }
                2 -> {
                    // The print job is named after the file, so "/dir/report.pdf" gives
                    // "report.pdf".
                    val jobName = filePath.substring(filePath.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@PaymentActivity, filePath)
                        printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Here dialog is the lambda's DialogInterface parameter, which shadows the field
                // of the same name.
                3 -> dialog?.dismiss()
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * After the system permission prompt, an approval runs shareReport again, so the share
     * continues without a second tap.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permissionHelper = PermissionHelper.getInstance(this)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Every fresh load goes through here. Pending load-more work is removed first; otherwise it
     * could run after the reset and fetch offset 0 again, duplicating rows. The list is cleared
     * and redrawn before the request, so old rows do not stay on screen while the new ones load.
     */
    private fun callReceipt() {
        loadMoreHandler.removeCallbacksAndMessages(null)
        receiptModels.clear()
        receiptPaymentItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestFetchReceipt()
    }

    /**
     * Choosing any grouping clears the ledger-group and voucher-type filters. If a month
     * drill-down is active, the default range from ApplicationLoader is restored first.
     */
    private fun chooseGroupBy() {
        val groupByArray = resources.getStringArray(R.array.receipt_group_by_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(groupByArray) { _, which ->
            ledgerGroup = ""
            voucherType = ""
            if (month.isNotEmpty()) {
                month = ""
                currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
                startDate = ApplicationLoader.getInstance().startDate
                endDate = ApplicationLoader.getInstance().endDate
                updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
            }
            // The stored value is the array's display string. The entries of
            // R.array.receipt_group_by_array must equal the R.string values that onItemClick and
            // onBackPressed compare against for drill-down to work.
            groupBy = groupByArray[which]
            tvGroupByValue.text = groupByArray[which]
            callReceipt()
        }
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_group_by)
        builder.setCustomTitle(dialogView)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Sets the range from a preset in R.array.filter_array, with currentCalendar reset to now. The
     * indices are 0 today, 1 yesterday, 2 this week, 3 this month, 4 last month, 5 this calendar
     * quarter, 6 the financial year FinancialYearHelper derives from today, 7 the one a year
     * earlier, and 8 a custom range.
     */
    private fun chooseFilter() {
        var filterStartDate = ""
        var filterEndDate = ""
        val filterArray = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(filterArray) { _, which ->
            currentCalendar = Calendar.getInstance()
            when (which) {
                0 -> {
                    startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Calendar is lenient, so on the 1st, day 0 resolves to the last day of the
                    // previous month.
                    currentCalendar[Calendar.DAY_OF_MONTH] = currentCalendar[Calendar.DAY_OF_MONTH] - 1
                    startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // Sunday to Saturday of the current week, whatever the locale's first day of
                    // week.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
                    endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    currentCalendar[Calendar.DAY_OF_MONTH] = 1
                    startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                    // getActualMaximum gives 28 to 31, depending on the month and on leap years.
                    currentCalendar[Calendar.DAY_OF_MONTH] = currentCalendar.getActualMaximum(Calendar.DATE)
                    endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // In January, month -1 resolves to December of the previous year. The day is
                    // then set to 1 before any field is read, so a 31st today cannot spill into
                    // the following month.
                    currentCalendar[Calendar.MONTH] = currentCalendar[Calendar.MONTH] - 1
                    currentCalendar[Calendar.DAY_OF_MONTH] = 1
                    startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_MONTH] = currentCalendar.getActualMaximum(Calendar.DATE)
                    endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // Calendar months are zero-based, so May (4) gives 4 / 3 + 1 = 2, which
                    // selects April to June.
                    val quarter = currentCalendar[Calendar.MONTH] / 3 + 1
                    when (quarter) {
                        1 -> {
                            // The day is set to 1 before the month changes, so the end month's
                            // getActualMaximum is taken with a valid day. The third month of
                            // quarter 1 then ends on day 31.
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 0
                            startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 2
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 3
                            startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 5
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        3 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 6
                            startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 8
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        4 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 9
                            startDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 11
                            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
                            endDate = getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                6 -> {
                    // Both formats come from the same reference date, so the API dates and the
                    // label describe the same financial year.
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    filterStartDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    filterEndDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                7 -> {
                    // Moving the reference date back a year makes FinancialYearHelper return the
                    // previous financial year's bounds.
                    currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    filterStartDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    filterEndDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                // Opens the picker. The choice is applied in onRangeDateSelectedListener, which
                // also reloads.
                8 -> openStartDatePicker()
            }
            // The custom range is applied later by the date picker callback
            if (which != 8) {
                updateFinancialYear("${filterStartDate.uppercase()} To ${filterEndDate.uppercase()}")
                callReceipt()
            }
        }
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(dialogView)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Preselects the current startDate and endDate in the range picker.
     */
    private fun openStartDatePicker() {
        val startCalendar = getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalendar = getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE))
            .endDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE))
            .build()
            .show()
    }

    /**
     * Posts the current filters with the paging window and appends the reply's "Payment" rows to
     * receiptModels. It does not clear the list, because callers either reset it first or expect
     * rows to be appended.
     */
    internal fun sendRequestFetchReceipt() {
        val json = JsonObject()
        json.addProperty("userId", LoginHelper.getInstance().userData.userId)
        json.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        json.addProperty("startDate", startDate)
        json.addProperty("endDate", endDate)
        val vouchersType = JsonArray()
        vouchersType.add("Payment")
        json.add("vouchersType", vouchersType)
        json.addProperty("voucherType", voucherType)
        json.addProperty("searchTerm", searchTerm)
        json.addProperty("startLimit", startLimit)
        json.addProperty("endLimit", endLimit)
        json.addProperty("groupByAmount", groupByAmount)
        json.addProperty("groupBy", groupBy)
        json.addProperty("ledgerGroup", ledgerGroup)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"), json,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Cleared first, so the scroll listener may ask for the next page once this
                    // reply is shown.
                    isLoading = false
                    val result = JSONObject(response)
                    val data: JSONObject = result.getJSONObject("data")
                    val paymentArray: JSONArray = data.getJSONArray("Payment")
                    // The footer is removed before rows are appended and is added back below if
                    // more rows remain.
                    receiptPaymentItemAdapter.removeLoadingFooter()
                    for (i in 0 until paymentArray.length()) {
                        val salesItem = paymentArray[i] as JSONObject
                        val name = salesItem.getString("name")
                        val totalAmount = salesItem.getString("totalAmount")
                        // name and totalAmount are required keys, because JSONObject.getString
                        // throws when a key is absent. invoiceId, totalQty and date replace the
                        // model's defaults only when present.
                        val salesModel = SalesModel("0", "", name, totalAmount, "", "")
                        if (salesItem.has("invoiceId")) {
                            salesModel.id = salesItem.getString("invoiceId")
                        }
                        if (salesItem.has("totalQty")) {
                            salesModel.qty = salesItem.getString("totalQty")
                        }
                        if (salesItem.has("date")) {
                            salesModel.date = salesItem.getString("date")
                        }
                        receiptModels.add(salesModel)
                    }
                    // Each page's reply replaces the total label and totalSales with its own
                    // grandTotal.
                    tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(data.getString("grandTotal"))
                    totalSales = data.getString("grandTotal")
                    // Only the first page sets TOTAL_PAGES, because load-more sets currentPage to
                    // 2.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = data.getInt("totalCounts")
                    }
                    // With totalCounts 45, 20 rows after the first page and 40 after the second
                    // keep the footer. After the third page there are 45 rows, so 45 > 45 fails
                    // and isLastPage ends paging.
                    if (TOTAL_PAGES > receiptModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            receiptPaymentItemAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            receiptPaymentItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        receiptPaymentItemAdapter.removeLoadingFooter()
                    }
                    receiptPaymentItemAdapter.notifyDataSetChanged()
                    // Swaps the list for the empty message when nothing has loaded.
                    if (receiptModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // On failure with no rows loaded, the total shows zero and the empty view is shown.
                // isLastPage stops further load-more calls until the next fresh load.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    receiptPaymentItemAdapter.removeLoadingFooter()
                    if (receiptModels.isEmpty()) {
                        tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                        totalSales = "0"
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }, isLoader)
    }

    /**
     * Resets the list and paging like callReceipt, but also starts a new search generation and
     * leaves isLoader as the caller set it. The request body is the same as in
     * sendRequestFetchReceipt, built here so the reply can be tied to its generation.
     */
    private fun callReceiptForSearch() {
        loadMoreHandler.removeCallbacksAndMessages(null)
        // Typing "abc" and then "abcd" sends generations 1 and 2. If reply 1 arrives after request
        // 2 was sent, it is ignored.
        val generation = ++searchGeneration
        receiptModels.clear()
        receiptPaymentItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        val json = JsonObject()
        json.addProperty("userId", LoginHelper.getInstance().userData.userId)
        json.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        json.addProperty("startDate", startDate)
        json.addProperty("endDate", endDate)
        val vouchersType = JsonArray()
        vouchersType.add("Payment")
        json.add("vouchersType", vouchersType)
        json.addProperty("voucherType", voucherType)
        json.addProperty("searchTerm", searchTerm)
        json.addProperty("startLimit", startLimit)
        json.addProperty("endLimit", endLimit)
        json.addProperty("groupByAmount", groupByAmount)
        json.addProperty("groupBy", groupBy)
        json.addProperty("ledgerGroup", ledgerGroup)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"), json,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (generation != searchGeneration) return
                    // Clearing again on arrival means that rows added by other replies between the
                    // request and this reply are dropped, so the list shows only this search's
                    // first page.
                    receiptModels.clear()
                    receiptPaymentItemAdapter.notifyDataSetChanged()
                    isLoading = false
                    val result = JSONObject(response)
                    val data: JSONObject = result.getJSONObject("data")
                    val paymentArray: JSONArray = data.getJSONArray("Payment")
                    receiptPaymentItemAdapter.removeLoadingFooter()
                    for (i in 0 until paymentArray.length()) {
                        val salesItem = paymentArray[i] as JSONObject
                        val name = salesItem.getString("name")
                        val totalAmount = salesItem.getString("totalAmount")
                        val salesModel = SalesModel("0", "", name, totalAmount, "", "")
                        if (salesItem.has("invoiceId")) {
                            salesModel.id = salesItem.getString("invoiceId")
                        }
                        if (salesItem.has("totalQty")) {
                            salesModel.qty = salesItem.getString("totalQty")
                        }
                        if (salesItem.has("date")) {
                            salesModel.date = salesItem.getString("date")
                        }
                        receiptModels.add(salesModel)
                    }
                    tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(data.getString("grandTotal"))
                    totalSales = data.getString("grandTotal")
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = data.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > receiptModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            receiptPaymentItemAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            receiptPaymentItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        receiptPaymentItemAdapter.removeLoadingFooter()
                    }
                    receiptPaymentItemAdapter.notifyDataSetChanged()
                    if (receiptModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // Unlike the failure path in sendRequestFetchReceipt, this one zeroes the total
                // and shows the empty view whatever is loaded, once it passes the generation
                // check.
                override fun onFailure(errorMessage: String) {
                    if (generation != searchGeneration) return
                    tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                    totalSales = "0"
                    isLastPage = true
                    receiptPaymentItemAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }, isLoader)
    }

    /**
     * Empty text clears the term and reloads unfiltered. One or two characters send nothing, and
     * three or more start a search with the loader off. For example, "ab" does nothing and "abc"
     * sends a request.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callReceiptForSearch()
            // isLoader is set after callReceiptForSearch has already sent its request, so it only affects
            // the next request. callReceiptForSearch itself never changes isLoader.
            isLoader = true
            return false
        } else {
            if (newText.length > 2) {
                isLoader = false
                searchTerm = newText
                callReceiptForSearch()
            }
        }
        return true
    }

    /**
     * Returning false leaves submit to the search view, since searching happens as the text
     * changes.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Checks run in priority order: close an open search, then leave a ledger-group drill-down,
     * then leave a month drill-down and restore the default range, then leave a voucher-type
     * drill-down. If none applies, the activity closes. Each undo step resets groupBy and its
     * label before reloading.
     */
    override fun onBackPressed() {
        when {
            searchingView.isSearchOpen() -> {
                searchingView.closeSearch()
            }
            ledgerGroup.isNotEmpty() -> {
                groupBy = resources.getString(R.string.str_ledger_group)
                ledgerGroup = ""
                month = ""
                tvGroupByValue.text = resources.getString(R.string.str_ledger_group)
                // Resets the amount grouping, which is shared across instances, before reloading.
                groupByAmount = "Gross"
                callReceipt()
            }
            // Reached only when no ledger group is set. Returns to the month grouping over the
            // default range from ApplicationLoader.
            month.isNotEmpty() -> {
                currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
                startDate = ApplicationLoader.getInstance().startDate
                endDate = ApplicationLoader.getInstance().endDate
                updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
                groupByAmount = "Gross"
                groupBy = resources.getString(R.string.str_month)
                ledgerGroup = ""
                month = ""
                tvGroupByValue.text = resources.getString(R.string.str_month)
                callReceipt()
            }
            voucherType.isNotEmpty() -> {
                groupBy = resources.getString(R.string.str_voucher_type)
                tvGroupByValue.text = groupBy
                voucherType = ""
                callReceipt()
            }
            else -> Utility.killActivity(this)
        }
    }
}
