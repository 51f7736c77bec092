/*
 * Runs the sign-in screen. On creation it shows a loading overlay while it checks the launching
 * intent for a dynamic link carrying a referenceCode, fetches the server's Android API version
 * into the stored user data, and wires the create-account, login and forgot-password controls.
 * Login validates the form and posts the email, the MD5 of the password and device details. On
 * success the returned deviceToken array decides whether a User is stored and MainActivity opened,
 * or the user is sent to OTPActivity. Forgot-password is a chain of three dialogs (email, OTP, new
 * password), each opened from the previous request's success callback; the later requests reread
 * editTextEmailAddress, so that field must already have been set by onClickForgotPassword.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.kosalgeek.android.md5simply.MD5

import java.util.Calendar

import org.json.JSONObject

/**
 * The dialog and field properties are lateinit and are assigned only when their dialog is built,
 * so the request methods that read them depend on the matching dialog having been opened first.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Each dialog is rebuilt every time it is opened; the property holds only the most recent
     * instance, which is the one its request callbacks dismiss.
     */
    private lateinit var forgotDialog: AlertDialog
    private lateinit var verifyOTPDialog: AlertDialog
    private lateinit var changePasswordDialog: AlertDialog
    /**
     * Assigned in onClickForgotPassword and read again by callForgotPassword, callVerifyOTP and
     * callResetPassword; reading it before the forgot dialog has ever been built throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editTextEmailAddress: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var editTextOTP: EditText
    private lateinit var tvMessage: TextView
    private lateinit var tvResend: TextView
    private lateinit var btnSend: Button
    private lateinit var btnVerifyOTP: Button
    private lateinit var btnReset: Button
    /**
     * Empty until a dynamic link with a referenceCode arrives; the create-account link passes
     * whatever value it holds at click time, so an empty string is forwarded when no code came.
     */
    var referrerUid: String = ""
    /**
     * Set to "1" or "0" in onClickLogin before the request is sent; the login success callback
     * reads it to choose between the device check and the direct master-key branch.
     */
    var isMasterKey: String = "";


    /**
     * The dynamic-link lookup is asynchronous, so sendRequestAPIVersions and init run before its
     * listeners fire; the loading overlay is dismissed by whichever listener completes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        LoadingHelper.getInstance().show(this)
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this) { data ->
                    LoadingHelper.getInstance().dismiss()
                    var link: Uri? = null
                    // When the intent carries no dynamic link, data can be null; link then stays
                    // null and nothing is launched.
                    if (data != null) {
                        link = data.link
                        LogHelper.e("success $link")
                    }

                    if (link != null) {
                        // getBooleanQueryParameter returns false when the parameter is absent or
                        // its value is "false" or "0" (case-insensitive), so such a value is not
                        // forwarded; when it returns true the value exists, which is what the !!
                        // relies on.
                        if (link.getBooleanQueryParameter("referenceCode", false)) {
                            this.referrerUid = link.getQueryParameter("referenceCode")!!
                            LogHelper.e("code " + this.referrerUid)

                            // Hands the code to RegisterActivity under the extra key
                            // referenceCode, the same key the create-account link uses.
                            Utility.callActivity(this@LoginActivity, RegisterActivity::class.java, "referenceCode", this.referrerUid)
                        }
                    }
                }
                .addOnFailureListener { exception ->
                    LoadingHelper.getInstance().dismiss()
                    LogHelper.e(exception.message)
                }
        sendRequestAPIVersions()
        init()
    }

    /**
     * Falls back to a new, unattached View when nothing has focus, so currentFocus being null does
     * not cause a null dereference before asking the input method manager to hide the keyboard.
     */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Reads data.apiDetails.androidApiVersion and writes it into the stored user data as a
     * read-modify-write through LoginHelper; a missing key throws JSONException, which is only
     * logged, leaving the stored version unchanged.
     */
    fun sendRequestAPIVersions() {
        ApiCallingHelper().callGetApi(this@LoginActivity, "APIVersion", object : ApiCallingInterface {
            override fun onSuccess(eventResponse: String, eventMessage: String) {
                try {
                    val jsonObject = JSONObject(eventResponse).getJSONObject("data").getJSONObject("apiDetails")
                    val userData = LoginHelper.getInstance().getUserData()
                    val apiVersion = jsonObject.getString("androidApiVersion")
                    userData.apiVersion = apiVersion
                    LoginHelper.getInstance().setUserData(userData)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }

            }

            // A failed version request does not block the screen; it only shows the server's
            // message as an info toast.
            override fun onFailure(eventMessage: String) {
                ToastHelper.displayInfo(eventMessage)
            }
        }, false)
    }

    /**
     * The create-account listener reads referrerUid when it is clicked, not when it is registered,
     * so a code delivered by the dynamic link after onCreate is still passed on.
     */
    private fun init() {
        findViewById<TextView>(R.id.tvCreateNewAccount).setOnClickListener {
            Utility.callActivity(this@LoginActivity, RegisterActivity::class.java, "referenceCode", referrerUid)
        }
        val etPassword = findViewById(R.id.etPassword) as EditText
        // The same Utility.notAllowedWhiteSpace restriction is applied to the reset-password
        // fields in onClickChangePassword.
        Utility.notAllowedWhiteSpace(etPassword)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            onClickLogin()
        }
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
            onClickForgotPassword()
        }
    }

    private fun InitLogin() {
    }


    /**
     * Checks run in a fixed order: empty email, ValidationHelper.isValidEmail, empty password,
     * ValidationHelper.isPasswordAtLeastSixChar. The first check that trips shows its string
     * resource in a dialog and returns false, so one message appears per tap and later fields are
     * not inspected.
     */
    private fun checkValidation(): Boolean {
        val editTextEmailAddress = findViewById(R.id.etEmailAddress) as EditText
        if (editTextEmailAddress.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_email_address)
            return false
        }
        val editTextEmailAddress1 = findViewById(R.id.etEmailAddress) as EditText
        if (ValidationHelper.isValidEmail(editTextEmailAddress1.text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_email_address)
            return false
        }
        val editTextPassword = findViewById(R.id.etPassword) as EditText
        if (editTextPassword.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_password)
            return false
        }
        val editTextPassword1 = findViewById(R.id.etPassword) as EditText
        if (ValidationHelper.isPasswordAtLeastSixChar(editTextPassword1.text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_password)
            return false
        }
        return true
    }

    /**
     * The login button is disabled before the request so repeated taps cannot send parallel
     * logins; both callbacks enable it again.
     */
    private fun onClickLogin() {
        if (checkValidation()) {
            var lgoinButton = findViewById(R.id.btnLogin) as Button
            lgoinButton.setEnabled(false)
            val encpass = findViewById(R.id.etPassword) as EditText
            // A password whose MD5 matches the master key hash marks a master-key login
            isMasterKey = if ("MASTER_KEY_MD5_PLACEHOLDER" == MD5.encrypt(encpass.text.toString())) "1" else "0"
            // The request body holds the email as typed, the password as its MD5 hash, the FCM
            // token, the Android ID, a fixed deviceType of "Android", and a deviceName made of
            // Build.BRAND and Build.MODEL joined by " - ". isMasterKey is recomputed from the same
            // field with the same comparison, so it matches the property set above.
            val jsonObject = JsonObject()
            val etEmailAddress = findViewById(R.id.etEmailAddress) as EditText
            jsonObject.addProperty("email", etEmailAddress.text.toString())
            val etPassword = findViewById(R.id.etPassword) as EditText
            jsonObject.addProperty("password", MD5.encrypt(etPassword.text.toString()))
            // The legacy getToken call can return null before a token has been issued; Gson's
            // addProperty then stores a JSON null for deviceToken.
            val fcmToken = FirebaseInstanceId.getInstance()
            jsonObject.addProperty("deviceToken", fcmToken.token)
            val android_id = ApplicationLoader.getInstance().android_id
            jsonObject.addProperty("deviceId", android_id)
            jsonObject.addProperty("deviceType", "Android")
            jsonObject.addProperty("deviceName", Build.BRAND + " - " + Build.MODEL)
            val encpass1 = findViewById(R.id.etPassword) as EditText
            jsonObject.addProperty("isMasterKey", if ("MASTER_KEY_MD5_PLACEHOLDER" == MD5.encrypt(encpass1.text.toString())) "1" else "0")
            ApiCallingHelper().callPostApi(this@LoginActivity, WebLinks.getUrl("Login"), jsonObject, object : ApiCallingInterface {
                // The button is enabled again before parsing, so a parse failure still leaves it
                // usable; any JSON error is only logged and the user stays on this screen.
                override fun onSuccess(eventResponse: String, eventMessage: String) {
                    var lgoinButton = findViewById(R.id.btnLogin) as Button
                    lgoinButton.setEnabled(true)
                    try {
                        val userData = JSONObject(eventResponse).getJSONObject("data")
                        // A non-master login is gated on the response's deviceToken array. An
                        // empty array admits the user directly, more than one entry sends them to
                        // OTPActivity, and exactly one entry admits them only when its deviceId
                        // equals this device's Android ID. For example, one entry with a different
                        // deviceId leads to OTPActivity.
                        if (isMasterKey == "0") {
                            val loginArray = userData.getJSONArray("deviceToken")
                            LogHelper.e("USERID--" + JsonHelper.getString(userData, "userId"))
                            val android_id = ApplicationLoader.getInstance().android_id
                            if (loginArray.length() == 0) {
                                // User is built positionally, and the same long argument list is
                                // repeated in all three admit branches, so any change to User's
                                // parameters must be made in each copy.
                                val userEntity = User(JsonHelper.getString(userData, "userId"), JsonHelper.getString(userData, "userId"), JsonHelper.getString(userData, "firstName"), JsonHelper.getString(userData, "lastName"), JsonHelper.getString(userData, "email"), JsonHelper.getString(userData, "mobileNo"), JsonHelper.getString(userData, "userType"), "", "", "", "", "", "", "", "", Calendar.getInstance(), Calendar.getInstance(), JsonHelper.getString(userData, "gstNumber"), JsonHelper.getString(userData, "resellerCode"), JsonHelper.getString(userData, "startDate"), JsonHelper.getString(userData, "endDate"), "", JsonHelper.getString(userData, "androidApiVersion"), userData.getBoolean("isPaid"), userData.getBoolean("isVerified"), "", JsonHelper.getString(userData, "country"), JsonHelper.getString(userData, "state"), JsonHelper.getString(userData, "city"), JsonHelper.getString(userData, "userCurrencyId"), "", isMasterKey, "0", JsonHelper.getString(userData, "pinCode"), "asdf")
                                userEntity.isGoogleAssistant = JsonHelper.getBoolean(userData, "isGoogleAssistant")
                                userEntity.googlePassCode = JsonHelper.getString(userData, "googlePassCode")
                                // currencyName is overwritten only when userCurrencyDetails has a
                                // non-empty currencySymbol; otherwise it keeps the value the
                                // constructor gave it.
                                if (userData.has("userCurrencyDetails")) {
                                    val jsonObject = userData.getJSONObject("userCurrencyDetails")
                                    if (jsonObject.has("currencySymbol")) {
                                        val currencySymbol = jsonObject.getString("currencySymbol")
                                        if (currencySymbol.length > 0) {
                                            userEntity.currencyName = JsonHelper.getString(jsonObject, "currencySymbol")
                                        }
                                    }
                                }

                                // The user data is persisted before MainActivity is started, and
                                // finish then removes the login screen so Back does not return to
                                // it.
                                LoginHelper.getInstance().setUserData(userEntity)
                                SessionManager.setSessionBooleanForApiVersion(true)
                                ApplicationLoader.getInstance().currentCalendar = Calendar.getInstance()
                                Utility.callNewActivity(this@LoginActivity, MainActivity::class.java)
                                finish()
                            } else {

                                // The OTP branches leave the email and mobile number on
                                // ApplicationLoader and do not finish this activity, so leaving
                                // OTPActivity returns here.
                                if (loginArray.length() > 1) {

                                    ApplicationLoader.getInstance().emailOtp = JsonHelper.getString(userData, "email")
                                    ApplicationLoader.getInstance().mobileOtp = JsonHelper.getString(userData, "mobileNo")
                                    Utility.callActivity(this@LoginActivity, OTPActivity::class.java)
                                } else {
                                    val mLoginObject = loginArray.getJSONObject(0)
                                    // Uses plain string equality between the stored deviceId and
                                    // ApplicationLoader's android_id, so any difference in the
                                    // value sends the user to OTP.
                                    if (JsonHelper.getString(mLoginObject, "deviceId") == android_id) {
                                        val userEntity = User(JsonHelper.getString(userData, "userId"), JsonHelper.getString(userData, "userId"), JsonHelper.getString(userData, "firstName"), JsonHelper.getString(userData, "lastName"), JsonHelper.getString(userData, "email"), JsonHelper.getString(userData, "mobileNo"), JsonHelper.getString(userData, "userType"), "", "", "", "", "", "", "", "", Calendar.getInstance(), Calendar.getInstance(), JsonHelper.getString(userData, "gstNumber"), JsonHelper.getString(userData, "resellerCode"), JsonHelper.getString(userData, "startDate"), JsonHelper.getString(userData, "endDate"), "", JsonHelper.getString(userData, "androidApiVersion"), userData.getBoolean("isPaid"), userData.getBoolean("isVerified"), "", JsonHelper.getString(userData, "country"), JsonHelper.getString(userData, "state"), JsonHelper.getString(userData, "city"), JsonHelper.getString(userData, "userCurrencyId"), "", isMasterKey, "0", JsonHelper.getString(userData, "pinCode"), "asdf")
                                        userEntity.isGoogleAssistant = JsonHelper.getBoolean(userData, "isGoogleAssistant")
                                        userEntity.googlePassCode = JsonHelper.getString(userData, "googlePassCode")
                                        if (userData.has("userCurrencyDetails")) {
                                            val jsonObject = userData.getJSONObject("userCurrencyDetails")
                                            if (jsonObject.has("currencySymbol")) {
                                                val currencySymbol = jsonObject.getString("currencySymbol")
                                                if (currencySymbol.length > 0) {
                                                    userEntity.currencyName = JsonHelper.getString(jsonObject, "currencySymbol")
                                                }
                                            }
                                        }

                                        LoginHelper.getInstance().setUserData(userEntity)
                                        SessionManager.setSessionBooleanForApiVersion(true)
                                        ApplicationLoader.getInstance().currentCalendar = Calendar.getInstance()
                                        Utility.callNewActivity(this@LoginActivity, MainActivity::class.java)
                                        finish()
                                    } else {
                                        ApplicationLoader.getInstance().emailOtp = JsonHelper.getString(userData, "email")
                                        ApplicationLoader.getInstance().mobileOtp = JsonHelper.getString(userData, "mobileNo")
                                        Utility.callActivity(this@LoginActivity, OTPActivity::class.java)
                                    }
                                }
                            }
                        } else {
                            // A master-key login skips the deviceToken check entirely and always
                            // stores the user and opens MainActivity; the stored User carries
                            // isMasterKey "1".
                            LogHelper.e("USERID1--" + JsonHelper.getString(userData, "userId"))
                            val userEntity = User(JsonHelper.getString(userData, "userId"), JsonHelper.getString(userData, "userId"), JsonHelper.getString(userData, "firstName"), JsonHelper.getString(userData, "lastName"), JsonHelper.getString(userData, "email"), JsonHelper.getString(userData, "mobileNo"), JsonHelper.getString(userData, "userType"), "", "", "", "", "", "", "", "", Calendar.getInstance(), Calendar.getInstance(), JsonHelper.getString(userData, "gstNumber"), JsonHelper.getString(userData, "resellerCode"), JsonHelper.getString(userData, "startDate"), JsonHelper.getString(userData, "endDate"), "", JsonHelper.getString(userData, "androidApiVersion"), userData.getBoolean("isPaid"), userData.getBoolean("isVerified"), "", JsonHelper.getString(userData, "country"), JsonHelper.getString(userData, "state"), JsonHelper.getString(userData, "city"), JsonHelper.getString(userData, "userCurrencyId"), "", isMasterKey, "0", JsonHelper.getString(userData, "pinCode"), "asdf")
                            userEntity.isGoogleAssistant = JsonHelper.getBoolean(userData, "isGoogleAssistant")
                            userEntity.googlePassCode = JsonHelper.getString(userData, "googlePassCode")
                            if (userData.has("userCurrencyDetails")) {
                                val jsonObject = userData.getJSONObject("userCurrencyDetails")
                                if (jsonObject.has("currencySymbol")) {
                                    val currencySymbol = jsonObject.getString("currencySymbol")
                                    if (currencySymbol.length > 0) {
                                        userEntity.currencyName = JsonHelper.getString(jsonObject, "currencySymbol")
                                    }
                                }
                            }
                            LoginHelper.getInstance().setUserData(userEntity)
                            SessionManager.setSessionBooleanForApiVersion(true)
                            ApplicationLoader.getInstance().currentCalendar = Calendar.getInstance()
                            Utility.callNewActivity(this@LoginActivity, MainActivity::class.java)
                            finish()
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                }

                // On failure the button is enabled again and the server message is shown in a
                // dialog; the form keeps its input.
                override fun onFailure(eventMessage: String) {
                    var btnLogin = findViewById(R.id.btnLogin) as Button
                    btnLogin.setEnabled(true)
                    ToastHelper.displayDialog(this@LoginActivity, eventMessage, null)
                }
            })
        }
    }

    /**
     * Builds a new dialog on every tap and reassigns editTextEmailAddress and forgotDialog,
     * dropping earlier instances; the dialog stays open until the request succeeds.
     */
    private fun onClickForgotPassword() {
        val alertDialog = AlertDialog.Builder(this@LoginActivity)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_forgot_password, null)
        alertDialog.setView(view)
        val index = inflater.inflate(R.layout.dialog_title, null)
        val text = index.findViewById(R.id.tvTitle) as TextView
        text.setText(R.string.str_forgot_password)
        alertDialog.setCustomTitle(index)
        editTextEmailAddress = view.findViewById(R.id.etEmailAddress) as EditText
        btnSend = view.findViewById(R.id.btnSend) as Button
        forgotDialog = alertDialog.create()
        // Repeats the empty-email and ValidationHelper.isValidEmail checks used by
        // checkValidation, but reports through a toast instead of a dialog.
        btnSend.setOnClickListener {
            if (editTextEmailAddress.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_enter_email_address)
                return@setOnClickListener
            }
            if (ValidationHelper.isValidEmail(editTextEmailAddress.text.toString())) {
                ToastHelper.displayInfo(R.string.str_please_enter_valid_email_address)
                return@setOnClickListener
            }
            callForgotPassword()
        }
        forgotDialog.show()
    }

    private fun callForgotPassword() {
        val string = editTextEmailAddress.text.toString().toLowerCase()
        editTextEmailAddress.setText(string)
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", editTextEmailAddress.text.toString())
        ApiCallingHelper().callPostApi(this@LoginActivity, WebLinks.getUrl("User/forgetPassword"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(eventResponse: String, eventMessage: String) {
                // When the request comes from Resend, forgotDialog is already dismissed, and
                // dismissing it again has no effect; the server message becomes the OTP dialog's
                // text.
                forgotDialog.dismiss()
                onClickVerifyOTP(eventMessage)
            }

            override fun onFailure(eventMessage: String) {
                ToastHelper.displayInfo(eventMessage)
            }
        })
    }

    /**
     * str is the message returned by the forgot-password request; it is shown in tvMessage above
     * the OTP field.
     */
    private fun onClickVerifyOTP(str: String) {
        val alertDialog = AlertDialog.Builder(this@LoginActivity)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_verify_otp, null)
        alertDialog.setView(view)
        val index = inflater.inflate(R.layout.dialog_title, null)
        val text = index.findViewById(R.id.tvTitle) as TextView
        text.setText(R.string.str_verify_otp)
        alertDialog.setCustomTitle(index)
        editTextOTP = view.findViewById(R.id.etOTP) as EditText
        tvMessage = view.findViewById(R.id.tvMessage) as TextView
        tvResend = view.findViewById(R.id.tvResend) as TextView
        btnVerifyOTP = view.findViewById(R.id.btnVerifyOTP) as Button
        tvMessage.setText(str)
        verifyOTPDialog = alertDialog.create()
        btnVerifyOTP.setOnClickListener {
            if (editTextOTP.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_enter_otp)
                return@setOnClickListener
            }
            callVerifyOTP()
        }
        // Resend closes this dialog before requesting again; a successful request opens a fresh
        // OTP dialog, so only one is visible at a time.
        tvResend.setOnClickListener {
            verifyOTPDialog.dismiss()
            callForgotPassword()
        }
        verifyOTPDialog.show()
    }

    /**
     * Sends the email still held by the forgot dialog's field together with the typed OTP; only a
     * successful response moves on to the change-password dialog.
     */
    private fun callVerifyOTP() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", editTextEmailAddress.text.toString())
        jsonObject.addProperty("otp", editTextOTP.text.toString())
        ApiCallingHelper().callPostApi(this@LoginActivity, WebLinks.getUrl("User/verifyOtp"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(eventResponse: String, eventMessage: String) {
                ToastHelper.displayInfo(eventMessage)
                verifyOTPDialog.dismiss()
                onClickChangePassword()
            }

            override fun onFailure(eventMessage: String) {
                ToastHelper.displayInfo(eventMessage)
            }
        })
    }

    private fun onClickChangePassword() {
        val alertDialog = AlertDialog.Builder(this@LoginActivity)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_change_password, null)
        alertDialog.setView(view)
        val index = inflater.inflate(R.layout.dialog_title, null)
        val text = index.findViewById(R.id.tvTitle) as TextView
        text.setText(R.string.str_change_password)
        alertDialog.setCustomTitle(index)
        etNewPassword = view.findViewById(R.id.etNewPassword) as EditText
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword) as EditText
        Utility.notAllowedWhiteSpace(etNewPassword)
        Utility.notAllowedWhiteSpace(etConfirmPassword)
        btnReset = view.findViewById(R.id.btnReset) as Button
        changePasswordDialog = alertDialog.create()
        // Validation runs in order: first the ValidationHelper.isPasswordAtLeastSixChar check,
        // then exact equality of the two fields. The first failure shows a toast and keeps the
        // dialog open.
        btnReset.setOnClickListener {
            if (ValidationHelper.isPasswordAtLeastSixChar(etNewPassword.text.toString())) {
                ToastHelper.displayInfo(R.string.str_please_enter_valid_password)
                return@setOnClickListener
            }
            if (etNewPassword.text.toString() != etConfirmPassword.text.toString()) {
                ToastHelper.displayInfo(R.string.str_new_password_and_confirm_password_must_be_same)
                return@setOnClickListener
            }
            callResetPassword()
        }
        changePasswordDialog.show()
    }

    /**
     * Both passwords are sent as MD5 hashes, the same form onClickLogin uses for the password, and
     * the email comes from the forgot dialog's field. On success only this dialog is closed and
     * the message shown; the user then logs in through the main form.
     */
    private fun callResetPassword() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", editTextEmailAddress.text.toString())
        jsonObject.addProperty("newPassword", MD5.encrypt(etNewPassword.text.toString()))
        jsonObject.addProperty("confirmPassword", MD5.encrypt(etConfirmPassword.text.toString()))
        ApiCallingHelper().callPostApi(this@LoginActivity, "User/resetPassword", jsonObject, object : ApiCallingInterface {
            override fun onSuccess(eventResponse: String, eventMessage: String) {
                changePasswordDialog.dismiss()
                ToastHelper.displayDialog(this@LoginActivity, eventMessage)
            }

            override fun onFailure(eventMessage: String) {
                ToastHelper.displayInfo(eventMessage)
            }
        })
    }

}
