/*
 * Shows a three-tab screen of items, stock groups and stock categories loaded from the server,
 * with one tab visible at a time as chosen by the companion field screenStatus. Opening the items
 * tab first requests the user's permissions, stores two access flags, and then reloads the item
 * list from offset 0. All three lists page through the shared startLimit offset in steps of
 * endLimit, and reaching the bottom of a tab's NestedScrollView requests the next page after a
 * one-second delay. Search text and a filter chosen from a dialog go out as request parameters and
 * restart the current tab. itemsListVersion is bumped on every item reload, so item responses and
 * delayed page requests from an earlier load are dropped.
 */
package com.pelvara.livekeeping.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.CreateItemActivity
import com.pelvara.livekeeping.activities.ItemsDetailActivity
import com.pelvara.livekeeping.activities.MasterItemDetailsActivity
import com.pelvara.livekeeping.adapters.MasterGroupAdapter
import com.pelvara.livekeeping.adapters.MasterItemsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnMasterItemClickListener
import com.pelvara.livekeeping.models.MasterItemsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.fragment_master_item.view.*
import org.json.JSONObject

/**
 * Implements the search view's query listener, so typing and submitting in the header search box
 * reload whichever tab is showing.
 */
class FragmentMasterItem : Fragment(), SearchingViewTwo.OnQueryTextListener {

