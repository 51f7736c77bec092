/*
 * Shows the company setup screen with its title set, the right toolbar area hidden, and the left
 * toolbar area wired to back navigation. It has no other behaviour.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.views.AutoResizeTextView

class CompanySetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_setup)
        // INVISIBLE hides the right area but still keeps its space in the toolbar layout.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        findViewById<AutoResizeTextView>(R.id.tvTitle).text=resources.getString(R.string.str_setup)

    }
}
