/*
 * Hosts one tab as a stack of child fragments in R.id.llContainer, with a FragmentDashboard at the
 * root. onViewCreated adds that root or finds it again, addFragment and addFragmentAnim push
 * further screens, and onBackPressed pops them until only the root is left. All of this runs
 * through childFragmentManager, so this tab's stack is kept apart from the stacks of other tabs.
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
import com.pelvara.livekeeping.fragments.FragmentDashboard

class FragmentTabDashboard : Fragment() {
    lateinit var fragmentDashboard: FragmentDashboard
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
        // A count of zero means no root has been added yet. A nonzero count means the child
        // manager outlived a rebuilt view, so the existing root is looked up instead of stacking a
        // second one.
        if (childFragmentManager.backStackEntryCount == 0) {
            fragmentDashboard = FragmentDashboard()
            addFragment(fragmentDashboard)
        } else {
            fragmentDashboard = childFragmentManager.findFragmentById(R.id.llContainer) as FragmentDashboard
        }
    }


    fun addFragment(fragment: Fragment) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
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

    /**
     * Returns true when it popped a screen, for example when the count drops from 2 to 1. At a
     * count of 1 it returns false, which leaves the press to the caller.
     */
    fun onBackPressed(): Boolean {
        val childFM: FragmentManager = childFragmentManager
        // The first back stack entry is the tab's root fragment; only pop what lies above it
        if (childFM.backStackEntryCount > 1) {
            childFM.popBackStack()
            return true
        }
        return false
    }
    fun fromTabManagement() {
        Toast.makeText(
            context, "from tab management",
            Toast.LENGTH_SHORT
        ).show()
    }
}
