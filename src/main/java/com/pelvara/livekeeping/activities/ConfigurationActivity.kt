/*
 * Shows the configuration menu, where each row opens a separate settings screen through
 * Utility.callActivity: currency, invoice, outstanding and Google Assistant. The toolbar back area
 * and the system back button both end in the overridden onBackPressed, which closes the screen
 * with Utility.killActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView

class ConfigurationActivity : AppCompatActivity() {

     override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          setContentView(R.layout.activity_configuration)

          findViewById<AutoResizeTextView>(R.id.tvTitle)?.apply { text = resources.getString(R.string.str_configuration) }
          findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
          // INVISIBLE hides the right toolbar area but keeps its layout space, unlike GONE.
          findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

          findViewById<LinearLayout>(R.id.llSelectCurrency).setOnClickListener {
               Utility.callActivity(this, ConfigurationCurrencyActivity::class.java);
          }

          findViewById<LinearLayout>(R.id.llInvoice).setOnClickListener {
               Utility.callActivity(this, ConfigurationInvoiceActivity::class.java);
          }

          findViewById<LinearLayout>(R.id.llOutstanding).setOnClickListener {
               Utility.callActivity(this, OutStandingConfigActivity::class.java);
          }

          // This row is a RelativeLayout, unlike the LinearLayout rows above, so the findViewById
          // type must match or the cast fails.
          findViewById<RelativeLayout>(R.id.llIsgoogleAssistent).setOnClickListener {
               Utility.callActivity(this, ConfigurationGoogleAssistantActivity::class.java);
          }
     }

     /**
      * The toolbar back click above also goes through this override, so both back paths close the
      * screen the same way.
      */
     override fun onBackPressed() {
          Utility.killActivity(this);
     }
}
