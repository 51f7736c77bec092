/*
 * Shows one row per logged-in session, labelling each with the device name and type, and reports
 * taps on a row's logout text to the supplied listener by list position. The adapter itself never
 * changes the list, so the row count and bindings follow whatever list the caller passed in.
 */
package com.pelvara.livekeeping.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LoggedInUserModel

class LoggedInUserAdapter(
    private val mContext: Context,
    private val originalModels: List<LoggedInUserModel>,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<LoggedInUserAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rlParent: LinearLayout? = view.findViewById(R.id.llParent)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvLogout: TextView? = view.findViewById(R.id.tvLogout)
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_activity_logged_in_user, parent, false)
        return MyViewHolder(itemView)
    }

    @SuppressLint("InflateParams")

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // An empty device name falls back to the type alone, so name "" with type "Tablet" shows
        // "Tablet", while name "Office" with type "Tablet" shows "Office (Tablet)".
        getItem(position).let { model ->
            holder.tvName!!.text =
                if (model.deviceName.isEmpty()) model.deviceType else "${model.deviceName} (${model.deviceType})"
            // The listener receives the position captured when the row was bound, not the model,
            // so the caller looks the session up itself, for example through getItem.
            holder.tvLogout!!.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }
        }
    }

    fun getItem(position: Int): LoggedInUserModel {
        return originalModels[position]
    }
}
