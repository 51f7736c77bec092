/*
 * Takes the response to a report request for MasterPartyDetailsActivity and turns the returned
 * HTML into a PDF file. onSuccess reads fileName and htmlString from the response's data object.
 * It converts the HTML into a file at the path built from fileName and hands that path to the
 * activity's showPdfOptionDialog. onFailure only shows the error text.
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

class MasterPartyDetailsReportCallback(private val activity: MasterPartyDetailsActivity) : ApiCallingInterface {

    override fun onSuccess(response: String, message: String) {
        try {
            // Below API level 19 no conversion is tried; the user sees only a not-supported
            // dialog.
            if (Build.VERSION.SDK_INT < 19) {
                ToastHelper.displayDialog(activity, activity.resources.getString(R.string.str_your_phone_not_support_create_pdf))
            } else {
                val jsonObject = JSONObject(response).getJSONObject("data")
                // This loader is dismissed in both conversion callbacks and in the catch block.
                LoadingHelper.getInstance().show(activity)

                val filePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                val html2Pdf = Html2Pdf.Companion.Builder()
                        .context(activity)
                        .html(JsonHelper.getString(jsonObject, "htmlString"))
                        .file(File(filePath))
                        .build()

                html2Pdf.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                    override fun onSuccess() {
                        LoadingHelper.getInstance().dismiss()
                        activity.showPdfOptionDialog(filePath)
                    }

                    override fun onFailed() {
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                })
            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
            LoadingHelper.getInstance().dismiss()
            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
        }
    }

    override fun onFailure(errorMessage: String) {
        ToastHelper.displayInfo(errorMessage)
    }
}
