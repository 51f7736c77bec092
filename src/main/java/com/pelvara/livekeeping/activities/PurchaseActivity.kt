/*
 * Shows a server-built summary of Purchase and Debit Note vouchers for a date range, in pages,
 * grouped by a dimension the user picks, with a gross/net amount toggle, search, drill-down into
 * rows and a PDF export. Any change of filter, grouping or amount mode first updates the request
 * fields (dates, groupBy, ledgerGroup, voucherType, searchTerm) and then calls callSales, which
 * resets the paging state and goes through sendRequestFetchSales. That request's success callback
 * appends rows to salesModels, the list the adapter also holds. Drill-downs leave their state in
 * ledgerGroup, month and voucherType, and onBackPressed undoes that state one level at a time.
 * Search text takes a separate path, callSalesForSearch, where a generation counter drops
 * responses from searches that have since been replaced.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SalesItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_purchase.*
import kotlinx.android.synthetic.main.dialog_title.view.*

import org.json.JSONObject

/**
 * Acts as the row click listener for the adapter and as the query listener for the search view, so
 * both kinds of event come back into this class.
 */
class PurchaseActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {

    /**
     * Created in onCreate with the same salesModels list, so the list is changed in place and
     * notifyDataSetChanged is what makes the change show on screen.
     */
    private lateinit var salesItemAdapter: SalesItemAdapter
    /**
     * Cleared at the start of every reload; onSuccess appends one SalesModel per row of the
     * response.
     */
    private var salesModels = ArrayList<SalesModel>()
    /**
     * Passed as the last argument of every callPostApi call that loads the list; onQueryTextChange
     * sets it to false while the user types a search and back to true once the search is cleared.
     */
    var isLoader = true
    /**
     * Stores the PDF options dialog so that option 3 of that dialog can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Reset to 1 before each fresh load; onSuccess reads totalCounts from the response only while
     * it equals PAGE_START.
     */
    internal var currentPage = PAGE_START
    /**
     * Set to false again each time a response comes back or a reload starts.
     */
    var isLoading = false
    /**
     * Becomes true when the rows loaded reach the server's count or a request fails, and false
     * again on every reload.
     */
    var isLastPage = false
    /**
     * Despite the name, it holds the response's totalCounts, and onSuccess compares it with the
     * number of rows held, not with a page number.
     */
    var TOTAL_PAGES = 0
    /**
     * Page size sent as endLimit with every list request.
     */
    val endLimit = 20
    /**
     * Runs the delayed next-page fetch; callSales and callSalesForSearch cancel it when paging resets.
     */
    internal val pageHandler = Handler()
    /**
     * Raised by one at each callSalesForSearch; a search callback runs only if the value it
     * captured still matches this field.
     */
    private var searchGeneration = 0

    /**
     * groupByAmount lives in the companion object, so one value is shared by every instance of
     * this activity; resetting it here keeps a new screen from taking Net from an earlier one.
     */
    init {
        // Every new screen starts with gross amounts
        groupByAmount = "Gross"
    }

    /**
     * Row offset sent with each list request; both reload paths set it back to 0.
     */
    var startLimit = 0
    /**
     * Anchors the financial-year title; onCreate and the restore paths copy it from
     * ApplicationLoader, and chooseFilter replaces it with a new Calendar each time.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Held as yyyy-MM-dd strings because that is the form sent to the server and parsed back by
     * openStartDatePicker.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Compared against string resources all through the class, so the value must match the
     * resource text, including entries taken from group_by_array.
     */
    private var groupBy = "Ledger"
    /**
     * A non-empty value means the list is a drill-down into one ledger group; onBackPressed uses
     * that to return to Ledger Group.
     */
    private var ledgerGroup = ""
    /**
     * Only ever "" or "Month"; it marks that the date range was narrowed to a single month from
     * the Month grouping.
     */
    private var month = ""
    /**
     * A non-empty value filters the list to one voucher type, picked from the Voucher Type
     * grouping.
     */
    private var voucherType = ""
    /**
     * Sent with every list request and with the PDF request; set only by onQueryTextChange.
     */
    private var searchTerm = ""
    /**
     * Mirror of the title's period text, set together with it in updateFinancialYear.
     */
    private var period = ""
    /**
     * Overwritten from grandTotal and returnNote on each successful response.
     */
    private var totalSales = "0"
    private var totalReturn = "0"

