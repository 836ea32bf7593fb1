/*
 * Picks an image extension from the first four bytes of a stream. Each known header prefix maps to
 * the format written next to it, and jpg is the fallback.
 */
package com.renlalio.baselibrary.utils

import java.io.InputStream

/**
 * 根据文件头判断图片格式
 */
object ImageFormatUtil {

    fun getPicType(inputStream: InputStream): String {
        val head = ByteArray(4)
        // use closes the stream, so the caller cannot read it again. Reading fewer than four
        // bytes, including -1 at the end of the stream, also gives jpg.
        val read = inputStream.use { it.read(head) }
        if (read < 4) return "jpg"
        val hex = head.joinToString("") { "%02X".format(it) }
        return when {
            hex.startsWith("FFD8") -> "jpg"
            hex.startsWith("89504E47") -> "png"
            hex.startsWith("47494638") -> "gif"
            hex.startsWith("424D") -> "bmp"
            else -> "jpg"
        }
    }
}
