package com.pelvara.livekeeping.configuration

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.TestBackend
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** What the configuration tests share: direct calls to the stand-in, list rows, results. */
object Configs {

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

    /** The company's settings as the server holds them: {vouchers, outstandings, pdfTemplate}. */
    fun settings(): JSONObject = post("Configuration/getInvoiceConfigurations", "userId" to "1001", "companyId" to "101")
        .getJSONObject("data").getJSONObject("configurationDetails").getJSONObject("mobileAppConfigurations")

    fun profile(): JSONObject = post("User", "userId" to "1001").getJSONObject("data")

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Lays the list out and gives its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Hands the result the child screen set to the screen that started it for a result. */
    fun returnResult(parent: Activity, request: Intent, child: Activity) {
        val shadow = shadowOf(child)
        shadowOf(parent).receiveResult(request, shadow.resultCode, shadow.resultIntent)
    }
}
