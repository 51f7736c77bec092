/*
 * Shows a paged list of vouchers for one ledger over a date range, and lets the user change the
 * range, search, and open a voucher's detail screen. The ledger name comes from the intent and is
 * shown as the title. The range starts from yyyy-MM-dd start and end dates in the intent and can
 * be changed through a preset dialog, a range picker or the year arrows. Every change resets
 * paging through callSales or callSalesForSearch, which post the same request. Each request
 * captures requestGeneration, and a response or delayed scroll load is dropped once a newer reset
 * has bumped that counter, so older results never mix into a fresh list.
 */
package com.pelvara.livekeeping.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ExpenseDetailAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ExpenseDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonObject

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_expense_detail_voucher.*

import org.json.JSONArray
import org.json.JSONObject

class ExpenseDetailVoucherActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {


    /**
     * Rows shown by the list; it is handed to the adapter at creation, and the activity changes it
     * in place and then calls notifyDataSetChanged.
     */
    private var expenseDetailModels: ArrayList<ExpenseDetailModel> =
        ArrayList()
    /**
     * Built in onCreate before the first callSales, which clears it and calls notifyDataSetChanged
     * on it.
     */
    private lateinit var expenseDetailAdapter: ExpenseDetailAdapter
    /**
     * Is 1 after any reset and 2 during scroll loads; the first-page check in onSuccess relies on
     * this.
     */
    private var currentPage: Int = PAGE_START
    /**
     * Read by the scroll listener to stop further loads; set by onSuccess and onFailure and
     * cleared on each reset.
     */
    private var isLastPage = false
    /**
     * Holds the server's totalCounts from the first page, which onSuccess compares with the number
     * of rows loaded.
     */
    var TOTAL_PAGES = 0
    /**
     * Set while a scroll load is pending so the listener does not start a second one; cleared by a
     * reset or a successful response.
     */
    private var isLoading = false
    /**
     * Row offset sent as startLimit; it is 0 after a reset and grows by endLimit on each scroll
     * load.
     */
    private var startLimit: Int = 0
    /**
     * Fixed page size sent as endLimit with every request.
     */
    private val endLimit: Int = 15
    /**
     * Bumped by each reset; a callback runs only if the value it captured still matches.
     */
    private var requestGeneration = 0
    /**
     * Only the year arrows move this; the preset dialog and the range picker leave it as it was.
     */
    private var currentCalendar: Calendar =
        Calendar.getInstance()
    /**
     * Start and end of the period in yyyy-MM-dd, sent as is in every request.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Empty unless the search box holds at least three characters.
     */
    private var searchTerm: String = ""
    /**
     * Passed as the last argument of every callPostApi call; scroll loads and searches of three or
     * more characters set it false, and clearing the search sets it true again.
     */
    private var isLoader = true

    companion object {

        private const val PAGE_START = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense_detail_voucher)
        setSupportActionBar(toolbar)

        val mainApplication = ApplicationLoader.getInstance()
        currentCalendar = mainApplication.getCurrentCalendar()
        // Both extras are required: the !! throws a NullPointerException if either one is missing.
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!


