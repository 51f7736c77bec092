/*
 * Shows a paged list of the logged-in user's sub-users, fetched from the
 * UserPermissions/getMyUsers endpoint, with search, pull-to-refresh, delete, and an add button
 * limited by a user quota. onResume and refresh go through callAPI, which clears the list and the
 * paging state and then calls sendRequestUser. Scrolling appends further pages through the same
 * request with startLimit advanced, and searching goes through callAPIForSearch. All of these
 * share userItemModels and the paging flags that the scroll listener reads. Each successful
 * response also updates capacity and currentUserCounts, which decide whether the add button opens
 * AddUserActivity or a purchase prompt.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.UserItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnUserItemClickListener
import com.pelvara.livekeeping.models.UserItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.android.synthetic.main.activity_user.*
import org.json.JSONObject

/**
 * Acts as its own row-click and search listener, so row taps, delete taps and query changes come
 * back to the methods below.
 */
class UserActivity : AppCompatActivity(), OnUserItemClickListener, SearchingViewTwo.OnQueryTextListener {

    private lateinit var userItemAdapter: UserItemAdapter

    /**
     * Rows shown by the adapter; the methods below clear it or add to it and then call
     * notifyDataSetChanged.
     */
    private var userItemModels = ArrayList<UserItemModel>()

    /**
     * Paging state that the scroll listener reads through its overrides; callAPI and
     * callAPIForSearch reset all of it together.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Set from the response's totalCounts and compared with the number of loaded rows, so in
     * practice it holds a row count.
     */
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START
    /**
     * Offset sent with each request; it grows by endLimit for each extra page, e.g. 0, 15, 30.
     */
    var startLimit = 0
    /**
     * Sent unchanged as endLimit, 15, with every request.
     */
    val endLimit = 15

    /**
     * Both come from the last successful response and are zeroed on failure; the add button
     * compares them, so after a failure 0 <= 0 leads to the purchase prompt.
     */
    var capacity: Int = 0
    var currentUserCounts: Int = 0

