/*
 * Handles the server's reply to a purchase report share request. On success it reads fileName and
 * htmlString from the "data" object and renders the HTML into a PDF at the path FileHelper builds
 * from fileName. That path is then passed to activity.showPdfOptionDialog. A loading indicator is
 * shown before conversion and dismissed on each outcome: conversion success, conversion failure,
 * or an exception while parsing. Devices below API 19 get a dialog instead, and no PDF is made. A
 * failed request shows the server's error message unchanged.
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

class PurchaseActivityShareReportCallback(private val activity : PurchaseActivity) : ApiCallingInterface{

    override fun onSuccess(response: String, message: String) {
        try {
            when {
                Build.VERSION.SDK_INT < 19 -> {
                    ToastHelper.displayDialog(activity,
                        activity.resources.getString(
                            R.string.str_your_phone_not_support_create_pdf
                        )
                    )
                }

                else -> {
                    // This throws a JSONException if the response is not JSON or has no "data"
                    // object; the catch below turns that into the error toast.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    LoadingHelper.getInstance().show(activity)

                    val filePath: String =
                        FileHelper.getPdfFilePath(
                            JsonHelper.getString(
                                jsonObject,
                                "fileName"
                            )
                        )

                    Html2Pdf.Companion.Builder().context(activity)
                        .html(JsonHelper.getString(jsonObject, "htmlString"))
                        .file(File(filePath)).build()
                        .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                            override fun onSuccess() {
                                LoadingHelper.getInstance()
                                    .dismiss()
                                // The same filePath passed to the converter is handed on, so the
                                // dialog works on the file just written.
                                activity.showPdfOptionDialog(filePath)
                            }

                            // A conversion failure arrives through this callback rather than as an
                            // exception, so the outer catch never sees it.
                            override fun onFailed() {
                                LoadingHelper.getInstance()
                                    .dismiss()
                                ToastHelper.displayInfo(
                                    R.string.str_error_saving_pdf
                                )
                            }
                        })


                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and reported to the user.
            LogHelper.e(e.message)
            // Dismissing here covers a failure after show() was called, so the indicator does not
            // stay on screen.
            LoadingHelper.getInstance().dismiss()
            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
        }

    }

    /**
     * This is a request-level failure: no PDF work has started, and this class has shown no loader
     * to dismiss.
     */
    override fun onFailure(errorMessage: String) {
        ToastHelper.displayInfo(errorMessage)
    }

}
