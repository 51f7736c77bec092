/*
 * Exercises the outstanding configuration screen, the aging ranges screen and the share-columns
 * screen under Robolectric, checking the server's outstandings settings through Configs.
 * openOutstanding reads the server values first and waits until the view-by label matches them,
 * which marks the screen as loaded. Each save is detected by the shared success toast. Most checks
 * then compare the server's copy with the values read before the change.
 */
package com.pelvara.livekeeping.configuration

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ConfigurationAging
import com.pelvara.livekeeping.activities.ConfigurationColumToShare
import com.pelvara.livekeeping.activities.OutStandingConfigActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Outstanding configuration: its switches and view-by, the aging ranges, the columns to share. */
@RunWith(RobolectricTestRunner::class)
class OutstandingConfigTest {

    /**
     * Toast text after each successful save. The tests wait for it before reading the server.
     */
    private val saved = "Outstanding configuration updated successfully."

    private fun outstandings(): JSONObject = Configs.settings().getJSONObject("outstandings")

    /** The outstanding screen once it shows the server's settings. */
    private fun openOutstanding(): OutStandingConfigActivity {
        TestBackend.signIn()
        val server = outstandings()
        val screen = TestBackend.start<OutStandingConfigActivity>().get()
        TestBackend.waitFor("settings") { screen.findViewById<TextView>(R.id.txDue_date).text.toString() == server.getString("viewOutstandingBy") }
        return screen
    }

    /**
     * Turns customisedAgings into "from-to" strings; for example, fromDays 0 and toDays 15 give
     * "0-15".
     */
    private fun agings(o: JSONObject) = o.getJSONArray("customisedAgings").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getString("fromDays") + "-" + a.getJSONObject(it).getString("toDays") }
    }

    @Test
    fun switchesAndViewByAreKept() {
        val before = outstandings()
        val screen = openOutstanding()
        val billWise = screen.findViewById<SwitchCompat>(R.id.scbillwiseoutstanding)
        assertEquals(before.getBoolean("billByBillOutstanding"), billWise.isChecked)

        // Clicking the bill-by-bill row flips the switch and saves at once.
        screen.findViewById<View>(R.id.llbillByBill).performClick()
        TestBackend.waitFor("save") { Configs.toast() == saved }
        assertEquals(!before.getBoolean("billByBillOutstanding"), outstandings().getBoolean("billByBillOutstanding"))

        // Picks the option the server does not hold. Index 0 is "Due Date" and 1 is "Bill Date",
        // matching the dialog list, so "Due Date" on the server gives 1, "Bill Date".
        val other = if (before.getString("viewOutstandingBy") == "Due Date") 1 else 0
        screen.findViewById<TextView>(R.id.txDue_date).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, other, other.toLong())
        val choice = listOf("Due Date", "Bill Date")[other]
        TestBackend.waitFor("view by") { outstandings().getString("viewOutstandingBy") == choice }
        assertEquals(choice, screen.findViewById<TextView>(R.id.txDue_date).text.toString())

        // The reopened screen must load the flipped switch. The adjustment switch was never
        // clicked and must still match the starting value.
        val again = openOutstanding()
        assertEquals(!before.getBoolean("billByBillOutstanding"), again.findViewById<SwitchCompat>(R.id.scbillwiseoutstanding).isChecked)
        assertEquals(before.getBoolean("outstandingByAdjustment"), again.findViewById<SwitchCompat>(R.id.scOutstandingByAdjustment).isChecked)
    }

    @Test
    fun agingRangesAreValidatedAndKept() {
        val outstanding = openOutstanding()
        outstanding.findViewById<View>(R.id.llAgingconfig).performClick()
        val aging = TestBackend.start<ConfigurationAging>(TestBackend.nextStarted(outstanding)).get()
        val to = listOf(R.id.etTo1, R.id.etTo2, R.id.etTo3, R.id.etTo4, R.id.etTo5).map { aging.findViewById<EditText>(it) }
        // The fifth To field is filled only once the ranges have loaded.
        TestBackend.waitFor("ranges") { to[4].text.isNotEmpty() }
        val customise = aging.findViewById<SwitchCompat>(R.id.switchcustomize)
        // While customising is off, the fields are disabled. A click turns it on and enables them.
        if (!customise.isChecked) {
            assertFalse(to[0].isEnabled)
            customise.performClick()
        }
        assertTrue(customise.isChecked && to[0].isEnabled)

        // The first range's width carries on to the later ones.
        to[0].setText("15")
        // Typing 15 makes each later To field 15 more than the one before: 15, 30, 45, 60, 75.
        // text5 then reads 60, the fourth To value.
        assertEquals(listOf("15", "30", "45", "60", "75"), to.map { it.text.toString() })
        assertEquals("60", aging.findViewById<TextView>(R.id.text5).text.toString())
        aging.findViewById<Button>(R.id.btnSave).performClick()
        TestBackend.waitFor("save") { Configs.toast() == saved }
        val kept = outstandings()
        assertTrue(kept.getBoolean("isCustomisedAging"))
        assertEquals(listOf("0-15", "15-30", "30-45", "45-60", "60-75"), agings(kept))
        // ApplicationLoader's in-memory list must also hold five ranges after the save.
        assertEquals(5, ApplicationLoader.getInstance().listAgingvalue.size)

        // A range ending before the previous one, or an empty one, is refused before anything is sent.
        to[2].setText("20")
        // The bad value is flagged as soon as it is typed, and again when save is pressed.
        assertEquals("Invalid value", Configs.toast())
        aging.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Invalid value", Configs.toast())
        to[2].setText("")
        aging.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Invalid value", Configs.toast())
        TestBackend.waitFor { true }
        // The server must still hold the five ranges saved above.
        assertEquals(listOf("0-15", "15-30", "30-45", "45-60", "60-75"), agings(outstandings()))
    }

    @Test
    fun columnsToShareAreKept() {
        val before = outstandings()
        val outstanding = openOutstanding()
        outstanding.findViewById<View>(R.id.llcolumToshare).performClick()
        val columns = TestBackend.start<ConfigurationColumToShare>(TestBackend.nextStarted(outstanding)).get()
        val refNo = columns.findViewById<SwitchCompat>(R.id.switchToRefNo)
        val pdfs = before.getJSONObject("columnToShare").getJSONObject("pdfs")
        val switches = mapOf("date" to R.id.switchtoDate, "refNo" to R.id.switchToRefNo, "pendingAmount" to R.id.switchtoPendingAmt,
            "dueOn" to R.id.switchtodueDate, "overDueByDays" to R.id.switchtooverDue)
        // Waits until each of the five switches matches the server's pdfs flag of the same key.
        TestBackend.waitFor("columns") { switches.all { (k, id) -> columns.findViewById<SwitchCompat>(id).isChecked == pdfs.getBoolean(k) } }

        // Only refNo is flipped. The other four flags and isCustomisedAging must come back from
        // the save unchanged.
        refNo.performClick()
        columns.findViewById<Button>(R.id.btnSave).performClick()
        TestBackend.waitFor("save") { Configs.toast() == saved }
        val after = outstandings()
        val kept = after.getJSONObject("columnToShare").getJSONObject("pdfs")
        assertEquals(!pdfs.getBoolean("refNo"), kept.getBoolean("refNo"))
        for (k in listOf("date", "pendingAmount", "dueOn", "overDueByDays")) assertEquals(k, pdfs.getBoolean(k), kept.getBoolean(k))
        assertEquals(before.getBoolean("isCustomisedAging"), after.getBoolean("isCustomisedAging"))
    }
}
