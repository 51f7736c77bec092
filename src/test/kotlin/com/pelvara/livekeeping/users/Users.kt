package com.pelvara.livekeeping.users

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.api.LoadingHelper
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** What the users tests share: direct calls to the stand-in, waits, and reading the screens. */
object Users {
    const val OWNER = "1001"
    private var count = 0

    /** Posts to the stand-in directly, as another device would; answers the whole envelope. */
    fun post(route: String, body: JSONObject): JSONObject {
        TestBackend.baseUrl
        val c = URL(TestBackend.baseUrl + "v3/" + route).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun post(route: String, vararg fields: Pair<String, Any>) = post(route, JSONObject().apply { fields.forEach { put(it.first, it.second) } })

    fun email() = "a6user" + (++count) + "." + System.nanoTime() + "@example.com"

    /** Adds a user of the owner with the given companies, all rights granted; answers his id. */
    fun addUser(vararg companyIds: String, email: String = email()): String {
        val companies = JSONArray()
        companyIds.forEach { companies.put(JSONObject().put("companyId", it)) }
        val answer = post("UserPermissions/addMyUser", JSONObject().put("email", email).put("firstName", "Meena").put("lastName", "Joshi")
            .put("mobile", "9000011111").put("mainUserId", OWNER).put("companies", companies))
        return answer.getJSONObject("data").getJSONArray("userRoles").getJSONObject(0).getString("userId")
    }

    fun deleteUser(userId: String) = post("UserPermissions/deleteUser", "userId" to userId, "mainUserId" to OWNER)

    /** What getUsersPermission answers for the user in the company. */
    fun permission(userId: String, companyId: String): JSONObject =
        post("UserPermissions/getUsersPermission", "userId" to userId, "companyId" to companyId).getJSONObject("data")

    fun myUsers(): JSONArray = post("UserPermissions/getMyUsers", "userId" to OWNER).getJSONObject("data").getJSONArray("users")

    /** Runs the looper until the request just made has been answered (its loader is gone). */
    fun answered() = TestBackend.waitFor("answer") { !LoadingHelper.getInstance().isDialogShowing() }

    /** Lays the list out and gives its row views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The AlertDialog shown last, if it is still showing. */
    fun dialog(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    fun clickOk() = dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /** Starts the activity the given one started last (as the system would), checking its class. */
    inline fun <reified T : Activity> follow(from: Activity): T {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from " + from.javaClass.simpleName)
        if (intent.component?.className != T::class.java.name) throw AssertionError("started " + intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }
}
