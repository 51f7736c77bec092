/*
 * Hosts one tab as a stack of child fragments in R.id.llContainer, with a FragmentReports at the
 * root. Unlike the sibling tabs, it keeps no reference to the root and decides whether to add one
 * by looking at the container. The add methods push screens, and onBackPressed pops them without
 * ever removing the root.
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
import com.pelvara.livekeeping.fragments.FragmentReports

class FragmentTabReports : Fragment() {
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
        // This checks the container rather than the back stack count. Any fragment already in
        // llContainer, root or not, means the tab was built before and must not get a second root.
        if (childFragmentManager.findFragmentById(R.id.llContainer) == null) {
            addFragment(FragmentReports())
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

    fun onBackPressed(): Boolean {
        val childFM: FragmentManager = childFragmentManager
        // The first back stack entry is the tab's root fragment; only pop what lies above it
        if (childFM.backStackEntryCount > 1) {
            childFM.popBackStack()
            return true
        }
        // A count of 1 or 0 means nothing lies above the root, so the press is left to the caller.
        return false
    }

    fun fromTabManagement() {
        Toast.makeText(
            context, "from tab management",
            Toast.LENGTH_SHORT
        ).show()
    }
}
