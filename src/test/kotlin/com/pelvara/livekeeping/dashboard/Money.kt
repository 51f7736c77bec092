package com.pelvara.livekeeping.dashboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.print.PdfConverter
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Calendar

/** What the money-report tests share: the signed-in owner on this year, direct asks to the stand-in, screen reading. */
object Money {

    /** Signs the owner in on the company with the current financial year chosen, as the dashboard leaves it. */
    fun signIn(companyId: String = "101") {
        val user = TestBackend.signIn(companyId)
        // As CompanyActivity stores it on choosing a company: the financial year starts on April 1.
        user.companyStartYear = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", "2019-04-01 00:00:00")
        LoginHelper.getInstance().userData = user
        val now = Calendar.getInstance()
        ApplicationLoader.getInstance().currentCalendar = now
        ApplicationLoader.getInstance().startDate = FinancialYearHelper.displayFinancialStartDate(now, "yyyy-MM-dd")
        ApplicationLoader.getInstance().endDate = FinancialYearHelper.displayFinancialEndDate(now, "yyyy-MM-dd")
    }

    val startDate: String get() = ApplicationLoader.getInstance().startDate
    val endDate: String get() = ApplicationLoader.getInstance().endDate

    /** The whole answer of the stand-in, asked directly for the company (this year unless the fields say otherwise). */
    fun ask(route: String, vararg fields: Pair<String, Any>, companyId: String = "101"): JSONObject {
        val body = JSONObject().put("companyId", companyId).put("userId", "1001").put("startDate", startDate).put("endDate", endDate)
        fields.forEach { body.put(it.first, it.second) }
        val c = URL(TestBackend.baseUrl + "v3/" + route).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun data(route: String, vararg fields: Pair<String, Any>, companyId: String = "101"): JSONObject =
        ask(route, *fields, companyId = companyId).getJSONObject("data")

    fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

    /** Lays the list out and gives its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(com.pelvara.livekeeping.R.id.llParent) != null }
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Waits until the loader is gone and the list holds the given number of rows. */
    fun waitRows(list: RecyclerView, count: Int, what: String = "rows") =
        TestBackend.waitFor("$what ($count)") { !LoadingHelper.getInstance().isDialogShowing() && rows(list).size == count }

    /** Lays the list out, which lets its paging listener see the last row, and waits out the app's one-second delay. */
    fun scrollToEnd(list: RecyclerView) {
        rows(list)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    }

    /** The list dialog shown last, once it is up (some open only after a request). */
    private fun listDialog(): androidx.appcompat.app.AlertDialog {
        TestBackend.waitFor("the list dialog") {
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true
        }
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    /** Picks an item of the list dialog shown last (the app's AppCompat AlertDialogs). */
    fun pick(index: Int) {
        val list = listDialog().listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The labels of the list dialog shown last. */
    fun choices(): List<String> {
        val list = listDialog().listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private val webViewField = PdfConverter::class.java.getDeclaredField("webView").apply { isAccessible = true }

    /**
     * Presses the share button and gives the HTML the app hands to the PDF renderer (an off-screen
     * WebView, which under Robolectric loads the page but never prints it).
     */
    fun sharedHtml(share: View): String {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        webViewField.set(PdfConverter.getInstance(), null)
        share.performClick()
        TestBackend.waitFor("the report PDF") { webViewField.get(PdfConverter.getInstance()) != null }
        return shadowOf(webViewField.get(PdfConverter.getInstance()) as WebView).lastLoadDataWithBaseURL.data
    }
}
