/*
 * Lists the user's messages one category at a time, loading page by page, and lets the user agree
 * to or refuse pending friend invites. showType is the only way to change category: it marks the
 * tab and loads page 1, while the scroll listener loads page + 1. type, page and loading are
 * shared so a late reply for an old tab is dropped and scrolls do not stack requests. An answer
 * updates the bean in place, and agreeing also refreshes the home friend list.
 */
package com.renlalio.location.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel

/**
 * 消息列表：按类型分页显示，好友邀请可同意或拒绝
 */
class MessageFragment : Fragment(R.layout.fragment_message) {

    /**
     * id is the category the backend files the message under; all is no category of its own.
     */
    enum class MessageType(val label: String, val id: Int, val tabId: Int) {
        /**
         * all has tabId 0, which is no view, so every tab loop filters it out and it never becomes
         * type here.
         */
        all("全部", 0, 0),
        invite("好友邀请", 1, R.id.messageTabInvite),
        help("紧急求助", 2, R.id.messageTabHelp),
        rail("围栏提醒", 3, R.id.messageTabRail),
        notice("系统通知", 4, R.id.messageTabNotice)
    }

    private val messageViewModel by lazy { ViewModelProvider(this)[MessageViewModel::class.java] }
    private val adapter = MessageAdapter()
    /**
     * The page opens on the invite tab.
     */
    private var type = MessageType.invite
    /**
     * Last page that loaded; it changes only on success, so a failed page is asked for again on
     * the next bottom scroll.
     */
    private var page = 1
    /**
     * Blocks only loads past page 1; a page-1 load goes out even over a running one.
     */
    private var loading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.messageRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@MessageFragment.adapter
            // 滑到底部时加载下一页
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Example: page 2 shown and the bottom reached → load(3); if a load is still
                    // running, the call returns and the bottom must be reached again.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) load(page + 1)
                }
            })
        }
        MessageType.values().filter { it != MessageType.all }.forEach { messageType ->
            view.findViewById<View>(messageType.tabId).setOnClickListener { showType(messageType) }
        }
        adapter.agreeAction = { bean -> answer(bean, true) }
        adapter.refuseAction = { bean -> answer(bean, false) }
        // Runs after the tab and answer listeners are set, so the first page binds into a wired
        // adapter.
        showType(type)
        // 打开消息页即视为已读
        UserInfo2.getUserInfo()?.let { user ->
            messageViewModel.getLastMsgLastTime(user.user_id, { MessageViewModel.updateMsgTime(it.lastUpdateTime) }, {})
        }
    }

    /**
     * Tabs are looked up through view?, so a call after the view is gone still changes type and
     * loads.
     */
    private fun showType(messageType: MessageType) {
        type = messageType
        MessageType.values().filter { it != MessageType.all }.forEach {
            view?.findViewById<View>(it.tabId)?.isSelected = it == messageType
        }
        load(1)
    }

    private fun load(nextPage: Int) {
        if (loading && nextPage > 1) return
        val messageType = type
        // Without a logged-in user nothing loads and loading keeps its value.
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        loading = true
        messageViewModel.requestMessage(messageType, userId, nextPage, {
            // Example: invite page 1 is in flight and the user taps help → the invite reply sees
            // invite != help and is discarded, leaving loading true until the help reply comes.
            if (type == messageType) {
                loading = false
                page = nextPage
                // Page 1 replaces the list, which is how a tab change clears old rows; later pages
                // append.
                if (nextPage == 1) adapter.setData(it) else adapter.addData(it)
                view?.findViewById<View>(R.id.messageEmpty)?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }, {
            // Failure clears loading and shows its message whichever tab the request was for.
            loading = false
            context?.toast(it)
        })
    }

    private fun answer(bean: MessageBean, agree: Boolean) {
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        // Status 1 or 2 follows the MessageBean codes; the rebind hides the buttons and shows the
        // state text with no refetch.
        val success = {
            bean.status = if (agree) 1 else 2
            adapter.notifyDataSetChanged()
            // 同意后对方成为好友，刷新首页的好友列表
            if (agree) ViewModelProvider(requireActivity())[HomeViewModel::class.java].requestFriendData(userId)
        }
        val fail: (String) -> Unit = { context?.toast(it) }
        // Agreeing sends the sender's id along with the message id; refusing sends only the
        // message id.
        if (agree) {
            messageViewModel.requestAgree(userId, bean.id, bean.sendout_user_id, success, fail)
        } else {
            messageViewModel.requestReject(userId, bean.id, success, fail)
        }
    }

    /**
     * Holds the messages of the tab on screen; paging and tab state live in the fragment.
     */
    class MessageAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = mutableListOf<MessageBean>()
        var agreeAction: ((MessageBean) -> Unit)? = null
        var refuseAction: ((MessageBean) -> Unit)? = null

        fun setData(list: List<MessageBean>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        fun addData(list: List<MessageBean>) {
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun getItemCount(): Int = listData.size

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val bean = listData[position]
            holder.setText(R.id.messageTitle, bean.title)
            holder.setText(R.id.messageContent, bean.content)
            holder.setText(R.id.messageTime, bean.create_time)
            // 只有未处理的好友邀请可以同意或拒绝
            val canAnswer = bean.category == MessageType.invite.id && bean.status == 0
            holder.getView(R.id.messageAgree).visibility = if (canAnswer) View.VISIBLE else View.GONE
            holder.getView(R.id.messageRefuse).visibility = if (canAnswer) View.VISIBLE else View.GONE
            (holder.getView(R.id.messageState) as TextView).text = when {
                bean.category != MessageType.invite.id -> ""
                bean.status == 1 -> "已同意"
                bean.status == 2 -> "已拒绝"
                else -> ""
            }
            // Listeners are set again on every bind because holders are reused; hidden buttons
            // keep theirs but cannot be tapped.
            holder.getView(R.id.messageAgree).setOnClickListener { agreeAction?.invoke(bean) }
            holder.getView(R.id.messageRefuse).setOnClickListener { refuseAction?.invoke(bean) }
        }
    }
}
