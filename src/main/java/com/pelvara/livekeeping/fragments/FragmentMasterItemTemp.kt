/*
 * Shows master records in three tabs (items, groups and categories), each backed by an in-memory
 * list, an adapter and a JSON POST request. The chosen tab lives in the shared screenStatus, and
 * refreshCurrent runs the matching show method, which recolours the tab labels, toggles the three
 * frames and starts the requests. The item request fills three item lists with the same model
 * objects and notifies their three adapters, while the group and category requests each fill a
 * list of their own. onViewCreated must run before refreshCurrent or any request, because every
 * adapter is lateinit and is assigned only there, and nothing in onViewCreated itself loads data.
 * A header button opens the search view, and onBackPressed closes it.
 */
package com.pelvara.livekeeping.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.CreateItemActivity
import com.pelvara.livekeeping.activities.MasterItemDetailsActivity
import com.pelvara.livekeeping.adapters.MasterGroupAdapter
import com.pelvara.livekeeping.adapters.MasterItemsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnMasterItemClickListener
import com.pelvara.livekeeping.models.MasterItemsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject

import org.json.JSONObject

class FragmentMasterItemTemp : Fragment(), OnMasterItemClickListener, SearchingViewTwo.OnQueryTextListener {

    /**
     * Adapter for the items tab, bound to recyclerViewItemsItems over masterItemModels.
     */
    private lateinit var masterItemsAdapter: MasterItemsAdapter
    /**
     * Adapter over the group tab's copy of the item list; it gets notified but is never attached
     * to a RecyclerView here.
     */
    private lateinit var masterItemsAdapterGroupItem: MasterItemsAdapter
    /**
     * Cleared and refilled by every item request; the same model instances also go into
     * masterItemModelsGroupItem and masterCategoryItemModels.
     */
    private var masterItemModels = ArrayList<MasterItemsModel>()
    private var masterItemModelsGroupItem = ArrayList<MasterItemsModel>()

    /**
     * Adapter for the groups tab, filled from the stockDetails array with this fragment as its
     * click listener.
     */
    private lateinit var masterGroupAdapter: MasterGroupAdapter
    private var masterGroupModels = ArrayList<MasterItemsModel>()

    /**
     * Adapter for the categories tab, filled from the categories array with this fragment as its
     * click listener.
     */
    private lateinit var masterCategoryAdapter: MasterGroupAdapter
    private var masterCategoryModels = ArrayList<MasterItemsModel>()

    /**
     * Adapter over the category tab's copy of the item list, fed by the same item request as the
     * other two item adapters.
     */
    private lateinit var masterCategoryItemAdapter: MasterItemsAdapter
    private var masterCategoryItemModels = ArrayList<MasterItemsModel>()


    companion object {
        // Lives in the companion object, so one value is shared by every instance and survives
        // view recreation; refreshCurrent reads it to decide which tab to reload.
        var screenStatus: Int = 0     //0=Item,1=Group,2=Category
    }

