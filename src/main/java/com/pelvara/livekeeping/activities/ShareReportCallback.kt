/*
 * Handles the API reply for sharing a report. It reads a file name and an HTML string from the
 * response's "data" object, renders the HTML to a PDF at a path from FileHelper, and passes that
 * path to the activity's PDF option dialog. A loading indicator is shown before conversion and
 * dismissed when conversion succeeds, fails or throws. Devices below KitKat get only an
 * explanatory dialog, and an API failure shows its message as a toast.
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
import org.json.JSONObject
import java.io.File

internal class ShareReportCallback(private val activity: UpdateCreatedVoucherActivity) :
    ApiCallingInterface {
    override fun onSuccess(response: String, message: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A response without a "data" object throws here; the catch below logs it and
                // tells the user.
                val jsonObject = JSONObject(response).getJSONObject("data")
                // The indicator appears only after the JSON has parsed, so the catch below may
                // dismiss it without it ever having been shown.
                LoadingHelper.getInstance().show(activity)
                val path = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                val html2Pdf = Html2Pdf.Companion.Builder()
                    .context(activity)
                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                    .file(File(path))
                    .build()
                html2Pdf.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                    override fun onSuccess() {
                        LoadingHelper.getInstance().dismiss()
                        // The dialog gets the same path the converter was told to write to.
                        activity.showPdfOptionDialog(path)
                    }

                    override fun onFailed() {
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                })
            } else {
                ToastHelper.displayDialog(
                    activity,
                    activity.resources.getString(R.string.str_your_phone_not_support_create_pdf)
                )
            }
        } catch (e: Exception) {
            // Covers errors thrown while parsing or starting the conversion. A failed conversion
            // reports through onFailed instead.
            LogHelper.e(e.message)
            LoadingHelper.getInstance().dismiss()
            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
        }
    }

    override fun onFailure(errorMessage: String) {
        // The error text is shown as given, and no PDF work has started on this path.
        ToastHelper.displayInfo(errorMessage)
    }
}
