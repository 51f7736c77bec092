/*
 * Hosts one tab as a stack of child fragments in R.id.llContainer, with a FragmentMore at the
 * root. onViewCreated adds the root only when the child back stack is empty. addFragment and
 * addFragmentAnim push screens onto that stack, and onBackPressed pops them one at a time but
 * never pops the root.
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
import com.pelvara.livekeeping.fragments.FragmentMore

class FragmentTabMore : Fragment() {
    lateinit var fragmentMore: FragmentMore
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
        // The child manager keeps its back stack when only the view is rebuilt, so a nonzero count
        // means the root is already present.
        if (childFragmentManager.backStackEntryCount == 0) {
            fragmentMore = FragmentMore()
            addFragment(fragmentMore)
        }
    }

    /**
     * commit only schedules the transaction, so the new fragment cannot yet be found in
     * llContainer when this method returns.
     */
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
        // With one entry left only the root is showing, and returning false leaves the press to
        // the caller.
        return false
    }

    fun refreshCurrent() {}
    fun fromTabManagement() {
        Toast.makeText(
            context, "from tab management",
            Toast.LENGTH_SHORT
        ).show()
    }
}
