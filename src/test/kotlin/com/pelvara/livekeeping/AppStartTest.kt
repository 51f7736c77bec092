package com.pelvara.livekeeping

import android.os.Looper
import com.pelvara.livekeeping.activities.IntroActivity
import com.pelvara.livekeeping.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start: SplashActivity under Robolectric, pointed at the stand-in backend. README's
 * start command runs this class alone.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashOpensIntroOnFirstRun() {
        TestBackend.baseUrl
        val splash = TestBackend.start<SplashActivity>().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val next = TestBackend.nextStarted(splash)
        assertEquals(IntroActivity::class.java.name, next?.component?.className)
        println("Started SplashActivity against " + TestBackend.baseUrl + "; it opened " + next?.component?.shortClassName)
    }
}
