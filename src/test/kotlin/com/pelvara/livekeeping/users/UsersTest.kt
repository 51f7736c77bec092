/*
 * Runs the user screens against the test backend: the list in UserActivity, the add form in
 * AddUserActivity, the company choice in SelectCompanyActivity and the permission screens after
 * it. Each test drives the views by clicks and field text and waits on Users.answered or
 * TestBackend.waitFor for the server's replies. It then checks both what the screens show and what
 * the server holds, read back with Users.post. Users made during a test are deleted in finally
 * blocks, and the ledger test puts back the rows it takes from the server's table, so the owner's
 * users and ledgers are left as they were found.
 */
package com.pelvara.livekeeping.users

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.AddUserActivity
import com.pelvara.livekeeping.activities.SelectCompanyActivity
import com.pelvara.livekeeping.activities.SelectCompanyPermissionActivity
import com.pelvara.livekeeping.activities.SelectCompanyPermissionNewActivity
import com.pelvara.livekeeping.activities.UserActivity
import com.pelvara.livekeeping.models.SelectItemModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The users list: add a user with companies, see him listed, delete him, and the refusals. */
@RunWith(RobolectricTestRunner::class)
class UsersTest {

    /**
     * E-mails in list order; rows without a tvUserEmail view give null and mapNotNull drops them.
     * Only rows laid out inside the 1080 by 4000 box that Users.rows uses are seen.
     */
    private fun names(activity: UserActivity) =
        Users.rows(activity.findViewById(R.id.recyclerView)).mapNotNull { it.findViewById<TextView>(R.id.tvUserEmail)?.text?.toString() }

    /**
     * Fills every field Add needs with fixed values; callers pass a fresh e-mail when the user
     * must be new.
     */
    private fun fillForm(add: AddUserActivity, email: String) {
        add.findViewById<EditText>(R.id.etEmailAddress).setText(email)
        add.findViewById<EditText>(R.id.etMobileNumber).setText("9000022222")
        add.findViewById<EditText>(R.id.etFirstName).setText("Kiran")
        add.findViewById<EditText>(R.id.etLastName).setText("Patel")
        add.findViewById<EditText>(R.id.etCity).setText("Vadodara")
        add.findViewById<EditText>(R.id.etPinCode).setText("390001")
    }

    /** Picks the company with this name on the company screen and submits. */
    private fun pickCompany(select: SelectCompanyActivity, name: String) {
        Users.answered()
        val rows = Users.rows(select.findViewById(R.id.recyclerView))
        // Row 0 is the select-all row, so company rows start at 1.
        assertEquals("Select All Companies", rows[0].findViewById<CheckBox>(R.id.chkCompany).text.toString())
        // Clicking rlParent ticks the row's check box; a name with no row makes first throw
        // NoSuchElementException.
        rows.first { it.findViewById<CheckBox>(R.id.chkCompany).text.toString() == name }.findViewById<android.view.View>(R.id.rlParent).performClick()
        select.findViewById<Button>(R.id.btnSubmit).performClick()
        Users.answered()
    }

