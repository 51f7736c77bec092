/*
 * Converts an HTML string into a PDF file through PdfConverter. The nested Builder collects the
 * context, the HTML and the target file, and all three must be set before build(), because reading
 * an unset lateinit property throws. Each convertToPdf call starts one conversion of those stored
 * values.
 */
package com.pelvara.livekeeping.pdf

import android.content.Context
import android.print.PdfConverter
import java.io.File

class Html2Pdf private constructor(private val context: Context, private val html: String, private val file: File) {
    companion object {
        class Builder {
            private lateinit var context: Context
            private lateinit var html: String
            private lateinit var file: File
            fun context(context: Context) = apply { this.context = context }
            fun html(html: String) = apply { this.html = html }
            fun file(file: File) = apply { this.file = file }
            fun build() = Html2Pdf(context, html, file)
        }
    }
    /**
     * PdfConverter's write-complete and write-failed results are relayed to the listener's
     * onSuccess and onFailed.
     */
    fun convertToPdf(onCompleteConversion: OnCompleteConversion) {
        PdfConverter.getInstance().convert(context, html, file, object :
            PdfConverter.Companion.OnComplete{
            override fun onWriteComplete() {
                onCompleteConversion.onSuccess()
            }
            override fun onWriteFailed() {
                onCompleteConversion.onFailed()
            }
        })
    }

    /**
     * Passes a null callback, so the caller learns nothing about when the write ends or whether it
     * failed.
     */
    fun convertToPdf() {
        PdfConverter.getInstance().convert(context, html, file, null)
    }

    interface OnCompleteConversion{
        fun onSuccess()
        fun onFailed()
    }
}
