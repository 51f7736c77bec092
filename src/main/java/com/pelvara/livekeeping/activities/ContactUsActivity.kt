/*
 * Shows the contact-us screen with a titled toolbar and its right action hidden. Both the
 * toolbar's left button and system back close it through Utility.killActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.utils.Utility

import kotlinx.android.synthetic.main.activity_contact_us.*

class ContactUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        llRight.visibility = View.GONE
        tvTitle.text = resources.getString(R.string.str_contact_us)
        // Sends the toolbar button through onBackPressed so both ways out behave the same.
        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
