/*
 * A ViewPager that, when checking whether a child under the touch can scroll by dx, reports any
 * nested ViewPager as scrollable, so it leaves that drag to the inner pager.
 */
package com.renlalio.location.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean canScroll = true;
        // The v != this test keeps the pager's own view on the default check.
        if (v != this && v instanceof ViewPager) {
            canScroll = true;
        } else {
            canScroll = super.canScroll(v, checkV, dx, x, y);
        }
        //嵌套的ViewPager视为可滑动，由内层处理滑动；自身按常规判断，否则外层永远无法拦截滑动
        return canScroll;
    }

}
