/*
 * Shows the red packets and picture positions the user has sent as one paged list under three
 * tabs, and lets each row be shared, deleted or refunded. The launching intent picks the first tab
 * and the share app by enum name. showType is the single way to change tab: it clears the adapter
 * and starts a reset load. The scroll listener asks load for the next page at the bottom. type and
 * loading are shared by these calls so that late replies for a tab already left are dropped. Row
 * buttons reach the activity through the adapter's three lambdas.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.PositionType
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.TencentUtils.myShareToQQ
import com.renlalio.location.bean.PositionHistoryBean
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.model.PositionHistoryViewModel
import com.renlalio.location.model.PositionResultViewModel
import com.renlalio.location.model.RedPointViewModel
import com.renlalio.location.shareText

/**
 * 定位记录：发出的红包和照片定位，可分享、删除照片、申请红包退款
 */
class PositionHistoryListActivity : AppCompatActivity(R.layout.activity_position_history) {

    /**
     * name is what travels in the intent extra and comes back through valueOf, and tabId is the
     * tab view, so renaming a value or its view breaks that round trip.
     */
    enum class HistoryType(val code: Int, val tabId: Int) {
        all(0, R.id.historyTabAll),
        red(1, R.id.historyTabRed),
        picture(2, R.id.historyTabPicture)
    }

    companion object {
        private const val TYPE_KEY = "history_type_k"
        private const val SHARE_KEY = "share_type_k"
        /**
         * Request code that onActivityResult uses to recognise the CreatePictureActivity result.
         */
        private const val PICTURE_CODE = 131

        /**
         * Both enums go by name; the lazy shareAppType and onCreate turn them back with valueOf,
         * which throws on a name the enum lacks.
         */
        fun getIntent(context: Context, type: HistoryType, shareAppType: ShareAppType): Intent =
            Intent(context, PositionHistoryListActivity::class.java).apply {
                putExtra(TYPE_KEY, type.name)
                putExtra(SHARE_KEY, shareAppType.name)
            }
    }

    /**
     * A missing extra falls back to wechat; being lazy, the intent is read only when share first
     * runs.
     */
    private val shareAppType by lazy {
        ShareAppType.valueOf(intent?.getStringExtra(SHARE_KEY) ?: ShareAppType.wechat.name)
    }
    /**
     * Tab on screen; load copies it so a reply for a tab the user has left can be recognised and
     * ignored.
     */
    private var type = HistoryType.all
    /**
     * True while a request is out; it blocks scroll-triggered page loads but never a reset load.
     */
    private var loading = false