    private lateinit var masterItemAdapter: MasterItemsAdapter
    private lateinit var masterGroupAdapterGroup: MasterGroupAdapter
    /**
     * Categories use the same adapter class as groups, each with its own list and click listener.
     */
    private lateinit var masterCategoryAdapterCategory: MasterGroupAdapter
    /**
     * Offset of the page to request next. It is shared by all three tabs, reset to 0 by every
     * call* method, and raised by endLimit before each scroll-triggered page request.
     */
    var startLimit = 0
    /**
     * Holds the totalCounts value from the latest item response and is reset to 0 by every reload
     * of any tab. The scroll listeners and loaders compare it with a list's size to decide whether
     * more rows remain.
     */
    var totalPagesItems: Int = 0
    /**
     * Each list is cleared and filled in place by its loader, and the matching adapter is notified
     * after each change.
     */
    var masterItemModels = ArrayList<MasterItemsModel>()
    var masterGroupModelsGroup = ArrayList<MasterItemsModel>()
    var masterCategoryModelsCategory = ArrayList<MasterItemsModel>()
    /**
     * Page size, sent as the endLimit parameter and used as the step for startLimit, so pages
     * start at offsets 0, 20, 40 and so on.
     */
    val endLimit: Int = 20
    /**
     * Sent with every list request. It stays empty until a search is submitted or at least three
     * characters are typed.
     */
    private var searchTerm = ""
    /**
     * Incremented by callItemsMaster and callItemsMasterForSearch. Requests and delayed page loads
     * capture it and ignore their result if it has changed. For example, a reload that moves it
     * from 3 to 4 makes a late version-3 response return early.
     */
    private var itemsListVersion = 0
    /**
     * Both flags start true and are overwritten only when the permission response contains
     * stockItemAccessibility.
     */
    var ishideAmount = true
    var ishideAvgPerRate = true
    /**
     * Sent only with item requests. It is set to "Show All" on view creation and when the items
     * tab is tapped, and replaced by the entry picked in chooseFilter.
     */
    var filterBy = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_master_item, container, false)
    }


    /**
     * Wires the header, the three recycler views, the tab buttons, pull-to-refresh and the paging
     * scroll listeners, then calls showItem for the first load. showItem comes after all three
     * lateinit adapters are assigned, because the load paths it starts read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // screenStatus lives in the companion object, so it is reset here to the items tab for
        // this new view.
        screenStatus = 0
        filterBy = "Show All"
        // llTabs is looked up in the host activity's layout, not in this fragment's view.
        requireActivity().findViewById<LinearLayout>(R.id.llTabs).visibility = View.VISIBLE
        requireView().tvTitle.setText(resources.getString(R.string.str_items))
        requireView().flItem.visibility = View.VISIBLE
        requireView().flGroup.visibility = View.GONE
        requireView().flCategory.visibility = View.GONE

        // The right-hand icons are add, filter and search. The left slot is INVISIBLE, so it is
        // hidden but still keeps its space.
        requireView().llRightOne.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivRightOne).setImageResource(R.drawable.ic_action_add)

        requireView().findViewById<ImageView>(R.id.ivRightTwo).setImageResource(R.drawable.ic_action_filter)
        requireView().findViewById<ImageView>(R.id.ivRightThree).setImageResource(R.drawable.ic_action_search)
        requireView().llLeftOne.visibility = View.INVISIBLE

        requireView().llRightOne.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utility.callActivity(requireContext(), CreateItemActivity::class.java)
            }
        })
        // The filter listener is attached to the llRightTwo container, while the search listener
        // below is attached to the ivRightThree image itself.
        requireView().llRightTwo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                chooseFilter()
            }
        })
        requireView().ivRightThree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().searchingView.showSearch(true)
            }
        })
        requireView().searchingView.setBackground(resources.getDrawable(R.drawable.rectangle_theme_background))
        requireView().searchingView.setOnQueryTextListener(this)
        // The search box starts closed and opens only when the search icon is tapped.
        requireView().searchingView.setOpenSearchStartup(false)
        val itemManager = LinearLayoutManager(context)
        masterItemAdapter = MasterItemsAdapter(requireContext(), masterItemModels, onItemClickListenerItems)
        requireView().recyclerViewItemsItems!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        requireView().recyclerViewItemsItems!!.layoutManager = itemManager
        // With nested scrolling off, the enclosing NestedScrollView does the scrolling. The paging
        // listeners below are therefore attached to nsvItems, nsvGroups and nsvCategories rather
        // than to the recycler views.
        requireView().recyclerViewItemsItems!!.isNestedScrollingEnabled = false
        requireView().recyclerViewItemsItems!!.adapter = masterItemAdapter

        val groupManager = LinearLayoutManager(context)
        masterGroupAdapterGroup = MasterGroupAdapter(requireContext(), masterGroupModelsGroup,
            onGroupClickListenerGroups
        )
        requireView().recyclerViewGroupsGroups!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        requireView().recyclerViewGroupsGroups!!.layoutManager = groupManager
        requireView().recyclerViewGroupsGroups!!.isNestedScrollingEnabled = false
        requireView().recyclerViewGroupsGroups!!.adapter = masterGroupAdapterGroup

        masterCategoryAdapterCategory = MasterGroupAdapter(requireContext(), masterCategoryModelsCategory,
            onCategoryClickListenerCategories
        )
        requireView().recyclerViewCategoryCategories!!.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        requireView().recyclerViewCategoryCategories!!.layoutManager = LinearLayoutManager(requireActivity())
        requireView().recyclerViewCategoryCategories!!.isNestedScrollingEnabled = false
        requireView().recyclerViewCategoryCategories!!.adapter = masterCategoryAdapterCategory

        // Starts the first load: the items tab, then the permission request, then the first item
        // page.
        showItem()
        requireView().tvItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only the items tab resets filterBy. The group and category tabs leave it as it
                // is, because their requests do not send it.
                filterBy = "Show All"
                showItem()
            }
        })
        requireView().tvGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showGroup()
            }
        })
        requireView().tvCategory.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showCategory()
            }
        })

        // The refresh spinner is hidden right after the reload starts, not when the response
        // arrives.
        requireView().swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshCurrent(true)
                requireView().swipeToRefresh.setRefreshing(false)
            }
        })

        // Load the next page once a list is scrolled to its bottom
        requireView().nsvItems.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // The arguments are the new and old scroll positions: i2 is the new scrollY and i4 the
            // old one.
            override fun onScrollChange(nestedScrollView: NestedScrollView, i: Int, i2: Int, i3: Int, i4: Int) {
                if (nestedScrollView.getChildAt(nestedScrollView.childCount - 1) != null) {
                    val finalTopPosition = i2
                    // diff is the largest possible scrollY, the content height minus the viewport
                    // height. For example, 3000 minus 1800 gives 1200, so reaching scrollY 1200
                    // counts as the bottom.
                    val diff: Int = nestedScrollView.getChildAt(nestedScrollView.childCount - 1)
                        .measuredHeight - nestedScrollView.measuredHeight
                    // i2 > i4 limits this to downward scrolls, so bouncing back from the bottom
                    // does not trigger a load.
                    if (finalTopPosition >= diff && i2 > i4) {
                        // More rows exist while the server's total is larger than the number
                        // already held and the page last requested has arrived.
                        if (totalPagesItems > masterItemModels.size && masterItemModels.size >= startLimit + endLimit) {
                            // Worked example: with 20 rows and startLimit 0, 20 >= 0 + 20 passes
                            // and startLimit becomes 20. Until that page arrives the size stays
                            // 20, which is less than 40, so further scrolls do not advance the
                            // offset again.
                            startLimit += endLimit
                            val listVersion = itemsListVersion
                            // The no-argument Handler posts to this thread's looper, which is the
                            // main thread for a scroll callback. The page is requested one second
                            // later with isLoading false, unless the list was reloaded meanwhile.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    if (listVersion == itemsListVersion) sendRequestItemsMaster(false)
                                }
                            }, 1000)
                        }
                    }
                }
            }
        })
        requireView().nsvGroups.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(nestedScrollView: NestedScrollView, i: Int, i2: Int, i3: Int, i4: Int) {
                if (nestedScrollView.getChildAt(nestedScrollView.childCount - 1) != null) {
                    val finalTopPosition = i2
                    val diff: Int = nestedScrollView.getChildAt(nestedScrollView.childCount - 1)
                        .measuredHeight - nestedScrollView.measuredHeight
                    if (finalTopPosition >= diff && i2 > i4) {
                        // Unlike the items listener, this one has no version check and does not
                        // compare the size with startLimit. It requests the page with isLoading
                        // true.
                        if (totalPagesItems > masterGroupModelsGroup.size) {
                            startLimit += endLimit
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    sendRequestGroupsMasterGroups(true)
                                }
                            }, 1000)
                        }
                    }
                }
            }
        })
        requireView().nsvCategories.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(nestedScrollView: NestedScrollView, i: Int, i2: Int, i3: Int, i4: Int) {
                if (nestedScrollView.getChildAt(nestedScrollView.childCount - 1) != null) {
                    val finalTopPosition = i2
                    val diff: Int = nestedScrollView.getChildAt(nestedScrollView.childCount - 1)
                        .measuredHeight - nestedScrollView.measuredHeight
                    if (finalTopPosition >= diff && i2 > i4) {
                        // Same rule as the group listener, applied to the category list and its
                        // loader.
                        if (totalPagesItems > masterCategoryModelsCategory.size) {
                            startLimit += endLimit
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    sendRequestCategoryMasterCategories(true)
                                }
                            }, 1000)
                        }
                    }
                }
            }
        })
    }

    /**
     * Reloads the tab that screenStatus names by calling its show method again. Any value other
     * than 0, 1 or 2 does nothing.
     */
    fun refreshCurrent(closeSearch: Boolean) {
        if (closeSearch) {
            requireView().searchingView.closeSearch()
        }
        when (screenStatus) {
            0 -> showItem()
            1 -> showGroup()
            2 -> showCategory()
        }
    }

    /**
     * Highlights the items tab, shows its frame and routes the load through callGetUserPermission.
     * The item list therefore loads only when the permission request succeeds, because that
     * request's onFailure is empty.
     */
    private fun showItem() {
        screenStatus = 0
        requireView().searchingView.closeSearch()
        // The filter icon shows only on the items tab, since filterBy is sent only with item
        // requests.
        requireView().ivRightTwo.visibility = View.VISIBLE
        requireView().flItem.visibility = View.VISIBLE
        requireView().flGroup.visibility = View.GONE
        requireView().flCategory.visibility = View.GONE
        // The selected tab gets a primary background with white text, and the other two get the
        // reverse.
        requireView().tvItem.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        requireView().tvGroup.setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().tvCategory.setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().tvItem.setTextColor(resources.getColor(R.color.colorWhite))
        requireView().tvGroup.setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().tvCategory.setTextColor(resources.getColor(R.color.colorPrimary))
        callGetUserPermission()
    }

    /**
     * Switches to the groups frame and restarts the group list from offset 0.
     */
    private fun showGroup() {
        screenStatus = 1
        requireView().ivRightTwo.visibility = View.GONE
        requireView().searchingView.closeSearch()
        requireView().flItem.visibility = View.GONE
        requireView().flGroup.visibility = View.VISIBLE
        requireView().flCategory.visibility = View.GONE
        requireView().tvItem.setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().tvGroup.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        requireView().tvCategory.setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().tvItem.setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().tvGroup.setTextColor(resources.getColor(R.color.colorWhite))
        requireView().tvCategory.setTextColor(resources.getColor(R.color.colorPrimary))
        callGroupItemsMaster()
    }

    /**
     * Switches to the categories frame and restarts the category list from offset 0.
     */
    private fun showCategory() {
        screenStatus = 2
        requireView().searchingView.closeSearch()
        requireView().ivRightTwo.visibility = View.GONE
        requireView().flItem.visibility = View.GONE
        requireView().flGroup.visibility = View.GONE
        requireView().flCategory.visibility = View.VISIBLE
        requireView().tvItem.setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().tvGroup.setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().tvCategory.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        requireView().tvItem.setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().tvGroup.setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().tvCategory.setTextColor(resources.getColor(R.color.colorWhite))
        callCategoryItemMaster()
    }

    /**
     * Posts userId and companyId. On success it reads data.stockItemAccessibility if present, and
     * if that key is missing the flags keep their earlier values. It then reloads the item list.
     */
    fun callGetUserPermission() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("UserPermissions/getUsersPermission"), params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObj = JSONObject(response)
                    val dataObj = jsonObj.getJSONObject("data")
                    if (dataObj.has("stockItemAccessibility")) {
                        val stkItemAccessibility = dataObj.getJSONObject("stockItemAccessibility")
                        ishideAmount = JsonHelper.getBoolean(stkItemAccessibility, "hasAmountAccess")
                        ishideAvgPerRate = JsonHelper.getBoolean(stkItemAccessibility, "hasAvgPerRateAccess")
                        // The flags are also copied to the ApplicationLoader singleton, where code
                        // outside this fragment can read them.
                        ApplicationLoader.getInstance().hasAmount = ishideAmount
                        ApplicationLoader.getInstance().hasAvgPerchaseRate = ishideAvgPerRate
                    }
                    callItemsMaster()
                    masterItemAdapter.notifyDataSetChanged()
                }

                override fun onFailure(errorMessage: String) {}
            })
    }

    /**
     * Fully resets the item list before the first page. Clearing and notifying drops the old rows
     * from the screen, zeroing startLimit and totalPagesItems restarts paging, and bumping the
     * version discards responses already in flight.
     */
    private fun callItemsMaster() {
        masterItemModels.clear()
        masterItemAdapter.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        itemsListVersion++
        sendRequestItemsMaster(true)
    }

    /**
     * Same reset as callItemsMaster, but the first page is sent with isLoading false, which is the
     * path search uses.
     */
    private fun callItemsMasterForSearch() {
        masterItemModels.clear()
        masterItemAdapter.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        itemsListVersion++
        sendRequestItemsMaster(false)
    }

    /**
     * Reads startLimit, searchTerm and filterBy when the request is built, so callers must set the
     * offset before calling. The date range comes from the ApplicationLoader singleton.
     */
    fun sendRequestItemsMaster(isLoading: Boolean) {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        params.addProperty("startDate", ApplicationLoader.getInstance().startDate)
        params.addProperty("endDate", ApplicationLoader.getInstance().endDate)
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("filterBy", filterBy)
        val listVersion = itemsListVersion
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Items/itemListWithPagination"), params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val response1 = JSONObject(response)
                        val data = response1.getJSONObject("data")
                        // A response from an earlier load is dropped before it touches the list or
                        // totalPagesItems.
                        if (listVersion != itemsListVersion) return
                        totalPagesItems = data.getInt("totalCounts")
                        val jsonArrayMain = data.getJSONArray("itemDetails")
                        // The footer is removed before new rows are appended, so it does not end
                        // up among the items. It is added back below if more rows remain.
                        masterItemAdapter.removeLoadingFooter()
                        for (i in 0 until jsonArrayMain.length()) {
                            // getString throws if a key is missing, and the catch below then logs
                            // the error and skips the rest of this response.
                            val itemId = jsonArrayMain.getJSONObject(i).getString("itemId")
                            val itemName = jsonArrayMain.getJSONObject(i).getString("itemName")
                            val amount = jsonArrayMain.getJSONObject(i).getString("amount")
                            val qty = jsonArrayMain.getJSONObject(i).getString("qty")
                            val avg_per_rate = jsonArrayMain.getJSONObject(i).getString("avgPerRate")
                            val hsnCode = jsonArrayMain.getJSONObject(i).getString("hsnCode")
                            val model = MasterItemsModel(itemId, itemName, amount, qty, avg_per_rate, hsnCode)
                            masterItemModels.add(model)
                        }
                        // For example, with totalCounts 45, 40 rows keep the loading footer and 45
                        // rows remove it.
                        if (totalPagesItems > masterItemModels.size) {
                            masterItemAdapter.addLoadingFooter()
                        } else {
                            masterItemAdapter.removeLoadingFooter()
                        }
                        masterItemAdapter.notifyDataSetChanged()
                        // tvNoData is shared by all three tabs, and each loader toggles it against
                        // its own recycler view.
                        if (masterItemModels.size == 0) {
                            requireView()!!.tvNoData?.visibility = View.VISIBLE
                            requireView()!!.recyclerViewItemsItems?.visibility = View.GONE
                        } else {
                            requireView()!!.tvNoData?.visibility = View.GONE
                            requireView()!!.recyclerViewItemsItems?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failed request leaves the list untouched and only refreshes the empty-state
                // views. A failed later page returns the offset, so the next scroll asks again.
                override fun onFailure(errorMessage: String) {
                    if (listVersion == itemsListVersion && startLimit > 0) startLimit -= endLimit
                    try {
                        masterItemAdapter.notifyDataSetChanged()
                        if (masterItemModels.size == 0) {
                            requireView()!!.tvNoData?.visibility = View.VISIBLE
                            requireView()!!.recyclerViewItemsItems?.visibility = View.GONE
                        } else {
                            requireView()!!.tvNoData?.visibility = View.GONE
                            requireView()!!.recyclerViewItemsItems?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }
            }, isLoading)
    }

    /**
     * Resets the group list and offset. Group loads use no version counter.
     */
    private fun callGroupItemsMaster() {
        masterGroupModelsGroup.clear()
        masterGroupAdapterGroup.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        sendRequestGroupsMasterGroups(true)
    }

    private fun callGroupItemsMasterForSearch() {
        masterGroupModelsGroup.clear()
        masterGroupAdapterGroup.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        sendRequestGroupsMasterGroups(false)
    }

    /**
     * The list is cleared when each answer arrives, so it holds only the rows from the latest
     * response.
     */
    fun sendRequestGroupsMasterGroups(isLoading: Boolean) {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Items/getItemGroup"), params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val response1 = JSONObject(response)
                        val data = response1.getJSONObject("data")
                        val jsonArrayMain = data.getJSONArray("stockDetails")
                        masterGroupModelsGroup.clear()
                        for (i in 0 until jsonArrayMain.length()) {
                            val stockGroupName = jsonArrayMain.getJSONObject(i).getString("stockGroupName")
                            // Group rows carry only a name, with an empty id, built through the
                            // two-argument constructor.
                            masterGroupModelsGroup.add(MasterItemsModel("", stockGroupName))
                        }
                        if (totalPagesItems > masterGroupModelsGroup.size) {
                            masterGroupAdapterGroup.addLoadingFooter()
                        } else {
                            masterGroupAdapterGroup.removeLoadingFooter()
                        }
                        masterGroupAdapterGroup.notifyDataSetChanged()
                        if (masterGroupModelsGroup.size == 0) {
                            requireView()!!.tvNoData?.visibility = View.VISIBLE
                            requireView()!!.recyclerViewGroupsGroups?.visibility = View.GONE
                        } else {
                            requireView()!!.tvNoData?.visibility = View.GONE
                            requireView()!!.recyclerViewGroupsGroups?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // Uses the nullable view, so if the failure arrives after the view is gone, the
                // visibility updates are skipped.
                override fun onFailure(errorMessage: String) {
                    masterGroupAdapterGroup.notifyDataSetChanged()
                    if (masterGroupModelsGroup.size == 0) {
                        view?.tvNoData?.visibility = View.VISIBLE
                        view?.recyclerViewGroupsGroups?.visibility = View.GONE
                    } else {
                        view?.tvNoData?.visibility = View.GONE
                        view?.recyclerViewGroupsGroups?.visibility = View.VISIBLE
                    }
                }
            }, isLoading)
    }

    /**
     * Resets the category list and offset, then loads the first category page with isLoading true.
     */
    private fun callCategoryItemMaster() {
        masterCategoryModelsCategory.clear()
        masterCategoryAdapterCategory.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        sendRequestCategoryMasterCategories(true)
    }

    private fun callCategoryItemMasterForSearch() {
        masterCategoryModelsCategory.clear()
        masterCategoryAdapterCategory.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        sendRequestCategoryMasterCategories(false)
    }

    /**
     * Sends only companyId, with no userId. Like the group loader, it clears the list when each
     * answer arrives.
     */
    fun sendRequestCategoryMasterCategories(isLoading: Boolean) {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("startLimit", startLimit)
        params.addProperty("endLimit", endLimit)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Items/getItemcategory"), params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val response1 = JSONObject(response)
                        val data = response1.getJSONObject("data")
                        // Category rows are read from the "categories" array by the
                        // stockCategoryName key.
                        val jsonArrayMain = data.getJSONArray("categories")
                        masterCategoryModelsCategory.clear()
                        for (i in 0 until jsonArrayMain.length()) {
                            val stockCategoryName = jsonArrayMain.getJSONObject(i).getString("stockCategoryName")
                            masterCategoryModelsCategory.add(MasterItemsModel("", stockCategoryName))
                        }
                        if (totalPagesItems > masterCategoryModelsCategory.size) {
                            masterCategoryAdapterCategory.addLoadingFooter()
                        } else {
                            masterCategoryAdapterCategory.removeLoadingFooter()
                        }
                        masterCategoryAdapterCategory.notifyDataSetChanged()
                        if (masterCategoryModelsCategory.size == 0) {
                            requireView()!!.tvNoData?.visibility = View.VISIBLE
                            requireView()!!.recyclerViewCategoryCategories?.visibility = View.GONE
                        } else {
                            requireView()!!.tvNoData?.visibility = View.GONE
                            requireView()!!.recyclerViewCategoryCategories?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // Like the group failure path, it only refreshes the empty state through the
                // nullable view.
                override fun onFailure(errorMessage: String) {
                    masterCategoryAdapterCategory.notifyDataSetChanged()
                    if (masterCategoryModelsCategory.size == 0) {
                        view?.tvNoData?.visibility = View.VISIBLE
                        view?.recyclerViewCategoryCategories?.visibility = View.GONE
                    } else {
                        view?.tvNoData?.visibility = View.GONE
                        view?.recyclerViewCategoryCategories?.visibility = View.VISIBLE
                    }
                }
            }, isLoading)
    }

    /**
     * Builds a list dialog from the filter_stocks string array. The tapped entry's text becomes
     * filterBy, and the item list reloads from offset 0 with isLoading true.
     */
    fun chooseFilter() {
        val groupByArray = resources.getStringArray(R.array.filter_stocks)
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(groupByArray, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, item: Int) {
                filterBy = groupByArray[item].toString()
                callItemsMaster()
            }
        })
        val inflater = layoutInflater
        // Inflated with a null parent, because the dialog supplies the container for its custom
        // title.
        val dialogTitle = inflater.inflate(R.layout.dialog_title, null)
        (dialogTitle.findViewById<View>(R.id.tvTitle) as TextView).setText(R.string.str_select_filter)
        builder.setCustomTitle(dialogTitle)
        builder.create().show()
    }

    /**
     * Submitting reloads the current tab with the text as typed.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        searchTerm = query
        when (screenStatus) {
            0 -> callItemsMasterForSearch()
            1 -> callGroupItemsMasterForSearch()
            2 -> callCategoryItemMasterForSearch()
        }
        // Returns false whichever tab is reloaded.
        return false
    }

    /**
     * Empty text clears searchTerm and reloads the unfiltered tab, and three or more characters
     * reload on each keystroke. One or two characters send nothing and keep the previous
     * searchTerm. For example, "ab" sends no request, "abc" searches for "abc", and clearing the
     * box reloads everything.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.length == 0) {
            searchTerm = ""
            when (screenStatus) {
                0 -> callItemsMasterForSearch()
                1 -> callGroupItemsMasterForSearch()
                2 -> callCategoryItemMasterForSearch()
            }
            return false
        }
        if (newText.length > 2) {
            searchTerm = newText
            when (screenStatus) {
                0 -> callItemsMasterForSearch()
                1 -> callGroupItemsMasterForSearch()
                2 -> callCategoryItemMasterForSearch()
            }
        }
        return true
    }

    /**
     * Returns true when it handled the back press by closing an open search, and false so the
     * caller can handle it otherwise.
     */
    fun onBackPressed(): Boolean {
        if (requireView().searchingView.isSearchOpen) {
            requireView().searchingView.closeSearch()
            return true
        }
        return false
    }

    /**
     * The item tap first goes through ApplicationLoader.callGetUserPermissions and opens
     * MasterItemDetailsActivity from its callback. The pos argument is ignored.
     */
    private val onItemClickListenerItems = object : OnMasterItemClickListener {
        override fun onItemClick(model: MasterItemsModel) {
            ApplicationLoader.getInstance().callGetUserPermissions(context, object : OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    Utility.callActivity(requireContext(), MasterItemDetailsActivity::class.java, "itemName", model.itemName)
                }
            })

        }
    }

    private val onGroupClickListenerGroups = object : OnMasterItemClickListener {
        override fun onItemClick(model: MasterItemsModel) {
            // Passes the row name with every "#4; " removed, and a "groupName" extra of "group".
            // The category listener passes "category" instead.
            Utility.callActivity(requireContext(), ItemsDetailActivity::class.java, "itemName", model.itemName!!.replace("#4; ", ""), "groupName", "group")
        }
    }
    private val onGroupClickListenerItems = object : OnMasterItemClickListener {
        override fun onItemClick(model: MasterItemsModel) {
            Utility.callActivity(requireContext(), MasterItemDetailsActivity::class.java, "itemName", model.itemName)
        }
    }

    private val onCategoryClickListenerCategories = object : OnMasterItemClickListener {
        override fun onItemClick(model: MasterItemsModel) {
            Utility.callActivity(requireContext(), ItemsDetailActivity::class.java, "itemName", model.itemName!!.replace("#4; ", ""), "groupName", "category")
        }
    }
    private val onCategoryClickListenerItems = object : OnMasterItemClickListener {
        override fun onItemClick(model: MasterItemsModel) {
            Utility.callActivity(requireContext(), MasterItemDetailsActivity::class.java, "itemName", model.itemName)
        }
    }

    companion object {
        /**
         * Shared by every instance of this fragment: 0 is items, 1 is groups and 2 is categories.
         * refreshCurrent and the query callbacks choose a tab from it.
         */
        var screenStatus = 0
    }
}
