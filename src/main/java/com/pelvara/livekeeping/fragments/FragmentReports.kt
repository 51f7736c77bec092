/*
 * Shows the reports menu. It inflates the layout, shows the host activity's tab bar, sets the
 * title, hides the left and right header areas, and routes taps on every report row through one
 * shared listener. After wiring the rows, it posts a permission request for the logged-in user and
 * company. When the reply arrives, it shows or hides the trial balance, profit and loss, and
 * balance sheet rows along with their separator views. The isAdmin field carries the admin flag
 * from that reply into the visibility decision.
 */
package com.pelvara.livekeeping.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.BackEntryActivity
import com.pelvara.livekeeping.activities.BalanceSheetActivity
import com.pelvara.livekeeping.activities.CheckInOutUsersActivity
import com.pelvara.livekeeping.activities.DayBookActivity
import com.pelvara.livekeeping.activities.ExpenseActivity
import com.pelvara.livekeeping.activities.InactiveCustomerActivity
import com.pelvara.livekeeping.activities.InactiveItemsActivity
import com.pelvara.livekeeping.activities.LedgerReportsActivity
import com.pelvara.livekeeping.activities.ProfitAndLossActivity
import com.pelvara.livekeeping.activities.TopReportActivity
import com.pelvara.livekeeping.activities.TrialBalanceActivity
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import org.json.JSONObject

class FragmentReports : Fragment() {

