/*
 * Prints an 11-digit string with indices 3 through 6 (inclusive) replaced by four asterisks,
 * giving 139****0000.
 */
package com.renlalio.baselibrary

class MainTest {
    companion object{
        @JvmStatic
        fun main(args: Array<String>) {
            val range = 3..6

            val s = "13900000000".replaceRange(range, "****")
            println(s)
        }
    }
}
