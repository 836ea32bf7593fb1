/*
 * Custom title bar that inflates one of two layouts depending on the isDarkFont attribute, which
 * defaults to true. When it sits directly in an Activity, it also sets the status bar font colour
 * through ImmersionBar and makes the back button finish that activity. The title comes from the
 * XML title attribute and can be replaced later with setTitle.
 */
package com.renlalio.baselibrary.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R

class ActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defSty: Int=0) : FrameLayout(context, attrs, defSty) {
    init {

        // fitsSystemWindows makes the bar take padding for the status bar area.
        fitsSystemWindows = true
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        val isDarkFont = ta.getBoolean(R.styleable.ActionBar_isDarkFont, true)
        if(isDarkFont){
            LayoutInflater.from(context).inflate(R.layout.item_action_bar, this,true)
        }else{
            LayoutInflater.from(context).inflate(R.layout.item_action_bar2, this,true)
        }
        // This runs only when the context is the Activity itself; under a wrapped context the back
        // button gets no listener and the status bar is left unchanged.
        if (context is Activity) {
            ImmersionBar.with(context).statusBarDarkFont(isDarkFont).init()
            findViewById<ImageView>(R.id.goBack).setOnClickListener {
                context.finish()
            }
        }

        findViewById<TextView>(R.id.titleText).text = ta.getString(R.styleable.ActionBar_title)
        // The typed array is recycled only after its last read, the title above.
        ta.recycle()
    }


    fun setTitle(text: CharSequence) {
        findViewById<TextView>(R.id.titleText).text = text
    }
}
