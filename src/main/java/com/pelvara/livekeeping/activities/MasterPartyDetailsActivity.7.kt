package com.pelvara.livekeeping.activities

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.DateHelper.getFormattedDate
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import java.util.Calendar
import java.util.Locale

/**
 * Screen holding a date range; each change stores the range as query dates, shows it as a label
 * and calls refreshCurrent().
 */
class MasterPartyDetailsActivity : AppCompatActivity(),SearchingViewTwo.OnQueryTextListener{

    /**
     * Query-format bounds ("yyyy-MM-dd"); chosen presets and the range picker both overwrite them.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    private var currentCalendar:Calendar? = null

    /**
     * Range-picker result: keeps the query-format dates and labels with the display-format ones,
     * the same as the presets.
     */
    private val onRangeDateSelectedListener = object: OnRangeDateSelectedListener {
        override fun onDateRange(startDate:String,startFormattedDate:String,endDate:String,endFormattedDate:String) {
            this@MasterPartyDetailsActivity.startDate = startDate
            this@MasterPartyDetailsActivity.endDate = endDate
            updateFinancialYear("${startFormattedDate.uppercase()} To ${endFormattedDate.uppercase()}")
            refreshCurrent()
        }
    }

    /**
     * Item positions must stay in step with R.array.filter_array: 0..8 map to the cases below, and
     * a reordered array silently changes which range is applied.
     */
    private fun chooseFilter(){
        val itemArray = resources.getStringArray(R.array.filter_array)
        val dialog = AlertDialog.Builder(this)
               .setItems(itemArray) { dialog, i ->
                   currentCalendar = Calendar.getInstance()
                   // Display texts of the chosen range; startDate and endDate keep the query format
                   var startD:String = ""
                   var endD:String = ""
                   // currentCalendar is recreated at "now" on every pick, so earlier picks that
                   // moved it do not leak into this one.
                   when(i){
                       //For Current Day
                       0 -> {
                           startDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy",currentCalendar!!)
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Previous Day
                       1 -> {
                           // Lenient Calendar rolls day 0 back into the previous month, e.g. 1 Mar
                           // becomes the last day of Feb.
                           currentCalendar!!.set(Calendar.DAY_OF_MONTH, currentCalendar!!.get(Calendar.DAY_OF_MONTH) - 1)
                           startDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy",currentCalendar!!)
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Current Week
                       2 -> {
                           // Start is formatted before the calendar moves to Saturday; both ends
                           // reuse the one Calendar, so reordering these lines corrupts the start.
                           currentCalendar!!.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                           startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                           currentCalendar!!.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Current Month
                       3 -> {
                           currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                           startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                           // getActualMaximum gives this month's length, e.g. 29 for February in a
                           // leap year, 30 for April.
                           currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Previous Month
                       4 -> {
                           // January (0) minus one is -1, which lenient Calendar resolves to
                           // December of the previous year. Day 1 is set before the next read, so
                           // a day such as 31 never overflows into the following month.
                           currentCalendar!!.set(Calendar.MONTH, currentCalendar!!.get(Calendar.MONTH) -1)
                           currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                           startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                           startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                           currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                           endDate = getFormattedDate("yyyy-MM-dd",currentCalendar!!)
                           endD = getFormattedDate("dd MMM yy",currentCalendar!!)
                       }
                       //For Current Quarterly
                       5 -> {
                           val currentMonth = currentCalendar!!.get(Calendar.MONTH)
                           // Calendar.MONTH is zero-based: August is 7, so 7 / 3 + 1 = quarter 3.
                           val quarter = currentMonth / 3 + 1
                           when (quarter) {
                               // Day is reset to 1 before the month changes so the start date is
                               // the quarter's first day; the end day is then taken from the
                               // quarter's last month.
                               1 -> {
                                   //JAN-MAR
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.JANUARY)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.MARCH)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                               2 -> {
                                   // APR-JUN
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.APRIL)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.JUNE)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                               3 -> {
                                   //JUL-SEP
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.JULY)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.SEPTEMBER)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                               4 -> {
                                   //OCT-DEC
                                   currentCalendar!!.set(Calendar.DAY_OF_MONTH, 1)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.OCTOBER)
                                   startDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   startD = getFormattedDate("dd MMM yy", currentCalendar!!)
                                   currentCalendar!!.set(Calendar.MONTH, Calendar.DECEMBER)
                                   currentCalendar!!.set(Calendar.DATE, currentCalendar!!.getActualMaximum(Calendar.DAY_OF_MONTH))
                                   endDate = getFormattedDate("yyyy-MM-dd", currentCalendar!!)
                                   endD = getFormattedDate("dd MMM yy", currentCalendar!!)
                               }
                           }
                       }
                       //For Current Financial Year
                       6 -> {
                           startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"yyyy-MM-dd")
                           startD = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"dd MMM yy")
                           endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"yyyy-MM-dd")
                           endD = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"dd MMM yy")
                       }
                       //For Previous Financial Year
                       7 -> {
                           // Shifting the year back one makes the helper derive both ends of the
                           // previous financial year from the shifted calendar.
                           currentCalendar!!.set(Calendar.YEAR, currentCalendar!!.get(Calendar.YEAR) - 1)
                           startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"yyyy-MM-dd")
                           startD = FinancialYearHelper.displayFinancialStartDate(currentCalendar!!,"dd MMM yy")
                           endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"yyyy-MM-dd")
                           endD = FinancialYearHelper.displayFinancialEndDate(currentCalendar!!,"dd MMM yy")
                       }
                       //For Date Range
                       8 -> {
                           // The range picker is asynchronous: the label and refresh happen in
                           // onRangeDateSelectedListener, so the shared tail below is skipped.
                           openStartDatePicker()
                           return@setItems
                       }
                   }
                   // Shared tail for presets 0..7: label uses the display strings, while
                   // refreshCurrent() works from startDate/endDate.
                   updateFinancialYear("${startD.uppercase(Locale.getDefault())} To ${endD.uppercase(Locale.getDefault())}")
                   refreshCurrent()
               }

            val inflater = layoutInflater
            // Null parent because the view becomes the dialog's custom title and has no container
            // yet.
            val view = inflater.inflate(R.layout.dialog_title, null)
            view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_time)
            dialog.setCustomTitle(view)
        dialog.create().show()
    }

    private fun openStartDatePicker() {
        // Picker opens on the current range; Calendar.MONTH is passed on zero-based, as read.
        val startMyFormattedCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd",startDate)
        val endMyFormattedCalendar = DateHelper.getFormattedCalendar("yyyy-MM-dd",endDate)
        RangeSpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(onRangeDateSelectedListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .startDate(startMyFormattedCalendar.get(Calendar.YEAR),startMyFormattedCalendar.get(Calendar.MONTH),startMyFormattedCalendar.get(Calendar.DAY_OF_MONTH))
                .endDate(endMyFormattedCalendar.get(Calendar.YEAR),endMyFormattedCalendar.get(Calendar.MONTH),endMyFormattedCalendar.get(Calendar.DAY_OF_MONTH))
                .build()
                .show()
    }
}
