/*
 * Shows a paged day book of vouchers for a chosen date range, fetched from the
 * Reports/getDayBookReports endpoint, and lets the user change the range, search it, open a
 * voucher and share the report as a PDF. Every range change, refresh or search first resets the
 * shared paging state (startLimit, currentPage, isLastPage, isLoading) and increments requestSeq,
 * then asks for the first page, so replies to older requests are dropped when they arrive.
 * Scrolling then requests further blocks of rows by raising startLimit, after a one second delay
 * posted on pagingHandler. Sharing posts the same range and search term to a PDF endpoint,
 * converts the returned HTML into a file and offers to view, share or print it.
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
import com.pelvara.livekeeping.adapters.DayBookAdapter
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
import com.pelvara.livekeeping.models.DayBookModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import org.json.JSONObject

/**
 * The screen is also the adapter's item click listener and the search view's query listener; both
 * are registered in onCreate.
 */
class DayBookActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {
    private var dialog: AlertDialog? = null
    private lateinit var dayBookAdapter: DayBookAdapter
    /**
     * Rows on screen, in the order the server sent them. Each reset clears this list and each
     * accepted page reply appends to it; notifyDataSetChanged follows each change.
     */
    private var dayBookModels: ArrayList<DayBookModel> = ArrayList()
    /**
     * isLastPage and isLoading are read by the scroll listener. isLastPage is set once a reply
     * shows no more rows are expected, or a request fails. isLoading is raised by loadMoreItems
     * and lowered by each accepted successful reply.
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Holds the data.totalCounts value taken from the first-page reply; it is compared with the
     * number of rows held to decide whether another page is expected.
     */
    var TOTAL_PAGES: Int = 0
    /**
     * Index of the last preset picked in chooseFilter; it is only stored.
     */
    private var dateSelectionFilter: Int = 0
    var currentPage: Int = PAGE_START
    /**
     * Working calendar for the presets in chooseFilter, which replaces it with a fresh instance
     * before each choice.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Range bounds in yyyy-MM-dd form, sent as startDate and endDate in every list and PDF
     * request; the label on screen uses dd MMM yy instead.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Row offset of the next request: 0 for the first page, raised by endLimit on each load-more,
     * so successive requests ask from 0, 15, 30 and so on. endLimit itself is sent unchanged with
     * every request.
     */
    var startLimit = 0
    val endLimit = 15
    /**
     * Handed to callPostApi as its last argument. loadMoreItems and a search of three or more
     * characters set it to false; clearing a search sets it back to true. The resets leave it as
     * it is.
     */
    var isLoader = true
    /**
     * Records that a search ran, so emptying the search box reloads the unfiltered list only once.
     */
    private var isSearched = false
    /**
     * Sent with every list and PDF request; empty means no filter.
     */
    private var searchTerm = ""
    /**
     * Holds the delayed page requests so that every reset can cancel them before they fire.
     */
    private val pagingHandler = Handler()
    /**
     * Incremented by each reset. Every request captures the value at send time, and its callbacks
     * return at once if it has changed since, so a reply for an old range or term never touches
     * the list.
     */
    private var requestSeq = 0

