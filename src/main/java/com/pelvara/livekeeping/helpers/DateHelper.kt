package com.pelvara.livekeeping.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Formats and parses dates with SimpleDateFormat patterns in English month names, so "dd MMM yy"
 * gives "01 Apr 20". Parsing a text that does not match the pattern throws ParseException from the
 * Calendar-returning functions; the text-to-text getFormattedDate returns "" instead.
 */
object DateHelper {

    fun getFormattedDate(dateFormat: String, calendar: Calendar): String {
        return SimpleDateFormat(dateFormat, Locale.ENGLISH).format(calendar.time)
    }

    /** Re-formats date from inputFormat to outputFormat. */
    fun getFormattedDate(inputFormat: String, outputFormat: String, date: String?): String {
        return try {
            SimpleDateFormat(outputFormat, Locale.ENGLISH).format(SimpleDateFormat(inputFormat, Locale.ENGLISH).parse(date ?: "")!!)
        } catch (e: ParseException) {
            ""
        }
    }

    fun getFormattedCalendar(dateFormat: String, date: String?): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = SimpleDateFormat(dateFormat, Locale.ENGLISH).parse(date ?: "")!!
        return calendar
    }

    /** As getFormattedCalendar, with the time of day set to midnight. */
    fun getFormattedCalendarRemoveTime(dateFormat: String, date: String?): Calendar {
        val calendar = getFormattedCalendar(dateFormat, date)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /** True when startDate is not after endDate, i.e. the two are in order. */
    fun compareDate(startDate: Date, endDate: Date): Boolean {
        return !startDate.after(endDate)
    }

    /** True when firstDate is before secondDate, e.g. a subscription end date before today's server date. */
    fun compareWithTwoDate(firstDate: Calendar, secondDate: Calendar): Boolean {
        return firstDate.before(secondDate)
    }

    /** Whole days from fromDate to toDate, negative when toDate is earlier. */
    fun differenceInDays(fromDate: Calendar, toDate: Calendar): Int {
        return ((toDate.timeInMillis - fromDate.timeInMillis) / (24 * 60 * 60 * 1000L)).toInt()
    }
}