        // Replaces the calendar read just above with the start date parsed from the extra, so the
        // year arrows step from the opening period's year.
        currentCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)

        // This title text is also sent as ledgerName in every request, so the list depends on what
        // is set here.
        tvTitle.text = intent.getStringExtra("name")

        // Reformats the extras for the label, e.g. 2024-04-01 becomes "01 APR 24" in an English
        // locale once toUpperCase is applied.
        val strChanging: String =
            DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", startDate).toUpperCase()
        val endChanging: String =
            DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", endDate).toUpperCase()

        updateFinancialYear("$strChanging To $endChanging")

        llLeft.setOnClickListener {
            onBackPressed()
        }

        // The right toolbar button becomes a search button that opens the search view.
        ivRight.setImageResource(R.drawable.ic_action_search)
        llRight.setOnClickListener {
            searchingView.showSearch(true)
        }

        tvDate.setOnClickListener {
            chooseFilter()
        }

        ivArrowLeft.setOnClickListener {
            decreaseYear()
        }

        ivArrowRight.setOnClickListener {
            increaseYear()
        }

        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)


        // The activity is passed both as context and as the row click listener, which routes taps
        // to onItemClick.
        expenseDetailAdapter =
            ExpenseDetailAdapter(this, expenseDetailModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))

        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = expenseDetailAdapter


        // The listener reads the paging flags through the overrides below and calls loadMoreItems
        // while the flags allow another load.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(mLayoutManager) {

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }


            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // Resetting to PAGE_START and then adding one means every scroll load runs with
            // currentPage 2, so onSuccess reads totalCounts only for the first page.
            override fun loadMoreItems() {
                currentPage = PAGE_START

                // Moves the offset forward one page: 0, then 15, then 30 for the third page.
                startLimit += endLimit
                isLoading = true
                isLoader = false

                isLastPage = false
                currentPage += 1
                // The load runs after one second, and only if no reset has bumped the generation
                // in the meantime; otherwise it would fetch an offset that belongs to a cleared
                // list.
                val generation = requestGeneration
                Handler().postDelayed(object : Runnable {
                    override fun run() {

                        if (generation == requestGeneration) sendRequestFetchSales()

                    }
                }, 1000)

            }
        })

        // The refresh spinner is cleared as soon as callSales returns, without waiting for its
        // response.
        swipeToRefresh.setOnRefreshListener {
            callSales()
            swipeToRefresh.isRefreshing = false
        }

        // Loads the first page for the period from the intent; the total starts at zero, and each
        // successful response writes the grand total into the same view.
        callSales()
        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

    }


    /**
     * Moves to the next financial year and reloads the vouchers
     */
    private fun increaseYear() {
        // Only the year field changes, so the month and day already held carry over into the
        // financial-year helper lookups.
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Moves to the previous financial year and reloads the vouchers
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callSales()
    }

    /**
     * Shows the selected period, underlined, in the date label at the top
     *
     * @param str period text to show
     */
    private fun updateFinancialYear(str: String) {
        // Html.fromHtml parses the string as markup, so the label gets a styled Spanned rather
        // than plain text.
        tvDate.text = Html.fromHtml("<u>$str</u>")
    }


    /**
     * Shows the preset period list; picking an item sets startDate and endDate in yyyy-MM-dd and
     * builds the dd MMM yy label text, then updates the label and reloads.
     */
    private fun chooseFilter() {
        var strChanging = ""
        var endChanging = ""
        // The order of this string array has to match the item indices handled in the when below.
        val items: Array<String> =
            this@ExpenseDetailVoucherActivity.resources.getStringArray(R.array.filter_array)
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this@ExpenseDetailVoucherActivity)
        builder.setItems(
            items,
            DialogInterface.OnClickListener { dialog, item ->
                val calendar: Calendar = Calendar.getInstance()
                // Each branch works on a fresh calendar holding the current time, so presets are
                // always relative to today.
                when (item) {
                    // Today
                    0 -> {
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    }
                    // Yesterday
                    1 -> {
                        // Setting DATE below 1 rolls back through the lenient calendar, e.g. on 1
                        // March it gives the last day of February.
                        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    }

                    // This Week - Sunday to Saturday
                    2 -> {
                        // DAY_OF_WEEK is resolved within the calendar's current week, taken as
                        // starting on Sunday whatever the locale.
                        calendar.firstDayOfWeek = Calendar.SUNDAY
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    }
                    // This Month
                    3 -> {
                        // Day 1 first, then getActualMaximum gives the month's last day, e.g. 30
                        // for April or 29 for a leap-year February.
                        calendar.set(Calendar.DATE, 1)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    }
                    // Last Month
                    4 -> {
                        // MONTH minus one on January gives -1, which the lenient calendar turns
                        // into December of the previous year.
                        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1)
                        calendar.set(Calendar.DATE, 1)
                        startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
                        endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                        endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    }
                    // This Quarter
                    5 -> when (calendar.get(Calendar.MONTH) / 3 + 1) {
                        // The quarter comes from MONTH / 3 + 1, e.g. May is MONTH 4, 4 / 3 + 1 =
                        // 2, giving 1 Apr to 30 Jun. DATE is set to 1 before MONTH in every branch
                        // so a day such as 31 cannot roll into the next month.
                        1 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 0)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 2)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        2 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 3)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 5)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        3 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 6)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 8)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        4 -> {
                            calendar.set(Calendar.DATE, 1)
                            calendar.set(Calendar.MONTH, 9)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            strChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, 11)
                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endChanging = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                    }
                    // This Year
                    6 -> {
                        // The financial year containing today, using the helper's start and end
                        // dates for this calendar.
                        startDate =
                            FinancialYearHelper.displayFinancialStartDate(calendar, "yyyy-MM-dd")
                        strChanging =
                            FinancialYearHelper.displayFinancialStartDate(calendar, "dd MMM yy")
                        endDate =
                            FinancialYearHelper.displayFinancialEndDate(calendar, "yyyy-MM-dd")
                        endChanging =
                            FinancialYearHelper.displayFinancialEndDate(calendar, "dd MMM yy")
                    }
                    // Last Year
                    7 -> {
                        // Going back one year before the helper calls gives the previous financial
                        // year.
                        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1)
                        startDate =
                            FinancialYearHelper.displayFinancialStartDate(calendar, "yyyy-MM-dd")
                        strChanging =
                            FinancialYearHelper.displayFinancialStartDate(calendar, "dd MMM yy")
                        endDate =
                            FinancialYearHelper.displayFinancialEndDate(calendar, "yyyy-MM-dd")
                        endChanging =
                            FinancialYearHelper.displayFinancialEndDate(calendar, "dd MMM yy")
                    }
                    // Date Picker
                    8 -> {
                        // The picker sets the dates and reloads from its own callback, so this
                        // branch returns before the label update and callSales below.
                        openStartDatePicker()

                        return@OnClickListener
                    }
                }

                // Shared by all preset branches, e.g. "01 APR 24 To 30 JUN 24".
                updateFinancialYear(
                    "${strChanging.toUpperCase()} To ${endChanging.toUpperCase()}"
                )
                callSales()
            })
        // The dialog title is a custom inflated view whose text is set from the string resource.
        val inflater: LayoutInflater = this@ExpenseDetailVoucherActivity.layoutInflater
        val convertView: View =
            inflater.inflate(R.layout.dialog_title, null)
        (convertView.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_select_time)
        builder.setCustomTitle(convertView)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }


    private fun openStartDatePicker() {
        // The picker opens preset to the period currently in effect; Calendar MONTH is zero-based,
        // and the callback feeds its months back into Calendar.MONTH unchanged.
        val startDateCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endDateCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startDateCalendar[Calendar.YEAR],
                startDateCalendar[Calendar.MONTH],
                startDateCalendar[Calendar.DATE]
            )
            .endDate(
                endDateCalendar[Calendar.YEAR],
                endDateCalendar[Calendar.MONTH],
                endDateCalendar[Calendar.DATE]
            )
            .build()
            .show()
    }


    /**
     * Receives the picked range, stores it as the new period and reloads the list.
     */
    private val onRangeDateSelectedListener: OnRangeDateSelectedListener = object :
        OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            startDay: Int,
            startMonth: Int,
            startYear: Int,
            endDay: Int,
            endMonth: Int,
            endYear: Int
        ) {
            LogHelper.e("$startYear $startMonth $startDay $endYear $endMonth $endDay")

            // These locals shadow the startDate and endDate fields, so the writes below name the
            // activity to reach the fields; each calendar keeps the current time of day.
            val startDate = Calendar.getInstance()
            startDate[Calendar.YEAR] = startYear
            startDate[Calendar.MONTH] = startMonth
            startDate[Calendar.DATE] = startDay

            val endDate = Calendar.getInstance()
            endDate[Calendar.YEAR] = endYear
            endDate[Calendar.MONTH] = endMonth
            endDate[Calendar.DATE] = endDay

            var startChangedDate = ""
            var endChangedDate = ""
            // When compareDate returns true the picked order is kept; otherwise the two ends are
            // swapped before being stored and shown.
            if (DateHelper.compareDate(startDate.time, endDate.time)) {
                this@ExpenseDetailVoucherActivity.startDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", startDate)
                startChangedDate = DateHelper.getFormattedDate("dd MMM yy", startDate)

                this@ExpenseDetailVoucherActivity.endDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", endDate)
                endChangedDate = DateHelper.getFormattedDate("dd MMM yy", endDate)
            } else {
                this@ExpenseDetailVoucherActivity.endDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", startDate)
                endChangedDate = DateHelper.getFormattedDate("dd MMM yy", startDate)

                this@ExpenseDetailVoucherActivity.startDate =
                    DateHelper.getFormattedDate("yyyy-MM-dd", endDate)
                startChangedDate = DateHelper.getFormattedDate("dd MMM yy", endDate)
            }

            // The label is built from whichever order was stored above.
            updateFinancialYear("${startChangedDate.toUpperCase()} To ${endChangedDate.toUpperCase()}")

            callSales()
        }
    }

    /**
     * Opens a detail screen chosen by the row's parentType, compared without regard to case; every
     * screen gets the row's guid, its id as voucherNumber and its parentType as vouchersType.
     */
    override fun onItemClick(position: Int) {

        when {
            // Receipt and Payment rows share the receipt and payment detail screen.
            expenseDetailModels[position].parentType.toLowerCase() == "Receipt".toLowerCase() -> {
                Utility.callActivity(
                    this@ExpenseDetailVoucherActivity,
                    Intent(
                        this@ExpenseDetailVoucherActivity,
                        ReceiptPaymentVoucherDetailsActivity::class.java
                    ).putExtra("guid", expenseDetailModels[position].guid)
                        .putExtra("voucherNumber", expenseDetailModels[position].id)
                        .putExtra("vouchersType", expenseDetailModels[position].parentType)
                )
            }
            expenseDetailModels[position].parentType.toLowerCase() == "Payment".toLowerCase() -> {
                Utility.callActivity(
                    this@ExpenseDetailVoucherActivity,
                    Intent(
                        this@ExpenseDetailVoucherActivity,
                        ReceiptPaymentVoucherDetailsActivity::class.java
                    ).putExtra("guid", expenseDetailModels[position].guid)
                        .putExtra("voucherNumber", expenseDetailModels[position].id)
                        .putExtra("vouchersType", expenseDetailModels[position].parentType)
                )
            }
            // Journal and Contra rows share the journal detail screen.
            expenseDetailModels[position].parentType.toLowerCase() == "Journal".toLowerCase() -> {
                Utility.callActivity(
                    this@ExpenseDetailVoucherActivity, Intent(
                        this@ExpenseDetailVoucherActivity,
                        JournalVoucherDetailsActivity::class.java
                    ).putExtra("guid", expenseDetailModels[position].guid)
                        .putExtra("voucherNumber", expenseDetailModels[position].id)
                        .putExtra("vouchersType", expenseDetailModels[position].parentType)
                )
            }
            expenseDetailModels[position].parentType.toLowerCase() == "Contra".toLowerCase() -> {
                Utility.callActivity(
                    this@ExpenseDetailVoucherActivity, Intent(
                        this@ExpenseDetailVoucherActivity,
                        JournalVoucherDetailsActivity::class.java
                    ).putExtra("guid", expenseDetailModels[position].guid)
                        .putExtra("voucherNumber", expenseDetailModels[position].id)
                        .putExtra("vouchersType", expenseDetailModels[position].parentType)
                )
            }
            else -> {
                // Any other parentType, including an empty one, goes to the party details screen.
                Utility.callActivity(
                    this@ExpenseDetailVoucherActivity,
                    Intent(
                        this@ExpenseDetailVoucherActivity,
                        MasterPartyDetailsVoucherDetailsActivity::class.java
                    ).putExtra("guid", expenseDetailModels[position].guid)
                        .putExtra("voucherNumber", expenseDetailModels[position].id)
                        .putExtra("vouchersType", expenseDetailModels[position].parentType)
                )
            }
        }


    }

    /**
     * Full reset before a fresh first page: bumping the generation drops any pending response or
     * delayed scroll load, and paging goes back to offset 0 and page 1.
     */
    private fun callSales() {
        requestGeneration++
        expenseDetailModels.clear()
        expenseDetailAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestFetchSales()
    }

    /**
     * Posts one page request built from the current fields; the first page after callSales and
     * every scroll load both come through here.
     */
    fun sendRequestFetchSales() {

        // Captured now so the callbacks can tell whether a reset happened while the request was in
        // flight.
        val generation = requestGeneration
        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty(
            "userId",
            LoginHelper.getInstance().userData.userId
        )
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )

        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        // Both limits go as strings, e.g. the third page sends startLimit "30" and endLimit "15".
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        // The ledger is identified by the title text set in onCreate.
        jsonObject.addProperty("ledgerName", this.tvTitle.text.toString())
        jsonObject.addProperty("searchTerm", searchTerm)


        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVouchersByPartyLedgerName"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A stale response is ignored entirely, so it can neither add rows nor change
                    // the flags.
                    if (generation != requestGeneration) return
                    isLoading = false

                    // Expects data.vouchers and data.grandTotal, plus totalCounts on the first
                    // page; org.json getters throw JSONException if a key is missing.
                    val data: JSONObject =
                        JSONObject(
                            response
                        ).getJSONObject("data")
                    val voucherArray: JSONArray =
                        data.getJSONArray("vouchers")

                    // The footer is removed before rows are added and then added back below only
                    // if more rows remain.
                    expenseDetailAdapter.removeLoadingFooter()


                    // Appends this page to the rows already loaded, keeping the order of the
                    // response.
                    for (i in 0 until voucherArray.length()) {
                        val jsonObject: JSONObject =
                            voucherArray.get(i) as JSONObject
                        expenseDetailModels.add(
                            ExpenseDetailModel(
                                jsonObject.getString("voucherNumber"),
                                jsonObject.getString("partyLedgerName"),
                                jsonObject.getString("guid"),
                                jsonObject.getString("amount"),
                                jsonObject.getString("parentType"),
                                jsonObject.getString("voucherDate")
                            )
                        )
                    }
                    // Each page response replaces the shown total with its grandTotal.
                    tvTotalAmount.text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(data.getString("grandTotal"))

                    // Only the first page sets the total, since scroll loads always run with
                    // currentPage 2.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES =
                            data.getInt("totalCounts")
                    }
                    // With totalCounts 40: after 15 and 30 rows the footer stays; at 40 rows the
                    // else branch marks the last page. currentPage is at most 2, so the inner else
                    // branch is reached only if the total is below 2.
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

                    // An empty result swaps the list for the no-data label.
                    if (expenseDetailModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE

                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }

                }

                override fun onFailure(message: String) {
                    if (generation != requestGeneration) return
                    // Marking the last page stops scroll loads until callSales resets it. Rows of
                    // earlier pages and their total stay shown.
                    isLastPage = true
                    expenseDetailAdapter.removeLoadingFooter()
                    // Only when no rows were loaded at all does the total reset to zero and the
                    // no-data label appear.
                    if (expenseDetailModels.isEmpty()) {
                        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }, isLoader
        )

    }


    /**
     * Same reset and request as callSales, built inline, with a failure handler that always clears
     * the screen.
     */
    private fun callSalesForSearch() {
        requestGeneration++
        val generation = requestGeneration
        expenseDetailModels.clear()
        expenseDetailAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val jsonObject: JsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
            "companyId",
            LoginHelper.getInstance().userData.companyId
        )

        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("ledgerName", this.tvTitle.text.toString())
        jsonObject.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getVouchersByPartyLedgerName"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (generation != requestGeneration) return
                    // Clears again on success, so only this response's rows are shown even if rows
                    // were added after the reset above.
                    expenseDetailModels.clear()
                    expenseDetailAdapter.notifyDataSetChanged()

                    isLoading = false

                    val data: JSONObject =
                        JSONObject(
                            response
                        ).getJSONObject("data")
                    val voucherArray: JSONArray =
                        data.getJSONArray("vouchers")

                    expenseDetailAdapter.removeLoadingFooter()


                    for (i in 0 until voucherArray.length()) {
                        val jsonObject: JSONObject =
                            voucherArray.get(i) as JSONObject
                        expenseDetailModels.add(
                            ExpenseDetailModel(
                                jsonObject.getString("voucherNumber"),
                                jsonObject.getString("partyLedgerName"),
                                jsonObject.getString("guid"),
                                jsonObject.getString("amount"),
                                jsonObject.getString("parentType"),
                                jsonObject.getString("voucherDate")
                            )
                        )
                    }
                    tvTotalAmount.text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(data.getString("grandTotal"))

                    // currentPage was reset to PAGE_START above, so a search response always takes
                    // totalCounts.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES =
                            data.getInt("totalCounts")
                    }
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

                // Unlike the paging failure, this always resets the total and shows the no-data
                // label.
                override fun onFailure(message: String) {
                    if (generation != requestGeneration) return
                    tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
                    isLastPage = true
                    expenseDetailAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }, isLoader
        )


    }

    /**
     * Called as the search text changes: an empty text reloads without a term, three or more
     * characters search, and one or two characters send nothing.
     */
    override fun onQueryTextChange(newText: String) : Boolean {
        if (newText.isEmpty()) {
            /**
             * empty query: reload the list without a search term
             */
            searchTerm = ""

            callSalesForSearch()
            // isLoader is set after callSalesForSearch has been called, so it applies only to later
            // requests, not to the one just sent.
            isLoader=true
            return false
        } else if (newText.length > 2) {

            // Searches do not use the isLoader value that the empty-text branch sets.
            isLoader = false
            searchTerm = newText
            callSalesForSearch()
        }
        return true


    }

    /**
     * Submitting does nothing extra, since searches already run from text changes.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Back first closes an open search view; only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if(searchingView.isSearchOpen()){
            searchingView.closeSearch()
        }else{
            Utility.killActivity(this@ExpenseDetailVoucherActivity)
        }
    }
}
