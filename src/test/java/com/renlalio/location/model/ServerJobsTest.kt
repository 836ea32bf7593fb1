/*
 * Calls view-model server requests directly against AppTestKit's stub backend and checks the data
 * that comes back. Two helpers turn the callback-style requests into blocking calls. call waits
 * for either callback and returns the failure text. fetch waits for a success value and fails the
 * test on any error callback. Each test logs in, seeds users and positions straight into the
 * backend, and then chains requests whose later results depend on the earlier ones.
 */
package com.renlalio.location.model

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.AppTestKit
import com.renlalio.location.bean.PathBean
import com.renlalio.location.bean.RailAddressBean
import com.renlalio.location.bean.UserBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** View models' server jobs that no screen test reaches: a friend's track by time, editing a rail. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    private val backend = AppTestKit.server.backend

    @After
    fun logOut() = UserInfo2.logOut()

    /** Runs a request; null when it succeeded, else the failure message. */
    private fun call(request: (ok: () -> Unit, fail: (String) -> Unit) -> Unit): String? {
        // Both callbacks set done, so the wait ends on success or failure; the failure path stores
        // its message before setting done.
        var done = false
        var failure: String? = null
        request({ done = true }, { failure = it; done = true })
        assertTrue(AppTestKit.waitUntil { done })
        return failure
    }

    /**
     * Works like call but returns the success value. An error callback throws AssertionError, and
     * a request that never answers fails the waitUntil assertion. Because the wait checks result
     * != null, a success that delivers null also fails.
     */
    private fun <T> fetch(request: (ok: (T) -> Unit, fail: (String) -> Unit) -> Unit): T {
        var result: T? = null
        request({ result = it }, { throw AssertionError(it) })
        assertTrue(AppTestKit.waitUntil { result != null })
        return result!!
    }

    @Test
    fun friendTrackKeepsToTheTimesAndNeedsTheFriendsPermission() {
        val me = AppTestKit.login()
        val friend = backend.addUser(AppTestKit.friend(me, "天安门"))
        val now = System.currentTimeMillis()
        // One position is an hour old and one is two days old (2 × 86,400,000 ms).
        backend.recordPosition(friend, 39.92, 116.41, "王府井", now - 3_600_000)
        backend.recordPosition(friend, 39.95, 116.45, "三里屯", now - 2 * 86_400_000L)
        val track = FriendTrackViewModel()
        // The window runs from one day back to one minute ahead, so the two-day-old 三里屯 point is
        // left out.
        val points = fetch<List<PathBean>> { ok, fail ->
            track.requestFriendTrack(me, friend.toInt(), now - 86_400_000L, now + 60_000, ok, fail)
        }
        // Besides 王府井, the track holds the place given to AppTestKit.friend, listed after it.
        assertEquals(listOf("王府井", "天安门"), points.map { it.place_str })

        // the friend stops letting me see them
        val meAsTheirFriend = UserBean().apply { user_id = me }
        // The friend's request, made against a bean standing for me, must succeed (null) and clear
        // permission on that bean.
        assertNull(call { ok, fail -> HomeViewModel().requestNotSeeFriends(friend.toInt(), meAsTheirFriend, ok, fail) })
        assertFalse(meAsTheirFriend.permission)
        // The same track request must now fail; { ok() } drops the list so that call can be used.
        assertNotNull(call { ok, fail ->
            track.requestFriendTrack(me, friend.toInt(), now - 86_400_000L, now + 60_000, { ok() }, fail)
        })
    }

    @Test
    fun railIsEditedInPlace() {
        val me = AppTestKit.login()
        val friendMobile = AppTestKit.friend(me, "家")
        val friend = backend.addUser(friendMobile).toInt()
        val rails = RailAddressViewModel()
        // Each list() call reads the rails again from the server, so the edit is checked as the
        // server returns it.
        fun list() = fetch<List<RailAddressBean>> { ok, fail -> rails.requestRailList(me, friend, ok, fail) }
        assertNull(call { ok, fail ->
            rails.requestAddRail(me, friend, UserInfo2.userInfo!!.user_mobile!!, friendMobile, 200, "家", "116.40", "39.91", "天安门", ok, fail)
        })
        val rail = list().single()
        // The edit changes the radius to 500 along with the name, coordinates and place.
        assertNull(call { ok, fail -> rails.requestModifyRail(rail.id, me, friend, 500, "公司", "116.30", "39.98", "中关村", ok, fail) })
        val edited = list().single()
        // The id stays the same, so the rail is changed in place rather than replaced; latitude
        // comes back as the string that was sent.
        assertEquals(listOf(rail.id.toString(), "公司", "中关村", "39.98", "500"),
            listOf(edited.id.toString(), edited.remark, edited.place_str, edited.latitude, edited.distance.toString()))
        // An id 1000 past the only rail matches no rail, so the edit must fail.
        assertNotNull(call { ok, fail -> rails.requestModifyRail(rail.id + 1000, me, friend, 500, "x", "116.30", "39.98", "x", ok, fail) })
    }
}
