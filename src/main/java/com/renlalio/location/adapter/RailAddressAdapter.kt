/*
 * Lists the fences set for one friend, always followed by one extra last row that runs the add
 * action. The owner sets the three callbacks, fills the fences with setData and drops one with
 * removeItem. isEmptyData looks only at the fences, never the add row. A position maps to listData
 * by index, except the last position, which is reserved for the add row.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.RailAddressBean

/**
 * Fences of one friend, with an "add" row at the bottom; a click edits a fence, a long click
 * deletes it.
 */
class RailAddressAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = arrayListOf<RailAddressBean>()
    private var addAddressAction: (() -> Unit)? = null
    private var clickItem: ((RailAddressBean) -> Unit)? = null
    private var longClickItem: ((RailAddressBean) -> Unit)? = null

    companion object {
        /**
         * -1 cannot clash with the default view type 0 that super gives every fence row.
         */
        private const val BOTTOM_ITEM_TYPE: Int = -1
    }

    fun setAddAddressAction(action: () -> Unit) {
        addAddressAction = action
    }

    fun setClickItem(action: (RailAddressBean) -> Unit) {
        clickItem = action
    }

    fun setLongClickItem(action: (RailAddressBean) -> Unit) {
        longClickItem = action
    }

    fun setData(list: List<RailAddressBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    fun removeItem(bean: RailAddressBean) {
        // indexOf relies on equals, which RailAddressBean does not override, so only the same
        // instance is found; a bean not in the list is ignored.
        val indexOf = listData.indexOf(bean)
        if (indexOf != -1) {
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    fun isEmptyData(): Boolean = listData.isEmpty()

    /**
     * The extra one is the add row; with no fences the count is 1 and position 0 is the add row.
     */
    override fun getItemCount(): Int = listData.size + 1

    /**
     * Example: 2 fences → count 3; positions 0 and 1 are fences and position 2 is the add row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == itemCount - 1) BOTTOM_ITEM_TYPE else super.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layout = if (viewType == BOTTOM_ITEM_TYPE) R.layout.item_rail_address_add else R.layout.item_rail_address
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == BOTTOM_ITEM_TYPE) {
            holder.itemView.setOnClickListener { addAddressAction?.invoke() }
            return
        }
        val bean = listData[position]
        // A null or empty remark falls back to the place text for the title line.
        holder.setText(R.id.railRemark, if (bean.remark.isNullOrEmpty()) bean.place_str else bean.remark)
        holder.setText(R.id.railPlace, bean.place_str)
        holder.setText(R.id.railDistance, "${bean.distance}m")
        holder.itemView.setOnClickListener { clickItem?.invoke(bean) }
        holder.itemView.setOnLongClickListener {
            longClickItem?.invoke(bean)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }
}