    /**
     * Gets the custom range picked in the picker opened by filter option 8 and applies it the same
     * way the preset filters do.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {

            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            val cStartDate = Calendar.getInstance()
            cStartDate.set(Calendar.YEAR, sYear)
            cStartDate.set(Calendar.MONTH, sMonth)
            cStartDate.set(Calendar.DAY_OF_MONTH, sDay)

            val cEndDate = Calendar.getInstance()
            cEndDate.set(Calendar.YEAR, eYear)
            cEndDate.set(Calendar.MONTH, eMonth)
            cEndDate.set(Calendar.DAY_OF_MONTH, eDay)

            var displayStartDate: String
            var displayEndDate: String
            // When DateHelper.compareDate returns false, the picked start goes into endDate and
            // the picked end into startDate, so both the request and the title use the swapped
            // order.
            if (DateHelper.compareDate(cStartDate.time, cEndDate.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", cStartDate)
                displayStartDate = DateHelper.getFormattedDate("dd MMM yy", cStartDate)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", cEndDate)
                displayEndDate = DateHelper.getFormattedDate("dd MMM yy", cEndDate)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", cStartDate)
                displayEndDate = DateHelper.getFormattedDate("dd MMM yy", cStartDate)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", cEndDate)
                displayStartDate = DateHelper.getFormattedDate("dd MMM yy", cEndDate)
            }

            // Uppercased so these titles look like the ones chooseFilter and the month drill-down
            // build from the same dd MMM yy format.
            displayStartDate = displayStartDate.toUpperCase()
            displayEndDate = displayEndDate.toUpperCase()

            // The title is updated before the reload, so it shows the new range while the request
            // is still running.
            updateFinancialYear("$displayStartDate To $displayEndDate")
            callSales()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // The screen opens on the app-wide period held by ApplicationLoader, and the title is
        // built from that calendar.
        currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time
        startDate = ApplicationLoader.getInstance().getStartDate()
        endDate = ApplicationLoader.getInstance().getEndDate()

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.ic_action_calendar)
        ivRightThree.setImageResource(R.drawable.ic_action_share)

        llLeftOne.setOnClickListener { onBackPressed() }
        rlSearchByLedger.setOnClickListener { chooseGroupBy() }
        llRightOne.setOnClickListener { searchingView.showSearch(true) }
        llRightTwo.setOnClickListener { chooseFilter() }
        llRightThree.setOnClickListener { shareReport() }
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)
        // The adapter gets this activity as its click listener, so row taps arrive in onItemClick
        // with the row's index in salesModels.
        salesItemAdapter = SalesItemAdapter(this, salesModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = salesItemAdapter
        // The scroll listener is given this activity and the layout manager, passed in twice; what
        // it does with them is decided inside that listener class.
        recyclerView.addOnScrollListener(PurchaseActivityPaginationListener(this, linearLayoutManager, linearLayoutManager))

        // Each tap flips the shared amount mode, and updateSwitchGross syncs the switch and
        // reloads the list from the first page.
        switchGross.setOnClickListener {
            groupByAmount = if (groupByAmount == "Net") "Gross" else "Net"
            updateSwitchGross()
        }

        // The graph screen receives the current amount mode and voucher-type filter, so it starts
        // with the same filters as this list.
        tvViewGraph.setOnClickListener {
            val intentViewGraph = Intent(this@PurchaseActivity, ViewGraphSalesPurchaseActivity::class.java)
            intentViewGraph.putExtra("vouchersType", "Purchase")
            intentViewGraph.putExtra("groupByAmount", groupByAmount)
            intentViewGraph.putExtra("voucherType", voucherType)
            val options = ActivityOptions.makeCustomAnimation(this@PurchaseActivity, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
            startActivity(intentViewGraph, options)
        }

        // The indicator is turned off straight after the reload is started, not when the response
        // arrives.
        swipeToRefresh.setOnRefreshListener {
            updateSwitchGross()
            swipeToRefresh.isRefreshing = false
        }

        // Makes the first list request of the screen; callSales is reached through
        // updateSwitchGross.
        updateSwitchGross()
        tvSalesAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvReturnNote.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

    }

    /**
     * Makes the switch match groupByAmount and then reloads, so each caller only needs to set
     * groupByAmount and call this.
     */
    private fun updateSwitchGross() {
        switchGross.isChecked = groupByAmount == "Gross"
        tvSwitchText.text = groupByAmount
        // The quantity column is hidden only for the Month grouping; every other grouping shows
        // it.
        salesItemAdapter.isQtyVisible = groupBy != resources.getString(R.string.str_month)
        callSales()
    }

