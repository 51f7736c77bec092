/*
 * Shows the back entry menu screen. onCreate inflates the layout, sets the shared title text and
 * wires four click targets: the left arrow calls onBackPressed, and three rows each start one list
 * activity through Utility.callActivity. Leaving the screen, by the arrow or by system back,
 * always goes through Utility.killActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView

/**
 * Back entry menu: opens the lists of vouchers, ledgers and stock items created from the app.
 */
class BackEntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_entry)
        findViewById<AutoResizeTextView>(R.id.tvTitle).text = resources.getString(R.string.str_back_entry)
        // The arrow calls onBackPressed rather than finishing directly, so both ways out share the
        // override below.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.llVouchers).setOnClickListener {
            Utility.callActivity(this, CreatedVoucherActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.llLedgers).setOnClickListener {
            Utility.callActivity(this, CreatedLedgerActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.llStockItems).setOnClickListener {
            Utility.callActivity(this, CreatedItemActivity::class.java)
        }
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
