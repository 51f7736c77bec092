/*
 * Passes the logout dialog's item click to FragmentMore, ignoring position, to start logout.
 */
package com.pelvara.livekeeping.fragments

import com.pelvara.livekeeping.interfaces.OnItemClickListener

class LogoutItemClickListener(private var fragment: FragmentMore) : OnItemClickListener {
    override fun onItemClick(position: Int) {
        fragment.sendRequestLogout()
    }
}
