package com.pelvara.livekeeping.views.datePicker

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import com.pelvara.livekeeping.R

/**
 * Builds a dialog with two spinner date pickers, start and end, set to the given dates. Done hands
 * both picks (months 0-based, as in Calendar.MONTH) to the callback as they are, even when the end
 * lies before the start.
 */
class RangeSpinnerDatePickerDialogBuilder {
    private lateinit var context: Context
    private lateinit var callback: OnRangeDateSelectedListener
    private var spinnerTheme = 0
    private var startYear = 0
    private var startMonth = 0
    private var startDay = 0
    private var endYear = 0
    private var endMonth = 0
    private var endDay = 0

    fun context(context: Context) = apply { this.context = context }

    fun callback(callback: OnRangeDateSelectedListener) = apply { this.callback = callback }

    fun spinnerTheme(spinnerTheme: Int) = apply { this.spinnerTheme = spinnerTheme }

    fun startDate(year: Int, month: Int, day: Int) = apply {
        startYear = year
        startMonth = month
        startDay = day
    }

    fun endDate(year: Int, month: Int, day: Int) = apply {
        endYear = year
        endMonth = month
        endDay = day
    }

    fun build(): AlertDialog {
        val view = LayoutInflater.from(ContextThemeWrapper(context, spinnerTheme))
            .inflate(R.layout.views_range_date_picker, null)
        val dpStart = view.findViewById<DatePicker>(R.id.dpRangeStart)
        val dpEnd = view.findViewById<DatePicker>(R.id.dpRangeEnd)
        dpStart.updateDate(startYear, startMonth, startDay)
        dpEnd.updateDate(endYear, endMonth, endDay)
        return AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(R.string.str_done) { _, _ ->
                callback.onRangeSelectedClick(
                    dpStart.dayOfMonth, dpStart.month, dpStart.year,
                    dpEnd.dayOfMonth, dpEnd.month, dpEnd.year
                )
            }
            .setNegativeButton(R.string.str_cancel, null)
            .create()
    }
}
