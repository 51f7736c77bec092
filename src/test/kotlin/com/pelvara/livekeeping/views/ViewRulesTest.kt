/*
 * Checks two view helpers on a bare Activity. AmountTextWatcher trims typed amounts and reports
 * each change. The range date picker dialog passes both dates to its callback when OK is pressed.
 */
package com.pelvara.livekeeping.views

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.DatePicker
import android.widget.EditText
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewRulesTest {

    /**
     * A plain Activity, built for each test instance, gives the views and the dialog a context.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun amountKeepsTwoDecimalsAndReportsEachChange() {
        var changes = 0
        val field = EditText(activity)
        field.addTextChangedListener(AmountTextWatcher(field) { changes++ })
        // A lone point becomes "0." and "12.345" is cut to "12.34", not rounded up; the callback
        // counts one report per setText, two in all.
        field.setText(".")
        assertEquals("0.", field.text.toString())
        field.setText("12.345")
        assertEquals("12.34", field.text.toString())
        assertEquals(2, changes)
    }

    @Test
    fun rangePickerHandsOnBothDates() {
        var range = emptyList<Int>()
        val dialog = RangeSpinnerDatePickerDialogBuilder().context(activity)
            .callback { sDay, sMonth, sYear, eDay, eMonth, eYear -> range = listOf(sDay, sMonth, sYear, eDay, eMonth, eYear) }
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(2021, 3, 1).endDate(2022, 2, 31).build()
        dialog.show()
        // DatePicker months count from 0, so 11 is December; only the end picker is changed.
        dialog.findViewById<DatePicker>(R.id.dpRangeEnd)!!.updateDate(2021, 11, 15)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the OK click posted, so the callback has fired before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The start stays as given (1, 3, 2021); the end is the picked day, month index and year.
        assertEquals(listOf(1, 3, 2021, 15, 11, 2021), range)
    }
}