    /**
     * Kept across requests, so refreshes, onResume reloads and later pages also send the last
     * search term until the query is cleared.
     */
    private var searchTerm: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)

        // Publishes this instance through the companion property; each onCreate replaces it.
        userActivity = this@UserActivity

        // The title view is looked up as nullable and is only set if the layout contains it.
        val tvTitle: TextView? = findViewById(R.id.tvTitle)
        if (tvTitle != null) {
            tvTitle.text = resources.getString(R.string.str_user)
        }

        val llLeftOne: LinearLayout = findViewById(R.id.llLeftOne)
        llLeftOne.setOnClickListener {
            onBackPressed()
        }

        val ivRightOne: ImageView = findViewById(R.id.ivRightOne)
        ivRightOne.setImageResource(R.drawable.ic_action_search)

        val ivRightTow: ImageView = findViewById(R.id.ivRightTwo)
        ivRightTow.setImageResource(R.drawable.ic_action_add)

        val llRightTwo: LinearLayout = findViewById(R.id.llRightTwo)
        // The add button stays hidden until the first response, success or failure, makes it
        // visible.
        llRightTwo.visibility = View.INVISIBLE

        val llRightOne: LinearLayout = findViewById(R.id.llRightOne)
        llRightOne.setOnClickListener {
            searchingView.showSearch(true)
        }
        llRightTwo.setOnClickListener {
            // One fixed company id is refused before any limit check; the !! calls throw if no
            // user data is present.
            if (LoginHelper.instance!!.getUserData()!!.companyId == "1000"){
                ToastHelper.displayInfo(R.string.str_you_can_not_share_demo_company_text)
                return@setOnClickListener
            }
            // Example: capacity 5 with 5 current users opens the purchase prompt; with 4 users it
            // opens AddUserActivity.
            if (capacity <= currentUserCounts) {
                openDialogPurchase()
            } else {
                Utility.callActivity(
                    this@UserActivity, AddUserActivity::class.java
                )
            }
        }

        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        userItemAdapter = UserItemAdapter(
            this@UserActivity,
            userItemModels,
            this@UserActivity
        )

        val layoutManager = LinearLayoutManager(this@UserActivity)
        recyclerView.layoutManager = layoutManager

        val itemDecoration =
            DividerItemDecoration(this@UserActivity, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = userItemAdapter

        // These overrides give the listener the activity's paging fields, and loadMoreItems is the
        // hook it calls to fetch the next window.
        recyclerView.addOnScrollListener(object :
            PaginationScrollListener(layoutManager) {
            override fun getTotalPageCount(): Int {
                return this@UserActivity.TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@UserActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@UserActivity.isLoading
            }

            override fun loadMoreItems() {
                // currentPage is reset and then incremented, so it always ends at PAGE_START + 1
                // (2) here; onSuccess therefore does not re-read totalCounts for later pages.
                currentPage = PAGE_START
                // Moves to the next window before the request, e.g. from 0 to 15.
                startLimit += endLimit
                // Set before the one-second delay; only onSuccess clears it, while onFailure sets
                // isLastPage instead.
                this@UserActivity.isLoading = true
                this@UserActivity.isLastPage = false
                currentPage += 1
                // The request fires after 1000 ms on this thread's looper, with the loader flag
                // false.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        sendRequestUser(false)
                    }
                }, 1000)
            }
        })

        // Refresh restarts from the first page; the spinner is hidden at once rather than when the
        // response arrives.
        swipeToRefresh.setOnRefreshListener {
            callAPI(true)
            swipeToRefresh.isRefreshing = false
        }
    }

    /**
     * Runs after onCreate and whenever the activity returns to the foreground, e.g. after
     * AddUserActivity, so the list reloads from the first page each time.
     */
    override fun onResume() {
        super.onResume()
        callAPI(true)
    }

    /**
     * Clears the rows and resets paging before the request, so the response repopulates the list
     * from offset 0; isLoad goes to callPostApi as its last argument.
     */
    fun callAPI(isLoad: Boolean) {
        userItemModels.clear()
        userItemAdapter.notifyDataSetChanged()

        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        sendRequestUser(isLoad)
    }

    fun sendRequestUser(isLoading: Boolean) {
        val body = JsonObject()
        body.addProperty("userId", LoginHelper.instance!!.getUserData()!!.userId)
        body.addProperty("startLimit", startLimit)
        body.addProperty("endLimit", endLimit)
        body.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(
            this@UserActivity,
            WebLinks.getUrl("UserPermissions/getMyUsers"),
            body, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        this@UserActivity.isLoading = false
                        var jsonObject = JSONObject(response).getJSONObject("data")
                        // The key is "users" after lowercasing. getString throws on a missing
                        // field, so a bad row jumps to the catch, leaving earlier rows added and
                        // the footer and empty-state views untouched.
                        val jArr = jsonObject.getJSONArray("Users".toLowerCase())
                        for (i in 0 until jArr.length()) {
                            userItemModels.add(
                                UserItemModel(
                                    jArr.getJSONObject(i).getString("userId"),
                                    jArr.getJSONObject(i).getString("firstName"),
                                    jArr.getJSONObject(i).getString("lastName"),
                                    jArr.getJSONObject(i).getString("email")
                                )
                            )
                        }

                        val llRightTwo: LinearLayout = findViewById(R.id.llRightTwo)
                        llRightTwo.visibility = View.VISIBLE

                        capacity = jsonObject.getInt("capacity")
                        currentUserCounts = jsonObject.getInt("currentUsersCount")

                        // totalCounts is read only for the first page.
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = jsonObject.getInt("totalCounts")
                        }
                        // Example: totalCounts 40 with 15 rows loaded adds the loading footer;
                        // once 40 rows are loaded, the else branch marks the last page.
                        if (TOTAL_PAGES > userItemModels.size) {
                            if (currentPage <= TOTAL_PAGES) userItemAdapter.addLoadingFooter()
                            else {
                                isLastPage = true
                               userItemAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            userItemAdapter.removeLoadingFooter()
                        }
                        userItemAdapter.notifyDataSetChanged()
                        // An empty list swaps the recycler for the no-data text.
                        if (userItemModels.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failure stops paging for this list, so no further loads start, and zeroes the
                // limit fields.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    userItemAdapter.removeLoadingFooter()
                    if (userItemModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }

                    val llRightTwo: LinearLayout = findViewById(R.id.llRightTwo)
                    llRightTwo.visibility = View.VISIBLE

                    capacity = 0
                    currentUserCounts = 0
                }
            }, isLoading

        )
    }

    /**
     * Deletes the chosen user on behalf of the logged-in user (mainUserId); on success it reloads
     * the whole list from the first page instead of removing the row locally.
     */
    private fun sendRequestDeleteUser(userId: String) {
        val body = JsonObject()
        body.addProperty("userId", userId)
        body.addProperty("mainUserId", LoginHelper.instance!!.getUserData()!!.userId)

        ApiCallingHelper().callPostApi(
            this@UserActivity,
            WebLinks.getUrl("UserPermissions/deleteUser"),
            body, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    ToastHelper.displayInfo(message)
                    callAPI(true)
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayDialog(this@UserActivity, errorMessage, null)
                }
            }

        )
    }

    /**
     * Runs when the add button finds the limit reached. When the dialog's listener fires, a user
     * with no reseller code goes to PurchaseSubscriptionActivity if their country matches India
     * ignoring case, or to ResellerActivity otherwise; with a reseller code nothing opens.
     */
    private fun openDialogPurchase() {
        ToastHelper.displayDialogOkCancel(
            this@UserActivity, resources.getString(
                R.string.str_you_need_to_purchase_user_limit
            ), object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    if (LoginHelper.instance!!.getUserData()!!.resellerCode.length == 0) {

                        val country = LoginHelper.instance!!.getUserData()!!.country.toLowerCase(
                            Locale.getDefault()
                        )

                        // Both sides are lowercased with the same locale, so "INDIA" and "india"
                        // both match.
                        if (country == "India".toLowerCase(Locale.getDefault())) {
                            Utility.callActivity(
                                this@UserActivity,
                                PurchaseSubscriptionActivity::class.java
                            )
                        } else {
                            Utility.callActivity(
                                this@UserActivity,
                                ResellerActivity::class.java
                            )
                        }

                    }
                }
            }

        )
    }

    /**
     * Opens the permission screen for the tapped row and passes its userId under the key "userId".
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(
            this@UserActivity,
            SelectCompanyPermissionNewActivity::class.java, "userId",
            userItemModels[position].userId
        )
    }

    override fun onDeleteClick(position: Int) {
        ToastHelper.displayDialogOkCancel(
            this@UserActivity, resources.getString(
                R.string.str_are_you_sure_you_want_to_delete_user
            ), object : OnItemClickListener {
                // Uses the position captured from the delete click; the dialog's own argument p is
                // ignored.
                override fun onItemClick(p: Int) {
                    sendRequestDeleteUser(userItemModels[position].userId)
                }
            }

        )
    }

    /**
     * Performs the same reset and request as callAPI followed by sendRequestUser, written inline
     * with its own success handling.
     */
    fun callAPIForSearch(isLoad: Boolean) {
        userItemModels.clear()
        userItemAdapter.notifyDataSetChanged()

        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val body = JsonObject()
        body.addProperty("userId", LoginHelper.instance!!.getUserData()!!.userId)
        body.addProperty("startLimit", startLimit)
        body.addProperty("endLimit", endLimit)
        body.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(
            this@UserActivity,
            WebLinks.getUrl("UserPermissions/getMyUsers"),
            body, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Clearing again here makes each search response replace the list as it is
                    // when the response arrives, instead of appending, so rows from an earlier
                    // response are dropped.
                    userItemModels.clear()
                    userItemAdapter.notifyDataSetChanged()

                    try {
                        isLoading = false
                        var jsonObject = JSONObject(response).getJSONObject("data")
                        val jArr = jsonObject.getJSONArray("Users".toLowerCase())
                        for (i in 0 until jArr.length()) {
                            userItemModels.add(
                                UserItemModel(
                                    jArr.getJSONObject(i).getString("userId"),
                                    jArr.getJSONObject(i).getString("firstName"),
                                    jArr.getJSONObject(i).getString("lastName"),
                                    jArr.getJSONObject(i).getString("email")
                                )
                            )
                        }

                        val llRightTwo: LinearLayout = findViewById(R.id.llRightTwo)
                        llRightTwo.visibility = View.VISIBLE

                        capacity = jsonObject.getInt("capacity")
                        currentUserCounts = jsonObject.getInt("currentUsersCount")

                        // currentPage is PAGE_START after the reset, so every search re-reads
                        // totalCounts; scrolling afterwards continues through sendRequestUser with
                        // the same searchTerm.
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = jsonObject.getInt("totalCounts")
                        }
                        if (TOTAL_PAGES > userItemModels.size) {
                            if (currentPage <= TOTAL_PAGES) userItemAdapter.addLoadingFooter()
                            else {
                                isLastPage = true
                                userItemAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            userItemAdapter.removeLoadingFooter()
                        }
                        userItemAdapter.notifyDataSetChanged()
                        if (userItemModels.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    userItemAdapter.removeLoadingFooter()
                    if (userItemModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }

                    val llRightTwo: LinearLayout = findViewById(R.id.llRightTwo)
                    llRightTwo.visibility = View.VISIBLE

                    capacity = 0
                    currentUserCounts = 0
                }
            }, isLoad

        )
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Submitting searches with the typed query.
        searchTerm = query
        // Starts a fresh search from offset 0 with the loader flag on.
        callAPIForSearch(true)
        return false
    }

    /**
     * Empty text clears the filter and reloads with the loader; one or two characters send
     * nothing; three or more send a search on every change without the loader. Example: typing
     * "abc" sends no request for "a" or "ab", then one for "abc".
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.length == 0) {
            searchTerm = ""
            callAPIForSearch(true)
        }
        if (newText.length > 2) {
            searchTerm = newText
            callAPIForSearch(false)
        }
        return true
    }

    /**
     * Back first closes an open search, and only a later press leaves the screen through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen())
            searchingView.closeSearch()
        else
            Utility.killActivity(this@UserActivity)
    }


    companion object {
        /**
         * Set in onCreate; reading it before any UserActivity has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var userActivity: UserActivity
        /**
         * First page number; currentPage equals it only for requests started by callAPI or
         * callAPIForSearch.
         */
        private const val PAGE_START = 1
    }
}