    companion object {
        /**
         * currentPage is reset to this value, and only a reply received while currentPage equals
         * it sets TOTAL_PAGES.
         */
        private const val PAGE_START = 1
        private var groupByAmount: String = "Gross"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_book)
        setSupportActionBar(findViewById(R.id.toolbar))

        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        // The range starts as a single day, today, in both stored and display forms.
        currentCalendar = Calendar.getInstance()
        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
        var startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
        var endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.str_day_book)
        // The label reads as the start and end in dd MMM yy form, upper-cased and joined by " To
        // ".
        updateFinancialYear(String().plus(startDateDisplay.toUpperCase()).plus(" To ").plus(endDateDisplay.toUpperCase()))

        findViewById<ImageView>(R.id.ivRightOne).setImageResource(R.drawable.ic_action_search)
        findViewById<ImageView>(R.id.ivRightTwo).setImageResource(R.drawable.ic_action_share)

        // The back control goes through onBackPressed, so an open search is closed before the
        // screen is left.
        findViewById<LinearLayout>(R.id.llLeftOne).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<LinearLayout>(R.id.llRightOne).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the search view; typing in it reaches onQueryTextChange.
                findViewById<SearchingViewTwo>(R.id.searchingView).showSearch(true)
            }
        })

        // The share icon starts the PDF flow, which needs the storage permission check to pass
        // first.
        findViewById<LinearLayout>(R.id.llRightTwo).setOnClickListener { shareReport() }

        findViewById<SearchingViewTwo>(R.id.searchingView).setCursorDrawable(R.drawable.color_cursor_white)
        findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
        // The search view stays closed until the search icon is tapped.
        findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)

        // The adapter gets dayBookModels; the activity mutates that list and then calls
        // notifyDataSetChanged.
        dayBookAdapter = DayBookAdapter(this@DayBookActivity, dayBookModels, this)
        val verticalLayoutManager = LinearLayoutManager(this@DayBookActivity)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = verticalLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this@DayBookActivity, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable((resources.getDrawable(R.drawable.list_bar)))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = dayBookAdapter

        // These overrides expose the activity's paging state to PaginationScrollListener, which
        // decides when to call loadMoreItems.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(verticalLayoutManager) {
            override fun getTotalPageCount(): Int = TOTAL_PAGES
            override fun isLastPage(): Boolean = this@DayBookActivity.isLastPage
            override fun isLoading(): Boolean = this@DayBookActivity.isLoading

            // currentPage is reset and then incremented, so it holds 2 after every load-more and
            // later replies never overwrite TOTAL_PAGES. startLimit advances by 15 before the
            // delayed request reads it. isLoading is raised at once so isLoading() reports a
            // pending load during the one second wait.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                this@DayBookActivity.isLoading = true
                isLoader = false
                this@DayBookActivity.isLastPage = false
                currentPage += 1
                // pagingHandler is bound to the main thread's looper, so the request is posted back
                // on the UI thread after one second.
                pagingHandler.postDelayed(Runnable {
                    sendRequestDayBook()
                }, 1000)
            }

        })

        // Pulling to refresh resets and reloads the same range and term. The spinner is turned off
        // right away, not when the reply arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callDayBook()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }

        // First load, for today's single-day range.
        callDayBook()
    }

    /**
     * Writes the range label underlined through an HTML u tag and binds the label tap and both
     * arrows. Each call replaces the previous listeners with the same targets. The argument can be
     * any range label.
     */
    private fun updateFinancialYear(currentFinancialYear: String) {
        findViewById<TextView>(R.id.tvDate).text = Html.fromHtml(String().plus("<u>").plus(currentFinancialYear).plus("</u>"))
        findViewById<TextView>(R.id.tvDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseFilter()
            }
        })
        // The arrows shift the range by one day through nextPreviousDateChange; see there.
        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener { decreaseYear() }
        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener { increaseYear() }
    }

    /**
     * Moves the range forward through nextPreviousDateChange, shows the new label and reloads from
     * the first page.
     */
    private fun increaseYear() {
        updateFinancialYear(nextPreviousDateChange(true))
        callDayBook()
    }

    /**
     * Moves the range backward through nextPreviousDateChange, shows the new label and reloads
     * from the first page.
     */
    private fun decreaseYear() {
        updateFinancialYear(nextPreviousDateChange(false))
        callDayBook()
    }

    /**
     * Collapses the range into one day next to it. Forward takes the day after endDate; backward
     * takes the day before startDate. Both bounds become that day, and the method returns its
     * label. Example: for a range covering a whole month, next gives the first day of the
     * following month as both start and end, and previous gives the last day of the month before.
     * Calendar.add carries across month and year ends.
     */
    private fun nextPreviousDateChange(next: Boolean): String {
        var currentDate = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        var currentDateTwo = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        var startDateDisplay = ""
        var endDateDisplay = ""
        if (next) {
            currentDateTwo.add(Calendar.DATE, 1)
            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentDateTwo)
            startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentDateTwo)
            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentDateTwo)
            endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentDateTwo)
        } else {
            currentDate.add(Calendar.DATE, -1)
            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentDate)
            startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentDate)
            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentDate)
            endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentDate)
        }
        return String().plus(startDateDisplay.toUpperCase()).plus(" To ").plus(endDateDisplay.toUpperCase())
    }

    /**
     * Picks the details screen by voucher type, compared case-insensitively: Receipt or Payment go
     * to one screen, Journal or Contra to another, and any other type to the master party screen.
     * Each screen gets the row's guid, its id as voucherNumber, and its type. position indexes
     * dayBookModels directly.
     */
    override fun onItemClick(position: Int) {
        if (dayBookModels[position].type.toLowerCase() == "Receipt".toLowerCase() || dayBookModels[position].type.toLowerCase() == "Payment".toLowerCase()) {
            Utility.callActivity(this@DayBookActivity, Intent(this@DayBookActivity, ReceiptPaymentVoucherDetailsActivity::class.java)
                    .putExtra("guid", dayBookModels[position].guid)
                    .putExtra("voucherNumber", dayBookModels[position].id)
                    .putExtra("vouchersType", dayBookModels[position].type))
        } else if (dayBookModels[position].type.toLowerCase() == "Journal".toLowerCase() || dayBookModels[position].type.toLowerCase() == "Contra".toLowerCase()) {
            Utility.callActivity(this@DayBookActivity, Intent(this@DayBookActivity, JournalVoucherDetailsActivity::class.java)
                    .putExtra("guid", dayBookModels[position].guid)
                    .putExtra("voucherNumber", dayBookModels[position].id)
                    .putExtra("vouchersType", dayBookModels[position].type))
        } else {
            Utility.callActivity(this@DayBookActivity, Intent(this@DayBookActivity, MasterPartyDetailsVoucherDetailsActivity::class.java)
                    .putExtra("guid", dayBookModels[position].guid)
                    .putExtra("voucherNumber", dayBookModels[position].id)
                    .putExtra("vouchersType", dayBookModels[position].type))
        }
    }

    /**
     * The PDF request carries the same range and search term as the list, so the report matches
     * what is filtered on screen. isPaid is sent as "1" or "0". If the permission check returns
     * false, nothing is sent here; onRequestPermissionsResult runs shareReport again once the
     * helper reports approval.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this@DayBookActivity).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)

            ApiCallingHelper().callPostApi(this@DayBookActivity, WebLinks.getUrl("PDFs/getPDFForDayBookReports"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // The version test runs after the server has replied. Below API 19 only a
                        // message dialog is shown and the reply is not used.
                        if (Build.VERSION.SDK_INT < 19) {
                            ToastHelper.displayDialog(this@DayBookActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {
                            val dataObject = JSONObject(response).getJSONObject("data")
                            // The loader stays up during conversion. The success callback, the
                            // failure callback and the catch block each dismiss it.
                            LoadingHelper.getInstance().show(this@DayBookActivity)

                            // The file path comes from the fileName in the reply via FileHelper.
                            // The same path is written by the conversion and passed to the option
                            // dialog.
                            val myFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(dataObject, "fileName"))

                            Html2Pdf.Companion.Builder().context(this@DayBookActivity).html(JsonHelper.getString(dataObject, "htmlString"))
                                    .file(File(myFilePath)).build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    showPdfOptionDialog(myFilePath)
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

                // A failed PDF request shows the error message it was given.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }

    /**
     * The options come from R.array.group_of_sharepdf and are handled by index: 0 opens
     * ShowPdfActivity with the path under "ledgers", 1 shares, 2 prints, 3 closes. Any other index
     * does nothing. The created dialog is kept in the dialog field.
     */
    fun showPdfOptionDialog(myFilePath: String) {
        val dialogBuilder = AlertDialog.Builder(this@DayBookActivity)
        dialogBuilder.setTitle(resources.getString(R.string.str_choose_your_options))

        val options = resources.getStringArray(R.array.group_of_sharepdf)
        dialogBuilder.setItems(options) { di, i ->
            when (i) {
                0 -> {
                    Utility.callActivity(this@DayBookActivity, Intent(this@DayBookActivity, ShowPdfActivity::class.java)
                            .putExtra("name", resources.getString(R.string.str_day_book))
                            .putExtra("ledgers", myFilePath))
                }
                1 -> {
                    // Shares a FileProvider content URI whose authority comes from a string
                    // resource. Assigning flags replaces any existing flags with the read grant,
                    // and addFlags then adds the persistable grant.
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@DayBookActivity, resources.getString(R.string.file_provider_authority), File(myFilePath)))
                    sharingIntent.type = "application/pdf"
                    sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sharingIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    this@DayBookActivity.startActivity(sharingIntent)
                }
                2 -> {
                    // The print job name is the text after the last "/". For example,
                    // a/b/report.pdf gives report.pdf. If the path has no slash, lastIndexOf
                    // returns -1, plus 1 gives 0, and the whole path is used.
                    val tempName = myFilePath.substring((myFilePath.lastIndexOf("/") + 1))
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@DayBookActivity, myFilePath)
                        // The print job is named with the file name and printed through
                        // MyPdfAdpater. Any failure is only printed to the stack trace.
                        printManager.print(tempName, printAdapter, PrintAttributes.Builder().build())
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
                3 -> {
                    di?.dismiss()
                }
            }
        }
        dialog = dialogBuilder.create()
        dialog?.show()
    }

    /**
     * Forwards the result to PermissionHelper. Only approval is handled here: it reruns
     * shareReport, so the user does not need to tap share again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this@DayBookActivity).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Order matters. Pending delayed page requests are cancelled and requestSeq is incremented
     * before the list is cleared. This way neither a scheduled load-more nor an in-flight reply
     * can append rows of the old range to the new list. isLoader is not changed here.
     */
    private fun callDayBook() {
        pagingHandler.removeCallbacksAndMessages(null)
        requestSeq++
        dayBookModels.clear()
        dayBookAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestDayBook()
    }

    /**
     * Offers preset ranges from R.array.filter_array_type_two, handled by index: 0 today, 1
     * yesterday, 2 the Sunday to Saturday week, 3 the current month, 4 the previous month, 5 the
     * current calendar quarter, 6 the FinancialYearHelper range for today, 7 the same for a date
     * one year earlier. Each choice starts from a fresh calendar, updates the label and reloads
     * from the first page.
     */
    private fun chooseFilter() {
        var startDateDisplay = ""
        var endDateDisplay = ""

        val singleChoiceItems = resources.getStringArray(R.array.filter_array_type_two)
        val builder = AlertDialog.Builder(this@DayBookActivity)
        builder.setItems(singleChoiceItems) { dialog, item ->
            dateSelectionFilter = item
            currentCalendar = Calendar.getInstance()
            when (dateSelectionFilter) {
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Calendar is lenient by default, so on the first of a month the day becomes
                    // 0, which resolves to the last day of the previous month.
                    currentCalendar.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // The week is taken to start on Sunday, so both days resolve inside the
                    // current Sunday to Saturday week whatever the locale.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    // Day 1 of the current month is the start; the end is set below to the month's
                    // last day.
                    currentCalendar.set(Calendar.DATE, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    // getActualMaximum returns the length of the calendar's month, 28 to 31, so
                    // the end is that month's last day.
                    currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // Moving back from January, month 0, gives -1, which the lenient calendar
                    // turns into December of the previous year. The day is set to 1 before the
                    // calendar next recomputes, so a current day such as 31 cannot roll a 30-day
                    // previous month into the following one.
                    currentCalendar.set(Calendar.MONTH, (currentCalendar.get(Calendar.MONTH) - 1))
                    currentCalendar.set(Calendar.DATE, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    val currentMonth = currentCalendar.get(Calendar.MONTH)
                    // Calendar quarter of the current month, 1 to 4
                    val currentQuarter = currentMonth / 3 + 1
                    // Example: month index 4 gives 4 / 3 + 1 = 2, so the range runs from day 1 of
                    // month 3 to the last day of month 5. The four branches cover months 0 to 2, 3
                    // to 5, 6 to 8 and 9 to 11.
                    when (currentQuarter) {
                        1 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, 0)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, 2)
                            // The month maximum is taken after the month is set, so it is the
                            // length of the quarter's last month.
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, 3)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, 5)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        3 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, 6)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, 8)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        4 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, 9)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, 11)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                6 -> {
                    // The financial year bounds come entirely from FinancialYearHelper for the
                    // calendar's date, in both formats.
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startDateDisplay = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endDateDisplay = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                7 -> {
                    // The year is moved back one before asking FinancialYearHelper, so the
                    // previous financial year is returned.
                    currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startDateDisplay = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endDateDisplay = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
            }
            // Every preset ends the same way: the new label is shown and the list is reset and
            // reloaded.
            updateFinancialYear(String().plus(startDateDisplay.toUpperCase()).plus(" To ").plus(endDateDisplay.toUpperCase()))
            callDayBook()
        }

        // A custom title layout replaces the dialog's default title.
        val titleView = layoutInflater.inflate(R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(titleView)
        val dialog = builder.create()
        dialog.show()
    }

    private fun openStartDatePicker() {
        val cStartDate = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val cEndDate = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        val builder = RangeSpinnerDatePickerDialogBuilder()
                .context(this@DayBookActivity)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(cStartDate.get(Calendar.YEAR), cStartDate.get(Calendar.MONTH), cStartDate.get(Calendar.DATE))
                .endDate(cEndDate.get(Calendar.YEAR), cEndDate.get(Calendar.MONTH), cEndDate.get(Calendar.DATE))
                .build()
        builder.show()
    }

    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")

            val fromDate = Calendar.getInstance()
            fromDate.set(Calendar.YEAR,sYear)
            fromDate.set(Calendar.MONTH,sMonth)
            fromDate.set(Calendar.DATE,sDay)

            val endDate = Calendar.getInstance()
            endDate.set(Calendar.YEAR,eYear)
            endDate.set(Calendar.MONTH,eMonth)
            endDate.set(Calendar.DATE,eDay)

            var startDateDisplay = ""
            var endDateDisplay = ""
            if(DateHelper.compareDate(fromDate.time, endDate.time)) {
                this@DayBookActivity.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", fromDate)
                startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", fromDate)
                this@DayBookActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endDate)
                endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", endDate)
            } else {
                this@DayBookActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", fromDate)
                endDateDisplay = DateHelper.getFormattedDate("dd MMM yy", fromDate)
                this@DayBookActivity.startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endDate)
                startDateDisplay = DateHelper.getFormattedDate("dd MMM yy", endDate)
            }

            updateFinancialYear(String().plus(startDateDisplay.toUpperCase()).plus(" To ").plus(endDateDisplay.toUpperCase()))
            callDayBook()
        }
    }

     /**
      * Fetches one block of rows for the current range, term and startLimit and appends it to the
      * list. callDayBook calls it for the first page, and the delayed runnable from loadMoreItems
      * calls it for later pages. The requestSeq value at send time is captured so stale replies
      * are ignored.
      */
     fun sendRequestDayBook() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)

        val seq = requestSeq
        ApiCallingHelper().callPostApi(this@DayBookActivity, WebLinks.getUrl("Reports/getDayBookReports"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (seq != requestSeq) return
                isLoading = false
                val data = JSONObject(response).getJSONObject("data")
                val vouchers = data.getJSONArray("vouchers")
                // The loading footer is removed before appending, so new rows follow the last real
                // row. It is added back below if more rows are expected.
                dayBookAdapter.removeLoadingFooter()
                for (i in 0 until vouchers.length()) {
                    val voucher = vouchers.get(i) as JSONObject
                    val model = DayBookModel(JsonHelper.getString(voucher, "voucherNumber"),
                            JsonHelper.getString(voucher, "guid"),
                            JsonHelper.getString(voucher, "partyLedgerName"),
                            JsonHelper.getString(voucher, "amount"),
                            JsonHelper.getString(voucher, "voucherDate"),
                            JsonHelper.getString(voucher, "voucherType"))
                    dayBookModels.add(model)
                }
                // Worked example with totalCounts 40 and blocks of 15. After the first reply 15
                // rows are held: 40 > 15, so a footer is added. After the second reply 30 are
                // held, and the footer is added again. After the third reply 40 are held: 40 > 40
                // is false, so isLastPage is set and no footer remains. A reply with totalCounts 0
                // goes straight to the last-page branch.
                if (currentPage == PAGE_START) TOTAL_PAGES = data.getInt("totalCounts")
                if (TOTAL_PAGES > dayBookModels.size) {
                    if (currentPage <= TOTAL_PAGES) {
                        dayBookAdapter.addLoadingFooter()
                    } else {
                        isLastPage = true
                        dayBookAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    dayBookAdapter.removeLoadingFooter()
                }
                dayBookAdapter.notifyDataSetChanged()

                // The empty view replaces the list whenever no rows are held after the reply, for
                // example for a range without vouchers.
                if (dayBookModels.size == 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            }

            override fun onFailure(errorMessage: String) {
                // A stale failure is ignored. Otherwise paging stops and the empty view replaces
                // the list.
                if (seq != requestSeq) return
                isLastPage = true
                dayBookAdapter.removeLoadingFooter()

                findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }

        }, isLoader)
    }


    /**
     * Used by search. The list is also cleared inside onSuccess, and when several keystroke
     * requests overlap, only the rows of the latest request remain.
     */
    private fun callDayBookForSearch() {
        // Performs the same reset as callDayBook, including cancelling pending pages and
        // incrementing requestSeq. The first-page request is then built here instead of through
        // sendRequestDayBook.
        pagingHandler.removeCallbacksAndMessages(null)
        requestSeq++
        dayBookModels.clear()
        dayBookAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)

        val seq = requestSeq
        ApiCallingHelper().callPostApi(this@DayBookActivity, WebLinks.getUrl("Reports/getDayBookReports"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (seq != requestSeq) return
                dayBookModels.clear()
                dayBookAdapter.notifyDataSetChanged()

                isLoading = false
                val data = JSONObject(response).getJSONObject("data")
                val vouchers = data.getJSONArray("vouchers")
                dayBookAdapter.removeLoadingFooter()
                for (i in 0 until vouchers.length()) {
                    val voucher = vouchers.get(i) as JSONObject
                    val model = DayBookModel(JsonHelper.getString(voucher, "voucherNumber"),
                            JsonHelper.getString(voucher, "guid"),
                            JsonHelper.getString(voucher, "partyLedgerName"),
                            JsonHelper.getString(voucher, "amount"),
                            JsonHelper.getString(voucher, "voucherDate"),
                            JsonHelper.getString(voucher, "voucherType"))
                    dayBookModels.add(model)
                }
                // Unless a load-more ran after the reset, currentPage is PAGE_START here, so
                // TOTAL_PAGES is taken from this search reply.
                if (currentPage == PAGE_START) TOTAL_PAGES = data.getInt("totalCounts")
                if (TOTAL_PAGES > dayBookModels.size) {
                    if (currentPage <= TOTAL_PAGES) {
                        dayBookAdapter.addLoadingFooter()
                    } else {
                        isLastPage = true
                        dayBookAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    dayBookAdapter.removeLoadingFooter()
                }
                dayBookAdapter.notifyDataSetChanged()

                if (dayBookModels.size == 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            }

            override fun onFailure(errorMessage: String) {
                if (seq != requestSeq) return
                isLastPage = true
                dayBookAdapter.removeLoadingFooter()

                findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }

        }, isLoader)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Emptying the box after a search restores the unfiltered list with the loader and returns
        // false. Empty text without a prior search, or one or two characters, sends nothing and
        // returns true. Deleting back to two characters therefore leaves the previous term in
        // force.
        if (newText.length == 0 && isSearched) {
            isSearched = false
            searchTerm = ""
            isLoader = true
            callDayBookForSearch()
            return false
        } else {
            // Each change of three or more characters sends its own request without the loader.
            // For example, typing abcd sends requests for abc and abcd; the reply for abc is
            // dropped once abcd has incremented requestSeq.
            if (newText.length > 2) {
                isSearched = true
                isLoader = false
                searchTerm = newText
                callDayBookForSearch()
            }
        }
        return true
    }

    /**
     * Submitting does nothing extra, because searching already follows each text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Back closes an open search first; only a second back press leaves through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        if (findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen) {
            findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
        } else {
            Utility.killActivity(this@DayBookActivity)
        }
    }
}
