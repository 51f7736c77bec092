package com.pelvara.livekeeping.reports

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.print.PdfConverter
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/** What the report tests share: the signed-in owner on this year, direct asks to the stand-in, screen reading. */
object Reports {

    /** Signs the owner in on company 101 with the current financial year chosen, as the dashboard leaves it. */
    fun signIn() {
        TestBackend.signIn("101")
        // A PDF share never finishes under Robolectric, so an earlier test may have left the loader up.
        com.pelvara.livekeeping.api.LoadingHelper.getInstance().dismiss()
        val now = Calendar.getInstance()
        ApplicationLoader.getInstance().currentCalendar = now
        ApplicationLoader.getInstance().startDate = FinancialYearHelper.displayFinancialStartDate(now, "yyyy-MM-dd")
        ApplicationLoader.getInstance().endDate = FinancialYearHelper.displayFinancialEndDate(now, "yyyy-MM-dd")
    }

    val startDate get() = ApplicationLoader.getInstance().startDate
    val endDate get() = ApplicationLoader.getInstance().endDate

    /** The data part of the stand-in's answer for company 101, asked directly. */
    fun data(route: String, vararg fields: Pair<String, Any>): JSONObject {
        val body = JSONObject().put("companyId", "101").put("userId", "1001")
        fields.forEach { body.put(it.first, it.second) }
        val c = URL(TestBackend.baseUrl + "v3/" + route).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("data")
    }

    /** Lays the list out and gives its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Grants the storage permissions the share buttons ask for. */
    fun grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private val webViewField = PdfConverter::class.java.getDeclaredField("webView").apply { isAccessible = true }

    /**
     * Presses the share button and gives the HTML the app hands to the PDF renderer (an off-screen
     * WebView, which under Robolectric loads the page but never prints it).
     */
    fun sharedHtml(share: View): String {
        grantStorage()
        webViewField.set(PdfConverter.getInstance(), null)
        share.performClick()
        TestBackend.waitFor("the report PDF") { webViewField.get(PdfConverter.getInstance()) != null }
        return shadowOf(webViewField.get(PdfConverter.getInstance()) as WebView).lastLoadDataWithBaseURL.data
    }
}

/** Lays the list out, which lets its paging listener see the last row, and waits out the app's one-second delay. */
fun RecyclerView.scrollToEnd() {
    Reports.rows(this)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
}

/** A screen's own value of one of its fields (the dates it asks for). */
fun Any.field(name: String): String = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this).toString()

/** The list dialog shown last (the app's own AlertDialog class): its items, and a tap on one. */
object ListDialog {
    private fun list(): android.widget.ListView {
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        return if (d is androidx.appcompat.app.AlertDialog) d.listView else (d as android.app.AlertDialog).listView
    }

    fun showing() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true

    fun items(): List<String> = list().adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    fun choose(index: Int) {
        val lv = list()
        lv.performItemClick(lv.adapter.getView(index, null, lv), index, lv.adapter.getItemId(index))
    }
}
