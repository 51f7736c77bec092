/*
 * Ends a PDF conversion. Both outcomes dismiss the loading indicator. Success then opens the view,
 * share and print options for the file path, and failure shows an error toast.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.Html2Pdf

internal class ShareReportConversionCallback (
    private val listener: ShareReportApiCallback,
    private val filePath: String
) : Html2Pdf.OnCompleteConversion {

    override fun onSuccess() {
        LoadingHelper.getInstance().dismiss()
        listener.activity.showPdfOptionDialog(filePath)
    }

    override fun onFailed() {
        LoadingHelper.getInstance().dismiss()
        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
    }
}
