package com.renlalio

import android.os.Looper
import com.renlalio.stub.StubServer
import org.robolectric.Shadows.shadowOf

/** The stand-ins on a free port, with location.server pointed at them; and a bounded wait on the main looper. */
object TestServer {
    val server: StubServer by lazy {
        StubServer(0).start().also { System.setProperty("location.server", it.url()) }
    }

    fun waitUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }
}
