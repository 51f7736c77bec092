/*
 * Shows one ledger's sales for a company. It reads the company name, ledger id and "switch" filter
 * from the launching intent and posts them, with the logged-in user's ids, to the "LedgerSales"
 * endpoint. From the reply it fills the total, sales and return figures and a voucher list. The
 * list is backed by salesCompanyWiseModels, which the request method clears before sending and the
 * success callback refills before notifying the adapter, so the adapter must exist before the
 * request goes out. A floating action button shows and hides a menu panel with animations, and
 * isFabOpen records which state it is in.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SalesCompanyWiseAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesPurchaseModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject

import java.util.ArrayList

import org.json.JSONObject

class SalesCompanyWiseActivity : AppCompatActivity(), OnItemClickListener, View.OnClickListener {

    /**
     * Filter value from the intent, sent unchanged as "filter" in the request body.
     */
    private var switch: String? = null
    private var ledgerId: String? = null
    private var companyName: String? = null
    private lateinit var salesCompanyWiseAdapter: SalesCompanyWiseAdapter
    /**
     * The adapter is built with this list in onCreate and is notified after the success callback
     * refills it in place.
     */
    private var salesCompanyWiseModels = ArrayList<SalesPurchaseModel>()
    /**
     * These four animations stay null until onCreate loads them; animateFAB plays them on the fab
     * and on llMenu.
     */
    var fab_open: Animation? = null
    var fab_close: Animation? = null
    var rotate_forward: Animation? = null
    var rotate_backward: Animation? = null
    /**
     * True while llMenu is visible; it starts false, so the first fab tap opens the menu.
     */
    private var isFabOpen = false

    //-----------------------------------------------------------------------------------------------------------------
    // ON CREATE
    //-----------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_company_wise)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)

        // Each extra is null if the caller did not supply it; companyName becomes the toolbar
        // title.
        companyName = intent.getStringExtra("companyName")
        ledgerId = intent.getStringExtra("ledgerId")
        switch = intent.getStringExtra("switch")

        (findViewById(R.id.tvTitle) as TextView).text = companyName

        (findViewById(R.id.ivRightOne) as ImageView).setImageResource(R.drawable.ic_action_info)
        (findViewById(R.id.ivRightTwo) as ImageView).setImageResource(R.drawable.ic_action_filter)
        (findViewById(R.id.ivRightThree) as ImageView).setImageResource(R.drawable.ic_action_share)

        (findViewById(R.id.llLeftOne) as LinearLayout).setOnClickListener { onBackPressed() }

        // Must be assigned before sendRequestLedgerWiseSalesByGrossNet runs, because its callback
        // calls notifyDataSetChanged on this lateinit field.
        salesCompanyWiseAdapter = SalesCompanyWiseAdapter(this, salesCompanyWiseModels, this)

        (findViewById(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        (findViewById(R.id.recyclerView) as RecyclerView).addItemDecoration(dividerItemDecoration)
        (findViewById(R.id.recyclerView) as RecyclerView).adapter = salesCompanyWiseAdapter

        // Starts the load once the list is wired up; rows and totals arrive through the callback
        // inside this method.
        sendRequestLedgerWiseSalesByGrossNet()

        // Loaded once and reused on every toggle, so repeated taps do not reload the resources.
        fab_open = AnimationUtils.loadAnimation(this, R.anim.fab_open)
        fab_close = AnimationUtils.loadAnimation(this, R.anim.fab_close)
        rotate_forward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward)
        rotate_backward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward)

        (findViewById(R.id.fab) as FloatingActionButton).setOnClickListener(this)

        (findViewById(R.id.llSales) as LinearLayout).setOnClickListener(this)

        (findViewById(R.id.tvTotalAmount) as TextView).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

    }

    //-----------------------------------------------------------------------------------------------------------------
    // ON ITEM CLICK
    //-----------------------------------------------------------------------------------------------------------------
    override fun onItemClick(position: Int) {
        // position indexes salesCompanyWiseModels, so it must be a row the adapter is currently
        // showing.
        val bundle = Bundle()
        bundle.putString("voucherNo", salesCompanyWiseModels[position].voucherNo)
        bundle.putString("voucherType", "Sales")
    }

    //-----------------------------------------------------------------------------------------------------------------
    // SEND REQUEST GET LEDGER WISE SALES BY SELECTION
    //-----------------------------------------------------------------------------------------------------------------
    private fun sendRequestLedgerWiseSalesByGrossNet() {
        // Clearing first means each call replaces the rows instead of appending to the previous
        // result.
        salesCompanyWiseModels.clear()
        val jsonObject = JsonObject()
        // The body pairs the logged-in user and company ids with this screen's ledgerId and
        // filter.
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("filter", switch)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("LedgerSales"), jsonObject, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                try {
                    // Expects a "data" object holding "totalSales", "sales" and "return" strings
                    // plus a "voucherDetails" array; a missing key throws into the catch below,
                    // and any views already updated keep their new text.
                    val jsonObjectResponse = JSONObject(response)
                    val jsonObjectData = jsonObjectResponse.getJSONObject("data")
                    val tvTotalAmount = findViewById(R.id.tvTotalAmount) as TextView?
                    if (tvTotalAmount != null) {
                        tvTotalAmount.text = Utility.getFormattedAmount(jsonObjectData.getString("totalSales"))
                    }
                    val tvSales = findViewById(R.id.tvSalesAmount) as TextView?
                    if (tvSales != null) tvSales.text = Utility.getFormattedAmount(jsonObjectData.getString("sales"))
                    (findViewById(R.id.tvReturnNote) as TextView).text = Utility.getFormattedAmount(jsonObjectData.getString("return"))
                    val jsonArrayVoucherDetails = jsonObjectData.getJSONArray("voucherDetails")

                    // Each array element becomes one model built from voucherId, voucherNumber,
                    // voucherDate and salesAmount, in that order; three elements give three rows,
                    // and an empty array leaves the list empty.
                    for (pos in 0 until jsonArrayVoucherDetails.length()) {
                        salesCompanyWiseModels.add(SalesPurchaseModel(jsonArrayVoucherDetails.getJSONObject(pos).getString("voucherId"),
                                jsonArrayVoucherDetails.getJSONObject(pos).getString("voucherNumber"),
                                jsonArrayVoucherDetails.getJSONObject(pos).getString("voucherDate"),
                                jsonArrayVoucherDetails.getJSONObject(pos).getString("salesAmount")))
                    }
                    // Refreshes once, after all rows are added, instead of once per row.
                    salesCompanyWiseAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    // A malformed reply is only logged, so the screen shows no message and keeps
                    // whatever was filled before the error.
                    LogHelper.e(e.message)
                }

            }

            // Request errors are shown to the user in a dialog, with the message passed through as
            // given.
            override fun onFailure(errorMessage: String) {
                ToastHelper.displayDialog(this@SalesCompanyWiseActivity, errorMessage, null)
            }
        })
    }


    /**
     * Toggles the fab menu. When it is open, the fab rotates back, llMenu plays the close
     * animation and is set to GONE. When it is closed, the fab rotates forward and llMenu plays
     * the open animation and becomes VISIBLE. isFabOpen is flipped at the end, so the next call
     * does the opposite.
     */
    private fun animateFAB() {
        if (isFabOpen) {
            if (findViewById<FloatingActionButton>(R.id.fab) != null) findViewById<FloatingActionButton>(R.id.fab).startAnimation(rotate_backward)
            if (findViewById<LinearLayout>(R.id.llMenu) != null) findViewById<LinearLayout>(R.id.llMenu).startAnimation(fab_close)
            (findViewById(R.id.llMenu) as LinearLayout).visibility = View.GONE
            isFabOpen = false
        } else {
            if (findViewById<FloatingActionButton>(R.id.fab) != null) findViewById<FloatingActionButton>(R.id.fab).startAnimation(rotate_forward)
            (findViewById(R.id.llMenu) as LinearLayout).startAnimation(fab_open)
            (findViewById(R.id.llMenu) as LinearLayout).visibility = View.VISIBLE
            isFabOpen = true
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // ON CLICK
    //-----------------------------------------------------------------------------------------------------------------
    override fun onClick(v: View?) {
        // Only the fab id has a branch; a click from any other view matches nothing and has no
        // effect.
        when (v?.id) {
            R.id.fab -> {
                animateFAB()
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // ON BACK PRESSED
    //-----------------------------------------------------------------------------------------------------------------
    override fun onBackPressed() {
        // Back first closes an open search view and leaves the activity in place; only a back
        // press while search is closed ends the activity.
        if (findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen) findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
        else Utility.killActivity(this)
    }

}
