/*
 * Opens the purchase screen through the More tab for a new user on this device and exercises its
 * pricing. purchaseScreen returns the user's id together with the screen once the price has
 * arrived. The first test applies a promo code from the chooser and pays, then checks the order in
 * the backend's orders table. The second types promo codes that are refused until a partner code
 * is entered.
 */
package com.pelvara.livekeeping.account

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ChoosePromoCodeActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.PurchaseSubscriptionActivity
import com.pelvara.livekeeping.activities.PurchaseSubscriptionSecondTimeActivity
import com.pelvara.livekeeping.activities.ContactUsActivity
import com.pelvara.livekeeping.activities.ResellerActivity
import com.pelvara.livekeeping.fragments.management.FragmentTabMore
import com.pelvara.livekeeping.views.ElegantNumberButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Buying a subscription: the price and promo codes come from the server, the order is kept, and
 * the payment service is only launched; nothing marks the account paid.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    private fun purchaseScreen(): Pair<String, PurchaseSubscriptionActivity> {
        val user = Account.onThisDevice(Account.newUser("buyer123"), "buyer123")
        user.companyId = "101"
        Account.signInAs(user)
        val main = TestBackend.start<MainActivity>().get()
        main.findViewById<LinearLayout>(R.id.llMore).performClick()
        TestBackend.waitFor("more tab") { true }
        val more = (main.supportFragmentManager.findFragmentById(R.id.fragmentTabMore) as FragmentTabMore).fragmentMore
        more.requireView().findViewById<LinearLayout>(R.id.llPurchaseSubscription).performClick()
        // Every screen this row can open is passed in, and the assertion below then requires the
        // first-purchase screen.
        val next = Account.waitStarted(main, "subscription screen", PurchaseSubscriptionActivity::class.java,
            PurchaseSubscriptionSecondTimeActivity::class.java, ContactUsActivity::class.java, ResellerActivity::class.java)
        assertEquals(PurchaseSubscriptionActivity::class.java.name, next.component?.className)
        val screen = TestBackend.start<PurchaseSubscriptionActivity>(next).get()
        // The price text is filled from the backend; waiting for 3,000.00 makes the later totals
        // start from that price.
        TestBackend.waitFor("price") { screen.findViewById<TextView>(R.id.tvPrice).text.contains("3,000.00") }
        return Pair(user.mainUserId, screen)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun promoCodeIsAppliedAndTheOrderIsCreatedUnpaid() {
        val (userId, screen) = purchaseScreen()
        screen.findViewById<TextView>(R.id.tvSelectPromoCode).performClick()
        val toChoose = shadowOf(screen).nextStartedActivity
        val choose = TestBackend.start<ChoosePromoCodeActivity>(toChoose).get()
        val list = choose.findViewById<RecyclerView>(R.id.recyclerView)
        val offered = Account.post("PromoCode").getJSONObject("data").getJSONArray("promoDetails")
        // The count must match the backend's list and be non-zero, so an empty list on both sides
        // cannot pass.
        TestBackend.waitFor("promo codes") { list.adapter!!.itemCount == offered.length() && offered.length() > 0 }
        val row = Account.rows(list).first { it.findViewById<TextView>(R.id.tvPromoName).text.toString() == "TEAM5" }
        row.findViewById<Button>(R.id.btnApply).performClick()
        TestBackend.waitFor("promo accepted") { choose.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(choose).resultCode)
        // The chooser's result is handed to the purchase screen by hand, since the two activities
        // are built separately.
        shadowOf(screen).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).resultIntent)

        assertEquals("5", screen.findViewById<ElegantNumberButton>(R.id.enbUsers).number)
        assertTrue(text(screen, R.id.tvDiscount).contains("20.0"))
        // 5 users x 1 year x 3000 = 15000, less 20 % = 12000, plus 2 % charges = 12240.
        assertTrue(text(screen, R.id.tvGrossTotal), text(screen, R.id.tvGrossTotal).contains("12,240.00"))

        screen.findViewById<Button>(R.id.btnPay).performClick()
        val orders = TestBackend.server!!.data.table("orders")
        // Paying creates the order on the backend. The orders table is read only while holding the
        // data lock, and the last matching row is the one checked.
        TestBackend.waitFor("order") { synchronized(TestBackend.server!!.data) { orders.any { it.get("mainUserId").asString == userId } } }
        val order = synchronized(TestBackend.server!!.data) { orders.last { it.get("mainUserId").asString == userId } }
        assertEquals("created", order.get("status").asString)
        assertEquals("TEAM5", order.get("promoCode").asString)
        // The backend keeps the amount as a string, so it is parsed to a double and compared
        // within 0.001.
        assertEquals(12240.0, order.get("grossAmount").asString.toDouble(), 0.001)
        // The app hands the order to the payment service's checkout screen, which is not rebuilt here.
        assertEquals("com.razorpay.CheckoutActivity",
            Account.waitStarted(screen, "checkout", Class.forName("com.razorpay.CheckoutActivity")).component?.className)

        // Creating the order alone leaves isPaid false and gives the user's subscription no order
        // id.
        assertFalse(Account.post("User", "userId" to userId).getJSONObject("data").getBoolean("isPaid"))
        assertEquals("", Account.post("OrderDetails/getOrderSubscriptionByUserId", "userId" to userId).getJSONObject("data").getString("orderId"))
    }

    @Test
    fun expiredAndOtherPartnersPromoCodesAreRefused() {
        val (_, screen) = purchaseScreen()
        fun apply(code: String) {
            screen.findViewById<EditText>(R.id.etPromoCode).setText(code)
            screen.findViewById<TextView>(R.id.tvApply).performClick()
        }
        // OLD15 is refused as expired, and PARTNER10 as tied to a partner code the user lacks.
        // Neither changes the discount, which stays at 0.0 %.
        apply("OLD15")
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "This promo code has expired." }
        apply("PARTNER10")
        TestBackend.waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "This promo code is not valid for your partner code." }
        assertTrue(text(screen, R.id.tvDiscount).contains("(0.0 %)"))

        // Once partner code RS1001 is typed in, the same PARTNER10 code gives a 10.0 % discount.
        screen.findViewById<EditText>(R.id.etResellerCode).setText("RS1001")
        apply("PARTNER10")
        TestBackend.waitFor("discount") { text(screen, R.id.tvDiscount).contains("(10.0 %)") }
    }
}
