/*
 * Shows the fence addresses of the user passed in the launch intent and lets the signed-in user
 * add, edit and delete them. The target user travels as Gson JSON in the intent and is parsed
 * lazily into userBean. The list loads each time UserInfo2 delivers a value to the observer and
 * reloads when AddAddressActivity returns RESULT_OK. A ViewSwitcher flips between the recycler and
 * its other child depending on whether the list is empty.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.RailAddressAdapter
import com.renlalio.location.bean.RailAddressBean
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.RailAddressViewModel
import kotlinx.android.synthetic.main.activity_rail_address.*

/**
 * 描述:围栏管理界面
 */
class RailAddressActivity : AppCompatActivity(R.layout.activity_rail_address) {
    companion object {
        private const val USER_INFO_KEY = "user_info_k"
        /**
         * Writes userBean as JSON under USER_INFO_KEY, which the lazy userBean property reads
         * back.
         */
        fun getIntent(context: Context, userBean: UserBean): Intent {
            return Intent(context, RailAddressActivity::class.java).also {
                it.putExtra(USER_INFO_KEY, Gson().toJson(userBean))
            }
        }
        private const val ADD_ADDRESS_CODE = 903
    }
    // Null when the extra is missing or Gson throws, in which case loading, adding and deleting do
    // nothing.
    private val userBean: UserBean? by lazy {
        intent?.getStringExtra(USER_INFO_KEY)?.let {
            try {
                Gson().fromJson(it,UserBean::class.java)
            }catch (e: Exception){
                null
            }

        }
    }
    private val railAddressViewModel by lazy {
        ViewModelProvider(this)[RailAddressViewModel::class.java]
    }
    private val railAddressAdapter by lazy {
        RailAddressAdapter()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addressRecycler.layoutManager = LinearLayoutManager(this)
        addressRecycler.adapter = railAddressAdapter
        initListener()
        // A null signed-in user or missing target only clears the adapter, without changing which
        // switcher child is shown.
        UserInfo2.observe(this){ bean->
            val owner = userBean
            if(bean != null && owner != null){
                // Takes the signed-in user's id first and the target's second. A failed request is
                // shown as an empty list.
                railAddressViewModel.requestRailList(bean.user_id,owner.user_id,{
                    setRailData(it)
                },{
                    setRailData(listOf())
                })
            }else{
                railAddressAdapter.setData(listOf())
            }
        }
    }

    private fun initListener() {
        // Routes through addAddress's click listener, so both entry points open the same screen.
        railAddressAdapter.setAddAddressAction {
            if(userBean != null){
                addAddress.performClick()
            }


        }
        addAddress.setOnClickListener {
            val bean = userBean?:return@setOnClickListener
            startActivityForResult(AddAddressActivity.getIntent(this,bean), ADD_ADDRESS_CODE)
        }
        railAddressAdapter.setClickItem {
            // Also passes the tapped item, and the shared request code makes onActivityResult
            // reload the list on return.
            startActivityForResult(AddAddressActivity.getIntent(this,userBean!!,it), ADD_ADDRESS_CODE)
        }
        railAddressAdapter.setLongClickItem {
            AlertDialog.Builder(this)
                .setMessage("确定要删除该条提醒吗？")
                .setPositiveButton("确定"){ dialog, _->
                    val bean = userBean
                    val my = UserInfo2.userInfo
                    if(bean != null && my != null){
                        // On success the item is removed locally instead of reloading. If that
                        // empties the list while the recycler is showing, the switcher moves to
                        // its other child.
                        railAddressViewModel.requestDeleteRail(it.id,my.user_id,bean.user_id,{
                            railAddressAdapter.removeItem(it)
                            if(railAddressAdapter.isEmptyData() && viewSwitcher.currentView == addressRecycler){
                                viewSwitcher.showNext()
                            }
                            toast("删除成功")
                        },{
                            toast("删除失败")
                        })
                    }
                    dialog.dismiss()
                }.setNegativeButton("取消"){ dialog, _->
                    dialog.dismiss()
                }.show()
        }
    }

    internal fun setRailData(list: List<RailAddressBean>) {
        railAddressAdapter.setData(list)
        val isShowRecycler = viewSwitcher.currentView == addressRecycler
        val isEmpty = list.isEmpty()
        // Switches only when the shown child does not match the data. For example, with 3 items
        // while the recycler is hidden, true xor false is true, so showNext runs. With 0 items
        // while the recycler is shown, false xor true is also true.
        if(!isEmpty xor isShowRecycler){
            viewSwitcher.showNext()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves the list unchanged.
        if(requestCode == ADD_ADDRESS_CODE && resultCode == RESULT_OK){
            //刷新列表数据
            val bean = userBean?:return
            val my = UserInfo2.userInfo?:return
            railAddressViewModel.requestRailList(my.user_id,bean.user_id,{
                setRailData(it)
            },{
                setRailData(listOf())
            })
        }
    }
}
