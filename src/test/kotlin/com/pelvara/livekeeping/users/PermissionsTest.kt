/*
 * Works the owner's per-user permission screens end to end. Before each test a fresh user is added
 * to companies 101 and 102, and after each test that user is deleted. Permissions are set or
 * removed through the screens, then checked in what the server stored via Users.permission and
 * Users.post, and in what the screens show when reopened. The path runs users list, company picker
 * dialog, company permission screen, and one sub-screen per kind of permission. Each click that
 * starts a screen is followed by Users.follow, and each one that sends a request by
 * Users.answered, before anything is read.
 */
package com.pelvara.livekeeping.users

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.SelectCompanyActivity
import com.pelvara.livekeeping.activities.SelectCompanyCheckerMakerPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyLedgerGroupPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyLedgerPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyReportPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyStockGroupPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyVoucherReadPermissionNewActivity
import com.pelvara.livekeeping.activities.SelectCompanyVoucherWritePermissionNewActivity
import com.pelvara.livekeeping.activities.SelectStockItemPermissionNewActivity
import com.pelvara.livekeeping.activities.UserActivity
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A user's permissions per company, set on the permission screens, and what the user then gets. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    /**
     * Set in addUser before each test; the email is kept so that this test's user can be found by
     * it in the users list.
     */
    private lateinit var userId: String
    private lateinit var email: String

    /**
     * Signs in as owner, then adds the user to companies 101 and 102 and keeps the returned id for
     * the checks and for deleteUser.
     */
    @Before
    fun addUser() {
        TestBackend.signIn()
        email = Users.email()
        userId = Users.addUser("101", "102", email = email)
    }

    @After
    fun deleteUser() {
        Users.deleteUser(userId)
    }

    /**
     * The picker is the latest dialog, and its search list holds one row per company of the user;
     * the !! fails at once if no dialog or list is there.
     */
    private fun pickerRows() = Users.rows(Users.dialog()!!.findViewById<RecyclerView>(R.id.recyclerViewSearch)!!)

    private fun pickerNames() = pickerRows().map { it.findViewById<TextView>(R.id.tvCompanyName).text.toString() }

    /** Users list, tap the user, pick the company in the picker: his permission screen for it. */
    private fun openPermissions(company: String): SelectCompanyPermissionNewActivity {
        val users = TestBackend.start<UserActivity>().get()
        Users.answered()
        Users.rows(users.findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.tvUserEmail)?.text?.toString() == email }
            .findViewById<View>(R.id.llParent).performClick()
        // The row click only queues the intent; follow gives the running permission screen, which
        // then shows the company picker.
        val screen = Users.follow<SelectCompanyPermissionNewActivity>(users)
        Users.answered()
        pickerRows().first { it.findViewById<TextView>(R.id.tvCompanyName).text.toString() == company }.findViewById<View>(R.id.llParent).performClick()
        Users.answered()
        // The company name shown on the screen confirms the picker click took effect before any
        // sub-screen is opened.
        assertEquals(company, screen.findViewById<TextView>(R.id.tvSelectCompany).text.toString())
        return screen
    }

    /**
     * Clicks a row of a permission screen and returns the sub-screen started from it, typed by the
     * caller.
     */
    private inline fun <reified T : Activity> open(screen: Activity, row: Int): T {
        screen.findViewById<View>(row).performClick()
        return Users.follow(screen)
    }

    /**
     * A successful save is recognised by the screen finishing once the request is answered; a
     * refused submit fails here.
     */
    private fun submit(screen: Activity, button: Int = R.id.btnSubmit) {
        screen.findViewById<Button>(button).performClick()
        Users.answered()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rolesAreKeptPerCompany() {
        // The user starts as admin on company 101; toggling the switch saves at once with no
        // submit, as the server read right after shows.
        val screen = openPermissions("Shree Ganesh Traders")
        val admin = screen.findViewById<SwitchCompat>(R.id.scAdmin)
        assertTrue(admin.isChecked)
        admin.performClick()
        Users.answered()
        assertFalse(Users.permission(userId, "101").getBoolean("isAdmin"))

        // Tapping Checker turns that role off while Maker stays on, and admin is still off from
        // the switch above.
        val roles = open<SelectCompanyCheckerMakerPermissionNewActivity>(screen, R.id.tvSelectCheckerMaker)
        roles.findViewById<LinearLayout>(R.id.llChecker).performClick()
        submit(roles)
        val saved = Users.permission(userId, "101")
        assertFalse(saved.getBoolean("isChecker"))
        assertTrue(saved.getBoolean("isMaker"))
        assertFalse(saved.getBoolean("isAdmin"))
        // The other company keeps its own roles.
        assertTrue(Users.permission(userId, "102").let { it.getBoolean("isAdmin") && it.getBoolean("isChecker") })
        // Opened again, the screen shows what the server kept.
        val again = openPermissions("Shree Ganesh Traders")
        assertFalse(again.findViewById<SwitchCompat>(R.id.scAdmin).isChecked)
        // The roles screen also starts from the stored values, so Checker shows as off.
        assertFalse(open<SelectCompanyCheckerMakerPermissionNewActivity>(again, R.id.tvSelectCheckerMaker).findViewById<SwitchCompat>(R.id.scChecker).isChecked)
    }

    @Test
    fun voucherReportAndItemPermissionsReachTheUser() {
        // Each tap below flips one permission that starts granted, so sales and bank reads,
        // payment writes, the trial balance report and item amounts end up off while the untouched
        // ones stay on.
        val screen = openPermissions("Shree Ganesh Traders")
        val read = open<SelectCompanyVoucherReadPermissionNewActivity>(screen, R.id.tvSelectReadVoucher)
        read.findViewById<LinearLayout>(R.id.llSales).performClick()
        read.findViewById<LinearLayout>(R.id.llBank).performClick()
        submit(read)
        val write = open<SelectCompanyVoucherWritePermissionNewActivity>(screen, R.id.tvSelectWriteVoucher)
        write.findViewById<LinearLayout>(R.id.llPayment).performClick()
        submit(write)
        val reports = open<SelectCompanyReportPermissionNewActivity>(screen, R.id.tvSelectReports)
        reports.findViewById<LinearLayout>(R.id.llTrialBalance).performClick()
        submit(reports)
        val items = open<SelectStockItemPermissionNewActivity>(screen, R.id.tvSelectItem)
        items.findViewById<LinearLayout>(R.id.llAmount).performClick()
        // The item screen saves through its own button id, not btnSubmit.
        submit(items, R.id.btnItemSubmit)
        // Reopened, the read screen starts from what was saved.
        val reread = open<SelectCompanyVoucherReadPermissionNewActivity>(screen, R.id.tvSelectReadVoucher)
        assertFalse(reread.findViewById<SwitchCompat>(R.id.scSales).isChecked)
        assertTrue(reread.findViewById<SwitchCompat>(R.id.scPurchase).isChecked)

        // Signed in himself, the user gets only what was granted.
        LoginHelper.getInstance().userData = User(mainUserId = userId, userId = userId, companyId = "101", apiVersion = "v3")
        val app = ApplicationLoader.getInstance()
        var called = false
        // The listener only signals completion; the flag it sets ends the wait below.
        app.callGetUserPermissions(screen, object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                called = true
            }
        })
        TestBackend.waitFor("permissions") { called }
        assertFalse(app.readSales)
        assertFalse(app.readBank)
        assertTrue(app.readPurchase && app.readCash)
        assertFalse(app.writePayment)
        assertTrue(app.writeSales && app.writeReceipt)
        assertFalse(app.hasAmount)
        assertTrue(app.hasAvgPerchaseRate)
        // admin stays on because this test changed only the read, write, report and item screens.
        assertTrue(app.admin)
        // The report flags are checked on the stored permission rather than on the app.
        val reportFlags = Users.permission(userId, "101").getJSONObject("reports")
        assertFalse(reportFlags.getBoolean("isTrialBalance"))
        assertTrue(reportFlags.getBoolean("isProfitLoss"))
        // The dashboard answers the same read permissions.
        val dashboard = Users.post("Dashboard", "userId" to userId, "companyId" to "101").getJSONObject("data").getJSONObject("permissions").getJSONObject("isRead")
        assertFalse(dashboard.getBoolean("isSales"))
        assertTrue(dashboard.getBoolean("isPurchase"))
    }

    /** Ticks just the named row on a group screen (select-all off) and submits. */
    private fun grantOnly(screen: Activity, name: String) {
        Users.answered()
        val all = screen.findViewById<CheckBox>(R.id.cbSelectAll)
        // Group screens open with every row granted, so select-all starts ticked, and clicking it
        // clears every row.
        assertTrue(all.isChecked)
        all.performClick()
        val rows = Users.rows(screen.findViewById(R.id.recyclerView))
        assertTrue(rows.none { it.findViewById<CheckBox>(R.id.chkCompany).isChecked })
        // Nothing ticked is refused on the screen.
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        // The empty submit is refused and shows the please-select toast, which the ledger group
        // test checks after this helper returns.
        assertFalse(screen.isFinishing)
        // rlParent is the row's tappable container; only the one row carrying the given name is
        // ticked.
        rows.first { it.findViewById<CheckBox>(R.id.chkCompany).text.toString() == name }.findViewById<View>(R.id.rlParent).performClick()
        submit(screen)
    }

    /** Searches a group screen for the term, ticks the one row found and submits. */
    private fun grantFound(screen: Activity, term: String) {
        // llRight opens the search field; the term must narrow the list to exactly one row before
        // that row is ticked.
        screen.findViewById<View>(R.id.llRight).performClick()
        screen.findViewById<EditText>(R.id.etSearchingViewText).setText(term)
        TestBackend.waitFor("search") { Users.rows(screen.findViewById(R.id.recyclerView)).size == 1 }
        Users.rows(screen.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.rlParent).performClick()
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        Users.answered()
    }

    @Test
    fun ledgerAndStockGroupPermissionsLimitWhatTheUserSees() {
        val screen = openPermissions("Shree Ganesh Traders")
        val ledgers = open<SelectCompanyLedgerGroupPermissionNewActivity>(screen, R.id.tvSelectLedgerGroup)
        Users.answered()
        // The owner's full group count for company 101 is what the screen must list before
        // anything is changed.
        val total = Users.post("UserPermissions/getLedgerGroups", "userId" to Users.OWNER, "companyId" to "101").getJSONObject("data").getInt("totalCounts")
        assertEquals(total, Users.rows(ledgers.findViewById(R.id.recyclerView)).size)
        // With select-all on, unticking one group leaves the others ticked and select-all off.
        Users.rows(ledgers.findViewById(R.id.recyclerView)).first { it.findViewById<CheckBox>(R.id.chkCompany).text.toString() == "Capital Account" }
            .findViewById<View>(R.id.rlParent).performClick()
        assertFalse(ledgers.findViewById<CheckBox>(R.id.cbSelectAll).isChecked)
        // Exactly one fewer row stays ticked, so with 20 groups 19 remain ticked.
        assertEquals(total - 1, Users.rows(ledgers.findViewById(R.id.recyclerView)).count { it.findViewById<CheckBox>(R.id.chkCompany).isChecked })
        // Select-all is turned back on so that grantOnly starts from the all-ticked state it
        // asserts.
        ledgers.findViewById<CheckBox>(R.id.cbSelectAll).performClick()
        grantOnly(ledgers, "Sundry Debtors")
        // The latest toast is the refusal from grantOnly's empty submit.
        assertEquals(ledgers.getString(R.string.str_please_select_ledger_group), ShadowToast.getTextOfLatestToast())
        val stock = open<SelectCompanyStockGroupPermissionNewActivity>(screen, R.id.tvSelectStockGroup)
        grantOnly(stock, "Hardware")

        val saved = Users.permission(userId, "101")
        // Granting only some groups stores isAllGroupsOrLedgers as false with a list holding the
        // single group, and the same holds for stock groups.
        assertFalse(saved.getBoolean("isAllGroupsOrLedgers"))
        assertEquals(1, saved.getJSONArray("ledgerGroups").length())
        assertFalse(saved.getBoolean("isAllStockGroupsOrItems"))
        assertEquals(1, saved.getJSONArray("stockGroups").length())
        // The user's ledgers are now just the debtors of the company.
        val details = Users.post("UserPermissions/getUserPermissionDetails", "userId" to userId, "mainUserId" to Users.OWNER).getJSONObject("data")
        val company = (0 until details.getJSONArray("companies").length()).map { details.getJSONArray("companies").getJSONObject(it) }.first { it.getString("companyId") == "101" }
        // Expected ledgers come from the backend's own table, as every ledger of company 101 under
        // Sundry Debtors; both sides are sorted because only membership is compared.
        val debtors = TestBackend.server!!.data.ledgersUnder("101", "Sundry Debtors").map { it.get("guid").asString }
        assertEquals(debtors.sorted(), (0 until company.getJSONArray("ledgers").length()).map { company.getJSONArray("ledgers").getString(it) }.sorted())

        // Reopened, only the granted group is ticked.
        val reopened = open<SelectCompanyLedgerGroupPermissionNewActivity>(screen, R.id.tvSelectLedgerGroup)
        Users.answered()
        assertFalse(reopened.findViewById<CheckBox>(R.id.cbSelectAll).isChecked)
        assertEquals(listOf("Sundry Debtors"), Users.rows(reopened.findViewById(R.id.recyclerView))
            .map { it.findViewById<CheckBox>(R.id.chkCompany) }.filter { it.isChecked }.map { it.text.toString() })
        // A group granted from a search joins the ones granted before, which the search hid.
        grantFound(reopened, "Capital")
        assertEquals(2, Users.permission(userId, "101").getJSONArray("ledgerGroups").length())
        // The stock group screen is answered before searching so that its list is loaded; Steel
        // joins Hardware, giving two.
        grantFound(open<SelectCompanyStockGroupPermissionNewActivity>(screen, R.id.tvSelectStockGroup).also { Users.answered() }, "Steel")
        assertEquals(2, Users.permission(userId, "101").getJSONArray("stockGroups").length())
    }

    @Test
    fun ledgerScreenListsEveryLedgerAndShowsTheTickedOnesAgain() {
        // Adds 100 debtor ledgers to company 102 in the backend's table so the screen must load
        // past the first hundred; the finally block removes them so other tests see the table
        // unchanged.
        val ledgers = TestBackend.server!!.data.table("ledgers")
        val more = (1..100).map { n -> JsonObject().apply { addProperty("companyId", "102"); addProperty("guid", "102-LT$n"); addProperty("name", "Trader $n"); addProperty("parent", "Sundry Debtors") } }
        ledgers.addAll(more)
        try {
            // The screen is started without an intent, so its company and user are given through
            // selectCompanyModels, here company 102 with not all ledgers granted.
            ApplicationLoader.getInstance().selectCompanyModels = arrayListOf(SelectCompanyModel(companyId = "102", userId = userId, isAllGroupsOrLedgers = false))
            val screen = TestBackend.start<SelectCompanyLedgerPermissionNewActivity>().get()
            val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
            // Past the first hundred too, after the select-all row.
            val total = ledgers.count { it.get("companyId").asString == "102" } + 1
            TestBackend.waitFor("every ledger") { list.adapter!!.itemCount == total }
            // Index 1 skips the select-all row at index 0.
            val first = Users.rows(list)[1]
            val name = first.findViewById<CheckBox>(R.id.chkCompany).text.toString()
            first.findViewById<View>(R.id.rlParent).performClick()
            screen.findViewById<Button>(R.id.btnSubmit).performClick()
            Users.answered()
            // A second screen started the same way must load every row again and show only that
            // one ledger ticked.
            val again = TestBackend.start<SelectCompanyLedgerPermissionNewActivity>().get()
            TestBackend.waitFor("every ledger again") { again.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == total }
            assertEquals(listOf(name), Users.rows(again.findViewById(R.id.recyclerView))
                .map { it.findViewById<CheckBox>(R.id.chkCompany) }.filter { it.isChecked }.map { it.text.toString() })
        } finally {
            ledgers.removeAll(more)
        }
    }

    @Test
    fun deleteAndAddCompaniesOfTheUser() {
        val users = TestBackend.start<UserActivity>().get()
        Users.answered()
        Users.rows(users.findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.tvUserEmail)?.text?.toString() == email }
            .findViewById<View>(R.id.llParent).performClick()
        val screen = Users.follow<SelectCompanyPermissionNewActivity>(users)
        Users.answered()
        // The picker lists the user's two companies in this order; deleting one asks for
        // confirmation before the request goes out.
        assertEquals(listOf("Shree Ganesh Traders", "Ganesh Agro Industries"), pickerNames())
        // Delete the first company: the picker comes back without it.
        pickerRows()[0].findViewById<View>(R.id.ivDelete).performClick()
        Users.clickOk()
        Users.answered()
        assertEquals(listOf("Ganesh Agro Industries"), pickerNames())
        // After the deletion, the server answers a status of false for that user and company.
        assertFalse(Users.post("UserPermissions/getUsersPermission", "userId" to userId, "companyId" to "101").getBoolean("status"))

        // Add it back from the picker: the company screen offers only the companies he lacks.
        Users.dialog()!!.findViewById<View>(R.id.llAdd)!!.performClick()
        Users.answered()
        // The add button starts SelectCompanyActivity for a result. The test builds that screen
        // from the queued intent and later hands the result back by hand.
        val add = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SelectCompanyActivity::class.java.name, add.intent.component?.className)
        val select = org.robolectric.Robolectric.buildActivity(SelectCompanyActivity::class.java, add.intent).setup().get()
        Users.answered()
        val rows = Users.rows(select.findViewById(R.id.recyclerView))
        assertEquals(listOf("Select All Companies", "Shree Ganesh Traders"), rows.map { it.findViewById<CheckBox>(R.id.chkCompany).text.toString() })
        // Row 0 is the select-all row, so row 1 is the one company offered.
        rows[1].findViewById<View>(R.id.rlParent).performClick()
        select.findViewById<Button>(R.id.btnSubmit).performClick()
        Users.answered()
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The company added back comes with admin on again.
        assertTrue(Users.permission(userId, "101").getBoolean("isAdmin"))
        // Handing RESULT_OK back makes the permission screen reload the picker with both
        // companies; their order is not checked.
        shadowOf(screen).receiveResult(add.intent, Activity.RESULT_OK, Intent())
        Users.answered()
        assertEquals(setOf("Shree Ganesh Traders", "Ganesh Agro Industries"), pickerNames().toSet())

        // With every company deleted, the screen asks to add one.
        for (company in listOf("101", "102")) Users.post("UserPermissions/deleteCompany", "companyId" to company, "userId" to userId, "mainUserId" to Users.OWNER)
        Users.rows(users.findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.tvUserEmail)?.text?.toString() == email }
            .findViewById<View>(R.id.llParent).performClick()
        val empty = Users.follow<SelectCompanyPermissionNewActivity>(users)
        Users.answered()
        // The dialog's message must be the string resource asking to add a company for this user.
        assertEquals(empty.getString(R.string.str_do_you_want_add_company_this_user), Users.dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
