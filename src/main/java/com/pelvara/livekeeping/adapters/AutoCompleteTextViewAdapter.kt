/*
 * Supplies suggestions for an autocomplete field by matching a list of strings as case-insensitive
 * substrings. It keeps two copies of the input: stringsAll stays as the full source, and strings
 * holds the entries currently shown. Counts, items and views are all read from strings. The filter
 * builds matches in performFiltering, which Filter runs off the UI thread, then publishResults
 * refills strings and notifies the view. getSelectedModel maps a shown position back to the
 * matching entry in the full list.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import java.util.Locale

class AutoCompleteTextViewAdapter(private val mContext: Context, data: ArrayList<String>) :
    ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, data) {
    private val strings: ArrayList<String>
    private val stringsAll: ArrayList<String>
    /**
     * Counts the filtered copy rather than the superclass's data, so the dropdown shows only
     * matches.
     */
    override fun getCount(): Int {
        return strings.size
    }

    override fun getItem(position: Int): String {
        return strings[position]
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Reuses a recycled row when one is supplied and inflates a new one otherwise.
        var convertView = convertView
        try {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_1, parent, false)
            }
            (convertView!!.findViewById<View>(android.R.id.text1) as TextView)
                .text = getItem(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return convertView!!
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val current: ArrayList<String>
                if (constraint != null) {
                    current = ArrayList()
                    for (t in stringsAll) {
                        // Both sides are lowercased with the default locale, so "ap" matches
                        // "Apple" and "Grape".
                        if (t.lowercase(Locale.getDefault())
                                .contains(constraint.toString().lowercase(Locale.getDefault()))
                        ) {
                            current.add(t)
                        }
                    }
                } else {
                    // A null constraint returns the full list itself as the result, not a copy.
                    current = stringsAll
                }
                results.values = current
                results.count = current.size
                return results
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // Cleared first; when a non-null constraint finds no matches, strings stays empty
                // and no notify call is made.
                strings.clear()
                if (results != null && results.count > 0) {
                    val c = results.values as List<*>
                    for (`object` in c) {
                        if (`object` is String) {
                            strings.add(`object`)
                        }
                    }
                    notifyDataSetChanged()
                } else if (constraint == null) {
                    strings.addAll(stringsAll)
                    // A null constraint with no results restores every entry and invalidates the
                    // list.
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    /**
     * Returns the first full-list entry equal to the shown entry at position, or the first
     * full-list entry when none is equal.
     */
    fun getSelectedModel(
        position: Int
    ): String {
        for (i in 0 until stringsAll.size) {
            if (stringsAll[i] == strings[position]) {
                return stringsAll[i]
            }
        }
        return stringsAll[0]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions within the filtered list, so they change whenever the filter changes.
        return position.toLong()
    }

    init {
        // Both lists are copies, so clearing strings never touches stringsAll or the caller's
        // list.
        strings = ArrayList(data)
        stringsAll = ArrayList(data)
    }
}
