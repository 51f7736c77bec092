/*
 * Shows one party's Payment vouchers for a chosen date range as a paged list that loads more rows
 * while scrolling. The range comes from intent extras, the year arrows, a filter dialog or a
 * custom range picker, and each change updates the underlined date label and calls callReceipt.
 * callReceipt clears the list, resets the paging fields and requests the first page. The scroll
 * listener advances startLimit and posts a delayed request for the next page, and the response
 * handler appends rows, sets the total and decides from the row count whether a loading footer
 * stays. The dates and paging fields are shared mutable state that every request reads at send
 * time.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_payment_company_wise.*
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar

@Suppress("DEPRECATION", "NAME_SHADOWING", "LocalVariableName")
class PaymentCompanyWiseActivity : AppCompatActivity(),
    OnItemClickListener {

    /**
     * The activity's own Calendar, seeded in onCreate from the app-wide one; only the year arrows
     * move it, so the filter dialog and range picker leave it unchanged.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    private var name: String? = null

    /**
     * Offset of the next page sent as startLimit: 0 for the first page, then 15, 30 and so on as
     * loadMoreItems adds endLimit.
     */
    var startLimit = 0
    /**
     * Page size, sent as endLimit on every request.
     */
    private val endLimit = 15
    /**
     * Range bounds in yyyy-MM-dd, read by sendRequestLedgerWiseReceipt when it builds the body, so
     * they must be set before any request is made.
     */
    private var startDate: String = ""
    private var endDate: String = ""

    private var receiptPaymentVoucherModels: ArrayList<ReceiptPaymentVoucherModel> = ArrayList()
    private lateinit var receiptVouchersAdapter: ReceiptVouchersAdapter
    /**
     * Passed as the last argument to callPostApi; callReceipt sets it true for a first page and
     * loadMoreItems sets it false for later pages.
     */
    private var isLoader = true
    var isLoading = false
    var isLastPage = false
    /**
     * Holds the server's totalCounts, which the success handler compares with the number of loaded
     * rows rather than with a page number.
     */
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START
    /**
     * Created while the activity is built on the main thread, so the delayed runnable runs there
     * and can touch views and the list.
     */
    private val loadMoreHandler = Handler()
    private val loadMoreRunnable = Runnable { sendRequestLedgerWiseReceipt() }

    /**
     * Receives the custom range picker's choice, stores it in both formats, updates the label and
     * restarts the list.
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
            // Each calendar starts from now and only year, month and date are overwritten, so the
            // time of day is whatever the clock held.
            val mStartCalendar = Calendar.getInstance()
            mStartCalendar.set(Calendar.YEAR, sYear)
            mStartCalendar.set(Calendar.MONTH, sMonth)
            mStartCalendar.set(Calendar.DATE, sDay)
            val mEndCalendar = Calendar.getInstance()
            mEndCalendar.set(Calendar.YEAR, eYear)
            mEndCalendar.set(Calendar.MONTH, eMonth)
            mEndCalendar.set(Calendar.DATE, eDay)

            val startDate = mStartCalendar.time
            val endDate = mEndCalendar.time
            val startDateString: String
            val endDateString: String
            // When DateHelper.compareDate returns true the picked ends are kept in order;
            // otherwise they are swapped, so startDate and endDate still bound the range.
            if (DateHelper.compareDate(startDate, endDate)) {
                this@PaymentCompanyWiseActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", mStartCalendar)
                startDateString = DateHelper.getFormattedDate("dd MMM yy", mStartCalendar)
                this@PaymentCompanyWiseActivity.endDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", mEndCalendar)
                endDateString = DateHelper.getFormattedDate("dd MMM yy", mEndCalendar)
            } else {
                this@PaymentCompanyWiseActivity.endDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", mStartCalendar)
                endDateString = DateHelper.getFormattedDate("dd MMM yy", mStartCalendar)
                this@PaymentCompanyWiseActivity.startDate =
                        DateHelper.getFormattedDate("yyyy-MM-dd", mEndCalendar)
                startDateString = DateHelper.getFormattedDate("dd MMM yy", mEndCalendar)
            }
            // The label uses dd MMM yy in upper case, unlike the four-digit year onCreate shows.
            updateFinancialYear(
                    "${startDateString.toUpperCase()} To ${endDateString.toUpperCase()}"
            )
            // Fetching only after both fields are set makes the request carry the new range.
            callReceipt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_company_wise)
        setSupportActionBar(toolbar)

        // The party name is both the title and the partyLedgerName in every request.
        name = intent.getStringExtra("name")
        // Copying the time value gives this activity its own Calendar, so the year arrows leave
        // the shared calendar unchanged.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        // Both date extras are required; the non-null assertions throw if a caller omits either
        // one.
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!

        tvTitle.text = name

        // The check lets a layout without this view skip it; when the view exists the total extra
        // is required too.
        if (tvTotalAmount != null) {
            val totalAmount = intent.getStringExtra("total")!!
            tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(totalAmount)
        }

        // The yyyy-MM-dd extras are reformatted to dd MMM yyyy and upper-cased for the first
        // label.
        val startDateString = DateHelper.getFormattedDate(
                "yyyy-MM-dd",
                "dd MMM yyyy",
                startDate
        ).toUpperCase()
        val endDateString = DateHelper.getFormattedDate(
                "yyyy-MM-dd",
                "dd MMM yyyy",
                endDate
        ).toUpperCase()
        updateFinancialYear(
                "$startDateString To $endDateString"
        )

        ivRight.setImageResource(R.drawable.ic_action_calendar)
        // INVISIBLE hides the right button but keeps its space in the toolbar.
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener {
            onBackPressed()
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

        // The adapter gets the same list instance, so clearing or adding to
        // receiptPaymentVoucherModels must be followed by a notify call.
        receiptVouchersAdapter =
                ReceiptVouchersAdapter(this, receiptPaymentVoucherModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.apply {
            layoutManager = linearLayoutManager
        }
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = receiptVouchersAdapter

        // The listener asks these callbacks whether to stop or wait, and calls loadMoreItems when
        // the user nears the end.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun loadMoreItems() {
                // currentPage is reset to PAGE_START and then incremented, so after any load-more
                // it is 2 and the success handler does not overwrite TOTAL_PAGES.
                currentPage = PAGE_START
                // Moving the offset by the page size before the request makes the next call ask
                // for the following 15 rows.
                startLimit += endLimit
                // isLoading is set true at once so the scroll listener does not start another load
                // during the one-second delay.
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1

                // The request runs after 1000 ms; callReceipt removes this runnable if the range
                // changes first.
                loadMoreHandler.postDelayed(loadMoreRunnable, 1000)
            }
        })

        callReceipt()
    }

    /**
     * Moves the year forward by one and derives the financial-year bounds and label from it
     * through FinancialYearHelper.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callReceipt()
    }

    /**
     * Moves the year back by one, in the same way as increaseYear.
     */
    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callReceipt()
    }

    private fun updateFinancialYear(year: String) {
        // The label is wrapped in <u> tags so Html.fromHtml shows it underlined.
        tvDate.text = Html.fromHtml("<u>$year</u>")
    }

    /**
     * Restarts the list for the current range: it drops any pending load-more so a page for an old
     * offset or range is not appended, empties the list and resets the paging fields before
     * requesting from offset 0.
     */
    private fun callReceipt() {
        loadMoreHandler.removeCallbacks(loadMoreRunnable)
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
     * Offers preset ranges from R.array.filter_array; the index of each entry must match the case
     * that handles it.
     */
    private fun chooseFilter() {
        var startDateString = ""
        var endDateString = ""
        val items = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(items) { _, pos ->
            val mCalendar = Calendar.getInstance()
            when (pos) {
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                }
                1 -> {
                    // On the first of a month, lenient Calendar rolls date 0 back to the last day
                    // of the previous month.
                    mCalendar[Calendar.DATE] = mCalendar[Calendar.DATE] - 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                }
                2 -> {
                    // Sunday to Saturday of the current week, whatever the locale's first day of
                    // week.
                    mCalendar.firstDayOfWeek = Calendar.SUNDAY
                    mCalendar[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                    mCalendar[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                }
                3 -> {
                    // Start and end are taken from the first and last day of the current month, as
                    // found by getActualMaximum.
                    mCalendar[Calendar.DATE] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                    mCalendar[Calendar.DATE] = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                }
                4 -> {
                    // In January, month 0 minus 1 becomes -1, which lenient Calendar turns into
                    // December of the previous year.
                    mCalendar[Calendar.MONTH] = mCalendar[Calendar.MONTH] - 1
                    mCalendar[Calendar.DATE] = 1
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                    mCalendar[Calendar.DATE] = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                    endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                }
                5 -> {
                    // Months are zero-based, so month / 3 + 1 gives the quarter: May is 4, and 4 /
                    // 3 + 1 = 2 picks April to June.
                    when (mCalendar[Calendar.MONTH] / 3 + 1) {
                        1 -> {
                            //First quarter
                            mCalendar[Calendar.DATE] = 1
                            mCalendar[Calendar.MONTH] = Calendar.JANUARY
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                            mCalendar[Calendar.MONTH] = Calendar.MARCH
                            // getActualMaximum is read after the month is set, so the quarter ends
                            // on that month's last day.
                            mCalendar[Calendar.DATE] = mCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                        }
                        2 -> {
                            //Second quarter
                            mCalendar[Calendar.DATE] = 1
                            mCalendar[Calendar.MONTH] = Calendar.APRIL
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                            mCalendar[Calendar.MONTH] = Calendar.JUNE
                            mCalendar[Calendar.DATE] = mCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                        }
                        3 -> {
                            //Third quarter
                            mCalendar[Calendar.DATE] = 1
                            mCalendar[Calendar.MONTH] = Calendar.JULY
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                            mCalendar[Calendar.MONTH] = Calendar.SEPTEMBER
                            mCalendar[Calendar.DATE] = mCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                        }
                        4 -> {
                            //Fourth quarter
                            mCalendar[Calendar.DATE] = 1
                            mCalendar[Calendar.MONTH] = Calendar.OCTOBER
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            startDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                            mCalendar[Calendar.MONTH] = Calendar.DECEMBER
                            mCalendar[Calendar.DATE] = mCalendar.getActualMaximum(Calendar.DATE)
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", mCalendar)
                            endDateString = DateHelper.getFormattedDate("dd MMM yy", mCalendar)
                        }
                        else -> {
                        }
                    }
                }
                6 -> {
                    // The current financial year's bounds come from FinancialYearHelper, once for
                    // the request format and once for the label.
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                            mCalendar,
                            "yyyy-MM-dd"
                    )
                    startDateString = FinancialYearHelper.displayFinancialStartDate(
                            mCalendar,
                            "dd MMM yy"
                    )
                    endDate = FinancialYearHelper.displayFinancialEndDate(mCalendar, "yyyy-MM-dd")
                    endDateString = FinancialYearHelper.displayFinancialEndDate(mCalendar, "dd MMM yy")
                }
                7 -> {
                    // Going back one calendar year first gives the previous financial year's
                    // bounds.
                    mCalendar[Calendar.YEAR] = mCalendar[Calendar.YEAR] - 1
                    startDate = FinancialYearHelper.displayFinancialStartDate(
                            mCalendar,
                            "yyyy-MM-dd"
                    )
                    startDateString = FinancialYearHelper.displayFinancialStartDate(
                            mCalendar,
                            "dd MMM yy"
                    )
                    endDate = FinancialYearHelper.displayFinancialEndDate(mCalendar, "yyyy-MM-dd")
                    endDateString = FinancialYearHelper.displayFinancialEndDate(mCalendar, "dd MMM yy")
                }
                8 -> {
                    // The custom range picker reports its own selection
                    openStartDatePicker()
                    // Returning here skips the label update and fetch, which the range listener
                    // does once a range is chosen.
                    return@setItems
                }
            }
            // Reached for cases 0 to 7; any index not handled leaves the range fields unchanged
            // and both label strings empty.
            updateFinancialYear(
                    "${startDateString.toUpperCase()} To ${endDateString.toUpperCase()}"
            )
            callReceipt()
        }
        val inflater = layoutInflater
        // A custom title view replaces the dialog's default title.
        val view = inflater.inflate(R.layout.dialog_title, null)
        val text = view.findViewById<TextView>(R.id.tvTitle)
        text.setText(R.string.str_select_time)
        builder.setCustomTitle(view)
        builder.create().show()
    }

    private fun openStartDatePicker() {
        // The picker opens on the current range, so startDate and endDate must parse as
        // yyyy-MM-dd.
        val mStartCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val mEndCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(
                        mStartCalendar[Calendar.YEAR],
                        mStartCalendar[Calendar.MONTH],
                        mStartCalendar[Calendar.DATE]
                )
                .endDate(
                        mEndCalendar[Calendar.YEAR],
                        mEndCalendar[Calendar.MONTH],
                        mEndCalendar[Calendar.DATE]
                )
                .build()
                .show()
    }

    /**
     * Sends one page request built from the current fields and, on reply, appends its rows,
     * refreshes the total and works out whether more pages remain; it is public because the
     * load-more runnable calls it.
     */
    fun sendRequestLedgerWiseReceipt() {
        val rootJson = JsonObject()
        val loginHelper = LoginHelper.getInstance()
        rootJson.addProperty("companyId", loginHelper.userData.companyId)
        val vouchersType = JsonArray()
        // Only Payment vouchers are requested; onItemClick sends the same type to the details
        // screen.
        vouchersType.add("Payment")
        rootJson.add("vouchersType", vouchersType)
        rootJson.addProperty("partyLedgerName", name)
        rootJson.addProperty("startDate", startDate)
        rootJson.addProperty("endDate", endDate)
        // startLimit and endLimit are read at send time, so a delayed load-more uses the offset
        // loadMoreItems set.
        rootJson.addProperty("startLimit", startLimit)
        rootJson.addProperty("endLimit", endLimit)

        ApiCallingHelper().callPostApi(
                this, WebLinks.getUrl("Vouchers/getVouchersForPaymentOrReceipts"),
                rootJson,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        // Clearing isLoading lets the scroll listener ask for the next page.
                        isLoading = false
                        // The rows and totals sit under the response's data object.
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        if (tvTotalAmount != null) {
                            // The total shown is replaced by the server's grandTotal on every
                            // page.
                            tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                                    JsonHelper.getInt(jsonObject, "grandTotal").toString()
                            )
                        }
                        val vouchers = jsonObject.getJSONArray("vouchers")
                        // The footer is removed before rows are appended so it is not left between
                        // old and new rows; it is added back below if more rows remain.
                        receiptVouchersAdapter.removeLoadingFooter()
                        for (i in 0 until vouchers.length()) {
                            // Each voucher must have guid, voucherNumber, sold and total, since
                            // getString throws when a key is missing.
                            val jsonItem = vouchers.get(i) as JSONObject
                            val guid: String = jsonItem.getString("guid")
                            val voucherNumber: String = jsonItem.getString("voucherNumber")
                            val sold: String = jsonItem.getString("sold")
                            val total: String = jsonItem.getString("total")

                            val model =
                                    ReceiptPaymentVoucherModel(
                                            "0",
                                            guid,
                                            voucherNumber,
                                            sold,
                                            total
                                    )
                            // Rows are appended, so after a load-more the list holds every page
                            // fetched so far.
                            receiptPaymentVoucherModels.add(model)
                        }

                        // totalCounts is taken only from the first page of each range.
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = jsonObject.getInt("totalCounts")
                        }

                        // With 40 total rows and 15 loaded, 40 > 15 keeps a footer; once 40 rows
                        // are loaded, 40 > 40 fails and the list is marked as the last page.
                        if (TOTAL_PAGES > receiptPaymentVoucherModels.size) {
                            if (currentPage <= TOTAL_PAGES) {
                                receiptVouchersAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                receiptVouchersAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            receiptVouchersAdapter.removeLoadingFooter()
                        }

                        // A single full refresh covers the footer change and the appended rows.
                        receiptVouchersAdapter.notifyDataSetChanged()

                        // An empty result hides the list and shows the no-data text; any rows
                        // bring the list back.
                        if (receiptPaymentVoucherModels.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(errorMessage: String) {
                        // Failure marks the last page so scrolling stops asking for more. The total
                        // is zeroed and the list hidden only when no rows were loaded.
                        isLastPage = true
                        // The footer is removed so no spinner stays after a failed page.
                        receiptVouchersAdapter.removeLoadingFooter()
                        if (receiptPaymentVoucherModels.isEmpty()) {
                            if (tvTotalAmount != null) {
                                // The total is cleared only when nothing was loaded, so a failed
                                // later page keeps the total already shown.
                                tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                            }
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        }
                    }
                }, isLoader
        )
    }

    /**
     * The position indexes the same list the adapter shows, and the guid, voucher number and type
     * go to the details screen as extras.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(
                this,
                ReceiptPaymentVoucherDetailsActivity::class.java
        )
        intent.putExtra("guid", receiptPaymentVoucherModels[position].guid)
        intent.putExtra("voucherNumber", receiptPaymentVoucherModels[position].voucherNumber)
        intent.putExtra("vouchersType", "Payment")
        Utility.callActivity(this, intent)
    }

    override fun onBackPressed() {
        // Back, from the toolbar or the device, closes the screen through Utility.killActivity
        // instead of the default handling.
        Utility.killActivity(this)
    }

    companion object {
        /**
         * First page number, restored by callReceipt and compared in the success handler to decide
         * when totalCounts is read.
         */
        private const val PAGE_START = 1
        private var groupByAmount = "Gross"
    }
}
