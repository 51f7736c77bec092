/*
 * Works out which financial year a date falls in and formats that year's first and last day,
 * taking the start month and day from the logged-in user's companyStartYear Calendar. Two private
 * helpers give the calendar year a financial year starts in: one by month alone, one also checking
 * the day within the start month. The plain functions run from the company start day to the day
 * before it a year later; the Temp functions ignore the day, running from the first of the start
 * month to the last day of the month before it.
 */
package com.pelvara.livekeeping.helpers

import java.util.Calendar

object FinancialYearHelper {


    /*
    Get the year in which the financial year containing the date starts,
    e.g. 2020 for 29 Nov 2020 if the start month is April
     */
    private fun getFiscalYear(date: Calendar, companyStartDateMonth: Int): Int {
        var finalYear = 0
        val month = date.get(Calendar.MONTH)//0 = Jan, 1 = Feb, 2 = Mar, 3 = Apr, 4 = May ...
        val year = date.get(Calendar.YEAR)

        // Months before the start month belong to a year that began in the previous calendar year:
        // with an April start (3), February 2021 gives 2020 and April 2021 gives 2021.
        if (month < companyStartDateMonth)
            finalYear = year - 1
        else
            finalYear = year

        return finalYear
    }

    /*
    Same as above, but a date in the start month before the start day belongs to the previous year
     */
    private fun getFiscalYearByDay(date: Calendar, companyStartDate: Calendar): Int {
        val startMonth = companyStartDate.get(Calendar.MONTH)
        val year = getFiscalYear(date, startMonth)
        // With a start of 15 April, 10 April 2021 falls in the 2020 year while 20 April 2021 falls
        // in 2021; other months follow the month-only rule.
        return if (date.get(Calendar.MONTH) == startMonth && date.get(Calendar.DAY_OF_MONTH) < companyStartDate.get(Calendar.DAY_OF_MONTH)) year - 1 else year
    }

    /*
    Get Financial year as "dd MMM yy To dd MMM yy"
     */
    fun displayFinancialYear(date: Calendar): String {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        // Copying the input means the set calls below leave the caller's Calendar untouched; the
        // time of day is carried over.
        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYearByDay(mainDate, companyStartYear)

        // Year, month and day are all set before anything reads the Calendar, so an input day such
        // as 31 is never resolved against the start month on its own.
        mainDate.set(Calendar.YEAR, financialYear)
        mainDate.set(Calendar.MONTH, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.DAY_OF_MONTH, companyStartYear.get(Calendar.DAY_OF_MONTH))

        val financialStartDate = DateHelper.getFormattedDate("dd MMM yy", mainDate).toUpperCase()

        mainDate.set(Calendar.YEAR, financialYear + 1)
        // Day minus one relies on the default lenient Calendar rolling back: a start of 1 April
        // 2020 becomes day 0 of April 2021, which resolves to 31 March 2021, giving "01 APR 20 To
        // 31 MAR 21".
        mainDate.set(Calendar.DAY_OF_MONTH, mainDate.get(Calendar.DAY_OF_MONTH) - 1)

        val financialEndDate = DateHelper.getFormattedDate("dd MMM yy", mainDate).toUpperCase()

        return "${financialStartDate} To ${financialEndDate}"
    }

    /*
    Get Financial Start Date in the given format
     */
    fun displayFinancialStartDate(date: Calendar, format: String): String {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYearByDay(mainDate, companyStartYear)

        mainDate.set(Calendar.YEAR, financialYear)
        mainDate.set(Calendar.MONTH, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.DAY_OF_MONTH, companyStartYear.get(Calendar.DAY_OF_MONTH))

        // Same start date as displayFinancialYear, but in the caller's pattern and not
        // upper-cased.
        return DateHelper.getFormattedDate(format, mainDate)
    }

    /*
    Get Financial End Date in the given format
     */
    fun displayFinancialEndDate(date: Calendar, format: String): String {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYearByDay(mainDate, companyStartYear)

        mainDate.set(Calendar.YEAR, financialYear)
        mainDate.set(Calendar.MONTH, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.DAY_OF_MONTH, companyStartYear.get(Calendar.DAY_OF_MONTH))

        // mainDate now sits in the start month, so this returns financialYear again, and the end
        // lands one day before the start day a year later.
        val financialEndYear = getFiscalYear(mainDate, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.YEAR, financialEndYear + 1)
        mainDate.set(Calendar.DAY_OF_MONTH, mainDate.get(Calendar.DAY_OF_MONTH) - 1)

        return DateHelper.getFormattedDate(format, mainDate)
    }

