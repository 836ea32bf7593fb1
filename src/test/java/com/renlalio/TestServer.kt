/*
 * Shared, lazily started StubServer for the Robolectric tests, plus a polling helper that drives
 * the main looper while it waits.
 */
package com.renlalio

import android.os.Looper
import com.renlalio.stub.StubServer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The stand-ins on a free port, with location.server (re)pointed at them; and a bounded wait on the main looper. */
object TestServer {
    private val started: StubServer by lazy { StubServer(0).start() }

    /** Other tests may have moved location.server, so each use points it back. */
    val server: StubServer get() = started.also { System.setProperty("location.server", it.url()) }

    /**
     * Returns true as soon as condition holds. Each round advances the looper by 50 ms and sleeps
     * 20 ms of real time. Once millis have passed, the looper is idled one last time and condition
     * decides the result.
     */
    fun waitUntil(millis: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // advances the main looper's clock too, so posted delays (coroutines, pollers) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }
}
