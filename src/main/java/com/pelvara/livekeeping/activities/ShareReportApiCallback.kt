/*
 * Handles the PDF report response. Below API 19 it only shows an unsupported-device dialog.
 * Otherwise it shows the loading indicator, renders the returned htmlString into a file named from
 * fileName and hands completion to ShareReportConversionCallback.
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

internal class ShareReportApiCallback ( internal val activity: InactiveItemsActivity) :
    ApiCallingInterface {

    override fun onSuccess(response: String, message: String) {
        try {
            if (Build.VERSION.SDK_INT < 19) {
                ToastHelper.displayDialog(
                    activity,
                    activity.resources.getString(R.string.str_your_phone_not_support_create_pdf)
                )
            } else {
                val jsonObject = JSONObject(response).getJSONObject("data")

                // This indicator is dismissed by ShareReportConversionCallback on success or
                // failure, or by the catch block below if setting up the conversion throws.
                LoadingHelper.getInstance().show(activity)

                val filePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject,"fileName"))

                val htmlToPdf = Html2Pdf.Companion.Builder()
                    .context(activity)
                    .html(JsonHelper.getString(jsonObject,"htmlString"))
                    .file(File(filePath))
                    .build()

                htmlToPdf.convertToPdf(ShareReportConversionCallback(this, filePath))

            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
            LoadingHelper.getInstance().dismiss()
            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
        }
    }

    override fun onFailure(errorMessage: String) {
        // A server failure shows the returned error message as given.
        ToastHelper.displayInfo(errorMessage)
    }
}
