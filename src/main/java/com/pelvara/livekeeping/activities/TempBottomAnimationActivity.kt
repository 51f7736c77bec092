/*
 * Toggles a menu layout above a floating action button, using paired animations. onCreate loads
 * the four animations once and wires the button to animateFAB. animateFAB checks the menu's
 * current visibility to choose either the closing pair (rotate back, close) or the opening pair
 * (rotate forward, open), then sets the new visibility.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.utils.Utility
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Locale

class TempBottomAnimationActivity : AppCompatActivity() {
    /**
     * These stay null until onCreate loads them, so animateFAB relies on onCreate having run
     * first.
     */
    var fab_open: Animation? = null
    var fab_close: Animation? = null
    var rotate_forward: Animation? = null
    var rotate_backward: Animation? = null
    private var name: String? = null
    private val DEFAULT_TEMPLATE = "dd/MM/yyyy"
    private val formatter: SimpleDateFormat = SimpleDateFormat(DEFAULT_TEMPLATE, Locale.getDefault())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_bottom_animation)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // INVISIBLE hides the right header area but keeps its space in the layout.
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }


        fab_open = AnimationUtils.loadAnimation(this, R.anim.fab_open)
        fab_close = AnimationUtils.loadAnimation(this, R.anim.fab_close)
        rotate_forward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward)
        rotate_backward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { animateFAB() }

    }

    fun animateFAB() {
        val llMenu = findViewById<LinearLayout?>(R.id.llMenu)
        val fab = findViewById<FloatingActionButton?>(R.id.fab)

        // Only VISIBLE counts as open; GONE or INVISIBLE both lead to the opening branch. The !!
        // throws if the layout has no llMenu view.
        if (llMenu!!.visibility == View.VISIBLE) {
            fab?.startAnimation(rotate_backward)
            llMenu?.startAnimation(fab_close)

            llMenu!!.visibility = View.GONE
        } else {
            fab?.startAnimation(rotate_forward)
            llMenu!!.startAnimation(fab_open)

            llMenu!!.visibility = View.VISIBLE
        }
    }



    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
