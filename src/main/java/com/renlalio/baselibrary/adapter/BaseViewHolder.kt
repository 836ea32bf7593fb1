/*
 * A RecyclerView holder that caches child views by id, so findViewById runs once per id for each
 * holder.
 */
package com.renlalio.baselibrary.adapter

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val views = SparseArray<View>()

    fun getView(id: Int): View =
        views[id] ?: itemView.findViewById<View>(id).also { views.put(id, it) }

    /**
     * Casts the view to TextView, so id must name a TextView or a subclass of it.
     */
    fun setText(id: Int, text: CharSequence?) {
        (getView(id) as TextView).text = text
    }
}
