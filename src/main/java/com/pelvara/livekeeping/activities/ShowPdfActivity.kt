/*
 * Shows a PDF whose file path arrives in the "ledgers" intent extra, and lets the user share that
 * same file. onCreate sets the header title and sends taps on the left area to back handling. It
 * turns the right area into a share button, which reads the path from the intent again on each
 * tap. Back is routed to Utility.killActivity instead of the default handling.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class ShowPdfActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_pdf)
        val title = findViewById<AutoResizeTextView?>(R.id.tvTitle)
        title?.text = "Live Keeping - PDF"

        //back
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }

        //share pdf
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_share)
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            val sendIntent = Intent(Intent.ACTION_SEND)
            // FileProvider turns the path into a content URI under the configured authority. It
            // throws if the file lies outside the paths the provider declares.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ShowPdfActivity,
                    resources.getString(R.string.file_provider_authority),File(intent.getStringExtra("ledgers"))))
            sendIntent.type = "application/pdf"
            // Assigning flags replaces any earlier ones, so the read grant is set first and the
            // persistable grant is added on top.
            sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            startActivity(sendIntent)
        }

        //view pdf
        findViewById<PDFView>(R.id.pdfView).fromFile(File(intent.getStringExtra("ledgers"))).load()

    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
