/*
 * Shows an expense report for one date range as a scrolling list, a grand total and a pie chart.
 * The range is kept in startDate and endDate as yyyy-MM-dd strings. It is seeded from
 * ApplicationLoader and can be changed three ways: the year arrows, a preset filter dialog, or a
 * custom range picker. Each change rewrites the underlined tvDate label and calls
 * sendRequestExpense. That method empties the shared list, posts the user, company and range to
 * the report endpoint, and lets only the newest response refill the list, total, visibility and
 * chart. Tapping a row opens ExpenseDetailActivity for that expense name and the same range.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ExpenseItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.ExpenseItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF
import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random

import org.json.JSONObject

class ExpenseActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Backing list for the adapter, which receives this same instance in onCreate. Clearing or
     * appending here changes what the RecyclerView shows once notifyDataSetChanged is called.
     */
    private var expenseItemModels: ArrayList<ExpenseItemModel> = ArrayList()
    private lateinit var expenseItemAdapter: ExpenseItemAdapter
    /**
     * Working date that the year arrows shift and that chooseFilter resets to now and then
     * mutates. After a preset pick, it holds the date the chosen branch last set, and later arrow
     * taps shift the year from there.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Range sent to the server and passed to the detail screen. It is written as yyyy-MM-dd
     * because openStartDatePicker parses it back with that pattern.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    /**
     * Incremented by each sendRequestExpense and captured per call. Callbacks compare it so that
     * only the latest request may touch the UI.
     */
    private var requestSerial = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_expense)

        val tvTitle = this.findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.text = this.resources.getString(R.string.str_expense)

        val llLeft = this.findViewById<LinearLayout>(R.id.llLeft)
        llLeft.setOnClickListener { onBackPressed() }

        val llRight = this.findViewById<LinearLayout>(R.id.llRight)
        llRight.visibility = View.INVISIBLE

        // Copies only the time value into this activity's own Calendar, so later set calls here
        // leave the application-level calendar unchanged.
        currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time
        startDate = ApplicationLoader.getInstance().getStartDate()
        endDate = ApplicationLoader.getInstance().getEndDate()
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(this.currentCalendar))

        val tvDate = this.findViewById<TextView>(R.id.tvDate)
        tvDate.setOnClickListener { chooseFilter() }

        val ivArrowLeft = this.findViewById<ImageView>(R.id.ivArrowLeft)
        ivArrowLeft.setOnClickListener { decreaseYear() }

        val ivArrowRight = this.findViewById<ImageView>(R.id.ivArrowRight)
        ivArrowRight.setOnClickListener { increaseYear() }

        // The activity passes itself as the click listener, so row taps arrive in onItemClick with
        // an index into expenseItemModels.
        expenseItemAdapter = ExpenseItemAdapter(this, expenseItemModels, this)
        val layoutManager = LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = this.resources.getDrawable(R.drawable.list_bar)
        dividerItemDecoration.setDrawable(drawable)
        this.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        this.findViewById<RecyclerView>(R.id.recyclerView).adapter = expenseItemAdapter
        // This must run after the adapter is assigned, because sendRequestExpense calls
        // notifyDataSetChanged on the lateinit adapter.
        sendRequestExpense()

        // Runs after the request has been started. A response delivered later replaces this zero
        // with the server's grand total, or with the zero placeholder on failure.
        this.findViewById<TextView>(R.id.tvTotalAmount).text = Utility.addRupeeSign(this.resources.getString(R.string.str_zero))
    }

    /**
     * Moves one year forward from whatever date currentCalendar holds and recomputes both ends
     * through FinancialYearHelper. It then relabels and refetches, so the label and the request
     * always match the new range.
     */
    private fun increaseYear() {
        this.currentCalendar.set(Calendar.YEAR, this.currentCalendar.get(Calendar.YEAR) + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(this.currentCalendar))
        sendRequestExpense()
    }

    /**
     * Mirror of increaseYear, stepping the working year back by one before recomputing,
     * relabelling and refetching.
     */
    private fun decreaseYear() {
        this.currentCalendar.set(Calendar.YEAR, this.currentCalendar.get(Calendar.YEAR) - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(this.currentCalendar))
        sendRequestExpense()
    }

    /**
     * Shared by the year arrows, the presets and the custom picker, so the same view shows either
     * a financial-year string or a "START To END" range. The text is wrapped in HTML underline
     * tags.
     */
    private fun updateFinancialYear(financialYear: String) {
        val tvDate = this.findViewById<TextView>(R.id.tvDate)
        tvDate.text = Html.fromHtml("<u>$financialYear</u>")
    }

    /**
     * Offers preset ranges by index from R.array.filter_array. Each branch fills the yyyy-MM-dd
     * range fields and local display labels. Indexes 0 to 7 then relabel and refetch, while 8
     * defers to the range picker.
     */
    private fun chooseFilter() {
        var startLabel = ""
        var endLabel = ""
        val builder = AlertDialog.Builder(this)
        val items = this.resources.getStringArray(R.array.filter_array)
        builder.setItems(items) { _, which ->
            currentCalendar = Calendar.getInstance()
            when (which) {
                0 -> {
                    // Today only: start and end are the same day.
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Yesterday. On the 1st, day 0 rolls back to the last day of the previous
                    // month under the default lenient calendar.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // The result is Sunday–Saturday of this week, whatever the locale's first day
                    // of week.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    // Current month from the 1st to getActualMaximum, so February in a leap year
                    // ends on the 29th.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // Previous month. In January, month index -1 wraps to December of the previous
                    // year under the lenient calendar.
                    currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                    endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // Calendar.MONTH is zero-based, so integer division groups months by three.
                    // For example, August is 7, 7 / 3 = 2, plus 1 gives quarter 3, which is July
                    // to September.
                    val quarter = (currentCalendar.get(Calendar.MONTH) / 3) + 1
                    when (quarter) {
                        1 -> {
                            // The day is set to 1 before the month changes. Otherwise a day such
                            // as 31 carried into a shorter month would roll into the following
                            // month when the fields are recomputed.
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JANUARY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            // The end month is set while the day is still 1, and only then moved
                            // to that month's actual last day.
                            currentCalendar.set(Calendar.MONTH, Calendar.MARCH)
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.APRIL)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.JUNE)
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }

                        3 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JULY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER)
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }

                        4 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.OCTOBER)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            startLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER)
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar)
                            endLabel = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                6 -> {
                    // Financial year containing today, with the bounds computed by
                    // FinancialYearHelper in both the request format and the label format.
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startLabel = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endLabel = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                7 -> {
                    // Same as the previous branch, but for the year before, reached by stepping
                    // the calendar back one year first.
                    currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startLabel = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endLabel = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                8 -> {
                    // Custom range: the return skips relabelling and refetching here. The picker's
                    // listener does both once a range is chosen.
                    openStartDatePicker()
                    return@setItems
                }
            }

            // Labels are uppercased, so a month abbreviation displays in capitals.
            updateFinancialYear("${startLabel.uppercase(Locale.getDefault())} To ${endLabel.uppercase(Locale.getDefault())}")
            sendRequestExpense()
        }

        val inflater = this.layoutInflater
        // The custom title layout is inflated without a parent because the dialog attaches it
        // through setCustomTitle.
        val dialogView: View = inflater.inflate(R.layout.dialog_title, null)
        dialogView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
        builder.setCustomTitle(dialogView)

        // Create and show the AlertDialog
        val dialog = builder.create()
        dialog.show()
    }

    private fun openStartDatePicker() {
        // Parses the current range back from yyyy-MM-dd so the picker opens on it. Calendar.MONTH
        // is zero-based and is passed through unchanged.
        val startCalenadar = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCalenadar = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)

        val datePickerUtils = RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(startCalenadar.get(Calendar.YEAR), startCalenadar.get(Calendar.MONTH), startCalenadar.get(Calendar.DAY_OF_MONTH))
            .endDate(endCalenadar.get(Calendar.YEAR), endCalenadar.get(Calendar.MONTH), endCalenadar.get(Calendar.DAY_OF_MONTH))
            .build()
        datePickerUtils.show()
    }

    /**
     * Rebuilds the chart configuration and data from the current contents of expenseItemModels. It
     * is called after every response, so an empty list yields a chart with no slices.
     */
    private fun pieChart() {
        this.findViewById<PieChart>(R.id.pieChart).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                Log.e("onValueSelected", "$e $h")
            }

            override fun onNothingSelected() {
                Log.e("onNothingSelected", "onNothingSelected")
            }
        })
        // Slices show their share of the total as a percentage, formatted by PercentFormatter
        // further down.
        this.findViewById<PieChart>(R.id.pieChart).setUsePercentValues(true)
        this.findViewById<PieChart>(R.id.pieChart).description.isEnabled = false
        this.findViewById<PieChart>(R.id.pieChart).setExtraOffsets(10f, 10f, 10f, 5f)
        this.findViewById<PieChart>(R.id.pieChart).setDragDecelerationFrictionCoef(0.95f)
        this.findViewById<PieChart>(R.id.pieChart).isDrawHoleEnabled = true
        this.findViewById<PieChart>(R.id.pieChart).setHoleColor(Color.WHITE)
        this.findViewById<PieChart>(R.id.pieChart).holeRadius = 45f
        this.findViewById<PieChart>(R.id.pieChart).transparentCircleRadius = 45f
        this.findViewById<PieChart>(R.id.pieChart).rotationAngle = 180f
        this.findViewById<PieChart>(R.id.pieChart).setDrawEntryLabels(true)
        this.findViewById<PieChart>(R.id.pieChart).isRotationEnabled = true
        this.findViewById<PieChart>(R.id.pieChart).isHighlightPerTapEnabled = true
        this.findViewById<PieChart>(R.id.pieChart).setUnbindEnabled(true)
        // The Y animation is restarted on each call, so every refetch replays it.
        this.findViewById<PieChart>(R.id.pieChart).animateY(1000)


        val l: Legend = this.findViewById<PieChart>(R.id.pieChart).legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.xEntrySpace = 4f
        l.yEntrySpace = 0f
        l.form = Legend.LegendForm.SQUARE
        l.yOffset = 5f
        l.isWordWrapEnabled = true
        this.findViewById<PieChart>(R.id.pieChart).setEntryLabelColor(Color.WHITE)
        this.findViewById<PieChart>(R.id.pieChart).setEntryLabelTextSize(12f)


        val entries: ArrayList<PieEntry> = ArrayList()
        val values: ArrayList<Int> = ArrayList()

        for (i in expenseItemModels.indices) {
            entries.add(PieEntry(Utility.getAbsoluteValue(expenseItemModels[i].expenseAmount.toDouble()).toFloat(), expenseItemModels[i].expenseName))
        }

        // Each call draws a fresh random opaque colour per slice from channels 0 to 255, so
        // colours change on every redraw and two slices can come out alike.
        val rnd = Random()
        for (i in entries.indices) {
            val red: Int = rnd.nextInt(256)
            val green: Int = rnd.nextInt(256)
            val blue: Int = rnd.nextInt(256)
            val color: Int = Color.argb(255, red, green, blue)
            values.add(color)
        }

        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawValues(true)
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        dataSet.colors = values
        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.WHITE)
        data.isHighlightEnabled = true
        this.findViewById<PieChart>(R.id.pieChart).data = data
        this.findViewById<PieChart>(R.id.pieChart).invalidate()


    }

    /**
     * Passes the row's name together with the range currently shown, so the detail screen covers
     * the same period as this list.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(this, ExpenseDetailActivity::class.java)
        intent.putExtra("name", expenseItemModels[position].expenseName)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        Utility.callActivity(this, intent)
    }

    /**
     * Property initializer runs when the activity is constructed, so the listener already exists
     * when openStartDatePicker references it.
     */
    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener {
        override fun onRangeSelectedClick(sDay: Int, sMonth: Int, sYear: Int, eDay: Int, eMonth: Int, eYear: Int) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")

            // Starts from now and replaces only year, month and day, so the time of day stays at
            // the current moment. The month is stored as given, so the picker must report it
            // zero-based.
            var startCal = Calendar.getInstance()
            startCal.set(Calendar.YEAR, sYear)
            startCal.set(Calendar.MONTH, sMonth)
            startCal.set(Calendar.DAY_OF_MONTH, sDay)

            var endCal = Calendar.getInstance()
            endCal.set(Calendar.YEAR, eYear)
            endCal.set(Calendar.MONTH, eMonth)
            endCal.set(Calendar.DAY_OF_MONTH, eDay)

            var startDateLabel: String
            var endDateLabel: String

            // When compareDate returns true, the picked order is kept. Otherwise the two ends are
            // swapped, so startDate takes the second date and endDate the first.
            if (DateHelper.compareDate(startCal.time, endCal.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCal)
                startDateLabel = DateHelper.getFormattedDate("dd MMM yy", startCal)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)
                endDateLabel = DateHelper.getFormattedDate("dd MMM yy", endCal)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCal)
                endDateLabel = DateHelper.getFormattedDate("dd MMM yy", startCal)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal)
                startDateLabel = DateHelper.getFormattedDate("dd MMM yy", endCal)
            }

            updateFinancialYear("${startDateLabel.uppercase(Locale.getDefault())} To ${endDateLabel.uppercase(Locale.getDefault())}")
            sendRequestExpense()
        }
    }

    private fun sendRequestExpense() {
        // Empties the list and view before the request is sent, so stale rows never sit beside a
        // new range's label while it loads.
        expenseItemModels.clear()
        expenseItemAdapter.notifyDataSetChanged()
        val serial = ++requestSerial

        val jsonObject = JsonObject()
        // Request body carries the logged-in user and company ids, the range, and an empty
        // searchTerm.
        jsonObject.addProperty("userId",  LoginHelper.getInstance().getUserData().userId)
        jsonObject.addProperty("companyId",  LoginHelper.getInstance().getUserData().companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("searchTerm", "")

        val apiCallingHelper = ApiCallingHelper()
        // The endpoint path is passed as written to WebLinks.getUrl.
        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Reports/getExpansesReports"), jsonObject, object :
            ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // Drops a late reply to an older request. For example, two quick arrow taps give
                // serials 1 and 2, and a slow response for 1 is ignored.
                if (serial != requestSerial) return
                try {
                    // Expects data.grandTotal and data.expanses, an array of objects with name and
                    // amount. A missing key throws JSONException and ends parsing early.
                    val jObj = JSONObject(response)
                    val jData = jObj.getJSONObject("data")
                    // The total is shown before the rows are read, so a parse failure later in the
                    // array can leave a new total beside a partial list.
                    findViewById<TextView>(R.id.tvTotalAmount).text = Utility.getAbsoluteAmountInFormatDebitCredit(jData.getString("grandTotal"))
                    val jArrayExpense = jData.getJSONArray("expanses")
                    for (i in 0 until jArrayExpense.length()) {
                        expenseItemModels.add(ExpenseItemModel("0", jArrayExpense.getJSONObject(i).getString("name"), jArrayExpense.getJSONObject(i).getString("amount")))
                    }

                    expenseItemAdapter.notifyDataSetChanged()

                    // An empty array swaps the list and chart for the tvNoData message, and a
                    // non-empty one shows them again.
                    if (expenseItemModels.size == 0) {
                        this@ExpenseActivity.findViewById<TextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                        this@ExpenseActivity.findViewById<RecyclerView>(R.id.recyclerView).visibility =
                            View.GONE
                        this@ExpenseActivity.findViewById<PieChart>(R.id.pieChart).visibility =
                            View.GONE
                    } else {
                        this@ExpenseActivity.findViewById<TextView>(R.id.tvNoData).visibility =
                            View.GONE
                        this@ExpenseActivity.findViewById<RecyclerView>(R.id.recyclerView).visibility =
                            View.VISIBLE
                        this@ExpenseActivity.findViewById<PieChart>(R.id.pieChart).visibility =
                            View.VISIBLE
                    }

                    pieChart()

                } catch (e: Exception) {
                    // Parsing errors are only logged. The UI keeps whatever this handler had
                    // already applied.
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                if (serial != requestSerial) return
                // Failure resets the total to zero and redraws the chart from the list that was
                // cleared when this request started.
                this@ExpenseActivity.findViewById<TextView>(R.id.tvTotalAmount).text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                pieChart()
                expenseItemAdapter.notifyDataSetChanged()

                if (expenseItemModels.size == 0) {
                    this@ExpenseActivity.findViewById<TextView>(R.id.tvNoData).visibility =
                        View.VISIBLE
                    this@ExpenseActivity.findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.GONE
                    this@ExpenseActivity.findViewById<PieChart>(R.id.pieChart).visibility =
                        View.GONE
                } else {
                    this@ExpenseActivity.findViewById<TextView>(R.id.tvNoData).visibility =
                        View.GONE
                    this@ExpenseActivity.findViewById<RecyclerView>(R.id.recyclerView).visibility =
                        View.VISIBLE
                    this@ExpenseActivity.findViewById<PieChart>(R.id.pieChart).visibility =
                        View.VISIBLE
                }
            }
        })
    }
}
