package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.Html2Pdf

/**
 * Dismisses the loader shown before conversion on both outcomes; success offers the written PDF at
 * filePath.
 */
class NoteShareReportConversionCallback(
    private val callback: NoteShareReportCallback,
    private val filePath: String
) : Html2Pdf.OnCompleteConversion {
    override fun onSuccess() {
        LoadingHelper.getInstance().dismiss()
        callback.activity.showPdfOptionDialog(filePath)
    }
    override fun onFailed() {
        LoadingHelper.getInstance().dismiss()
        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
    }
}
