/*
 * Offers a super-VIP purchase dialog once after init, the first time the home activity resumes. It
 * needs a logged-in non-member who has accepted the agreement, and the server switch must be on.
 * init registers lifecycle callbacks on the Application, and every resume of the home class calls
 * show until shown is set. Paying goes through an OpenMemberViewModel scoped to the home activity;
 * success closes the dialog, and the more button opens OpenMemberActivity instead.
 */
package com.renlalio.location.dialog

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.model.OpenMemberViewModel

/**
 * 进入App的付费弹框：每次启动，首页第一次显示时，已登录的非会员按开关看到开通尊享会员的提示
 */
object EnterAppPayDialogUtil {

    /**
     * Set only after every check in show passes, so a resume while logged out or with the switch
     * off leaves the offer for a later resume.
     */
    private var shown = false

    /**
     * Each call clears shown and registers one more callback set; BaseConstant.context must be the
     * Application, or the cast throws.
     */
    fun init() {
        shown = false
        (BaseConstant.context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Comparing the exact class means a subclass of the home activity never triggers
                // the dialog.
                if (!shown && activity.javaClass == BaseConstant.homeActivityCls) show(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun show(activity: Activity) {
        if (!AgreementDialog.isAgreement() || UserInfo2.userInfo == null || UserInfo2.isVip()) return
        // ViewModelProvider needs a ViewModelStoreOwner, which the ComponentActivity check
        // guarantees.
        if (activity !is ComponentActivity || !PagerEnum.getPayAndFriendsNewSwitch()) return
        shown = true
        val viewModel = ViewModelProvider(activity)[OpenMemberViewModel::class.java]
        activity.createDialog(R.layout.dialog_enter_pay).apply {
            // Shared by both pay buttons; on failure only a toast is shown and the dialog stays
            // open, so another method can be tried.
            val payAction = { type: PayType ->
                viewModel.paySuperVip(activity, type, {
                    activity.toast("支付成功")
                    dismiss()
                }) { activity.toast(it) }
            }
            findViewById<View>(R.id.enterPayAli).setOnClickListener { payAction(PayType.ali) }
            findViewById<View>(R.id.enterPayWx).apply {
                // 只有微信App支付可以直接支付尊享会员
                visibility = if (OpenMemberViewModel.getWeChatPayType().value == OpenMemberViewModel.WeChatType.app) View.VISIBLE else View.GONE
                setOnClickListener { payAction(PayType.wx) }
            }
            findViewById<View>(R.id.enterPayMore).setOnClickListener {
                // Dismissed before leaving, so the dialog is gone when the user comes back to the
                // home activity.
                dismiss()
                activity.startActivity(Intent(activity, OpenMemberActivity::class.java))
            }
            findViewById<View>(R.id.enterPayClose).setOnClickListener { dismiss() }
            show()
        }
    }
}
