/*
 * Shows a ranked report of the top customers, suppliers or items for a date range. Rows come from
 * the Reports/getTopReports endpoint into a RecyclerView, and the same report can be exported as a
 * PDF. Every filter change (group-by, top-N size, date range or search text) first writes its
 * field, then calls one of the two reset methods; these clear the list, zero the offset, bump
 * requestSeq and call sendRequestExpense. Each request and each delayed page load captures
 * requestSeq, so anything that comes back after a newer reset is dropped. Paging runs only for the
 * "All" size, where the scroll listener moves startLimit on by endLimit. Sharing posts the same
 * filters to a PDF endpoint, renders the returned HTML to a file and offers view, share or print.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.TopReportItemAdapter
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
import com.pelvara.livekeeping.models.TopReportModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_top_report.*
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Serves as the item-click target for TopReportItemAdapter and as the search box listener.
 * sendRequestExpense reads all report state from the mutable fields below at send time, so each
 * handler must set its field before it calls a reset method.
 */
class TopReportActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {
    /**
     * Passed to TopReportItemAdapter when the adapter is built. It is cleared on each reset and
     * appended to by each page response, and onItemClick reads the clicked position from it.
     */
    private var topReportlist = ArrayList<TopReportModel>()
    private lateinit var topReportItemAdapter: TopReportItemAdapter
    /**
     * Passed as the last argument of callPostApi for report requests: true for filter reloads,
     * false for search reloads and for later pages.
     */
    var isLoader = true
    /**
     * The scroll listener reads this through isLoading(). It starts true and the first reset in
     * onCreate sets it false; loadMoreItems sets it true and the next successful response sets it
     * false again.
     */
    var isLoading = true
    /**
     * Set true once the rows loaded reach the server's total or a request fails; the scroll
     * listener reads it through isLastPage().
     */
    var isLastPage = false
    private var currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Page counter. A reset puts it at PAGE_START; loadMoreItems leaves it at 2.
     */
    var currentPage = PAGE_START
    /**
     * Holds the server's totalCounts from the first page. That is a row count, and the paging
     * check compares it with topReportlist.size.
     */
    var TOTAL_PAGES = 0
    /**
     * startLimit is the row offset and endLimit the row count sent with each request. For "All"
     * (endLimit 20), pages ask for offsets 0, 20, 40 and so on; for a fixed size such as top 10,
     * one request with offset 0 and count 10 is made.
     */
    var startLimit = 0
    var endLimit = 5
    /**
     * Sent with both report and PDF requests. It stays empty until the search text is longer than
     * two characters, and clearing the box sets it empty again.
     */
    private var searchTerm: String = ""
    /**
     * Incremented by both reset methods. A response or delayed page load whose captured value
     * differs from the current one does nothing. Example: if a search reload moves it from 3 to 4,
     * the answer to request 3 is ignored.
     */
    private var requestSeq = 0

    lateinit var layoutParams: LinearLayoutManager
    /**
     * True only for the "All" size in chooseTopFilters. It enables loadMoreItems and the
     * loading-footer handling in sendRequestExpense.
     */
    var ispagging = false
    /**
     * Kept in yyyy-MM-dd form because the server receives them as they are and openStartDatePicker
     * parses them back with that exact pattern.
     */
    var startDate = ""
    var endDate = ""
    /**
     * Last label shown in tvDate, stored by updateFinancialYear.
     */
    var period = ""
    /**
     * Holds a display string from group_by_top_report_array, or str_customers by default. It is
     * sent as reportBy and compared with str_customers and str_suppliers to choose the row format
     * and the click target.
     */
    private lateinit var groupBy: String
    /**
     * Label of the chosen size from group_top_filters, shown as the title.
     */
    private lateinit var topfilter: String
    /**
     * Size sent as reportLength for the PDF: "5", "10", "30", "50", "100" or "All".
     */
    var report_lenght = ""
    /**
     * Holds the PDF options dialog created last by showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * "Sales" or "Purchase". It is sent as the single entry of vouchersType and decides which
     * detail screen a party row opens.
     */
    var voucher_type = ""

