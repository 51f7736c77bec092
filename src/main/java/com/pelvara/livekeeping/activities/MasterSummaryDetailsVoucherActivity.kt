/*
 * Shows the vouchers of one item and voucher type over a date range as a paged list, starting from
 * the item name, voucher type and yyyy-MM-dd dates passed in the launching Intent. Every change of
 * range writes startDate and endDate and then calls showVoucher, whether it comes from the year
 * arrows, the filter dialog, the custom range picker or a swipe refresh. showVoucher clears the
 * shared list and paging state before callVoucher posts the first request. Scrolling near the end
 * moves startLimit forward by endLimit and calls callVoucher again after a delay, which appends
 * rows to the same list the adapter displays. A generation counter lets each response check that
 * no reset has happened since its request was sent, so late answers for an old range are dropped.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ItemDetailVoucherAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ItemDetailsVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Acts as the row click listener for its own adapter, so a tap on a loaded voucher comes back to
 * onItemClick with that row's position.
 */
class MasterSummaryDetailsVoucherActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * The same list instance is handed to the adapter, so rows are added and cleared here and the
     * adapter only needs notifyDataSetChanged to show them; rows keep response order, page after
     * page.
     */
    private var itemDetailsVoucherModels: ArrayList<ItemDetailsVoucherModel> = ArrayList<ItemDetailsVoucherModel>()
    private lateinit var itemDetailVoucherAdapter : ItemDetailVoucherAdapter
    /**
     * The year the arrows step from. It starts as a copy of the application-wide calendar's time,
     * and only increaseYear and decreaseYear change it; the filter dialog and range picker use
     * fresh calendars instead.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()

    private var itemName: String = ""
    private var voucherType: String = ""
    /**
     * The range sent with each request, always in yyyy-MM-dd form; it is seeded from the Intent
     * and replaced by every filter, arrow or picker choice.
     */
    private var startDate: String = ""
    private var endDate: String = ""

    /**
     * Passed as the last argument of every callPostApi call. It is true for the first load and set
     * to false by the first scroll-triggered load, and showVoucher does not change it back.
     */
    var isLoader: Boolean = true
    /**
     * The scroll listener reads isLoading and isLastPage to decide whether to ask for more;
     * loadMoreItems raises isLoading and a successful response lowers it.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Holds the totalCounts value from the first page's response. callVoucher compares it with the
     * number of loaded rows, so it acts as a row total.
     */
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START
    /**
     * Offset of the next request: 0 after showVoucher, then 15, 30 and so on as each scroll load
     * adds endLimit.
     */
    var startLimit: Int = 0
    /**
     * Sent unchanged as endLimit with every request, and also used as the step for startLimit.
     */
    val endLimit: Int = 15
    /**
     * Runs the delayed page loads on the thread the activity was created on; showVoucher clears it
     * so a queued load for an old range never fires.
     */
    private val loadMoreHandler = Handler()
    /**
     * Bumped on each reset; callVoucher captures it so that responses from an earlier range can
     * recognise they are stale.
     */
    private var queryGeneration = 0

    companion object {
        private val PAGE_START = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_summary_details_voucher)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Copies only the time value into this activity's own Calendar, so stepping years later
        // does not move the application-wide calendar.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time

        itemName = intent.getStringExtra("itemName")!!
        voucherType = intent.getStringExtra("vouchersType")!!
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!

        val tvTitle: AutoResizeTextView = findViewById(R.id.tvTitle)
        tvTitle.text = itemName

        val tvName: TextView = findViewById(R.id.tvName)
        tvName.text = voucherType

        // The first label is built from the Intent dates, re-formatted from yyyy-MM-dd to dd MMM
        // yy and upper-cased. The year arrows later show FinancialYearHelper's own label instead.
        updateFinancialYear(DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", startDate).uppercase(Locale.getDefault()) + " To " + DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", endDate).uppercase(Locale.getDefault()))

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        val llRight: LinearLayout = findViewById(R.id.llRight)
        // INVISIBLE rather than GONE keeps the right-hand slot's space in the toolbar layout.
        llRight.visibility = View.INVISIBLE

        findViewById<TextView>(R.id.tvDate).setOnClickListener {
            chooseFilter()
        }

        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener {
            decreaseYear()
        }

        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener {
            increaseYear()
        }

        itemDetailVoucherAdapter = ItemDetailVoucherAdapter(this, itemDetailsVoucherModels, this, "")
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = itemDetailVoucherAdapter
        // The scroll listener reads TOTAL_PAGES, isLastPage and isLoading through the overrides
        // below to decide when loadMoreItems may run.
        findViewById<RecyclerView>(R.id.recyclerView)!!.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                // currentPage is reset to PAGE_START and then incremented, so every
                // scroll-triggered request runs with currentPage 2. That keeps callVoucher from
                // overwriting TOTAL_PAGES, which it reads only when currentPage is PAGE_START.
                currentPage = PAGE_START
                // Moves the offset past the rows already requested, e.g. 0 to 15 on the first
                // scroll load and 15 to 30 on the next.
                startLimit += endLimit

                // Set before the delay so the listener does not schedule more loads while this one
                // waits or is in flight.
                this@MasterSummaryDetailsVoucherActivity.isLoading = true
                isLoader = false
                this@MasterSummaryDetailsVoucherActivity.isLastPage = false
                currentPage += 1

                // Load the next page after a 1 sec delay
                loadMoreHandler.postDelayed({ callVoucher() },1000)
            }

            override fun getTotalPageCount(): Int = TOTAL_PAGES

            override fun isLastPage(): Boolean = this@MasterSummaryDetailsVoucherActivity.isLastPage

            override fun isLoading(): Boolean = this@MasterSummaryDetailsVoucherActivity.isLoading
        })

        // Refresh Handler =============================================================================

        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            // Refreshing reloads the current range from offset 0; the spinner is cleared at once
            // instead of waiting for the response.
            showVoucher()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }

        showVoucher()
    }

    /**
     * Shows the given range text underlined in tvDate, which is also the tap target for the filter
     * dialog; every range change updates the label through here.
     */
    private fun updateFinancialYear(financialYear : String) {
        val tvDate: TextView = findViewById(R.id.tvDate)
        tvDate.text = Html.fromHtml("<u>$financialYear</u>")
    }

    /**
     * Moves currentCalendar one year forward, derives that financial year's start and end dates
     * from it, then reloads. Only the arrows change currentCalendar, so a tap after a filter or
     * custom range steps from the last arrow year, not from the range on screen.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        showVoucher()
    }

    /**
     * Mirror of increaseYear, one year back. Both share the same calendar, so left then right
     * returns to the starting year.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        showVoucher()
    }

    /**
     * The position indexes the shared list directly, so the detail screen receives the tapped
     * row's guid and voucher number along with this screen's voucher type.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(this, MasterItemDetailsVoucherDetailsActivity::class.java)
        intent.putExtra("guid", itemDetailsVoucherModels.get(position).guid)
        intent.putExtra("voucherNumber", itemDetailsVoucherModels.get(position).voucherNumber)
        intent.putExtra("vouchersType", voucherType)
        Utility.callActivity(this, intent)
    }

    // Date Filter ======================================================================================================

    private fun chooseFilter() {
        // Whichever branch runs fills both labels, and they are joined as "start To end" after the
        // when. The dd MMM yy strings are only for display; the yyyy-MM-dd ones go to the API.
        var filterTitle = ""
        var filterDate = ""
        // By index, the branches below compute: 0 today only, 1 yesterday only, 2 this
        // Sunday-to-Saturday week, 3 this month, 4 last month, 5 this calendar quarter, 6 and 7
        // financial years, and 8 a custom range.
        val filterOptions = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(filterOptions) { dialog, index ->
            val calendar = Calendar.getInstance()
            // Every branch works on a fresh calendar at today's date, so each choice is relative
            // to now and not to the range on screen.
            when (index) {
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                1 -> {
                    // The calendar is lenient, so on the 1st of a month the day becomes 0 and
                    // resolves to the last day of the previous month.
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                2 -> {
                    // Sunday and Saturday are resolved inside today's week, set to start on
                    // Sunday whatever the locale.
                    calendar.firstDayOfWeek = Calendar.SUNDAY
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                3 -> {
                    // The start is the 1st; the end uses getActualMaximum for the month, e.g. 29
                    // for February in a leap year.
                    calendar.set(Calendar.DATE, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                4 -> {
                    // In January the month becomes -1, which the lenient calendar resolves to
                    // December of the previous year. DATE is set to 1 before any field is read, so
                    // a day such as the 31st is never applied to the shorter previous month.
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1)
                    calendar.set(Calendar.DATE, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                5 -> {
                    // Maps the zero-based month to a quarter. For example, August is 7, and 7 / 3
                    // + 1 = 3, which gives 1 July to 30 September.
                    val currentQuarter: Int = calendar.get(Calendar.MONTH) / 3 + 1
                    when (currentQuarter) {
                        1 -> {
                            // The start is the 1st of the quarter's first month. The end is the
                            // last day of its third month, read with getActualMaximum after MONTH
                            // moves there: 31 for March, 30 for June and September, 31 for
                            // December.
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 0)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 2)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        2 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 3)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 5)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        3 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 6)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 8)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        4 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 9)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterTitle = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 11)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            filterDate = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                    }
                }
                // FinancialYearHelper gives the bounds of the financial year containing today; the
                // next branch steps one calendar year back first.
                6 -> {
                    // This Financial Year
                    startDate = FinancialYearHelper.displayFinancialStartDate(calendar, "yyyy-MM-dd")
                    filterTitle = FinancialYearHelper.displayFinancialStartDate(calendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(calendar, "yyyy-MM-dd")
                    filterDate = FinancialYearHelper.displayFinancialEndDate(calendar, "dd MMM yy")
                }
                7 -> {
                    // Last Financial Year
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(calendar, "yyyy-MM-dd")
                    filterTitle = FinancialYearHelper.displayFinancialStartDate(calendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(calendar, "yyyy-MM-dd")
                    filterDate = FinancialYearHelper.displayFinancialEndDate(calendar, "dd MMM yy")
                }
                8 -> {
                    // Returns before the label update and reload; the picker's listener does both
                    // once a range is chosen.
                    openStartDatePicker()
                    return@setItems
                }
            }
            updateFinancialYear(filterTitle.uppercase(Locale.getDefault()) + " To " + filterDate.uppercase(Locale.getDefault()))
            showVoucher()
        }
        val inflater = layoutInflater
        // The custom title view is inflated with no parent, and its tvTitle is set to the
        // select-time string.
        val dialogLayout = inflater.inflate(R.layout.dialog_title, null)
        val title = dialogLayout.findViewById<TextView>(R.id.tvTitle)
        title.setText(R.string.str_select_time)
        builder.setCustomTitle(dialogLayout)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun openStartDatePicker() {
        // Pre-selects the picker with the range now in effect, parsed back from the yyyy-MM-dd
        // strings; MONTH is passed in Calendar's zero-based form.
        val startCalendar: Calendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalendar: Calendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        val datePickerDialog = RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(startCalendar[Calendar.YEAR], startCalendar[Calendar.MONTH], startCalendar[Calendar.DATE])
            .endDate(endCalendar[Calendar.YEAR], endCalendar[Calendar.MONTH], endCalendar[Calendar.DATE])
            .build()
        datePickerDialog.show()
    }

    /**
     * The picked months are written straight into Calendar.MONTH, so they are taken as zero-based,
     * matching how the picker was seeded.
     */
    private val onRangeDateSelectedListener: OnRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            // Both calendars start from now, and only year, month and day are replaced, so the
            // time of day is the current time.
            val startCalendar = Calendar.getInstance()
            startCalendar[Calendar.YEAR] = sYear
            startCalendar[Calendar.MONTH] = sMonth
            startCalendar[Calendar.DATE] = sDay
            val endCalendar = Calendar.getInstance()
            endCalendar[Calendar.YEAR] = eYear
            endCalendar[Calendar.MONTH] = eMonth
            endCalendar[Calendar.DATE] = eDay
            val startDateText: String
            val endDateText: String

            // When DateHelper.compareDate(start, end) returns false, the two picks are stored the
            // other way round. The picked end becomes startDate, the picked start becomes endDate,
            // and the labels follow.
            if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                startDateText = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                endDateText = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                endDateText = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                startDateText = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            }
            updateFinancialYear(startDateText.uppercase(Locale.getDefault()) + " To " + endDateText.uppercase(Locale.getDefault()))
            showVoucher()
        }
    }

    /**
     * Resets all paging state for a new range or a refresh. Pending delayed loads are cancelled
     * and the generation is bumped before the list is cleared, so neither a queued nor an
     * in-flight request from the old range can append rows afterwards. Then the first page is
     * requested from offset 0.
     */
    private fun showVoucher() {
        loadMoreHandler.removeCallbacksAndMessages(null)
        // For example, a page-2 response sent under generation 3 arrives after an arrow tap has
        // raised it to 4, and it is ignored.
        queryGeneration++
        itemDetailsVoucherModels.clear()
        // The adapter is told at once, so the old rows disappear while the first page loads.
        itemDetailVoucherAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        callVoucher()
    }

    // Api ===============================================================================

    public fun callVoucher() {
        // Request body: the logged-in company, the voucher type wrapped in a one-element array,
        // the item, the yyyy-MM-dd range, and both limits sent as strings; searchTerm is always
        // empty.
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)

        val vouchersType = JsonArray()
        vouchersType.add(voucherType)
        jsonObject.add("vouchersType", vouchersType)

        jsonObject.addProperty("itemName", itemName)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", "$startLimit")
        jsonObject.addProperty("endLimit", "$endLimit")
        jsonObject.addProperty("searchTerm", "")
        // Captured now and checked in both callbacks against the current queryGeneration.
        val generation = queryGeneration

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Items/getItemwiseVouchers"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (generation != queryGeneration) return
                    // Cleared first so the scroll listener may schedule the next page once this
                    // one is shown.
                    isLoading = false

                    // Reads data.itemDetails as an array of objects with guid, voucherNumber,
                    // sold, amount and qty, and reads data.totalCounts on the first page.
                    val responseObject = JSONObject(response)
                    val dataObject = responseObject.getJSONObject("data")
                    val voucherArray = dataObject.getJSONArray("itemDetails")

                    // The footer is removed before rows are appended so it never sits between
                    // pages; it is added again below only if more rows remain.
                    itemDetailVoucherAdapter.removeLoadingFooter()
                    for (j in 0 until voucherArray.length()) {
                        val voucherModel = voucherArray.get(j) as JSONObject
                        itemDetailsVoucherModels.add(ItemDetailsVoucherModel("0", voucherModel.getString("guid"), voucherModel.getString("voucherNumber"), voucherModel.getString("sold"), voucherModel.getString("amount"), voucherModel.getString("qty")))
                    }

                    // Only the first page sets the total; scroll loads run with currentPage 2 and
                    // keep it.
                    if (currentPage == PAGE_START) TOTAL_PAGES = dataObject.getInt("totalCounts")

                    // With 40 total rows, a loading footer is added after 15 and after 30 loaded
                    // rows. At 40 rows the total is no longer greater, so isLastPage stops further
                    // loads.
                    if (TOTAL_PAGES > itemDetailsVoucherModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            itemDetailVoucherAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            itemDetailVoucherAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        itemDetailVoucherAdapter.removeLoadingFooter()
                    }

                    itemDetailVoucherAdapter.notifyDataSetChanged()

                    // Empty state: the no-data text replaces the list when nothing has loaded, and
                    // the list returns once a later range yields rows.
                    if (itemDetailsVoucherModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
            }

            // Stale failures are ignored the same way as stale successes.
            override fun onFailure(errorMessage: String) {
                if (generation != queryGeneration) return
                // Blocks further paging until showVoucher resets it, and hides the list only when
                // no rows have loaded.
                isLastPage = true
                itemDetailVoucherAdapter.removeLoadingFooter()
                if (itemDetailsVoucherModels.size == 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }
            }, isLoader)
    }

    /**
     * Both the toolbar's back area and system back go through Utility.killActivity instead of the
     * default handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
