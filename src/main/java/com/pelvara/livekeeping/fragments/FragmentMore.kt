/*
 * Shows the account and settings menu: the header gets the signed-in user's name, email, version
 * and subscription end date, and one shared click listener routes each row tap. Most rows open
 * another activity at once, but the configuration, subscription and logout rows first call a
 * server endpoint and act on its reply. Logout goes through a confirmation dialog whose
 * LogoutItemClickListener calls back into sendRequestLogout. Profile and company screens are
 * started for a result, so onActivityResult can refresh the host MainActivity and the header after
 * they return RESULT_OK. User fields are read from the LoginHelper singleton each time, so they
 * show whatever it holds at that moment.
 */
package com.pelvara.livekeeping.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.ChangePasswordActivity
import com.pelvara.livekeeping.activities.CompanyActivity
import com.pelvara.livekeeping.activities.ConfigurationActivity
import com.pelvara.livekeeping.activities.ContactUsActivity
import com.pelvara.livekeeping.activities.LastSyncActivity
import com.pelvara.livekeeping.activities.LoginActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.PassCodeActivity
import com.pelvara.livekeeping.activities.ProfileActivity
import com.pelvara.livekeeping.activities.PurchaseSubscriptionActivity
import com.pelvara.livekeeping.activities.PurchaseSubscriptionSecondTimeActivity
import com.pelvara.livekeeping.activities.ResellerActivity
import com.pelvara.livekeeping.activities.UserActivity
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject

import java.util.Locale

import org.json.JSONObject

