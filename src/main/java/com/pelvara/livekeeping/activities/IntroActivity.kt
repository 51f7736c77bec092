/*
 * Shows a three-slide introduction in a ViewPager with a page indicator, then leads to login. init
 * fills introModels with a drawable, a title and a text for each slide before CustomPagerAdapter
 * is set, and the adapter builds each page from that list by position. The Get Started button sets
 * the session flag to false through SessionManager, opens LoginActivity and finishes this
 * activity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.prefs.SessionManager
import com.pelvara.livekeeping.utils.Utility

import kotlinx.android.synthetic.main.activity_intro.*

class IntroActivity : AppCompatActivity() {

    // init fills this list before the pager adapter is attached; getCount and instantiateItem read
    // it, so its size is the number of slides.
    var introModels = ArrayList<IntroModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        init()
    }

    private fun init() {
        btnGetStarted.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The SessionManager flag is set to false before leaving for LoginActivity;
                // finish() then closes the intro, so Back from the login screen does not return
                // here.
                SessionManager.setSessionBoolean(false)
                Utility.callActivity(this@IntroActivity, LoginActivity::class.java)
                finish()
            }
        })

        introModels = ArrayList()
        introModels.add(
            IntroModel(
                R.drawable.ic_real_time,
                "Real Time",
                "Time is precious and so is updating of data. Live Keeping mobile app accesses your Tally ERP9 on your desktop in almost real time."
            )
        )
        introModels.add(
            IntroModel(
                R.drawable.ic_secure,
                "100% Secure",
                "Live Keeping desktop app syncs the data with Tally ERP9 on your desktop and encrypts to store in on your computer."
            )
        )
        introModels.add(
            IntroModel(
                R.drawable.ic_notification,
                "Notifications",
                "Live Keeping lets you stay updated on every move in your business. It notifies you every day about your previous day\u2019s sales, purchase, receipts, payments etc."
            )
        )

        view_pager.adapter = CustomPagerAdapter()

        circle_indicator_pager.setViewPager(view_pager)
    }

    inner class CustomPagerAdapter : PagerAdapter() {

        /**
         * Each page is inflated with attachToRoot false, filled from introModels[position], added
         * to the container by hand and returned as its own key. isViewFromObject matches that view
         * by identity, and destroyItem removes the same view.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(this@IntroActivity)

            val layout =
                inflater.inflate(R.layout.row_activity_intro, container, false) as ViewGroup
            layout.findViewById<ImageView>(R.id.ivName)
                .setImageResource(introModels[position].image)
            layout.findViewById<TextView>(R.id.tvName).text = introModels[position].name
            layout.findViewById<TextView>(R.id.tvText).text = introModels[position].text

            container.addView(layout)

            return layout
        }

        override fun getCount(): Int {
            return introModels.size
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

    // image holds a drawable resource id; as an inner class, each instance keeps a reference to
    // the activity.
    inner class IntroModel(
        var image: Int = 0,
        var name: String = "",
        var text: String = ""
    )
}