    @Test
    fun addUserWithCompanyShowsHimInTheList() {
        TestBackend.signIn()
        // The controller is kept, not just the activity, so the list can be paused and resumed
        // later to reload it.
        val users = TestBackend.start<UserActivity>()
        Users.answered()
        val before = names(users.get())
        // llRightTwo is the list's add button; it starts AddUserActivity, which follow checks by
        // class.
        users.get().findViewById<LinearLayout>(R.id.llRightTwo).performClick()
        val add = Users.follow<AddUserActivity>(users.get())
        val email = Users.email()
        fillForm(add, email)
        add.findViewById<Button>(R.id.btnAdd).performClick()
        // follow takes its type from pickCompany's parameter, so this also asserts that Add opened
        // SelectCompanyActivity.
        pickCompany(Users.follow(add), "Ganesh Agro Industries")

        // The new user is found by his unique e-mail among all of the owner's users.
        val added = Users.myUsers().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("email") == email }
        val userId = added.getString("userId")
        try {
            assertEquals("Kiran", added.getString("firstName"))
            // The new user has the chosen company with every right, and only that company.
            assertTrue(Users.permission(userId, "102").getBoolean("isAdmin"))
            assertFalse(Users.post("UserPermissions/getUsersPermission", "userId" to userId, "companyId" to "101").getBoolean("status"))
            // The app goes on to his permissions, where his one company is offered.
            val permissions = Users.follow<SelectCompanyPermissionNewActivity>(SelectCompanyActivity.selectCompanyActivity)
            Users.answered()
            val picker = Users.rows(Users.dialog()!!.findViewById<RecyclerView>(R.id.recyclerViewSearch)!!)
            assertEquals(listOf("Ganesh Agro Industries"), picker.map { it.findViewById<TextView>(R.id.tvCompanyName).text.toString() })
            assertTrue(add.isFinishing)
            assertFalse(permissions.isFinishing)
            // Back on the list, the reload shows him.
            users.pause().resume()
            Users.answered()
            assertEquals(before + email, names(users.get()))
        } finally {
            Users.deleteUser(userId)
        }
    }

    @Test
    fun deleteUserRemovesHimFromListAndBackend() {
        TestBackend.signIn()
        val email = Users.email()
        val userId = Users.addUser("101", email = email)
        // The user exists before the list opens, so his row is there on the first load.
        val users = TestBackend.start<UserActivity>().get()
        Users.answered()
        val row = Users.rows(users.findViewById(R.id.recyclerView)).first { it.findViewById<TextView>(R.id.tvUserEmail).text.toString() == email }
        row.findViewById<android.view.View>(R.id.ivDelete).performClick()
        // Delete first asks for confirmation; OK sends the request.
        Users.clickOk()
        Users.answered()
        assertEquals("User deleted successfully.", ShadowToast.getTextOfLatestToast())
        assertFalse(names(users).contains(email))
        // Checks the owner's whole user list as text, so any mention of the id fails the check.
        assertFalse(Users.myUsers().toString().contains(userId))
        // His company row is gone too: the company no longer opens for him.
        assertFalse(Users.post("UserPermissions/getUsersPermission", "userId" to userId, "companyId" to "101").getBoolean("status"))
    }

    @Test
    fun refusalsAddingUsers() {
        TestBackend.signIn()
        // The add screen looks up a user added before by e-mail and fills his details in.
        val email = Users.email()
        val userId = Users.addUser("101", email = email)
        val added = ArrayList<String>()
        try {
            val users = TestBackend.start<UserActivity>().get()
            Users.answered()
            users.findViewById<LinearLayout>(R.id.llRightTwo).performClick()
            val add = Users.follow<AddUserActivity>(users)
            val etEmail = add.findViewById<EditText>(R.id.etEmailAddress)
            etEmail.setText(email)
            // The lookup runs when the e-mail field loses focus; the listener is called directly
            // because nothing moves focus in the test.
            etEmail.onFocusChangeListener.onFocusChange(etEmail, false)
            // "Meena" and the mobile number are what Users.addUser sends for every user it adds.
            TestBackend.waitFor("lookup") { add.findViewById<EditText>(R.id.etFirstName).text.toString() == "Meena" }
            assertEquals("9000011111", add.findViewById<EditText>(R.id.etMobileNumber).text.toString())

            // An e-mail the server does not know forgets the user found before: Add passes on no user id.
            fillForm(add, Users.email())
            etEmail.onFocusChangeListener.onFocusChange(etEmail, false)
            // The failed lookup clears the user id the form holds.
            TestBackend.waitFor("failed lookup") { add.userId.isEmpty() }
            add.findViewById<Button>(R.id.btnAdd).performClick()
            // With no user found, Add stores an empty id app-wide before moving on.
            assertEquals("", ApplicationLoader.getInstance().userId)
            // nextStartedActivity also takes this intent off the queue, so the later null check
            // sees only what the invalid e-mail started.
            assertEquals(SelectCompanyActivity::class.java.name, shadowOf(add).nextStartedActivity.component?.className)

            // An invalid e-mail is stopped on the form.
            etEmail.setText("not-an-email")
            add.findViewById<Button>(R.id.btnAdd).performClick()
            // The check runs on the form itself; the dialog shows the app's own string and no
            // request is made.
            assertEquals(add.getString(R.string.str_please_enter_valid_email_address), Users.dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            Users.clickOk()
            assertNull(shadowOf(add).nextStartedActivity)

            // Adding him again is refused by the server, and the refusal is shown.
            fillForm(add, email)
            add.findViewById<Button>(R.id.btnAdd).performClick()
            val select = Users.follow<SelectCompanyActivity>(add)
            // The user already has company 101; the server refuses to add him again whatever
            // company is picked.
            pickCompany(select, "Shree Ganesh Traders")
            assertEquals("This user is already added.", ShadowToast.getTextOfLatestToast())
            assertFalse(select.isFinishing)

            // With the user limit reached, the add button asks to buy more users instead.
            val data = Users.post("UserPermissions/getMyUsers", "userId" to Users.OWNER).getJSONObject("data")
            // Fills the remaining slots; if the limit is already reached the count is zero or less
            // and repeat adds nobody. Each id goes into added, so finally deletes it.
            repeat(data.getInt("capacity") - data.getInt("currentUsersCount")) { added.add(Users.addUser("101")) }
            // A direct request over the limit shows the server's refusal text before the screen is
            // tried.
            val over = Users.post("UserPermissions/addMyUser", org.json.JSONObject().put("email", Users.email()).put("mainUserId", Users.OWNER))
            assertEquals("You have reached your user limit. Please purchase more users.", over.getString("message"))
            // A fresh list loads the counts that are now at the limit.
            val full = TestBackend.start<UserActivity>().get()
            Users.answered()
            full.findViewById<LinearLayout>(R.id.llRightTwo).performClick()
            assertEquals(full.getString(R.string.str_you_need_to_purchase_user_limit), Users.dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The add button shows the purchase dialog instead and starts no activity.
            assertNull(shadowOf(full).nextStartedActivity)
        } finally {
            (added + userId).forEach { Users.deleteUser(it) }
        }
    }

    @Test
    fun ledgerAndPermissionScreenNeedsALedgerAndStaysWhenAddingFails() {
        TestBackend.signIn()
        val ledgers = TestBackend.server!!.data.table("ledgers")
        // Company 102's ledgers are taken out of the server's table, so the company has none.
        val agro = ledgers.filter { it.get("companyId").asString == "102" }
        ledgers.removeAll(agro)
        try {
            // The permission screen works on the companies in selectItemModels, here only 102.
            ApplicationLoader.getInstance().selectItemModels = arrayListOf(SelectItemModel("102", "Ganesh Agro Industries"))
            // Adding himself is refused by the server.
            ApplicationLoader.getInstance().email = TestBackend.server!!.data.user(Users.OWNER)!!.get("email").asString
            val screen = TestBackend.start<SelectCompanyPermissionActivity>().get()
            // Closes the dialog the screen shows on opening, so the next dialog read is the
            // validation one.
            Users.dialog()!!.dismiss()
            // All the ledgers of a company that has none are no ledger at all.
            screen.findViewById<Button>(R.id.btnSelectAllLedger).performClick()
            Users.answered()
            screen.findViewById<Button>(R.id.btnSubmit).performClick()
            assertEquals(screen.getString(R.string.str_select_ledger), Users.dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            Users.clickOk()
            // The ledgers come back before select-all is pressed again, so this time a ledger list
            // is sent.
            ledgers.addAll(agro)
            screen.findViewById<Button>(R.id.btnSelectAllLedger).performClick()
            Users.answered()
            screen.findViewById<Button>(R.id.btnSubmit).performClick()
            Users.answered()
            assertEquals("You can not add yourself as a user.", ShadowToast.getTextOfLatestToast())
            // On the server's refusal the screen stays open.
            assertFalse(screen.isFinishing)
        } finally {
            // Puts the ledgers back only if the test stopped before they were restored, so they
            // are never added twice.
            if (!ledgers.containsAll(agro)) ledgers.addAll(agro)
        }
    }
}