    /**
     * Same end date as the String overload, returned as the Calendar itself.
     */
    fun displayFinancialEndDate(date: Calendar): Calendar {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYearByDay(mainDate, companyStartYear)

        mainDate.set(Calendar.YEAR, financialYear)
        mainDate.set(Calendar.MONTH, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.DAY_OF_MONTH, companyStartYear.get(Calendar.DAY_OF_MONTH))

        val financialEndYear = getFiscalYear(mainDate, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.YEAR, financialEndYear + 1)
        mainDate.set(Calendar.DAY_OF_MONTH, mainDate.get(Calendar.DAY_OF_MONTH) - 1)

        return mainDate
    }

    /*
    Get Financial year as "dd MMM yy To dd MMM yy", from the first day of the
    start month to the last day of the end month
     */
    fun displayFinancialYearTemp(date: Calendar): String {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        // Month only: with a 15 April start, 10 April 2021 counts in the 2021 year here, unlike in
        // the functions above.
        val financialYear = getFiscalYear(mainDate, companyStartYear.get(Calendar.MONTH))

        mainDate.set(Calendar.YEAR, financialYear)
        mainDate.set(Calendar.MONTH, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.DAY_OF_MONTH, 1)

        val financialStartDate = DateHelper.getFormattedDate("dd MMM yy", mainDate).toUpperCase()

        val secondDate = Calendar.getInstance()
        secondDate.time = date.time

        // Only a January start keeps the end in the same calendar year. Every other start
        // ends in the next year.
        if (companyStartYear.get(Calendar.MONTH) == 0)
            secondDate.set(Calendar.YEAR, financialYear)
        else
            secondDate.set(Calendar.YEAR, financialYear + 1)

        // Day 1 is set before the month so that an input day like 31 can't push a short end month
        // such as February into March before getActualMaximum reads it.
        secondDate.set(Calendar.DAY_OF_MONTH, 1)
        secondDate.set(Calendar.MONTH, getEndMonth(companyStartYear.get(Calendar.MONTH)))
        // An April start ends in March (getEndMonth(3) = 2), so 29 Nov 2020 gives "01 APR 20 To 31
        // MAR 21"; a March start ends on 28 or 29 February as the year requires.
        secondDate.set(Calendar.DAY_OF_MONTH, secondDate.getActualMaximum(Calendar.DAY_OF_MONTH))

        val financialEndDate = DateHelper.getFormattedDate("dd MMM yy", secondDate).toUpperCase()

        return "${financialStartDate} To $financialEndDate"
    }

    fun displayFinancialStartDateTemp(date: Calendar, format: String): String {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYear(mainDate, companyStartYear.get(Calendar.MONTH))

        mainDate.set(Calendar.YEAR, financialYear)
        mainDate.set(Calendar.MONTH, companyStartYear.get(Calendar.MONTH))
        mainDate.set(Calendar.DAY_OF_MONTH, 1)

        return DateHelper.getFormattedDate(format, mainDate)
    }

    /**
     * Same end date as displayFinancialYearTemp, in the caller's format and not upper-cased.
     */
    fun displayFinancialEndDateTemp(date: Calendar, format: String): String {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYear(mainDate, companyStartYear.get(Calendar.MONTH))

        if (companyStartYear.get(Calendar.MONTH) == 0)
            mainDate.set(Calendar.YEAR, financialYear)
        else
            mainDate.set(Calendar.YEAR, financialYear + 1)

        mainDate.set(Calendar.DAY_OF_MONTH, 1)
        mainDate.set(Calendar.MONTH, getEndMonth(companyStartYear.get(Calendar.MONTH)))
        mainDate.set(Calendar.DAY_OF_MONTH, mainDate.getActualMaximum(Calendar.DAY_OF_MONTH))

        return DateHelper.getFormattedDate(format, mainDate)
    }

    fun displayFinancialEndDateTemp(date: Calendar): Calendar {
        val companyStartYear = LoginHelper.instance.userData.companyStartYear

        val mainDate = Calendar.getInstance()
        mainDate.time = date.time

        val financialYear = getFiscalYear(mainDate, companyStartYear.get(Calendar.MONTH))

        if (companyStartYear.get(Calendar.MONTH) == 0)
            mainDate.set(Calendar.YEAR, financialYear)
        else
            mainDate.set(Calendar.YEAR, financialYear + 1)

        mainDate.set(Calendar.DAY_OF_MONTH, 1)
        mainDate.set(Calendar.MONTH, getEndMonth(companyStartYear.get(Calendar.MONTH)))
        mainDate.set(Calendar.DAY_OF_MONTH, mainDate.getActualMaximum(Calendar.DAY_OF_MONTH))

        return mainDate
    }

    //0 = January, 11 = December
    private fun getEndMonth(startMonth: Int): Int {
        // Maps a 0-based start month to the month before it: 0 to 11, 2..11 to one less, and 1 or
        // any out-of-range value to 0.
        return when (startMonth) {
            0 -> 11
            in 2..11 -> startMonth - 1
            else -> 0
        }
    }
}
