/*
 * Shows contacts with a selectable marker, wrapping each UserBean in a SelectorUserBean that
 * carries its selection flag. The constructor and setData both build new wrappers from the given
 * users, so setData drops any earlier selection. After the user taps rows, nowChoiceData reads
 * back the chosen contact.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean

class CareLinkManAdapter(list: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Wrappers kept in display order, so a position passed to onBindViewHolder indexes straight
     * into this list.
     */
    val dataBeanList = arrayListOf<SelectorUserBean>()

    init {
        dataBeanList.addAll(list.map { SelectorUserBean(it) })
    }

    fun setData(list: List<UserBean>) {
        dataBeanList.clear()
        dataBeanList.addAll(list.map { SelectorUserBean(it) })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_care_linkman, parent, false)
        return BaseViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataBeanList.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = dataBeanList[position]
        // 设置是否选中的状态
        holder.getView(R.id.urgentChoice).isSelected = bean.isSelector
        holder.setText(R.id.urgentLabel, bean.userBean.user_mobile)
        holder.setText(R.id.linkManName, bean.userBean.remark)
        // 点击切换选中状态
        holder.itemView.setOnClickListener {
            // Choosing a row clears every other row, so at most one is selected and nowChoiceData
            // returns the one the user chose last.
            dataBeanList.forEach { other -> if (other !== bean) other.isSelector = false }
            // Because this toggles rather than sets, tapping the selected row again leaves no row
            // selected, and nowChoiceData then returns null.
            bean.isSelector = !bean.isSelector
            it.isSelected = bean.isSelector
            notifyDataSetChanged()
        }
    }

    /**
     * The user of the first selected wrapper, or null when no wrapper is selected.
     */
    val nowChoiceData: UserBean?
        get() = dataBeanList.firstOrNull { it.isSelector }?.userBean
}
