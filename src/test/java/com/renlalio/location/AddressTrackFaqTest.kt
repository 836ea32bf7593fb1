/*
 * Drives the rail, track and question screens under Robolectric against the backend reached
 * through AppTestKit.server, and checks both what each screen shows and what the backend stores.
 * Activities are built one at a time with Robolectric.buildActivity. Where one screen starts
 * another for a result, the test takes the started intent, builds the second screen from it and
 * hands its result back with receiveResult. Stored state is read back through the view models'
 * request methods, whose callbacks run later, so each read sets a local variable and then waits on
 * it with waitUntil.
 */
package com.renlalio.location

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.text
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.AddAddressActivity
import com.renlalio.location.activity.AnswerActivity
import com.renlalio.location.activity.ChoiceAddressActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.bean.RailAddressBean
import com.renlalio.location.bean.UserBean
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.RailAddressViewModel
import com.renlalio.location.wzpoi.SearchPoiApi
import com.renlalio.location.wzpoi.SearchPoiResult
import com.renlalio.mybase.AppApplication
import com.wz.location.map.view.WZMap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = AppApplication::class)
class AddressTrackFaqTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * UserInfo2 keeps the logged-in user across tests, so each test's login is cleared here.
     */
    @After
    fun logOut() = UserInfo2.logOut()

    @Test
    fun railAddedFromASearchedPlaceWithTheChosenRange() {
        val userId = login()
        val friendMobile = AppTestKit.friend(userId, "北京四中")
        // friend() returns only the mobile, so the id comes from calling addUser again with the
        // mobile that friend() already registered; the bean is what AddAddressActivity.getIntent
        // takes.
        val friend = UserBean().apply { user_id = server.backend.addUser(friendMobile).toInt(); user_mobile = friendMobile }
        // Built without a rail, so saving adds a new one; the later edit passes the saved rail
        // instead.
        val add = Robolectric.buildActivity(AddAddressActivity::class.java, AddAddressActivity.getIntent(app, friend)).setup().get()
        add.findViewById<EditText>(R.id.remarkContent).setText("广场")
        add.findViewById<View>(R.id.choseAddress).performClick()
        // Robolectric records the picker's start but does not run it, so the intent is taken here,
        // ChoiceAddressActivity is built from it, and its result is delivered back by hand further
        // down.
        val pick = shadowOf(add).nextStartedActivityForResult
        val choice = Robolectric.buildActivity(ChoiceAddressActivity::class.java, pick.intent).setup().get()
        choice.findViewById<EditText>(R.id.cityNameEt).setText("北京市")
        choice.findViewById<EditText>(R.id.searchEditText).setText("天安门")
        val tips = choice.findViewById<RecyclerView>(R.id.inputTipRecyclerView)
        // Typing a city and a keyword starts a search whose tips arrive later; the wait allows up
        // to the default 8000 ms.
        assertTrue(waitUntil { tips.childCount > 0 })
        // text() ends each TextView with a newline, so the first tip row holds a single text with
        // this place name.
        assertEquals("天安门广场\n", text(tips.getChildAt(0)))
        // a place whose address holds one part only does not crash the screen
        choice.choiceResultLiveData.value = SearchPoiResult(SearchPoiResult.Address(listOf(SearchPoiResult.Address.Content(null, "北京市", null)), null),
            null, null, null, "116.4,39.9", null, "某地", null, null)
        // Clicking the first tip decides the saved place: the address and coordinates asserted
        // below come from this tip, not from the one-part place set just above.
        tips.getChildAt(0).performClick()
        assertEquals(1, choice.findViewById<WZMap>(R.id.wzMap).markers.size)
        // The shown range and the stored radius differ: progress 57 reads 613m on the label, while
        // the rail saved below carries distance 600.
        choice.findViewById<SeekBar>(R.id.seekBar).progress = 57
        assertEquals("613m", choice.findViewById<TextView>(R.id.range).text.toString())
        choice.findViewById<View>(R.id.submit).performClick()
        // Hands the picker's result intent back to the add screen under the original request, as
        // the platform would once the picker finishes.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(choice).resultIntent)
        assertEquals("天安门广场(北京市东城区东长安街)", add.findViewById<TextView>(R.id.addressContent).text.toString())
        add.findViewById<View>(R.id.addAddress).performClick()
        // Saving finishes the add screen, so isFinishing signals that the request completed.
        assertTrue(waitUntil { add.isFinishing })
        var rails: List<RailAddressBean>? = null
        // The callback runs after the request returns; rails stays null until then, which is what
        // the wait below watches.
        RailAddressViewModel().requestRailList(userId, friend.user_id, { rails = it }, {})
        assertTrue(waitUntil { rails != null })
        // single() also checks that exactly one rail exists for this pair of users.
        val rail = rails!!.single()
        assertEquals(listOf("广场", "116.39747", "39.908823", 600), listOf(rail.remark, rail.longitude, rail.latitude, rail.distance))

        // editing only the remark keeps the radius
        val edit = Robolectric.buildActivity(AddAddressActivity::class.java, AddAddressActivity.getIntent(app, friend, rail)).setup().get()
        edit.findViewById<EditText>(R.id.remarkContent).setText("学校")
        edit.findViewById<View>(R.id.addAddress).performClick()
        assertTrue(waitUntil { edit.isFinishing })
        // Reset so the wait below cannot pass on the list that was read before the edit.
        rails = null
        RailAddressViewModel().requestRailList(userId, friend.user_id, { rails = it }, {})
        assertTrue(waitUntil { rails != null })
        assertEquals(listOf("学校", 600), rails!!.single().run { listOf(remark, distance) })
    }

    @Test
    fun placeSearchOfflineIsAFailedResult() {
        // Points the place search at a local address on port 1 so the request cannot connect; the
        // finally block restores the property.
        System.setProperty("location.server", "http://127.0.0.1:1")
        try {
            // The search reports the connection failure as a failed Result instead of throwing,
            // which isFailure checks.
            assertTrue(runBlocking { SearchPoiApi.search("天安门", "北京市") }.isFailure)
        } finally {
            server // points location.server back at the stand-ins
        }
    }

    @Test
    fun trackIsDrawnAndItsTimeRangeClamped() {
        val userId = login()
        val now = System.currentTimeMillis()
        // The two positions are one hour apart and both fall within the last two hours; the track
        // screen's default range must cover both for the marker count below.
        server.backend.recordPosition(userId.toLong(), 39.91, 116.40, "A", now - TimeUnit.HOURS.toMillis(2))
        server.backend.recordPosition(userId.toLong(), 39.92, 116.42, "B", now - TimeUnit.HOURS.toMillis(1))
        val track = Robolectric.buildActivity(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(app, userId)).setup().get()
        val map = track.findViewById<WZMap>(R.id.wzMap)
        assertTrue(waitUntil { map.markers.size == 2 })
        // The first and last positions become the start and end markers, in time order.
        assertEquals(listOf("起点", "终点"), map.markers.map { it.options.title })
        assertEquals(2, map.polylines.single().points.size)
        // The camera centres on the track: longitudes 116.40 and 116.42 give 116.41.
        assertEquals(116.41, map.cameraLon, 1e-9)

        // The labels show minutes only, so end is the end label cut to the minute, and every
        // expected label is formatted the same way.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        fun label(id: Int) = track.findViewById<TextView>(id).text.toString()
        val end = format.parse(label(R.id.endTime))!!.time
        // Sets a label through its two pickers: the click shows a date dialog, and confirming it
        // shows a time dialog. Each single() fails unless exactly one fragment of that type is
        // attached. The waits with a false condition serve only as 200 ms pauses that let each
        // dialog appear or close.
        fun choose(id: Int, time: Long) {
            // Calendar splits the time in the default time zone, which is what the pickers take.
            val at = Calendar.getInstance().apply { timeInMillis = time }
            track.findViewById<View>(id).performClick()
            waitUntil(200) { false }
            val date = track.supportFragmentManager.fragments.filterIsInstance<DatePickerFragment>().single().dialog as DatePickerDialog
            date.updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH])
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil(200) { false }
            val clock = track.supportFragmentManager.fragments.filterIsInstance<TimePickerFragment>().single().dialog as TimePickerDialog
            clock.updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE])
            clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil(200) { false }
        }
        // A start forty days before the end goes into the label as it is; the 30-day limit is
        // applied only when querying, below.
        choose(R.id.startTime, end - TimeUnit.DAYS.toMillis(40))
        assertEquals(format.format(end - TimeUnit.DAYS.toMillis(40)), label(R.id.startTime))
        track.findViewById<View>(R.id.getTrackBtn).performClick()
        assertEquals("最大支持查询30天范围内的轨迹记录信息", ShadowToast.getTextOfLatestToast())
        // After the toast, the start sits exactly 30 days before the end, so the query runs over
        // the allowed maximum instead of being refused.
        assertEquals(format.format(end - TimeUnit.DAYS.toMillis(30)), label(R.id.startTime))
        // the new track replaces the old line
        assertTrue(waitUntil { track.findViewById<View>(R.id.startTime).isEnabled })
        assertEquals(1, map.polylines.size)
        // A start equal to the end is not kept: the screen sets it to one hour before the end.
        choose(R.id.startTime, end)
        assertEquals(format.format(end - TimeUnit.HOURS.toMillis(1)), label(R.id.startTime))
        // Taken before choosing because the refused end is replaced with the current time, and
        // that time may fall in the next minute by the time it is formatted; the check accepts
        // either minute.
        val before = System.currentTimeMillis()
        choose(R.id.endTime, end + TimeUnit.DAYS.toMillis(2))
        // An end two days in the future is refused with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("必须小于等于当前时间"))
        assertTrue(label(R.id.endTime) in setOf(format.format(before), format.format(System.currentTimeMillis())))
    }

    @Test
    fun previewTrackShowsTheSampleTrackOverTheLastDay() {
        // Built with no intent extras and no login; the screen draws a built-in sample track.
        val preview = Robolectric.buildActivity(PreviewFriendTrackActivity::class.java).setup().get()
        val map = preview.findViewById<WZMap>(R.id.wzMap)
        assertTrue(waitUntil { map.markers.size == 2 })
        val snippet = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(preview.findViewById<TextView>(R.id.endTime).text.toString())!!.time
        // The marker snippets carry month, day and minute: the start is exactly one day before the
        // end label, and the end matches it.
        assertEquals(listOf("起点" to snippet.format(end - TimeUnit.DAYS.toMillis(1)), "终点" to snippet.format(end)),
            map.markers.map { it.options.title to it.options.snippet })
        assertEquals(16, map.polylines.single().points.size)
        // The camera centres halfway between these two longitudes and, on the next line, these two
        // latitudes.
        assertEquals((113.965696 + 113.972128) / 2, map.cameraLon, 1e-9)
        assertEquals((22.518176 + 22.524797) / 2, map.cameraLat, 1e-9)
        preview.findViewById<View>(R.id.upZoomLevel).performClick()
        // One press of the zoom-in control leaves the map at zoom 16.
        assertEquals(16, map.zoom)
    }

    @Test
    fun questionOpensItsAnswerHighlightedUntilTouched() {
        val questions = Robolectric.buildActivity(QuestionActivity::class.java).setup().get()
        questions.findViewById<View>(R.id.question5).performClick()
        // The answer screen is built from the intent that the question click started, so that
        // intent tells it which answer to show.
        val answers = Robolectric.buildActivity(AnswerActivity::class.java, shadowOf(questions).nextStartedActivity).setup().get()
        // The condition never holds, so this call serves only as a 200 ms pause that gives the
        // screen time to highlight and scroll.
        waitUntil(200) { false }
        val answer = answers.findViewById<View>(R.id.question5)
        // The chosen answer's background is set to this highlight colour.
        assertEquals(Color.parseColor("#c9e7ff"), (answer.background as ColorDrawable).color)
        // scrolled towards it (as far as the scroll range allows)
        assertTrue(answers.findViewById<ScrollView>(R.id.scrollView).scrollY > 0)
        // A touch-down anywhere on the screen, here at (1,1), clears the highlight back to
        // transparent.
        answers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(Color.TRANSPARENT, (answer.background as ColorDrawable).color)
    }
}
