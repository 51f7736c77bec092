/*
 * Turns the HTML in a voucher-account share-report reply into a PDF file and hands the outcome to
 * a conversion listener. Below API 19 it only shows a not-supported dialog. Otherwise it reads the
 * data object, shows the loading indicator, derives the path from fileName, and starts Html2Pdf
 * with a listener that keeps this callback and that path. The listener closes the indicator when
 * conversion finishes.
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

/**
 * Turns a share-report response into a PDF for the activity; exceptions are logged and reported
 * to the user.
 */
class UpdateCreatedVoucherAccountShareReportCallback(val activity: UpdateCreatedVoucherAccountActivity) : ApiCallingInterface {
    override fun onSuccess(response: String, message: String) {
        try {
            if (Build.VERSION.SDK_INT < 19) {
                ToastHelper.displayDialog(
                    activity,
                    activity.resources.getString(R.string.str_your_phone_not_support_create_pdf)
                )
            } else {
                val jsonObject = JSONObject(response).getJSONObject("data")

                LoadingHelper.getInstance().show(activity)

                val pdfFilePath =
                    FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))

                Html2Pdf.Companion.Builder()
                    .context(activity)
                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                    .file(File(pdfFilePath))
                    .build()
                    .convertToPdf(UpdateCreatedVoucherAccountShareReportConversionListener(this, pdfFilePath))
            }
        } catch (exception: Exception) {
            LogHelper.e(exception.message)
            // A throw from the path lookup or the builder can follow show(), so the indicator is
            // dismissed here before the error toast.
            LoadingHelper.getInstance().dismiss()
            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
        }
    }

    /**
     * The server's error text goes straight to a toast; no indicator was shown on this path.
     */
    override fun onFailure(errorMessage: String) {
        ToastHelper.displayInfo(errorMessage)
    }

}
