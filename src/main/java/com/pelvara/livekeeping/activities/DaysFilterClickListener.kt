/*
 * Turns a choice in the days-filter dialog into a yyyy-MM-dd cut-off date. Items 0 to 5 compute
 * that date from the activity's cur_date, and item 6 opens a date picker whose
 * DaysDatePickerListener finishes the work later. Every computed branch updates the activity's
 * label, stores the date in filterBy and calls callLedgerItems, which resets paging and reloads
 * from the first page. The e field is shared with the picker listener, which writes its own result
 * there.
 */
package com.pelvara.livekeeping.activities

import android.app.DatePickerDialog
import android.content.DialogInterface

import com.pelvara.livekeeping.helpers.DateHelper

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * groupByArray supplies the label for items 1 to 5, so its order must match the 30, 60, 90, 120
 * and 180 day offsets below.
 */
internal class DaysFilterClickListener(val activity: InactiveItemsActivity, var e: String, var groupByArray: Array<String>) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        var cc = Calendar.getInstance()
        when (i) {
            0 -> {
                // Item 0 filters from cur_date itself. The difference from cur_date to the same
                // instant is 0, so the label is built from "0".
                cc!!.time = activity.cur_date
                cc!!.set(Calendar.YEAR, cc.get(Calendar.YEAR))
                e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                val cur_date = Date()
                val c = cc.time
                val date_diff = activity.getUnitBetweenDates(activity.cur_date, c, TimeUnit.DAYS).toString()
                activity.updateDate(e, date_diff)
                activity.filterBy = e
                activity.callLedgerItems()
            }
            1 -> {
                cc!!.time = activity.cur_date
                cc!!.add(Calendar.DATE, -30)
                e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                activity.updateDate(e, groupByArray[i] )
                activity.filterBy = e
                activity.callLedgerItems()
            }
            2 -> {
                cc!!.time = activity.cur_date
                cc!!.add(Calendar.DATE, -60)
                e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                activity.updateDate(e, groupByArray[i] )
                activity.filterBy = e
                activity.callLedgerItems()
            }
            3 -> {
                cc!!.time = activity.cur_date
                cc!!.add(Calendar.DATE, -90)
                e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                activity.updateDate(e, groupByArray[i] )
                activity.filterBy = e
                activity.callLedgerItems()
            }
            4 -> {
                cc!!.time = activity.cur_date
                cc!!.add(Calendar.DATE, -120)
                e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                activity.updateDate(e, groupByArray[i] )
                activity.filterBy = e
                activity.callLedgerItems()
            }
            5 -> {
                cc!!.time = activity.cur_date
                cc!!.add(Calendar.DATE, -180)
                e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                activity.updateDate(e, groupByArray[i] )
                activity.filterBy = e
                activity.callLedgerItems()
            }
            6-> {
                // The picker opens on today's date because cc still holds Calendar.getInstance().
                // Setting maxDate to the current time stops a future date from being chosen.
                val year = cc.get(Calendar.YEAR)
                val month = cc.get(Calendar.MONTH)
                val day = cc.get(Calendar.DAY_OF_MONTH)
                activity.dpd = DatePickerDialog(activity, DaysDatePickerListener(this,cc), year, month, day)
                activity.dpd.datePicker.maxDate = System.currentTimeMillis()
                activity.dpd.show()
            }

        }
    }
}
