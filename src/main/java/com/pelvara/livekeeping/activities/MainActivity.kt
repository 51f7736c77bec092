/*
 * Hosts the main screen: five bottom-bar tabs, each backed by a fragment in its own container,
 * plus an in-app rating prompt. The tab click listeners call setTabSelected, which hides all five
 * containers, recolours the bar and shows the chosen one, refreshing the first three tabs' data.
 * onBackPressed first offers the back press to the visible tab's fragment, then returns to the
 * dashboard, and only exits from there. RateApplication, run at the end of onCreate, uses the user
 * object held by LoginHelper to schedule the prompt 30 days ahead and to show it once that date
 * has passed.
 */
package com.pelvara.livekeeping.activities

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.fragments.management.FragmentTabDashboard
import com.pelvara.livekeeping.fragments.management.FragmentTabItemMaster
import com.pelvara.livekeeping.fragments.management.FragmentTabMore
import com.pelvara.livekeeping.fragments.management.FragmentTabPartyMaster
import com.pelvara.livekeeping.fragments.management.FragmentTabReports
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.JsonObject
import org.json.JSONObject
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Fragment holders for the five tabs, looked up from the layout in onCreate; every later use
     * relies on those lookups having run.
     */
    private lateinit var fragmentTabDashboard: FragmentTabDashboard
    private lateinit var fragmentTabPartyMaster: FragmentTabPartyMaster
    private lateinit var fragmentTabItemMaster: FragmentTabItemMaster
    private lateinit var fragmentTabReports: FragmentTabReports
    private lateinit var fragmentTabMore: FragmentTabMore
    /**
     * Rating dialog, created fresh on each call to showDilougeForVoucherType and dismissed by its
     * own button handlers.
     */
    lateinit var dialog:Dialog

    /**
     * Shared across the process: a static handle to the latest MainActivity and a one-shot flag
     * read in onResume.
     */
    companion object {
        /**
         * Reassigned on every onCreate, so it always points at the most recently created instance.
         */
        lateinit var mainActivity: MainActivity
        /**
         * When true at onResume, the Item Master tab is opened and the flag is cleared.
         */
        var isItem = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate so the static handle exists even while fragments are being
        // restored.
        mainActivity = this

        // Window flags are set before super.onCreate and setContentView, so the first layout pass
        // already lets content draw behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        //make fully Android Transparent Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val w = getWindow()
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        // From Lollipop on, the translucent flag is removed again and the status bar colour itself
        // is made transparent, while the fullscreen layout flags above stay in effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().setStatusBarColor(Color.TRANSPARENT)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Tags crash reports with fields from the logged-in user; LoginHelper must already hold a
        // user here, since userData is dereferenced directly.
        Crashlytics.setUserIdentifier("log "+LoginHelper.getInstance().userData.toString()+" "+LoginHelper.getInstance().userData.mainUserId+" "+LoginHelper.getInstance().userData.email+" https://portal.example/api/")
        CrashlyticsCore.getInstance().log("userid "+LoginHelper.getInstance().userData.toString())

        // The layout extends under the status bar, so the app bar is pushed down by exactly the
        // status bar height to keep its content visible.
        findViewById<AppBarLayout>(R.id.appBar).setPadding(0, Utility.getStatusBarHeight(), 0, 0)

        // Each tab fragment is declared in activity_main; the cast throws if an id is missing or
        // holds a different fragment type.
        fragmentTabDashboard = supportFragmentManager.findFragmentById(R.id.fragmentTabDashboard) as FragmentTabDashboard
        fragmentTabPartyMaster = supportFragmentManager.findFragmentById(R.id.fragmentTabPartyMaster) as FragmentTabPartyMaster
        fragmentTabItemMaster = supportFragmentManager.findFragmentById(R.id.fragmentTabItemMaster) as FragmentTabItemMaster
        fragmentTabReports = supportFragmentManager.findFragmentById(R.id.fragmentTabReports) as FragmentTabReports
        fragmentTabMore = supportFragmentManager.findFragmentById(R.id.fragmentTabMore) as FragmentTabMore

        // Tab numbers 1 to 5 match the when branches in setTabSelected, in bottom-bar order.
        findViewById<LinearLayout>(R.id.llDashboard).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                setTabSelected(1)
            }

        });

        findViewById<LinearLayout>(R.id.llPartyMaster).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                setTabSelected(2)
            }

        });

        findViewById<LinearLayout>(R.id.llItemMaster).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                setTabSelected(3)
            }

        });

        findViewById<LinearLayout>(R.id.llReport).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                setTabSelected(4)
            }

        });

        findViewById<LinearLayout>(R.id.llMore).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                setTabSelected(5)
            }

        });

        // Runs on every onCreate, so the rating check happens each time the activity is created.
        RateApplication()
    }

    /**
     * An empty rateValue means no prompt date is stored yet, so one is scheduled 30 days out.
     * Otherwise the dialog opens once today is past the stored ratecalendar. Once isdisplayrate is
     * true, nothing happens.
     */
    fun RateApplication()
    {
        if(!LoginHelper.getInstance().userData.isdisplayrate)
        {
            if (LoginHelper.getInstance().userData.rateValue.equals(""))
            {
                val calender = Calendar.getInstance()
                calender[Calendar.YEAR] = calender[Calendar.YEAR]
                calender[Calendar.MONTH] = calender[Calendar.MONTH]
                // Calendar is lenient by default, so an overflowing day rolls into the next month:
                // 15 January plus 30 gives day 45, which normalises to 14 February.
                calender.set(Calendar.DAY_OF_MONTH, calender[Calendar.DAY_OF_MONTH]+30)
                val user = LoginHelper.getInstance().userData
                // Two copies are kept: rateValue as a yyyy-MM-dd string, which only marks that a
                // date exists, and ratecalendar, which holds the time actually compared later.
                user.rateValue = DateHelper.getFormattedDate("yyyy-MM-dd",calender)
                user.ratecalendar = calender
                // The modified user is assigned back through the userData property so LoginHelper
                // receives the update.
                LoginHelper.getInstance().userData = user
            }
            else {
                val currentdate = Calendar.getInstance()
                currentdate[Calendar.YEAR] = currentdate[Calendar.YEAR]
                currentdate[Calendar.MONTH] = currentdate[Calendar.MONTH]
                currentdate.set(Calendar.DAY_OF_MONTH, currentdate[Calendar.DAY_OF_MONTH])
                // Uses a strict after() against the current time, so the dialog opens on any
                // onCreate once the scheduled moment has passed. It keeps reappearing until cancel
                // moves the date or isdisplayrate becomes true.
                if (currentdate.getTime().after(LoginHelper.getInstance().userData.ratecalendar.getTime()))
                {
                    showDilougeForVoucherType()
                }
            }
        }
    }

    /**
     * Builds the rating dialog from custom_rating_dailoge. Cancel postpones the prompt by 30 days.
     * Submit either opens the store page or sends the rating lead, depending on the star value.
     */
    fun showDilougeForVoucherType() {
        dialog = Dialog(this)
        dialog.setContentView(R.layout.custom_rating_dailoge)
        // Touching outside does not dismiss it, so the user has to leave through cancel or submit.
        dialog.setCanceledOnTouchOutside(false)
        dialog.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val vcRatingBar = dialog.findViewById<RatingBar>(R.id.ratingbar)
       var btncancel= dialog.findViewById<Button>(R.id.btncancel)
        var btnsubmit= dialog.findViewById<Button>(R.id.btnsubmit)


        // Writes the reported value back into the same bar, so the rating read at submit is the
        // last one chosen.
        vcRatingBar.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar?, v: Float, b: Boolean) {

                vcRatingBar.rating=v

            }

        }

        // Postpones the prompt in the same way as the first-run branch of RateApplication: a new
        // date 30 days from now, written back to LoginHelper.
        btncancel.setOnClickListener {
            val calender = Calendar.getInstance()
            calender[Calendar.YEAR] = calender[Calendar.YEAR]
            calender[Calendar.MONTH] = calender[Calendar.MONTH]
            calender.set(Calendar.DAY_OF_MONTH, calender[Calendar.DAY_OF_MONTH]+30)
            val user = LoginHelper.getInstance().userData
            user.rateValue = DateHelper.getFormattedDate("yyyy-MM-dd",calender)
            user.ratecalendar = calender
            LoginHelper.getInstance().userData = user
            dialog.dismiss()
        }


        btnsubmit.setOnClickListener {
            // A rating below one star means nothing was chosen, so a validation message is shown
            // and the dialog stays open.
            if (vcRatingBar.rating<1)
            {
                var strMessage =resources.getString(R.string.str_rate_validation_message)
                ToastHelper.displayInfo(strMessage)
            }
            else{
                // Four stars or more marks the prompt as done before opening the store. The flag
                // is set even if the store intent then fails.
                if (vcRatingBar.rating>=4.0)
                {
                    val user = LoginHelper.getInstance().userData
                    user.isdisplayrate = true
                    LoginHelper.getInstance().userData = user
                    try {
                        // Opens the store listing for this package through a market URI. Without
                        // an app to handle it, ActivityNotFoundException is logged and the dialog
                        // still closes.
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + this@MainActivity.packageName)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        LogHelper.e(e.toString())
                    }
                    dialog.dismiss()
                }
                else  if (vcRatingBar.rating<=3.0)
                {
                    callAPIForRating()
                    dialog.dismiss()
                }
            }

        }
        dialog.show()
    }

    /**
     * Posts the user's name, email and mobile number to the addLead endpoint. isdisplayrate is set
     * only in onSuccess, so after a failure ratecalendar is still in the past and the prompt
     * returns on the next onCreate.
     */
    fun callAPIForRating(){

        val jsonParams = JsonObject()
        jsonParams.addProperty("name", LoginHelper.getInstance().userData.firstName)
        jsonParams.addProperty("email", LoginHelper.getInstance().userData.email)
        jsonParams.addProperty("mobileNumber",LoginHelper.getInstance().userData.mobileNo)
        jsonParams.addProperty("address","")
        jsonParams.addProperty("currentEmail",LoginHelper.getInstance().userData.email)


        ApiCallingHelper().callPostApiRating(this@MainActivity,
            "partnerApp/addLead/",
            jsonParams,object : ApiCallingInterface{
                override fun onSuccess(response: String, message: String) {
                    val obj = JSONObject(response)
                    val user = LoginHelper.getInstance().userData
                    user.isdisplayrate = true
                    LoginHelper.getInstance().userData = user
                }

                override fun onFailure(errorMessage: String) {
                    LogHelper.e(errorMessage)
                }

            },false)

    }

    private fun checkGPS() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGPSDevice(this)) {
            Toast.makeText(this, "Gps already enabled", Toast.LENGTH_SHORT).show()
            return
        }

        if (!hasGPSDevice(this)) {
            Toast.makeText(this, "Gps not Supported", Toast.LENGTH_SHORT).show()
            return
        }

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.buildAlertMessageNoGps()
        }
    }

    fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes",
                DialogInterface.OnClickListener { di, i -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) })
            .setNegativeButton("No",
                DialogInterface.OnClickListener { di, i -> di.cancel() })
        val alert = builder.create()
        alert.show()
    }


    /**
     * Reports whether the device lists a GPS provider at all, independent of whether that provider
     * is currently switched on.
     */
    fun hasGPSDevice(context: Context): Boolean {
        val mgr = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Returns false if the provider list comes back null.
        val providers = mgr.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }


    fun refreshData() {


    }

    /**
     * Hides all five containers first, so at most one stays visible. A value outside 1 to 5
     * matches no branch, leaving every container hidden and the icons and colours unchanged.
     */
    fun setTabSelected(tab_selected: Int) {
        findViewById<LinearLayout>(R.id.llOneContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTwoContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llThreeContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llFourContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llFiveContainer).visibility = View.GONE

        when (tab_selected) {
            1 -> {
                findViewById<ImageView>(R.id.ivDashboard).setImageResource(R.drawable.ic_dashboard_active)
                findViewById<ImageView>(R.id.ivPartyMaster).setImageResource(R.drawable.ic_master_inactive)
                findViewById<ImageView>(R.id.ivItemMaster).setImageResource(R.drawable.ic_item_master_inactive)
                findViewById<ImageView>(R.id.ivReports).setImageResource(R.drawable.ic_report_inactive)
                findViewById<ImageView>(R.id.ivMore).setImageResource(R.drawable.ic_more_inactive)

                findViewById<TextView>(R.id.tvDashboard).setTextColor(resources.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.tvPartyMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvItemMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvReports).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvMore).setTextColor(resources.getColor(R.color.colorWhite))

                findViewById<LinearLayout>(R.id.llOneContainer).visibility = View.VISIBLE
                // Selecting the dashboard re-requests its data each time, including the automatic
                // selection made by onBackPressed.
                fragmentTabDashboard.fragmentDashboard.sendRequestDashboard()
            }
            2 -> {
                findViewById<ImageView>(R.id.ivDashboard).setImageResource(R.drawable.ic_dashboard_inactive)
                findViewById<ImageView>(R.id.ivPartyMaster).setImageResource(R.drawable.ic_master_active)
                findViewById<ImageView>(R.id.ivItemMaster).setImageResource(R.drawable.ic_item_master_inactive)
                findViewById<ImageView>(R.id.ivReports).setImageResource(R.drawable.ic_report_inactive)
                findViewById<ImageView>(R.id.ivMore).setImageResource(R.drawable.ic_more_inactive)

                findViewById<TextView>(R.id.tvDashboard).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvPartyMaster).setTextColor(resources.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.tvItemMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvReports).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvMore).setTextColor(resources.getColor(R.color.colorWhite))

                findViewById<LinearLayout>(R.id.llTwoContainer).visibility = View.VISIBLE
                // The party and item tabs also reload on every selection. The item tab passes true
                // to refreshCurrent.
                fragmentTabPartyMaster.fragmentMastarParty.refreshData()
            }
            3 -> {
                findViewById<ImageView>(R.id.ivDashboard).setImageResource(R.drawable.ic_dashboard_inactive)
                findViewById<ImageView>(R.id.ivPartyMaster).setImageResource(R.drawable.ic_master_inactive)
                findViewById<ImageView>(R.id.ivItemMaster).setImageResource(R.drawable.ic_item_master_active)
                findViewById<ImageView>(R.id.ivReports).setImageResource(R.drawable.ic_report_inactive)
                findViewById<ImageView>(R.id.ivMore).setImageResource(R.drawable.ic_more_inactive)

                findViewById<TextView>(R.id.tvDashboard).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvPartyMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvItemMaster).setTextColor(resources.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.tvReports).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvMore).setTextColor(resources.getColor(R.color.colorWhite))

                findViewById<LinearLayout>(R.id.llThreeContainer).visibility = View.VISIBLE
                fragmentTabItemMaster.fragmentMastarItem.refreshCurrent(true)
            }
            4 -> {
                findViewById<ImageView>(R.id.ivDashboard).setImageResource(R.drawable.ic_dashboard_inactive)
                findViewById<ImageView>(R.id.ivPartyMaster).setImageResource(R.drawable.ic_master_inactive)
                findViewById<ImageView>(R.id.ivItemMaster).setImageResource(R.drawable.ic_item_master_inactive)
                findViewById<ImageView>(R.id.ivReports).setImageResource(R.drawable.ic_report_active)
                findViewById<ImageView>(R.id.ivMore).setImageResource(R.drawable.ic_more_inactive)

                findViewById<TextView>(R.id.tvDashboard).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvPartyMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvItemMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvReports).setTextColor(resources.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.tvMore).setTextColor(resources.getColor(R.color.colorWhite))

                // Reports and More only become visible; nothing is reloaded when they are
                // selected.
                findViewById<LinearLayout>(R.id.llFourContainer).visibility = View.VISIBLE
            }
            5 -> {
                findViewById<ImageView>(R.id.ivDashboard).setImageResource(R.drawable.ic_dashboard_inactive)
                findViewById<ImageView>(R.id.ivPartyMaster).setImageResource(R.drawable.ic_master_inactive)
                findViewById<ImageView>(R.id.ivItemMaster).setImageResource(R.drawable.ic_item_master_inactive)
                findViewById<ImageView>(R.id.ivReports).setImageResource(R.drawable.ic_report_inactive)
                findViewById<ImageView>(R.id.ivMore).setImageResource(R.drawable.ic_more_active)

                findViewById<TextView>(R.id.tvDashboard).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvPartyMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvItemMaster).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvReports).setTextColor(resources.getColor(R.color.colorWhite))
                findViewById<TextView>(R.id.tvMore).setTextColor(resources.getColor(R.color.colorPrimary))

                findViewById<LinearLayout>(R.id.llFiveContainer).visibility = View.VISIBLE

            }
        }
    }

    private fun addFragment(newFragment: Fragment, res: Int) {
        val args = Bundle()
        newFragment.arguments = args

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(res, newFragment, "fragment")
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Each visible container's fragment gets the first chance to handle back; a true return means
     * it handled the press and nothing else runs. If none handles it, the user goes back to the
     * dashboard, and only a back press from the dashboard reaches the default handling. For
     * example, back on Reports with nothing to pop switches to the dashboard, and a second back
     * leaves the activity.
     */
    override fun onBackPressed() {
        try {

            if (findViewById<LinearLayout>(R.id.llOneContainer).visibility == View.VISIBLE) {
                if (fragmentTabDashboard != null) {
                    if (fragmentTabDashboard.onBackPressed()) {
                        return
                    }
                }
            }

            if (findViewById<LinearLayout>(R.id.llTwoContainer).visibility == View.VISIBLE) {
                if (fragmentTabPartyMaster != null) {
                    if (fragmentTabPartyMaster.onBackPressed()) {
                        return
                    }
                }
            }

            if (findViewById<LinearLayout>(R.id.llThreeContainer).visibility == View.VISIBLE) {
                if (fragmentTabItemMaster != null) {
                    if (fragmentTabItemMaster.onBackPressed()) {
                        return
                    }
                }
            }

            if (findViewById<LinearLayout>(R.id.llFourContainer).visibility == View.VISIBLE) {
                if (fragmentTabReports != null) {
                    if (fragmentTabReports.onBackPressed()) {
                        return
                    }
                }
            }

            if (findViewById<LinearLayout>(R.id.llFiveContainer).visibility == View.VISIBLE) {
                if (fragmentTabMore != null) {
                    if (fragmentTabMore.onBackPressed()) {
                        return
                    }
                }
            }

            if (findViewById<LinearLayout>(R.id.llOneContainer).visibility != View.VISIBLE) {
                // Goes through the dashboard tab's click listener, so the icons, text colours and
                // data refresh all follow the same path as a user tap.
                findViewById<LinearLayout>(R.id.llDashboard).performClick()
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            super.onBackPressed()
        }

    }



    override fun onResume() {
        super.onResume()

        // Uses the Item Master tab's click listener so the full tab-switch path runs, then clears
        // the flag so the switch happens only once.
        if (isItem) {
            findViewById<LinearLayout>(R.id.llItemMaster).performClick()
            isItem = false
        }
    }
}
