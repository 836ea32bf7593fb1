/*
 * Checks assorted app rules: how failure messages reach callbacks, the permission gate before a
 * friend's track, history paging, single selection in the concern list, the pager's drag intercept
 * and image compression. Network cases run against the shared test server, and one test switches
 * to a local HttpServer that sends bad replies. The failures helper runs several calls at once and
 * collects each one's failure text in call order, so one assertion can check them all.
 */
package com.renlalio.location

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import com.renlalio.TestServer
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.utils.imageCompress
import com.renlalio.location.AppTestKit.login
import com.renlalio.location.AppTestKit.server
import com.renlalio.location.AppTestKit.waitUntil
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.CareLinkManAdapter
import com.renlalio.location.bean.PositionHistoryBean
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.CreatePictureViewModel
import com.renlalio.location.model.CreateRedPacketViewModel
import com.renlalio.location.model.PositionHistoryViewModel
import com.renlalio.location.view.CustomViewPager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Clears the static logged-in user after each test.
     */
    @After
    fun logOut() = UserInfo2.logOut()

    /** Runs each call with its failure callback and waits for the texts they report. */
    private fun failures(vararg calls: ((String) -> Unit) -> Unit): List<String> {
        // One slot per call, keeping the texts in call order; a slot stays null until that call
        // reports a failure.
        val texts = arrayOfNulls<String>(calls.size)
        calls.forEachIndexed { i, call -> call { texts[i] = it } }
        // Fails if any call never reports a failure within the wait.
        assertTrue(waitUntil { texts.all { it != null } })
        return texts.map { it!! }
    }

    @Test
    fun nonOkRepliesPassMsgAndMalformedRepliesGiveTheGenericText() {
        // First against the normal server: input errors come back with the server's own message.
        login()
        val calls = arrayOf<((String) -> Unit) -> Unit>(
            { LoginViewModel().getVerifyCode("123", {}, it) },
            { CreatePictureViewModel().sendPicturePosition("小明", "在公园", "", {}, it) })
        assertEquals(listOf("手机号格式错误", "请上传图片"), failures(*calls))

        // Port 0 lets the system pick a free port, read back through bad.address.
        val bad = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bad.createContext("/") { ex ->
            val page = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"lists\":[{\"notice_remark\":\"r1\"}]}}"
            // Only the red packet list gets a valid one-item page; every other path gets a body
            // that is not JSON.
            val body = (if (ex.requestURI.path.endsWith("redbagList")) page else "not json").toByteArray()
            // The length is sent exactly, so the client reads the whole body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        bad.start()
        try {
            // Points the app at the bad server for the calls that follow.
            System.setProperty("location.server", "http://127.0.0.1:${bad.address.port}")
            // With bad replies, each call falls back to its own generic text, and the picture list
            // failure is a third case.
            assertEquals(listOf("发送失败", "服务器异常", "获得图片列表"), failures(*calls,
                { PositionHistoryViewModel().requestPictureList({}, it) }))
            // a short last red packet page is delivered even when the picture page after it fails
            var red = listOf<PositionHistoryBean>()
            // The red packet page holds one item, short of a full page, so the request moves on to
            // pictures, and that part fails.
            assertEquals(listOf("获得图片列表"), failures({ PositionHistoryViewModel().requestAllList({ red = it }, it) }))
            assertEquals("r1", red.single().notice_remark)
        } finally {
            // Runs even when an assertion fails, so the bad server is always stopped.
            bad.stop(0)
            TestServer.server
        }
    }

    @Test
    fun friendTrackNeedsSeePermission() {
        login()
        // The trial makes the user a VIP, so the only thing that blocks the track is the friend's
        // permission.
        PagerEnum.tryTrial { _, _ -> }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val friend = UserBean().apply { user_id = 7 }
        activity.toSeeFriendTrack(friend)
        val alert: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(alert).message.contains("没有权限"))
        // Without see permission, only the alert is shown and no activity starts.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        friend.see_permission = true
        activity.toSeeFriendTrack(friend)
        val track = shadowOf(activity).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, track.component!!.className)
        // Bundle has no value equality, so the extras are compared through their string form.
        assertEquals(FriendTrackActivity.getIntent(activity, 7).extras.toString(), track.extras.toString())
    }

    @Test
    fun historyPagesRedPacketsFirstThenPictures() {
        val userId = login()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // 21 paid red packets fill one page of 20 and spill one item into the next page.
        for (n in 1..21) {
            var refused = false
            CreateRedPacketViewModel().sendRedPackPosition(host, "139000000$n", "红包$n", 100, PayType.wx, {}, { refused = true })
            assertTrue(waitUntil { refused })
            // Each unpaid order is paid at once, before the next one is sent.
            assertTrue(server.backend.payOrder(server.backend.lastOrder(userId.toLong())))
        }
        for (n in 1..2) {
            var done = false
            CreatePictureViewModel().sendPicturePosition("小明", "图$n", "/userUpload/$n.jpg", { done = true }, {})
            assertTrue(waitUntil { done })
        }
        val model = PositionHistoryViewModel()
        val pages = mutableListOf<List<PositionHistoryBean>>()
        // Records the page count before the call, then waits for exactly this call's page; the
        // first call resets paging.
        fun next(first: Boolean = false) {
            val size = pages.size
            if (first) model.resetAllList({ pages.add(it) }, {}) else model.requestAllList({ pages.add(it) }, {})
            assertTrue(waitUntil { pages.size > size })
        }
        next(true)
        next()
        next()
        val red = PositionType.redPacket.code
        // The first page is 20 red packets.
        assertEquals(List(20) { red }, pages[0].map { it.positionTypeCode })
        assertEquals(listOf(red, PositionType.pictrue.code, PositionType.pictrue.code), pages[1].map { it.positionTypeCode })
        // The second page holds the oldest red packet, which is left over, and then both pictures,
        // newest first.
        assertEquals(listOf("红包1", "图2", "图1"), pages[1].map { it.notice_remark })
        // A third request after the end returns an empty page.
        assertEquals(0, pages[2].size)
    }

    @Test
    fun choosingAnotherConcernClearsTheFirst() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = CareLinkManAdapter(listOf("13900000001", "13900000002").map { UserBean().apply { user_mobile = it } })
        // Each row is created with a FrameLayout parent and view type 0, then bound to its index.
        val rows = (0..1).map { i -> adapter.onCreateViewHolder(FrameLayout(host), 0).also { adapter.onBindViewHolder(it, i) } }
        rows[0].itemView.performClick()
        rows[1].itemView.performClick()
        // Selecting the second row clears the first, so at most one stays selected.
        assertEquals(listOf(false, true), adapter.dataBeanList.map { it.isSelector })
        assertEquals("13900000002", adapter.nowChoiceData!!.user_mobile)
    }

    @Test
    fun outerPagerTakesAHorizontalDrag() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val pager = CustomViewPager(host)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int) = View(host).also { container.addView(it) }
        }
        host.setContentView(pager)
        // Waits until layout has run, so the pager has a size before any touch.
        assertTrue(waitUntil { pager.width > 0 })
        // Only x varies; y stays at 100, so every move is purely horizontal.
        fun touch(action: Int, x: Float) = pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        touch(MotionEvent.ACTION_DOWN, 200f)
        // A 100 px move to the left after the down must be taken by the pager.
        assertTrue(touch(MotionEvent.ACTION_MOVE, 100f))
    }

    @Test
    fun largeImagesAreSampledIntoTheCompressImage() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // Encodes a 400x300 RGB image as PNG bytes in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val small = File(cache, "small.png").apply { writeBytes(png) }
        // A small file comes back as the same File, unchanged.
        assertEquals(small, small.imageCompress())
        // a PNG's trailing bytes are ignored: this one is 400x300 in 2,000,000 bytes, sampled by 2
        val large = File(cache, "large.png").apply { writeBytes(png.copyOf(2_000_000)) }
        val out = large.imageCompress()
        // Large input is written to a fixed file in the cache directory.
        assertEquals(File(cache, "compress_image"), out)
        // inJustDecodeBounds reads only the image size, without decoding the pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, size)
        // 400x300 sampled by 2 gives 200x150.
        assertEquals(listOf(200, 150), listOf(size.outWidth, size.outHeight))

        // a noisy 3000x2000 JPEG photo comes out smaller
        val photo = BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB)
        // The fixed seed makes the noise the same on every run; noise keeps the source JPEG large.
        val random = java.util.Random(1)
        for (y in 0 until 2000) for (x in 0 until 3000) photo.setRGB(x, y, random.nextInt(0xffffff))
        val jpeg = File(cache, "photo.jpg").apply { outputStream().use { ImageIO.write(photo, "jpg", it) } }
        assertTrue(jpeg.imageCompress().length() < jpeg.length())
    }
}
