/*
 * Shows the image pixelated in 16 by 16 pixel blocks while isMosaic is true, which is its default.
 * onSizeChanged keeps an off-screen ARGB_8888 bitmap the size of the view, with a canvas over it.
 * onDraw clears that bitmap and lets the superclass draw the image into it. It then draws the
 * blocky copy made by getMosaic onto the real canvas. When isMosaic is false, or before the view
 * has had a non-zero size, it draws as a normal ImageView.
 */
package com.renlalio.location.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.ceil

/**
 * 功能：带马赛克功能的 ImageView
 */
class MosaicImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    /**
     * Starts true, so images are pixelated unless this is turned off; the setter redraws only when
     * the value really changes, so setting the same value again does nothing.
     */
    var isMosaic: Boolean = true
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }

    private var bitmap: Bitmap? = null // 缓存的图片
    private var myCanvas: Canvas? = null // 用于缓存绘制内容

    /**
     * 大小发生变化
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height would make createBitmap throw, so the old buffer is kept in that
        // case; otherwise the previous bitmap is recycled before its replacement is created.
        if (w > 0 && h > 0) {
            bitmap?.recycle()
            val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            myCanvas = Canvas(bm)
            bitmap = bm
        }
    }

    /**
     * 绘制
     */
    override fun onDraw(canvas: Canvas?) {
        val myCanvas = myCanvas
        if (isMosaic && myCanvas != null) { // 要绘制马赛克的情况下
            bitmap?.eraseColor(Color.TRANSPARENT) // 清空上一帧的缓存
            super.onDraw(myCanvas) // 先通过 super.onDraw(myCanvas) 缓存图片
            // bitmap and myCanvas are assigned together in onSizeChanged, so the fallback to a
            // plain super.onDraw after the elvis only runs if bitmap is null here.
            bitmap?.also {
                // 将图片马赛克处理后再绘制图形
                canvas?.drawBitmap(getMosaic(it), 0f, 0f, null)
            } ?: super.onDraw(canvas)
        } else {
            super.onDraw(canvas)
        }
    }

    /**
     * 获取一个像素化的bitmap
     */
    private fun getMosaic(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) // 输出的 Bitmap
        val canvas = Canvas(outputBitmap)

        val pixelGap = 16
        // Rounding up covers a partial strip at the right and bottom edges: a 100 px wide bitmap
        // gives ceil(6.25) = 7 columns, and the last one starts at x 96.
        val xCount: Int = ceil(width / pixelGap.toFloat()).toInt()
        val yCount: Int = ceil(height / pixelGap.toFloat()).toInt()
        val paint = Paint()
        paint.isAntiAlias = true

        for (x in 0 until xCount) {
            for (y in 0 until yCount) {
                val startX = x * pixelGap
                val startY = y * pixelGap
                // Edge blocks are clipped to the bitmap, so in that example the last column spans
                // 96 to 100 instead of 96 to 112.
                val endX = if (startX + pixelGap > width) width else startX + pixelGap
                val endY = if (startY + pixelGap > height) height else startY + pixelGap
                // Each block takes the colour of its top-left pixel, which is always inside the
                // bitmap because x < xCount makes startX < width, and likewise for y.
                val pixel = bitmap.getPixel(startX, startY)
                canvas.drawRect(Rect(startX, startY, endX, endY), paint.apply { color = pixel })
            }
        }
        canvas.save()
        return outputBitmap
    }

    /**
     * 获取一个像素化的bitmap（先缩小再放大）
     */
    private fun getMosaic2(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.setScale(1f / 6, 1f / 6)

        val smallBitmap: Bitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        matrix.setScale(6f, 6f)
        return Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.width, smallBitmap.height, matrix, true)
    }
}