class FragmentMore : Fragment() {
    /**
     * Assigned only in openDialogContactUs, just before the close button's listener can read it,
     * so reading it before that dialog is built throws an uninitialized-property exception.
     */
    private lateinit var contactUsDialog: AlertDialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Name and email are null-checked so a layout without those views is skipped, while the
        // version and expiry views are assumed to exist.
        var tvNameLine1 = requireView().findViewById<TextView>(R.id.tvUserName)
        if (tvNameLine1 != null) tvNameLine1.text = LoginHelper.getInstance().getUserData().firstName + " " + LoginHelper.getInstance().getUserData().lastName
        var tvEmail = requireView().findViewById<TextView>(R.id.tvEmail)
        if (tvEmail != null) tvEmail.text = LoginHelper.getInstance().getUserData().email
        val tvVersion = requireView().findViewById<TextView>(R.id.tvVersion)
        tvVersion.text = resources.getString(R.string.str_version_question, "4.6")
        val tvExpiry = requireView().findViewById<TextView>(R.id.tvExpiry)
        // DateHelper reparses the stored end date from the "yyyy-MM-dd hh:mm:ss" pattern into "dd
        // MMM yyyy" before it is put into the localized expiry string.
        tvExpiry.text = resources.getString(R.string.str_expires_on_question, DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yyyy", LoginHelper.getInstance().getUserData().endDate))
        // The onClickListener property is declared further down but initialized during
        // construction, so it is already set when these rows are wired here.
        requireView().findViewById<LinearLayout>(R.id.llProfile).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llCompany).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llUser).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llLastSync).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llConfiguration).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llMoreSetting).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llPasscode).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llChangePassword).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llPurchaseSubscription).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llPendingInvoice).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llHelp).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llShareApp).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llFaqs).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llContactUs).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llAboutUs).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llLogout).setOnClickListener(onClickListener)
    }

    /**
     * Dispatches on the tapped view's id. Each id in this when belongs to one of the rows wired in
     * onViewCreated.
     */
    private var onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.llProfile -> {
                    // Request code 12346 is matched in onActivityResult, which redraws the header
                    // name and email after a successful profile edit.
                    startActivityForResult(Intent(context, ProfileActivity::class.java), 12346)
                }
                R.id.llCompany -> {
                    // Request code 12345 is matched in onActivityResult, which refreshes
                    // MainActivity and switches it to tab 1.
                    startActivityForResult(Intent(context, CompanyActivity::class.java), 12345)
                }
                R.id.llUser -> {
                    Utility.callActivity(requireContext(), UserActivity::class.java)
                }
                R.id.llLastSync -> {
                    Utility.callActivity(requireContext(), LastSyncActivity::class.java)
                }
                R.id.llConfiguration -> {
                    // Nothing opens here directly; callGetUserPermission decides from the server
                    // reply whether the configuration screen is shown.
                    callGetUserPermission()
                }
                R.id.llMoreSetting -> {
                    ToastHelper.displayInfo("click")
                }
                R.id.llPasscode -> {
                    onClickPassCode()
                }
                R.id.llChangePassword -> {
                    Utility.callActivity(requireContext(), ChangePasswordActivity::class.java)
                }
                R.id.llPendingInvoice -> {
                    ToastHelper.displayInfo("click")
                }
                R.id.llAboutUs -> {
                    // The target address comes from a string resource and opens in whatever app
                    // handles ACTION_VIEW for it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.str_company_setup_link))))
                }
                R.id.llShareApp -> {
                    // Builds a plain-text share intent and wraps it in a chooser, so the user
                    // always picks the target app.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.pelvara.livekeeping\n")
                    startActivity(Intent.createChooser(intent, "choose one"))
                }
                R.id.llFaqs -> {
                    ToastHelper.displayInfo("click")
                }
                R.id.llContactUs -> {
                    // An empty reseller code sends the user to the general contact screen, and any
                    // reseller code sends them to the reseller screen.
                    if (LoginHelper.getInstance().getUserData().resellerCode.isEmpty())
                        Utility.callActivity(requireContext(), ContactUsActivity::class.java)
                    else
                        Utility.callActivity(requireContext(), ResellerActivity::class.java)
                }
                R.id.llHelp -> {
                    ToastHelper.displayInfo("click")
                }
                R.id.llLogout -> {
                    // The confirmation goes through LogoutItemClickListener, which holds this
                    // fragment and calls sendRequestLogout when the dialog invokes it.
                    ToastHelper.displayDialogOkCancel(context, resources.getString(R.string.str_are_you_sure_you_want_to_logout), LogoutItemClickListener(this@FragmentMore))

                }

                R.id.llPurchaseSubscription -> {
                    // This gives three outcomes. A user with a reseller code gets the reseller
                    // screen. A user with no reseller code and the country India, compared
                    // case-insensitively in the default locale, gets the server subscription
                    // check. Any other user gets the contact screen.
                    if (LoginHelper.getInstance().getUserData().resellerCode.isEmpty())
                        if (LoginHelper.getInstance().getUserData().country.toLowerCase(Locale.getDefault()) == "India".toLowerCase(Locale.getDefault()))
                            checkPurchaseSubscription()
                        else
                            Utility.callActivity(requireContext(), ContactUsActivity::class.java)
                    else
                        Utility.callActivity(requireContext(), ResellerActivity::class.java)

                }
            }
        }
    }

    /**
     * Public because LogoutItemClickListener calls it. It sends the main user id, master-key flag,
     * Firebase token and Android id so the server can end this device's session.
     */
    fun sendRequestLogout() {
        val js = JsonObject()
        js.addProperty("userId", LoginHelper.getInstance().getUserData().mainUserId)
        js.addProperty("isMasterKey", LoginHelper.getInstance().getUserData().isMasterKey)
        js.addProperty("deviceToken", FirebaseInstanceId.getInstance().token)
        js.addProperty("deviceId", ApplicationLoader.getInstance().android_id)
        // Local data is cleared only in onSuccess. onFailure is empty, so on a failed call the
        // user stays signed in with no message.
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("User/logout"), js, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    // First the stored user is cleared, then the API-version session flag is
                    // reset, then the login screen opens through callNewActivity. The try block
                    // catches the exception requireContext throws if the fragment has detached
                    // before the reply arrives.
                    LoginHelper.getInstance().clearUserData()
                    SessionManager.setSessionBooleanForApiVersion(false)
                    Utility.callNewActivity(requireContext(), LoginActivity::class.java)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }

            }

            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * The request carries the current userId, not mainUserId, plus the companyId. The reply's
     * mainUserId is then compared against that userId.
     */
    private fun callGetUserPermission() {
        val js = JsonObject()
        js.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        js.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("UserPermissions/getUsersPermission"), js, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                LogHelper.e("Log5----")
                val jo = JSONObject(response)
                val data: JSONObject
                data = jo.getJSONObject("data")
                // Only the main user may open the configuration screen
                if (LoginHelper.getInstance().getUserData().userId == JsonHelper.getString(data, "mainUserId")) {
                    Utility.callActivity(requireContext(), ConfigurationActivity::class.java)
                }
            }

            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * With no passcode set, PassCodeActivity opens in NEW mode. Otherwise a list dialog asks
     * whether to remove or change the existing code.
     */
    private fun onClickPassCode() {
        if (LoginHelper.getInstance().getUserData().passcode.isEmpty()) {
            val intent = Intent(context, PassCodeActivity::class.java)
            intent.putExtra("CHECK_TYPE", "NEW")
            Utility.callActivity(requireContext(), intent)
        } else {
            val items = arrayOf<CharSequence>(resources.getString(R.string.str_remove), resources.getString(R.string.str_change), resources.getString(R.string.str_cancel))
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(R.string.str_what_do_you_want_to_do_with_passcode)
            // The item index follows the order of items: 0 is remove and 1 is change. Index 2
            // (cancel) has no branch, and the list dialog closes itself after any pick.
            builder.setItems(items) { dialog, item ->
                when (item) {
                    0 -> {
                        val intent = Intent(context, PassCodeActivity::class.java)
                        intent.putExtra("CHECK_TYPE", "REMOVE")
                        // The current passcode is passed along with the REMOVE mode so
                        // PassCodeActivity receives both.
                        intent.putExtra("PASS_CODE", LoginHelper.getInstance().getUserData().passcode)
                        Utility.callActivity(requireContext(), intent)
                    }
                    1 -> {
                        val intent1 = Intent(context, PassCodeActivity::class.java)
                        intent1.putExtra("CHECK_TYPE", "CHANGE")
                        intent1.putExtra("PASS_CODE", LoginHelper.getInstance().getUserData().passcode)
                        Utility.callActivity(requireContext(), intent1)
                    }
                }
            }
            builder.create().show()
        }
    }

    /**
     * The lookup uses mainUserId, so the subscription is checked for the main account even when a
     * sub-user taps the row.
     */
    private fun checkPurchaseSubscription() {
        val js = JsonObject()
        js.addProperty("userId", LoginHelper.getInstance().getUserData().mainUserId)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("OrderDetails/getOrderSubscriptionByUserId"), js, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jo = JSONObject(response)
                val data = jo.getJSONObject("data")
                // A non-empty orderId means an order already exists. Its price, user count, years
                // and dates are passed as strings to the repeat-purchase screen. An empty orderId
                // sends the user to the first-time purchase screen.
                if (data.getString("orderId").isNotEmpty()) {
                    val intent = Intent(context, PurchaseSubscriptionSecondTimeActivity::class.java)
                    intent.putExtra("perUserPrice", data.getString("perUserPrice"))
                    intent.putExtra("noOfUsers", data.getString("noOfUsers"))
                    intent.putExtra("noOfYears", data.getString("noOfYears"))
                    intent.putExtra("startDate", data.getString("startDate"))
                    intent.putExtra("endDate", data.getString("endDate"))
                    Utility.callActivity(requireContext(), intent)
                } else {
                    Utility.callActivity(requireContext(), PurchaseSubscriptionActivity::class.java)
                }
            }
            // A failed lookup falls back to the first-time purchase screen, just like the case
            // with no order.
            override fun onFailure(errorMessage: String) {
                Utility.callActivity(requireContext(), PurchaseSubscriptionActivity::class.java)
            }
        })
    }

    /**
     * Builds a dialog from dialog_contact_us with a custom title view and keeps it in
     * contactUsDialog so the close button can dismiss it.
     */
    private fun openDialogContactUs() {
        val mBuilder = AlertDialog.Builder(requireContext())
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_contact_us, null)
        mBuilder.setView(view)
        val viewTitle = inflater.inflate(R.layout.dialog_title, null)
        val tvTitle = viewTitle.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_contact_us)
        mBuilder.setCustomTitle(viewTitle)
        val btnClose = view.findViewById<Button>(R.id.btnClose)
        // The dialog is created before the listener is attached, and the listener reads the field
        // only when tapped, so the field is always set by then.
        contactUsDialog = mBuilder.create()
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                contactUsDialog.dismiss()
            }
        })
        contactUsDialog.show()
    }

    /**
     * Only RESULT_OK is handled. A cancelled profile or company screen leaves the menu and
     * MainActivity unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Casting the context to MainActivity requires this fragment to be hosted by
                // MainActivity; any other host throws ClassCastException here.
                12345 -> {
                    (this.requireContext() as MainActivity).refreshData()
                    (this.requireContext() as MainActivity).setTabSelected(1)
                }
                // Repeats the header fill from onViewCreated, so a profile edit shows without
                // recreating the view.
                12346 -> {
                    (this.requireContext() as MainActivity).refreshData()
                    var tvNameLine1 = requireView().findViewById<TextView>(R.id.tvUserName)
                    if (tvNameLine1 != null) tvNameLine1.text = LoginHelper.getInstance().getUserData().firstName + " " + LoginHelper.getInstance().getUserData().lastName
                    var tvEmail = requireView().findViewById<TextView>(R.id.tvEmail)
                    if (tvEmail != null) tvEmail.text = LoginHelper.getInstance().getUserData().email
                }
            }
        }
    }
}
