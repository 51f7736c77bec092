package com.pelvara.livekeeping.activities

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailSummaryAdapter
import com.pelvara.livekeeping.models.PartyDetailsSummaryModel
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import java.util.ArrayList

class MasterPartyDetailsActivity : AppCompatActivity(),
    SearchingViewTwo.OnQueryTextListener {

    private lateinit var partyDetailSummaryAdapter: PartyDetailSummaryAdapter
    private var partyDetailsSummaryModels = ArrayList<PartyDetailsSummaryModel>()

    // Switches the screen into its summary view: shows the summary list, hides the others,
    // recolours the tab labels, clears the summary data and reloads it.
    private fun showSummary() {
        screenStatus = 0

        val layoutOne = findViewById<LinearLayout>(R.id.llRightOne)
        layoutOne.visibility = View.GONE
        val recyclerViewSummary = findViewById<RecyclerView>(R.id.recyclerViewSummary)
        recyclerViewSummary.visibility = View.VISIBLE
        val recyclerViewSold = findViewById<RecyclerView>(R.id.recyclerViewSold)
        recyclerViewSold.visibility = View.GONE
        val recyclerViewPurchased = findViewById<RecyclerView>(R.id.recyclerViewPurchased)
        recyclerViewPurchased.visibility = View.GONE

        // The selected tab gets the primary background with white text, and the other two get the
        // reverse.
        findViewById<TextView>(R.id.tvSummary).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvSold).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorWhite))

        findViewById<TextView>(R.id.tvSummary).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id.tvSold).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id.tvPurchased).setTextColor(resources.getColor(R.color.colorPrimary))
        // The list is emptied and the adapter told before callSummary refills it, so old rows are
        // not left on screen. The adapter must already be assigned here, or the lateinit access
        // throws.
        partyDetailsSummaryModels.clear()
        partyDetailSummaryAdapter.notifyDataSetChanged()
        callSummary()
    }

    companion object {
        /**
         * Kept in the companion object, so the value is shared by every instance of this activity
         * and outlives a recreated one; 0 marks the summary view.
         */
        private var screenStatus = 0
    }
}