    /**
     * Receives the custom range from openStartDatePicker. It stores both dates, shows the range as
     * the label and reloads from page one.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        @SuppressLint("SetTextI18n")
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            // Each Calendar starts from the current instant, so only the date fields change and
            // the time of day stays. Months are zero-based, matching what openStartDatePicker
            // passes in.
            val sc = Calendar.getInstance()
            sc.set(Calendar.YEAR, sYear)
            sc.set(Calendar.MONTH, sMonth)
            sc.set(Calendar.DAY_OF_MONTH, sDay)

            val ec = Calendar.getInstance()
            ec.set(Calendar.YEAR, eYear)
            ec.set(Calendar.MONTH, eMonth)
            ec.set(Calendar.DAY_OF_MONTH, eDay)

            val date1 = sc.time
            val date2 = ec.time
            // When DateHelper.compareDate returns true, the picked start stays the start.
            // Otherwise the two dates are swapped, so startDate always comes from whichever
            // Calendar the check treats as earlier.
            val isTrueDates = DateHelper.compareDate(date1, date2)
            var startDateString: String
            var endDateString: String
            if (isTrueDates) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", sc)
                startDateString = DateHelper.getFormattedDate("dd MMM yy", sc)

                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", ec)
                endDateString = DateHelper.getFormattedDate("dd MMM yy", ec)
            } else {

                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", sc)
                endDateString = DateHelper.getFormattedDate("dd MMM yy", sc)

                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", ec)
                startDateString = DateHelper.getFormattedDate("dd MMM yy", ec)
            }

            // The label is upper-cased, e.g. "05 mar 24" becomes "05 MAR 24", so "05 MAR 24 To 10
            // MAR 24" is what tvDate shows.
            startDateString = startDateString.toUpperCase()
            endDateString = endDateString.toUpperCase()

            // The label is set before the reload because callTopReportItems only reads startDate
            // and endDate, not the label.
            updateFinancialYear("$startDateString To $endDateString")
            callTopReportItems()
        }
    }

    companion object {
        /**
         * First page number. Resets put currentPage here, and TOTAL_PAGES is only read from a
         * response while currentPage equals it.
         */
        const val PAGE_START = 1
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.activity_top_report)

        // Copies the instant from the application-wide calendar into this activity's own Calendar,
        // together with the app-wide start and end dates, so the first request uses the range
        // already chosen elsewhere in the app.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        llLeftOne.setOnClickListener { onBackPressed() }

        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.small_menu)
        ivRightThree.setImageResource(R.drawable.ic_action_calendar)
        ivRightFour.setImageResource(R.drawable.ic_action_share)
        // Defaults are customers, top 5 and Sales. These match the first entries that
        // chooseGroupBy and chooseTopFilters set for index 0.
        groupBy = resources.getString(R.string.str_customers)
        topfilter = resources.getString(R.string.str_top5)
        report_lenght = "5"
        voucher_type= "Sales"
        tvTitle?.text = topfilter
        tvTotalAmount.text = Utility.addRupeeSign("0")

        val mContext: Context = this@TopReportActivity
        topReportItemAdapter = TopReportItemAdapter(mContext, topReportlist, this)
        layoutParams = LinearLayoutManager(mContext)
        recyclerView.layoutManager = layoutParams
        val itemDecoration = DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = topReportItemAdapter

        // The four overrides expose this activity's paging fields to PaginationScrollListener,
        // which is built on the same layout manager the list uses.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutParams) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {

                // Only the "All" size pages. For fixed sizes the first response already holds
                // every row asked for, so this does nothing.
                if (ispagging) {

                    // currentPage is reset and then incremented, so it is 2 on every load. Because
                    // it never equals PAGE_START here, later responses never overwrite
                    // TOTAL_PAGES.
                    currentPage = PAGE_START
                    // Advances the offset by one page, e.g. 0 to 20, then 20 to 40.
                    startLimit += endLimit
                    isLoading = true
                    isLoader = false
                    isLastPage = false
                    currentPage++
                    val seq = requestSeq
                    // The request waits 1000 ms. If a reset happens in the meantime, requestSeq
                    // has moved on and the delayed request is skipped, so it cannot append
                    // old-filter rows to the new list.
                    Handler().postDelayed(
                            Runnable { if (seq == requestSeq) sendRequestExpense() }, 1000)
                }
            }
        })
        // Opens the search box; typed text arrives in onQueryTextChange.
        llRightOne.setOnClickListener { view ->
            searchingView.showSearch(true)
        }
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)


        llRightTwo.setOnClickListener {
            chooseTopFilters()
        }

        llRightThree.setOnClickListener {
            chooseFilter()
        }

        llRightFour.setOnClickListener {
            shareReport()
        }

        rlSearchByLedger.setOnClickListener {
            chooseGroupBy()
        }

        // Tapping outside the fields hides the soft keyboard.
        frame_out.setOnClickListener { hideKeyboard(this) }

        // Reloads with the current filters. The refresh spinner is cleared at once, not when the
        // response arrives.
        swipeToRefresh.setOnRefreshListener {
            callTopReportItems()
            swipeToRefresh.isRefreshing = false
        }
        // First load, using the range taken from ApplicationLoader and the defaults set above.
        callTopReportItems()
    }

    /**
     * Party rows (customers or suppliers) open the party voucher screen with the current date
     * range. Every other group opens item details.
     */
    override fun onItemClick(position: Int) {
        // groupBy is compared with the localized resource strings, so these checks depend on
        // group_by_top_report_array using the same text as str_customers and str_suppliers.
        if ((groupBy == resources.getString(R.string.str_customers)) || (groupBy == resources.getString(R.string.str_suppliers))) {
            // Both sides are lower-cased with the default locale, so the check ignores letter
            // case.
            if (voucher_type.toLowerCase(Locale.getDefault()) == "Sales".toLowerCase(Locale.getDefault())) {
                val intent = Intent(this@TopReportActivity, MasterPartyDetailsVoucherActivity::class.java)
                intent.putExtra("partyLedgerName", topReportlist[position].reportName)
                intent.putExtra("itemName", "")
                intent.putExtra("vouchersType", "Sales")
                intent.putExtra("voucherType", "")
                intent.putExtra("name", "")
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this@TopReportActivity, intent)
            }

            // The Purchase branch also passes voucher_type as voucherType, while the Sales branch
            // passes an empty string.
            if (voucher_type.toLowerCase(Locale.getDefault()) == "Purchase".toLowerCase(Locale.getDefault())) {
                val intent = Intent(this@TopReportActivity, MasterPartyDetailsVoucherActivity::class.java)
                intent.putExtra("partyLedgerName", topReportlist[position].reportName)
                intent.putExtra("itemName", "")
                intent.putExtra("vouchersType", "Purchase")
                intent.putExtra("voucherType", voucher_type)
                intent.putExtra("name", "")
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this@TopReportActivity, intent)
            }
        } else {
            // Item details open only when callGetUserPermissions calls back into this listener.
            // The row is looked up with the outer position, not the callback's pos.
            ApplicationLoader.getInstance().callGetUserPermissions(this@TopReportActivity, object : OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    Utility.callActivity(this@TopReportActivity,
                            MasterItemDetailsActivity::class.java,
                            "itemName",
                            topReportlist[position].reportName)
                }
            })
        }
    }

    /**
     * Resets the totals, list and paging state, then sends page one with isLoader true. Filter
     * dialogs, swipe refresh, the range picker and onCreate all use it. Incrementing requestSeq
     * before sending makes in-flight answers and pending page loads from the old filters get
     * ignored.
     */
    @SuppressLint("SetTextI18n")
    fun callTopReportItems() {

        tvTotalAmount.text = Utility.addRupeeSign("0")
        tvReportAmount.text = "0.00%"
        tvTotalCustomer.text = "0.00%"
        topReportlist.clear()
        topReportItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        requestSeq++
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestExpense()
    }

    /**
     * Does the same reset as callTopReportItems, but with isLoader false; it is used for search
     * text changes.
     */
    @SuppressLint("SetTextI18n")
    fun callTopReportItemsForSearch() {

        tvTotalAmount.text = Utility.addRupeeSign("0")
        tvReportAmount.text = "0.00%"
        tvTotalCustomer.text = "0.00%"
        topReportlist.clear()
        topReportItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        requestSeq++
        isLoader = false
        isLoading = false
        isLastPage = false
        sendRequestExpense()
    }

    /**
     * Builds the request from the current fields, posts it and, on success, appends the returned
     * rows to topReportlist. It then updates the totals, the paging state and the empty-state
     * views. Both callbacks bail out if a newer reset has happened since this call.
     */
    fun sendRequestExpense() {
        // Captured now so both callbacks can tell whether this response still belongs to the
        // current filters.
        val seq = requestSeq
        val params = JsonObject()
        val vouchertypeArray = JsonArray()
        // The server takes the voucher type as an array; here it always holds exactly one entry.
        vouchertypeArray.add(voucher_type)
        params.add("vouchersType", vouchertypeArray)
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("reportBy", groupBy)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getTopReports"), params, object : ApiCallingInterface {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(response: String, message: String) {
                if (seq != requestSeq) return
                try {
                    isLoading = false
                    // Removes the footer before new rows are appended, so the footer never sits
                    // between pages.
                    if (ispagging) {
                        topReportItemAdapter.removeLoadingFooter()
                    }
                    val responseJsonObject = JSONObject(response)
                    val jsonData = responseJsonObject.getJSONObject("data")
                    val listingJsonArray = jsonData.getJSONArray("listing")
                    var i = 0
                    val size = listingJsonArray.length()
                    while (i < size) {
                        // Party rows show the quantity alone; item groups append the unit, e.g.
                        // qty "12" and unit "Nos" give "12 Nos".
                        if (groupBy == resources.getString(R.string.str_customers) ||
                                groupBy == resources.getString(R.string.str_suppliers)) {
                            topReportlist.add(TopReportModel(
                                    "0",
                                    listingJsonArray.getJSONObject(i).getString("name"),
                                    listingJsonArray.getJSONObject(i).getString("qty"),
                                    Utility.getAbsoluteAmountInFormatDebitCredit(listingJsonArray.getJSONObject(i).getString("amount"))))
                        } else {
                            topReportlist.add(TopReportModel(
                                    "0",
                                    listingJsonArray.getJSONObject(i).getString("name"),
                                    listingJsonArray.getJSONObject(i).getString("qty") + " " + listingJsonArray.getJSONObject(i).getString("unit"),
                                    Utility.getAbsoluteAmountInFormatDebitCredit(listingJsonArray.getJSONObject(i).getString("amount"))))
                        }
                        i++
                    }
                    // grandTotal and the two percentage fields describe the whole result, so they
                    // are rewritten on every page.
                    val totalAmount = Utility.getAbsoluteAmountInFormatDebitCredit(jsonData.getString("grandTotal"))
                    val percentAmount = jsonData.getString("totalAmountsPer") + " %"
                    val countAmount = jsonData.getString("totalCountsPer") + " %"
                    tvTotalAmount.text = totalAmount
                    tvReportAmount.text = percentAmount
                    tvTotalCustomer.text = countAmount
                    // totalCounts is taken only from the first page of a reset; loadMoreItems
                    // always leaves currentPage at 2.
                    if (currentPage == PAGE_START)
                        TOTAL_PAGES = jsonData.getInt("totalCounts")
                    // Example with totalCounts 45 and pages of 20: after 20 and 40 rows, 45 is
                    // still greater, so the footer is added. After 45 rows it is not, so
                    // isLastPage becomes true and the footer is removed.
                    if (ispagging) {
                        if (TOTAL_PAGES > topReportlist.size) {
                            if (currentPage <= TOTAL_PAGES) {
                                topReportItemAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                topReportItemAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            topReportItemAdapter.removeLoadingFooter()
                        }
                    }
                    topReportItemAdapter.notifyDataSetChanged()
                    // An empty result hides the list and shows tvNoData; any rows bring the list
                    // back.
                    if (topReportlist.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                } catch (error: Exception) {
                    // A missing key or bad JSON is only logged. Rows added before the error stay
                    // in topReportlist, but the totals, footer and empty-state views are not
                    // updated.
                    LogHelper.e(error.message)
                }
            }

            // A failure stops paging and shows zero totals and the empty state. This hides the
            // list even if earlier pages are already in it.
            override fun onFailure(errorMessage: String) {
                if (seq != requestSeq) return
                tvReportAmount.text = "0.00%"
                tvTotalCustomer.text = "0.00%"
                tvTotalAmount.text = Utility.addRupeeSign("0")
                isLastPage = true
                topReportItemAdapter.removeLoadingFooter()
                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }, isLoader)
    }

    /**
     * Sets groupBy and voucher_type from the picked entry, relabels the two summary captions and
     * reloads. Even indexes select "Sales" and odd indexes select "Purchase".
     */
    private fun chooseGroupBy() {
        val status = resources.getStringArray(R.array.group_by_top_report_array)
        val builder = AlertDialog.Builder(this@TopReportActivity)
        builder.setItems(status) { _, i ->
            groupBy = status[i]
            tvGroupByValue.text = status[i]
            // Indexes 0 and 1 use the customer and supplier captions. Indexes 2 to 5 all use the
            // items caption and differ only in Sales or Purchase.
            when (i) {
                (0) -> {
                    tvTotalSales.setText(resources?.getString(R.string.str_report_totalsales))
                    tvTotalCustomers.setText(resources?.getString(R.string.str_report_totalcustomer))
                    voucher_type = "Sales"
                }

                (1) -> {
                    tvTotalSales.setText(resources?.getString(R.string.str_report_total_purchase))
                    tvTotalCustomers.setText(resources?.getString(R.string.str_report_total_suppliers))
                    voucher_type = "Purchase"
                }

                (2) -> {
                    tvTotalSales.setText(resources?.getString(R.string.str_report_totalsales))
                    tvTotalCustomers.setText(resources?.getString(R.string.str_inactive_totalitems))
                    voucher_type = "Sales"
                }

                (3) -> {
                    tvTotalSales.setText(resources?.getString(R.string.str_report_total_purchase))
                    tvTotalCustomers.setText(resources?.getString(R.string.str_inactive_totalitems))
                    voucher_type = "Purchase"
                }

                (4) -> {
                    tvTotalSales.setText(resources?.getString(R.string.str_report_totalsales))
                    tvTotalCustomers.setText(resources?.getString(R.string.str_inactive_totalitems))
                    voucher_type = "Sales"
                }

                (5) -> {
                    tvTotalSales.setText(resources?.getString(R.string.str_report_total_purchase))
                    tvTotalCustomers.setText(resources?.getString(R.string.str_inactive_totalitems))
                    voucher_type = "Purchase"
                }
            }
            callTopReportItems()
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_group_by)
        builder.setCustomTitle(dialogView)
        builder.create().show()
    }

    /**
     * Turns a preset period into startDate, endDate and a label, then reloads. Index 8 opens the
     * custom range picker instead.
     */
    private fun chooseFilter() {
        val time = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this@TopReportActivity)
        builder.setItems(time) { dialog, i ->
            var startDateLabel = ""
            var endDateLabel = ""
            // Every preset starts from a fresh Calendar at the current instant, so earlier presets
            // do not carry over.
            currentCalendar = Calendar.getInstance()
            /*************************************************
             * Get Today
             */
            when (i) {
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                /*************************************************
                 * Get Yesterday
                 */
                1 -> {
                    // Calendar is lenient, so day 0 rolls back a month. On 1 March this yields the
                    // last day of February.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                /*************************************************
                 * Get Current Week
                 */
                2 -> {
                    // DAY_OF_WEEK 1 is Calendar.SUNDAY. The week is taken to start on Sunday, so
                    // the range runs Sunday to Saturday of the current week whatever the locale.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar.set(Calendar.DAY_OF_WEEK, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                /*************************************************
                 * Get Current Month
                 */
                3 -> {
                    // getActualMaximum gives the real month length, e.g. 29 for February in a leap
                    // year.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // Month -1 rolls back a year when needed. In January this gives December of
                    // the previous year, and the day is then moved to 1 and to the month end.
                    currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1)

                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                /*************************************************
                 * Get Current Quarter
                 */
                5 -> {
                    // MONTH is zero-based, so August (7) gives 7 / 3 + 1 = 3, and the range runs 1
                    // July to 30 September.
                    val currentQuarter = currentCalendar.get(Calendar.MONTH) / 3 + 1
                    if (currentQuarter == 1) {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, 0)

                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(Calendar.MONTH, 2)
                        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    } else if (currentQuarter == 2) {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, 3)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(Calendar.MONTH, 5)
                        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    } else if (currentQuarter == 3) {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, 6)

                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(Calendar.MONTH, 8)
                        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    } else if (currentQuarter == 4) {
                        currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                        currentCalendar.set(Calendar.MONTH, 9)

                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        startDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)

                        currentCalendar.set(Calendar.MONTH, 11)
                        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                        endDateLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    }
                }
                /*************************************************
                 * Get Current Financial Year
                 */
                6 -> {
                    // The financial-year bounds come from FinancialYearHelper for the current
                    // date, once in each format.
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startDateLabel = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endDateLabel = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                /*************************************************
                 * Get Previous Financial Year
                 */
                7 -> {
                    // Going back one year before calling the same helpers gives the previous
                    // financial year's bounds.
                    currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)

                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startDateLabel = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endDateLabel = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                8 -> {
                    // Returns early because the picker callback, onRangeSelectedClick, sets the
                    // label and reloads itself.
                    openStartDatePicker()
                    return@setItems
                }
            }

            // The label is upper-cased, e.g. "01 jul 24" becomes "01 JUL 24".
            startDateLabel = startDateLabel.toUpperCase()
            endDateLabel = endDateLabel.toUpperCase()
            updateFinancialYear("$startDateLabel To $endDateLabel")
            callTopReportItems()
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(dialogView)
        builder.create().show()
    }

    /**
     * Sets the size shown as the title, the row count per request and whether paging is on, then
     * reloads.
     */
    fun chooseTopFilters() {
        val status = resources.getStringArray(R.array.group_top_filters)
        val builder = AlertDialog.Builder(this@TopReportActivity)
        builder.setItems(status) { _, i ->
            topfilter = status[i]
            tvTitle?.text = topfilter
            when (i) {
                (0) -> {
                    // Indexes 0 to 4 ask for exactly 5, 10, 30, 50 or 100 rows in one request,
                    // with paging off.
                    endLimit = 5
                    report_lenght = "5"
                    ispagging = false
                }

                (1) -> {
                    endLimit = 10
                    report_lenght = "10"
                    ispagging = false
                }

                (2) -> {
                    endLimit = 30
                    report_lenght = "30"
                    ispagging = false
                }

                (3) -> {
                    endLimit = 50
                    report_lenght = "50"
                    ispagging = false
                }

                (4) -> {
                    endLimit = 100
                    report_lenght = "100"
                    ispagging = false
                }

                (5) -> {
                    // "All" pages in steps of 20 and sends reportLength "All" for the PDF.
                    endLimit = 20
                    ispagging = true
                    report_lenght = "All"
                }
            }
            callTopReportItems()
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_group_by)
        builder.setCustomTitle(dialogView)
        builder.create().show()
    }

    /**
     * Opens the range picker on the current range. The !! needs startDate and endDate to parse as
     * yyyy-MM-dd; both are always written with that pattern in this class.
     */
    private fun openStartDatePicker() {
        val startDateCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)!!
        val endDateCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)!!
        RangeSpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH))
                .endDate(endDateCalendar.get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH))
                .build()
                .show()
    }

    /**
     * An empty box clears the filter and reloads. One or two characters change nothing, and longer
     * text becomes the search term. The !! throws if the view passes null.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        if (newText!!.isEmpty()) {
            searchTerm = ""
            callTopReportItemsForSearch()
            return false
        }
        if (newText.length > 2) {
            // Search reloads through callTopReportItemsForSearch, which passes isLoader false to
            // callPostApi.
            searchTerm = newText
            callTopReportItemsForSearch()
        }
        return true
    }

    /**
     * Submitting adds nothing; search runs as the text changes.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * An open search box is closed first; only a second back press leaves the screen.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen()) {
            searchingView.closeSearch()
        } else {
            Utility.killActivity(this)
        }
    }

    /**
     * Builds the PDF request from the same filters as the report, plus isPaid, currencySymbol and
     * reportLength. When checkPermissions returns false nothing is sent here;
     * onRequestPermissionsResult calls this method again once PermissionHelper reports approval.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val params = JsonObject()
            val vouchertypeArray = JsonArray()
            vouchertypeArray.add(voucher_type)
            params.add("vouchersType", vouchertypeArray)
            // isPaid is sent as "1" or "0".
            params.addProperty("isPaid", if (LoginHelper.getInstance().getUserData().isPaid) "1" else "0")
            params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
            params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
            params.addProperty("currencySymbol", LoginHelper.getInstance().getUserData().currencyName)
            params.addProperty("reportLength", report_lenght)
            params.addProperty("startDate", startDate)
            params.addProperty("endDate", endDate)
            params.addProperty("reportBy", groupBy)
            params.addProperty("searchTerm", searchTerm)

            ApiCallingHelper().callPostApi(this@TopReportActivity, WebLinks.getUrl("PDFs/getPDFForTopReports"), params, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Below API level 19 (KitKat) only a dialog is shown; the HTML response is
                        // not converted.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                            ToastHelper.displayDialog(this@TopReportActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {

                            val jsonRoot = JSONObject(response)
                            val data = jsonRoot.getJSONObject("data")
                            // The loading indicator is shown before conversion. Both conversion
                            // callbacks and the catch dismiss it.
                            LoadingHelper.getInstance().show(this@TopReportActivity)

                            // The file path is built from the fileName the server returns, and
                            // showPdfOptionDialog receives the same path.
                            val filePath = FileHelper.getPdfFilePath(JsonHelper.getString(data, "fileName"))
                            val htmlToPdf = Html2Pdf.Companion.Builder()
                                    .context(this@TopReportActivity).html(JsonHelper.getString(data, "htmlString"))
                                    .file(File(filePath)).build()
                            htmlToPdf.convertToPdf(object : Html2Pdf.OnCompleteConversion {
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
                    } catch (error: Exception) {
                        LogHelper.e(error.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }

                // Server or network errors are shown as a toast; no PDF is made.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }

    /**
     * Offers the saved PDF: index 0 opens it in ShowPdfActivity, 1 shares it, 2 prints it and 3
     * closes the dialog.
     */
    internal fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this@TopReportActivity)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val items = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this@TopReportActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Top Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@TopReportActivity, intent)
                }
                1 -> {
                    // The file is shared through FileProvider with read permission granted, not as
                    // a raw file path.
                    val share = Intent(Intent.ACTION_SEND)
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this@TopReportActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(filePath)))
                    share.type = "application/pdf"
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(share)
                }
                2 -> {
                    // Takes the part after the last slash, e.g. "/x/y/top.pdf" gives "top.pdf".
                    // With no slash, -1 + 1 = 0 keeps the whole path.
                    val lastIndexSlash = filePath.lastIndexOf("/") + 1
                    val pdfName: String
                    pdfName = filePath.substring(lastIndexSlash)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@TopReportActivity, filePath)
                        // The print job is named with the file name.
                        printManager.print(pdfName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Uses the dialog passed to the click lambda.
                3 -> dialog?.dismiss()
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Forwards the result to PermissionHelper; on approval the share is retried.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this@TopReportActivity).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Hides the keyboard only when a view has focus. It then sets the window's soft input mode to
     * always hidden, which stays in effect afterwards.
     */
    fun hideKeyboard(activity: AppCompatActivity) {
        val view = activity.currentFocus
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Stores the label in period and shows it in tvDate; callers pass either the financial-year
     * text or an upper-cased "start To end" range.
     */
    @SuppressLint("SetTextI18n")
    private fun updateFinancialYear(text: String) {
        period = text
        tvDate.text = text
    }
}
