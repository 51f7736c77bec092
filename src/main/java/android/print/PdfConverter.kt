package android.print

import android.content.Context
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

/**
 * Renders an HTML string in an off-screen WebView (made on the calling thread, which must be the
 * main one) and writes it as an A4 PDF file through the WebView's print adapter. It lives in
 * android.print to reach the print callbacks, which apps cannot subclass elsewhere.
 */
class PdfConverter private constructor() {

    companion object {
        private var instance: PdfConverter? = null

        fun getInstance(): PdfConverter {
            if (instance == null) instance = PdfConverter()
            return instance!!
        }

        interface OnComplete {
            fun onWriteComplete()
            fun onWriteFailed()
        }
    }

    private var webView: WebView? = null

    fun convert(context: Context, html: String, file: File, onComplete: OnComplete?) {
        val view = WebView(context)
        // Held until the write ends, so the WebView is not collected mid-print.
        webView = view
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(loadedView: WebView, url: String?) {
                print(loadedView.createPrintDocumentAdapter(file.name), file, onComplete)
            }
        }
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private fun print(adapter: PrintDocumentAdapter, file: File, onComplete: OnComplete?) {
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val descriptor = ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                            ParcelFileDescriptor.MODE_TRUNCATE
                )
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) {
                            descriptor.close()
                            finish()
                            onComplete?.onWriteComplete()
                        }

                        override fun onWriteFailed(error: CharSequence?) {
                            descriptor.close()
                            finish()
                            onComplete?.onWriteFailed()
                        }
                    })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                finish()
                onComplete?.onWriteFailed()
            }
        }, null)
    }

    private fun finish() {
        webView = null
    }
}
