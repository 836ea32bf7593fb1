/*
 * Lists the user's friends and then one footer row, whose buttons pass their clicks to
 * addFriendAction and urgentAction. The host assigns the nullable callbacks and replaces the data
 * through setData, and each friend row passes its taps to those callbacks with its UserBean. A row
 * equal to HomeViewModel.myselfUserBean hides its settings button and sends a whole-row tap to
 * myselfAction, while every other row sends it to settingAction. The last-address text is masked
 * unless the row is first or the user is a VIP.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = arrayListOf<UserBean>()
    /**
     * Read from HomeViewModel on first use and kept after that; rows are matched against it with
     * equals.
     */
    private val myselfUserBean: UserBean by lazy { HomeViewModel.myselfUserBean }
    var myselfAction: ((UserBean) -> Unit)? = null
    var reRemarksAction: ((UserBean) -> Unit)? = null
    var settingAction: ((UserBean) -> Unit)? = null
    var itemAction: ((UserBean) -> Unit)? = null

    //数据底部操作
    var addFriendAction: ((View) -> Unit)? = null
    var urgentAction: ((View) -> Unit)? = null

    companion object {
        private const val BOTTOM_ITEM_TYPE: Int = -1
    }

    fun setData(list: List<UserBean>) {
        this.listData.clear()
        this.listData.addAll(list)
        notifyDataSetChanged()
    }

    init {
        this.listData.addAll(listData)
    }

    override fun getItemCount(): Int {
        // The extra slot is the footer, so an empty list still shows one row.
        return listData.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The last position is always the footer. For example, with 3 friends position 3 is the
        // footer, and positions 0 to 2 come from listData.
        return if (position == itemCount - 1) {
            BOTTOM_ITEM_TYPE
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View = if (viewType == BOTTOM_ITEM_TYPE) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_friend_list_bottom, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_friend_list_new, parent, false)
        }
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == BOTTOM_ITEM_TYPE) {
            holder.getView(R.id.addFriendView).setOnClickListener { addFriendAction?.invoke(it) }
            holder.getView(R.id.urgentBtn).setOnClickListener { urgentAction?.invoke(it) }
        } else {
            val userBean = listData[position]
            holder.setText(R.id.friendItemName, userBean.remark)
            holder.setText(R.id.friendItemDate, userBean.create_time)
            holder.setText(R.id.lastAddress, "最后位置:${userBean.address}")
            (holder.getView(R.id.lastAddress) as MosaicTextView).isMosaic = !(position == 0 || UserInfo2.isVip())
            holder.getView(R.id.friendItemName).setOnClickListener { reRemarksAction?.invoke(userBean) }
            holder.getView(R.id.friendItemSetting).setOnClickListener { settingAction?.invoke(userBean) }
            if (userBean == myselfUserBean) {
                // 设置的入口隐藏
                holder.getView(R.id.friendItemSetting).visibility = View.INVISIBLE
            } else {
                holder.getView(R.id.friendItemSetting).visibility = View.VISIBLE
            }
            // 点击 条目
            holder.itemView.setOnClickListener {
                if (userBean == myselfUserBean) {
                    myselfAction?.invoke(userBean)
                } else {
                    settingAction?.invoke(userBean)
                }
            }
        }
    }

    fun notifyItemChanged(userBean: UserBean) {
        // indexOf matches by equals, so the caller's instance need not be the one stored in the
        // list; a user that matches nothing is ignored.
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            notifyItemChanged(indexOf)
        }
    }

    fun removeItem(userBean: UserBean) {
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            // Removing an entry shifts later rows and the footer up by one, and notifyItemRemoved
            // tells RecyclerView about that single removal.
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }


}