    /**
     * Each new fragment instance resets the shared tab back to items, whatever an earlier instance
     * left behind.
     */
    init {
        screenStatus = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_master_item, container, false)
    }

    /**
     * Sets up the header, the search view and all adapters without requesting any data; the lists
     * fill only once refreshCurrent runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // llTabs is looked up in the host activity's view hierarchy, not this fragment's, so the
        // activity layout must contain it.
        requireActivity().findViewById<LinearLayout>(R.id.llTabs).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.str_items)

        requireView().findViewById<FrameLayout>(R.id.flItem).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flGroup).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCategory).visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.llRightOne).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivRightOne).setImageResource(R.drawable.ic_action_add)
        requireView().findViewById<ImageView>(R.id.ivRightTwo).setImageResource(R.drawable.ic_action_search)
        requireView().findViewById<LinearLayout>(R.id.llLeftOne).visibility = View.INVISIBLE
        // The add button opens CreateItemActivity; nothing here reloads the list when that
        // activity returns.
        requireView().findViewById<LinearLayout>(R.id.llRightOne).setOnClickListener {
            Utility.callActivity(requireContext(), CreateItemActivity::class.java)
        }

        // The search button only opens the search view; typed queries do not filter any list,
        // because the query callbacks below ignore the text.
        requireView().findViewById<LinearLayout>(R.id.llRightTwo).setOnClickListener {
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).showSearch(true)
        }

        requireView().findViewById<SearchingViewTwo>(R.id.searchingView).setBackground(resources.getDrawable(R.drawable.rectangle_theme_background))
        requireView().findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
        // The search view starts closed, so it appears only after llRightTwo is tapped.
        requireView().findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)

        // The loaders notify all five adapters, so they are assigned here before any tab is shown.
        // The group and category tabs' item lists have no view of their own in this layout.
        masterItemsAdapter = MasterItemsAdapter(requireContext(), masterItemModels, onItemClickListenerItem)
        // All three item adapters share onItemClickListenerItem, so a tap on an item row in any
        // tab opens the same details screen.
        masterItemsAdapterGroupItem = MasterItemsAdapter(requireContext(), masterItemModelsGroupItem, onItemClickListenerItem)
        masterCategoryItemAdapter = MasterItemsAdapter(requireContext(), masterCategoryItemModels, onItemClickListenerItem)
        // Group and category rows report clicks to this fragment's onItemClick.
        masterGroupAdapter = MasterGroupAdapter(requireContext(), masterGroupModels, this)
        masterCategoryAdapter = MasterGroupAdapter(requireContext(), masterCategoryModels, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsItems).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsItems).adapter = masterItemsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewGroupsGroups).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerViewGroupsGroups).adapter = masterGroupAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoryCategories).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategoryCategories).adapter = masterCategoryAdapter
    }

    /**
     * Entry point for loading the lists; status true also closes the search view first. Any
     * screenStatus other than 0, 1 or 2 matches no branch and loads nothing.
     */
    fun refreshCurrent(status: Boolean) {

        if (status)
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()

        when (screenStatus) {
            0 -> showItem()
            1 -> showGroup()
            2 -> showCategory()
        }
    }

    /**
     * Highlights the items label (primary background, white text), shows flItem and reloads items.
     * The lists cleared here are cleared again inside sendRequestMasterItem.
     */
    private fun showItem() {
        screenStatus = 0
        requireView().findViewById<FrameLayout>(R.id.flItem).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flGroup).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCategory).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvItem).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvGroup).setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvCategory).setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvItem).setTextColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvGroup).setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvCategory).setTextColor(resources.getColor(R.color.colorPrimary))
        masterItemModels.clear()
        masterItemModelsGroupItem.clear()
        masterItemsAdapterGroupItem.notifyDataSetChanged()
        sendRequestMasterItem(true)
    }

    /**
     * Highlights the groups label and fires two requests, one for groups and one for items. They
     * write to separate lists, so they may finish in either order.
     */
    private fun showGroup() {
        screenStatus = 1
        requireView().findViewById<FrameLayout>(R.id.flItem).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flGroup).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flCategory).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvItem).setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvGroup).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvCategory).setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvItem).setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvGroup).setTextColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvCategory).setTextColor(resources.getColor(R.color.colorPrimary))
        sendRequestMasterGroup(true)
        sendRequestMasterItem(true)
    }

    /**
     * Highlights the categories label and fires the category request and an item request, which
     * write to separate lists.
     */
    private fun showCategory() {
        screenStatus = 2
        requireView().findViewById<FrameLayout>(R.id.flItem).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flGroup).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flCategory).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvItem).setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvGroup).setBackgroundColor(resources.getColor(R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.tvCategory).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvItem).setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvGroup).setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<TextView>(R.id.tvCategory).setTextColor(resources.getColor(R.color.colorWhite))
        sendRequestMasterCategory()
        sendRequestMasterItem(true)
    }

    /**
     * Empties all three item lists before the request so no stale rows remain while it runs;
     * isLoading is passed through to callPostApi.
     */
    private fun sendRequestMasterItem(isLoading: Boolean) {

        masterItemModels.clear()
        masterItemModelsGroupItem.clear()
        masterCategoryItemModels.clear()

        masterItemsAdapter.notifyDataSetChanged()
        masterItemsAdapterGroupItem.notifyDataSetChanged()
        masterCategoryItemAdapter.notifyDataSetChanged()

        val requestObject = JsonObject()
        // userId and companyId come from the logged-in user's data, so this needs a signed-in
        // user. The date range comes from ApplicationLoader.
        requestObject.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        requestObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        // searchTerm is always sent empty, so the server gets no filter text from the search view.
        requestObject.addProperty("searchTerm", "")
        requestObject.addProperty("startDate",ApplicationLoader.getInstance().startDate)
        requestObject.addProperty("endDate",ApplicationLoader.getInstance().endDate)

        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Items"), requestObject, object : ApiCallingInterface {

            // Reads data.itemDetails, and each element becomes one model added to all three lists.
            // JSONObject.getString turns numbers into text, so an amount of 12.5 becomes "12.5",
            // and it throws on a missing key.
            override fun onSuccess(response: String, message: String) {
                try {
                    val object1 = JSONObject(response)
                    val jsonObject = object1.getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("itemDetails")
                    for (i in 0 until jsonArray.length()) {
                        val model = MasterItemsModel(
                            jsonArray.getJSONObject(i).getString("itemId"),
                            jsonArray.getJSONObject(i).getString("itemName"),
                            jsonArray.getJSONObject(i).getString("amount"),
                            jsonArray.getJSONObject(i).getString("qty"),
                            jsonArray.getJSONObject(i).getString("avgPerRate"),
                            jsonArray.getJSONObject(i).getString("hsnCode")
                        )
                        // One shared instance goes into each list, so a change to a model through
                        // one list shows in the other two.
                        masterItemModels.add(model)
                        masterItemModelsGroupItem.add(model)
                        masterCategoryItemModels.add(model)
                    }
                    // These notifications sit inside the try. If element 3 of 10 lacks a key,
                    // elements 0 to 2 stay in the lists, the catch only logs the error, and the
                    // adapters are not told about the new rows.
                    masterItemsAdapter.notifyDataSetChanged()
                    masterItemsAdapterGroupItem.notifyDataSetChanged()
                    masterCategoryItemAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            // On failure the lists stay empty from the clear above, and only the first two item
            // adapters are notified again.
            override fun onFailure(errorMessage: String) {
                masterItemsAdapter.notifyDataSetChanged()
                masterItemsAdapterGroupItem.notifyDataSetChanged()
            }
        }, isLoading)
    }

    /**
     * Reloads the groups tab from Items/getItemGroup, sending only companyId and an empty
     * searchTerm.
     */
    private fun sendRequestMasterGroup(isLoading: Boolean) {

        masterGroupModels.clear()
        masterGroupAdapter.notifyDataSetChanged()

        val requestObject = JsonObject()
        requestObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        requestObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Items/getItemGroup"), requestObject, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                try {
                    val object1 = JSONObject(response)
                    val jsonObject = object1.getJSONObject("data")
                    // Each element of data.stockDetails gives one row, built from its stockName
                    // with an empty first constructor argument.
                    val jsonArray = jsonObject.getJSONArray("stockDetails")
                    for (i in 0 until jsonArray.length()) {
                        masterGroupModels.add(
                            MasterItemsModel(
                                "",
                                jsonArray.getJSONObject(i).getString("stockName")
                            )
                        )
                    }
                    masterGroupAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            // A failed group request leaves the list empty, since it was cleared before the call.
            override fun onFailure(errorMessage: String) {}
        }, isLoading)
    }

    /**
     * Reloads the categories tab from Items/getItemcategory with the same request body as the
     * group request.
     */
    private fun sendRequestMasterCategory() {

        // Category rows are cleared and the adapter notified here, and notified again after a
        // successful parse.
        masterCategoryModels.clear()
        masterCategoryAdapter.notifyDataSetChanged()

        val requestObject = JsonObject()
        requestObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        requestObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Items/getItemcategory"), requestObject, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                try {
                    val object1 = JSONObject(response)
                    val jsonObject = object1.getJSONObject("data")
                    // Category rows come from data.categories but still read the stockName key. A
                    // missing key throws, and the catch logs it.
                    val jsonArray = jsonObject.getJSONArray("categories")
                    for (i in 0 until jsonArray.length()) {
                        masterCategoryModels.add(MasterItemsModel("", jsonArray.getJSONObject(i).getString("stockName")))
                    }
                    masterCategoryAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            // A failed category request leaves the category list empty, since it was cleared
            // before the call.
            override fun onFailure(errorMessage: String) {}
        })
    }

    /**
     * Returns true when it closed an open search view, so the caller should treat the back press
     * as handled. It returns false when search was already closed.
     */
    fun onBackPressed(): Boolean {
        if (requireView().findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen()) {
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
            return true
        }
        return false
    }

    /**
     * Receives clicks from the group and category adapters and does nothing with them.
     */
    override fun onItemClick(model: MasterItemsModel) {}

    /**
     * The query text is not used here: submit returns false and every text change returns true to
     * SearchingViewTwo.
     */
    override fun onQueryTextSubmit(query: String): Boolean = false
    override fun onQueryTextChange(newText: String): Boolean = true

    /**
     * This is a property initializer, so it runs when the fragment is constructed and is set
     * before onViewCreated passes it to the item adapters. A tap opens MasterItemDetailsActivity
     * with the arguments "itemName" and the tapped model's itemName.
     */
    private val onItemClickListenerItem = object : OnMasterItemClickListener {
        override fun onItemClick(model: MasterItemsModel) {
            Utility.callActivity(requireContext(), MasterItemDetailsActivity::class.java, "itemName", model.itemName)
        }
    }

}
