/*
 * Runs the home dashboard screen: it checks the stored session, fetches the user's profile, and
 * loads summary totals for the selected company and financial year. The profile request decides
 * the route. It can log out, send the user to login or an update prompt, open the company picker,
 * check shared companies for subscription, contact or reseller screens, or load the dashboard. A
 * successful dashboard response fills the amount tiles, applies read permissions to the tiles, and
 * then may load a version message strip. State is shared with the rest of the app through
 * LoginHelper.instance.userData and the financial-year range held by ApplicationLoader. The calls
 * run in order: profile, then optionally shared companies, then dashboard, then versioning.
 */
package com.pelvara.livekeeping.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.BankActivity
import com.pelvara.livekeeping.activities.CashActivity
import com.pelvara.livekeeping.activities.CompanyActivity
import com.pelvara.livekeeping.activities.CompanySetupActivity
import com.pelvara.livekeeping.activities.ContactUsActivity
import com.pelvara.livekeeping.activities.LoginActivity
import com.pelvara.livekeeping.activities.MainActivity
import com.pelvara.livekeeping.activities.PassCodeActivity
import com.pelvara.livekeeping.activities.PayableActivity
import com.pelvara.livekeeping.activities.PaymentActivity
import com.pelvara.livekeeping.activities.PurchaseActivity
import com.pelvara.livekeeping.activities.PurchaseSubscriptionActivity
import com.pelvara.livekeeping.activities.ReceiptActivity
import com.pelvara.livekeeping.activities.ReceivableActivity
import com.pelvara.livekeeping.activities.ResellerActivity
import com.pelvara.livekeeping.activities.SalesActivity
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.User
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class FragmentDashboard : Fragment() {
    /**
     * Set from permissions.isAdmin in the dashboard response and true when that key is absent.
     * While true, the per-tile flags below stay true and every tile is enabled.
     */
    var isAdmin = false
    /**
     * Each tile flag is read by its tile's click listener. All start false and are only changed by
     * a successful dashboard response, which first resets them to true and then narrows them from
     * permissions.isRead for non-admin users.
     */
    var isSales = false
    var isPurchase = false
    var isCash = false
    var isBank = false
    var isReceipt = false
    var isPayment = false
    var isOSReceivable = false
    var isOSPayable = false
    /**
     * Copied from userData.isdisplaystrip in onViewCreated and again in onActivityResult. After
     * each dashboard success it decides whether callVersioningApi runs.
     */
    var isDisplay = false
    var isgoogleassistant = false
    /**
     * Only the YEAR field is ever shifted here (by the arrows). FinancialYearHelper derives the
     * displayed label and the start and end range from this calendar.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Both dates are formatted "yyyy-MM-dd". They stay empty until onCreateView copies them from
     * ApplicationLoader, updateFinancialYear recomputes them, and sendRequestDashboard sends them
     * as the requested range.
     */
    private var startDate = ""
    private var endDate = ""

    /**
     * Restores the financial year before the view exists. A fresh Calendar is given the time held
     * by ApplicationLoader, so a recreated fragment shows the same year as the rest of the app.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        currentCalendar = Calendar.getInstance()
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before the early return below, so the logout path and later dashboard loads see the
        // same strip setting.
        isDisplay = LoginHelper.instance.userData.isdisplaystrip
        LogHelper.e("status----", "--" + isDisplay)
        // With no logOutUsers value stored, a logout request is sent and setup stops here. No
        // listeners, disabled states or zero placeholders below are applied, and the screen stays
        // as inflated until the logout response opens the login screen.
        if (LoginHelper.instance.userData.logOutUsers.length==0){
            sendRequestLogout()
            return
        }
        // When the selection flag is empty, the stored company is cleared and the flag is set to a
        // non-empty marker. The reset therefore happens only while the flag is empty. The edited
        // object is assigned back through the userData property so LoginHelper's setter receives
        // it.
        if (LoginHelper.instance.userData.companySelectionFlag.length == 0){
            val userData:User = LoginHelper.instance.userData
            userData.companyId = ""
            userData.companyName = ""
            userData.companySelectionFlag = "asdf"
            LoginHelper.instance.userData = userData
        }
        // A non-empty passcode opens the passcode check in "CHECK" mode with the stored code.
        // Setup below does not wait for it, so the profile and dashboard requests run behind that
        // screen.
        if (LoginHelper.instance.userData.passcode != "") {
            val intent = Intent(context, PassCodeActivity::class.java)
            intent.putExtra("CHECK_TYPE", "CHECK")
            intent.putExtra("PASS_CODE", LoginHelper.instance.userData.passcode)
            Utility.callActivity(context!!, intent)
        }

        // init runs before the profile request, so the name, the financial-year label and the
        // own-company link show stored values at once. The profile success handler calls init
        // again with fresh data.
        init()
        sendRequestFetchProfile()
        (activity!!.findViewById<View>(R.id.llTabs) as LinearLayout).visibility =
            View.VISIBLE
        // The shared header is reused: the left slot is hidden and the right slot becomes a logout
        // button.
        requireView().findViewById<LinearLayout>(R.id.llLeft).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.ivRight)
            .setImageResource(R.drawable.ic_logout_white)
        requireView().findViewById<LinearLayout>(R.id.llRight)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The logout request is sent only from the dialog's confirm callback. The
                    // position argument is not used.
                    ToastHelper.displayDialogOkCancel(
                        context,
                        resources.getString(R.string.str_are_you_sure_you_want_to_logout),
                        object : OnItemClickListener {
                            override fun onItemClick(position: Int) {
                                sendRequestLogout()
                            }
                        }
                    )
                }
            })
        // Every tile starts disabled and is enabled only when a dashboard response applies
        // permissions. Because a disabled view does not deliver clicks, the listeners below cannot
        // fire before that.
        requireView().findViewById<View>(R.id.llSales).isEnabled = false
        requireView().findViewById<View>(R.id.llPurchase).isEnabled = false
        requireView().findViewById<View>(R.id.llCash).isEnabled = false
        requireView().findViewById<View>(R.id.llBank).isEnabled = false
        requireView().findViewById<View>(R.id.llReceipt).isEnabled = false
        requireView().findViewById<View>(R.id.llPayment).isEnabled = false
        requireView().findViewById<View>(R.id.llOSReceivable).isEnabled = false
        requireView().findViewById<View>(R.id.llOSPayable).isEnabled = false
        // Opens the company picker with request code 12345, the only code onActivityResult reacts
        // to, and only with RESULT_OK.
        requireView().findViewById<TextView>(R.id.tvTitle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivityForResult(
                    Intent(context, CompanyActivity::class.java),
                    12345
                )
            }
        })
        // The arrows move the financial year back or forward by one and reload the dashboard for
        // the new range.
        requireView().findViewById<ImageView>(R.id.ivArrowLeft)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    decreaseYear()
                }
            })
        requireView().findViewById<ImageView>(R.id.ivArrowRight)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    increaseYear()
                }
            })
        // This link is shown only when no real company is selected; see the rule in init and in
        // onActivityResult.
        requireView().findViewById<TextView>(R.id.tvOwnCompany).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utility.callActivity(
                    context!!,
                    CompanySetupActivity::class.java
                )
            }
        })
        // Each tile checks its permission flag as a second gate on top of the view's enabled
        // state.
        requireView().findViewById<LinearLayout>(R.id.llSales).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isSales) {
                    Utility.callActivity(
                        context!!,
                        SalesActivity::class.java
                    )
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.llPurchase).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isPurchase) {
                    Utility.callActivity(
                        context!!,
                        PurchaseActivity::class.java
                    )
                }
            }
        })
        // The receivable and payable screens receive the amount text shown right now. That text is
        // the last dashboard value, the zero placeholder, or zero for a locked tile.
        requireView().findViewById<LinearLayout>(R.id.llOSReceivable)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (isOSReceivable) {
                        Utility.callActivity(
                            context!!,
                            ReceivableActivity::class.java,
                            "outstandingReceivable",
                            requireView().findViewById<TextView>(R.id.tvOSReceivableAmount).text.toString()
                        )
                    }
                }
            })
        requireView().findViewById<LinearLayout>(R.id.llOSPayable)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (isOSPayable) {
                        Utility.callActivity(
                            context!!,
                            PayableActivity::class.java,
                            "outstandingPayable",
                            requireView().findViewById<TextView>(R.id.tvOSPayableAmount).text.toString()
                        )
                    }
                }
            })
        requireView().findViewById<LinearLayout>(R.id.llReceipt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isReceipt) {
                    Utility.callActivity(
                        context!!,
                        ReceiptActivity::class.java
                    )
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.llPayment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isPayment) {
                    Utility.callActivity(
                        context!!,
                        PaymentActivity::class.java
                    )
                }
            }
        })
        // Cash and Bank check no flag, so only the enabled state set by sendRequestDashboard
        // decides whether a click gets here.
        requireView().findViewById<LinearLayout>(R.id.llCash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utility.callActivity(
                    context!!,
                    CashActivity::class.java
                )
            }
        }) 
        requireView().findViewById<LinearLayout>(R.id.llBank).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utility.callActivity(
                    context!!,
                    BankActivity::class.java
                )
            }
        })
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // Both requests are only started here and the spinner is cleared at once. The
                // tiles update later, when the responses arrive.
                override fun onRefresh() {
                    sendRequestFetchProfile()
                    sendRequestDashboard()

                    (requireView().findViewById<View>(R.id.swipeToRefresh) as SwipeRefreshLayout).isRefreshing =
                        false
                }
            })
        // Every amount starts at zero through Utility.addRupeeSign. A value keeps its placeholder
        // until a dashboard response contains its key, because keys missing from the response are
        // not written.
        val tvSalesAmount = requireView().findViewById<TextView>(R.id.tvSalesAmount)
        tvSalesAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvPurchaseAmount =
            requireView().findViewById<TextView>(R.id.tvPurchaseAmount)
        tvPurchaseAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvCashAmount =
            requireView().findViewById<TextView>(R.id.tvCashAmount)
        tvCashAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvBankAmount =
            requireView().findViewById<TextView>(R.id.tvBankAmount)
        tvBankAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvReceiptAmount =
            requireView().findViewById<TextView>(R.id.tvReceiptAmount)
        tvReceiptAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvPaymentAmount =
            requireView().findViewById<TextView>(R.id.tvPaymentAmount)
        tvPaymentAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvOSReceivableAmount =
            requireView().findViewById<TextView>(R.id.tvOSReceivableAmount)
        tvOSReceivableAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvOSPayableAmount =
            requireView().findViewById<TextView>(R.id.tvOSPayableAmount)
        tvOSPayableAmount?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        val tvReceivable =
            requireView().findViewById<TextView>(R.id.tvReceiptAmount)
        tvReceivable?.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Refreshes the header from stored data. It recomputes the financial year (which also
     * republishes it to ApplicationLoader), shows the user's full name and toggles the own-company
     * link. Any exception, such as requireView failing when no view exists, is logged and
     * swallowed.
     */
    private fun init() {
        try {
            updateFinancialYear()
            val tvUserName = requireView().findViewById<TextView>(R.id.tvUserName)
            tvUserName?.text =
                LoginHelper.instance.userData.firstName + " " + LoginHelper.instance.userData.lastName
            // A companyId other than "0", "" and "1000" counts as a selected company and hides the
            // own-company link. For example, "42" hides it, while "1000" shows it.
            if (LoginHelper.instance.userData.companyId != "0" && LoginHelper.instance.userData.companyId != "" && LoginHelper.instance.userData.companyId !="1000") {
                val tvOwnCompany = requireView().findViewById<TextView>(R.id.tvOwnCompany)
                tvOwnCompany?.visibility = View.GONE
            } else {
                val companyName = requireView().findViewById<TextView>(R.id.tvOwnCompany)
                companyName?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            LogHelper.e(e.message)
        }
    }

    /**
     * Posts mainUserId to the User endpoint. The success handler refreshes userData and chooses
     * where the user goes next. On failure the error is only logged, so no dashboard request
     * follows from this call.
     */
    private fun sendRequestFetchProfile() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.mainUserId)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("User"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        // The device check runs only when isMasterKey is "0". No tokens, or more
                        // than one, requests logout. Exactly one token is compared with this
                        // device's android_id and a mismatch requests logout. The handler does not
                        // return after requesting logout, so the rest still runs.
                        if (LoginHelper.instance.userData.isMasterKey=="0") {
                            val deviceTokens = jsonObject.getJSONArray("deviceToken")
                            val joapp: String = ApplicationLoader.getInstance().android_id
                            if (deviceTokens.length() != 0) {
                                if (deviceTokens.length() > 1) {
                                    sendRequestLogout()
                                } else {
                                    val jo = deviceTokens.getJSONObject(0)
                                    if (JsonHelper.getString(jo, "deviceId") != joapp) {
                                        sendRequestLogout()
                                    }
                                }
                            } else {
                                sendRequestLogout()
                            }
                        }

                        // Server values are copied onto the stored user. isVerified and isPaid use
                        // getBoolean, which throws when the key is missing, and the catch then
                        // skips everything after it, including navigation.
                        val userData: User  = LoginHelper.instance.userData
                        userData.isVerified = jsonObject.getBoolean("isVerified")
                        userData.isPaid = jsonObject.getBoolean("isPaid")
                        userData.startDate = JsonHelper.getString(jsonObject, "startDate")
                        userData.endDate = JsonHelper.getString(jsonObject, "endDate")
                        userData.serverDate = JsonHelper.getString(jsonObject, "serverDate")
                        userData.apiVersion = JsonHelper.getString(jsonObject, "androidApiVersion")
                        userData.resellerCode = JsonHelper.getString(jsonObject, "resellerCode")
                        userData.isGoogleAssistant = JsonHelper.getBoolean(jsonObject, "isGoogleAssistant")
                        userData.googlePassCode = JsonHelper.getString(jsonObject, "googlePassCode")
                        userData.country = JsonHelper.getString(jsonObject, "country")
                        userData.state = JsonHelper.getString(jsonObject, "state")
                        userData.city = JsonHelper.getString(jsonObject, "city")
                        // currencyName changes only when userCurrencyDetails and its
                        // currencySymbol key both exist. An empty symbol stores a fixed HTML
                        // entity instead. A missing key keeps the previous currencyName.
                        if(jsonObject.has("userCurrencyDetails")) {
                            val  userCurrencyDetails = jsonObject.getJSONObject("userCurrencyDetails")
                            if(userCurrencyDetails.has("currencySymbol")) {
                                if (userCurrencyDetails.getString("currencySymbol").length > 0) {
                                    userData.currencyName = JsonHelper.getString(userCurrencyDetails, "currencySymbol")
                                }
                                else{
                                    userData.currencyName = "&#8377;"
                                }
                            }
                        }
                        // Stored before init so the header is rebuilt from the fresh profile.
                        LoginHelper.instance.userData = userData
                        init()
                        // A server androidVersion above 4.6 opens the update dialog and stops, so
                        // the status and subscription checks below never run. For example, 4.7
                        // opens the dialog and 4.6 continues. A missing or non-numeric value
                        // throws and is caught, which also ends the handler.
                        if (jsonObject.getDouble("androidVersion") > "4.6".toDouble()) {
                            openUpdateDialog()
                            return
                        }
                        // A false status clears the stored user and starts the login screen.
                        // Otherwise the end date and server date, parsed with the same pattern, go
                        // to DateHelper.compareWithTwoDate. When it returns false the company path
                        // below runs, and when it returns true checkSharedCompanies decides
                        // instead.
                        if (!jsonObject.getBoolean("status")) {
                            LoginHelper.instance.clearUserData()
                            Utility.callNewActivity(
                                context!!,
                                LoginActivity::class.java
                            )
                        } else if (!DateHelper.compareWithTwoDate(
                                DateHelper.getFormattedCalendar(
                                    "yyyy-MM-dd hh:mm:ss",
                                    JsonHelper.getString(jsonObject, "endDate")
                                ),
                                DateHelper.getFormattedCalendar(
                                    "yyyy-MM-dd hh:mm:ss",
                                    JsonHelper.getString(jsonObject, "serverDate")
                                )
                            )
                        ) {
                            // With no company stored, the picker opens for request 12345 and the
                            // dashboard loads later from onActivityResult. With a company stored,
                            // the title is underlined and the dashboard loads now.
                            if (LoginHelper.instance.userData.companyId.length == 0) {
                                startActivityForResult(
                                    Intent(
                                        context,
                                        CompanyActivity::class.java
                                    ), 12345
                                )
                            } else {
                                val tvTitle =
                                    requireView().findViewById<TextView>(R.id.tvTitle)
                                tvTitle?.text = Html.fromHtml(
                                    "<u>" + LoginHelper.instance.userData.companyName + "</u>"
                                )
                                sendRequestDashboard()
                            }
                        } else {
                            checkSharedCompanies()
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    LogHelper.e(errorMessage)
                }
            })
    }

    /**
     * Posts mainUserId with an empty searchTerm to fetch the company list. The count of shared
     * companies picks the next screen. This is reached only from the profile handler's
     * compareWithTwoDate-true branch.
     */
    private fun checkSharedCompanies() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.mainUserId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Company/getCompanyList"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val jsonCompanies: JSONObject =
                            jsonObject.getJSONObject("companyDetails")
                        val sharedCompanies = jsonCompanies.getJSONArray("sharedCompanies")
                        val size = sharedCompanies.length()
                        // With no shared companies, the next screen depends on the user. An empty
                        // reseller code plus a country equal to "India" ignoring case opens the
                        // subscription screen for result 12345, and any other country opens
                        // Contact Us. A non-empty reseller code opens the reseller screen. For
                        // example, resellerCode "" with country "INDIA" reaches the subscription
                        // screen.
                        if (size == 0) {
                            if (LoginHelper.instance.userData.resellerCode.length == 0) {
                                if ("India".toLowerCase(Locale.getDefault()) == LoginHelper.instance.userData.country.toLowerCase(Locale.getDefault())) {
                                    val intent =  Intent(
                                        context,
                                        PurchaseSubscriptionActivity::class.java
                                    )
                                    intent.putExtra("Payment","Payment")
                                    startActivityForResult(intent, 12345)

                                } else {
                                    Utility.callActivity(
                                        context!!,
                                        ContactUsActivity::class.java
                                    )
                                }
                            } else {
                                val intent = Intent(
                                    context,
                                    ResellerActivity::class.java
                                )
                                intent.putExtra("resellerCode", "resellerCode")
                                startActivity(intent)
                            }
                        } else if (LoginHelper.instance.userData.companyId.length == 0) {
                            startActivityForResult(
                                Intent(
                                    context,
                                    CompanyActivity::class.java
                                ), 12345
                            )
                        } else {
                            val tvTitle =
                                requireView().findViewById<TextView>(R.id.tvTitle)
                            tvTitle?.text = Html.fromHtml(
                                "<u>" + LoginHelper.instance.userData.companyName + "</u>"
                            )
                            sendRequestDashboard()
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failed company-list request takes the same route as an empty shared list. A
                // network or server error therefore also leads to the subscription, Contact Us or
                // reseller screen.
                override fun onFailure(errorMessage: String) {
                    try {
                        if (LoginHelper.instance.userData.resellerCode.length == 0) {
                            if ("India".toLowerCase(Locale.getDefault()) == LoginHelper.instance.userData.country.toLowerCase(Locale.getDefault())) {
                                val intent =  Intent(
                                    context,
                                    PurchaseSubscriptionActivity::class.java
                                )
                                intent.putExtra("Payment","Payment")
                                startActivityForResult(intent, 12345)
                            } else {
                                Utility.callActivity(
                                    context!!,
                                    ContactUsActivity::class.java
                                )
                            }
                        } else {
                            val intent = Intent(
                                context,
                                ResellerActivity::class.java
                            )
                            intent.putExtra("resellerCode", "resellerCode")
                            startActivity(intent)
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }
            })
    }

    /**
     * The dialog cannot be cancelled, so back or an outside tap cannot dismiss it. Both buttons
     * finish the host activity, so the app cannot carry on past this prompt.
     */
    private fun openUpdateDialog() {
        val alertDialogBuilder =
            AlertDialog.Builder(context!!)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder
            .setMessage(resources.getString(R.string.str_new_update_available_text))
            .setPositiveButton(
                R.string.str_update,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.dismiss()
                        // Tries the store app through the market scheme first. When no activity
                        // handles that, it opens the store's web page for the same package name.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context!!.packageName)
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + context!!.packageName)
                                )
                            )
                        }
                        (context as AppCompatActivity?)!!.finish()
                    }
                })
            .setNegativeButton(
                R.string.str_exit,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.dismiss()
                        (context as AppCompatActivity?)!!.finish()
                    }
                })
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Adds one year; for example, year N becomes N+1. updateFinancialYear must run before the
     * dashboard request, which reads startDate and endDate, and before MainActivity.refreshData,
     * so both use the new range. The host must be a MainActivity, or the cast throws
     * ClassCastException.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        updateFinancialYear()
        sendRequestDashboard()
        (context!! as MainActivity).refreshData()
    }

    /**
     * Mirror of increaseYear: subtracts one year, recomputes and publishes the range, reloads, and
     * refreshes the host in the same order.
     */
    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        updateFinancialYear()
        sendRequestDashboard()
        (context!! as MainActivity).refreshData()
    }

    /**
     * Derives the start, end and label from the same calendar. It then publishes the range and the
     * calendar to ApplicationLoader, which a later onCreateView reads back. requireView throws
     * when no view exists, and callers such as init catch that.
     */
    private fun updateFinancialYear() {
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar, "yyyy-MM-dd"
        )
        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar, "yyyy-MM-dd"
        )
        val tvDate = requireView().findViewById<TextView>(R.id.tvDate)
        tvDate?.text =
            FinancialYearHelper.displayFinancialYear(currentCalendar)
        ApplicationLoader.getInstance().startDate = startDate
        ApplicationLoader.getInstance().endDate = endDate
        ApplicationLoader.getInstance().currentCalendar = currentCalendar
    }

    /**
     * Public and needs a live view, since requireView throws otherwise. It rewrites the title and
     * name from stored data, then posts userId (not mainUserId), companyId and the current range
     * to the Dashboard endpoint.
     */
    fun sendRequestDashboard() {
        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        tvTitle?.text = Html.fromHtml(
            "<u>" + LoginHelper.instance.userData.companyName + "</u>"
        )
        val tvUserName = requireView().findViewById<TextView>(R.id.tvUserName)
        tvUserName?.text =
            LoginHelper.instance.userData.firstName + " " + LoginHelper.instance.userData.lastName
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Dashboard"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val sales =
                            if (jsonObject.has("Sales".toLowerCase())) JsonHelper.getString(
                                jsonObject,
                                "Sales".toLowerCase()
                            ).toDouble() else 0.0
                        val purchase =
                            if (jsonObject.has("Purchase".toLowerCase())) JsonHelper.getString(
                                jsonObject, "Purchase".toLowerCase()
                            ).toDouble() else 0.0
                        // Each total passes the sales or purchase figure and the credit or debit
                        // note through Utility.getAbsoluteValue and subtracts the second from the
                        // first.
                        val creditNote = JsonHelper.getDouble(jsonObject, "creditNote")
                        val debitNote = JsonHelper.getDouble(jsonObject, "debitNote")
                        val salesTotal =
                            Utility.getAbsoluteValue(sales) - Utility.getAbsoluteValue(
                                creditNote
                            )
                        val purchasesTotal =
                            Utility.getAbsoluteValue(purchase) - Utility.getAbsoluteValue(
                                debitNote
                            )
                        // The formatter is chosen by the sign of the raw sales figure, not of the
                        // total. Positive sales uses the credit formatter and zero or negative
                        // uses the debit formatter. For example, sales 0.0 with a credit note
                        // still goes through the debit formatter.
                        if (sales > 0.0) {
                            val tvSalesAmount =
                                requireView().findViewById<TextView>(R.id.tvSalesAmount)
                            tvSalesAmount?.text =
                                Utility.getAbsoluteAmountInFormatCredit(salesTotal)
                        } else {
                            val tvSalesAmount =
                                requireView().findViewById<TextView>(R.id.tvSalesAmount)
                            tvSalesAmount?.text =
                                Utility.getAbsoluteAmountInFormatDebit(salesTotal)
                        }
                        if (purchase > 0.0) {
                            val tvPurchaseAmount =
                                requireView().findViewById<TextView>(R.id.tvPurchaseAmount)
                            tvPurchaseAmount?.text =
                                Utility.getAbsoluteAmountInFormatCredit(purchasesTotal)
                        } else {
                            val tvPurchaseAmount =
                                requireView().findViewById<TextView>(R.id.tvPurchaseAmount)
                            tvPurchaseAmount?.text =
                                Utility.getAbsoluteAmountInFormatDebit(purchasesTotal)
                        }
                        // Cash, bank and both outstanding figures use the combined debit/credit
                        // formatter. Receipt always uses the debit formatter and payment always
                        // the credit formatter. A missing key leaves the tile's previous text.
                        if (jsonObject.has("Cash".toLowerCase())) {
                            val tvCashAmount =
                                requireView().findViewById<TextView>(R.id.tvCashAmount)
                            tvCashAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                                JsonHelper.getString(
                                    jsonObject, "Cash".toLowerCase()
                                ).toDouble()
                            )
                        }
                        if (jsonObject.has("bank")) {
                            val tvBankAmount =
                                requireView().findViewById<TextView>(R.id.tvBankAmount)
                            tvBankAmount?.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                                JsonHelper.getString(
                                    jsonObject, "bank"
                                ).toDouble()
                            )
                        }
                        if (jsonObject.has("Receipt".toLowerCase())) {
                            val tvReceiptAmount =
                                requireView().findViewById<TextView>(R.id.tvReceiptAmount)
                            tvReceiptAmount?.text = Utility.getAbsoluteAmountInFormatDebit(
                                JsonHelper.getString(
                                    jsonObject, "Receipt".toLowerCase()
                                ).toDouble()
                            )
                        }
                        if (jsonObject.has("Payment".toLowerCase())) {
                            val tvPaymentAmount =
                                requireView().findViewById<TextView>(R.id.tvPaymentAmount)
                            tvPaymentAmount?.text = Utility.getAbsoluteAmountInFormatCredit(
                                JsonHelper.getString(
                                    jsonObject,
                                    "Payment".toLowerCase()
                                ).toDouble()
                            )
                        }
                        if (jsonObject.has("outstandingPayable")) {
                            val tvOSPayableAmount =
                                requireView().findViewById<TextView>(R.id.tvOSPayableAmount)
                            tvOSPayableAmount?.text =
                                Utility.getAbsoluteAmountInFormatDebitCredit(
                                    JsonHelper.getString(
                                        jsonObject,
                                        "outstandingPayable"
                                    ).toDouble()
                                )
                        }
                        if (jsonObject.has("outstandingReceivable")) {
                            val tvOSReceivableAmount =
                                requireView().findViewById<TextView>(R.id.tvOSReceivableAmount)
                            tvOSReceivableAmount?.text =
                                Utility.getAbsoluteAmountInFormatDebitCredit(
                                    JsonHelper.getString(
                                        jsonObject,
                                        "outstandingReceivable"
                                    ).toDouble()
                                )
                        }
                        // permissions.isRead must exist. Otherwise getJSONObject throws after the
                        // amounts are written, and flags and enabled states stay as before, so on
                        // a first load every tile stays disabled.
                        val jsonObjectAll: JSONObject =
                            jsonObject.getJSONObject("permissions")
                                .getJSONObject("isRead")
                        // All flags reset to true before narrowing, so a permission missing from
                        // isRead allows its tile. For example, {isAdmin:false,
                        // isRead:{isSales:false}} locks only Sales. If isAdmin is absent, the
                        // admin branch runs.
                        isSales = true
                        isPurchase = true
                        isCash = true
                        isBank = true
                        isReceipt = true
                        isPayment = true
                        isOSReceivable = true
                        isOSPayable = true
                        isAdmin = true
                        val jsonObjectOnlyAdminPermission: JSONObject =
                            jsonObject.getJSONObject("permissions")
                        if (jsonObjectOnlyAdminPermission.has("isAdmin")) {
                            isAdmin = jsonObjectOnlyAdminPermission.getBoolean("isAdmin")
                        }
                        // For non-admin users the enabled state mirrors each flag. A denied tile
                        // shows its lock overlay and its amount is overwritten with zero, hiding
                        // the figure written above.
                        if (!isAdmin) {
                            if (jsonObjectAll.has("isSales")) {
                                isSales = jsonObjectAll.getBoolean("isSales")
                            }
                            if (jsonObjectAll.has("isPurchase")) {
                                isPurchase = jsonObjectAll.getBoolean("isPurchase")
                            }
                            if (jsonObjectAll.has("isCash")) {
                                isCash = jsonObjectAll.getBoolean("isCash")
                            }
                            if (jsonObjectAll.has("isBank")) {
                                isBank = jsonObjectAll.getBoolean("isBank")
                            }
                            if (jsonObjectAll.has("isReceipt")) {
                                isReceipt = jsonObjectAll.getBoolean("isReceipt")
                            }
                            if (jsonObjectAll.has("isPayment")) {
                                isPayment = jsonObjectAll.getBoolean("isPayment")
                            }
                            if (jsonObjectAll.has("isOutstandingReceivable")) {
                                isOSReceivable =
                                    jsonObjectAll.getBoolean("isOutstandingReceivable")
                            }
                            if (jsonObjectAll.has("isOutstandingPayable")) {
                                isOSPayable =
                                    jsonObjectAll.getBoolean("isOutstandingPayable")
                            }
                            requireView().findViewById<View>(R.id.llSales).isEnabled = isSales
                            requireView().findViewById<View>(R.id.llPurchase).isEnabled =
                                isPurchase
                            requireView().findViewById<View>(R.id.llCash).isEnabled = isCash
                            requireView().findViewById<View>(R.id.llBank).isEnabled = isBank
                            requireView().findViewById<View>(R.id.llReceipt).isEnabled =
                                isReceipt
                            requireView().findViewById<View>(R.id.llPayment).isEnabled = isPayment
                            requireView().findViewById<View>(R.id.llOSReceivable).isEnabled =
                                isOSReceivable
                            requireView().findViewById<View>(R.id.llOSPayable).isEnabled =
                                isOSPayable
                            // Every tile repeats this pattern: hide the lock overlay when allowed,
                            // show it and zero the amount when denied.
                            if (isSales) {
                                requireView().findViewById<View>(R.id.llSalesLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llSalesLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvSalesAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isPurchase) {
                                requireView().findViewById<View>(R.id.llPurchaseLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llPurchaseLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvPurchaseAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isCash) {
                                requireView().findViewById<View>(R.id.llCashLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llCashLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvCashAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isBank) {
                                requireView().findViewById<View>(R.id.llBankLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llBankLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvBankAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isReceipt) {
                                requireView().findViewById<View>(R.id.llReceiptLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llReceiptLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvReceiptAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isPayment) {
                                requireView().findViewById<View>(R.id.llPaymentLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llPaymentLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvPaymentAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isOSReceivable) {
                                requireView().findViewById<View>(R.id.llOSReceivableLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llOSReceivableLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvOSReceivableAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                            if (isOSPayable) {
                                requireView().findViewById<View>(R.id.llOSPayableLock).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<View>(R.id.llOSPayableLock).visibility =
                                    View.VISIBLE
                                val tvSalesAmount =
                                    requireView().findViewById<TextView>(R.id.tvOSPayableAmount)
                                tvSalesAmount.text =
                                    Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                            }
                        } else {
                            // For admins every tile is enabled, with no per-tile check.
                            requireView().findViewById<View>(R.id.llSales).isEnabled = true
                            requireView().findViewById<View>(R.id.llPurchase).isEnabled = true
                            requireView().findViewById<View>(R.id.llCash).isEnabled = true
                            requireView().findViewById<View>(R.id.llBank).isEnabled = true
                            requireView().findViewById<View>(R.id.llReceipt).isEnabled = true
                            requireView().findViewById<View>(R.id.llPayment).isEnabled = true
                            requireView().findViewById<View>(R.id.llOSReceivable).isEnabled = true
                            requireView().findViewById<View>(R.id.llOSPayable).isEnabled = true

                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                    // This sits outside the try, so the strip is hidden after every successful
                    // response, even one whose parsing failed. It reappears only through
                    // callVersioningApi when isDisplay is true. view? avoids an exception if the
                    // view is already gone.
                    view?.findViewById<LinearLayout>(R.id.llversioning)?.visibility =View.GONE
                    if(isDisplay==true) {
                        callVersioningApi()
                    }

                }

                // On failure, three company errors, matched ignoring case, clear the stored
                // company and restart the company picker through callNewActivity. "Demo company
                // not found" shows a dialog whose button clears the user and goes to login. Any
                // other error is only logged.
                override fun onFailure(errorMessage: String) {
                    LogHelper.e(errorMessage)
                    if (errorMessage.toLowerCase() == "No company found.".toLowerCase() || errorMessage.toLowerCase() == "Invalid company id".toLowerCase() || errorMessage.toLowerCase() == "Company details not found.".toLowerCase()) {
                        val userData: User = LoginHelper.instance.userData
                        userData.companyId = ""
                        userData.companyName = ""
                        LoginHelper.instance.userData = userData
                        Utility.callNewActivity(
                            context!!,
                            CompanyActivity::class.java
                        )
                    } else if (errorMessage.toLowerCase() == "Demo company not found".toLowerCase()) {
                        ToastHelper.displayDialog(
                            context, "Error",
                            "Demo company not found. Try again after some time.",
                            object : OnItemClickListener {
                                override fun onItemClick(position: Int) {
                                    LoginHelper.instance.clearUserData()
                                    Utility.callNewActivity(
                                        context!!,
                                        LoginActivity::class.java
                                    )
                                }
                            })
                    }
                }
            })
    }

    /**
     * Sends mainUserId, isMasterKey, the Firebase token and this device's android_id to the logout
     * endpoint. Local data is cleared only after the server answers with success.
     */
    fun sendRequestLogout() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.mainUserId)
        jsonObject.addProperty("isMasterKey", LoginHelper.instance.userData.isMasterKey)
        jsonObject.addProperty("deviceToken", FirebaseInstanceId.getInstance().token)
        jsonObject.addProperty("deviceId", ApplicationLoader.getInstance().android_id)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("User/logout"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // The stored user is cleared and the api-version session flag reset before
                        // the login screen starts, so that screen sees no logged-in user.
                        LoginHelper.instance.clearUserData()
                        SessionManager.setSessionBooleanForApiVersion(false)

                        Utility.callNewActivity(
                            context!!,
                            LoginActivity::class.java
                        )
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                }
            })
    }

    /**
     * Reacts only to request 12345 with RESULT_OK. The company picker and the subscription screen
     * both use that code, so returning from either one runs this path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12345) {
                isDisplay = LoginHelper.instance.userData.isdisplaystrip
                LogHelper.e("status----", "--" + isDisplay)
                // An empty companyId is checked first, so toInt never sees "". Any value equal to
                // 0 or "1000" counts as no real company: the own-company link shows and nothing
                // reloads. Any other companyId must be numeric here, because toInt throws
                // NumberFormatException otherwise.
                if (LoginHelper.instance.userData.companyId == "" || LoginHelper.instance.userData.companyId.toInt() == 0 || LoginHelper.instance.userData.companyId == "1000") {
                    val tvOwnCompany = requireView().findViewById<TextView>(R.id.tvOwnCompany)
                    tvOwnCompany?.visibility = View.VISIBLE
                    return
                }
                // With a real company selected, the link is hidden and the title updated. The
                // range is then recomputed before the dashboard request and the host refresh, in
                // the same order as the year arrows.
                val tvOwnCompany =
                    requireView().findViewById<TextView>(R.id.tvOwnCompany)
                tvOwnCompany?.visibility = View.GONE
                val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
                tvTitle?.text = Html.fromHtml(
                    "<u>" + LoginHelper.instance.userData.companyName + "</u>"
                )
                updateFinancialYear()
                sendRequestDashboard()
                (context!! as MainActivity).refreshData()
            }
        }
    }

    /**
     * Posts mainUserId to fetch a version message. An empty or missing message hides the strip and
     * a non-empty one is shown. Exceptions while parsing are dropped, leaving the strip hidden
     * since the dashboard handler hid it just before this call.
     */
    fun callVersioningApi() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.mainUserId)

        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("AppVersion/getVersionMessages"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        if(JsonHelper.getString(jsonObject, "message").length==0){
                            requireView().findViewById<LinearLayout>(R.id.llversioning)?.visibility =View.GONE
                        }
                        else{
                            requireView().findViewById<LinearLayout>(R.id.llversioning)?.visibility =View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvVersioningText)?.text = JsonHelper.getString(jsonObject, "message")
                            LogHelper.e("messge---", "--" + JsonHelper.getString(jsonObject, "message"))
                        }
                    } catch (e: Exception) {
                           }
                }

                // On failure the strip is hidden again. The try guards requireView in case the
                // response arrives after the view is gone.
                override fun onFailure(errorMessage: String) {
                    try {
                        requireView().findViewById<LinearLayout>(R.id.llversioning)?.visibility =View.GONE
                    } catch (e: Exception) {
                    }
                }
            })
    }
}
