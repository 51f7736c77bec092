/*
 * Shows a paged list of expense entries for one ledger group named by the launching intent, over a
 * date range that the user can step by financial year, pick from preset periods or set by hand.
 * The user can also filter the list by search text and export it as a PDF. Every change of range
 * or search resets the paging fields and asks the server for the first slice through
 * sendRequestFetchSales or callSalesForSearch; the scroll listener then asks for later slices by
 * raising startLimit by endLimit. The fields startDate, endDate and searchTerm, together with the
 * text of tvTitle, are shared by the list requests, the PDF request and the voucher screen opened
 * when a row is tapped. The PDF path fetches HTML from the server, converts it to a local file,
 * and then offers to view, share or print that file.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ExpenseDetailAdapter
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
import com.pelvara.livekeeping.models.ExpenseDetailModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonObject

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_expense_detail.*

import org.json.JSONObject

/**
 * Implements the adapter's row-click callback and the search view's text listener, so taps on rows
 * and typed queries come back into this activity through onItemClick and onQueryTextChange.
 */
class ExpenseDetailActivity : AppCompatActivity(), OnItemClickListener,
    SearchingViewTwo.OnQueryTextListener {

    /**
     * Set from the server's totalCounts only when a response arrives while currentPage equals
     * PAGE_START. It is then compared with both the number of loaded rows and currentPage to
     * decide whether the loading footer stays.
     */
    var TOTAL_PAGES = 0
    private var dialog: AlertDialog? = null
    private lateinit var expenseDetailAdapter: ExpenseDetailAdapter
    /**
     * Read by the scroll listener through its isLastPage override. Every reload clears it, and a
     * response that leaves no rows to fetch sets it, as does any failed list request.
     */
    var isLastPage = false
    /**
     * Set when a further slice is scheduled and cleared when a list response arrives or a reload
     * resets it, so the listener does not schedule two slices at once.
     */
    var isLoading = false
    /**
     * Offset sent as startLimit. Each reload resets it to 0, and each scroll request raises it by
     * endLimit (15), so the second slice starts at 15 and the third at 30.
     */
    var startLimit = 0
    private var expenseDetailModels = ArrayList<ExpenseDetailModel>()
    /**
     * Passed as the final argument of every list request to ApiCallingHelper. Scroll requests and
     * searches with text set it to false, and clearing the search sets it back to true.
     */
    var isLoader = true
    var currentPage = PAGE_START
    private val endLimit = 15
    /**
     * Anchor date for year stepping and preset periods. onCreate sets it to the parsed startDate,
     * and chooseFilter replaces it with a fresh calendar for the current moment before applying a
     * preset.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Both dates are kept in yyyy-MM-dd form because every request and the voucher screen receive
     * them in that form, and openStartDatePicker parses them back with the same pattern.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Stays empty until the search text is longer than two characters, and goes back to empty when
     * the text is cleared. It is sent with both the list requests and the PDF request.
     */
    private var searchTerm: String = ""
    /**
     * Holds the delayed slice requests posted by the scroll listener. Reloads remove every pending
     * callback, so a scheduled slice cannot append rows after the list has been reset.
     */
    private val pagingHandler = Handler()
    /**
     * Raised by each callSalesForSearch call. A search reply is applied only if the value it
     * captured still matches, so replies to earlier keystrokes are dropped.
     */
    private var searchGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense_detail)
        setSupportActionBar(toolbar)
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        // Both extras are required: the !! throws if the launching intent lacks startDate or
        // endDate.
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!
        // Year stepping starts from the start date of the range the screen was opened with, parsed
        // with the same yyyy-MM-dd pattern the extras use.
        this.currentCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        tvTitle.text = intent.getStringExtra("name")
        val startDateTitle: String =
            DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", startDate).uppercase(Locale.getDefault())
        val endDateTitle: String =
            DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", endDate).uppercase(Locale.getDefault())
        // The header joins the two extras, each reformatted from yyyy-MM-dd to dd MMM yy and
        // uppercased, with the word To between them.
        updateFinancialYear("$startDateTitle To $endDateTitle")
        llLeftOne.setOnClickListener { onBackPressed() }
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.ic_action_share)
        // Tapping the header opens the preset chooser. The arrows instead move the whole range by
        // one financial year from currentCalendar.
        tvDate.setOnClickListener {
            chooseFilter()
        }
        ivArrowLeft.setOnClickListener {
            decreaseYear()
        }
        ivArrowRight.setOnClickListener {
            increaseYear()
        }
        llRightOne.setOnClickListener {
            searchingView.showSearch(true)
        }
        llRightTwo.setOnClickListener {
            shareReport()
        }
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this@ExpenseDetailActivity)
        searchingView.setOpenSearchStartup(false)
        // The adapter receives the same list instance that the request callbacks clear and fill,
        // so changes to expenseDetailModels followed by notifyDataSetChanged are how rows reach
        // the screen.
        expenseDetailAdapter = ExpenseDetailAdapter(
            this@ExpenseDetailActivity,
            expenseDetailModels,
            this@ExpenseDetailActivity
        )
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = expenseDetailAdapter
        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            // These overrides make the listener read the activity's fields on every check, so
            // paging decisions follow whatever the request callbacks last set.
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@ExpenseDetailActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@ExpenseDetailActivity.isLoading
            }

            // Raises the offset by one slice and posts the request on pagingHandler after one
            // second. isLoading stays true during that wait, so the listener does not schedule a
            // second slice meanwhile.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                this@ExpenseDetailActivity.isLoading = true
                isLoader = false
                this@ExpenseDetailActivity.isLastPage = false
                currentPage++
                pagingHandler.postDelayed(Runnable {
                    sendRequestFetchSales()
                }, 1000)
            }
        })
        // Pull-to-refresh reloads from offset 0 with the current range and search term. The
        // refresh spinner is hidden at once, not when the response arrives.
        swipeToRefresh.setOnRefreshListener {
            callSales()
            swipeToRefresh.isRefreshing = false
        }
        callSales()
        // This zero total is written after the first request has started. A response arriving
        // later overwrites it with the server's grandTotal.
        tvTotalAmount.text =
            Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }


    /**
     * Moves the anchor one year forward and replaces the range with the financial year that
     * FinancialYearHelper computes for the new anchor. It then rewrites the header and reloads
     * from the first slice.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate =
            FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Mirrors increaseYear: an anchor in year N moves to N-1, and the financial year computed for
     * that date becomes the new range.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate =
            FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    private fun updateFinancialYear(strText: String?) {
        // The range text is wrapped in an underline tag and rendered through Html.fromHtml, so
        // tvDate looks like a link to the period chooser it opens.
        tvDate.text = Html.fromHtml("<u>$strText</u>")
    }

    /**
     * Does nothing unless PermissionHelper reports both storage permissions as granted.
     * onRequestPermissionsResult calls this method again once the helper reports approval.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            // Carries the same range, search term and ledger group as the list, so the report
            // matches what is filtered on screen. It adds the currency name and a paid flag sent
            // as the string 1 or 0.
            val jsonObjectRequest = JsonObject()
            with(jsonObjectRequest) {
                addProperty("companyId", LoginHelper.getInstance().userData.companyId)
                addProperty("startDate", startDate)
                addProperty("endDate", endDate)
                addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
                addProperty("searchTerm", searchTerm)
                addProperty(
                    "isPaid",
                    if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
                )
                addProperty("userId", LoginHelper.getInstance().userData.userId)
                addProperty("ledgerGroup", tvTitle.text.toString())
            }
            val apiCallingHelper = ApiCallingHelper()
            apiCallingHelper.callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFVouchersForExpances"),
                jsonObjectRequest,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // Below KitKat, a dialog refuses the conversion before the response is
                            // parsed, and nothing else happens.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@ExpenseDetailActivity,
                                    resources.getString(
                                        R.string.str_your_phone_not_support_create_pdf
                                    )
                                )
                                return
                            }
                            val jsonObject =
                                JSONObject(response).getJSONObject("data")
                            // Shown here and dismissed in both conversion callbacks and in the
                            // catch block, so every exit after this point hides it.
                            LoadingHelper.getInstance()
                                .show(this@ExpenseDetailActivity)
                            val fileName = JsonHelper.getString(jsonObject, "fileName")
                            // FileHelper turns the server's fileName into a local path. The same
                            // path is the conversion target and is passed to the option dialog
                            // once conversion succeeds.
                            val filePath = FileHelper.getPdfFilePath(fileName)
                            val htmlString = JsonHelper.getString(jsonObject, "htmlString")
                            Html2Pdf.Companion.Builder()
                                .context(this@ExpenseDetailActivity)
                                .html(htmlString)
                                .file(File(filePath))
                                .build()
                                .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(filePath)
                                    }

                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                        } catch (e: Exception) {
                            // Any exception thrown while parsing the response or starting the
                            // conversion ends here and is reported as a PDF save error.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // The loading indicator has not been shown on this path, so only the error
                    // text is displayed.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * Items are matched by position in group_of_sharepdf: 0 opens the in-app viewer, 1 shares, 2
     * prints and 3 dismisses. Reordering that array changes which action each item runs.
     */
    fun showPdfOptionDialog(filePath: String) {
        val arrayListDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        arrayListDialog.setTitle(resources.getString(R.string.str_choose_your_options))
        val dataArray = resources.getStringArray(R.array.group_of_sharepdf)
        arrayListDialog.setItems(
            dataArray,
            DialogInterface.OnClickListener { di, which ->
                when (which) {
                    0 -> {
                        val intent = Intent(
                            this@ExpenseDetailActivity,
                            ShowPdfActivity::class.java
                        )
                        intent.putExtra("name", "Sales Report")
                        intent.putExtra("ledgers", filePath)
                        Utility.callActivity(this@ExpenseDetailActivity, intent)
                    }
                    1 -> {
                        val sendIntent = Intent(Intent.ACTION_SEND)
                        // The file is exposed through the FileProvider authority taken from
                        // resources. The read grant lets the receiving app open the content URI
                        // without a storage permission of its own.
                        val authority = resources.getString(R.string.file_provider_authority)
                        val fileUri = FileProvider.getUriForFile(
                            this@ExpenseDetailActivity,
                            authority,
                            File(filePath)
                        )
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                        sendIntent.type = "application/pdf"
                        // Assigning flags replaces any flags set earlier, and addFlags then adds
                        // the persistable grant on top of the read grant.
                        sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        startActivity(sendIntent)
                    }
                    2 -> {
                        // The print job name is the last path segment: a path ending in
                        // /reports/a.pdf gives a.pdf. A path with no slash gives the whole path,
                        // because lastIndexOf returns -1 and adding 1 makes 0.
                        val indexOf = filePath.lastIndexOf("/") + 1
                        val printName = filePath.substring(indexOf)
                        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
                        // Any exception from building the print adapter or starting the job is
                        // only printed; the user sees no message.
                        try {
                            val printAdapter = MyPdfAdpater(
                                this@ExpenseDetailActivity,
                                filePath
                            )
                            printManager.print(
                                printName,
                                printAdapter,
                                PrintAttributes.Builder().build()
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    3 -> {
                        di?.dismiss()
                    }
                }
            })
        // Kept in the dialog field, which replaces any earlier reference held there.
        dialog = arrayListDialog.create()
        dialog?.show()
    }

    /**
     * The result is handed to PermissionHelper, which calls permissionApprove when the grant
     * succeeds. That callback retries shareReport, the path that checks the storage permissions.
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
            }
        )
    }

    /**
     * Each preset in filter_array sets startDate, endDate and their dd MMM yy titles from a
     * calendar for the current moment, then rewrites the header and reloads. An index with no
     * branch keeps the old dates but writes a header with empty titles.
     */
    private fun chooseFilter() {
        val chooseFilter = resources.getStringArray(R.array.filter_array)
        val asset = AlertDialog.Builder(this@ExpenseDetailActivity)
        var startDateTitle: String = ""
        var endDateTitle: String = ""
        asset.setItems(chooseFilter) { _, index ->
            currentCalendar = Calendar.getInstance()
            when (index) {
                // In the code's order, the branches give today, yesterday, the current week, the
                // current month, the previous month, the current quarter, the financial year
                // computed for today, that of one year earlier, and a custom range.
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // The lenient Calendar rolls back across months: on the 1st, day 0 becomes the
                    // last day of the previous month.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar[Calendar.DAY_OF_MONTH] - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // The Sunday and Saturday chosen are those of the current Sunday-to-Saturday
                    // week.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    // With the week starting on Sunday, setting DAY_OF_WEEK stays inside the same
                    // week. On a Wednesday this moves back three days, and SATURDAY below moves
                    // three days forward from that Wednesday.
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    // After day 1 is set, getActualMaximum gives the length of that month, for
                    // example 30 for April or 28 or 29 for February.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(
                        Calendar.DAY_OF_MONTH,
                        currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    )
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // Month minus one rolls over leniently: in January, month -1 becomes December
                    // of the previous year, and the year changes with it.
                    currentCalendar.set(Calendar.MONTH, currentCalendar[Calendar.MONTH] - 1)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(
                        Calendar.DAY_OF_MONTH,
                        currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    )
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                // Current calendar quarter (1..4)
                5 -> when (currentCalendar[Calendar.MONTH] / 3 + 1) {
                    // MONTH is zero-based, so May is 4 and 4 / 3 + 1 = 2. The branch for quarter 2
                    // sets the range from the first of April to the last day of June of the
                    // current year.
                    1 -> {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, Calendar.JANUARY)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        // The end month is set while the day is still 1, and getActualMaximum then
                        // gives that month's length, 31 for March.
                        currentCalendar.set(Calendar.MONTH, Calendar.MARCH)
                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        )
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    2 -> {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, Calendar.APRIL)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar.set(Calendar.MONTH, Calendar.JUNE)
                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        )
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    3 -> {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, Calendar.JULY)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER)
                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        )
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                    4 -> {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, Calendar.OCTOBER)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER)
                        currentCalendar.set(
                            Calendar.DAY_OF_MONTH,
                            currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        )
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateTitle = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                }
                // FinancialYearHelper computes the range for today's calendar twice: once in
                // yyyy-MM-dd for the request and once in dd MMM yy for the header.
                6 -> {
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    startDateTitle = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                    endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    endDateTitle = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                }

                7 -> {
                    // Moving back one calendar year before asking FinancialYearHelper gives the
                    // financial year before the one computed for today.
                    currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    startDateTitle = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                    endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    endDateTitle = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                }
                // The picker reports its range through onRangeDateSelectedListener, which rewrites
                // the header and reloads on its own. This branch therefore returns before the
                // shared update below.
                8 -> {
                    openStartDatePicker()
                    return@setItems
                }
            }
            // The header shows both titles uppercased with To between them, and callSales then
            // reloads the first slice for the new range.
            updateFinancialYear(
                "${startDateTitle.uppercase(Locale.getDefault())} To ${endDateTitle.uppercase(Locale.getDefault())}"
            )
            callSales()
        }
        val inflater = layoutInflater
        // The custom title view is inflated from dialog_title with no parent. Its own tvTitle is
        // looked up on that view, so the activity's toolbar title is left alone.
        val convertView = inflater.inflate(R.layout.dialog_title, null)
        convertView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        asset.setCustomTitle(convertView)
        asset.create().show()
    }

    /**
     * Months arrive in the same zero-based form that openStartDatePicker passes in from
     * Calendar.MONTH. Both calendars otherwise keep the current time of day, and only year, month
     * and day are replaced.
     */
    private val onRangeDateSelectedListener =
        OnRangeDateSelectedListener { statingDate, statingMonth, statingYear, endingDate, endingMonth, endingYear ->
            LogHelper.e("$statingYear $statingMonth $endingDate $endingYear $endingMonth $endingDate")
            val calendarStartDate = Calendar.getInstance()
            calendarStartDate.set(Calendar.YEAR, statingYear)
            calendarStartDate.set(Calendar.MONTH, statingMonth)
            calendarStartDate.set(Calendar.DAY_OF_MONTH, statingDate)
            val calendarEndDate = Calendar.getInstance()
            calendarEndDate.set(Calendar.YEAR, endingYear)
            calendarEndDate.set(Calendar.MONTH, endingMonth)
            calendarEndDate.set(Calendar.DAY_OF_MONTH, endingDate)
            val startDateValue = calendarStartDate.time
            val endDateValue = calendarEndDate.time
            var startDateTitle = ""
            var endDateTitle = ""
            // If compareDate returns false for the picked start and end, they are swapped, so the
            // picked end becomes startDate and the picked start becomes endDate.
            if (DateHelper.compareDate(startDateValue, endDateValue)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendarStartDate)
                startDateTitle =
                    DateHelper.getFormattedDate("dd MMM yy", calendarStartDate)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendarEndDate)
                endDateTitle = DateHelper.getFormattedDate("dd MMM yy", calendarEndDate)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendarStartDate)
                endDateTitle = DateHelper.getFormattedDate("dd MMM yy", calendarStartDate)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendarEndDate)
                startDateTitle = DateHelper.getFormattedDate("dd MMM yy", calendarEndDate)
            }
            updateFinancialYear(
                "${startDateTitle.uppercase(Locale.getDefault())} To ${endDateTitle.uppercase(Locale.getDefault())}"
            )
            callSales()
        }

    /**
     * Seeds the range picker with the current startDate and endDate, parsed back from yyyy-MM-dd
     * into year, zero-based month and day.
     */
    private fun openStartDatePicker() {
        val startCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        val spinnerDatePickerDialog = RangeSpinnerDatePickerDialogBuilder()
            .context(this@ExpenseDetailActivity)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH)
            )
            .endDate(
                endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH)
            )
            .build()
        spinnerDatePickerDialog.show()
    }

    /**
     * Opens the voucher screen for the tapped row's name with the current range. The position
     * indexes the same list the adapter was given.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(this, ExpenseDetailVoucherActivity::class.java)
        intent.putExtra("name", expenseDetailModels[position].name)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        Utility.callActivity(this, intent)
    }

    /**
     * Full reset before the first slice: it drops pending delayed slice requests, clears the rows,
     * sets the offset to 0 and clears both flags. Unlike callSalesForSearch, it does not raise
     * searchGeneration.
     */
    private fun callSales() {
        pagingHandler.removeCallbacksAndMessages(null)
        expenseDetailModels.clear()
        expenseDetailAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestFetchSales()
    }

    /**
     * Requests one slice of endLimit rows starting at startLimit and appends the returned rows.
     * Reloads call it after a reset, and the scroll listener calls it after raising startLimit.
     */
    fun sendRequestFetchSales() {
        val jsonObjectRequest = JsonObject()
        with(jsonObjectRequest) {
            addProperty("userId", LoginHelper.getInstance().userData.userId)
            addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            addProperty("startDate", startDate)
            addProperty("endDate", endDate)
            addProperty("startLimit", startLimit.toString())
            addProperty("endLimit", endLimit.toString())
            addProperty("ledgerGroup", tvTitle.text.toString())
            addProperty("searchTerm", searchTerm)
        }
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVouchersForExpances"),
            jsonObjectRequest,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    isLoading = false
                    val jsonObject =
                        JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("expanses")
                    // The loading footer is removed before new rows are appended, and it is added
                    // back below only if more rows remain.
                    expenseDetailAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray[i] as JSONObject
                        val name = jsonObject.getString("name")
                        val amount = jsonObject.getString("amount")
                        // Only name and amount are read from each entry; the other constructor
                        // arguments are fixed values.
                        val expenseDetailModel = ExpenseDetailModel(
                            "0",
                            name,
                            "",
                            amount,
                            "",
                            ""
                        )
                        expenseDetailModels.add(expenseDetailModel)
                    }
                    // grandTotal is written on every slice, so the total always comes from the
                    // most recent response.
                    tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                        jsonObject.getString("grandTotal")
                    )
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    // With totalCounts 40, the footer stays after 15 and after 30 rows. When the
                    // third slice brings the list to 40 rows, the else branch marks the last page
                    // and removes the footer.
                    if (TOTAL_PAGES > expenseDetailModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            expenseDetailAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            expenseDetailAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        expenseDetailAdapter.removeLoadingFooter()
                    }
                    expenseDetailAdapter.notifyDataSetChanged()
                    // An empty result hides the list and shows the no-data text, and any rows make
                    // the list visible again.
                    if (expenseDetailModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // A failure marks the last page, so scrolling sends no further requests until a
                // reload resets the flag. Rows of earlier pages and their total stay shown.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    expenseDetailAdapter.removeLoadingFooter()
                    if (expenseDetailModels.isEmpty()) {
                        tvTotalAmount.text =
                            Utility.addRupeeSign(resources.getString(R.string.str_zero))
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            },
            isLoader
        )
    }

    // Reloads the first page, clearing the list again once the response arrives
    private fun callSalesForSearch() {
        // Repeats callSales' reset but builds its request inline, so both callbacks can compare
        // their captured generation with searchGeneration and ignore the reply once a newer search
        // has begun.
        pagingHandler.removeCallbacksAndMessages(null)
        val generation = ++searchGeneration
        expenseDetailModels.clear()
        expenseDetailAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        val jsonObjectRequest = JsonObject()
        with(jsonObjectRequest) {
            addProperty("userId", LoginHelper.getInstance().userData.userId)
            addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            addProperty("startDate", startDate)
            addProperty("endDate", endDate)
            addProperty("startLimit", startLimit.toString())
            addProperty("endLimit", endLimit.toString())
            addProperty("ledgerGroup", tvTitle.text.toString())
            addProperty("searchTerm", searchTerm)
        }
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVouchersForExpances"),
            jsonObjectRequest,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (generation != searchGeneration) return
                    // Clearing again drops rows appended by a slice request that was still in
                    // flight when the search started, so the list holds only this first slice.
                    expenseDetailModels.clear()
                    expenseDetailAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jsonObject =
                        JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("expanses")
                    expenseDetailAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray[i] as JSONObject
                        val name = jsonObject.getString("name")
                        val amount = jsonObject.getString("amount")
                        val expenseDetailModel = ExpenseDetailModel(
                            "0",
                            name,
                            "",
                            amount,
                            "",
                            ""
                        )
                        expenseDetailModels.add(expenseDetailModel)
                    }
                    tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                        jsonObject.getString("grandTotal")
                    )
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    // The same footer and last-page rule as sendRequestFetchSales, applied to a
                    // list that now holds only this reply's rows.
                    if (TOTAL_PAGES > expenseDetailModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            expenseDetailAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            expenseDetailAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        expenseDetailAdapter.removeLoadingFooter()
                    }
                    expenseDetailAdapter.notifyDataSetChanged()
                    if (expenseDetailModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // A failure for the current search always shows the empty state and a zero
                    // total, even if rows were visible before the search.
                    if (generation != searchGeneration) return
                    tvTotalAmount.text =
                        Utility.addRupeeSign(resources.getString(R.string.str_zero))
                    isLastPage = true
                    expenseDetailAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            },
            isLoader
        )
    }

    /**
     * Submitting sends no request; filtering runs only from onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Text of one or two characters changes nothing: searchTerm keeps its previous value and no
     * request is sent. Deleting from abc to ab therefore leaves the results for abc on screen.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callSalesForSearch()
            // isLoader is restored only after callSalesForSearch has issued its request, so the request
            // that clears the search uses the previous value.
            isLoader = true
            return false
        }
        if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callSalesForSearch()
        }
        return true
    }

    /**
     * Back first closes an open search view, and only a press with the search closed leaves
     * through Utility.killActivity.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else {
            Utility.killActivity(this@ExpenseDetailActivity)
        }
    }

    companion object {
        /**
         * A response that arrives while currentPage equals this value refreshes TOTAL_PAGES, and
         * every reload resets currentPage to it.
         */
        private const val PAGE_START = 1
    }
}
