/*
 * An Android screen where a logged-in user buys a subscription for a chosen number of users and
 * years, with optional promo and reseller codes, and pays through Razorpay Checkout. At start it
 * loads the per-user price and charge rates from the server, and calculate() recomputes the
 * displayed totals whenever the steppers, the promo code or the GST field change. Paying is a
 * chain of network callbacks: getRazorPayApiKey fetches the key, createOrder posts the current
 * totals and stores the returned order id, pay opens Checkout, and the PaymentResultListener
 * callbacks report the outcome against that order id. When started with a "Payment" extra, back
 * navigation is blocked and a logout button is shown instead.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import kotlinx.android.synthetic.main.activity_purchase_subscription.*

import org.json.JSONObject
import java.util.Locale

class PurchaseSubscriptionActivity : AppCompatActivity(), PaymentResultListener {

    /**
     * Per-user, per-year price from Settings/getPrice; it stays 0 until that response arrives, so
     * every total reads zero before then.
     */
    private var price = 0.0
    /**
     * Percentage, not an amount: calculate() divides it by 100. It is set by promo verification or
     * the promo chooser, and reset to 0 when a stepper drops below the promo's minimum.
     */
    private var discount = 0.0
    private var gst = 0.0
    /**
     * Percentage added on top of the discounted subtotal in calculate().
     */
    private var transactionCharge = 0.0

    /**
     * Minimum user and year counts that the promo picked in ChoosePromoCodeActivity requires; the
     * stepper listeners compare against them.
     */
    private var usersValue = 0
    private var yearsValue = 0
    /**
     * Stays empty until a code is verified or chosen; the stepper listeners use a non-empty value
     * to decide whether a promo is active.
     */
    private var promoCode = ""
    /**
     * "Users", "Yearly" or "Both" from the promo chooser; it decides which of the two minimums
     * applies.
     */
    private var type = ""

    /**
     * Turned off when the activity is opened with the "Payment" extra; onBackPressed then does
     * nothing, and that includes the calls made after a payment status update.
     */
    private var isBackEnabled = true

    /**
     * Fetched again on every Pay tap, before an order is created.
     */
    private var razorPayKey = ""

    /**
     * Returned by OrderDetails/createOrder and sent back with both the success and the error
     * status update.
     */
    private var orderId = ""

    /**
     * netTotal is price × years × users before discount, and grossTotal is the rounded-up amount
     * charged; createOrder sends these values as calculate() last left them.
     */
    private var netTotal = 0.0
    private var grossTotal = 0.0
    private var gstTotal = 0.0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_subscription)

        if (tvTitle != null) tvTitle!!.text =
            resources.getString(R.string.str_purchase_subscription)
        llLeft.setOnClickListener {
            onBackPressed()
        }
        ivRight.setImageResource(R.drawable.ic_logout_white)
        llRight.visibility = View.INVISIBLE
        // Upper-cases the promo code as it is typed, before it is sent for verification.
        etPromoCode.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        isBackEnabled = true
        // Only the presence of the extra matters; its value is never read.
        if (intent.hasExtra("Payment")) {
            llLeft.visibility = View.INVISIBLE
            llRight.visibility = View.VISIBLE
            isBackEnabled = false
        }
        llRight.setOnClickListener {
            ToastHelper.displayDialogOkCancel(
                this@PurchaseSubscriptionActivity,
                resources.getString(R.string.str_are_you_sure_you_want_to_logout),
                object : OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        sendRequestLogout()
                    }
                }
            )
        }
        // Passes the current counts and reseller code to the chooser; onActivityResult handles its
        // result under the same request code, 12345.
        tvSelectPromoCode.setOnClickListener {
            val intent = Intent(this@PurchaseSubscriptionActivity, ChoosePromoCodeActivity::class.java)
            intent.putExtra("Users", enbUsers.number)
            intent.putExtra("Yearly", enbYears.number)
            intent.putExtra("referenceCode", etResellerCode.text.toString())
            startActivityForResult(intent, 12345)
        }
        // Prefills the GST number from the stored user data; every later edit triggers a
        // recalculation.
        etGST.setText(LoginHelper.getInstance().userData.gstNumber)
        etGST.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                calculate()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        enbUsers.number = "1"
        // Example: a promo that needs 5 users is active with type "Users" and the user steps down
        // to 4. The code, the field and the discount are cleared and the totals are recomputed
        // without the discount. Steps at or above the minimum only recalculate.
        enbUsers.setOnValueChangeListener { view, oldValue, newValue ->
            if (promoCode.isNotEmpty()) {
                if (type == "Users" || type == "Both") {
                    val number = enbUsers.number
                    if (number.toInt() < usersValue) {
                        promoCode = ""
                        etPromoCode.setText(promoCode)
                        discount = 0.0
                        calculate()
                    }
                }
            }
            calculate()
        }
        // Same rule as the users stepper, checked against yearsValue for "Yearly" or "Both"
        // promos.
        enbYears.setOnValueChangeListener { view, oldValue, newValue ->
            if (promoCode.isNotEmpty()) {
                if (type == "Yearly" || type == "Both") {
                    val number = enbYears.number
                    if (number.toInt() < yearsValue) {
                        promoCode = ""
                        etPromoCode.setText(promoCode)
                        discount = 0.0
                        calculate()
                    }
                }
            }
            calculate()
        }
        // Starts the chain getRazorPayApiKey → createOrder → pay.
        btnPay.setOnClickListener {
            getRazorPayApiKey()
        }
        tvApply.setOnClickListener { view: View? -> onPromoCodeApply() }
        // Runs once with price still 0, so the screen shows zero totals until the price request
        // returns.
        calculate()
        // On success the three rates are stored and the totals recomputed; on failure only a
        // message is shown and price stays 0.
        ApiCallingHelper().callGetApi(
            this@PurchaseSubscriptionActivity,
            WebLinks.getUrl("Settings/getPrice"),
            object : ApiCallingInterface {
                override fun onSuccess(result: String, message: String) {
                    val responseData = JSONObject(result)
                    val data = responseData.getJSONObject("data")
                    price = JsonHelper.getDouble(data, "price")
                    gst = JsonHelper.getDouble(data, "gst")
                    transactionCharge = JsonHelper.getDouble(data, "transactionChargeInPer")
                    calculate()
                }

                override fun onFailure(message: String) {
                    ToastHelper.displayInfo(message)
                }
            }
        )
        // Shows a rupee-signed zero in the amount fields; calculate() overwrites them the next
        // time it runs.
        tvSubTotalValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvDiscountValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvTransactionChargesValue.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        tvGrossTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }


    /**
     * Sends the user id, the master-key flag, the FCM token and the device id to User/logout. On
     * success it clears the stored login, resets the API-version session flag and opens
     * LoginActivity; a server failure is ignored silently.
     */
    fun sendRequestLogout() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("isMasterKey", LoginHelper.getInstance().userData.isMasterKey)
        jsonObject.addProperty(
            "deviceToken",
            FirebaseInstanceId.getInstance().token
        )
        jsonObject.addProperty("deviceId", ApplicationLoader.getInstance().android_id)
        ApiCallingHelper().callPostApi(
            this@PurchaseSubscriptionActivity,
            WebLinks.getUrl("User/logout"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(result: String, message: String) {
                    try {
                        LoginHelper.getInstance().clearUserData()
                        SessionManager.setSessionBooleanForApiVersion(false)
                        Utility.callNewActivity(this@PurchaseSubscriptionActivity, LoginActivity::class.java)
                    } catch (ex: java.lang.Exception) {
                        LogHelper.e(ex.message)
                    }
                }

                override fun onFailure(message: String) {}
            })
    }

    private fun getRazorPayApiKey() {
        val jsonObject = JsonObject()
        // Always asks the server for the production key.
        jsonObject.addProperty("keyType", "production")
        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionActivity, WebLinks.getUrl("Razorpay/getRazorPayAPIKey"), jsonObject, object: ApiCallingInterface {
            override fun onSuccess(result: String, message: String) {
                try {
                    val responseData = JSONObject(result)
                    val data = responseData.getJSONObject("data")
                    // The order is created only after the key has been stored; a malformed
                    // response is only logged, so the user sees no message.
                    razorPayKey = JsonHelper.getString(data, "apiKey")
                    createOrder()
                }catch (ex: Exception) {
                    LogHelper.e(ex.message)
                }

            }

            override fun onFailure(message: String) {
                ToastHelper.displayDialog(this@PurchaseSubscriptionActivity, message)

            }
        } )
    }

    /**
     * Amounts come from the fields calculate() last set, so the order matches what the screen
     * shows; the counts are sent as the steppers' strings.
     */
    private fun createOrder() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("noOfUsers", enbUsers.number)
        jsonObject.addProperty("noOfYears", enbYears.number)
        jsonObject.addProperty("grossAmount", grossTotal)
        jsonObject.addProperty("gstAmount", gstTotal)
        jsonObject.addProperty("netAmount", netTotal)
        jsonObject.addProperty("promoCode", promoCode)
        jsonObject.addProperty("resellerCode", etResellerCode.text.toString())
        jsonObject.addProperty("perUserPrice", price)

        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionActivity, WebLinks.getUrl("OrderDetails/createOrder"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(result: String, message: String) {
                val responseData = JSONObject(result)
                val data = responseData.getJSONObject("data")
                // Stored before pay() so the payment callbacks can refer to this order.
                orderId = data.getString("orderId")
                pay()
            }

            override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
            }

        })
    }

    private fun pay() {
        val checkout = Checkout()
        checkout.setImage(R.drawable.logo)
        // When the key is empty, no key is set here.
        if (razorPayKey.isNotEmpty()) {
            checkout.setKeyID(this.razorPayKey)
        }
        val options: JSONObject
        try {
            options = JSONObject()
            options.put("name", LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName)
            options.put("description", "Purchasing ${enbUsers.number} User(s) for ${enbYears.number} Year(s) ${LoginHelper.getInstance().userData.email}")

            // Set the currency to INR!
            options.put("currency", "INR")

            // * Amount is always passed in PAISE
            // * Eg: "500" = INR 5.00
            options.put("amount", grossTotal*100)


            val preFill = JSONObject()

            preFill.put("email", LoginHelper.getInstance().userData.email)

            preFill.put("contact", LoginHelper.getInstance().userData.mobileNo)
            options.put("prefill", preFill)
            // Checkout reports the outcome through onPaymentSuccess or onPaymentError on this
            // activity.
            checkout.open(this, options)
        } catch (e: java.lang.Exception) {
            // A failure while building the options is only logged and Checkout is not opened.
            LogHelper.e("excep", e.message)
        }
    }

    /**
     * Records success with the Razorpay payment id against orderId through
     * OrderDetails/updateOrderStatus. Only after the server confirms does it show the reply and
     * try to go back.
     */
    override fun onPaymentSuccess(transactionId: String) {
        ToastHelper.displayInfo("Payment Successfully")
        val jsonObject = JsonObject()
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("orderId", orderId)
        jsonObject.addProperty("status", "success")
        jsonObject.addProperty("transactionId", transactionId)

        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionActivity, WebLinks.getUrl("OrderDetails/updateOrderStatus"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(result: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(message: String) {
                ToastHelper.displayDialog(this@PurchaseSubscriptionActivity, message)
            }

        })
    }

    /**
     * Records the failure with Checkout's description as the status and an empty transaction id; a
     * failure of this update is ignored silently.
     */
    override fun onPaymentError(code: Int, description: String) {
        ToastHelper.displayInfo(description)
        val jsonObject = JsonObject()
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("orderId", orderId)
        jsonObject.addProperty("status", description)
        jsonObject.addProperty("transactionId", "")

        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionActivity, WebLinks.getUrl("OrderDetails/updateOrderStatus"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(result: String, message: String) {
                ToastHelper.displayInfo(message)
                onBackPressed()
            }

            override fun onFailure(message: String) {

            }

        })
    }

    /**
     * Verifies the typed code together with the current counts and reseller code. promoCode is
     * stored only when the server accepts the code, so a rejected code leaves the previous
     * discount in place.
     */
    private fun onPromoCodeApply() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("promoCode", etPromoCode.text.toString())
        jsonObject.addProperty("noOfUsers", enbUsers.number)
        jsonObject.addProperty("noOfYears", enbYears.number)
        jsonObject.addProperty("referenceCode", etResellerCode.text.toString())

        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionActivity, WebLinks.getUrl("PromoCode/verifyPromoCode"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(result: String, message: String) {
                promoCode = etPromoCode.text.toString()
                val responseData = JSONObject(result)
                val data = responseData.getJSONObject("data")
                // The discount arrives as a string and is parsed as a percentage; a non-numeric
                // value throws inside this callback.
                discount = data.getString("discount").toDouble()
                // For a "Yearly" or "Users" promo the matching stepper is set to the server's
                // required value before recalculating.
                if (data.getString("type") == "Yearly") {
                    enbYears.setNumber(data.getString("value"), true)
                }
                if (data.getString("type") == "Users") {
                    enbUsers.setNumber(data.getString("value"), true)
                }
                calculate()
            }

            override fun onFailure(message: String) {
                ToastHelper.displayInfo(message)
            }

        })
    }

    /**
     * Example with price 999, 1 year, 1 user, no discount and a 2% charge: net 999, discount 0,
     * charges 19.98, gross ceil(1018.98) = 1019.
     */
    private fun calculate() {
        tvPrice.text = Utility.getFormattedAmount(price).toString() + " Per User (Year)"
        // The steppers hold their counts as strings, which are parsed as floats here.
        netTotal = price * enbYears.number.toFloat() * enbUsers.number.toFloat()
        tvSubTotalValue.text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", netTotal)).toString()
        tvDiscount.text = resources.getString(R.string.str_discount) + " (" + discount + " %" + ")"
        // The discount applies to netTotal, and the transaction charge then applies to the
        // discounted amount, not to netTotal.
        val discountCharges = (netTotal * discount) / 100
        tvDiscountValue.text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", discountCharges)).toString()
        val afterDiscount = netTotal - discountCharges
        val charges = (transactionCharge * afterDiscount) / 100
        tvTransactionChargesValue.text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", charges)).toString()
        // Rounds up to whole rupees, so the customer never pays less than subtotal plus charges.
        grossTotal = Math.ceil(afterDiscount + charges)
        tvGrossTotal.text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", grossTotal)).toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reacts only to an OK result from the promo chooser; a cancelled chooser leaves the
        // current promo untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12345) {
                // Requires the "promoCode" and "type" extras; the !! throws if either is missing.
                promoCode = data?.getStringExtra("promoCode")!!
                type = data.getStringExtra("type")!!
                // The discount is read as a float extra, defaulting to 0 when absent.
                discount = data.getFloatExtra("discount", 0f).toDouble()
                etPromoCode.setText(promoCode)
                // Stores each required minimum and moves the matching stepper to it, so the
                // stepper listeners can later drop the promo if the user goes below it.
                if (type == "Users") {
                    usersValue = data.getStringExtra("Users")!!.toInt()
                    enbUsers.setNumber(usersValue.toString(), true)
                }
                if (type == "Yearly") {
                    yearsValue = data.getStringExtra("Yearly")!!.toInt()
                    enbYears.setNumber(yearsValue.toString(), true)
                }
                if (type == "Both") {
                    usersValue = data.getStringExtra("Users")!!.toInt()
                    enbUsers.setNumber(usersValue.toString(), true)
                    yearsValue = data.getStringExtra("Yearly")!!.toInt()
                    enbYears.setNumber(yearsValue.toString(), true)
                }
                calculate()
            }

        }
    }

    override fun onBackPressed() {
        // With back disabled, the screen can only be left by logging out.
        if (isBackEnabled) {
            super.onBackPressed()
        }
    }
}
