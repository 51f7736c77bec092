/*
 * Lets a user who already has a subscription buy users for the rest of its current term. Each user
 * is priced pro rata from the server date to the subscription end date, and GST plus a transaction
 * charge are added. onCreate reads the current subscription from intent extras and fills the
 * screen. calculate recomputes netTotal, gstTotal and grossTotal whenever the user count or GST
 * number changes, or when the charge rate arrives. Tapping pay runs a fixed chain: fetch the
 * Razorpay key, create a server order, open Razorpay Checkout, then report the result with
 * updateOrderStatus.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.ElegantNumberButton
import com.google.gson.JsonObject
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import org.json.JSONObject
import java.util.Locale
import kotlin.math.ceil

/**
 * Implementing PaymentResultListener is how Razorpay Checkout, opened in pay, hands the payment
 * result back to onPaymentSuccess or onPaymentError.
 */
class PurchaseSubscriptionSecondTimeActivity : AppCompatActivity(), PaymentResultListener {
    private var type: String = ""
    /**
     * Expected in "yyyy-MM-dd hh:mm:ss" form, because every DateHelper call below parses it with
     * that pattern.
     */
    var endDate: String = ""
    /**
     * Taken from the intent and sent unchanged as noOfYears; nothing on this screen edits it.
     */
    private var yearsValue = 0
    private var usersValue = 0
    private var gst = 0.0
    /**
     * Per-user price for the days left in the term, rounded to two decimals in onCreate and
     * multiplied by the user count in calculate.
     */
    private var price = 0.0
    /**
     * netTotal, gstTotal and grossTotal are written only by calculate and read by createOrder and
     * pay, so the order carries the figures from the last recalculation.
     */
    private var netTotal = 0.0
    private var gstTotal = 0.0
    private var grossTotal = 0.0
    /**
     * Never assigned in this class, so createOrder always sends this initial value.
     */
    private var promoCode = ""
    /**
     * A percentage that stays 0 until the getPrice response stores it.
     */
    private var transactionCharge = 0.0
    private var razorPayKey = ""
    /**
     * Set by createOrder's response and reused by both payment callbacks to name the order whose
     * status they update.
     */
    private var orderId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_subscription_second_time)

        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_purchase_subscription)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.GONE
        // The !! throws if the extra is absent, and toInt throws if noOfYears is not a whole
        // number, so the caller must supply both extras.
        endDate = intent.getStringExtra("endDate")!!
        yearsValue = intent.getStringExtra("noOfYears")!!.toInt()
        intent.getStringExtra("startDate")
        val tvEndDate = findViewById<TextView>(R.id.tvSubscriptionEnd)
        tvEndDate.text = resources.getString(R.string.str_your_subscription_ends_on_question, DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yyyy", endDate))
        val tvYears = findViewById<TextView>(R.id.tvPurchasedYear)
        tvYears.text = resources.getString(R.string.str_you_purchased_users_question, yearsValue)
        LoginHelper.getInstance().userData.serverDate
        val tvPurchasedDate = findViewById<TextView>(R.id.tvPurchasedDate)
        tvPurchasedDate.text = resources.getString(R.string.str_purchased_date_question, DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", LoginHelper.getInstance().userData.serverDate),
            DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", endDate))
        findViewById<EditText>(R.id.etGST).setText(LoginHelper.getInstance().userData.gstNumber)
        // The watcher is attached after setText, so the prefill does not fire calculate; the
        // explicit calculate call further down covers the first pass.
        findViewById<EditText>(R.id.etGST).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Recalculates on every keystroke, because the tax split depends on the GST text.
                calculate()
            }

            override fun afterTextChanged(p0: Editable?) {
            }

        })
        // The starting user count is set before the value listener is attached, so it does not
        // trigger calculate.
        findViewById<ElegantNumberButton>(R.id.enbUsers).number = intent.getStringExtra("noOfUsers")
        findViewById<ElegantNumberButton>(R.id.enbUsers).setOnValueChangeListener { view, oldValue, newValue ->
            calculate()
        }
        // Starts the payment chain; each later step runs only from the previous step's success
        // callback.
        findViewById<Button>(R.id.btnPay).setOnClickListener {
            getRazorPayApiKey()
        }
        // Whole days between the server date and the end date, both with their time part removed.
        val noOfDays = DateHelper.differenceInDays(DateHelper.getFormattedCalendarRemoveTime("yyyy-MM-dd hh:mm:ss", LoginHelper.getInstance().userData.serverDate), DateHelper.getFormattedCalendarRemoveTime("yyyy-MM-dd hh:mm:ss", endDate))
        val perUserPrice = intent?.getStringExtra("perUserPrice")!!.toDouble()
        // For example, 100 days left at a perUserPrice of 3650 gives 100 × 3650 / 365 = 1000.0.
        price = (noOfDays.toDouble() * perUserPrice) / 365.toDouble()
        price = String.format(Locale.ENGLISH, "%.2f", price).toDouble()
        // The total GST rate in percent; calculate either splits it into two halves or shows it
        // whole as IGST.
        gst = 18.0

        calculate()
        // These zero placeholders overwrite the subtotal, CGST, SGST and gross labels that
        // calculate just wrote. They stay until the getPrice response runs calculate again; the
        // transaction charge label keeps its computed value.
        findViewById<TextView>(R.id.tvSubTotalValue).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvCgstAmountValue).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvSgstAmountValue).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvGrossTotal).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        // Fetches the transaction charge percentage that calculate needs for grossTotal.
        ApiCallingHelper().callGetApi(this@PurchaseSubscriptionSecondTimeActivity, WebLinks.getUrl("Settings/getPrice"), object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val obj = JSONObject(response)
                val jsonObject = obj.getJSONObject("data")
                transactionCharge = JsonHelper.getDouble(jsonObject, "transactionChargeInPer")
                calculate()
            }

            // On failure transactionCharge stays 0, and the labels keep their zero placeholders
            // until the next recalculation.
            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    private fun getRazorPayApiKey() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("keyType", "production")
        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionSecondTimeActivity, WebLinks.getUrl("Razorpay/getRazorPayAPIKey"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A parse error is only logged, so the chain stops without any message to the
                // user.
                try {
                    val obj = JSONObject(response)
                    val jsonObject = obj.getJSONObject("data")
                    razorPayKey = JsonHelper.getString(jsonObject, "apiKey")
                    // createOrder runs only after the key is stored, because pay reads
                    // razorPayKey.
                    createOrder()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@PurchaseSubscriptionSecondTimeActivity, errorMessage)
            }
        })
    }

    private fun createOrder() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.mainUserId)
        // The user count is read when pay is tapped, matching the count the last calculate used.
        val numberOfUsers = findViewById<ElegantNumberButton>(R.id.enbUsers).number
        jsonObject.addProperty("noOfUsers", numberOfUsers)
        jsonObject.addProperty("noOfYears", yearsValue.toString())
        jsonObject.addProperty("grossAmount", grossTotal)
        jsonObject.addProperty("gstAmount", gstTotal)
        jsonObject.addProperty("netAmount", netTotal)
        jsonObject.addProperty("promoCode", promoCode)
        jsonObject.addProperty("resellerCode", findViewById<EditText>(R.id.etResellerCode).text.toString())
        jsonObject.addProperty("perUserPrice", price);
        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionSecondTimeActivity, WebLinks.getUrl("OrderDetails/createOrder"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val obj = JSONObject(response)
                val jsonObj = obj.getJSONObject("data")
                // Stored before pay so the payment callbacks can reference this order.
                orderId = jsonObj.getString("orderId")
                pay()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    private fun pay() {
        val co = Checkout()
        co.setImage(R.drawable.logo)
        // setKeyID is called only when the key response gave a non-empty value.
        if (razorPayKey.isNotEmpty()) {
            co.setKeyID(razorPayKey)
        }
        try {
            val options = JSONObject()
            options.put("name", LoginHelper.getInstance().userData.firstName + " " + LoginHelper.getInstance().userData.lastName)
            options.put("description", "Purchasing " + findViewById<ElegantNumberButton>(R.id.enbUsers).number + " User(s) for $yearsValue Year(s) " + LoginHelper.getInstance().userData.email)
            options.put("currency", "INR")
            // Razorpay takes amounts in the smallest currency unit; a grossTotal of 3551.0 becomes
            // 355100.0.
            val newPrice = (grossTotal * 100)

            options.put("amount", newPrice) //pass amount in currency subunits
            val retryObj = JSONObject()
            retryObj.put("email", LoginHelper.getInstance().userData.email)
            retryObj.put("contact", LoginHelper.getInstance().userData.mobileNo)
            options.put("prefill", retryObj)
            // Opens the Razorpay payment screen; the result arrives later through onPaymentSuccess
            // or onPaymentError.
            co.open(this, options)

        } catch (e: Exception) {
            // Any exception while building options or opening Checkout is only logged, and no
            // order status is sent.
            LogHelper.e("excep", e.message)
        }
    }

    /**
     * s is the payment identifier from Razorpay and is forwarded as transactionId.
     */
    override fun onPaymentSuccess(s: String) {
        ToastHelper.displayInfo("Payment Successfully")
        val jsonObject = JsonObject()
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("orderId", orderId)
        jsonObject.addProperty("status", "success")
        jsonObject.addProperty("transactionId", s)
        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionSecondTimeActivity, WebLinks.getUrl("OrderDetails/updateOrderStatus"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)
                // The screen closes only after the server accepts the status; on failure a dialog
                // is shown and the screen stays open.
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@PurchaseSubscriptionSecondTimeActivity, errorMessage)
            }
        })
    }

    /**
     * The error text in state is sent as the order status, with an empty transactionId.
     */
    override fun onPaymentError(code: Int, state: String) {
        ToastHelper.displayInfo(state)
        val jsonObject = JsonObject()
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("orderId", orderId)
        jsonObject.addProperty("status", state)
        jsonObject.addProperty("transactionId", "")
        ApiCallingHelper().callPostApi(this@PurchaseSubscriptionSecondTimeActivity, WebLinks.getUrl("OrderDetails/updateOrderStatus"), jsonObject, object : ApiCallingInterface {
            // The screen closes only when the server records the failure; an error from the server
            // is ignored and the screen stays open.
            override fun onSuccess(response: String, message: String) {
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {

            }
        })
    }

    /**
     * Worked example: price 1000.0 and 3 users give netTotal 3000. At 18% that is 270 CGST and 270
     * SGST, so gstTotal is 540. A 2% charge adds 10.8, and ceil(3550.8) gives a grossTotal of
     * 3551.
     */
    private fun calculate() {
        val tvPrice = findViewById<TextView>(R.id.tvPrice)
        // Shows the full per-user price from the extra, not the pro-rated price used in the
        // totals.
        tvPrice.text = Utility.getFormattedAmount(intent.getStringExtra("perUserPrice")!!) + " / User"

        netTotal = price * findViewById<ElegantNumberButton>(R.id.enbUsers).number.toFloat()

        findViewById<TextView>(R.id.tvSubTotalValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", netTotal))
        val amount: Double
        val cgst: Double
        val sgst: Double
        val value: Double
        val value1: Double
        // An empty GST field, a GST number that ValidationHelper accepts, and text starting with
        // "24" all take the same half-and-half split; any other text falls through to the single
        // IGST line.
        if (findViewById<EditText>(R.id.etGST).text.toString().isEmpty()) {

            amount = gst
            cgst = amount / 2
            sgst = amount / 2
            findViewById<TextView>(R.id.tvCGST).text = resources.getString(R.string.str_cgst) + " (" + cgst + " %)"
            findViewById<TextView>(R.id.tvSGST).text = resources.getString(R.string.str_sgst) + " (" + sgst + " %)"
            value = (cgst * netTotal) / 100
            value1 = (sgst * netTotal) / 100

            findViewById<TextView>(R.id.tvCgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value))
            findViewById<TextView>(R.id.tvSgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value1))
            findViewById<RelativeLayout>(R.id.rlSGST).visibility = View.VISIBLE
        } else if (ValidationHelper.isGstNumber(findViewById<EditText>(R.id.etGST).text.toString())) {

            amount = gst
            cgst = amount / 2
            sgst = amount / 2

            findViewById<TextView>(R.id.tvCGST).text = resources.getString(R.string.str_cgst) + " (" + cgst + " %)"
            findViewById<TextView>(R.id.tvSGST).text = resources.getString(R.string.str_sgst) + " (" + sgst + " %)"
            value = (cgst * netTotal) / 100
            value1 = (sgst * netTotal) / 100

            findViewById<TextView>(R.id.tvCgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value))
            findViewById<TextView>(R.id.tvSgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value1))
            findViewById<RelativeLayout>(R.id.rlSGST).visibility = View.VISIBLE
        } else if (findViewById<EditText>(R.id.etGST).text.toString().startsWith("24")) {

            amount = gst
            cgst = amount / 2
            sgst = amount / 2

            findViewById<TextView>(R.id.tvCGST).text = resources.getString(R.string.str_cgst) + " (" + cgst + " %)"
            findViewById<TextView>(R.id.tvSGST).text = resources.getString(R.string.str_sgst) + " (" + sgst + " %)"
            value = (cgst * netTotal) / 100
            value1 = (sgst * netTotal) / 100

            findViewById<TextView>(R.id.tvCgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value))
            findViewById<TextView>(R.id.tvSgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value1))
            findViewById<RelativeLayout>(R.id.rlSGST).visibility = View.VISIBLE
        } else {
            // Other states: the whole rate is shown as IGST
            amount = gst
            // With no SGST part, gstTotal equals the IGST amount, so for the same netTotal the
            // total tax matches the split branches (18% of 3000 = 540).
            value1 = 0.0
            findViewById<TextView>(R.id.tvCGST).text = resources.getString(R.string.str_igst) + " (" + amount + " %)"
            value = (amount * netTotal) / 100
            findViewById<TextView>(R.id.tvCgstAmountValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", value))
            findViewById<RelativeLayout>(R.id.rlSGST).visibility = View.GONE
        }

        // Summing both parts works for both layouts, because value1 is 0 in the IGST branch.
        gstTotal = value1 + value
        // The charge percentage is applied to the tax amount only; for example, 540 × 2 / 100 =
        // 10.8.
        val transactionCharges = (gstTotal * transactionCharge) / 100
        findViewById<TextView>(R.id.tvTransactionChargesValue).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", transactionCharges))
        // ceil rounds the payable amount up to whole rupees, so the amount in subunits sent by pay
        // is a whole number.
        grossTotal = ceil((netTotal + value + value1 + transactionCharges))
        findViewById<TextView>(R.id.tvGrossTotal).text = Utility.getFormattedAmount(String.format(Locale.ENGLISH, "%.2f", grossTotal))
    }

}