    /**
     * Starts false, so a reply without an isAdmin key is handled as a non-admin reply; a reply
     * that has the key overwrites this value.
     */
    private var isAdmin =false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reports, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tab bar lives in the host activity's layout, not in this fragment's, so it is looked
        // up through requireActivity() and made visible each time this view is created.
        val llTabs = requireActivity().findViewById<LinearLayout>(R.id.llTabs)
        llTabs.visibility = View.VISIBLE
        // The title lookup uses a safe call, so a layout without tvTitle leaves the title unset
        // instead of throwing; the lookups below assume their views exist.
        requireView().findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_reports)
        requireView().findViewById<LinearLayout>(R.id.llLeft).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llRight).visibility = View.GONE
        // Every report row gets the same listener, which decides what to do from the tapped view's
        // id.
        requireView().findViewById<LinearLayout>(R.id.llExpense).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llTopReport).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llTrialBalance).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llInactiveCustomer).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llInactiveItem).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llLedgerReport).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llDayBook).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llPendingSalesOrder).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llPendingPurchaseOrder).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llBackEntry).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llProfitLoss).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llBalanceSheet).setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayout>(R.id.llPunchInoutReport).setOnClickListener(onClickListener)


        // Called after the listeners are set, so rows can already be tapped while the permission
        // reply is pending; the reply only changes the visibility of three rows and their
        // separators.
        callGetUserPermission()
    }

    /**
     * Each report row id maps to one activity class, which is passed to Utility.callActivity with
     * the fragment's context. The two pending-order rows show an info toast instead, and a tap on
     * any id not listed here does nothing.
     */
    private val onClickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.llBackEntry -> {
                Utility.callActivity(requireContext(), BackEntryActivity::class.java)
            }
            R.id.llExpense -> {
                Utility.callActivity(requireContext(), ExpenseActivity::class.java)
            }
            R.id.llTopReport -> {
                Utility.callActivity(requireContext(), TopReportActivity::class.java)
            }
            R.id.llProfitLoss -> {
                Utility.callActivity(requireContext(), ProfitAndLossActivity::class.java)
            }
            R.id.llBalanceSheet -> {
                Utility.callActivity(requireContext(), BalanceSheetActivity::class.java)
            }
            R.id.llTrialBalance -> {
                Utility.callActivity(requireContext(), TrialBalanceActivity::class.java)
            }
            R.id.llDayBook -> {
                Utility.callActivity(requireContext(), DayBookActivity::class.java)
            }
            R.id.llInactiveCustomer -> {
                Utility.callActivity(requireContext(), InactiveCustomerActivity::class.java)
            }
            R.id.llLedgerReport -> {
                Utility.callActivity(requireContext(), LedgerReportsActivity::class.java)
            }
            R.id.llInactiveItem -> {
                Utility.callActivity(requireContext(), InactiveItemsActivity::class.java)
            }
            R.id.llPunchInoutReport -> {
                Utility.callActivity(requireContext(), CheckInOutUsersActivity::class.java)
            }
            R.id.llPendingSalesOrder -> {
                ToastHelper.displayInfo("click")
            }
            R.id.llPendingPurchaseOrder -> {
                ToastHelper.displayInfo("click")
            }
        }
    }


    /**
     * Builds a Gson body holding the logged-in user's userId and companyId from LoginHelper and
     * posts it to the getUsersPermission endpoint; only the callback below reads the reply.
     */
    private fun callGetUserPermission() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        ApiCallingHelper().callPostApi(
            context,
            WebLinks.getUrl("UserPermissions/getUsersPermission"),
            jsonObject,
            object : ApiCallingInterface {

                // If the fragment's view no longer exists when the response arrives, the response
                // is ignored.
                override fun onSuccess(response: String, message: String) {
                    if (this@FragmentReports.view == null) return
                    // Parsing uses org.json getters that throw JSONException on a missing key, so
                    // the reply must contain data.reports and, for non-admins, all three boolean
                    // report flags.
                    val obj = JSONObject(response)
                    val data = obj.getJSONObject("data")
                    // reports is read before the admin check, so even an admin reply has to carry
                    // a reports object.
                    val jsonReports = obj.getJSONObject("data").getJSONObject("reports")
                    if (data.has("isAdmin")) {
                        isAdmin = data.getBoolean("isAdmin")
                    }
                    // Non-admin users only see the reports their permissions allow
                    if (!isAdmin) {

                        // Each row and its separator view follow the same flag. Example:
                        // isTrialBalance true, isProfitLoss false and isBalanceSheet true show the
                        // trial balance and balance sheet rows with their separators, and hide
                        // llProfitLoss and viewProfitLoss.
                        requireView().findViewById<LinearLayout>(R.id.llTrialBalance).visibility =
                            if (jsonReports.getBoolean("isTrialBalance")) View.VISIBLE else View.GONE
                        requireView().findViewById<View>(R.id.viewTrialBalance).visibility =
                            if (jsonReports.getBoolean("isTrialBalance")) View.VISIBLE else View.GONE
                        requireView().findViewById<LinearLayout>(R.id.llProfitLoss).visibility =
                            if (jsonReports.getBoolean("isProfitLoss")) View.VISIBLE else View.GONE
                        requireView().findViewById<View>(R.id.viewProfitLoss).visibility =
                            if (jsonReports.getBoolean("isProfitLoss")) View.VISIBLE else View.GONE
                        requireView().findViewById<LinearLayout>(R.id.llBalanceSheet).visibility =
                            if (jsonReports.getBoolean("isBalanceSheet")) View.VISIBLE else View.GONE
                        requireView().findViewById<View>(R.id.viewBalanceSheet).visibility =
                            if (jsonReports.getBoolean("isBalanceSheet")) View.VISIBLE else View.GONE

                    } else {
                        // Admins see all three rows and their separators, set explicitly here
                        // rather than relying on the layout's initial visibility.
                        requireView().findViewById<LinearLayout>(R.id.llTrialBalance).visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.viewTrialBalance).visibility =  View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.llProfitLoss).visibility =  View.VISIBLE
                        requireView().findViewById<View>(R.id.viewProfitLoss).visibility =  View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.llBalanceSheet).visibility =  View.VISIBLE
                        requireView().findViewById<View>(R.id.viewBalanceSheet).visibility =  View.VISIBLE
                    }
                }


                override fun onFailure(errorMessage: String) {
                }

            })
    }
}
