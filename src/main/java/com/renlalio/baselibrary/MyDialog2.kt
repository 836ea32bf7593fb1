/*
 * Wraps a Dialog built from dialog_my2 by createDialog. The setters write straight into its views,
 * so they work before or after show. The confirm lambda defaults to doing nothing and is only read
 * when the button is clicked, so a setConfirmAction call made later still takes effect.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.renlalio.baselibrary.utils.createDialog

/**
 * 标题、内容、取消和确认按钮的通用对话框；点确认先关闭再执行确认动作
 */
class MyDialog2(activity: Activity) {

    private val dialog: Dialog = activity.createDialog(R.layout.dialog_my2)
    private var confirmAction: () -> Unit = {}

    init {
        dialog.findViewById<TextView>(R.id.dialogCancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.dialogConfirm).setOnClickListener {
            // Dismisses the dialog before running the action, so the dialog is already gone when
            // the action opens another screen.
            dialog.dismiss()
            confirmAction()
        }
    }

    fun setTitle(title: String) {
        dialog.findViewById<TextView>(R.id.dialogTitle).text = title
    }

    fun setContextText(text: String) {
        dialog.findViewById<TextView>(R.id.dialogContent).text = text
    }

    fun setConfirmText(text: String) {
        dialog.findViewById<TextView>(R.id.dialogConfirm).text = text
    }

    fun setConfirmAction(action: () -> Unit) {
        confirmAction = action
    }

    fun show() {
        dialog.show()
    }
}
