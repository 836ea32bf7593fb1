/*
 * Lets the user send a red packet by entering a recipient name, an amount and an optional message.
 * A text watcher on the amount field turns the amount into whole cents and asks the view model for
 * the service charge, then shows the total and the fee. The send button checks its inputs in a
 * fixed order: protocol agreement, then name, then upper and lower amount bounds. Only then does
 * it hand the cents and the Alipay pay type to the view model, with success and failure callbacks.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.LocationProtocolView
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.model.CreateRedPacketViewModel
import kotlinx.android.synthetic.main.activity_create_red_packet.*
import java.text.NumberFormat

class CreateRedPacketActivity : AppCompatActivity(R.layout.activity_create_red_packet) {
    companion object {
        /**
         * Shows a message dialog on the given context and returns null rather than an Intent, so
         * any caller must handle a null result.
         */
        fun getIntent(context: Context): Intent? {
            AlertDialog.Builder(context)
                .setMessage("该功能正在开发测试中...")
                .setPositiveButton("确定") { _, _ ->

                }
                .show()
            return null
        }
    }




    private val moneyFormat: NumberFormat by lazy {
        NumberFormat.getInstance().also {
            it.maximumFractionDigits = 2
        }
    }

    private val redPacketViewModel: CreateRedPacketViewModel by lazy {
        ViewModelProvider(this).get(CreateRedPacketViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Minimum and maximum fraction digits are both 2, so the preview always shows two
        // decimals, for example 12.5 yuan as "12.50".
        val floatFormat = NumberFormat.getInstance()
        floatFormat.apply {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
        }
        money.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the field directly rather than the Editable argument; empty or non-numeric
                // text becomes 0, so typing "abc" gives 0 cents and a total equal to the fee for
                // 0.
                val originMoney = money.text.toString().toFloatOrNull() ?: 0f
                // Amounts are handled in cents, rounded to the nearest cent
                val originCents = Math.round(originMoney * 100)
                // The view model computes the fee from the rounded cents; for example, 12.5 yuan
                // gives 1250 cents plus whatever charge it returns.
                val serviceCharge = redPacketViewModel.getServiceCharge(originCents)
                val totalCents = originCents + serviceCharge
                // INVISIBLE keeps the preview's layout space, and the text below is still updated
                // while the preview is hidden.
                if (totalCents > 0) {
                    payMoney.setVisibility(View.VISIBLE)
                } else {
                    payMoney.setVisibility(View.INVISIBLE)
                }

                payMoney.text =
                    "您需要支付${floatFormat.format(totalCents / 100f)}元(手续费${floatFormat.format(serviceCharge / 100f)}元)"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        initListener()
    }

    private fun initListener() {
        sendRedPacked.setOnClickListener {
            // The selection state of the protocol view serves as the agreement flag, and it is
            // checked before any input is read.
            if (!protocol.isSelected) {
                toast("请先同意“定位协议”")
                return@setOnClickListener
            }
            val name = sendName.text.toString()
            val originMoney = money.text.toString().toFloatOrNull() ?: 0f
            if (name.isEmpty()) {
                toast("请输入TA的昵称")
                return@setOnClickListener
            }
            // The upper bound is checked on the float amount, so 200 itself passes; the lower one
            // on whole cents, so an amount under half a cent is refused.
            if (originMoney > 200) {
                toast("红包金额必须小于等于200元")
                return@setOnClickListener
            }

            if (Math.round(originMoney * 100) <= 0) {
                toast("红包金额必须大于0")
                return@setOnClickListener
            }

            var welcome = leaveMessage.text.toString()
            // Only a fully empty message is replaced by the default greeting; whitespace-only text
            // is sent as typed.
            if (welcome.isEmpty()) welcome = "恭喜发财 大吉大利"


            // Cents are rounded the same way as in the fee preview, keeping the charged base
            // consistent with what was shown.
            redPacketViewModel.sendRedPackPosition(this, name, welcome, Math.round(originMoney * 100), PayType.ali, {
                // Clearing the amount field fires the text watcher again, so the preview is
                // recomputed for 0 cents.
                toast("支付成功")
                sendName.setText("")
                money.setText("")
                leaveMessage.setText("")
            }) {
                // The failure callback's message is shown directly as a toast.
                toast(it)
            }


        }

        toRedList.setOnClickListener {
            // finish() only schedules this activity to close, so it can still start the history
            // list for red packets right after.
            finish()
            startActivity(PositionHistoryListActivity.getIntent(this, PositionHistoryListActivity.HistoryType.red, ShareAppType.wechat))
        }
    }
}
