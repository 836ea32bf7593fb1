/*
 * Wraps a Dialog that shows a rotating ring with a message. Chainable setters store the text and
 * the cancel behaviour, and show() reads them to build a fresh Dialog each time. The show/dismiss
 * pair keeps isShowing in step with the dialog. dismiss() posts its work to the main thread when
 * called from another thread.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R

class LoadingDialog(private val context: Context) {
    private var mLoadingDialog: Dialog? = null
    private var mLoadingView: LVCircularRing? = null
    private var msg: String = "加载中..."
    private var cancelable: Boolean = true

    /**
     * Becomes true only at the end of show() and false only inside dismiss's action; callers can
     * read it but not write it.
     */
    var isShowing = false
        private set

    fun setTitleText(msg: String): LoadingDialog {
        this.msg = msg
        return this
    }

    /**
     * The string resource is resolved at once, so a later language change does not alter a message
     * already set.
     */
    fun setTitleText(@StringRes msg: Int): LoadingDialog {
        this.msg = context.resources.getString(msg)
        return this
    }

    fun setCancelable(cancelable: Boolean): LoadingDialog {
        this.cancelable = cancelable
        return this
    }

    fun show() {
        // Each call dismisses a dialog still showing, then inflates a new view and replaces
        // mLoadingDialog. The current msg and cancelable values are read here, so setters must be
        // called before show().
        dismiss()
        val loadingDialogView = View.inflate(context, R.layout.dialog_loading, null)
        val dialogView = loadingDialogView.findViewById<LinearLayout>(R.id.dialog_view)
        mLoadingView = loadingDialogView.findViewById(R.id.lvcr_loading)
        loadingDialogView.findViewById<TextView>(R.id.loading_text).run {
            text = msg
        }

        // The single cancelable value controls both the back key here and touch-outside cancelling
        // below.
        mLoadingDialog = Dialog(context, R.style.loadingDialog).apply {
            this.setCancelable(cancelable)
        }

        mLoadingDialog?.setCanceledOnTouchOutside(cancelable)
        mLoadingDialog?.setContentView(
                dialogView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        )
        )
        mLoadingDialog?.show()
        // The animation starts only after the dialog is shown and is stopped in dismiss before the
        // dialog closes.
        mLoadingView?.startAnim()
        isShowing = true
    }

    fun dismiss() {
        val action = {
            if (mLoadingDialog != null) {
                // Nothing happens unless a dialog exists and is marked showing, so repeated
                // dismiss calls have no effect.
                if (isShowing) {
                    mLoadingView?.stopAnim()
                    mLoadingDialog?.dismiss()
                    mLoadingDialog = null
                    isShowing = false
                }
            }
        }
        // Dialog operations must run on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // When posted, the reset happens later, so isShowing can still read true right after
            // dismiss() returns on a background thread.
            BaseConstant.mainHandler.post {
                action.invoke()
            }
        } else {
            action.invoke()
        }
    }
}
