/*
 * Hosts one tab as a stack of child fragments in R.id.llContainer, with a FragmentMasterParty at
 * the root. onViewCreated adds the root on first creation and otherwise looks it up from the
 * container. The add methods push screens onto the stack, and onBackPressed pops them, passing the
 * press to the root once the root is the only entry left.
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
import com.pelvara.livekeeping.fragments.FragmentMasterParty

class FragmentTabPartyMaster : Fragment() {
    lateinit var fragmentMastarParty: FragmentMasterParty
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
            fragmentMastarParty = FragmentMasterParty()
            addFragment(fragmentMastarParty)
        } else {
            // The cast expects the fragment currently in llContainer to be the root
            // FragmentMasterParty.
            fragmentMastarParty = childFragmentManager.findFragmentById(R.id.llContainer) as FragmentMasterParty
        }
    }


    fun addFragment(fragment: Fragment) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.llContainer, fragment, "fragment")
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * Runs the same transaction as addFragment, so screens pushed either way are popped the same
     * way by onBackPressed.
     */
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
        // When only the root remains, its own onBackPressed result is returned as this tab's
        // answer.
        return fragmentMastarParty.onBackPressed()
    }
    fun fromTabManagement() {
        Toast.makeText(
            context, "from tab management",
            Toast.LENGTH_SHORT
        ).show()
    }
}
