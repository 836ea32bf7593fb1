/*
 * Binds one page per UserBean, showing the name, the current time, a last-address line and buttons
 * whose taps go to callbacks the host assigns. Each bound item view is kept in mapView under its
 * position so the host can look it up later, and getCurrentItem returns the user at a position. On
 * the current user's own row, the address view is handed to myLocationView, the permission
 * ViewSwitcher goes to notPermissionAction and the settings button is hidden. Other rows get their
 * switcher moved to the location text. removeItem also publishes the trimmed list to
 * HomeViewModel.userDataModel.
 */
package com.renlalio.location.adapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

import java.text.SimpleDateFormat
import java.util.Locale

class LocationPagerAdapter2(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    private val listData = arrayListOf<UserBean>()
    /**
     * Filled on every bind, keyed by position; binding again at the same position overwrites that
     * entry.
     */
    var mapView: SparseArray<View> = SparseArray()
    var settingAction: ((UserBean) -> Unit)? = null
    var toSeeAction: ((UserBean) -> Unit)? = null
    var tryUse: (() -> Unit)? = null
    var notPermissionAction: ((ViewSwitcher, View) -> Unit)? = null
    var myLocationView: ((TextView) -> Unit)? = null
    fun getCurrentItem(position: Int): UserBean {
        return listData[position]
    }

    fun setData(list: List<UserBean>) {
        this.listData.clear()
        this.listData.addAll(list)
        notifyDataSetChanged()
    }

    init {
        this.listData.addAll(listData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // A lone page is reset to full size on both axes; with more pages, whatever scale the view
        // already has is left as it is.
        if (itemCount == 1) {
            holder.itemView.scaleY = 1.0f
            holder.itemView.scaleX = 1.0f
        }
        //保存 View
        mapView.put(position, holder.itemView)
        val userBean = listData[position]
        val currentLocation = holder.getView(R.id.currentLocation) as MosaicTextView
        holder.setText(R.id.myselfLabel, userBean.remark)
        // Shows the moment of binding, formatted by simpleDateFormat, and not any time taken from
        // userBean.
        holder.setText(R.id.friendLastDate, simpleDateFormat.format(System.currentTimeMillis()))
        currentLocation.text = "最后位置:${userBean.address}"
        //判断是否是自己
        if (UserInfo2.getUserInfo() == null || userBean.user_id == UserInfo2.getUserInfo()?.user_id) {
            //暴露对外是自己的位置
            myLocationView?.invoke(currentLocation)
        }
        //第一个不打马赛克view
        currentLocation.isMosaic = !(position == 0 || UserInfo2.isVip())
        holder.getView(R.id.myTrack).setOnClickListener {
            clickStatistics("40001_map_track")
            toSeeAction?.invoke(userBean)
        }//自己的不需要
        val friendItemSetting = holder.getView(R.id.friendItemSetting)
        if (userBean == HomeViewModel.myselfUserBean) {
            // 设置的入口隐藏
            friendItemSetting.visibility = View.GONE
        } else {
            friendItemSetting.visibility = View.VISIBLE
        }
        friendItemSetting.setOnClickListener { settingAction?.invoke(userBean) }

        val notPermissionSwitcher: ViewSwitcher = holder.getView(R.id.notPermissionSwitcher) as ViewSwitcher
        // Here the own row is decided by the user_id of HomeViewModel.myselfUserBean rather than
        // by UserInfo2 as above.
        if (userBean.user_id == HomeViewModel.myselfUserBean.user_id) {
            notPermissionAction?.invoke(notPermissionSwitcher, holder.getView(R.id.notPermission))
        } else {
            // A recycled holder may still show the switcher's other child, so showNext flips it
            // until the location text is the visible view.
            if (notPermissionSwitcher.currentView != currentLocation) {
                notPermissionSwitcher.showNext()
            }
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    fun notifyItemChanged(userBean: UserBean) {
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            notifyItemChanged(indexOf)
        }
    }

    fun removeItem(userBean: UserBean) {
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
        // Runs even when the user was not found, assigning the adapter's own list object to
        // userDataModel.
        HomeViewModel.userDataModel.value = listData
    }

    /**
     * Created on first bind and reused afterwards; it formats 24-hour timestamps down to the
     * second.
     */
    private val simpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) }
}
