package com.pelvara.livekeeping.activities

import android.os.Build
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.views.PaginationScrollListener
import org.json.JSONObject
import java.io.File

class SalesActivity : AppCompatActivity() {
    // Fetches the next page of sales when the list is scrolled to its end
    private class OnCreate6
        (private val activity: SalesActivity, private val layoutParams: LinearLayoutManager, layoutManager: LinearLayoutManager) : PaginationScrollListener(layoutManager) {

        override val totalPageCount: Int
            get() = activity.TOTAL_PAGES

        override val isLastPage: Boolean
            get() = activity.isLastPage

        override val isLoading: Boolean
            get() = activity.isLoading

        override fun loadMoreItems() {
            // currentPage is reset and then incremented, so it is always 2 after this call.
            activity.currentPage = 1
            // The offset advances by one page size. For example, with startLimit 0 and endLimit
            // 20, the next fetch starts at 20, then 40.
            activity.startLimit = activity.startLimit + activity.endLimit
            // Set before the delayed fetch, so isLoading reports true during the 1000 ms wait.
            activity.isLoading = true
            activity.isLoader = false
            activity.isLastPage = false
            activity.currentPage += 1
            // Handler() binds to the looper of the thread running the scroll callback.
            Handler().postDelayed({ activity.sendRequestFetchSales() }, 1000)
        }
    }
    /**
     * Handles the report-share response by rendering the returned HTML into a PDF and then
     * offering options for that file.
     */
    private class ShareReport1

    internal constructor(private val activity: SalesActivity) : ApiCallingInterface {

        override fun onSuccess(response: String, message: String) {
            try {
                // Below KitKat (API 19), a dialog is shown and no PDF is attempted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ToastHelper.displayDialog(activity, activity.resources.getString(R.string.str_your_phone_not_support_create_pdf))
                } else {
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    // The loader shown here is dismissed in both conversion callbacks.
                    LoadingHelper.getInstance().show(activity)
                    // The file name comes from the response's "fileName"; the HTML comes from
                    // "htmlString".
                    val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                    LogHelper.e("---$pdfFilePath")
                    Html2Pdf.Companion.Builder().context(activity)
                            .html(JsonHelper.getString(jsonObject, "htmlString"))
                            .file(File(pdfFilePath)).build()
                            .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    activity.showPdfOptionDialog(pdfFilePath)
                                }

                                override fun onFailed() {
                                    LoadingHelper.getInstance().dismiss()
                                    ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                }
                            })
                }
            } catch (e: Exception) {
                LogHelper.e(e.message)
            }

        }

        // The failure message is shown to the user as it was received.
        override fun onFailure(errorMessage: String) {
            ToastHelper.displayInfo(errorMessage)
        }
    }
}
