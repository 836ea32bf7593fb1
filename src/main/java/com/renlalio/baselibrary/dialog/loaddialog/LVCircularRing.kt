/*
 * Draws a full light-grey ring with a 100-degree blue arc over it. startAnim runs an endless
 * linear animator that moves the arc's start from 0 to 360 degrees once a second and redraws on
 * each frame. stopAnim cancels it. startAnim calls stopAnim first, so two animators never run at
 * the same time.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * 加载中的圆环：灰色底环上一段转动的蓝色圆弧
 */
class LVCircularRing @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
    }
    private val rect = RectF()
    /**
     * In degrees, measured clockwise from the 3 o'clock position as drawArc uses them.
     */
    private var startAngle = 0f
    private var animator: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insets the oval by the stroke width so the stroke, which is centred on the oval's edge,
        // stays inside the view. For example, a 100x100 view draws on the rect from 8 to 92.
        val inset = paint.strokeWidth
        rect.set(inset, inset, width - inset, height - inset)
        paint.color = Color.LTGRAY
        canvas.drawArc(rect, 0f, 360f, false, paint)
        paint.color = Color.parseColor("#2F80ED")
        canvas.drawArc(rect, startAngle, 100f, false, paint)
    }

    fun startAnim() {
        stopAnim()
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                startAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnim() {
        animator?.cancel()
        animator = null
    }
}
