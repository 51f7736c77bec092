/*
 * Lists, one page at a time, the vouchers of one item for one party ledger over a date range, and
 * lets the user change that range. Five intent extras fix the item, the voucher type, the party
 * name and the first range. The range can then be stepped a year at a time with the arrows, picked
 * from a preset list, or chosen with a range picker. Every range change rewrites startDate and
 * endDate, redraws the header through updateFinancialYear and calls showVoucher, which clears the
 * shared list, resets paging and bumps requestGeneration before the first callVoucher. Scrolling
 * to the end asks for the next 15 rows at a larger startLimit, and any response or delayed load
 * tagged with an older generation is dropped.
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
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_master_item_details_voucher.*

import org.json.JSONObject

class MasterItemDetailsVoucherActivity : AppCompatActivity(), OnItemClickListener {


    /**
     * Built in onCreate with the same list instance as itemDetailsVoucherModels, so each change to
     * that list must be followed by a notify call on this adapter.
     */
    private lateinit var itemDetailVoucherAdapter: ItemDetailVoucherAdapter



    /**
     * Rows loaded so far for the current range; showVoucher clears it and each successful
     * callVoucher appends to it.
     */
    private var itemDetailsVoucherModels = ArrayList<ItemDetailsVoucherModel>()

    /**
     * Year anchor for the arrow buttons; increaseYear and decreaseYear move its year and derive
     * the financial-year range from it.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()

    private var itemName = ""
    private var voucherType = ""
    private var name = ""
    /**
     * Range sent to the server, in yyyy-MM-dd form; every range change overwrites both before
     * calling showVoucher.
     */
    private var startDate = ""
    private var endDate = ""


    /**
     * Paging state read by the scroll listener: isLoading blocks a second load while one is
     * pending, and isLoader is passed to callPostApi, true for a fresh load and false for later
     * pages.
     */
    var isLoading = false
    var isLoader = true
    var currentPage = PAGE_START
    /**
     * Page size: each request asks for 15 rows starting at startLimit, which grows by 15 per extra
     * page, giving offsets 0, 15, 30 and so on.
     */
    val endLimit = 15
    var startLimit = 0
    /**
     * Set only on the first page, from the server's totalCounts, so it holds a row total that
     * later replies compare with the number of rows loaded.
     */
    var TOTAL_PAGES = 0
    var isLastPage = false
    /**
     * Incremented by showVoucher; requests and delayed loads capture it and do nothing if it has
     * moved on, so rows fetched for an old range never land in the list of a new one.
     */
    private var requestGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_item_details_voucher)


        setSupportActionBar(toolbar)

        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time

        // Each of these five extras must be present; the !! throws if any is missing, ending the
        // activity at creation.
        itemName = intent.getStringExtra("itemName")!!
        voucherType = intent.getStringExtra("vouchersType")!!
        name = intent.getStringExtra("name")!!
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!

        // Replaces the calendar with one parsed from the starting range, so the first arrow press
        // steps from that range's year.
        currentCalendar =
            DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)



        tvTitle.text = itemName
        tvName.text = name

        // The first header shows the passed range reformatted from yyyy-MM-dd to dd MMM yy, joined
        // by " To ".
        updateFinancialYear(
            DateHelper.getFormattedDate(
                "yyyy-MM-dd",
                "dd MMM yy",
                startDate
            )
                    + " To " +
                    DateHelper.getFormattedDate(
                        "yyyy-MM-dd",
                        "dd MMM yy",
                        endDate
                    )
        )



        llLeft.setOnClickListener {
            onBackPressed()
        }
        // The right toolbar button is hidden but keeps its space, since INVISIBLE rather than GONE
        // is used.
        llRight.visibility = View.INVISIBLE

        // The adapter gets this activity as its click listener, so a tapped row comes back through
        // onItemClick.
        itemDetailVoucherAdapter =
            ItemDetailVoucherAdapter(this, itemDetailsVoucherModels, this, name)


        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.adapter = itemDetailVoucherAdapter


        // Fetches the next page once the list is scrolled to its end
        recyclerView.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            // Hands the listener the row total from the first response, not a count of pages.
            override fun getTotalPageCount(): Int = TOTAL_PAGES

            override fun isLastPage(): Boolean = this@MasterItemDetailsVoucherActivity.isLastPage

            override fun isLoading(): Boolean = this@MasterItemDetailsVoucherActivity.isLoading

            // Each extra page moves the offset on by endLimit. currentPage is reset to PAGE_START
            // and then incremented, so it reads 2 on every page after the first, and the
            // totalCounts read in onSuccess therefore happens only once per range.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                this@MasterItemDetailsVoucherActivity.isLoading = true
                isLoader = false
                this@MasterItemDetailsVoucherActivity.isLastPage = false
                currentPage += 1
                // The request runs after a one-second delay. Capturing the generation here means
                // that if showVoucher runs within that second, the pending page is skipped instead
                // of being appended to the new range.
                val generation = requestGeneration
                Handler().postDelayed({
                    if (generation == requestGeneration) callVoucher()
                }, 1000)
            }

        })

        // The spinner is cleared at once because showVoucher only starts the request; the list
        // fills when the response arrives.
        swipeToRefresh.setOnRefreshListener {
            showVoucher()
            swipeToRefresh.isRefreshing = false
        }
        showVoucher()
    }


    /**
     * Writes the range text, underlined and upper-cased, into the header, and hooks up the header
     * and arrow taps. It runs on every range change, each time replacing the same three click
     * listeners.
     */
    private fun updateFinancialYear(finanicalYear: String) {
        val header = findViewById<View>(R.id.tvDate) as TextView?
        if (header != null)
            header.text =
                Html.fromHtml("<u>" + finanicalYear.toUpperCase() + "</u>")
        tvDate.setOnClickListener {
            chooseFilter()
        }

        ivArrowLeft.setOnClickListener { decreaseYear() }
        ivArrowRight.setOnClickListener { increaseYear() }
    }

    /**
     * Moves the anchor a year forward and rebuilds startDate and endDate from FinancialYearHelper,
     * so the range becomes a whole financial year even if a shorter range was shown before.
     */
    private fun increaseYear() {
        currentCalendar.set(
            Calendar.YEAR,
            currentCalendar.get(Calendar.YEAR) + 1
        )
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar, "yyyy-MM-dd"
        )

        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )

        updateFinancialYear(
            FinancialYearHelper.displayFinancialYear(
                currentCalendar
            )
        )

        showVoucher()
    }

    /**
     * Mirror of increaseYear, one year back, with the same rebuild of header and list.
     */
    private fun decreaseYear() {
        currentCalendar.set(
            Calendar.YEAR,
            currentCalendar.get(Calendar.YEAR) - 1
        )
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar, "yyyy-MM-dd"
        )

        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )

        updateFinancialYear(
            FinancialYearHelper.displayFinancialYear(
                currentCalendar
            )
        )
        showVoucher()
    }

    /**
     * Opens the detail screen for the tapped row, passing its guid and voucher number along with
     * the voucher type this screen was opened with; position indexes the shared list directly.
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(
            this,
            Intent(
                this,
                MasterItemDetailsVoucherDetailsActivity::class.java
            ).putExtra("guid", itemDetailsVoucherModels[position].guid)
                .putExtra(
                    "voucherNumber",
                    itemDetailsVoucherModels[position].voucherNumber
                ).putExtra("vouchersType", voucherType)
        )
    }


    /**
     * Shows the preset range list. Each choice computes both the yyyy-MM-dd values sent to the
     * server and the dd MMM yy titles for the header, working from a calendar set to now, and then
     * reloads. The last choice hands over to the range picker instead.
     */
    private fun chooseFilter() {

        var startDateTitle = ""
        var endDateTitle = ""

        val emTypes = resources.getStringArray(R.array.filter_array)

        val builder = AlertDialog.Builder(this)

        builder.setItems(emTypes) { _, which ->
            val calendar = Calendar.getInstance()
            // A fresh calendar is made for each choice, so the options never depend on the range
            // currently shown or on currentCalendar.
            when (which) {
                // Choice 0 is a single day, today, used as both start and end.
                0 -> {
                    startDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    startDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                    endDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    endDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                }
                1 -> {
                    // Choice 1 is the day before today. Calendar is lenient by default, so on the
                    // 1st of a month DATE 0 rolls back to the last day of the previous month.
                    calendar[Calendar.DATE] =
                        calendar[Calendar.DATE] - 1

                    startDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    startDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                    endDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    endDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                }
                2 -> {
                    // The values 1 and 7 are Calendar.SUNDAY and Calendar.SATURDAY within the
                    // current week, which is set to start on Sunday whatever the locale.
                    calendar.firstDayOfWeek = Calendar.SUNDAY
                    calendar[Calendar.DAY_OF_WEEK] =
                        1

                    startDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    startDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )

                    calendar[Calendar.DAY_OF_WEEK] =
                        7

                    endDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    endDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                }
                3 -> {
                    // Choice 3 is the current month, from day 1 to getActualMaximum, for example
                    // 28 or 29 for February and 31 for March.
                    calendar[Calendar.DATE] = 1

                    startDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    startDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )

                    val maxDayOfMonth =
                        calendar.getActualMaximum(Calendar.DATE)
                    calendar[Calendar.DATE] = maxDayOfMonth
                    endDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    endDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                }
                4 -> {
                    // Choice 4 is the previous month; in January MONTH becomes -1, which the
                    // lenient calendar normalises to December of the previous year.
                    calendar[Calendar.MONTH] =
                        calendar[Calendar.MONTH] - 1
                    calendar[Calendar.DATE] = 1


                    startDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    startDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )

                    val maxDayOfMonth =
                        calendar.getActualMaximum(Calendar.DATE)
                    calendar[Calendar.DATE] = maxDayOfMonth
                    endDate =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd",
                            calendar
                        )
                    endDateTitle = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        calendar
                    )
                }
                5 -> {
                    // Choice 5 is the calendar quarter holding today. Calendar.MONTH is
                    // zero-based, so (month / 3) + 1 maps May (4) to 4 / 3 + 1 = 2, the April to
                    // June quarter.
                    val month =
                        calendar[Calendar.MONTH]
                    when ((month / 3) + 1) {
                        1 -> {
                            // Day 1 is set before the month so that moving from a long month to a
                            // shorter one cannot roll the date into the next month; the other
                            // quarters keep the same order.
                            calendar[Calendar.DAY_OF_MONTH] =
                                1
                            calendar[Calendar.MONTH] =
                                Calendar.JANUARY


                            startDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            startDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )

                            // The end month is set while the day is still 1, and only then is the
                            // day raised to that month's maximum, which is 31 for March.
                            calendar[Calendar.MONTH] =
                                Calendar.MARCH
                            calendar[Calendar.DAY_OF_MONTH] =
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

                            endDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            endDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )
                        }
                        2 -> {
                            calendar[Calendar.DAY_OF_MONTH] =
                                1
                            calendar[Calendar.MONTH] =
                                Calendar.APRIL

                            startDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            startDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )

                            calendar[Calendar.MONTH] =
                                Calendar.JUNE
                            calendar[Calendar.DAY_OF_MONTH] =
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

                            endDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            endDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )
                        }
                        3 -> {
                            calendar[Calendar.DAY_OF_MONTH] =
                                1
                            calendar[Calendar.MONTH] =
                                Calendar.JULY

                            startDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            startDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )

                            calendar[Calendar.MONTH] =
                                Calendar.SEPTEMBER
                            calendar[Calendar.DAY_OF_MONTH] =
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

                            endDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            endDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )
                        }
                        4 -> {
                            calendar[Calendar.DAY_OF_MONTH] =
                                1
                            calendar[Calendar.MONTH] =
                                Calendar.OCTOBER

                            startDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            startDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )

                            calendar[Calendar.MONTH] =
                                Calendar.DECEMBER
                            calendar[Calendar.DAY_OF_MONTH] =
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

                            endDate =
                                DateHelper.getFormattedDate(
                                    "yyyy-MM-dd",
                                    calendar
                                )
                            endDateTitle = DateHelper.getFormattedDate(
                                "dd MMM yy",
                                calendar
                            )
                        }
                    }
                }
                6 -> {
                    // Choice 6 takes its start and end from FinancialYearHelper for the year
                    // holding today, once in each of the two formats.
                    startDate =
                        FinancialYearHelper.displayFinancialStartDate(
                            calendar, "yyyy-MM-dd"
                        )
                    startDateTitle =
                        FinancialYearHelper.displayFinancialStartDate(
                            calendar, "dd MMM yy"
                        )
                    endDate =
                        FinancialYearHelper.displayFinancialEndDate(
                            calendar, "yyyy-MM-dd"
                        )
                    endDateTitle =
                        FinancialYearHelper.displayFinancialEndDate(
                            calendar, "dd MMM yy"
                        )
                }
                7 -> {
                    // Choice 7 moves the calendar back a year first, giving the financial year
                    // before the current one.
                    calendar.set(Calendar.YEAR, calendar[Calendar.YEAR] - 1)
                    startDate =
                        FinancialYearHelper.displayFinancialStartDate(
                            calendar, "yyyy-MM-dd"
                        )
                    startDateTitle =
                        FinancialYearHelper.displayFinancialStartDate(
                            calendar, "dd MMM yy"
                        )
                    endDate =
                        FinancialYearHelper.displayFinancialEndDate(
                            calendar, "yyyy-MM-dd"
                        )
                    endDateTitle =
                        FinancialYearHelper.displayFinancialEndDate(
                            calendar, "dd MMM yy"
                        )
                }
                8 -> {
                    // The picker's callback sets the range and reloads by itself, so the header
                    // update and reload below are skipped here.
                    openStartDatePicker()
                    return@setItems
                }
            }
            // Reached for choices 0 to 7. If the chosen index matches no branch, both titles stay
            // empty and the reload still runs with the previous startDate and endDate.
            updateFinancialYear((startDateTitle.toUpperCase() + " To " + endDateTitle.toUpperCase()))
            showVoucher()
        }
        val inflater = layoutInflater
        // The dialog uses the dialog_title layout as its header, with the text taken from a string
        // resource.
        val dialogView: View = inflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(dialogView)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Opens the range picker preset to the current range. Months are passed as Calendar.MONTH
     * values, which are zero-based, and the callback gets them back in the same form.
     */
    private fun openStartDatePicker() {
        val startDates =
            DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endDates =
            DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)


        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(
                startDates[Calendar.YEAR],
                startDates[Calendar.MONTH],
                startDates[Calendar.DAY_OF_MONTH]
            )
            .endDate(
                endDates[Calendar.YEAR],
                endDates[Calendar.MONTH],
                endDates[Calendar.DAY_OF_MONTH]
            )
            .build()
            .show()
    }

    /**
     * Receives the picked range and turns it into the same yyyy-MM-dd and dd MMM yy pairs of
     * strings that chooseFilter builds, then redraws the header and reloads.
     */
    private val onRangeDateSelectedListener =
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

                var startDateRange = ""
                var endDateRange = ""

                // Each calendar starts from now and has its year, month and day overwritten, so
                // only the date parts come from the picker; month values arrive zero-based.
                val startCal = Calendar.getInstance()
                startCal[Calendar.YEAR] = startYear
                startCal[Calendar.MONTH] = startMonth
                startCal[Calendar.DAY_OF_MONTH] = startDay

                val endCal = Calendar.getInstance()
                endCal[Calendar.YEAR] = endYear
                endCal[Calendar.MONTH] = endMonth
                endCal[Calendar.DAY_OF_MONTH] = endDay

                // When DateHelper.compareDate returns true, the picked start and end are used as
                // they are. Otherwise the two ends are swapped, the picked end becoming startDate
                // and the picked start becoming endDate.
                if (DateHelper.compareDate(
                        startCal.time,
                        endCal.time
                    )
                ) {
                    startDate = DateHelper.getFormattedDate(
                        "yyyy-MM-dd",
                        startCal
                    )
                    startDateRange = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        startCal
                    )
                    endDate = DateHelper.getFormattedDate(
                        "yyyy-MM-dd",
                        endCal
                    )
                    endDateRange = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        endCal
                    )

                } else {
                    endDate = DateHelper.getFormattedDate(
                        "yyyy-MM-dd",
                        startCal
                    )
                    endDateRange =
                        DateHelper.getFormattedDate(
                            "dd MMM yy",
                            startCal
                        )
                    startDate = DateHelper.getFormattedDate(
                        "yyyy-MM-dd",
                        endCal
                    )
                    startDateRange = DateHelper.getFormattedDate(
                        "dd MMM yy",
                        endCal
                    )

                }

                updateFinancialYear(
                    (startDateRange.toUpperCase() + " To " + endDateRange.toUpperCase())
                )

                showVoucher()
            }

        }


    /**
     * Starts a load from the first row for the current range. The generation bump invalidates any
     * pending request or delayed page, the list and adapter are emptied, and every paging flag
     * goes back to its first-page value before callVoucher runs.
     */
    private fun showVoucher() {
        requestGeneration++
        itemDetailsVoucherModels.clear()
        itemDetailVoucherAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        callVoucher()
    }

    /**
     * Posts one page request for the current item, party, voucher type and range and merges the
     * reply into the shared list. The generation captured at the top ties the reply to the range
     * it was asked for.
     */
    fun callVoucher() {
        val generation = requestGeneration
        val jsonObject = JsonObject()
        // companyId comes from the logged-in user's data held by LoginHelper.
        jsonObject.addProperty(
            "companyId",
            LoginHelper.instance.userData.companyId
        )

        // The voucher type is sent as a one-element JSON array, both limits are sent as strings,
        // and searchTerm is always empty.
        val array = JsonArray()
        array.add(voucherType)
        jsonObject.add("vouchersType", array)
        jsonObject.addProperty("itemName", itemName)
        jsonObject.addProperty("partyLedgerName", name)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", "")

        // WebLinks.getUrl turns the endpoint path into the request address, and isLoader goes to
        // callPostApi as its last argument.
        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl(
                "Items/getItemwiseAndLedgerWiseVouchers"
            ), jsonObject, object :
                ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A reply for an older generation is ignored whole, leaving the list built for
                    // the current range untouched.
                    if (generation != requestGeneration) return
                    isLoading = false
                    val jsonObject =
                        JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("itemDetails")
                    // The footer is taken off before new rows are appended and is put back below
                    // them only if more rows remain.
                    itemDetailVoucherAdapter.removeLoadingFooter()
                    for (index in 0 until jsonArray.length()) {
                        // Each row must carry guid, voucherNumber, sold, rate and qty; the first
                        // model argument is the fixed string "0".
                        val jsonData = jsonArray.get(index) as JSONObject
                        itemDetailsVoucherModels.add(
                            ItemDetailsVoucherModel(
                                "0",
                                jsonData.getString("guid"),
                                jsonData.getString("voucherNumber"),
                                jsonData.getString("sold"),
                                jsonData.getString("rate"),
                                jsonData.getString("qty")
                            )
                        )

                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    // With totalCounts 40, the first reply gives 15 rows and adds a footer, and
                    // the second reaches 30 and adds one again. The third brings 10 more, so 40 is
                    // no longer above 40, and isLastPage stops further loads.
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

                    // After each reply the empty message is shown only when no rows are loaded at
                    // all; otherwise the list is shown.
                    if (itemDetailsVoucherModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // Marks the last page so scrolling stops requesting. The list is hidden only when
                // no rows have loaded.
                override fun onFailure(errorMessage: String) {
                    // Failures from an older generation are ignored, the same as stale successes.
                    if (generation != requestGeneration) return
                    isLastPage = true
                    itemDetailVoucherAdapter.removeLoadingFooter()
                    if (itemDetailsVoucherModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }

            }, isLoader
        )

    }

    companion object {
        private const val PAGE_START = 1
    }

    /**
     * Back, from the system or from the left toolbar button, goes through Utility.killActivity
     * instead of the default handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

}
