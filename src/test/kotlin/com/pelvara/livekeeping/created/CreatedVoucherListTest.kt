/*
 * Drives CreatedVoucherActivity against the test backend as an admin, in three tests. The first
 * scrolls until the screen reports its last page, then opens one completed voucher of each kind.
 * The second cancels a freshly created voucher and opens an accounting-invoice one. The third
 * approves a maker's voucher as the admin after the same approval, sent as the maker, is refused.
 * Vouchers are added to the stub data through CreatedVouchers before the screen opens. The helpers
 * open the screen, wait for the first page and lay out a row so its view holder exists.
 */
package com.pelvara.livekeeping.created

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.CreatedVoucherActivity
import com.pelvara.livekeeping.activities.UpdateCreatedContraActivity
import com.pelvara.livekeeping.activities.UpdateCreatedCreditNoteDebitNoteAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedCreditNoteDebitNoteActivity
import com.pelvara.livekeeping.activities.UpdateCreatedJournalActivity
import com.pelvara.livekeeping.activities.UpdateCreatedOrderActivity
import com.pelvara.livekeeping.activities.UpdateCreatedReceiptPaymentActivity
import com.pelvara.livekeeping.activities.UpdateCreatedVoucherAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedVoucherActivity
import com.pelvara.livekeeping.adapters.CreatedVoucherAdapter
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.stub.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The created vouchers list: paging through the server's rows, opening, cancelling and checking vouchers. */
@RunWith(RobolectricTestRunner::class)
class CreatedVoucherListTest {

    /**
     * Roles are kept on the ApplicationLoader instance, so each test resets them to admin only,
     * with checker and maker off.
     */
    @Before
    fun setUp() {
        TestBackend.signIn()
        ApplicationLoader.getInstance().admin = true
        ApplicationLoader.getInstance().checker = false
        ApplicationLoader.getInstance().maker = false
    }

    /**
     * Counts rows in the stub's vouchers table while holding the same lock that
     * CreatedVouchers.create holds. The count is the total the paging loop must reach.
     */
    private fun companyVoucherCount() = synchronized(CreatedVouchers.data) { CreatedVouchers.data.table("vouchers").count { it.s("companyId") == "101" } }

    private fun open(): Pair<CreatedVoucherActivity, RecyclerView> {
        val a = TestBackend.start<CreatedVoucherActivity>().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page arrives asynchronously, so the helper polls until the adapter holds rows
        // instead of reading the list straight after start.
        TestBackend.waitFor("first page") { rv.adapter!!.itemCount > 0 }
        return a to rv
    }

    private fun adapter(rv: RecyclerView) = rv.adapter as CreatedVoucherAdapter

