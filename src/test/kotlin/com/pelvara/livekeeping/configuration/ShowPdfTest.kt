/*
 * Writes a one-paragraph PDF with OpenPDF into the emulated external storage and opens
 * ShowPdfActivity on its path through the "ledgers" extra. It then checks the title and the share
 * intent fired by the right-hand button, and checks that the left-hand button finishes the screen.
 */
package com.pelvara.livekeeping.configuration

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ShowPdfActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

/** The PDF viewer: opens with the report file and shares that same file. */
@RunWith(RobolectricTestRunner::class)
class ShowPdfTest {

    @Test
    fun opensTheReportAndSharesIt() {
        // The FileOutputStream below fails if the folder is missing, so it is created first;
        // mkdirs just returns false when the folder is already there.
        val dir = File(Environment.getExternalStorageDirectory(), "Documents/Reports").apply { mkdirs() }
        val file = File(dir, "Sales Report.pdf")
        Document().apply {
            PdfWriter.getInstance(this, FileOutputStream(file))
            open()
            add(Paragraph("Sales Report"))
            // close() writes the end of the PDF and releases the stream, so the file is whole
            // before the screen is started on it.
            close()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowPdfActivity::class.java).putExtra("ledgers", file.path)
        val screen = TestBackend.start<ShowPdfActivity>(intent).get()
        assertEquals("Live Keeping - PDF", screen.findViewById<TextView>(R.id.tvTitle).text.toString())

        screen.findViewById<View>(R.id.llRight).performClick()
        val share = TestBackend.nextStarted(screen)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The read grant lets whichever app receives the share open the content URI.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(screen.getString(R.string.file_provider_authority), uri.authority)
        // Only the tail of the path is checked, because the part before it comes from the
        // provider's path mapping. The whole URI is the failure message.
        assertTrue(uri.toString(), uri.path!!.endsWith("/Documents/Reports/Sales Report.pdf"))

        screen.findViewById<View>(R.id.llLeft).performClick()
        assertTrue(screen.isFinishing)
    }
}
