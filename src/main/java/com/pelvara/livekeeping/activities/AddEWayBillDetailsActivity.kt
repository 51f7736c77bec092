/*
 * Shows a form of shipping, order, invoice and e-way bill details, fills it from the string extras
 * of the launching Intent, and returns the edited values as extras on a result Intent. onCreate
 * wires the click handlers, then fetchDetails fills the fields and locks the form when the
 * "status" extra is false. Each date field keeps its own Calendar, which a DatePickerDialog
 * listener updates and which is shown as "dd MMM yy". onClickSave runs only after checkValidation
 * passes: it turns dates back into "yyyy-MM-dd" strings, sets RESULT_OK and closes through
 * Utility.killActivity.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import java.util.Calendar

class AddEWayBillDetailsActivity : AppCompatActivity() {
    /**
     * Each Calendar holds the chosen date for one field and starts at the current time, so a
     * picker opened on a field with no incoming date starts at today.
     */
    private var calenderShippingDate: Calendar = Calendar.getInstance()
    private var calenderOrderDate: Calendar = Calendar.getInstance()
    private var calenderInvoiceDate: Calendar = Calendar.getInstance()
    private var calenderEWayDate: Calendar = Calendar.getInstance()
    /**
     * The voucher date is never shown or saved; it is only the bound the order-date listener
     * checks against, and it stays at the current time unless a non-empty "voucherDate" extra
     * arrives.
     */
    private var calenderVoucherDate: Calendar = Calendar.getInstance()
    /**
     * These year, month and day copies mirror the matching Calendar; the month is zero-based, as
     * Calendar.MONTH is.
     */
    private var yearShippingDate: Int = 0
    private var dayShippingDate: Int = 0
    private var monthShippingDate: Int = 0
    private var yearOrderDate: Int = 0
    private var dayOrderDate: Int = 0
    private var monthOrderDate: Int = 0
    private var yearInvoiceDate: Int = 0
    private var dayInvoiceDate: Int = 0
    private var monthInvoiceDate: Int = 0
    private var yearEWayDate: Int = 0
    private var dayEWayDate: Int = 0
    private var monthEWayDate: Int = 0
    /**
     * Every click handler and the save button check this flag, and only a "status" extra of false
     * turns it off.
     */
    private var isEdited: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_eway_bill_details)

        // The header is reused with the advanced-settings title, and its right-hand slot is
        // hidden.
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.apply {
            text = resources.getString(R.string.str_advanced_settings)
        }
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        // The e-way date and its parts are set to today before fetchDetails runs, so they keep
        // that value when no "billDate" extra is present.
        calenderEWayDate = Calendar.getInstance()
        yearEWayDate = calenderEWayDate.get(Calendar.YEAR)
        monthEWayDate = calenderEWayDate.get(Calendar.MONTH)
        dayEWayDate = calenderEWayDate.get(Calendar.DAY_OF_MONTH)
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // The && stops early, so the validation dialog never appears while the form is
            // read-only.
            if (isEdited && checkValidation()) onClickSave()
        }

        findViewById<RelativeLayout>(R.id.rlSelectShippingDate).setOnClickListener {
            if (isEdited) onClickSelectShippingDate()
        }
        findViewById<EditText>(R.id.etSelectShippingDate).setOnClickListener {
            if (isEdited) onClickSelectShippingDate()
        }
        findViewById<RelativeLayout>(R.id.rlSelectOrderDate).setOnClickListener {
            if (isEdited) onClickSelectOrderDate()
        }
        findViewById<EditText>(R.id.etSelectOrderDate).setOnClickListener {
            if (isEdited) onClickSelectOrderDate()
        }
        findViewById<RelativeLayout>(R.id.rlSelectInvoiceDate).setOnClickListener {
            if (isEdited) onClickSelectInvoiceDate()
        }
        findViewById<EditText>(R.id.etSelectInvoiceDate).setOnClickListener {
            if (isEdited) onClickSelectInvoiceDate()
        }


        findViewById<RelativeLayout>(R.id.rlSelectEWayDate).setOnClickListener {
            if (isEdited) onClickSelectEWayDate()
        }
        findViewById<EditText>(R.id.etSelectEWayDate).setOnClickListener {
            if (isEdited) onClickSelectEWayDate()
        }

        // fetchDetails must run first, because it may replace calenderEWayDate from "billDate".
        // Only then is the field text written. Unlike the other date fields, the e-way date field
        // is therefore never empty after onCreate.
        fetchDetails()
        findViewById<EditText>(R.id.etSelectEWayDate).setText(
            DateHelper.getFormattedDate("dd MMM yy", calenderEWayDate)
        )
    }

    private fun fetchDetails() {
        // A missing "status" extra leaves the form editable. The default of true covers the case
        // where the key is present but is not a boolean.
        if (intent.hasExtra("status")) {
            isEdited =
                intent.getBooleanExtra("status", true)
            // Read-only mode hides Save and disables the text fields, while the date rows stay
            // clickable. Their handlers do nothing here because isEdited is false.
            if (!isEdited) {
                findViewById<Button>(R.id.btnSave).visibility = View.GONE
                findViewById<EditText>(R.id.etDeliveryNote).isEnabled = false
                findViewById<EditText>(R.id.etDespatchDocNo).isEnabled = false
                findViewById<EditText>(R.id.etDespatchedThrough).isEnabled = false
                findViewById<EditText>(R.id.etDestination).isEnabled = false
                findViewById<EditText>(R.id.etBillLadingLRRRNo).isEnabled = false
                findViewById<EditText>(R.id.etMotorVehicleNo).isEnabled = false
                findViewById<EditText>(R.id.etOrderNo).isEnabled = false
                findViewById<EditText>(R.id.etModeTermsOfPayment).isEnabled = false
                findViewById<EditText>(R.id.etOtherReferences).isEnabled = false

                findViewById<EditText>(R.id.etTermsOfDelivery).isEnabled = false
                findViewById<EditText>(R.id.etEWayBillNo).isEnabled = false
            }
        }
        if (intent.hasExtra("voucherDate")) {
            // An empty voucherDate leaves the bound at the current time.
            if (intent.getStringExtra("voucherDate")!!.length > 0) {
                calenderVoucherDate = DateHelper.getFormattedCalendar(
                    "yyyy-MM-dd",
                    intent.getStringExtra("voucherDate")
                )
            }
        }
        if (intent.hasExtra("basicShippingDate")) {
            // A blank or whitespace-only date leaves both the calendar and the visible field
            // untouched. onClickSave then sends "" for this date because the field is empty.
            if (intent.getStringExtra("basicShippingDate")!!.trim().length > 0) {
                calenderShippingDate = DateHelper.getFormattedCalendar(
                    "yyyy-MM-dd",
                    intent.getStringExtra("basicShippingDate")
                )
                yearShippingDate = calenderShippingDate.get(Calendar.YEAR)
                monthShippingDate = calenderShippingDate.get(Calendar.MONTH)
                dayShippingDate = calenderShippingDate.get(Calendar.DAY_OF_MONTH)
                findViewById<EditText>(R.id.etSelectShippingDate).setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderShippingDate)
                )
            }
        }
        if (intent.hasExtra("basicShipDeliveryNote")) {
            findViewById<EditText>(R.id.etDeliveryNote).setText(intent.getStringExtra("basicShipDeliveryNote"))
        }
        if (intent.hasExtra("basicShipDocumentNo")) {
            findViewById<EditText>(R.id.etDespatchDocNo).setText(intent.getStringExtra("basicShipDocumentNo"))
        }
        if (intent.hasExtra("basicShipedBy")) {
            findViewById<EditText>(R.id.etDespatchedThrough).setText(intent.getStringExtra("basicShipedBy"))
        }
        if (intent.hasExtra("basicFinalDestination")) {
            findViewById<EditText>(R.id.etDestination).setText(intent.getStringExtra("basicFinalDestination"))
        }
        if (intent.hasExtra("billOfLadingNo")) {
            findViewById<EditText>(R.id.etBillLadingLRRRNo).setText(intent.getStringExtra("billOfLadingNo"))
        }
        if (intent.hasExtra("basicShipVesselNo")) {
            findViewById<EditText>(R.id.etMotorVehicleNo).setText(intent.getStringExtra("basicShipVesselNo"))
        }
        if (intent.hasExtra("basicOrderDate")) {
            if (intent.getStringExtra("basicOrderDate")!!.trim().length > 0) {
                calenderOrderDate = DateHelper.getFormattedCalendar(
                    "yyyy-MM-dd",
                    intent.getStringExtra("basicOrderDate")
                )
                yearOrderDate = calenderOrderDate.get(Calendar.YEAR)
                monthOrderDate = calenderOrderDate.get(Calendar.MONTH)
                dayOrderDate = calenderOrderDate.get(Calendar.DAY_OF_MONTH)
                findViewById<EditText>(R.id.etSelectOrderDate).setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderOrderDate)
                )
            }
        }
        if (intent.hasExtra("basicDateTimeOfInvoice")) {
            if (intent.getStringExtra("basicDateTimeOfInvoice")!!.trim().length > 0) {
                calenderInvoiceDate = DateHelper.getFormattedCalendar(
                    "yyyy-MM-dd",
                    intent.getStringExtra("basicDateTimeOfInvoice")
                )
                yearInvoiceDate = calenderInvoiceDate.get(Calendar.YEAR)
                monthInvoiceDate = calenderInvoiceDate.get(Calendar.MONTH)
                dayInvoiceDate = calenderInvoiceDate.get(Calendar.DAY_OF_MONTH)
                findViewById<EditText>(R.id.etSelectInvoiceDate).setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderInvoiceDate)
                )
            }
        }
        if (intent.hasExtra("basicPurchaseOrderNo")) {
            findViewById<EditText>(R.id.etOrderNo).setText(intent.getStringExtra("basicPurchaseOrderNo"))
        }
        if (intent.hasExtra("basicDueDateOfPymt")) {
            findViewById<EditText>(R.id.etModeTermsOfPayment).setText(
                intent.getStringExtra(
                    "basicDueDateOfPymt"
                )
            )
        }
        if (intent.hasExtra("basicOrderRef")) {
            findViewById<EditText>(R.id.etOtherReferences).setText(
                intent.getStringExtra(
                    "basicOrderRef"
                )
            )
        }
        // Stored terms use " | " as the line separator, the reverse of the step in onClickSave.
        // For example, "FOB | Net 30" is shown on two lines.
        if (intent.hasExtra("basicOrderTerms")) {
            findViewById<EditText>(R.id.etTermsOfDelivery).setText(
                intent.getStringExtra(
                    "basicOrderTerms"
                )!!.replace(" | ", "\n")
            )
        }
        // Only the calendar and its parts are set here; onCreate writes the field text after this
        // method returns.
        if (intent.hasExtra("billDate")) {
            if (intent.getStringExtra("billDate")!!.trim().length > 0) {
                calenderEWayDate = DateHelper.getFormattedCalendar(
                    "yyyy-MM-dd",
                    intent.getStringExtra("billDate")
                )
                yearEWayDate = calenderEWayDate.get(Calendar.YEAR)
                monthEWayDate = calenderEWayDate.get(Calendar.MONTH)
                dayEWayDate = calenderEWayDate.get(Calendar.DAY_OF_MONTH)
            }
        }
        if (intent.hasExtra("billNumber")) {
            findViewById<EditText>(R.id.etEWayBillNo).setText(
                intent.getStringExtra(
                    "billNumber"
                )
            )
        }

    }

    /**
     * Only the length is checked. Empty input passes, 1 to 11 characters show a dialog and fail,
     * and 12 or more pass. For example, "12345" has length 5, so the dialog appears and false is
     * returned.
     */
    private fun checkValidation(): Boolean {
        val etEWayBillNo = findViewById<EditText>(R.id.etEWayBillNo)
        if (etEWayBillNo.text.toString().length > 0 &&
            etEWayBillNo.text.toString().length < 12
        ) {
            ToastHelper.displayDialog(this, R.string.str_e_way_bill_no_should_be_twelve_digits)
            return false
        }
        return true
    }

    /**
     * Every key that fetchDetails reads is written back except "status" and "voucherDate", so the
     * caller gets a complete set even for fields left unchanged.
     */
    private fun onClickSave() {
        val intent = Intent()


        // Whether a date is sent depends on the visible text, not on the Calendar, which always
        // holds some date. An untouched empty field gives "" rather than today.
        intent.putExtra(
            "basicShippingDate",
            if (findViewById<EditText>(R.id.etSelectShippingDate).text.toString().length > 0) DateHelper.getFormattedDate(
                "yyyy-MM-dd",
                calenderShippingDate
            ) else ""
        )


        intent.putExtra(
            "basicShipDeliveryNote",
            findViewById<EditText>(R.id.etDeliveryNote).text.toString()
        )

        intent.putExtra(
            "basicShipDocumentNo",
            findViewById<EditText>(R.id.etDespatchDocNo).text.toString()
        )
        intent.putExtra(
            "basicShipedBy",
            findViewById<EditText>(R.id.etDespatchedThrough).text.toString()
        )

        intent.putExtra(
            "basicFinalDestination",
            findViewById<EditText>(R.id.etDestination).text.toString()
        )

        intent.putExtra(
            "billOfLadingNo",
            findViewById<EditText>(R.id.etBillLadingLRRRNo).text.toString()
        )

        intent.putExtra(
            "basicShipVesselNo",
            findViewById<EditText>(R.id.etMotorVehicleNo).text.toString()
        )

        intent.putExtra(
            "basicOrderDate",
            if (findViewById<EditText>(R.id.etSelectOrderDate).text.toString().length > 0) DateHelper.getFormattedDate(
                "yyyy-MM-dd",
                calenderOrderDate
            ) else ""
        )

        intent.putExtra(
            "basicDateTimeOfInvoice",
            if (findViewById<EditText>(R.id.etSelectInvoiceDate).text.toString().length > 0) DateHelper.getFormattedDate(
                "yyyy-MM-dd",
                calenderInvoiceDate
            ) else ""
        )

        intent.putExtra(
            "basicPurchaseOrderNo",
            findViewById<EditText>(R.id.etOrderNo).text.toString()
        )

        intent.putExtra(
            "basicDueDateOfPymt",
            findViewById<EditText>(R.id.etModeTermsOfPayment).text.toString()
        )

        intent.putExtra(
            "basicOrderRef",
            findViewById<EditText>(R.id.etOtherReferences).text.toString()
        )

        // Newlines become " | ", which fetchDetails reverses. For example, "FOB\nNet 30" is sent
        // as "FOB | Net 30".
        intent.putExtra(
            "basicOrderTerms",
            findViewById<EditText>(R.id.etTermsOfDelivery)
                .text.toString().replace("\n", " | ")
        )

        // An e-way date is sent only with a bill number. Because the date field is always filled
        // after onCreate, a non-empty number always comes with a formatted date, and an empty
        // number forces "billDate" to "".
        if (findViewById<EditText>(R.id.etEWayBillNo).text.toString().length > 0) {
            intent.putExtra(
                "billDate",
                if (findViewById<EditText>(R.id.etSelectEWayDate).text.toString().length > 0) DateHelper.getFormattedDate(
                    "yyyy-MM-dd",
                    calenderEWayDate
                ) else ""
            )
        } else {
            intent.putExtra(
                "billDate",
                ""
            )
        }

        intent.putExtra(
            "billNumber",
            findViewById<EditText>(R.id.etEWayBillNo).text.toString()
        )


        // The result has to be set before the activity closes, or the caller would not receive
        // these extras. The overridden onBackPressed does the closing.
        setResult(RESULT_OK, intent)
        onBackPressed()
    }

    /**
     * The parts are read from the calendar each time, so the dialog opens at the date last chosen
     * or loaded.
     */
    private fun onClickSelectShippingDate() {
        yearShippingDate = calenderShippingDate.get(Calendar.YEAR)
        monthShippingDate = calenderShippingDate.get(Calendar.MONTH)
        dayShippingDate = calenderShippingDate.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(
            this, datePickerListenerShippingDate,
            yearShippingDate, monthShippingDate, dayShippingDate
        ).show()
    }

    /**
     * The listener changes the shared Calendar in place, so only year, month and day change. The
     * time of day stays from when the Calendar was created or parsed.
     */
    private val datePickerListenerShippingDate =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
            calenderShippingDate.set(Calendar.YEAR, selectedYear)
            calenderShippingDate.set(Calendar.MONTH, selectedMonth)
            calenderShippingDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            yearShippingDate = selectedYear
            monthShippingDate = selectedMonth
            dayShippingDate = selectedDay
            try {
                findViewById<EditText>(R.id.etSelectShippingDate).setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderShippingDate)
                )
            } catch (e: Exception) {
                // The !! on message means an exception with a null message would be thrown again
                // from inside this catch.
                LogHelper.e(e.message!!)
            }
        }


    private fun onClickSelectOrderDate() {

        yearOrderDate = calenderOrderDate.get(Calendar.YEAR)
        monthOrderDate = calenderOrderDate.get(Calendar.MONTH)
        dayOrderDate = calenderOrderDate.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(
            this, datePickerListenerOrderDate,
            yearOrderDate, monthOrderDate, dayOrderDate
        ).show()
    }

    /**
     * The chosen date is first built in a temporary Calendar, so a rejected choice leaves
     * calenderOrderDate and the field unchanged.
     */
    private val datePickerListenerOrderDate =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, selectedYear)
            calendar.set(Calendar.MONTH, selectedMonth)
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay)
            // The result of compareDate between the chosen date and the voucher date decides
            // acceptance. When it is false, a zero day difference is tried next.
            if (DateHelper.compareDate(calendar.getTime(), calenderVoucherDate.getTime())) {
                calenderOrderDate.set(Calendar.YEAR, selectedYear)
                calenderOrderDate.set(Calendar.MONTH, selectedMonth)
                calenderOrderDate.set(Calendar.DAY_OF_MONTH, selectedDay)
                yearOrderDate = selectedYear
                monthOrderDate = selectedMonth
                dayOrderDate = selectedDay
                try {
                    findViewById<EditText>(R.id.etSelectOrderDate).setText(
                        DateHelper.getFormattedDate("dd MMM yy", calenderOrderDate)
                    )
                } catch (e: Exception) {
                    LogHelper.e(e.message!!)
                }
            } else {
                // A date whose differenceInDays from the voucher date is 0 is still accepted, even
                // though the compareDate check failed. Any other date shows the dialog and keeps
                // the previous order date.
                if (DateHelper.differenceInDays(calenderVoucherDate, calendar) == 0) {
                    calenderOrderDate.set(Calendar.YEAR, selectedYear)
                    calenderOrderDate.set(Calendar.MONTH, selectedMonth)
                    calenderOrderDate.set(Calendar.DAY_OF_MONTH, selectedDay)
                    yearOrderDate = selectedYear
                    monthOrderDate = selectedMonth
                    dayOrderDate = selectedDay
                    try {
                        findViewById<EditText>(R.id.etSelectOrderDate).setText(
                            DateHelper.getFormattedDate("dd MMM yy", calenderOrderDate)
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message!!)
                    }

                } else {
                    ToastHelper.displayDialog(
                        this,
                        R.string.str_you_cant_add_order_date_greater_than_invoice_date
                    )
                }
            }

        }

    /**
     * This works the same way as the shipping picker: there is no bound check, so any date is
     * accepted.
     */
    private fun onClickSelectInvoiceDate() {
        yearInvoiceDate = calenderInvoiceDate.get(Calendar.YEAR)
        monthInvoiceDate = calenderInvoiceDate.get(Calendar.MONTH)
        dayInvoiceDate = calenderInvoiceDate.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(
            this, datePickerListenerInvoiceDate,
            yearInvoiceDate, monthInvoiceDate, dayInvoiceDate
        ).show()
    }

    private val datePickerListenerInvoiceDate =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
            calenderInvoiceDate.set(Calendar.YEAR, selectedYear)
            calenderInvoiceDate.set(Calendar.MONTH, selectedMonth)
            calenderInvoiceDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            yearInvoiceDate = selectedYear
            monthInvoiceDate = selectedMonth
            dayInvoiceDate = selectedDay
            try {
                findViewById<EditText>(R.id.etSelectInvoiceDate).setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderInvoiceDate)
                )
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }

        }

    /**
     * Unlike the other pickers, this one uses the stored parts directly. onCreate, fetchDetails
     * and the listener below keep them in step with calenderEWayDate.
     */
    private fun onClickSelectEWayDate() {

        DatePickerDialog(
            this, datePickerListenerEWayDate,
            yearEWayDate, monthEWayDate, dayEWayDate
        ).show()
    }

    /**
     * The picked date goes into both calenderEWayDate and the year, month and day fields. The next
     * dialog reads those fields, so skipping them would reopen it at an old date.
     */
    private val datePickerListenerEWayDate =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->
            calenderEWayDate.set(Calendar.YEAR, selectedYear)
            calenderEWayDate.set(Calendar.MONTH, selectedMonth)
            calenderEWayDate.set(Calendar.DAY_OF_MONTH, selectedDay)
            yearEWayDate = selectedYear
            monthEWayDate = selectedMonth
            dayEWayDate = selectedDay
            try {
                findViewById<EditText>(R.id.etSelectEWayDate).setText(
                    DateHelper.getFormattedDate("dd MMM yy", calenderEWayDate)
                )
            } catch (e: Exception) {
                LogHelper.e(e.message!!)
            }

        }

    /**
     * The system back key, the header's left button and the end of onClickSave all close the
     * screen through Utility.killActivity instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
