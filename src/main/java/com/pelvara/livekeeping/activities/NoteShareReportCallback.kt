/*
 * Handles the reply to the voucher PDF request sent by
 * UpdateCreatedCreditNoteDebitNoteActivity.shareReport. It reads a file name and an HTML string
 * from the reply's data object and converts the HTML to a PDF at the path built from that name.
 * NoteShareReportConversionCallback receives the result, hides the loading indicator and, on
 * success, hands the path to the activity's showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.os.Build

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.Html2Pdf

import java.io.File

import org.json.JSONObject

class NoteShareReportCallback(val activity: UpdateCreatedCreditNoteDebitNoteActivity) : ApiCallingInterface {
    override fun onSuccess(response: String, message: String) {
        try {
            // Below API 19 only a dialog is shown and the reply is not read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                ToastHelper.displayDialog(activity , activity .resources.getString(R.string.str_your_phone_not_support_create_pdf))
            else {
                val jsonObject = JSONObject(response).getJSONObject("data")
                // The indicator goes up before the path and the converter are built, so a throw
                // from either leaves it showing; that is why the catch below hides it.
                LoadingHelper.getInstance().show(activity)
                val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                Html2Pdf.Companion.Builder().context(activity).html(JsonHelper.getString(jsonObject,"htmlString")).file(File(pdfFilePath)).build()
                    .convertToPdf(NoteShareReportConversionCallback(this,pdfFilePath))
            }
        } catch (exception : Exception) {
            LogHelper.e(exception.message)
            // Hiding here covers only failures before the conversion starts; once it starts, the
            // conversion callback does the hiding.
            LoadingHelper.getInstance().dismiss()
            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
        }
    }

    /**
     * A failed request shows the server's message as it is.
     */
    override fun onFailure(errorMessage: String) { ToastHelper.displayInfo(errorMessage) }
}
