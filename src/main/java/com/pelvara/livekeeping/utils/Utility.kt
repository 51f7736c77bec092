package com.pelvara.livekeeping.utils

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.util.Base64
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * A stateless singleton: each function works only on its arguments and the application-wide
 * objects it reaches, so it can be called from anywhere without setup.
 */
object Utility {

    /**
     * Returns the magnitude with the currency prefix. The sign is lost, so a caller that needs
     * debit or credit must keep it separately, for example -12.5 gives "<currency> 12.50".
     */
    fun getAbsoluteAmountInFormatDebitCredit(amount: Double): String {
        val endAmount: String
        // A positive and a negative amount both give the absolute value with the prefix. Only zero
        // takes the last branch, and it gives "<currency> 0.00".
        if (amount > 0) {
            endAmount = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount)
                    )
                )
            ).toString()

        } else if (amount < 0) {
            endAmount = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount)
                    )
                )
            ).toString()
        } else {
            // Zero ends up here. abs turns -0.0 into 0.0, so no minus sign can reach the output.
            endAmount = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount)
                )
            )
        }

        return endAmount

    }
    /**
     * Credit form of a Double: nonzero values give their magnitude with the prefix, and zero gives
     * "<currency> 0.00".
     */
    fun getAbsoluteAmountInFormatCredit(amount: Double): String {
        val endAmountCr: String
        // Exact comparison with 0.0. A tiny value such as 0.001 takes the else branch, but it
        // still rounds to "0.00" when formatted.
        if (amount == 0.0) {
            endAmountCr = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount)
                )
            )


        } else {
            endAmountCr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount)
                    )
                )
            ).toString()

        }

        return endAmountCr
    }
    fun getAbsoluteAmountInFormatCredit(amount: String): String {
        // Empty input counts as zero and skips parsing, so "" gives "<currency> 0.00" and no
        // exception.
        if(amount.isEmpty()){
            return addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    0
                )
            )
        }
        val endAmountCr: String
        // The text is parsed once for this test and again for formatting. Both parses give the
        // same value, so the branch and the output agree.
        if (amount.toDouble() == 0.0) {
            endAmountCr = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            )


        } else {
            endAmountCr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount.toDouble())
                    )
                )
            ).toString()

        }
        return endAmountCr


    }

    /**
     * Debit form of a Double: same rule as the credit one. Only the magnitude is shown, for
     * example -250.0 gives "<currency> 250.00".
     */
    fun getAbsoluteAmountInFormatDebit(amount: Double): String {
        val endAmountDr: String
        if (amount == 0.0) {
            endAmountDr = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount)
                )
            )


        } else {
            endAmountDr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount)
                    )
                )
            ).toString()

        }

        return endAmountDr
    }
    /**
     * String debit formatter. An empty string counts as zero, and any other text must parse as a
     * double.
     */
    fun getAbsoluteAmountInFormatDebit(amount: String): String {

        if(amount.isEmpty()){
            return addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    0
                )
            )
        }

        val endAmountDr: String
        if (amount.toDouble() == 0.0) {
            endAmountDr = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            )


        } else {
            endAmountDr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount.toDouble())
                    )
                )
            ).toString()

        }

        return endAmountDr
    }

    // Include rupees sign
    fun getAbsoluteAmountInFormatDebitCredit(amount: String): String {
        // The input is trimmed first, so only-space text such as "  " counts as empty here and
        // gives the zero result instead of failing to parse.
        val amount = amount.trim()
        if(amount.isEmpty()){
            return addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    0
                )
            )
        }
        val endAmountCrDr: String


        // A positive or negative amount gives the same prefixed magnitude, for example "-7" and
        // "7" both give "<currency> 7.00".
        if (amount.toDouble() > 0) {
            endAmountCrDr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount.toDouble())
                    )
                )
            ).toString()


        } else if (amount.toDouble() < 0) {
            endAmountCrDr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount.toDouble())
                    )
                )
            ).toString()

        } else {
            endAmountCrDr = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            )
        }
        return endAmountCrDr
    }

    // Not inculude rupee sign
    fun getAbsoluteAmountInFormatDebitCreditWithoutRupee(amount: String): String {
        // Same rules as the prefixed debit/credit formatter, but without addRupeeSign: "" gives
        // "0.00" and "-3.456" gives "3.46". This one does not trim its input.
        if(amount.isEmpty()){
            return DecimalFormat("##,##,##,##,##,##0.00").format(
                0
            )
        }
        val endAmountCrDr: String


        if (amount.toDouble() > 0) {
            endAmountCrDr = StringBuffer().append(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            ).toString()


        } else if (amount.toDouble() < 0) {
            endAmountCrDr = StringBuffer().append(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            ).toString()

        } else {
            endAmountCrDr = DecimalFormat("##,##,##,##,##,##0.00").format(
                abs(amount.toDouble())
            )
        }
        return endAmountCrDr
    }

    // Not include rupee sign
    fun getAbsoluteAmountInFormatCreditWithoutRupee(amount: String): String {
        // Credit magnitude without the currency prefix. "" gives "0.00" and any other text must
        // parse as a double.
        if(amount.isEmpty()){
            return DecimalFormat("##,##,##,##,##,##0.00").format(
                0
            )
        }
        val endAmountCr: String
        if (amount.toDouble() == 0.0) {
            endAmountCr = DecimalFormat("##,##,##,##,##,##0.00").format(
                abs(amount.toDouble())
            )


        } else {
            endAmountCr = StringBuffer().append(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            ).toString()

        }
        return endAmountCr

    }



    // Not include rupee sign
    fun getAbsoluteAmountInFormatDebitWithoutRupee(amount: String): String {
        // Debit magnitude without the currency prefix, for example "-99.999" rounds to "100.00".
        if(amount.isEmpty()){
            return DecimalFormat("##,##,##,##,##,##0.00").format(
                0
            )
        }
        val endAmountDr: String
        if (amount.toDouble() == 0.0) {
            endAmountDr = DecimalFormat("##,##,##,##,##,##0.00").format(
                abs(amount.toDouble())
            )
        } else {
            endAmountDr = StringBuffer().append(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            ).toString()
        }
        return endAmountDr

    }

    // Include rupees sign
    fun getAbsoluteAmountInFormatDebitCreditForCash(amount: String): String {
        // Trimmed like the other prefixed debit/credit formatter, but here the sign becomes a
        // suffix instead of being lost.
        val amount = amount.trim()
        if(amount.isEmpty()){
            return addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    0
                )
            )
        }
        val endAmountCrDr: String


        // A positive amount is labelled credit, so "42" gives "<currency> 42.00 Cr. ". The label
        // is followed by a space.
        if (amount.toDouble() > 0) {
            endAmountCrDr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount.toDouble())
                    )
                )
            ).append(" Cr. ").toString()

        } else if (amount.toDouble() < 0) {
            // A negative amount is labelled debit after taking its magnitude, so "-42" gives
            // "<currency> 42.00 Dr. ".
            endAmountCrDr = StringBuffer().append(
                addRupeeSign(
                    DecimalFormat("##,##,##,##,##,##0.00").format(
                        abs(amount.toDouble())
                    )
                )
            ).append(" Dr. ").toString()

        } else {
            // Zero has no label, so "0" gives "<currency> 0.00" with no Cr. or Dr. suffix.
            endAmountCrDr = addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    abs(amount.toDouble())
                )
            )
        }
        return endAmountCrDr
    }


    /**
     * Overloads for each numeric type, so callers keep their own type. The Double and Float forms
     * turn -0.0 into 0.0.
     */
    fun getAbsoluteValue(amount: Double): Double {
        return abs(amount)
    }
    /**
     * The result is Double.toString of the magnitude, not a currency string, so "-5" gives "5.0"
     * and "1e3" gives "1000.0". Text that is not a number throws.
     */
    fun getAbsoluteValue(amount: String): String {
        return abs(amount.toDouble()).toString()
    }
    fun getAbsoluteValue(amount: Float): Float {
        return abs(amount)
    }
    fun getAbsoluteValue(amount: Int): Int {
        return abs(amount)
    }

    /**
     * Unlike the getAbsolute functions, this keeps the sign: -12.5 gives "<currency> -12.50".
     */
    fun getFormattedAmount(amount: Double): String {
        return addRupeeSign(
            DecimalFormat("##,##,##,##,##,##0.00").format(
                amount
            )
        )
    }

    /**
     * No grouping separators, only two decimals, so 1234.5 gives "1234.50". This suits values that
     * will be parsed or sent on rather than shown to the user.
     */
    fun getTwoDecimalAmount(amount: Double): String {
        return DecimalFormat("############0.00").format(
            amount
        )
    }

    /**
     * Rounds a Double to two decimals by formatting it and parsing the text back, for example
     * 3.14159 gives "3.14" and then 3.14.
     */
    fun getTwoDecimalAmountDouble(amount: Double): Double {
        val twoDecimalFormat = DecimalFormat("############0.00")
        // The same formatter object both formats and parses, so locale symbols match in both
        // directions. The parse result is a Number, which is then turned into a Double.
        return twoDecimalFormat.parse(twoDecimalFormat.format(
            amount
        ))!!.toDouble()
    }
    /**
     * Signed, prefixed formatting of text. "" gives "<currency> 0.00" and "-8" gives "<currency>
     * -8.00".
     */
    fun getFormattedAmount(amount: String): String {
        if(amount.isEmpty()){
            return addRupeeSign(
                DecimalFormat("##,##,##,##,##,##0.00").format(
                    0
                )
            )
        }
        return addRupeeSign(
            DecimalFormat("##,##,##,##,##,##0.00").format(
                amount.toDouble()
            )
        )
    }

    /**
     * Signed formatting without the prefix, for example "-8" gives "-8.00". An empty string gives
     * "0.00".
     */
    fun getFormattedAmountWithoutRupee(amount: String): String {
        if(amount.isEmpty()){
            return DecimalFormat("##,##,##,##,##,##0.00").format(
                0
            )
        }
        return DecimalFormat("##,##,##,##,##,##0.00").format(
            amount.toDouble()
        )

    }

    /**
     * Html.fromHtml turns any HTML entities in the stored currency name into the characters they
     * stand for. The result is that name, then one space, then the amount.
     */
    fun addRupeeSign(amount: String): String {
        return StringBuffer().append(
            Html.fromHtml(LoginHelper.getInstance().userData.currencyName).toString()
        ).append(" " + amount).toString()
    }

    /**
     * Looks up the platform's status bar dimension by name. getIdentifier returns 0 when no such
     * resource exists, and then the result stays 0.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        // Passing the "android" package makes getIdentifier search the platform's resources rather
        // than this app's.
        val resourceId =
            ApplicationLoader.getInstance().resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = ApplicationLoader.getInstance().resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Same lookup as the status bar height, using the portrait navigation bar dimension whatever
     * the current orientation.
     */
    fun getNavigationBarHeight(): Int {
        var result = 0
        val resourceId =
            ApplicationLoader.getInstance().resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = ApplicationLoader.getInstance().resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
    /**
     * Takes the device as having an on-screen navigation bar only when it has neither a permanent
     * menu key nor a hardware back key. In every other case it returns 0.
     */
    fun getNavBarHeight(): Int {
        var result = 0
        val hasMenuKey = ViewConfiguration.get(ApplicationLoader.getInstance() as Context?).hasPermanentMenuKey()
        val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
        // Both checks must fail before a resource is looked up. A device with a hardware back key
        // returns 0 even if it also draws a bar on screen.
        if (!hasMenuKey && !hasBackKey) {
            val resources: Resources = ApplicationLoader.getInstance().getResources()
            val orientation = resources.configuration.orientation
            var resourceId: Int
            // On large screens the bar stays at the bottom in landscape, so the landscape height
            // dimension is used.
            if (isTablet(ApplicationLoader.getInstance())) {
                resourceId = resources.getIdentifier(
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape",
                    "dimen",
                    "android"
                )
            } else {
                // On smaller screens in landscape, the width dimension is used instead of the
                // height, because the bar runs down one side.
                resourceId = resources.getIdentifier(
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_width",
                    "dimen",
                    "android"
                )
            }
            // An identifier of 0 means that dimension is not defined, and the function falls
            // through to return 0.
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId)
            }
        }
        return result
    }

    /**
     * Masks screenLayout down to its size bits. Large and xlarge both count as a tablet because
     * their values are at or above SCREENLAYOUT_SIZE_LARGE.
     */
    private fun isTablet(c: Context): Boolean {
        return c.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }


    /**
     * Starts the given Intent as is, using slide_in_left for the incoming screen and
     * slide_out_right for the outgoing one. Every callActivity overload below uses this same pair
     * of animations.
     */
    fun callActivity(context: Context, myIntent: Intent) {
        context.startActivity(
            myIntent,
            ActivityOptions.makeCustomAnimation(
                context,
                R.anim.slide_in_left, R.anim.slide_out_right
            ).toBundle()
        )
    }

    fun callActivityForResult(context: Context, myIntent: Intent, code: Int) {
        // The context must be an AppCompatActivity, or the cast throws ClassCastException. The
        // result arrives later in that activity's onActivityResult with the given request code.
        val bndlanimation = ActivityOptions.makeCustomAnimation(
            context,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        ).toBundle()
        (context as AppCompatActivity).startActivityForResult(myIntent, code, bndlanimation)
    }

    /**
     * Builds an explicit Intent for the class with no extras.
     */
    fun callActivity(context: Context, classes: Class<*>) {
        context.startActivity(
            Intent(context, classes),
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )

    }

    /**
     * Each overload puts its key/value pairs into the Intent in argument order. If two keys are
     * the same, the later value replaces the earlier one.
     */
    fun callActivity(context: Context, classes: Class<*>, key: String, value: String?) {
        val intent = Intent(context, classes)
        intent.putExtra(key, value)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }

    /**
     * A nullable Boolean is passed through to putExtra as is. The receiving screen reads it back
     * under the same key.
     */
    fun callActivity(context: Context, classes: Class<*>, key: String, value: Boolean?) {
        val intent = Intent(context, classes)
        intent.putExtra(key, value)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }
    /**
     * Mixes a nullable Boolean extra with a String extra. Both are added before startActivity, so
     * the new screen sees both.
     */
    fun callActivity(context: Context, classes: Class<*>, key: String,value: Boolean?,key2: String, value2: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key, value)
        intent.putExtra(key2,value2)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }

    /**
     * Same pattern with one nullable Int extra.
     */
    fun callActivity(context: Context, classes: Class<*>, key: String, value: Int?) {
        val intent = Intent(context, classes)
        intent.putExtra(key, value)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }

    /**
     * An Int extra and a String extra under separate keys.
     */
    fun callActivity(context: Context, classes: Class<*>, key1: String, value1: Int, key2: String, value2: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }

    /**
     * Two String extras. The receiver reads them back by the keys given here.
     */
    fun callActivity(context: Context, classes: Class<*>, key1: String, value1: String, key2: String, value2: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }
    /**
     * Three String extras, each added before the activity starts.
     */
    fun callActivity(context: Context, classes: Class<*>,key1: String, value1: String, key2: String, value2: String,key3: String, value3: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        intent.putExtra(key3, value3)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }


    /**
     * Four String extras, added in the order given.
     */
    fun callActivity(context: Context, classes: Class<*>,key1: String, value1: String, key2: String, value2: String
        ,key3: String, value3: String,key4: String, value4: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        intent.putExtra(key3, value3)
        intent.putExtra(key4, value4)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }
    /**
     * An Int extra and a Boolean extra.
     */
    fun callActivity(context: Context, classes: Class<*>, key1: String, value1: Int, key2: String, value2: Boolean) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }

    /**
     * Two Int extras under separate keys.
     */
    fun callActivity(
        context: Context,
        classes: Class<*>,
        key1: String,
        value1: Int,
        key2: String,
        value2: Int
    ) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }
    /**
     * An Int, a Boolean and a String extra.
     */
    fun callActivity(context: Context, classes: Class<*>,key1: String, value1: Int, key2: String, value2: Boolean,key3:String,value3: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        intent.putExtra(key3,value3)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }
    /**
     * Two Int extras and a String extra.
     */
    fun callActivity(context: Context, classes: Class<*>,key1: String, value1: Int, key2: String, value2: Int,key3:String,value3: String) {
        val intent = Intent(context, classes)
        intent.putExtra(key1, value1)
        intent.putExtra(key2, value2)
        intent.putExtra(key3,value3)
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
        )
    }
    /**
     * Opens the class as the only activity in a fresh task. CLEAR_TASK together with NEW_TASK
     * removes the existing back stack, so Back cannot return to earlier screens.
     */
    fun callNewActivity(context: Context,classes: Class<*>) {
        // Any exception while building or starting the Intent is caught and ignored, so a failed
        // launch leaves the user on the current screen with no error.
        try{
            val intent = Intent(context, classes)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_right).toBundle()
            )
        }catch (e:Exception){

        }
    }
    /**
     * Intent version of the fresh-task launch. Unlike the class version, it does not catch
     * exceptions.
     */
    fun callNewActivity(context: Context, myIntent: Intent) {
        // Assigning flags replaces any flags the caller had already set on this Intent. It does
        // not add to them.
        myIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(
            myIntent,
            ActivityOptions.makeCustomAnimation(
                context,
                R.anim.slide_in_left, R.anim.slide_out_right
            ).toBundle()
        )
    }
    /**
     * Also clears the task, but the incoming screen uses the steady animation while the current
     * one slides out to the right.
     */
    fun callNewActivityClosePassCode(context: Context, classes: Class<*>) {
        val intent = Intent(context, classes)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.steady, R.anim.slide_out_right).toBundle()
        )
    }

    /**
     * A null activity is ignored. Otherwise System.gc() is called, which the runtime may ignore,
     * and then the activity closes.
     */
    fun killActivity(appCompatActivity: AppCompatActivity?) {
        if (appCompatActivity != null) {
            System.gc()
            appCompatActivity.finish()
            // This call comes after finish so that it sets the closing transition to
            // slide_in_right and slide_out_left.
            appCompatActivity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
        }
    }

    /**
     * Opens the class with slide_in_up while the current screen stays in place under the steady
     * animation.
     */
    fun callFromBottomActivity(context: Context, classes: Class<*>) {
        context.startActivity(
            Intent(context, classes),
            ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.steady).toBundle()
        )
    }

    /**
     * Sets a new filters array on the field. Any filters it had before, such as a length limit,
     * are replaced by this single filter.
     */
    fun notAllowedWhiteSpace(editText:EditText){
        editText.filters = arrayOf(object : InputFilter {
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                for (i in start until end) {
                    // If any character being inserted is whitespace, the whole insertion is
                    // rejected by returning "". So pasting "ab c" adds nothing, not "abc".
                    if (Character.isWhitespace(source[i])) {
                        return ""
                    }
                }
                // Returning null tells the framework to accept the inserted text unchanged.
                return null
            }
        })
    }

    /**
     * Downloads the image, decodes it, re-encodes it as JPEG at quality 100 and returns it as
     * Base64. This does blocking network I/O, so it has to run off the main thread.
     */
    fun getBase64StringFromImageUrl(src: String): String {
        try {
            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            // The try/finally disconnects the connection whether decoding succeeds, returns null
            // or throws.
            val img = try {
                connection.doInput = true
                connection.connect()
                // use closes the input stream after decoding. decodeStream returns null when the
                // bytes are not an image it can decode.
                connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
            } finally {
                // A null bitmap makes the function return "" once the connection has been closed.
                connection.disconnect()
            } ?: return ""

            // The output is always JPEG, whatever format the source was, so transparency and the
            // original bytes are not kept.
            val output = ByteArrayOutputStream()
            img.compress(Bitmap.CompressFormat.JPEG, 100, output)
            val bytes = output.toByteArray()
            // Base64.DEFAULT adds line breaks to long output. A receiver must accept wrapped
            // Base64.
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            return ""
        }

    }
    /**
     * Reads an image file from disk and converts it the same way as the URL version: JPEG at
     * quality 100, then Base64 with DEFAULT flags.
     */
    fun getBase64StringFromImagePath(src: String): String {
        try {
            // decodeFile returns null for a missing or unreadable file, and the function then
            // returns "" without logging.
            val img = BitmapFactory.decodeFile(src) ?: return ""

            val output = ByteArrayOutputStream()
            img.compress(Bitmap.CompressFormat.JPEG, 100, output)
            val bytes = output.toByteArray()
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            LogHelper.e("note base "+e.message)
            return ""
        }

    }
}
