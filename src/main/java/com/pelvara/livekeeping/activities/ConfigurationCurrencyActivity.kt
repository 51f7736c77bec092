/*
 * Shows a selectable list of currencies fetched from the server and saves the chosen one as the
 * logged-in user's currency. On creation the screen requests the currency list, fills the shared
 * currencyModels list, refreshes the adapter, and pre-checks the row whose id matches the stored
 * currency. A row click records its position in index, and Save posts that currency's id and then
 * writes it into the stored user data before closing. Typing in the search view filters the
 * adapter, and Back closes an open search before it closes the screen.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CurrencyAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CurrencyModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_configuration_currency.*

import org.json.JSONObject

class ConfigurationCurrencyActivity : AppCompatActivity(), OnItemClickListener,
    SearchingViewTwo.OnQueryTextListener {

    /**
     * Backing list for the adapter, emptied and refilled by callGetCurrency; callRequest reads the
     * saved entry from it by position.
     */
    private val currencyModels = ArrayList<CurrencyModel>()
    private lateinit var currencyAdapter: CurrencyAdapter
    /**
     * Last clicked row position, or -1 when nothing has been clicked; a row pre-checked from
     * stored data does not set it, so Save needs an explicit click.
     */
    private var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_currency)

        ivRight.setImageResource(R.drawable.ic_action_search)
        llRight.setOnClickListener { searchingView.showSearch(true) }

        llLeft.setOnClickListener { onBackPressed() }
        tvTitle.text = resources.getString(R.string.str_select_currency)

        searchingView.background = resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        currencyAdapter = CurrencyAdapter(this, currencyModels, this)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecor.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecor)
        recyclerView.adapter = currencyAdapter

        callGetCurrency()

        // Guards against the -1 sentinel, which would make currencyModels[position] throw in
        // callRequest.
        btnSave.setOnClickListener { if(index == -1) ToastHelper.displayInfo("Select One") else callRequest(index) }
    }

    override fun onItemClick(position: Int) {
        index = position
    }

    /**
     * Sends the currency at position to the server and, only on success, copies its id and name
     * into the stored user data so later screens see the change.
     */
    fun callRequest(position: Int){
        val jsonRequest = JsonObject()
        jsonRequest.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        jsonRequest.addProperty("userCurrencyId", currencyModels[position].id)

        val apiCallingHelper = ApiCallingHelper()

        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Currencies/updateCurrencyDetails"), jsonRequest, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                ToastHelper.displayInfo(message)

                // The user object is changed and then assigned back through userData so the update
                // goes through the helper's setter, not just the in-memory object.
                val user= LoginHelper.getInstance().userData
                user.currencyId= currencyModels[position].id
                user.currencyName= currencyModels[position].currency
                LoginHelper.getInstance().userData = user

                Utility.killActivity(this@ConfigurationCurrencyActivity)
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    private fun callGetCurrency() {
        // Cleared first so a repeated load does not append duplicates to rows the adapter already
        // shows.
        currencyModels.clear()

        val apiCallingHelper = ApiCallingHelper()

        apiCallingHelper.callGetApi(this, WebLinks.getUrl("Currencies/getCurrencies"), object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // Expects a body like
                // {"data":{"currencyDetails":[{"_id","currencyType","currencySymbol"}]}}; a
                // missing key makes the org.json getters throw.
                val jsonObject = JSONObject(response)
                val jsonDataObject = jsonObject.getJSONObject("data")
                val jsonArray = jsonDataObject.getJSONArray("currencyDetails")
                val len = jsonArray.length()
                for (i in 0 until len) {
                    val jsonObject = jsonArray[i] as JSONObject
                    val id = jsonObject.getString("_id")
                    val currency = jsonObject.getString("currencyType")
                    val symbol = jsonObject.getString("currencySymbol")

                    val currencyModel = CurrencyModel(id, currency, symbol)
                    // Marks the user's current currency, so if the stored currencyId equals an
                    // entry's _id, that row is shown checked on load.
                    if (currencyModel.id == LoginHelper.getInstance().getUserData().currencyId)
                        currencyModel.isChecked = true
                    currencyModels.add(currencyModel)
                }
                currencyAdapter.notifyDataSetChanged()

                // An empty currencyDetails array swaps the list for the no-data message.
                if (currencyModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // On a failed request the list is still empty after the earlier clear, so the no-data
            // message is shown.
            override fun onFailure(errorMessage: String) {
                currencyAdapter.notifyDataSetChanged()

                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        })
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returns false because filtering already happens on every text change, leaving nothing
        // extra to do on submit.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        currencyAdapter.getFilter().filter(newText)
        return true
    }

    override fun onBackPressed() {
        // Back first dismisses an open search and only closes the activity once the search is
        // closed.
        if(searchingView.isSearchOpen) searchingView.closeSearch()
        else Utility.killActivity(this)
    }
}
