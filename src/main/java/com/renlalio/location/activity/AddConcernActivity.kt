/*
 * Lists the user's other contacts from HomeViewModel, lets one be picked through
 * CareLinkManAdapter, and returns that contact's mobile number under "LINKMAN_KEY". With no other
 * contacts it shows an empty-state image and hides the list and the confirm button.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renlalio.location.R
import com.renlalio.location.adapter.CareLinkManAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel

class AddConcernActivity : AppCompatActivity(R.layout.activity_care_people) {

    /**
     * The list is a single snapshot of the current LiveData value, taken on first access, so later
     * updates are not shown. A null value gives an empty list. The user's own entry is removed by
     * matching user_id.
     */
    private val friendList: List<UserBean> by lazy {
        HomeViewModel.userDataModel.value?.filter { it.user_id != HomeViewModel.myselfUserBean.user_id } ?: listOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (friendList.isEmpty()) {
            findViewById<ImageView>(R.id.notMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.confirmAddTV).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.careLinkmanRV).visibility = View.INVISIBLE

            // Returning here leaves the hidden confirm button without a click listener.
            return
        }

        val careLinkManAdapter = CareLinkManAdapter(friendList)

        findViewById<RecyclerView>(R.id.careLinkmanRV)
                .apply {
                    layoutManager = LinearLayoutManager(this@AddConcernActivity).apply {
                        orientation = LinearLayoutManager.VERTICAL
                    }.apply {
                        setHasFixedSize(true)
                        isNestedScrollingEnabled = false
                    }.apply {
                        isSmoothScrollbarEnabled = true
                    }
                    adapter = careLinkManAdapter
                }

        findViewById<TextView>(R.id.confirmAddTV).setOnClickListener {
            val user = careLinkManAdapter.nowChoiceData

            // When nothing is chosen, no result is set but finish still runs, so the caller
            // receives the default RESULT_CANCELED.
            user?.let {

                val intent = Intent()
                intent.putExtra("LINKMAN_KEY", it.user_mobile)
                // The caller must check result code CONCERN_CODE rather than RESULT_OK.
                this@AddConcernActivity.setResult(HomeActivity.CONCERN_CODE, intent)
            }


            finish()
        }
    }

}