    private fun row(rv: RecyclerView, position: Int): View {
        // Scrolling only requests a layout. Idling the main looper runs that layout, so the holder
        // at the position is bound. Without it, findViewHolderForAdapterPosition gives null for a
        // row off screen and the !! throws.
        rv.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun pagesThroughEveryVoucherAndOpensTheUpdateScreenOfEachKind() {
        val total = companyVoucherCount()
        val (a, rv) = open()
        // First page: 15 rows and the loading footer, newest first.
        assertEquals(16, adapter(rv).itemCount)
        assertFalse(a.isLastPage)
        var guard = 0
        // guard allows at most 20 page loads. A screen that never sets isLastPage then fails the
        // assertion below instead of looping forever.
        while (!a.isLastPage && guard++ < 20) {
            val before = adapter(rv).itemCount
            // Scrolls to the last item, the loading footer, as a user reaching the end would.
            rv.scrollToPosition(before - 1)
            // Advances the main looper clock by 1.1 s, so callbacks posted with a delay up to that
            // long get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
            // The wait also ends on isLastPage, because a final request may add no rows and
            // itemCount would never grow.
            TestBackend.waitFor("next page") { a.isLastPage || adapter(rv).itemCount > before }
        }
        // Paging stops at the last page with every row once and no footer left.
        assertTrue(a.isLastPage)
        // The count equals the total only with the footer gone. The next line's set of ids catches
        // a row shown twice, which could otherwise hide a missing one.
        assertEquals(total, adapter(rv).itemCount)
        assertEquals(total, (0 until total).map { adapter(rv).getItem(it).id }.toSet().size)

        // A voucher of the books opens read-only (status COMPLETED) in the screen of its kind.
        val screens = mapOf(
            "Sales" to UpdateCreatedVoucherActivity::class.java, "Purchase" to UpdateCreatedVoucherActivity::class.java,
            "Receipt" to UpdateCreatedReceiptPaymentActivity::class.java, "Payment" to UpdateCreatedReceiptPaymentActivity::class.java,
            "Journal" to UpdateCreatedJournalActivity::class.java, "Contra" to UpdateCreatedContraActivity::class.java,
            "Credit Note" to UpdateCreatedCreditNoteDebitNoteActivity::class.java, "Debit Note" to UpdateCreatedCreditNoteDebitNoteActivity::class.java,
            "Sales Order" to UpdateCreatedOrderActivity::class.java, "Purchase Order" to UpdateCreatedOrderActivity::class.java
        )
        for ((parent, screen) in screens) {
            // isTransfer 1 with isCancelled 0 picks an uncancelled voucher of the books. first
            // throws if the stub data lacks one of a kind, so the data must hold at least one of
            // each kind.
            val i = (0 until total).first { adapter(rv).getItem(it).parent == parent && adapter(rv).getItem(it).isTransfer == 1 && adapter(rv).getItem(it).isCancelled == 0 }
            row(rv, i).findViewById<View>(R.id.llParent).performClick()
            val next = TestBackend.nextStarted(a)!!
            // parent is the failure message, so a mismatch names the voucher kind.
            assertEquals(parent, screen.name, next.component!!.className)
            assertEquals(adapter(rv).getItem(i).id, next.getStringExtra("voucherId"))
            assertEquals("COMPLETED", next.getStringExtra("status"))
        }
        // A voucher of the books can't be cancelled: its row has no delete button.
        val inBooks = (0 until total).first { adapter(rv).getItem(it).isTransfer == 1 }
        assertEquals(View.GONE, row(rv, inBooks).findViewById<View>(R.id.ivDelete).visibility)
    }

    @Test
    fun cancelsACreatedVoucherAndOpensAccountVariants() {
        // This voucher carries ledger entries and isAccountingInvoice instead of item lines. It is
        // created before the item voucher, so it ends up second in the list, at position 1.
        val account = CreatedVouchers.create("Sales") {
            addProperty("party", "Sharma Traders"); addProperty("isAccountingInvoice", true)
            add("entries", com.google.gson.JsonArray().apply {
                add(JsonObject().apply { addProperty("ledger", "Sharma Traders"); addProperty("amount", -5000) })
                add(JsonObject().apply { addProperty("ledger", "Sales Account"); addProperty("amount", 5000) })
            })
        }
        val voucher = CreatedVouchers.items("Sales", "Patel Enterprises", "Sales Account", Triple("Binding Wire", 10, 80))
        val (a, rv) = open()
        // Newest first: the two vouchers made in the app lead the list, editable (no status).
        assertEquals(voucher.s("guid"), adapter(rv).getItem(0).id)
        row(rv, 1).findViewById<View>(R.id.llParent).performClick()
        val next = TestBackend.nextStarted(a)!!
        assertEquals(UpdateCreatedVoucherAccountActivity::class.java.name, next.component!!.className)
        assertFalse(next.hasExtra("status"))
        assertEquals(account.s("guid"), next.getStringExtra("voucherId"))

        val first = row(rv, 0)
        assertTrue(first.findViewById<TextView>(R.id.tvStatus).text.toString().endsWith(a.getString(R.string.str_pending)))
        // The delete icon only opens a confirmation dialog; the positive button is what sends the
        // cancel.
        first.findViewById<View>(R.id.ivDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // itemCount is checked first so that getItem(0) is never called on an empty adapter.
        TestBackend.waitFor("cancelled row") { adapter(rv).itemCount > 0 && adapter(rv).getItem(0).isCancelled == 1 }
        assertTrue(row(rv, 0).findViewById<TextView>(R.id.tvStatus).text.toString().endsWith(a.getString(R.string.str_cancelled)))
        // The books leave it out now, and a cancelled voucher no longer opens.
        assertTrue(CreatedVouchers.data.vouchers("101").none { it.s("guid") == voucher.s("guid") })
        row(rv, 0).findViewById<View>(R.id.llParent).performClick()
        // A click on a cancelled row must start nothing, so the next started intent is expected to
        // be null.
        assertEquals(null, TestBackend.nextStarted(a))
    }

    @Test
    fun checkerApprovesAMakersVoucherAndAMakerIsRefused() {
        // The maker is added only when absent, so a later test on the same stub data does not add
        // a second row for the same user.
        synchronized(CreatedVouchers.data) {
            val users = CreatedVouchers.data.table("companyUsers")
            if (users.none { it.s("userId") == "7001" }) users.add(JsonObject().apply {
                addProperty("userId", "7001"); addProperty("companyId", "101"); addProperty("isMaker", true); addProperty("isChecker", false)
            })
        }
        // createdBy 7001 ties the voucher to the maker user added above.
        val made = CreatedVouchers.create("Receipt", createdBy = "7001") {
            addProperty("party", "Sharma Traders"); addProperty("account", "Cash"); addProperty("amount", 700)
        }
        val (a, rv) = open()
        val first = row(rv, 0)
        assertEquals(made.s("guid"), adapter(rv).getItem(0).id)
        // Per the checks here and below, the row's isTransfer reads 3 while the voucher waits for
        // approval and 0 once it is approved.
        assertEquals(3, adapter(rv).getItem(0).isTransfer)
        assertTrue(first.findViewById<TextView>(R.id.tvStatus).text.toString().endsWith(a.getString(R.string.str_pending_for_approval)))
        // Ticking the row's box is what shows the approve/reject bar.
        first.findViewById<CheckBox>(R.id.cbCheck).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llApproveReject).visibility)

        // A maker's approval is refused by the server and shown; the row stays as it was.
        LoginHelper.getInstance().userData = TestBackend.signIn().apply { userId = "7001" }
        a.findViewById<Button>(R.id.btnApprove).performClick()
        // Waits for any toast, then compares its text on the next line.
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You are not allowed to check vouchers of this company.", ShadowToast.getTextOfLatestToast())
        assertEquals(3, adapter(rv).getItem(0).isTransfer)

        // Signing in again restores the user set up in setUp, whose approval goes through.
        TestBackend.signIn()
        a.findViewById<Button>(R.id.btnApprove).performClick()
        TestBackend.waitFor("approved row") { adapter(rv).itemCount > 0 && adapter(rv).getItem(0).approvalStatus == 1 }
        assertEquals(0, adapter(rv).getItem(0).isTransfer)
        assertEquals(View.GONE, a.findViewById<View>(R.id.llApproveReject).visibility)
    }
}
