package com.pelvara.livekeeping

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.stub.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The stand-in backend for tests: one server for the whole test JVM (RetrofitClient keeps the
 * first base URL it reads), and the waits a test needs while the app talks to it.
 */
object TestBackend {

    /** The server started in this JVM (null when livekeeping.baseUrl was given from outside). */
    var server: StubServer? = null

    val baseUrl: String = System.getProperty("livekeeping.baseUrl")
        ?: StubServer.start().also { server = it }.baseUrl.also { System.setProperty("livekeeping.baseUrl", it) }

    /** Requests the app has sent and not yet had answered. */
    private fun calls(): Int {
        val field = com.pelvara.livekeeping.api.RetrofitClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }
        val retrofit = field.get(com.pelvara.livekeeping.api.RetrofitClient) as retrofit2.Retrofit? ?: return 0
        val dispatcher = (retrofit.callFactory() as okhttp3.OkHttpClient).dispatcher()
        return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount()
    }

    /** Waits until every request is answered and its answer has reached the screen. */
    fun settle() {
        waitFor("answers") { calls() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds; the HTTP answer arrives on another thread. */
    fun waitFor(what: String = "condition", seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Signs in the sample owner the way LoginActivity stores him, on the given company. */
    fun signIn(companyId: String = "101"): User {
        baseUrl
        forgetLoader()
        val user = User().apply {
            mainUserId = "1001"
            userId = "1001"
            this.companyId = companyId
            apiVersion = "v1"
            logOutUsers = "0"
            companySelectionFlag = "asdf"
            // As CompanyActivity stores it on choosing a company: the financial year starts on April 1.
            companyStartYear = java.util.GregorianCalendar(2019, java.util.Calendar.APRIL, 1)
        }
        LoginHelper.getInstance().userData = user
        return user
    }

    /** The activity the given one started last, or null. */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * LoadingHelper is a process-wide singleton and Robolectric keeps statics between tests: a
     * loader left showing over an earlier test's activity would stop every later one from showing.
     */
    fun forgetLoader() {
        LoadingHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    inline fun <reified T : Activity> start(intent: Intent? = null): ActivityController<T> =
        forgetLoader().let { (if (intent == null) Robolectric.buildActivity(T::class.java) else Robolectric.buildActivity(T::class.java, intent)).setup() }
}
