/*
 * Shows a paged list of receipt totals for the logged-in company, grouped by ledger, ledger group,
 * voucher type or month, and lets the user drill down, filter by date, search and export a PDF.
 * Every listing change goes through callReceipt or callReceiptForSearch. Each resets the paging
 * fields and the shared receiptModels list before fetching the first page. Later pages are
 * appended by sendRequestFetchReceipt when the scroll listener asks for more. The filter fields
 * (startDate, endDate, groupBy, ledgerGroup, voucherType, month, searchTerm) are shared by the
 * list request and the PDF request, so both always describe the same view. onBackPressed unwinds a
 * drill-down one level at a time, in a fixed order.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ReceiptPaymentItemsAdapter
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
import java.util.Locale

import kotlinx.android.synthetic.main.activity_receipt.*

import org.json.JSONObject

/**
 * Acts as the row-click listener for the adapter and as the query listener for the search view, so
 * both feed back into the same filter fields and reload paths.
 */
class ReceiptActivity : AppCompatActivity(), OnItemClickListener,
    SearchingViewTwo.OnQueryTextListener {
    /**
     * Holds the most recent PDF options dialog created by showPdfOptionDialog, replaced on each
     * call.
     */
    private var dialog: AlertDialog? = null
    private var receiptPaymentItemAdapter: ReceiptPaymentItemsAdapter? = null
    /**
     * Backing list handed to the adapter in onCreate; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps seeing the same instance.
     */
    private var receiptModels = ArrayList<SalesModel>()
    /**
     * isLoading and isLastPage are read by the PaginationScrollListener to decide whether another
     * page may be requested.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Row offset sent as startLimit; it grows by endLimit per extra page, e.g. 0, 20, 40, and
     * callReceipt and callReceiptForSearch set it back to 0.
     */
    var startLimit = 0
    /**
     * Page size sent to the server as endLimit, and the step by which startLimit advances.
     */
    val endLimit = 20
    /**
     * Passed as the last argument of every callPostApi list request: true for callReceipt reloads,
     * false for scroll-driven pages and non-empty searches.
     */
    var isLoader = true
    /**
     * Filled from the response's totalCounts on the first page and then compared with
     * receiptModels.size, so it works as a row count. For example, with totalCounts 45, pages end
     * at 20, 40 and 45 rows.
     */
    var TOTAL_PAGES = 0
    /**
     * Page marker: PAGE_START for a fresh listing, PAGE_START + 1 for any later page. TOTAL_PAGES
     * is only re-read while it equals PAGE_START.
     */
    var currentPage = PAGE_START
    /**
     * Calendar used by the date filters; chooseFilter replaces it with the current date on each
     * pick, and the month reset paths copy the application-wide calendar back into it.
     */
    private var currentCalendar = Calendar.getInstance()
    private var startDate = ""
    private var endDate = ""
    /**
     * Decides both the server grouping and what a row tap does in onItemClick; it is compared
     * against string resources, so its text must match them exactly.
     */
    private var groupBy = "Ledger"
    private var ledgerGroup = ""
    /**
     * Non-empty only after a month row was tapped (set to "Month"), and then marks that startDate
     * and endDate were narrowed to that month and must be restored on back or regroup.
     */
    private var month = ""
    private var voucherType = ""
    /**
     * Text sent as searchTerm in list and PDF requests; kept empty until the query has more than
     * two characters.
     */
    private var searchTerm = ""
    private var period = ""
    private var totalSales = "0"
    /**
     * Queues the delayed page fetches from the scroll listener; callReceipt and
     * callReceiptForSearch drop anything still queued so an old page cannot append to a new
     * listing.
     */
    private val pageHandler = Handler()
    /**
     * Incremented per search request; a search response is applied only if its captured value
     * still equals this, so an earlier, slower response cannot overwrite a later one.
     */
    private var searchGeneration = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)
        // Copies the instant rather than sharing the calendar object, so later edits to
        // currentCalendar leave the application-wide calendar untouched.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.ic_action_calendar)
        ivRightThree.setImageResource(R.drawable.ic_action_share)
        llLeftOne.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        rlSearchByLedger.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                chooseGroupBy()
            }
        })
        llRightOne.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                searchingView.showSearch(true)
            }
        })
        llRightTwo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                chooseFilter()
            }
        })
        llRightThree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                shareReport()
            }
        })
        searchingView.background = resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)
        // The adapter receives the same list instance that the fetch methods mutate, and this
        // activity as its click listener.
        receiptPaymentItemAdapter = ReceiptPaymentItemsAdapter(this, receiptModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = receiptPaymentItemAdapter
        // loadMoreItems is reached only while isLoading and isLastPage are false, which the fetch
        // callbacks maintain.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int = TOTAL_PAGES

            override fun isLastPage(): Boolean = this@ReceiptActivity.isLastPage

            override fun isLoading(): Boolean = this@ReceiptActivity.isLoading

            // Moves the offset one page forward and marks loading so the listener stops asking
            // again until the response clears isLoading.
            override fun loadMoreItems() {
                // Resetting to PAGE_START before the increment means any later page carries
                // currentPage = 2, so the first-page total from TOTAL_PAGES is kept and not read
                // again.
                currentPage = PAGE_START
                startLimit += endLimit
                this@ReceiptActivity.isLoading = true
                isLoader = false
                this@ReceiptActivity.isLastPage = false
                currentPage += 1
                // Fetch the next page after a short delay
                pageHandler.postDelayed(object : Runnable {
                    override fun run() {
                        sendRequestFetchReceipt()
                    }
                }, 1000)
            }
        })
        // A pull to refresh reloads from the first page with the current filters.
        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                callReceipt()
                // The spinner is turned off right after starting the request, not when the
                // response arrives.
                swipeToRefresh.isRefreshing = false
            }
        })
        callReceipt()
        // Starting text for the total, a zero with the rupee sign, until a response writes the
        // grand total.
        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Stores the label for the selected range and shows it in the title as "Receipt title
     * (label)", e.g. a financial-year label or "01 APR 24 To 30 JUN 24".
     */
    private fun updateFinancialYear(period: String) {
        this.period = period
        tvTitle.text = resources.getString(R.string.str_receipt) + " (" + period + ")"
    }

    /**
     * Drill-down from a tapped row. In Ledger grouping it opens the per-ledger detail screen. In
     * the other groupings it narrows the filter to the tapped name, switches to Ledger grouping
     * and reloads. The row's name is used as the filter value, so its text must match what the
     * server expects back.
     */
    override fun onItemClick(position: Int) {
        // The initial groupBy literal "Ledger" takes this branch only if R.string.str_ledger reads
        // the same.
        if (groupBy == resources.getString(R.string.str_ledger)) {
            val intent = Intent(this, ReceiptCompanyWiseActivity::class.java)
            intent.putExtra("name", receiptModels[position]!!.name)
            intent.putExtra("total", receiptModels[position]!!.amount)
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this, intent)
        } else if (groupBy == resources.getString(R.string.str_ledger_group)) {
            // Tapping a ledger group switches to Ledger grouping limited to that group;
            // onBackPressed undoes this because ledgerGroup is non-empty.
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = receiptModels[position]!!.name
            callReceipt()
        } else if (groupBy == resources.getString(R.string.str_voucher_type)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = ""
            voucherType = receiptModels[position]!!.name
            callReceipt()
        } else if (groupBy == resources.getString(R.string.str_month)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = ""
            month = "Month"
            // Parses the row name as "MMM yy". For example, "Apr 23" becomes 1 Apr 2023 and then
            // 30 Apr 2023, so the request covers 2023-04-01 to 2023-04-30.
            val currentCalendar =
                DateHelper.getFormattedCalendar("MMM yy", receiptModels[position]!!.name)
            // Day 1 is set before reading getActualMaximum, so the maximum is taken for the parsed
            // month.
            currentCalendar[Calendar.DATE] = 1
            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
            val currentStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
            currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
            val currentEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
            updateFinancialYear(
                currentStartDate.uppercase(Locale.getDefault()) + " To " + currentEndDate.uppercase(
                    Locale.getDefault()
                )
            )
            callReceipt()
        }
    }

    /**
     * Asks the server for an HTML summary of the current view, renders it to a PDF file and then
     * offers view, share or print. Without the storage permissions nothing is sent here;
     * onRequestPermissionsResult calls this again once PermissionHelper reports approval.
     */
    private fun shareReport() {
        val requiredPermission = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (PermissionHelper.getInstance(this).checkPermissions(requiredPermission)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("voucherType", voucherType)
            jsonObject.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("ledgerGroup", ledgerGroup)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            // groupByAmount lives in the companion object, so this is the value shared by every
            // instance of the activity.
            jsonObject.addProperty("groupByAmount", groupByAmount)
            jsonObject.addProperty("groupBy", groupBy)
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            val jsonArray = JsonArray()
            jsonArray.add("Receipt")
            jsonObject.add("vouchersType", jsonArray)
            // The request carries the same filters as the list request, minus the paging fields,
            // plus currency, paid flag and user id.
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFBySummary"), jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // PDF creation is refused below KitKat with a dialog rather than
                            // attempted.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@ReceiptActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                // This local jsonObject shadows the request object; from here on
                                // it is the response's data object, which must carry fileName and
                                // htmlString.
                                val jsonObject = JSONObject(response).getJSONObject("data")
                                LoadingHelper.getInstance().show(this@ReceiptActivity)
                                // The file name comes from the server; FileHelper turns it into
                                // the full path used both for writing and for the options dialog.
                                val pdfPath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                                // The loading indicator shown above is dismissed in both
                                // conversion callbacks, so each outcome clears it.
                                Html2Pdf.Companion.Builder()
                                    .context(this@ReceiptActivity)
                                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                                    .file(File(pdfPath))
                                    .build()
                                    .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                        override fun onSuccess() {
                                            LoadingHelper.getInstance().dismiss()
                                            showPdfOptionDialog(pdfPath)
                                        }

                                        override fun onFailed() {
                                            LoadingHelper.getInstance().dismiss()
                                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                        }
                                    })
                            }
                        } catch (e: Exception) {
                            // Reached when the response is not the expected JSON or building the
                            // converter throws; the indicator is dismissed here too so it does not
                            // stay on screen.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // A failed request only shows the message; no loading indicator was shown yet
                    // on this path.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * Offers actions on a finished PDF. The handled indexes 0 to 3 follow the order of
     * R.array.group_of_sharepdf, so reordering that array changes which action runs.
     */
    fun showPdfOptionDialog(pdfPath: String) {
        val alertDialogBuilder =
            AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(resources.getString(R.string.str_choose_your_options))
        // Index 0 opens the in-app viewer, 1 shares, 2 prints, 3 closes.
        val choiceArray = resources.getStringArray(R.array.group_of_sharepdf)
        alertDialogBuilder.setItems(
            choiceArray
        ) { dialog, which ->
            when (which) {
                0 -> {
                    val intent =
                        Intent(this@ReceiptActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", pdfPath)
                    Utility.callActivity(this@ReceiptActivity, intent)
                }
                // Shares through FileProvider with the configured authority, so the file must lie
                // under a path that provider exposes.
                1 -> {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@ReceiptActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(pdfPath)
                        )
                    )
                    shareIntent.setType("application/pdf")
                    // Assigning flags replaces any earlier ones with the read grant; the
                    // persistable grant is then added on top.
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(shareIntent)
                }
                2 -> {
                    // Uses the last path segment as the print job name, e.g.
                    // ".../files/report.pdf" gives "report.pdf".
                    val documentName = pdfPath.substring(pdfPath.lastIndexOf("/") + 1)
                    val printManager =
                        getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@ReceiptActivity, pdfPath)
                        printManager.print(
                            documentName,
                            printAdapter,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Here dialog is the click handler's own parameter, not the field, so the dialog
                // that was tapped is dismissed.
                3 -> dialog?.dismiss()
            }
        }
        // Kept in the field so the latest options dialog stays reachable after it is shown.
        dialog = alertDialogBuilder.create()
        dialog!!.show()
    }

    /**
     * Forwards the result to PermissionHelper; on approval the export is retried from the start,
     * rebuilding the request with the filters current at that moment.
     */
    public override fun onRequestPermissionsResult(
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
                // Runs shareReport again now that the storage permissions are granted.
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * Starts a fresh listing with the current filters: it drops queued page fetches, empties the
     * list, resets paging to the first page with the loader on, then requests that page.
     */
    private fun callReceipt() {
        // Without this, a page fetch still waiting in the one-second delay could append old-filter
        // rows to the new listing.
        pageHandler.removeCallbacksAndMessages(null)
        // The list is emptied and the adapter told before the request, so old rows vanish at once.
        receiptModels.clear()
        receiptPaymentItemAdapter!!.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        // Every callReceipt request passes true to callPostApi, even after a scroll or search set
        // it to false.
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestFetchReceipt()
    }

    /**
     * Picks a grouping from R.array.receipt_group_by_array and reloads. The chosen text becomes
     * groupBy directly, so the entries must match the string resources onItemClick compares
     * against.
     */
    private fun chooseGroupBy() {
        val choiceArray = resources.getStringArray(R.array.receipt_group_by_array)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setItems(
            choiceArray
        ) { _, position ->
            // Cleared once a choice is made.
            ledgerGroup = ""
            voucherType = ""
            // A month drill-down had narrowed the dates, so the application-wide calendar, range
            // and title are restored before regrouping.
            if (!month.isEmpty()) {
                month = ""
                currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
                startDate = ApplicationLoader.getInstance().startDate
                endDate = ApplicationLoader.getInstance().endDate
                updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
            }
            // The raw array entry is both sent to the server and shown as the current grouping.
            groupBy = choiceArray[position]
            tvGroupByValue.text = choiceArray[position]
            callReceipt()
        }
        val customTitleView = layoutInflater.inflate(R.layout.dialog_title, null)
        val alertTitle = customTitleView.findViewById<TextView>(R.id.tvTitle)
        alertTitle.setText(R.string.str_group_by)
        dialogBuilder.setCustomTitle(customTitleView)
        dialogBuilder.create().show()
    }

    /**
     * Lets the user pick a preset date range, or open the range picker for a custom one, and
     * reloads. These two locals shadow the fields and hold the "dd MMM yy" text for the title,
     * while the fields, written through this@ReceiptActivity, get "yyyy-MM-dd" for requests.
     */
    private fun chooseFilter() {
        var startDate = ""
        var endDate = ""
        val filterArray = resources.getStringArray(R.array.filter_array)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setItems(
            filterArray
        ) { _, which ->
            currentCalendar = Calendar.getInstance()
            when (which) {
                0 -> {
                    this@ReceiptActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    this@ReceiptActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Lenient Calendar rolls across month and year ends; on 1 Mar 2024 this gives
                    // 29 Feb 2024.
                    currentCalendar[Calendar.DATE] = currentCalendar[Calendar.DATE] - 1
                    this@ReceiptActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    this@ReceiptActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // The week runs Sunday to Saturday: on Wednesday 10 Jan 2024 the range is Sun
                    // 7 Jan to Sat 13 Jan 2024.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    this@ReceiptActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
                    this@ReceiptActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    // This month from day 1 to its actual last day, e.g. 1 to 29 Feb 2024.
                    currentCalendar[Calendar.DATE] = 1
                    this@ReceiptActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
                    this@ReceiptActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // In January MONTH becomes -1, which lenient Calendar resolves to December of
                    // the previous year, giving 1 Dec 2023 to 31 Dec 2023.
                    currentCalendar[Calendar.MONTH] = currentCalendar[Calendar.MONTH] - 1
                    currentCalendar[Calendar.DATE] = 1
                    this@ReceiptActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar[Calendar.DATE] = currentCalendar.getActualMaximum(Calendar.DATE)
                    this@ReceiptActivity.endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // Calendar quarters from the zero-based month: May (MONTH 4) gives 4 / 3 + 1 =
                    // 2, so the range is 1 Apr to 30 Jun.
                    val quarter = currentCalendar[Calendar.MONTH] / 3 + 1
                    when (quarter) {
                        1 -> {
                            // DATE is set to 1 before MONTH in each quarter branch, so a current
                            // day such as 31 cannot overflow into the next month when the end
                            // month's getActualMaximum is read.
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 0
                            this@ReceiptActivity.startDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 2
                            currentCalendar[Calendar.DATE] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            this@ReceiptActivity.endDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 3
                            this@ReceiptActivity.startDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 5
                            currentCalendar[Calendar.DATE] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            this@ReceiptActivity.endDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        3 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 6
                            this@ReceiptActivity.startDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 8
                            currentCalendar[Calendar.DATE] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            this@ReceiptActivity.endDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        4 -> {
                            currentCalendar[Calendar.DATE] = 1
                            currentCalendar[Calendar.MONTH] = 9
                            this@ReceiptActivity.startDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar[Calendar.MONTH] = 11
                            currentCalendar[Calendar.DATE] =
                                currentCalendar.getActualMaximum(Calendar.DATE)
                            this@ReceiptActivity.endDate =
                                DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                // Current financial year, with its bounds taken from FinancialYearHelper in both
                // date formats.
                6 -> {
                    this@ReceiptActivity.startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar, "yyyy-MM-dd"
                    )
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                    this@ReceiptActivity.endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                }
                7 -> {
                    // Stepping the year back one gives the bounds of the previous financial year
                    // from the same helper.
                    currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
                    this@ReceiptActivity.startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar, "yyyy-MM-dd"
                    )
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                    this@ReceiptActivity.endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "yyyy-MM-dd"
                    )
                    endDate = FinancialYearHelper.displayFinancialEndDate(
                        currentCalendar,
                        "dd MMM yy"
                    )
                }
                // Returns early: the title update and reload below are left to
                // onRangeDateSelectedListener once a range is picked.
                8 -> {
                    openStartDatePicker()
                    return@setItems
                }
            }
            // Title shows the chosen range in upper case, e.g. "01 APR 24 To 30 JUN 24".
            updateFinancialYear(
                startDate.uppercase(Locale.getDefault()) + " To " + endDate.uppercase(
                    Locale.getDefault()
                )
            )
            callReceipt()
        }
        val customTitleView = layoutInflater.inflate(R.layout.dialog_title, null)
        val alertTitle = customTitleView.findViewById<TextView>(R.id.tvTitle)
        alertTitle.setText(R.string.str_select_time)
        dialogBuilder.setCustomTitle(customTitleView)
        dialogBuilder.create().show()
    }

    /**
     * Receives the custom range from the picker, orders it into startDate and endDate, updates the
     * title and reloads.
     */
    private val onRangeDateSelectedListener: OnRangeDateSelectedListener =
        object : OnRangeDateSelectedListener {
            override fun onRangeSelectedClick(
                startDay: Int,
                startMonth: Int,
                startYear: Int,
                endDay: Int,
                endMonth: Int,
                endYear: Int
            ) {
                LogHelper.e("$startYear $startMonth $startDay $endYear $endMonth $endDay")
                // Calendar.getInstance keeps today's time of day; only the date part is formatted,
                // so it does not affect the request.
                val startCalendar = Calendar.getInstance()
                startCalendar[Calendar.YEAR] = startYear
                // Months go straight into Calendar.MONTH, so they are zero-based, matching what
                // openStartDatePicker passes in.
                startCalendar[Calendar.MONTH] = startMonth
                startCalendar[Calendar.DATE] = startDay
                val endCalendar = Calendar.getInstance()
                endCalendar[Calendar.YEAR] = endYear
                endCalendar[Calendar.MONTH] = endMonth
                endCalendar[Calendar.DATE] = endDay
                val currentStartDate: String
                val currentEndDate: String
                // Swap the range when the end date lies before the start date
                if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                    currentStartDate = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                    currentEndDate = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
                } else {
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                    currentEndDate = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                    currentStartDate = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
                }
                updateFinancialYear(
                    currentStartDate.uppercase(Locale.getDefault()) + " To " + currentEndDate.uppercase(
                        Locale.getDefault()
                    )
                )
                callReceipt()
            }
        }

    /**
     * Seeds the range picker with the current range. It parses startDate and endDate as
     * "yyyy-MM-dd", the pattern every date this class writes to those fields uses.
     */
    private fun openStartDatePicker() {
        val startCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startCalendar[Calendar.YEAR],
                startCalendar[Calendar.MONTH],
                startCalendar[Calendar.DATE]
            )
            .endDate(
                endCalendar[Calendar.YEAR],
                endCalendar[Calendar.MONTH],
                endCalendar[Calendar.DATE]
            )
            .build()
            .show()
    }

    /**
     * Appends one page to receiptModels and never clears it, so a fresh listing must go through
     * callReceipt or callReceiptForSearch first. Paging uses startLimit as the offset and endLimit as the
     * page size.
     */
    fun sendRequestFetchReceipt() {
        // Request body: user and company, date range, voucher kind "Receipt", filters and the
        // paging window.
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        val jsonArray = JsonArray()
        jsonArray.add("Receipt")
        jsonObject.add("vouchersType", jsonArray)
        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("searchTerm", searchTerm)
        // With startLimit 40 and endLimit 20 the server is asked for rows 40 onward, 20 at most.
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("groupByAmount", groupByAmount)
        jsonObject.addProperty("groupBy", groupBy)
        jsonObject.addProperty("ledgerGroup", ledgerGroup)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Cleared first so the scroll listener may ask again once this page is shown.
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Receipt")
                    // The footer is removed before rows are appended and added back below only if
                    // more rows remain.
                    receiptPaymentItemAdapter!!.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val jsonData = jsonArray[i] as JSONObject
                        val name = jsonData.getString("name")
                        val total = jsonData.getString("totalAmount")
                        // Each row carries its name and totalAmount; invoiceId, totalQty and date
                        // are copied only when present.
                        val salesModel = SalesModel("0", "", name, total, "", "")
                        if (jsonData.has("invoiceId")) {
                            val id = jsonData.getString("invoiceId")
                            salesModel.id = id
                        }
                        if (jsonData.has("totalQty")) {
                            val qty = jsonData.getString("totalQty")
                            salesModel.qty = qty
                        }
                        if (jsonData.has("date")) {
                            val date = jsonData.getString("date")
                            salesModel.date = date
                        }
                        receiptModels.add(salesModel)
                    }
                    // The grand total covers the whole filtered result, not just the rows loaded
                    // so far, so it is overwritten on every page.
                    tvTotalAmount.text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("grandTotal"))
                    totalSales = jsonObject.getString("grandTotal")
                    // totalCounts is read only on the first page and kept for later pages, since
                    // currentPage is PAGE_START only then.
                    if (currentPage == PAGE_START) TOTAL_PAGES =
                        jsonObject.getInt("totalCounts")
                    // With totalCounts 45: after 20 rows the footer is added; after 40 rows it is
                    // added again; at 45 rows the comparison fails and isLastPage stops further
                    // requests.
                    if (TOTAL_PAGES > receiptModels.size) {
                        if (currentPage <= TOTAL_PAGES) receiptPaymentItemAdapter!!.addLoadingFooter() else {
                            isLastPage = true
                            receiptPaymentItemAdapter!!.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        receiptPaymentItemAdapter!!.removeLoadingFooter()
                    }
                    receiptPaymentItemAdapter!!.notifyDataSetChanged()
                    // An empty result hides the list and shows the no-data text; any row reverses
                    // that.
                    if (receiptModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // On failure, marking the last page stops the scroll listener from asking for more
                // rows. Rows of earlier pages and their total stay shown.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    receiptPaymentItemAdapter!!.removeLoadingFooter()
                    if (receiptModels.isEmpty()) {
                        tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                        totalSales = "0"
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            },
            isLoader
        )
    }

    /**
     * Same request as sendRequestFetchReceipt but for search results, with its own reset and
     * stale-response guard. It does not touch isLoader, so it uses whatever onQueryTextChange left
     * there.
     */
    private fun callReceiptForSearch() {
        pageHandler.removeCallbacksAndMessages(null)
        // The value captured here is compared in both callbacks; typing "abc" then "abcd" makes
        // the "abc" response return early if it arrives last.
        val generation = ++searchGeneration
        // Cleared before the request so the old rows disappear while searching.
        receiptModels.clear()
        receiptPaymentItemAdapter!!.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        val jsonArray = JsonArray()
        jsonArray.add("Receipt")
        jsonObject.add("vouchersType", jsonArray)
        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("groupByAmount", groupByAmount)
        jsonObject.addProperty("groupBy", groupBy)
        jsonObject.addProperty("ledgerGroup", ledgerGroup)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Stale responses are dropped before touching the list, so only the newest
                    // search fills it.
                    if (generation != searchGeneration) return
                    // Cleared again because rows may have been added to the list between sending
                    // the request and this response.
                    receiptModels.clear()
                    receiptPaymentItemAdapter!!.notifyDataSetChanged()
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Receipt")
                    receiptPaymentItemAdapter!!.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val jsonData = jsonArray[i] as JSONObject
                        val name = jsonData.getString("name")
                        val total = jsonData.getString("totalAmount")
                        val salesModel = SalesModel("0", "", name, total, "", "")
                        if (jsonData.has("invoiceId")) {
                            val id = jsonData.getString("invoiceId")
                            salesModel.id = id
                        }
                        if (jsonData.has("totalQty")) {
                            val qty = jsonData.getString("totalQty")
                            salesModel.qty = qty
                        }
                        if (jsonData.has("date")) {
                            val date = jsonData.getString("date")
                            salesModel.date = date
                        }
                        receiptModels.add(salesModel)
                    }
                    tvTotalAmount.text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("grandTotal"))
                    totalSales = jsonObject.getString("grandTotal")
                    // currentPage was reset to PAGE_START above, so totalCounts is always re-read
                    // for a search.
                    if (currentPage == PAGE_START) TOTAL_PAGES =
                        jsonObject.getInt("totalCounts")
                    if (TOTAL_PAGES > receiptModels.size) {
                        if (currentPage <= TOTAL_PAGES) receiptPaymentItemAdapter!!.addLoadingFooter() else {
                            isLastPage = true
                            receiptPaymentItemAdapter!!.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        receiptPaymentItemAdapter!!.removeLoadingFooter()
                    }
                    receiptPaymentItemAdapter!!.notifyDataSetChanged()
                    if (receiptModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // Unlike the paging failure, a current search failure always empties the view and
                // zeroes the total.
                override fun onFailure(errorMessage: String) {
                    if (generation != searchGeneration) return
                    tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                    totalSales = "0"
                    isLastPage = true
                    receiptPaymentItemAdapter!!.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            },
            isLoader
        )
    }

    /**
     * Does nothing and returns false; searching is driven entirely by text changes.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Clearing the query reloads the unfiltered list. One or two characters do nothing, and three
     * or more send a search, e.g. "ab" is ignored and "abc" is searched.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callReceiptForSearch()
            // isLoader is set after callReceiptForSearch has already sent its request, so the empty-query
            // request still uses the previous value; true applies only to later requests.
            isLoader = true
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callReceiptForSearch()
        }
        return true
    }

    /**
     * Unwinds one level per press: an open search closes first, then a ledger-group drill-down,
     * then a month drill-down, then a voucher-type drill-down, and only then does
     * Utility.killActivity close the screen.
     */
    override fun onBackPressed() {
        // ledgerGroup is checked before month, so a ledger-group drill-down is undone first when
        // both are set.
        if (searchingView.isSearchOpen) searchingView.closeSearch() else if (ledgerGroup.isNotEmpty()) {
            // Returns to the ledger-group list, clearing the group and any month flag, and resets
            // the shared groupByAmount.
            groupBy = resources.getString(R.string.str_ledger_group)
            ledgerGroup = ""
            month = ""
            tvGroupByValue.text = resources.getString(R.string.str_ledger_group)
            groupByAmount = "Gross"
            callReceipt()
        } else if (month.isNotEmpty()) {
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
        } else if (voucherType.isNotEmpty()) {
            groupBy = resources.getString(R.string.str_voucher_type)
            tvGroupByValue.text = resources.getString(R.string.str_voucher_type)
            voucherType = ""
            callReceipt()
        } else Utility.killActivity(this)
    }

    /**
     * Members here belong to the class, not to one activity instance.
     */
    companion object {
        /**
         * Being a companion var, this value is shared by all instances of the activity and
         * outlives any single one; the shown code only ever sets it to "Gross".
         */
        private var groupByAmount = "Gross"
        private const val PAGE_START = 1
    }
}
