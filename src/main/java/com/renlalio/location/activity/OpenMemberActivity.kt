/*
 * Lists VIP plans and pays for the chosen one. The plan list goes from OpenMemberViewModel into
 * VipAdapter, whose choice pay reads. pay needs a plan and a logged-in user, then picks a route.
 * Both routes end in the same success lambda, which refreshes the user and closes the page. The
 * WeChat button follows the observed pay type, and the trial button follows PagerEnum's free-trial
 * state at creation.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.LakalaPay
import com.renlalio.location.model.OpenMemberViewModel
import java.text.NumberFormat

/**
 * 开通会员：选择套餐后用支付宝或微信（按后台的微信支付类型走微信App或拉卡拉）支付，或申请试用
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member) {

    private val openMemberViewModel by lazy { ViewModelProvider(this)[OpenMemberViewModel::class.java] }
    /**
     * Created together with the activity, so pay can read choice before the list loads; choice is
     * null until then.
     */
    private val adapter = VipAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.vipRecycler).apply {
            layoutManager = LinearLayoutManager(this@OpenMemberActivity)
            adapter = this@OpenMemberActivity.adapter
        }
        // A logged-out user is sent as user_id 0.
        openMemberViewModel.getVipList(UserInfo2.userInfo?.user_id ?: 0, {
            adapter.setData(it)
        }, { toast(it) })

        // 微信支付类型：app走微信SDK，lakala走拉卡拉收银台，not不显示微信支付
        OpenMemberViewModel.getWePaySwitch()
        // The WeChat button is hidden while the value is still null, as well as for not.
        OpenMemberViewModel.getWeChatPayType().observe(this) {
            findViewById<View>(R.id.payWx).visibility =
                if (it == null || it == OpenMemberViewModel.WeChatType.not) View.GONE else View.VISIBLE
        }
        // Read once at creation; a later change of the switch does not update the button.
        findViewById<View>(R.id.tryTrial).visibility =
            if (PagerEnum.getFreetrialSwitch().state) View.VISIBLE else View.GONE

        findViewById<View>(R.id.payAli).setOnClickListener { pay(PayType.ali) }
        findViewById<View>(R.id.payWx).setOnClickListener { pay(PayType.wx) }
        findViewById<View>(R.id.tryTrial).setOnClickListener {
            PagerEnum.tryTrial { success, msg ->
                toast(msg)
                // Stays open on failure, so a plan can still be bought instead.
                if (success) finish()
            }
        }
    }

    private fun pay(type: PayType) {
        // setData always resets the choice to index 0, so a null choice here means the list is
        // empty or not loaded yet.
        val vip = adapter.choice ?: run {
            toast("请选择会员套餐")
            return
        }
        // Without a user, this starts one-click login and returns; pay has to be tapped again
        // after logging in.
        if (UserInfo2.userInfo == null) {
            OneClickLogin(this).getLoginToken()
            return
        }
        clickStatistics("30006_pay_${type.type}")
        // Shared by both routes. visitorLogin starts a server refresh of the user, and the page
        // finishes without waiting for it.
        val success = {
            toast("支付成功")
            UserInfo2.visitorLogin()
            finish()
        }
        // The Lakala route is taken only for WeChat with the lakala type. Alipay and every other
        // WeChat case, including a null type, go through payByWxOrAli2.
        if (type == PayType.wx && OpenMemberViewModel.getWeChatPayType().value == OpenMemberViewModel.WeChatType.lakala) {
            // The lambda returns true once the stored expire time differs from oldExpireTime.
            // visitorLogin is asynchronous, so any single call may still see the previous value.
            LakalaPay(this, UserInfo2.userInfo?.vip_expire_time ?: "").apply {
                setPaySuccessCall(success)
            }.startWxPay(PayBean2.getPayParameter(vip, type)) { oldExpireTime ->
                // 从收银台回来后刷新用户，直到会员到期时间改变
                UserInfo2.visitorLogin()
                (UserInfo2.userInfo?.vip_expire_time ?: "") != oldExpireTime
            }
        } else {
            openMemberViewModel.payByWxOrAli2(this, PayBean2.getPayParameter(vip, type), type, success) { toast(it) }
        }
    }

    /**
     * Single-choice list: choiceIndex marks the selected row and starts at the first plan.
     */
    class VipAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = mutableListOf<VipInfo>()
        private var choiceIndex = 0
        /**
         * Prices use the default locale with at most two decimals, for example 6.666 shows as 6.67
         * and 19.9 stays 19.9.
         */
        private val format = NumberFormat.getInstance().apply { maximumFractionDigits = 2 }

        /**
         * Null when the list is empty.
         */
        val choice: VipInfo? get() = listData.getOrNull(choiceIndex)

        fun setData(list: List<VipInfo>) {
            listData.clear()
            listData.addAll(list)
            choiceIndex = 0
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_vip, parent, false))

        override fun getItemCount(): Int = listData.size

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val vip = listData[position]
            holder.setText(R.id.vipName, "${vip.name} ${vip.describe}")
            holder.setText(R.id.vipPrice, "¥${format.format(vip.now_price)}  原价¥${format.format(vip.original_price)}  每天¥${format.format(vip.dayPrice)}")
            // Marks the chosen row through the view's selected state.
            holder.itemView.isSelected = position == choiceIndex
            holder.itemView.setOnClickListener {
                // adapterPosition is read at click time because the bound position may be stale.
                // It is -1 during a pending update, which would make choice null.
                // notifyDataSetChanged rebinds every row so the old selection clears.
                choiceIndex = holder.adapterPosition
                notifyDataSetChanged()
            }
        }
    }
}
