/*
 * Pixelates the rendered text in 8 by 8 pixel blocks while isMosaic is set. Unlike the image view
 * it starts off, so text shows normally until isMosaic is set to true. onSizeChanged keeps an
 * off-screen bitmap and canvas that match the view's size. onDraw renders the text into that
 * bitmap through the superclass, then draws the blocky copy from getMosaic onto the view's canvas.
 */
package com.renlalio.location.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.ceil

/**
 * 功能：带马赛克功能的 TextView
 */
class MosaicTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    /**
     * Defaults to false; the setter calls invalidate only on a real change, so the next onDraw
     * switches between the mosaic and normal paths.
     */
    var isMosaic: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }

    private var bitmap: Bitmap? = null // 缓存的图片
    private var myCanvas: Canvas? = null // 用于缓存文本图形

    /**
     * 大小发生变化
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are skipped because createBitmap would throw; the previous buffer is recycled
        // before a new one of the current size replaces it.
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
            // Without this clear, glyphs drawn in the previous frame would stay in the buffer and
            // show through the new text.
            bitmap?.eraseColor(Color.TRANSPARENT) // 清空上一帧的缓存
            super.onDraw(myCanvas) // 先通过 super.onDraw(myCanvas) 缓存文本
            bitmap?.also {
                // 将文本马赛克处理后再绘制图形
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

        val pixelGap = 8
        // With 8 px blocks a 100 px width gives ceil(12.5) = 13 columns; the last starts at 96 and
        // endX clips it to 100.
        val xCount: Int = ceil(width / pixelGap.toFloat()).toInt()
        val yCount: Int = ceil(height / pixelGap.toFloat()).toInt()
        val paint = Paint()
        paint.isAntiAlias = true

        for (x in 0 until xCount) {
            for (y in 0 until yCount) {
                val startX = x * pixelGap
                val startY = y * pixelGap
                val endX = if (startX + pixelGap > width) width else startX + pixelGap
                val endY = if (startY + pixelGap > height) height else startY + pixelGap
                // Only the top-left pixel is sampled, so a block is transparent whenever that one
                // pixel is, even if other pixels in the block hold text.
                val pixel = bitmap.getPixel(startX, startY)
                canvas.drawRect(Rect(startX, startY, endX, endY), paint.apply { color = pixel })
            }
        }
        canvas.save()
        return outputBitmap
    }

}
