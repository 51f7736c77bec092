/*
 * Feeds an existing PDF file to the print framework as a PrintDocumentAdapter. onLayout describes
 * a document named by pathName, and onWrite then streams the file's bytes into the destination
 * descriptor that the framework supplies. On Android Q and later, the same loop also writes those
 * bytes into a new Downloads entry. Both callbacks do nothing when pathName is empty, so in that
 * case the framework gets no layout or write result.
 */
package com.pelvara.livekeeping.pdf

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.provider.MediaStore
import com.pelvara.livekeeping.helpers.LogHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MyPdfAdpater(context : Context,pathName : String) : PrintDocumentAdapter() {

    private var context: Context = context
    var pathName : String = pathName

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // Describes the document to print; the page count is left unknown.

        if(pathName != ""){
            // A cancelled job ends layout with onLayoutCancelled, and no document info is
            // reported.
            if (cancellationSignal!!.isCanceled){
                callback?.onLayoutCancelled()
            }else{
                // describe the pdf document
                val printInfo =  PrintDocumentInfo.Builder(pathName)
                printInfo.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                printInfo.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build()
                if (callback != null) {
                    // The second argument tells the framework whether the layout changed. On the
                    // first layout oldAttributes is null, so equals returns false and the change
                    // flag is true.
                    callback.onLayoutFinished(printInfo.build(), !(newAttributes?.equals(oldAttributes)!!))
                }
            }
        }
    }

    override fun onWrite(
        pages: Array<PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        // responsible for reading incoming file and saves it to the user storage.
        if(pathName != ""){
            try {
                // From Android Q on, the file is also copied into the shared Downloads collection,
                // named by pathName. It is copied into the destination descriptor on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME,pathName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    }
                    // The new entry's display name is pathName and its type is PDF. If insert
                    // returns null, the let block below is skipped and no write callback fires.
                    val pdfUri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),contentValues)
                    LogHelper.e("----9---" + pdfUri)

                    pdfUri?.let { uri ->
                        context.contentResolver.openFileDescriptor(uri, "w").use { pfd ->
                                FileInputStream(File(pathName)).use { inputStream ->
                                ParcelFileDescriptor.AutoCloseOutputStream(pfd).use { outputStream ->
                                FileOutputStream(destination?.fileDescriptor).use { printStream ->
                                    val buffer = ByteArray(50384)
                                    var bytesRead: Int
                                    // read returns -1 at end of file, which ends the loop. Each
                                    // chunk of up to 50384 bytes goes first to the Downloads entry
                                    // and then to the print destination, so both receive the same
                                    // data.
                                    while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                                        // Cancellation is checked before each chunk is written, so
                                        // a cancelled job leaves both outputs cut off at a chunk
                                        // boundary.
                                        if (cancellationSignal!!.isCanceled) {
                                            break
                                        }
                                        outputStream.write(buffer, 0, bytesRead)
                                        printStream.write(buffer, 0, bytesRead)
                                    }
                                }
                                }
                                }

                                // This runs after the three streams are closed, so the result is
                                // reported only once the copies are flushed. ALL_PAGES is reported
                                // because the whole file is passed through.
                                if (cancellationSignal!!.isCanceled) {
                                    callback?.onWriteCancelled()
                                } else {
                                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                                }
                        }
                        // The entry is updated with emptied values once its descriptor has been
                        // closed.
                        contentValues.clear()
                        context.contentResolver.update(uri, contentValues, null, null)
                    }
                }else{
                    // Before Q only the print destination receives the file, and nothing is added
                    // to shared storage.
                    FileInputStream(File(pathName)).use { inputStream ->
                       FileOutputStream(destination?.fileDescriptor).use{outPutStream ->
                           val buffer = ByteArray(50384)
                           var byteRead : Int
                           while (inputStream.read(buffer).also { byteRead = it } >= 0){
                               if (cancellationSignal!!.isCanceled) {
                                   break
                               }
                               outPutStream.write(buffer,0,byteRead)
                           }
                           // Here the result is reported inside the output-stream block, before
                           // the destination stream is closed.
                           if (cancellationSignal!!.isCanceled) {
                               callback?.onWriteCancelled()
                           } else {
                               callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                           }
                       }
                    }
                }
            }catch (e : Exception){
                // Any exception from opening, reading or writing, including a file missing at
                // pathName, is reported as a failed write with the exception's message.
                callback?.onWriteFailed(e.message)
            }
        }
    }
}
