/*
 * Loads the user's companies from the Company/getCompanyList endpoint, shows them in three lists
 * (main, shared and demo), and writes the chosen company into LoginHelper's userData. onCreate
 * builds the toolbar, the search view and the three RecyclerViews, then calls sendRequestCompany.
 * That request's callback refills the three model lists and calls notifyDataSetChanged on each
 * adapter. Search text goes to the filters of all three adapters on every change. A row tap goes
 * through one of three click listeners, which update the session and then either return a result
 * to the caller or start MainActivity. In two cases where no company can be picked, the screen
 * moves to MainActivity by itself after a short delay.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CompanyItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnCompanyClickListener
import com.pelvara.livekeeping.models.CompanyItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_company.*

import org.json.JSONObject

/**
 * The activity is its own query listener for searchingView, so the search box drives the adapter
 * filters through onQueryTextChange and onQueryTextSubmit below.
 */
class CompanyActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    /**
     * sendRequestCompany refills these three lists in place. The main and shared lists are cleared
     * only when the response has at least one main or shared company. The demo list is cleared
     * only in the opposite branch.
     */
    private var mainCompaniesItemModels: ArrayList<CompanyItemModel>  = ArrayList()
    private var sharedCompaniesItemModels: ArrayList<CompanyItemModel>  = ArrayList()
    private var demoCompaniesItemModels: ArrayList<CompanyItemModel>  = ArrayList()

    /**
     * These are lateinit, so they are only usable after onCreate assigns them. The request's
     * success callback and onQueryTextChange touch all three.
     */
    private lateinit var mainCompaniesItemAdapter: CompanyItemAdapter
    private lateinit var sharedCompaniesItemAdapter: CompanyItemAdapter
    private lateinit var demoCompaniesItemAdapter: CompanyItemAdapter
    /**
     * This is true only when the session already held a non-empty companyId when onCreate ran.
     * While it is false, onBackPressed ignores back presses so the user stays here until a company
     * is chosen.
     */
    private var isBackEnabled = false

    /**
     * The three adapters are built before sendRequestCompany runs, because its success callback
     * notifies every adapter and reading an unassigned lateinit property throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company)
        ivRight.setImageResource(R.drawable.ic_action_search)

        // findViewById returns null when the inflated layout has no view with that id, so the
        // title is only set when the view exists.
        val tvTitleCompanySelection = findViewById<AutoResizeTextView>(R.id.tvTitle)
        if (tvTitleCompanySelection != null) {
            tvTitleCompanySelection.text = resources.getString(R.string.str_select_company)
        }

        // The back arrow starts hidden. Its final visibility is decided further down from the
        // session's companyId.
        llLeft.visibility = View.INVISIBLE
        // The toolbar back arrow goes through the overridden onBackPressed, so it follows the same
        // rules as the system back key: close the search first, then leave only when isBackEnabled
        // is true.
        llLeft.setOnClickListener {
            onBackPressed()
        }

        // The right toolbar button, given the search icon above, opens the search view. Typing
        // then filters all three lists through onQueryTextChange.
        llRight.setOnClickListener {
            searchingView.showSearch(true)
        }

        searchingView.background = resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        //Main Companies Items
        mainCompaniesItemAdapter = CompanyItemAdapter(this, mainCompaniesItemModels, onMainItemClickListener, 0)
        // The three list setups differ only in the model list, the click listener and the last
        // adapter argument. That argument is 0 for main and shared and 1 for demo. Each
        // RecyclerView needs its own LinearLayoutManager and its own divider decoration instance,
        // because a layout manager cannot be shared between RecyclerViews.
        recyclerViewMainCompanies.layoutManager = LinearLayoutManager(this)
        val mainCompaniesDividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        // The default divider is replaced with the list_bar drawable.
        mainCompaniesDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerViewMainCompanies.addItemDecoration(mainCompaniesDividerItemDecoration)
        recyclerViewMainCompanies.adapter = mainCompaniesItemAdapter

        //Shared Companies Items
        sharedCompaniesItemAdapter = CompanyItemAdapter(this, sharedCompaniesItemModels, onSharedItemClickListener, 0)
        recyclerViewSharedCompanies.layoutManager = LinearLayoutManager(this)
        val sharedCompaniesDividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        sharedCompaniesDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerViewSharedCompanies.addItemDecoration(sharedCompaniesDividerItemDecoration)
        recyclerViewSharedCompanies.adapter = sharedCompaniesItemAdapter

        //Demo Companies Items
        demoCompaniesItemAdapter = CompanyItemAdapter(this, demoCompaniesItemModels, onDemoItemClickListener, 1)
        recyclerViewDemoCompanies.layoutManager = LinearLayoutManager(this)
        val demoCompaniesDividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        demoCompaniesDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerViewDemoCompanies.addItemDecoration(demoCompaniesDividerItemDecoration)
        recyclerViewDemoCompanies.adapter = demoCompaniesItemAdapter

        // This is the first load. The same method is called again by swipe-to-refresh.
        sendRequestCompany()

        // An empty companyId means no company has been chosen yet in this session. Back navigation
        // is then disabled, because there is no company screen to return to.
        if(LoginHelper.getInstance().userData.companyId.isEmpty()){
            llLeft.visibility = View.INVISIBLE
            isBackEnabled = false
        } else {
            llLeft.visibility = View.VISIBLE
            isBackEnabled = true
        }

        //To countinuously slide from top to down for data refresh.
        swipeToRefresh.setOnRefreshListener {
            // A swipe repeats the full request. The rows are cleared and rebuilt in the success
            // callback, not here.
            sendRequestCompany()
            // The refresh spinner is turned off as soon as the request is started, not when the
            // response arrives. The lists can therefore update after the spinner has gone.
            swipeToRefresh.isRefreshing = false
        }
    }

    /**
     * Posts the user id to the company list endpoint and, in the success callback, parses
     * data.companyDetails into the three model lists. It then refreshes the adapters and section
     * headers. In onFailure it handles only the "Data not found" case.
     */
    private fun sendRequestCompany() {
        val jsonObject = JsonObject()
        // The id sent is mainUserId, not userId, so the list always belongs to the main account.
        // searchTerm is sent empty, and narrowing is done locally by the adapter filters.
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("searchTerm", "")
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Company/getCompanyList"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    // org.json's getJSONObject and getJSONArray throw when a key is missing or has
                    // the wrong type. If "data", "companyDetails", "mainCompanies" or
                    // "sharedCompanies" is absent, control jumps to the catch block. No list or
                    // header is then updated.
                    val jsonDataObject = JSONObject(response).getJSONObject("data")
                    val jsonCompanyDetailsObject = jsonDataObject.getJSONObject("companyDetails")
                    val jsonMainCompanyArray = jsonCompanyDetailsObject.getJSONArray("mainCompanies")
                    val jsonSharedCompanyArray = jsonCompanyDetailsObject.getJSONArray("sharedCompanies")

                    // The branch depends only on the two arrays. For example, mainCompanies []
                    // with sharedCompanies [] takes the demo branch. mainCompanies [] with two
                    // shared companies takes the else branch and fills the shared list with two
                    // rows. In the demo branch the main and shared lists are not touched.
                    if (jsonMainCompanyArray.length() == 0 && jsonSharedCompanyArray.length() == 0) {
                        demoCompaniesItemModels.clear()
                        // demoCompanies is optional, unlike the other two arrays. When it is
                        // missing, the demo list stays empty after the clear above, and all three
                        // headers end up following their list sizes.
                        if (jsonCompanyDetailsObject.has("demoCompanies")) {
                            val jsonDemoCompanyArray = jsonCompanyDetailsObject.getJSONArray("demoCompanies")

                            if (jsonDemoCompanyArray.length() == 0) {
                                // When even the demo array is empty, a fixed demo identity is
                                // written into the session after a 300 ms delay, MainActivity is
                                // started and this screen finishes. The adapter and header updates
                                // after this block still run straight away, before the delayed
                                // task.
                                Handler().postDelayed({
                                    val userData = LoginHelper.getInstance().userData
                                    userData.companyId = "1000"
                                    userData.userId = "1000"
                                    userData.companyName = resources.getString(R.string.str_demo_company)
                                    userData.companyAddress = ""
                                    userData.companyGSTNumber = ""
                                    // The fixed start date is parsed with the same pattern used
                                    // for server dates, so companyStartYear holds the same kind of
                                    // value that DateHelper.getFormattedCalendar produces
                                    // elsewhere.
                                    userData.companyStartYear = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", "2019-04-01 00:00:00")
                                    LoginHelper.getInstance().userData = userData

                                    Utility.callNewActivity(this@CompanyActivity, MainActivity::class.java)
                                    finish()
                                }, 300)
                            } else {
                                val jsonDemoCompanySize = jsonDemoCompanyArray.length()
                                // Each demo entry is mapped the same way as main and shared
                                // entries. There are four date fields plus startFrom, all parsed
                                // with "yyyy-MM-dd hh:mm:ss", and the sync status is kept as a
                                // string.
                                for (i in 0 until jsonDemoCompanySize) {
                                    val jsonDemoCompany = jsonDemoCompanyArray.getJSONObject(i)
                                    val companyId = JsonHelper.getString(jsonDemoCompany, "companyId")
                                    val companyInternalId = JsonHelper.getString(jsonDemoCompany, "company_id")
                                    val companyName = JsonHelper.getString(jsonDemoCompany, "companyName")
                                    val startFrom = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonDemoCompany, "startFrom"))
                                    val endTo = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonDemoCompany, "endTo"))

                                    val syncFromDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonDemoCompany, "syncFromDate"))
                                    val lastSyncDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonDemoCompany, "lastSyncDate"))
                                    val createdDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonDemoCompany, "createdDate"))
                                    val companySyncStatus = JsonHelper.getString(jsonDemoCompany, "companySyncStatus")

                                    // Every blank argument is a placeholder. The detail fields
                                    // address, gstNumber, state, pinCode and country are assigned
                                    // below, and only when the entry has a companyDetails object.
                                    val companyItemModel = CompanyItemModel(companyId, companyInternalId, companyName, startFrom, endTo, "", "", "", "", "", 0, syncFromDate, lastSyncDate, createdDate, companySyncStatus)

                                    // companyDetails is optional per company. Without it, the
                                    // detail fields keep what the constructor gave them. Inside
                                    // it, the state comes from the key "stateName" and the pin
                                    // code from "pincode".
                                    if (jsonDemoCompany.has("companyDetails")) {
                                        val jsonObjComp = jsonDemoCompany.getJSONObject("companyDetails")
                                        companyItemModel.address = JsonHelper.getString(jsonObjComp, "address")
                                        companyItemModel.gstNumber = JsonHelper.getString(jsonObjComp, "gstNumber")
                                        companyItemModel.state = JsonHelper.getString(jsonObjComp, "stateName")
                                        companyItemModel.pinCode = JsonHelper.getString(jsonObjComp, "pincode")
                                        companyItemModel.country = JsonHelper.getString(jsonObjComp, "country")
                                    }

                                    demoCompaniesItemModels.add(companyItemModel)
                                }
                            }
                        }
                    } else {
                        // Both lists are cleared before they are refilled, so a pull-to-refresh
                        // replaces rows instead of appending duplicates.
                        mainCompaniesItemModels.clear()
                        sharedCompaniesItemModels.clear()

                        // Main companies are added only when DateHelper.compareWithTwoDate returns
                        // false for the session's endDate and serverDate. Both values are parsed
                        // with the same pattern first. When it returns true, the main list stays
                        // empty and its header is hidden, but shared companies below are still
                        // loaded.
                        if (!DateHelper.compareWithTwoDate(
                                DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss",LoginHelper.getInstance().userData.endDate),
                                DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss",LoginHelper.getInstance().userData.serverDate)
                            )) {
                            // Despite the variable names, this loop walks jsonMainCompanyArray and
                            // fills mainCompaniesItemModels.
                            val jsonSharedCompanySize = jsonMainCompanyArray.length()
                            for (i in 0 until jsonSharedCompanySize) {
                                val jsonSharedCompany = jsonMainCompanyArray.getJSONObject(i)
                                val companyId = JsonHelper.getString(jsonSharedCompany, "companyId")
                                val companyInternalId = JsonHelper.getString(jsonSharedCompany, "company_id")
                                val companyName = JsonHelper.getString(jsonSharedCompany, "companyName")
                                val startFrom = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "startFrom"))
                                val endTo = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "endTo"))

                                val syncFromDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "syncFromDate"))
                                val lastSyncDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "lastSyncDate"))
                                val createdDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "createdDate"))
                                val companySyncStatus = JsonHelper.getString(jsonSharedCompany, "companySyncStatus")

                                val companyItemModel = CompanyItemModel(companyId, companyInternalId, companyName, startFrom, endTo, "", "", "", "", "", 0, syncFromDate, lastSyncDate, createdDate, companySyncStatus)

                                if (jsonSharedCompany.has("companyDetails")) {
                                    val jsonObjComp = jsonSharedCompany.getJSONObject("companyDetails")
                                    companyItemModel.address = JsonHelper.getString(jsonObjComp, "address")
                                    companyItemModel.gstNumber = JsonHelper.getString(jsonObjComp, "gstNumber")
                                    companyItemModel.state = JsonHelper.getString(jsonObjComp, "stateName")
                                    companyItemModel.pinCode = JsonHelper.getString(jsonObjComp, "pincode")
                                    companyItemModel.country = JsonHelper.getString(jsonObjComp, "country")
                                }

                                mainCompaniesItemModels.add(companyItemModel)
                            }
                        }

                        // Shared companies are loaded with no date check, using the same field
                        // mapping as the main loop.
                        val jsonSharedCompanySize = jsonSharedCompanyArray.length()
                        for (i in 0 until jsonSharedCompanySize) {
                            val jsonSharedCompany = jsonSharedCompanyArray.getJSONObject(i)
                            val companyId = JsonHelper.getString(jsonSharedCompany, "companyId")
                            val companyInternalId = JsonHelper.getString(jsonSharedCompany, "company_id")
                            val companyName = JsonHelper.getString(jsonSharedCompany, "companyName")
                            val startFrom = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "startFrom"))
                            val endTo = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "endTo"))

                            val syncFromDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "syncFromDate"))
                            val lastSyncDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "lastSyncDate"))
                            val createdDate = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", JsonHelper.getString(jsonSharedCompany, "createdDate"))
                            val companySyncStatus = JsonHelper.getString(jsonSharedCompany, "companySyncStatus")

                            val companyItemModel = CompanyItemModel(companyId, companyInternalId, companyName, startFrom, endTo, "", "", "", "", "", 0, syncFromDate, lastSyncDate, createdDate, companySyncStatus)

                            if (jsonSharedCompany.has("companyDetails")) {
                                val jsonObjComp = jsonSharedCompany.getJSONObject("companyDetails")
                                companyItemModel.address = JsonHelper.getString(jsonObjComp, "address")
                                companyItemModel.gstNumber = JsonHelper.getString(jsonObjComp, "gstNumber")
                                companyItemModel.state = JsonHelper.getString(jsonObjComp, "stateName")
                                companyItemModel.pinCode = JsonHelper.getString(jsonObjComp, "pincode")
                                companyItemModel.country = JsonHelper.getString(jsonObjComp, "country")
                            }

                            sharedCompaniesItemModels.add(companyItemModel)
                        }
                    }

                    // All three adapters are notified, even the ones whose list did not change in
                    // this branch, so every RecyclerView redraws from its current list.
                    mainCompaniesItemAdapter.notifyDataSetChanged()
                    sharedCompaniesItemAdapter.notifyDataSetChanged()
                    demoCompaniesItemAdapter.notifyDataSetChanged()
                    // Each section header is shown only when its list has at least one row. In the
                    // example above, with no main companies and two shared companies,
                    // tvMainCompanies becomes GONE and tvSharedCompanies becomes VISIBLE.
                    if (mainCompaniesItemModels.size == 0) {
                        tvMainCompanies.visibility = View.GONE
                    } else {
                        tvMainCompanies.visibility = View.VISIBLE
                    }

                    if (sharedCompaniesItemModels.size == 0) {
                        tvSharedCompanies.visibility = View.GONE
                    } else {
                        tvSharedCompanies.visibility = View.VISIBLE
                    }

                    if (demoCompaniesItemModels.size == 0) {
                        tvDemoCompanies.visibility = View.GONE
                    } else {
                        tvDemoCompanies.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // Any parse or runtime error is only logged. The screen keeps whatever rows it
                    // showed before.
                    LogHelper.e(e.message)
                }
            }

            // Only an error message exactly equal to "Data not found" is handled. Every other
            // failure leaves the screen as it is, and the user can retry with swipe-to-refresh.
            override fun onFailure(errorMessage: String) {
                if (errorMessage == "Data not found") {
                    // After a 300 ms delay, the session is given the demo company name with
                    // companyId "0", and MainActivity is opened. Unlike the empty-demo branch of
                    // onSuccess, userId is not changed here.
                    Handler().postDelayed({
                        val userData = LoginHelper.getInstance().userData
                        userData.companyId = "0"
                        userData.companyName = resources.getString(R.string.str_demo_company)
                        userData.companyAddress = ""
                        userData.companyGSTNumber = ""
                        userData.companyStartYear = DateHelper.getFormattedCalendar("yyyy-MM-dd hh:mm:ss", "2019-04-01 00:00:00")
                        LoginHelper.getInstance().userData = userData

                        Utility.callNewActivity(this@CompanyActivity, MainActivity::class.java)
                        finish()
                    }, 300)
                }
            }
        })
    }


    /**
     * Submitting the query does nothing extra. Filtering already happens on every text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * The same text is passed to all three adapter filters, so each section narrows independently.
     * Returning true marks the change as handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        mainCompaniesItemAdapter.getFilter().filter(newText)
        sharedCompaniesItemAdapter.getFilter().filter(newText)
        demoCompaniesItemAdapter.getFilter().filter(newText)
        return true
    }

    /**
     * Back closes an open search first. Otherwise it leaves only when isBackEnabled is true. With
     * no company in the session, back presses are ignored.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else if(isBackEnabled) {
            super.onBackPressed()
        }
    }

    /**
     * This listener handles rows of the main list. Choosing a main company sets isDisplayMsg and
     * isdisplaystrip to true. The shared and demo listeners set them to false.
     */
    private val onMainItemClickListener = object : OnCompanyClickListener {
        override fun onItemClick(model: CompanyItemModel) {
            val userData = LoginHelper.getInstance().userData
            // Before any route runs, userId is reset to mainUserId, so acting as a different user
            // from an earlier choice is undone. The changed object is passed back through
            // LoginHelper's userData setter.
            userData.userId = userData.mainUserId
            LoginHelper.getInstance().userData = userData

            // Here intent is the activity's launching Intent, because the local val intent
            // declared inside the block is not yet in scope. A caller that passed "mainUserId"
            // only gets the chosen id, name and message flag back as a result.
            if(intent.hasExtra("mainUserId")) {
                val intent = Intent()
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", true)

                // On this route only isdisplaystrip is written to the session. The company fields
                // stay untouched, and the caller receives the choice through the result extras.
                val userData1 = LoginHelper.getInstance().userData
                userData1.isdisplaystrip = true
                LoginHelper.getInstance().userData = userData1

                setResult(RESULT_OK, intent)
                Utility.killActivity(this@CompanyActivity)
                return
            }

            // This is the first selection in the session. The chosen company is copied into
            // userData and MainActivity is started with the same extras. The screen then finishes
            // so back does not return here.
            if (LoginHelper.getInstance().userData.companyId.isEmpty()) {
                val intent = Intent(this@CompanyActivity, MainActivity::class.java)
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", true)

                val userData1 = LoginHelper.getInstance().userData
                userData1.companyId = model.companyId
                userData1.company_id = model.company_id
                userData1.companyName = model.companyName
                userData1.companyAddress = model.address
                userData1.companyGSTNumber = model.gstNumber
                userData1.companyState = model.state
                userData1.companyPincode = model.pinCode
                userData1.companyCountry = model.country
                // The model's startYear and endYear become the session's company year range. The
                // info dialog also shows startYear as the start date.
                userData1.companyStartYear = model.startYear
                userData1.companyEndYear = model.endYear
                userData1.isdisplaystrip = true
                LoginHelper.getInstance().userData = userData1

                // The Intent passed here is the explicit MainActivity intent built above, so the
                // companyId, companyName and isDisplayMsg extras reach MainActivity.
                Utility.callNewActivity(this@CompanyActivity, intent)
                finish()
            } else {
                // A company was already selected, so this screen was opened from elsewhere in the
                // app. The session is switched to the new company and the choice is returned as a
                // result instead of starting a new MainActivity.
                val intent = Intent()
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", true)

                val userData1 = LoginHelper.getInstance().userData
                userData1.companyId = model.companyId
                userData1.company_id = model.company_id
                userData1.companyName = model.companyName
                userData1.companyAddress = model.address
                userData1.companyGSTNumber = model.gstNumber
                userData1.companyState = model.state
                userData1.companyPincode = model.pinCode
                userData1.companyCountry = model.country
                userData1.companyStartYear = model.startYear
                userData1.companyEndYear = model.endYear
                userData1.isdisplaystrip = true
                LoginHelper.getInstance().userData = userData1

                // setResult is called before the activity is handed to Utility.killActivity, so
                // the result and its extras are in place when the activity closes.
                setResult(RESULT_OK, intent)
                Utility.killActivity(this@CompanyActivity)
            }
        }
        // Shows a read-only dialog with the company name, four dates formatted as "dd MMM yyyy
        // hh:mm a" and the sync status.
        override fun onInfoClick(model: CompanyItemModel) {
            val items = arrayOf(
                "Company : " + model.companyName,
                "Start From : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.startYear),
                "Sync From : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.syncFromDate),
                "Last Sync : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.lastSyncDate),
                "Created : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.createdDate),
                "Company Sync Status : " + model.companySyncStatus)

            // The item click handler is empty. AlertDialog list items dismiss the dialog when
            // tapped, so tapping a row only closes it.
            val builder = AlertDialog.Builder(this@CompanyActivity)
            builder
                .setItems(items) { _, _ ->
                        }

            // dialog_title is inflated with no parent and used as the custom title. Its tvTitle
            // view is looked up inside that layout, not in the activity.
            val customTitleLayout = View.inflate(this@CompanyActivity, R.layout.dialog_title, null)
            val tvTitle = customTitleLayout.findViewById<TextView>(R.id.tvTitle)
            tvTitle.setText(R.string.str_company_information)
            builder.setCustomTitle(customTitleLayout)

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * This listener handles rows of the shared list. It follows the same three routes as the main
     * listener. The only difference is that isDisplayMsg and isdisplaystrip are set to false.
     */
    private val onSharedItemClickListener = object : OnCompanyClickListener {
        override fun onItemClick(model: CompanyItemModel) {
            val userData = LoginHelper.getInstance().userData
            userData.userId = userData.mainUserId
            LoginHelper.getInstance().userData = userData

            // This is the same check on the launching Intent as in the main listener. The caller
            // gets the choice with isDisplayMsg false.
            if(intent.hasExtra("mainUserId")) {
                val intent = Intent()
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", false)

                val userData1 = LoginHelper.getInstance().userData
                userData1.isdisplaystrip = false
                LoginHelper.getInstance().userData = userData1

                setResult(RESULT_OK, intent)
                Utility.killActivity(this@CompanyActivity)
                return
            }

            // On first selection, the shared company is copied into the session and MainActivity
            // is started.
            if (LoginHelper.getInstance().userData.companyId.isEmpty()) {
                val intent = Intent(this@CompanyActivity, MainActivity::class.java)
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", false)

                val userData1 = LoginHelper.getInstance().userData
                userData1.companyId = model.companyId
                userData1.company_id = model.company_id
                userData1.companyName = model.companyName
                userData1.companyAddress = model.address
                userData1.companyGSTNumber = model.gstNumber
                userData1.companyState = model.state
                userData1.companyPincode = model.pinCode
                userData1.companyCountry = model.country
                userData1.companyStartYear = model.startYear
                userData1.companyEndYear = model.endYear
                userData1.isdisplaystrip = false
                LoginHelper.getInstance().userData = userData1

                Utility.callNewActivity(this@CompanyActivity, intent)
                finish()
            } else {
                // When a company was already selected, the session is switched and the choice is
                // returned to the caller.
                val intent = Intent()
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", false)

                val userData1 = LoginHelper.getInstance().userData
                userData1.companyId = model.companyId
                userData1.company_id = model.company_id
                userData1.companyName = model.companyName
                userData1.companyAddress = model.address
                userData1.companyGSTNumber = model.gstNumber
                userData1.companyState = model.state
                userData1.companyPincode = model.pinCode
                userData1.companyCountry = model.country
                userData1.companyStartYear = model.startYear
                userData1.companyEndYear = model.endYear
                userData1.isdisplaystrip = false
                LoginHelper.getInstance().userData = userData1

                setResult(RESULT_OK, intent)
                Utility.killActivity(this@CompanyActivity)
            }
        }

        // This builds the same information dialog as the main listener.
        override fun onInfoClick(model: CompanyItemModel) {
            val items = arrayOf(
                "Company : " + model.companyName,
                "Start From : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.startYear),
                "Sync From : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.syncFromDate),
                "Last Sync : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.lastSyncDate),
                "Created : " + DateHelper.getFormattedDate("dd MMM yyyy hh:mm a", model.createdDate),
                "Company Sync Status : " + model.companySyncStatus)

            val builder = AlertDialog.Builder(this@CompanyActivity)
            builder
                    .setItems(items) { _, _ ->
                    }

            val customTitleLayout = View.inflate(this@CompanyActivity, R.layout.dialog_title, null)
            val tvTitle = customTitleLayout.findViewById<TextView>(R.id.tvTitle)
            tvTitle.setText(R.string.str_company_information)
            builder.setCustomTitle(customTitleLayout)

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * This listener handles rows of the demo list. Its routes match the shared listener, except
     * that on the two routes that copy the company into the session, userId is also set to the
     * demo company's companyId.
     */
    private val onDemoItemClickListener = object : OnCompanyClickListener {
        // Info taps on demo rows do nothing.
        override fun onInfoClick(model: CompanyItemModel) {
        }

        override fun onItemClick(model: CompanyItemModel) {
            val userData = LoginHelper.getInstance().userData
            userData.userId = userData.mainUserId
            LoginHelper.getInstance().userData = userData

            // Only isdisplaystrip is cleared here. userId stays at mainUserId as set above,
            // because the demo-specific userId assignment happens only on the next two routes.
            if(intent.hasExtra("mainUserId")) {
                val intent = Intent()
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", false)

                val userData1 = LoginHelper.getInstance().userData
                userData1.isdisplaystrip = false
                LoginHelper.getInstance().userData = userData1

                setResult(RESULT_OK, intent)
                Utility.killActivity(this@CompanyActivity)
                return
            }

            if (LoginHelper.getInstance().userData.companyId.isEmpty()) {
                val intent = Intent(this@CompanyActivity, MainActivity::class.java)
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", false)

                val userData1 = LoginHelper.getInstance().userData
                // The demo company's companyId is also used as userId, which replaces the
                // mainUserId written at the start of this method.
                userData1.userId = model.companyId
                userData1.companyId = model.companyId
                userData1.company_id = model.company_id
                userData1.companyName = model.companyName
                userData1.companyAddress = model.address
                userData1.companyGSTNumber = model.gstNumber
                userData1.companyState = model.state
                userData1.companyPincode = model.pinCode
                userData1.companyCountry = model.country
                userData1.companyStartYear = model.startYear
                userData1.companyEndYear = model.endYear
                userData1.isdisplaystrip = false
                LoginHelper.getInstance().userData = userData1

                Utility.callNewActivity(this@CompanyActivity, intent)
                finish()
            } else {
                val intent = Intent()
                intent.putExtra("companyId", model.companyId)
                intent.putExtra("companyName", model.companyName)
                intent.putExtra("isDisplayMsg", false)

                val userData1 = LoginHelper.getInstance().userData
                // Same as the first-selection route: userId takes the demo companyId before the
                // session is switched and the result is returned.
                userData1.userId = model.companyId
                userData1.companyId = model.companyId
                userData1.company_id = model.company_id
                userData1.companyName = model.companyName
                userData1.companyAddress = model.address
                userData1.companyGSTNumber = model.gstNumber
                userData1.companyState = model.state
                userData1.companyPincode = model.pinCode
                userData1.companyCountry = model.country
                userData1.companyStartYear = model.startYear
                userData1.companyEndYear = model.endYear
                userData1.isdisplaystrip = false
                LoginHelper.getInstance().userData = userData1

                setResult(RESULT_OK, intent)
                Utility.killActivity(this@CompanyActivity)
            }
        }
    }
}
