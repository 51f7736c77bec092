/*
 * On click, opens the e-way bill details screen with the voucher's edit status, its date and its
 * shipping, order and bill fields as extras. The screen is started for a result with request code
 * 5000, so the activity must check that code to read what comes back.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.view.View

import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.utils.Utility

class VoucherDetailsClickListener(private val activity: UpdateCreatedVoucherActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, AddEWayBillDetailsActivity::class.java)
        intent.putExtra("status", activity.isCanEdited())
        // Only the calendar date is formatted here, as a yyyy-MM-dd string; the other values go in
        // as the activity holds them.
        intent.putExtra("voucherDate",DateHelper.getFormattedDate("yyyy-MM-dd",activity.calenderDate))
        intent.putExtra("basicShippingDate", activity.basicShipDate)
        intent.putExtra("basicShipDeliveryNote", activity.basicShipDeliveryNote)
        intent.putExtra("basicShipDocumentNo", activity.basicShipDocumentNo)
        intent.putExtra("basicShipedBy", activity.basicShipedBy)
        intent.putExtra("basicFinalDestination", activity.basicFinalDestination)
        intent.putExtra("billOfLadingNo", activity.billOfLadingNo)
        intent.putExtra("basicShipVesselNo", activity.basicShipVesselNo)
        intent.putExtra("basicOrderDate", activity.basicOrderDate)
        intent.putExtra("basicDateTimeOfInvoice", activity.basicDateTimeOfInvoice)
        intent.putExtra("basicPurchaseOrderNo", activity.basicPurchaseOrderNo)
        // The key is basicDueDateOfPymt rather than the property's name, so the receiving screen
        // must read this exact key.
        intent.putExtra("basicDueDateOfPymt", activity. basicDueDateOfPayment)
        intent.putExtra("basicOrderRef", activity.basicOrderRef)
        intent.putExtra("basicOrderTerms", activity.basicOrderTerms)
        intent.putExtra("billDate", activity.billDate)
        intent.putExtra("billNumber", activity.billNumber)
        Utility.callActivityForResult(activity,intent, 5000)
    }
}
