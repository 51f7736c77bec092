/*
 * Shows a profit-and-loss report screen. It takes optional date-range and name extras from the
 * launching intent and reformats the dates from yyyy-MM-dd to dd MMM yy for the header. The list
 * rows are read from the profit-and-loss models held on the ApplicationLoader singleton and are
 * not fetched here. Back navigation goes through Utility.killActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ProfitAndLossAdapter
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.utils.Utility
import kotlinx.android.synthetic.main.activity_profit_and_loss_second.*

class ProfitAndLossSecondActivity : AppCompatActivity() {

    private lateinit var profitAndLossAdapter: ProfitAndLossAdapter

    // These stay empty when the matching extra is absent, so a missing start date makes the header
    // text begin with " To ".
    private var startDate = ""
    private var endDate = ""

    private val onItemClickListener = ProfitAndLossSecondActivityItemClickListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profit_and_loss_second)
        setSupportActionBar(toolbar)

        // For example, an extra of "2024-04-01" is converted from the yyyy-MM-dd pattern to the dd
        // MMM yy pattern before display.
        if(intent.hasExtra("startDate")){
            startDate = DateHelper.getFormattedDate("yyyy-MM-dd",
                "dd MMM yy", intent.getStringExtra("startDate"))
        }

        if(intent.hasExtra("endDate")){
            endDate  = DateHelper.getFormattedDate("yyyy-MM-dd",
                "dd MMM yy", intent.getStringExtra("endDate"))
        }

        tvTitle.text = resources.getString(R.string.str_profit_loss)
        tvDate.text = startDate + " To " + endDate

        if(intent.hasExtra("name")){
            tvName.text = intent.getStringExtra("name")
        }

        llLeft.setOnClickListener { onBackPressed() }
        // INVISIBLE hides the right toolbar button but keeps its layout space.
        llRight.visibility = View.INVISIBLE

        val profitAndLossModels = ApplicationLoader.getInstance().profitAndLossModels
        profitAndLossAdapter = ProfitAndLossAdapter(this, profitAndLossModels, onItemClickListener)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = profitAndLossAdapter

        // A pull-to-refresh only stops the spinner; no data is reloaded, so the list stays as it
        // was.
        swipeToRefresh.setOnRefreshListener { swipeToRefresh.isRefreshing = false }
    }

    // Both the toolbar back button and the system back action end up here, replacing the default
    // back handling.
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
