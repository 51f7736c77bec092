package com.pelvara.livekeeping.masters

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.TestBackend
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** What the master tests share: direct calls to the stand-in and reading list rows. */
object Masters {

    /** Posts to the stand-in directly (to compare the screens with what the server holds). */
    fun post(route: String, vararg fields: Pair<String, Any>): JSONObject {
        val body = JSONObject()
        fields.forEach { body.put(it.first, it.second) }
        val c = URL(TestBackend.baseUrl + "v1/" + route).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun data(route: String, vararg fields: Pair<String, Any>) = post(route, "companyId" to "101", "userId" to "1001",
        "startDate" to com.pelvara.livekeeping.ApplicationLoader.getInstance().startDate,
        "endDate" to com.pelvara.livekeeping.ApplicationLoader.getInstance().endDate, *fields).getJSONObject("data")

    /** Lays the list out and gives its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The owner's permissions and the current financial year, as the main window sets them. */
    fun ownerOnThisYear() {
        TestBackend.signIn("101")
        val loader = com.pelvara.livekeeping.ApplicationLoader.getInstance()
        loader.admin = true
        val now = java.util.Calendar.getInstance()
        loader.startDate = com.pelvara.livekeeping.helpers.FinancialYearHelper.displayFinancialStartDate(now, "yyyy-MM-dd")
        loader.endDate = com.pelvara.livekeeping.helpers.FinancialYearHelper.displayFinancialEndDate(now, "yyyy-MM-dd")
    }
}
