/*
 * Checks that LoginHelper keeps the signed-in user until it is cleared. It also checks that
 * FinancialYearHelper places a date in a financial year taken from the day and month of the stored
 * companyStartYear; the 2019 year of that start appears in none of the results.
 */
package com.pelvara.livekeeping.helpers

import com.pelvara.livekeeping.api.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class LoginHelperTest {

    @Test
    fun keepsTheUserAndItsFinancialYearUntilCleared() {
        // Assumes no user is stored when the test begins.
        assertFalse(LoginHelper.getInstance().isLoggedIn)
        LoginHelper.getInstance().userData = User(mainUserId = "1001", companyId = "101",
            companyStartYear = GregorianCalendar(2019, Calendar.APRIL, 1))

        // Read back from the stored copy, as after a restart.
        assertTrue(LoginHelper.instance.isLoggedIn)
        assertEquals("101", LoginHelper.instance.userData.companyId)
        // With a 1 April start, 10 March 2021 falls before 1 April 2021, so it belongs to the year
        // that began on 1 April 2020.
        assertEquals("01 APR 20 To 31 MAR 21",
            FinancialYearHelper.displayFinancialYear(GregorianCalendar(2021, Calendar.MARCH, 10)))
        // 10 April 2021 is on or after 1 April 2021, so the year starts then and ends on 31 March
        // 2022.
        assertEquals("2021-04-01",
            FinancialYearHelper.displayFinancialStartDate(GregorianCalendar(2021, Calendar.APRIL, 10), "yyyy-MM-dd"))
        assertEquals("2022-03-31",
            FinancialYearHelper.displayFinancialEndDate(GregorianCalendar(2021, Calendar.APRIL, 10), "yyyy-MM-dd"))
        // A year from 15 April: 10 April still belongs to the year that began the April before.
        LoginHelper.getInstance().userData = User(mainUserId = "1001", companyId = "101",
            companyStartYear = GregorianCalendar(2019, Calendar.APRIL, 15))
        assertEquals("15 APR 20 To 14 APR 21",
            FinancialYearHelper.displayFinancialYear(GregorianCalendar(2021, Calendar.APRIL, 10)))

        LoginHelper.getInstance().clearUserData()
        assertFalse(LoginHelper.getInstance().isLoggedIn)
    }
}
