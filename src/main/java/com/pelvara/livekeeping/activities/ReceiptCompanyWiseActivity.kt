/*
 * Lists receipt vouchers for one party ledger over a date range, fetched from the vouchers
 * endpoint in pages of 15 rows. The range starts from the launching intent and can then be changed
 * by the year arrows, a preset filter dialog or a range date picker. Every change goes through
 * callReceipt, which clears the list and the paging flags before requesting the first page again.
 * Scrolling near the end calls loadMoreItems, which moves the offset and posts a delayed request;
 * each response appends rows, replaces the grand total and decides whether the loading footer
 * stays. Tapping a row opens the voucher details screen.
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

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ReceiptVouchersAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ReceiptPaymentVoucherModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * The adapter is built with this activity as its click listener, so row taps arrive in onItemClick
 * with an index into receiptPaymentVoucherModels.
 */
class ReceiptCompanyWiseActivity : AppCompatActivity(),OnItemClickListener  {


    /**
     * Despite its name, this holds the response's totalCounts, which is compared against the
     * number of rows loaded so far rather than against a page count.
     */
    var TOTAL_PAGES = 0
    private val PAGE_START = 1
    var isLoading = false
    var isLastPage = false

    private var name : String? = null
    private lateinit var receiptVouchersAdapter: ReceiptVouchersAdapter
    /**
     * Row offset sent as startLimit. It is reset to 0 by callReceipt and grows by endLimit on each
     * scroll-triggered load, giving 0, 15, 30 and so on.
     */
    var startLimit = 0
    private var receiptPaymentVoucherModels = ArrayList<ReceiptPaymentVoucherModel>()
    /**
     * Passed as the last argument of callPostApi. It is true for the first request after a reset
     * and false for requests made while paging.
     */
    var isLoader = true
    /**
     * Compared with PAGE_START in onSuccess, so totalCounts is read only from the response to a
     * fresh request.
     */
    var currentPage = PAGE_START
    /**
     * Page size sent as endLimit. The offset step in loadMoreItems uses the same value, so pages
     * neither overlap nor leave gaps.
     */
    val endLimit = 15
    /**
     * Only the year arrows move this calendar. It is seeded from the application's current
     * calendar, not from the intent dates, so the arrows step from that year whatever range is
     * shown.
     */
    private val currentCalendar = Calendar.getInstance()
    /**
     * Request dates are always kept in yyyy-MM-dd form. The display text in tvDate is built
     * separately in dd MMM yy form.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Delayed page loads are posted here, so callReceipt can cancel any that are still pending.
     */
    private val pageHandler = Handler()

    companion object {
        private var groupByAmount = "Gross"
    }

    // applies the range chosen in the date picker, earlier date first
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(
            sDay: Int,
            sMonth: Int,
            sYear: Int,
            eDay: Int,
            eMonth: Int,
            eYear: Int
        ) {
            // Months arrive 0-based, the same form openStartDatePicker reads from Calendar.MONTH.
            // Only year, month and day are set, so the time of day is the current one.
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            val startCalendar = Calendar.getInstance()
            startCalendar.set(Calendar.YEAR, sYear)
            startCalendar.set(Calendar.MONTH, sMonth)
            startCalendar.set(Calendar.DATE, sDay)

            val endCalendar = Calendar.getInstance()
            endCalendar.set(Calendar.YEAR, eYear)
            endCalendar.set(Calendar.MONTH, eMonth)
            endCalendar.set(Calendar.DATE, eDay)

            val startDate: String
            val startDateToDisplay: String
            val endDate: String
            val endDateToDisplay: String
            // When DateHelper.compareDate returns false, the two calendars swap roles, so the
            // request and the label always use the same ordered pair.
            if (DateHelper.compareDate(startCalendar.time, endCalendar.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCalendar)
                endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", startCalendar)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCalendar)
                startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", endCalendar)
            }
            // These assignments write the activity fields. Inside this block the plain names refer
            // to the local vals declared above.
            this@ReceiptCompanyWiseActivity.startDate = startDate
            this@ReceiptCompanyWiseActivity.endDate = endDate
            updateFinancialYear("${startDateToDisplay.uppercase(Locale.getDefault())} To ${endDateToDisplay.uppercase(Locale.getDefault())}")
            callReceipt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_company_wise)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Used as the screen title and sent as partyLedgerName in every request.
        name = intent.getStringExtra("name")

        currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time

        // The launching intent must carry startDate, endDate and total in yyyy-MM-dd and amount
        // form. The !! throws if any of them is missing.
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!

        val collapsingToolbarLayout = findViewById<AutoResizeTextView>(R.id.tvTitle)
        collapsingToolbarLayout.text = name
        // This shows the total passed in by the caller until the first response replaces it with
        // the server's grandTotal.
        findViewById<TextView>(R.id.tvTotalAmount)?.text = Utility.getAbsoluteAmountInFormatDebitCredit(intent.getStringExtra("total")!!)
        val startDateToDisplay = DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", startDate).uppercase(Locale.getDefault())
        val endDateToDisplay = DateHelper.getFormattedDate("yyyy-MM-dd", "dd MMM yy", endDate).uppercase(Locale.getDefault())
        updateFinancialYear("$startDateToDisplay To $endDateToDisplay")
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_calendar)
        // The right-hand toolbar action is hidden. Date changes go through tvDate and the arrow
        // icons instead.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvDate).setOnClickListener {
            chooseFilter()
        }
        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener {
            decreaseYear()
        }
        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener {
            increaseYear()
        }
        // The adapter receives the same list object that onSuccess appends to and callReceipt
        // clears; notifyDataSetChanged is what refreshes the view after each change.
        receiptVouchersAdapter = ReceiptVouchersAdapter(this, receiptPaymentVoucherModels, this)
        val layoutManager: LinearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val rcDivider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        rcDivider.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(rcDivider)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = receiptVouchersAdapter
        // The scroll listener decides when to page by reading the activity's TOTAL_PAGES,
        // isLastPage and isLoading through these overrides.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }
            override fun isLastPage(): Boolean {
                return isLastPage
            }
            override fun isLoading(): Boolean {
                return isLoading
            }

            // isLoading is set before the request is posted, so further scroll events are ignored
            // until onSuccess clears it.
            override fun loadMoreItems() {
                // Because currentPage is set to 1 and then incremented, it is always 2 after this
                // method runs. That keeps TOTAL_PAGES from being overwritten by later responses.
                currentPage = 1
                startLimit += endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1

                // The request runs one second later and reads startLimit and the dates at that
                // moment, not when it was posted.
                pageHandler.postDelayed({ sendRequestLedgerWiseReceipt() }, 1000)
            }
        })

        // The first load uses the intent's dates with the offset at 0.
        callReceipt()
    }

    /**
     * Moves one year forward and asks FinancialYearHelper for the start and end of the financial
     * year containing currentCalendar. The label then shows that financial year instead of a date
     * range.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar,"yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar,"yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        callReceipt()
    }

    /**
     * Mirror of increaseYear, one year back. Both methods reload from the first page.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)

        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar,"yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar,"yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        callReceipt()
    }

    /**
     * The text is wrapped in u tags so that Html.fromHtml renders the date label underlined.
     */
    private fun updateFinancialYear(string: String) {
        val text = "<u>$string</u>"
        findViewById<TextView>(R.id.tvDate).text = Html.fromHtml(text)
    }

    /**
     * Every date change goes through here so a new range never mixes with rows, offsets or flags
     * left from the old one.
     */
    private fun callReceipt() {
        // Cancels any delayed page request from loadMoreItems. Without this, a pending request
        // could run after the reset and append a second copy of the first page to the new list.
        pageHandler.removeCallbacksAndMessages(null)
        receiptPaymentVoucherModels.clear()
        receiptVouchersAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestLedgerWiseReceipt()
    }

    /**
     * Options are matched by index into R.array.filter_array, so the order of that array must
     * match the when branches below.
     */
    private fun chooseFilter() {
        var startDateToDisplay = ""
        var endDateToDisplay = ""
        val arrays = resources.getStringArray(R.array.filter_array)
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // Each branch sets both the yyyy-MM-dd request dates and the dd MMM yy display dates from
        // a fresh calendar for now.
        builder.setItems(arrays) { dialog, which ->
            val calendar = Calendar.getInstance()
            when (which) {
                // Index 0 uses today as both start and end.
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                1 -> {
                    // On the 1st of a month, DATE minus 1 becomes 0, which lenient Calendar
                    // resolves to the last day of the previous month.
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                2 -> {
                    // Sunday to Saturday of the calendar's current week. The week is taken as
                    // starting on Sunday whatever the locale's first day of week.
                    calendar.firstDayOfWeek = Calendar.SUNDAY
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                    endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                // Runs from the 1st to the last day of the current month. getActualMaximum gives
                // 28 to 31 depending on month and leap year.
                3 -> {

                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar.apply {
                        set(Calendar.DAY_OF_MONTH, 1)
                    })
                    startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar.apply {
                        set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
                    })
                    endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                4 -> {
                    // In January, MONTH minus 1 is -1, which lenient Calendar resolves to December
                    // of the previous year, so the range is that whole December.
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar.apply {
                        set(Calendar.DAY_OF_MONTH, 1)
                    })
                    startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar.apply {
                        set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
                    })
                    endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                }
                5 -> {
                    // MONTH is 0-based, so August (7) gives 7 / 3 + 1 = 3 and the range is 1 Jul
                    // to 30 Sep. Each branch sets the day to 1 before changing the month, so
                    // getActualMaximum is taken for the quarter's last month.
                    val quarter = (calendar.get(Calendar.MONTH) / 3) + 1
                    when (quarter) {
                        1 -> {
                            calendar.set(Calendar.DAY_OF_MONTH, 1)
                            calendar.set(Calendar.MONTH, Calendar.JANUARY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, Calendar.MARCH)
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        2 -> {
                            calendar.set(Calendar.DAY_OF_MONTH, 1)
                            calendar.set(Calendar.MONTH, Calendar.APRIL)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, Calendar.JUNE)
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        3 -> {
                            calendar.set(Calendar.DAY_OF_MONTH, 1)
                            calendar.set(Calendar.MONTH, Calendar.JULY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER)
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                        4 -> {
                            calendar.set(Calendar.DAY_OF_MONTH, 1)
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            startDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER)
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar)
                            endDateToDisplay = DateHelper.getFormattedDate("dd MMM yy", calendar)
                        }
                    }
                }
                // Uses the financial year that contains today. Index 7 does the same for the date
                // one year earlier.
                6 -> {
                    startDate = FinancialYearHelper.displayFinancialStartDate(calendar,"yyyy-MM-dd")
                    startDateToDisplay = FinancialYearHelper.displayFinancialStartDate(calendar,"dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(calendar,"yyyy-MM-dd")
                    endDateToDisplay = FinancialYearHelper.displayFinancialEndDate(calendar,"dd MMM yy")
                }
                7 -> {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(calendar,"yyyy-MM-dd")
                    startDateToDisplay = FinancialYearHelper.displayFinancialStartDate(calendar,"dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(calendar,"yyyy-MM-dd")
                    endDateToDisplay = FinancialYearHelper.displayFinancialEndDate(calendar,"dd MMM yy")
                }
                // The custom range skips the refresh below. The picker's listener updates the
                // label and calls callReceipt once a range is chosen.
                8 -> {
                    openStartDatePicker()
                    return@setItems
                }
            }
            // Reached by every preset branch, so the label and the data always change together.
            updateFinancialYear("${startDateToDisplay.uppercase(Locale.getDefault())} To ${endDateToDisplay.uppercase(Locale.getDefault())}")
            callReceipt()
        }
        val inflater = this.layoutInflater
        val dialogTitle: View = inflater.inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(dialogTitle)
        builder.create().show()
    }

    // open range date picker preset to the current start and end date
    private fun openStartDatePicker() {

        // The picker opens on the range now in use. This relies on startDate and endDate always
        // being in yyyy-MM-dd form.
        val startCalender = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalender = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)

        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startCalender.get(Calendar.YEAR),
                startCalender.get(Calendar.MONTH),
                startCalender.get(Calendar.DATE)
            )
            .endDate(
                endCalender.get(Calendar.YEAR),
                endCalender.get(Calendar.MONTH),
                endCalender.get(Calendar.DATE)
            )
            .build()
            .show()
    }

    /**
     * Requests one page of receipt vouchers for the ledger in name between startDate and endDate.
     * The page size is endLimit and the offset is startLimit, so the caller must set those fields
     * before calling.
     */
    fun sendRequestLedgerWiseReceipt() {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        val vouchersType = JsonArray()
        vouchersType.add("Receipt")
        params.add("vouchersType", vouchersType)
        params.addProperty("partyLedgerName", name)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        // Both callbacks update the same list and views, so a response for an old range could
        // still land if it returns after callReceipt has cleared the list.
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVouchersForPaymentOrReceipts"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                isLoading = false
                // The response must have a data object with grandTotal, vouchers and totalCounts.
                // Each voucher needs guid, voucherNumber, sold and total; getJSONObject and
                // getString throw if any of them is missing.
                val data = JSONObject(response).getJSONObject("data")
                // The header total is replaced on every page with the server's grandTotal for the
                // whole range, read as an integer.
                findViewById<TextView>(R.id.tvTotalAmount)?.text = Utility.getAbsoluteAmountInFormatDebitCredit(JsonHelper.getInt(data,"grandTotal").toString())
                val vouchers = data.getJSONArray("vouchers")
                // The footer is removed before new rows are appended and is added again below only
                // while more records remain.
                receiptVouchersAdapter.removeLoadingFooter()
                for (i in 0 until vouchers.length()) {
                    val rec = vouchers.get(i) as JSONObject
                    val guid = rec.getString("guid")
                    val voucherNumber = rec.getString("voucherNumber")
                    val sold = rec.getString("sold")
                    val total = rec.getString("total")
                    // The first constructor argument is always "0" for rows built here.
                    val receiptPaymentVoucherModel = ReceiptPaymentVoucherModel("0", guid, voucherNumber, sold, total)
                    receiptPaymentVoucherModels.add(receiptPaymentVoucherModel)
                }
                if (currentPage == PAGE_START)
                    TOTAL_PAGES = data.getInt("totalCounts")
                // Example with totalCounts 40: after page one, 40 > 15 keeps the footer. After
                // page two, 40 > 30 keeps it. After page three, 40 > 40 is false, so isLastPage
                // stops paging.
                if (TOTAL_PAGES > receiptPaymentVoucherModels.size) {
                    if (currentPage <= TOTAL_PAGES) receiptVouchersAdapter.addLoadingFooter()
                    else {
                        isLastPage = true
                        receiptVouchersAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    receiptVouchersAdapter.removeLoadingFooter()
                }
                receiptVouchersAdapter.notifyDataSetChanged()
                // The empty state is checked against all rows loaded so far, not just this page,
                // so an empty later page keeps the existing rows visible.
                if (receiptPaymentVoucherModels.size == 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }

            }

            // A failed request stops further paging until callReceipt resets the flags. The total
            // is zeroed and the no-data text shown only when no rows were loaded.
            override fun onFailure(errorMessage: String) {
                isLastPage = true
                receiptVouchersAdapter.removeLoadingFooter()
                if (receiptPaymentVoucherModels.isEmpty()) {
                    findViewById<TextView>(R.id.tvTotalAmount)?.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }
        }, isLoader)
    }

    /**
     * position comes from the adapter and is used directly as an index into
     * receiptPaymentVoucherModels. The details screen receives the voucher's guid and number with
     * the type fixed to Receipt.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(this, ReceiptPaymentVoucherDetailsActivity::class.java)
        intent.putExtra("guid", receiptPaymentVoucherModels[position].guid)
        intent.putExtra("voucherNumber", receiptPaymentVoucherModels[position].voucherNumber)
        intent.putExtra("vouchersType", "Receipt")
        Utility.callActivity(this, intent)
    }

    /**
     * Back navigation, including the toolbar's left button, is handed to Utility.killActivity
     * without calling super.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
