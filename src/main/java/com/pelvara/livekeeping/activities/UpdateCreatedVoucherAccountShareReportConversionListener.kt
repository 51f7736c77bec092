/*
 * Completes the Html2Pdf run started by the voucher-account share-report callback. Both outcomes
 * dismiss the loading indicator that callback showed. Success hands the file path to the
 * activity's PDF option dialog, and failure shows the save-error toast.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.Html2Pdf

class UpdateCreatedVoucherAccountShareReportConversionListener(private val callback: UpdateCreatedVoucherAccountShareReportCallback, private val filePath: String) : Html2Pdf.OnCompleteConversion {

    override fun onSuccess() {
        LoadingHelper.getInstance().dismiss()

        callback.activity.showPdfOptionDialog(filePath)
    }

    override fun onFailed() {
        LoadingHelper.getInstance().dismiss()

        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
    }
}
