/*
 * Downsamples large image files into a JPEG in the app cache. A file of at least 2,000,000 bytes
 * is decoded at reduced width and height, and smaller or undecodable files come back unchanged.
 * Every call writes the same cache file, so a new result replaces the previous one.
 */
package com.renlalio.baselibrary.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.Formatter
import com.renlalio.baselibrary.BaseConstant
import java.io.File
import java.io.FileOutputStream

/**
 * 压缩图片：文件不小于2000000字节时按比例采样并保存为JPEG，返回压缩后的file，否则（或无法解码时）返回原文件
 */
fun File.imageCompress(): File {
    val fileLength = this.length()
    // Integer division: 5,000,000 bytes gives factor 2 and inSampleSize 3, while 1,999,999 bytes
    // gives 0 and the original file.
    val sizeFactor = (fileLength / 2000_000)
    if (sizeFactor >= 1) {
        val options = BitmapFactory.Options()
        // BitmapFactory rounds the sample size down to a power of two, so 3 decodes at half size.
        options.inSampleSize = sizeFactor.toInt() + 1
        this.iLog("inSampleSize:${options.inSampleSize}", "压缩图片")
        val bitmap = BitmapFactory.decodeFile(this.absolutePath, options) ?: return this
        val compressImage = File(BaseConstant.context.cacheDir, "compress_image")
        if (compressImage.exists()) {
            compressImage.delete()
        }
        FileOutputStream(compressImage).use {
            // JPEG at the highest quality: the saving comes mostly from the reduced pixel size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        this.iLog(("原大小:${Formatter.formatFileSize(BaseConstant.context, fileLength)}" +
                ",压缩后:${Formatter.formatFileSize(BaseConstant.context, compressImage.length())}" +
                "压缩比:${fileLength / compressImage.length().toFloat()}"
                ), "压缩图片")
        return compressImage
    }
    return this
}
