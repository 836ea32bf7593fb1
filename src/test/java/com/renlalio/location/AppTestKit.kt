/*
 * Shared helpers for the app tests. They create and log in backend users, add friends with a
 * recorded position, switch the entry pay prompt, wait on conditions, and search or click the view
 * tree. Users get their mobiles from one counter, so tests in the same run do not collide on the
 * backend.
 */
package com.renlalio.location

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.TestServer
import com.renlalio.stub.StubServer
import org.robolectric.shadows.ShadowDialog

/** Helpers the app tests share. */
object AppTestKit {
    val server: StubServer get() = TestServer.server

    /**
     * Starts in a block chosen from the clock, for example nanoTime % 100000 = 42 gives
     * 13800042000, and each new user takes the next number.
     */
    private var nextMobile = 13800000000L + (System.nanoTime() % 100000) * 1000

    /** A new backend user, logged in on the app; returns the id. */
    fun login(): Int {
        val mobile = (nextMobile++).toString()
        val id = server.backend.addUser(mobile).toInt()
        // Logging in here only stores this user JSON in UserInfo2; no login screen is involved.
        UserInfo2.updateUserInfo("{\"user_id\":$id,\"user_mobile\":\"$mobile\"}")
        return id
    }

    /** A new backend user, friend of userId, last seen at address; returns the mobile. */
    fun friend(userId: Int, address: String): String {
        val mobile = (nextMobile++).toString()
        val id = server.backend.addUser(mobile)
        server.backend.addFriend(userId.toLong(), id)
        // The friend's position is stamped now, with address as its text, which is what the tests
        // look for in friend rows.
        server.backend.recordPosition(id, 39.91, 116.40, address, System.currentTimeMillis())
        return mobile
    }

    /** Entry pay prompt on (pay_add 2) or off (1), as the ad config would set it. */
    fun entryPay(on: Boolean) {
        val screen = "{\"status\":false,\"times\":0,\"pay_add\":${if (on) 2 else 1}}"
        PagerEnum.start_page.putAdConfig("{\"spread_screen\":$screen,\"native_screen\":$screen}")
    }

    fun waitUntil(millis: Long = 8000, condition: () -> Boolean) = TestServer.waitUntil(millis, condition)

    /** Every text shown under a view, one a line. */
    fun text(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { text(view.getChildAt(it)) }
        else -> ""
    }

    fun text(activity: Activity): String = text(activity.window.decorView)

    /**
     * Searches depth first, checking the view itself before its children, and returns the first
     * match; the cast is made only after isInstance holds.
     */
    fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean = { true }): T? {
        @Suppress("UNCHECKED_CAST")
        if (type.isInstance(view) && match(view as T)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }

    /** Clicks the view showing exactly this text. */
    fun click(root: View, label: String) {
        // Throws if no TextView shows exactly this text.
        find(root, TextView::class.java) { it.text.toString() == label }!!.performClick()
    }

    /**
     * Read again on each access, so it returns the dialog shown most recently.
     */
    val dialog: Dialog get() = ShadowDialog.getLatestDialog()
}