    private val historyViewModel by lazy { ViewModelProvider(this)[PositionHistoryViewModel::class.java] }
    private val resultViewModel by lazy { ViewModelProvider(this)[PositionResultViewModel::class.java] }
    private val redPointViewModel by lazy { ViewModelProvider(this)[RedPointViewModel::class.java] }
    private val myViewModel by lazy { ViewModelProvider(this)[MyViewModel::class.java] }
    private val adapter = HistoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.historyRecycler).apply {
            layoutManager = LinearLayoutManager(this@PositionHistoryListActivity)
            adapter = this@PositionHistoryListActivity.adapter
            // 滑到底部时加载下一页
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // dy > 0 limits this to downward scrolls, and canScrollVertically(1) false
                    // means the last row is fully shown, so each time the bottom is reached one
                    // more page is asked for unless a load is still running.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) load(false)
                }
            })
        }
        HistoryType.values().forEach { historyType ->
            findViewById<View>(historyType.tabId).setOnClickListener { showType(historyType) }
        }
        // The lambdas are read at click time, so a row tapped before they are set does nothing
        // rather than failing.
        adapter.shareAction = { share(it) }
        adapter.deleteAction = { confirmDelete(it) }
        adapter.refundAction = { confirmRefund(it) }
        findViewById<View>(R.id.historyAddPicture).setOnClickListener {
            startActivityForResult(Intent(this, CreatePictureActivity::class.java), PICTURE_CODE)
        }
        // Each call reports the newest server time for its kind, and showDot compares it with the
        // time stored for that tab; the failure callbacks are empty, so a failed check leaves the
        // dot as laid out.
        redPointViewModel.requestRedPacket({ showDot(HistoryType.red, R.id.historyRedDot, it) }, {})
        redPointViewModel.requestPicture({ showDot(HistoryType.picture, R.id.historyPictureDot, it) }, {})
        // If the intent carries no tab, the all tab opens.
        showType(HistoryType.valueOf(intent?.getStringExtra(TYPE_KEY) ?: HistoryType.all.name))
    }

    /** 服务器上有比上次查看更新的记录时显示红点 */
    private fun showDot(historyType: HistoryType, dotId: Int, time: Long) {
        // A kind counts as seen when its own tab or the all tab is open. Example: type picture,
        // red server time 500, stored red time 400 → red dot VISIBLE; with type all it is GONE
        // whatever the times.
        val seen = type == historyType || type == HistoryType.all
        findViewById<View>(dotId).visibility =
            if (!seen && time > RedPointViewModel.getLastUpdateTime(historyType)) View.VISIBLE else View.GONE
    }

    private fun showType(historyType: HistoryType) {
        type = historyType
        HistoryType.values().forEach { findViewById<View>(it.tabId).isSelected = it == historyType }
        findViewById<View>(R.id.historyAddPicture).visibility = if (historyType == HistoryType.picture) View.VISIBLE else View.GONE
        // Opening all or red stamps red as viewed now, and opening all or picture stamps picture,
        // so all clears both dots while red or picture clears only its own.
        val now = System.currentTimeMillis()
        if (historyType != HistoryType.picture) {
            RedPointViewModel.putLastUpdateTime(HistoryType.red, now)
            findViewById<View>(R.id.historyRedDot).visibility = View.GONE
        }
        if (historyType != HistoryType.red) {
            RedPointViewModel.putLastUpdateTime(HistoryType.picture, now)
            findViewById<View>(R.id.historyPictureDot).visibility = View.GONE
        }
        // Clearing first keeps rows of the previous tab off screen while the new first page loads.
        adapter.setData(listOf())
        load(true)
    }

    private fun load(reset: Boolean) {
        // A reset goes out even over a running request; the older reply is then dropped only if
        // the tab changed meanwhile.
        if (loading && !reset) return
        loading = true
        // Example: a load for red is in flight and the user opens picture → the red reply sees
        // loadType red != type picture and is discarded, leaving loading as the picture load set
        // it.
        val loadType = type
        val success: (List<PositionHistoryBean>) -> Unit = {
            if (loadType == type) {
                loading = false
                adapter.addData(it)
                // The empty view follows the whole adapter count, so an empty later page leaves it
                // hidden once earlier rows exist.
                findViewById<View>(R.id.historyEmpty).visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }
        // Failure clears loading for any tab, so the next bottom scroll can try again.
        val fail: (String) -> Unit = {
            loading = false
            toast(it)
        }
        // The when covers every HistoryType, so a new value needs its own reset and request pair
        // here.
        when (type) {
            HistoryType.all -> if (reset) historyViewModel.resetAllList(success, fail) else historyViewModel.requestAllList(success, fail)
            HistoryType.red -> if (reset) historyViewModel.resetRedPacketList(success, fail) else historyViewModel.requestRedPacketList(success, fail)
            HistoryType.picture -> if (reset) historyViewModel.resetPictureList(success, fail) else historyViewModel.requestPictureList(success, fail)
        }
    }

    private fun share(bean: PositionHistoryBean) {
        // The link is fetched on each tap; title, url and des come from the view model, and the
        // bean only supplies the phone for the phone type.
        myViewModel.requestShareLink({ title, url, des ->
            when (shareAppType) {
                ShareAppType.qq -> myShareToQQ(title, url, des)
                // 短信分享时title是收件人号码
                ShareAppType.phone -> shareText(bean.user_phone ?: "", url, shareAppType, des)
                ShareAppType.wechat -> shareText(title, url, shareAppType, des)
            }
        }, { toast(it) })
    }

    private fun confirmDelete(bean: PositionHistoryBean) {
        AlertDialog.Builder(this)
            .setMessage(R.string.history_delete_tip)
            .setPositiveButton(R.string.home_confirm) { _, _ ->
                resultViewModel.deletePicturePosition(bean.id, {
                    // removeItem finds the bean by equals, which PositionHistoryBean does not
                    // override, so only this same instance is removed; if a tab switch already
                    // cleared it, nothing happens.
                    adapter.removeItem(bean)
                    toast("删除成功")
                }, { toast(it) })
            }
            .setNegativeButton(R.string.home_cancel, null)
            .show()
    }

    private fun confirmRefund(bean: PositionHistoryBean) {
        AlertDialog.Builder(this)
            .setMessage(R.string.history_refund_tip)
            .setPositiveButton(R.string.home_confirm) { _, _ ->
                resultViewModel.refundRequest(bean.id, {
                    // The bean is changed in place to the refunded code 2; the rebind then hides
                    // its action button and adds the refunded mark to its time.
                    bean.status = 2
                    adapter.notifyDataSetChanged()
                    toast("退款申请成功")
                }, { toast(it) })
            }
            .setNegativeButton(R.string.home_cancel, null)
            .show()
    }

    /** 照片定位发送成功后重新加载照片记录 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reopening the picture tab clears the list and reloads from the start so the new picture
        // appears; a cancelled create leaves the list untouched.
        if (requestCode == PICTURE_CODE && resultCode == RESULT_OK) showType(HistoryType.picture)
    }

    /**
     * Holds the rows of the tab on screen; paging and tab state stay in the activity, which only
     * calls setData, addData and removeItem.
     */
    class HistoryAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = mutableListOf<PositionHistoryBean>()
        var shareAction: ((PositionHistoryBean) -> Unit)? = null
        var deleteAction: ((PositionHistoryBean) -> Unit)? = null
        var refundAction: ((PositionHistoryBean) -> Unit)? = null

        fun setData(list: List<PositionHistoryBean>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * Appends one page, then rebinds every row rather than only the new range.
         */
        fun addData(list: List<PositionHistoryBean>) {
            listData.addAll(list)
            notifyDataSetChanged()
        }

        fun removeItem(bean: PositionHistoryBean) {
            val index = listData.indexOf(bean)
            if (index != -1) {
                listData.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_position_history, parent, false))

        override fun getItemCount(): Int = listData.size

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val bean = listData[position]
            // Any code other than the red packet code is drawn as a picture row, including the
            // default 0.
            val isRed = bean.positionTypeCode == PositionType.redPacket.code
            val positionType = if (isRed) PositionType.redPacket else PositionType.pictrue
            (holder.getView(R.id.historyIcon) as ImageView).setImageResource(positionType.icon)
            holder.setText(R.id.historyTitle, if (isRed) "红包 ${bean.fred_receive_money}元 → ${bean.user_phone}" else "照片定位 → ${bean.fred_nick}")
            holder.setText(R.id.historyRemark, bean.notice_remark)
            // status 2 on a red row adds the refunded mark here and hides the action button below,
            // so a refund cannot be asked twice from the row.
            holder.setText(R.id.historyTime, bean.create_time + if (isRed && bean.status == 2) "  已退款" else "")
            holder.setText(R.id.historyAction, if (isRed) "退款" else "删除")
            holder.getView(R.id.historyAction).visibility = if (isRed && bean.status == 2) View.GONE else View.VISIBLE
            // Listeners are set again on every bind because holders are reused for other beans.
            holder.getView(R.id.historyAction).setOnClickListener {
                if (isRed) refundAction?.invoke(bean) else deleteAction?.invoke(bean)
            }
            holder.getView(R.id.historyShare).setOnClickListener { shareAction?.invoke(bean) }
        }
    }
}
