/*
 * ViewPager that never intercepts touch events from its children, so it does not take over a
 * gesture that a child view is already handling.
 */
package com.renlalio.location

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MyViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : ViewPager(context, attributeSet) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
}
