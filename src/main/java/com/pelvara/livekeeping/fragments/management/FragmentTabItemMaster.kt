/*
 * Hosts one tab as a stack of child fragments in R.id.llContainer, with a FragmentMasterItem at
 * the root. onViewCreated adds that root or finds it again, the add methods push more screens, and
 * onBackPressed pops them. Once only the root remains, the back press is handed to the root
 * itself, so the root can react before the tab gives up the press.
 */
package com.pelvara.livekeeping.fragments.management

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.fragments.FragmentMasterItem

class FragmentTabItemMaster : Fragment() {
    /**
     * Assigned in onViewCreated and read by onBackPressed, so back handling relies on the view
     * having been created first.
     */
    lateinit var fragmentMastarItem: FragmentMasterItem
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (childFragmentManager.backStackEntryCount == 0) {
            fragmentMastarItem = FragmentMasterItem()
            addFragment(fragmentMastarItem)
        } else {
            fragmentMastarItem = childFragmentManager.findFragmentById(R.id.llContainer) as FragmentMasterItem
        }
    }


    fun addFragment(fragment: Fragment) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        // replace swaps out whatever sits in llContainer, and addToBackStack(null) records that
        // swap so popBackStack brings back the previous screen. Because of this, the root counts
        // as the first entry.
        ft.replace(R.id.llContainer, fragment, "fragment")
        ft.addToBackStack(null)
        ft.commit()
    }

    fun addFragmentAnim(fragment: Fragment) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.llContainer, fragment, "fragment")
        ft.addToBackStack(null)
        ft.commit()
    }

    fun onBackPressed(): Boolean {
        val childFM: FragmentManager = childFragmentManager
        // The first back stack entry is the tab's root fragment; only pop what lies above it
        if (childFM.backStackEntryCount > 1) {
            childFM.popBackStack()
            return true
        }
        // With only the root left, the root's own onBackPressed decides whether the press is
        // consumed.
        return fragmentMastarItem.onBackPressed()
    }
    fun fromTabManagement() {
        Toast.makeText(
            context, "from tab management",
            Toast.LENGTH_SHORT
        ).show()
    }
}
