/*
 * Agreement toggle view that starts selected and flips its selected state on each tap. Tapping the
 * protocol text instead opens the user agreement page through WebViewActivity.
 */
package com.renlalio.location

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.renlalio.baselibrary.ui.WebViewActivity

class LocationProtocolView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?=null, defSty:Int=0):FrameLayout(
    context,
    attributeSet,
    defSty
) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_loaction_protocol,this)
        isSelected = true
        setOnClickListener {
            // it is this view, so the selected flag lives on the container rather than on a child.
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.locationProtocol).setOnClickListener {
            WebViewActivity.gotoProtocolText(context,WebViewActivity.ProtocolEnum.ua)
        }
    }
}