    /**
     * Every title change goes through here, so period and the title text stay in step.
     */
    private fun updateFinancialYear(financialPeriod: String) {
        period = financialPeriod
        tvTitle.text = "Purchase ($financialPeriod)"
    }

    /**
     * Chooses the next step from the grouping in force when the row is tapped: some groupings
     * narrow the list and reload it, others open a detail screen for the row.
     */
    override fun onItemClick(position: Int) {
        // Cleared first except on a bill row, so only the month branch sets it. A non-empty month
        // tells onBackPressed and chooseGroupBy that the date range was narrowed.
        if (groupBy != resources.getString(R.string.str_bill)) month = ""
        // A ledger row opens the party voucher screen for the current date range and voucher-type
        // filter; this screen keeps its state.
        if (groupBy == resources.getString(R.string.str_ledger)) {
            val intent = Intent(this, MasterPartyDetailsVoucherActivity::class.java)
            intent.putExtra("partyLedgerName", salesModels[position].name)
            intent.putExtra("itemName", "")
            intent.putExtra("vouchersType", "Purchase")
            intent.putExtra("voucherType", voucherType)
            intent.putExtra("name", "")
            intent.putExtra("startDate", startDate)
            intent.putExtra("endDate", endDate)
            Utility.callActivity(this, intent)
        } else if (groupBy == resources.getString(R.string.str_voucher_type)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = ""
            voucherType = salesModels[position].name
            callSales()
        } else if (groupBy == resources.getString(R.string.str_ledger_group)) {
            groupBy = resources.getString(R.string.str_ledger)
            tvGroupByValue.text = groupBy
            ledgerGroup = salesModels[position].name
            callSales()
        } else if (groupBy == resources.getString(R.string.str_stock_item)) {
            ApplicationLoader.getInstance().callGetUserPermissions(this, object : OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    Utility.callActivity(this@PurchaseActivity, MasterItemDetailsActivity::class.java, "itemName", salesModels[position].name)
                }
            })
        } else if (groupBy == resources.getString(R.string.str_month)) {
            groupBy = resources.getString(R.string.str_bill)
            tvGroupByValue.text = groupBy
            ledgerGroup = ""
            month = "Month"
            val calendar = DateHelper.getFormattedCalendar("MMM yy", salesModels[position].name)
            calendar.set(Calendar.DATE, 1)
            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
            var startDateStr = DateHelper.getFormattedDate("dd MMM yy", calendar)
            // getActualMaximum gives the real length of the month, for example 29 for February in
            // a leap year and 30 for April.
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
            var endDateStr = DateHelper.getFormattedDate("dd MMM yy", calendar)
            startDateStr = startDateStr.toUpperCase()
            endDateStr = endDateStr.toUpperCase()
            updateFinancialYear("$startDateStr To $endDateStr")
            // Bill lists are always loaded as Gross with the switch turned off; onBackPressed
            // turns it back on through the month branch.
            switchGross.isEnabled = false
            groupByAmount = "Gross"
            updateSwitchGross()
        } else if (groupBy == resources.getString(R.string.str_bill)) {
            val intent = Intent(this, MasterPartyDetailsVoucherDetailsActivity::class.java)
            intent.putExtra("guid", salesModels[position].guid)
            intent.putExtra("vouchersType", "Purchase")
            intent.putExtra("voucherNumber", salesModels[position].id)
            Utility.callActivity(this, intent)
        } else {
            val switchGrossBundle = Bundle()
            if (switchGross.isChecked) {
                switchGrossBundle.putString("switch", "net")
            } else {
                switchGrossBundle.putString("switch", "gross")
            }
        }

    }

    /**
     * Sends the request only when both storage permissions are already granted; if not,
     * onRequestPermissionsResult calls this again once they are approved.
     */
    private fun shareReport() {
        // The parameters copy the list request's filters but leave out paging, so the request
        // covers the whole filtered report, not only the rows loaded so far.
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val params = JsonObject()
            params.addProperty("voucherType", voucherType)
            params.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            params.addProperty("searchTerm", searchTerm)
            params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            params.addProperty("ledgerGroup", ledgerGroup)
            params.addProperty("startDate", startDate)
            params.addProperty("endDate", endDate)
            // The paid flag is sent as the string "1" or "0", not as a boolean.
            params.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            params.addProperty("groupByAmount", groupByAmount)
            params.addProperty("groupBy", groupBy)
            params.addProperty("userId", LoginHelper.getInstance().userData.userId)
            val jsonArray = JsonArray()
            jsonArray.add("Purchase")
            jsonArray.add("Debit Note")
            params.add("vouchersType", jsonArray)
            // The response goes to PurchaseActivityShareReportCallback, which is given this
            // activity.
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFBySummary"), params, PurchaseActivityShareReportCallback(this))
        }
    }

    /**
     * Not private, so code outside this class can call it with the path of a PDF file already on
     * the device.
     */
    fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))

        val groupOfSharePdf = resources.getStringArray(R.array.group_of_sharepdf)

        // Options are matched by index against group_of_sharepdf, so reordering that array changes
        // which action each entry runs.
        builder.setItems(groupOfSharePdf) { dialog, which ->
            when (which) {
                0 -> {
                    val showPdfIntent = Intent(this, ShowPdfActivity::class.java)
                    showPdfIntent.putExtra("name", "Sales Report")
                    showPdfIntent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, showPdfIntent)
                }

                1 -> {
                    val share = Intent(Intent.ACTION_SEND)
                    // The file is shared as a content URI from the FileProvider authority in
                    // resources, which the receiving app can only read because of the grant flag
                    // below.
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, resources.getString(R.string.file_provider_authority), File(filePath)))
                    share.type = "application/pdf"
                    // Assigning flags replaces any flags already set, and addFlags then adds the
                    // persistable grant on top of it.
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(share)
                }

                2 -> {
                    val jobName = filePath.substring(filePath.lastIndexOf("/") + 1)
                    // Get a PrintManager instance
                    val manager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // Any exception while the print adapter is built or the print is started is
                    // caught and only printed to the log, so the dialog just closes without
                    // printing.
                    try {
                        val printAdapter = MyPdfAdpater(this, filePath)
                        manager.print(filePath, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // Uses the stored dialog field, which is set below once the builder has created
                // the dialog.
                3 -> dialog?.dismiss()
            }
        }
        // The field is overwritten on every call, so it always holds the most recent options
        // dialog.
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * A grant reported through PermissionHelper repeats shareReport, which then sees the
     * permissions granted and sends the request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * The common reload path: it clears the rows and all paging state, then fetches the first page
     * with the current filters.
     */
    private fun callSales() {
        // Cancels any delayed page fetch still waiting, so an old page cannot be appended after
        // the list has been reset.
        pageHandler.removeCallbacksAndMessages(null)
        salesModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        // Set to the same value as PAGE_START, so the first response reads totalCounts again.
        currentPage = 1
        startLimit = 0
        isLoading = false
        isLoader = true
        isLastPage = false
        sendRequestFetchSales()
    }

    /**
     * Picking a grouping clears both drill-down filters and reloads the list; every branch below
     * ends in updateSwitchGross, which makes the request.
     */
    private fun chooseGroupBy() {
        val groupByArray = resources.getStringArray(R.array.group_by_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(groupByArray) { dialog, which ->
            // Cleared once an option is picked.
            ledgerGroup = ""
            voucherType = ""
            // If a month drill-down was active, the app-wide period is restored before the new
            // grouping is set, so the new grouping does not inherit a one-month range.
            if (month.isNotEmpty()) {
                month = ""
                currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time
                startDate = ApplicationLoader.getInstance().getStartDate()
                endDate = ApplicationLoader.getInstance().getEndDate()
                updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
            }
            groupBy = groupByArray[which]
            tvGroupByValue.text = groupByArray[which]
            when (which) {

                // Indexes follow group_by_array; index 3 is loaded as Net with the switch locked,
                // and index 5 as Gross with the switch locked.
                3 -> {
                    switchGross.isEnabled = false
                    groupByAmount = "Net"
                    updateSwitchGross()
                }

                5 -> {
                    switchGross.isEnabled = false
                    groupByAmount = "Gross"
                    updateSwitchGross()
                }

                4 -> {
                    // This index also restores the app-wide date range and title, even when no
                    // month drill-down was active.
                    currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time
                    startDate = ApplicationLoader.getInstance().getStartDate()
                    endDate = ApplicationLoader.getInstance().getEndDate()
                    updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
                    switchGross.isEnabled = true
                    groupByAmount = "Gross"
                    updateSwitchGross()
                }

                else -> {
                    // Every other index unlocks the switch and starts at Gross.
                    switchGross.isEnabled = true
                    groupByAmount = "Gross"
                    updateSwitchGross()
                }
            }
        }
        // The dialog title comes from the shared dialog_title layout and is set through its own
        // tvTitle view, separate from the activity's title.
        val dialogTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogTitle.tvTitle.setText(R.string.str_group_by)
        builder.setCustomTitle(dialogTitle)
        builder.create().show()
    }

    /**
     * Each option sets startDate and endDate for the API and builds matching dd MMM yy strings for
     * the title; after the when, the title is updated and the list is reloaded.
     */
    private fun chooseFilter() {
        var filterStartDate = ""
        var filterEndDate = ""
        val filterArray = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(filterArray) { _, which ->
            currentCalendar = Calendar.getInstance()
            when (which) {

                // Option 0 uses today as both start and end.
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }

                1 -> {
                    // Calendar is lenient by default, so on the 1st, day 0 rolls back to the last
                    // day of the previous month.
                    currentCalendar.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }

                // With Sunday set as the first day of the week, the range runs from this week's
                // Sunday to the Saturday after it.
                2 -> {
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }

                // Option 3 covers the current month from day 1 to its last day.
                3 -> {
                    currentCalendar.set(Calendar.DATE, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }

                4 -> {
                    // Month minus one rolls back into December of the previous year when the
                    // current month is January, through the same leniency.
                    currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }

                5 -> {
                    // Calendar months start at 0, so for example month 4 gives 4 / 3 + 1 = 2, the
                    // April to June quarter; months 9 to 11 give quarter 4.
                    val currentQuarter = currentCalendar.get(Calendar.MONTH) / 3 + 1
                    when (currentQuarter) {
                        1 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JANUARY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.MARCH)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }

                        2 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.APRIL)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.JUNE)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }

                        3 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JULY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }

                        4 -> {
                            currentCalendar.set(Calendar.DATE, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.OCTOBER)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterStartDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                            currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER)
                            currentCalendar.set(Calendar.DATE, currentCalendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            filterEndDate = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }

                // Option 6 takes the financial-year bounds around today from FinancialYearHelper,
                // in both formats.
                6 -> {
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    filterStartDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    filterEndDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }

                // Option 7 moves the year back by one first, so the same helper returns the
                // previous financial year.
                7 -> {
                    currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    filterStartDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")

                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    filterEndDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }

                8 -> {
                    openStartDatePicker()
                    // Leaves without changing the title or reloading; onRangeDateSelectedListener
                    // does both once a range is picked.
                    return@setItems
                }
            }

            // Every preset option ends here, so all preset titles share the uppercase "start To
            // end" form.
            filterEndDate = filterEndDate.toUpperCase()
            filterStartDate = filterStartDate.toUpperCase()
            updateFinancialYear("$filterStartDate To $filterEndDate")
            callSales()
        }
        val dialogTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogTitle.tvTitle.setText(R.string.str_select_time)
        builder.setCustomTitle(dialogTitle)
        builder.create().show()
    }

    /**
     * The picker opens on the range now in use, parsed back from the stored yyyy-MM-dd strings.
     */
    private fun openStartDatePicker() {
        val cStartDate = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val cEndDate = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(cStartDate.get(Calendar.YEAR), cStartDate.get(Calendar.MONTH), cStartDate.get(Calendar.DAY_OF_MONTH))
                .endDate(cEndDate.get(Calendar.YEAR), cEndDate.get(Calendar.MONTH), cEndDate.get(Calendar.DAY_OF_MONTH))
                .build().show()
    }

    /**
     * Sends one page request built from the current fields; callers reset startLimit and
     * currentPage before the first page.
     */
    fun sendRequestFetchSales() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        val jsonArray = JsonArray()
        jsonArray.add("Purchase")
        jsonArray.add("Debit Note")
        params.add("vouchersType", jsonArray)
        params.addProperty("voucherType", voucherType)
        params.addProperty("searchTerm", searchTerm)
        // startLimit is the row offset and endLimit the page size; for example startLimit 20 with
        // endLimit 20 asks for the second block of 20 rows.
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        params.addProperty("groupByAmount", groupByAmount)
        params.addProperty("groupBy", groupBy)
        params.addProperty("ledgerGroup", ledgerGroup)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                isLoading = false
                // Rows are read from data.Purchase; the totals come from the same data object.
                val jsonObject = JSONObject(response).getJSONObject("data")
                val salesJSONArray = jsonObject.getJSONArray("Purchase")
                // The footer is removed before new rows are added, so it never ends up between the
                // old rows and the new ones.
                salesItemAdapter.removeLoadingFooter()
                for (i in 0 until salesJSONArray.length()) {
                    val jsonData = salesJSONArray.get(i) as JSONObject
                    val name = jsonData.getString("name")
                    val voucherAmount = Utility.getAbsoluteAmountInFormatDebitCredit(jsonData.getString("voucherAmount"))
                    val salesModel = SalesModel("0", "", name, voucherAmount, "", "")
                    // invoiceId, guid, totalQty and date are optional in each row; fields a row
                    // does not have keep the empty values set in the constructor.
                    if (jsonData.has("invoiceId")) salesModel.id = jsonData.getString("invoiceId")
                    if (jsonData.has("guid")) salesModel.guid = jsonData.getString("guid")
                    if (jsonData.has("totalQty")) {
                        val totalQty = jsonData.getString("totalQty")
                        salesModel.qty = totalQty
                    }
                    if (jsonData.has("date")) {
                        val date = jsonData.getString("date")
                        salesModel.date = date

                    }
                    salesModels.add(salesModel)
                }
                tvSalesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("voucherTotalAmount"))
                tvReturnNote.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("returnNote"))
                // These stored totals are the raw strings, while the two text views show the
                // formatted amounts.
                totalSales = jsonObject.getString("grandTotal")
                totalReturn = jsonObject.getString("returnNote")

                // totalCounts is read only on the first page, so later pages compare against the
                // count from that first response.
                if (currentPage == PAGE_START) TOTAL_PAGES = jsonObject.getInt("totalCounts")
                // For example, with totalCounts 45 the first page leaves 20 rows, so the footer is
                // added; once the rows reach 45 the else branch marks the last page.
                if (TOTAL_PAGES > salesModels.size) {
                    if (currentPage <= TOTAL_PAGES) salesItemAdapter.addLoadingFooter() else {
                        isLastPage = true
                        salesItemAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    salesItemAdapter.removeLoadingFooter()
                }

                salesItemAdapter.notifyDataSetChanged()
                // An empty result swaps the list for the no-data text, and any rows switch it
                // back.
                if (salesModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            override fun onFailure(errorMessage: String) {
                // Stops further paging. The no-data view is shown only when no rows have loaded,
                // so rows from earlier pages stay visible.
                isLastPage = true
                salesItemAdapter.removeLoadingFooter()
                if (salesModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }

        }, isLoader)
    }

    /**
     * The search path: it resets paging like callSales and sends the request at once with the
     * current searchTerm, without touching isLoader.
     */
    private fun callSalesForSearch() {
        pageHandler.removeCallbacksAndMessages(null)
        // The generation is captured before the request, so the callbacks can tell whether a newer
        // search has started since.
        val generation = ++searchGeneration
        salesModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        currentPage = 1
        startLimit = 0
        isLoading = false
        isLastPage = false
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        val jsonArray = JsonArray()
        jsonArray.add("Purchase")
        jsonArray.add("Debit Note")
        params.add("vouchersType", jsonArray)
        params.addProperty("voucherType", voucherType)
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        params.addProperty("groupByAmount", groupByAmount)
        params.addProperty("groupBy", groupBy)
        params.addProperty("ledgerGroup", ledgerGroup)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // For example, typing "abc" and then "abcd" starts generations 1 and 2; if the
                // "abc" response arrives last, it is ignored here.
                if (generation != searchGeneration) return
                // Clears again when the response arrives, so the response replaces the list instead
                // of appending. Only the latest search's response is used.
                salesModels.clear()
                salesItemAdapter.notifyDataSetChanged()
                isLoading = false
                val jsonObject = JSONObject(response).getJSONObject("data")
                val salesJSONArray = jsonObject.getJSONArray("Purchase")
                salesItemAdapter.removeLoadingFooter()
                for (i in 0 until salesJSONArray.length()) {
                    val jsonData = salesJSONArray.get(i) as JSONObject
                    val name = jsonData.getString("name")
                    val voucherAmount = Utility.getAbsoluteAmountInFormatDebitCredit(jsonData.getString("voucherAmount"))
                    val salesModel = SalesModel("0", "", name, voucherAmount, "", "")
                    if (jsonData.has("invoiceId")) salesModel.id = jsonData.getString("invoiceId")
                    if (jsonData.has("guid")) salesModel.guid = jsonData.getString("guid")
                    if (jsonData.has("totalQty")) {
                        val totalQty = jsonData.getString("totalQty")
                        salesModel.qty = totalQty
                    }
                    if (jsonData.has("date")) {
                        val date = jsonData.getString("date")
                        salesModel.date = date
                    }
                    salesModels.add(salesModel)
                }
                tvSalesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("voucherTotalAmount"))
                tvReturnNote.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("returnNote"))
                totalSales = jsonObject.getString("grandTotal")
                totalReturn = jsonObject.getString("returnNote")

                // The first-page count and footer rules match sendRequestFetchSales, so scrolling
                // after a search pages the same way.
                if (currentPage == PAGE_START) TOTAL_PAGES = jsonObject.getInt("totalCounts")
                if (TOTAL_PAGES > salesModels.size) {
                    if (currentPage <= TOTAL_PAGES) salesItemAdapter.addLoadingFooter() else {
                        isLastPage = true
                        salesItemAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    salesItemAdapter.removeLoadingFooter()
                }

                salesItemAdapter.notifyDataSetChanged()
                if (salesModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // Stale failures are ignored just like stale successes.
            override fun onFailure(errorMessage: String) {
                if (generation != searchGeneration) return
                isLastPage = true
                salesItemAdapter.removeLoadingFooter()
                // The list was cleared when this search started, so a failure always shows the
                // no-data text.
                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }

        }, isLoader)
    }

    /**
     * Returning false on submit leaves the search view's default handling in place; searching
     * happens as the text changes.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Only an empty query or one longer than two characters sends a request; typing one or two
     * characters changes nothing.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        // Clearing the text reloads the list without a search term.
        if (newText.isEmpty()) {
            searchTerm = ""
            callSalesForSearch()
            // Set after the request has already been sent, so the clearing request still uses the
            // value that typing had left.
            isLoader = true
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callSalesForSearch()
        }
        return true
    }

    /**
     * Undoes one level at a time: open search first, then a ledger-group drill-down, then a month
     * drill-down, then a voucher-type filter, and only after that leaves the screen.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else if (ledgerGroup.isNotEmpty()) {
            groupBy = resources.getString(R.string.str_ledger_group)
            ledgerGroup = ""
            month = ""
            tvGroupByValue.text = resources.getString(R.string.str_ledger_group)
            switchGross.isEnabled = true
            groupByAmount = "Gross"
            updateSwitchGross()
        } else if (month.isNotEmpty()) {
            currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time
            startDate = ApplicationLoader.getInstance().getStartDate()
            endDate = ApplicationLoader.getInstance().getEndDate()
            updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
            switchGross.isEnabled = true
            groupByAmount = "Gross"
            groupBy = resources.getString(R.string.str_month)
            ledgerGroup = ""
            month = ""
            tvGroupByValue.text = resources.getString(R.string.str_month)
            updateSwitchGross()
        } else if (voucherType.isNotEmpty()) {
            groupBy = resources.getString(R.string.str_voucher_type)
            tvGroupByValue.text = groupBy
            voucherType = ""
            updateSwitchGross()
        } else {
            // Reached only when no search or drill-down state is left.
            Utility.killActivity(this)
        }
    }

    /**
     * Holds values shared by every instance of this activity.
     */
    companion object {

        /**
         * The page number at which totalCounts is read from the response.
         */
        private val PAGE_START = 1
        /**
         * Shared across instances and reset by each instance's init block; it is read by the list
         * request, the PDF request and the graph screen's extras.
         */
        private var groupByAmount = "Gross"

    }

}
