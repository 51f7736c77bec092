/*
 * Applies a date picked in the custom-date dialog as the inactive-items filter. The calendar is
 * set to midnight of that day and formatted as yyyy-MM-dd, and then the owning activity updates
 * its label and filter and reloads the list.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.widget.DatePicker

import com.pelvara.livekeeping.helpers.DateHelper

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

internal class DaysDatePickerListener (val filterListener: DaysFilterClickListener ,val cc: Calendar) :
    DatePickerDialog.OnDateSetListener {
    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        var monthVal: Int = month
        cc!!.set(year, monthVal, day, 0, 0, 0)
        cc.set(Calendar.MILLISECOND, 0)
        filterListener.e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
        val cur_date = Date()
        val c = cc.time
        // Example: with cur_date at 15:00 on the 20th and the 10th picked, the gap is 10 days 15
        // hours, which truncates to "10 Days".
        val date_diff = filterListener.activity.getUnitBetweenDates(filterListener.activity.cur_date, c, TimeUnit.DAYS).toString()+" Days"
        filterListener.activity.updateDate(filterListener.e, date_diff)
        filterListener.activity.filterBy = filterListener.e
        filterListener.activity.callLedgerItems()
    }
}
