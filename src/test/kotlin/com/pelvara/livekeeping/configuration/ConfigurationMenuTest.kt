/*
 * Drives the configuration menu, the currency picker and the pass-code screen under Robolectric
 * after TestBackend.signIn. Each test starts a screen and clicks its views. It then checks the
 * screen's toasts and finishing state, the user data held by LoginHelper, and the server's copy
 * read back through Configs. The currency test sets the server's currency back in a finally block,
 * so the same starting state is left for later runs.
 */
package com.pelvara.livekeeping.configuration

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ConfigurationActivity
import com.pelvara.livekeeping.activities.ConfigurationCurrencyActivity
import com.pelvara.livekeeping.activities.ConfigurationGoogleAssistantActivity
import com.pelvara.livekeeping.activities.ConfigurationInvoiceActivity
import com.pelvara.livekeeping.activities.OutStandingConfigActivity
import com.pelvara.livekeeping.helpers.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The configuration menu, the currency choice and the Google Assistant pass code. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationMenuTest {

    @Test
    fun menuOpensEachSetting() {
        TestBackend.signIn()
        val menu = TestBackend.start<ConfigurationActivity>().get()
        // Each menu row id maps to the activity class its click must start. Every click is checked
        // against the next started intent before the following row is clicked.
        val rows = mapOf(R.id.llSelectCurrency to ConfigurationCurrencyActivity::class.java, R.id.llInvoice to ConfigurationInvoiceActivity::class.java,
            R.id.llOutstanding to OutStandingConfigActivity::class.java, R.id.llIsgoogleAssistent to ConfigurationGoogleAssistantActivity::class.java)
        for ((id, screen) in rows) {
            menu.findViewById<View>(id).performClick()
            assertEquals(screen.name, TestBackend.nextStarted(menu)?.component?.className)
        }
        // The left header view acts as back, so clicking it must finish the menu.
        menu.findViewById<LinearLayout>(R.id.llLeft).performClick()
        assertTrue(menu.isFinishing)
    }

    @Test
    fun chosenCurrencyIsKeptForTheUser() {
        TestBackend.signIn()
        // The server's currency count is read first and used as the list size to wait for, so the
        // check does not rest on a fixed number.
        val count = Configs.post("Currencies/getCurrencies").getJSONObject("data").getJSONArray("currencyDetails").length()
        val screen = TestBackend.start<ConfigurationCurrencyActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("currencies") { list.adapter!!.itemCount == count }

        // Saving with nothing picked is refused with a toast and leaves the screen open.
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Select One", Configs.toast())
        assertFalse(screen.isFinishing)

        // Picked from the searched list: the row's index in the full list is what is saved.
        screen.onQueryTextChange("dollar")
        TestBackend.waitFor("search") { list.adapter!!.itemCount == 1 }
        Configs.rows(list)[0].findViewById<View>(R.id.llParent).performClick()
        screen.findViewById<Button>(R.id.btnSave).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        try {
            // The one match for "dollar" must be saved as currency id "2". Its symbol must be kept
            // as the same entity text in LoginHelper's user data and in the server profile.
            assertEquals("2", LoginHelper.getInstance().userData.currencyId)
            assertEquals("&#36;", LoginHelper.getInstance().userData.currencyName)
            assertEquals("&#36;", Configs.profile().getJSONObject("userCurrencyDetails").getString("currencySymbol"))
            assertEquals("Currency changed to US Dollar.", Configs.toast())
        } finally {
            // Whatever the assertions do, the user's currency is set back to id "1" on the server.
            Configs.post("Currencies/updateCurrencyDetails", "userId" to "1001", "userCurrencyId" to "1")
        }
    }

    @Test
    fun googleAssistantPassCodeIsKeptAndCleared() {
        TestBackend.signIn()
        val screen = TestBackend.start<ConfigurationGoogleAssistantActivity>().get()
        // With the switch on and the code field empty, save is refused and the screen stays open.
        screen.findViewById<SwitchCompat>(R.id.switchgoogleassistant).isChecked = true
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Enter code", Configs.toast())
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.etCode).setText("2468")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        TestBackend.waitFor("save") { screen.isFinishing }
        // Each profile() call posts again, so these checks read the server's current state.
        assertTrue(Configs.profile().getBoolean("isGoogleAssistant"))
        assertEquals("2468", Configs.profile().getString("googlePassCode"))

        // Opened again it shows the saved code; switched off, the code is cleared.
        val again = TestBackend.start<ConfigurationGoogleAssistantActivity>().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.switchgoogleassistant).isChecked)
        assertEquals("2468", again.findViewById<EditText>(R.id.etCode).text.toString())
        // Switching off and saving must clear the code to an empty string on the server and in
        // LoginHelper's user data.
        again.findViewById<SwitchCompat>(R.id.switchgoogleassistant).isChecked = false
        again.findViewById<Button>(R.id.btnSave).performClick()
        TestBackend.waitFor("save") { again.isFinishing }
        assertFalse(Configs.profile().getBoolean("isGoogleAssistant"))
        assertEquals("", Configs.profile().getString("googlePassCode"))
        assertEquals("", LoginHelper.getInstance().userData.googlePassCode)
    }
}
