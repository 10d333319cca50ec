/*
 * Exercises the small helpers under Robolectric with native graphics, so bitmaps hold real pixels.
 * The checks cover dp/px conversion, metre-to-degree maths and random points around a centre. They
 * also cover the grid and title-bar views, the scroll-to-bottom callback and item press gestures
 * of RecyclerView, and permission checks and requests. The rest covers wake locks, FileProvider
 * URIs, and bitmap rotation and capture. The measure helper sizes each view exactly and lays it
 * out at the origin, so views can be drawn or inspected without a window.
 */
package com.brivono.palm.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivono.palm.R
import com.brivono.palm.util.map.MapUtil
import com.brivono.palm.view.GridLineView
import com.brivono.palm.view.TitleBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelperViewsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Measures with EXACTLY specs, then lays out at (0, 0) so the width and height match the
     * arguments.
     */
    private fun measure(v: View, w: Int, h: Int) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
    }

    @Test
    fun mapAndDensityHelpersKeepTheirRanges() {
        val d = android.content.res.Resources.getSystem().displayMetrics.density
        // dpToPx rounds half up. At density 2.75, 10 dp gives 27.5 + 0.5 = 28 px. Converting back
        // lands within half a dp.
        assertEquals((10 * d + 0.5f).toInt(), DensityUtil.dpToPx(10f))
        assertEquals(10f, DensityUtil.pxToDp(DensityUtil.dpToPx(10f)), 0.5f)
        // about 111 km per degree of latitude; a degree of longitude halves at 60°
        assertEquals(111_200.0, 1 / MapUtil.getLatDegreePerMeter(), 100.0)
        assertEquals(2.0, MapUtil.getLngDegreePerMeter(60.0) / MapUtil.getLngDegreePerMeter(0.0), 1e-9)
        // The points are random, so each range check is repeated 50 times. The 1e-12 slack absorbs
        // floating-point error.
        repeat(50) {
            val p = MapUtil.randomNearby(30.0, 120.0, 100)
            // randomNearby keeps each axis within the radius. Longitude uses the degree size at
            // the centre's latitude, here 30°.
            assertTrue(abs(p.latitude - 30.0) <= 100 * MapUtil.getLatDegreePerMeter() + 1e-12)
            assertTrue(abs(p.longitude - 120.0) <= 100 * MapUtil.getLngDegreePerMeter(30.0) + 1e-12)
            // randomNearbyInRange puts both the latitude and longitude offsets between the minimum
            // and maximum distance, 50 to 100 m. The tolerance of ±0.01 m covers rounding.
            val q = MapUtil.randomNearbyInRange(30.0, 120.0, 50, 100)
            val dLat = abs(q.latitude - 30.0) / MapUtil.getLatDegreePerMeter()
            val dLng = abs(q.longitude - 120.0) / MapUtil.getLngDegreePerMeter(30.0)
            assertTrue(dLat in 49.99..100.01 && dLng in 49.99..100.01)
        }
        // A radius of 0 returns the centre exactly.
        assertEquals(30.0, MapUtil.randomNearby(30.0, 120.0, 0).latitude, 0.0)
    }

    @Test
    fun gridAndTitleViewsLayOut() {
        // A themed context is enough for these views to resolve their theme attributes without a
        // running activity.
        val activity = android.view.ContextThemeWrapper(app, R.style.AppTheme)
        val grid = GridLineView(activity)
        measure(grid, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        grid.draw(android.graphics.Canvas(bmp))
        // lines at thirds: y=100 and 200, x=100 and 200
        assertTrue((99..100).any { Color.alpha(bmp.getPixel(150, it)) > 0 })
        assertTrue((199..200).any { Color.alpha(bmp.getPixel(it, 150)) > 0 })
        // The centre of the middle cell has no line through it, so the pixel stays fully
        // transparent.
        assertEquals(0, bmp.getPixel(150, 150))

        // a centred title bar, without a navigation button, measures before its title is set and puts the title in the middle
        val bar = TitleBarView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.isCenter, "true").build())
        measure(bar, 1080, 150)
        bar.title = "设置"
        measure(bar, 1080, 150)
        val titleView = (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is TextView }
        // The start margin equals the free width split in two. For example, a title 120 px wide in
        // 1080 px gives 480.
        assertEquals((1080 - titleView.measuredWidth) / 2, bar.titleMarginStart)
    }

    @Test
    fun recyclerBottomAndItemPressAreReported() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(activity)
        rv.layoutManager = LinearLayoutManager(activity)
        // 50 rows of 100 px make 5000 px of content in a 1000 px viewport, so the furthest scroll
        // is 4000 px.
        val count = 50
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(
                TextView(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 100) }) {}
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) { (h.itemView as TextView).text = "$pos" }
            override fun getItemCount() = count
        }
        // Attaching the list to an activity window lets scrolls run layout and deliver scroll
        // callbacks.
        activity.setContentView(FrameLayout(activity).apply { addView(rv, 500, 1000) })
        measure(rv, 500, 1000)
        var bottoms = 0
        RecyclerViewUtil.addOnScrollBottomListener(rv) { bottoms++ }
        // A list still at the top is not at the bottom, and a null list counts as not at the
        // bottom.
        assertFalse(RecyclerViewUtil.isAtBottom(rv))
        assertFalse(RecyclerViewUtil.isAtBottom(null))
        // After 2000 px, another 2000 px still lie below the viewport, so the listener stays
        // silent. The next scroll reaches the 4000 px end and fires it exactly once.
        rv.scrollBy(0, 2000)
        assertEquals(0, bottoms)
        rv.scrollBy(0, 2000) // less than a screen left below
        assertTrue(RecyclerViewUtil.isAtBottom(rv))
        assertEquals(1, bottoms)

        val pressed = mutableListOf<String>()
        rv.addOnItemTouchListener(object : BaseCustomItemTouchListener(rv) {
            override fun onItemShowPress(viewHolder: RecyclerView.ViewHolder?) { pressed += "show " + (viewHolder!!.itemView as TextView).text }
            override fun onItemLongPress(viewHolder: RecyclerView.ViewHolder?) { pressed += "long " + (viewHolder!!.itemView as TextView).text }
        })
        val t = SystemClock.uptimeMillis()
        val first = (rv.getChildAt(0) as TextView).text
        // A DOWN event with no UP follows it. It lands at (10, 10), inside the first visible row.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Advancing the main looper by one second lets the gesture detector's show-press and
        // long-press timeouts fire, in that order.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(listOf("show $first", "long $first"), pressed)
    }

    @Test
    fun permissionsWakeLockFileUriAndBitmapsFollowTheirRules() {
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        // None of the permissions is granted yet, so the check fails. After fine is granted, only
        // coarse is reported as denied. An empty list of permissions counts as all granted.
        assertFalse(PermissionsUtils.hasPermissions(app, fine, coarse))
        shadowOf(app).grantPermissions(fine)
        assertEquals(listOf(coarse), PermissionsUtils.getDeniedPermissions(app, fine, coarse))
        assertTrue(PermissionsUtils.hasPermissions(app, fine))
        assertTrue(PermissionsUtils.hasPermissions(app))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val utils = PermissionsUtils()
        val heard = mutableListOf<String>()
        val listener = object : PermissionsListener {
            override fun onGranted() { heard += "granted" }
            override fun onDenied(deniedPermissions: List<String>?, alwaysDenied: Boolean) { heard += "denied $deniedPermissions $alwaysDenied" }
        }
        // Fine is already granted, so onGranted fires at once. No system request is needed.
        utils.requestPermissions(activity, arrayOf(fine), listener)
        assertEquals(listOf("granted"), heard)
        utils.requestPermissions(activity, arrayOf(fine, coarse), listener)
        // Only the missing permission goes to the system request.
        assertEquals(listOf(coarse), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val g = PackageManager.PERMISSION_GRANTED
        val dn = PackageManager.PERMISSION_DENIED
        // A result with request code 2 reaches no listener; code 1 does. The same listener still
        // hears the later denial, which reports the denied list with alwaysDenied true.
        utils.onRequestPermissionsResult(activity, 2, arrayOf(coarse), intArrayOf(dn))
        utils.onRequestPermissionsResult(activity, 1, arrayOf(coarse), intArrayOf(g))
        utils.onRequestPermissionsResult(activity, 1, arrayOf(coarse), intArrayOf(dn))
        assertEquals(listOf("granted", "granted", "denied [$coarse] true"), heard)

        // Each acquire returns a new lock. The previous one is no longer held, and only the newest
        // is the one PowerManager last handed out.
        val first = WakeLockUtils.acquireWakeLock(app)!!
        val second = WakeLockUtils.acquireWakeLock(app)!!
        assertNotSame(first, second)
        assertFalse(first.isHeld)
        assertTrue(second.isHeld)
        assertSame(second, ShadowPowerManager.getLatestWakeLock())
        // Released so the lock does not stay held after the test.
        second.release()

        val file = File(app.cacheDir, "a/photo.jpg")
        val uri = FileProvider7.getFileUri(app, file)
        // The file need not exist. Its path under cacheDir maps to the "cache" segment under the
        // app's fileprovider authority.
        assertEquals("content://com.brivono.palm.fileprovider/cache/a/photo.jpg", uri.toString())
        val intent = Intent(Intent.ACTION_VIEW)
        FileProvider7.setDataAndTypeFromFile(app, intent, "image/jpeg", file, true)
        assertEquals(uri, intent.data)
        assertEquals("image/jpeg", intent.type)
        // With the last argument true, the intent gets both the read and the write grant flags on
        // top of the data and type.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION, intent.flags)

        val bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        // Rotating by 90 swaps the sizes and turns clockwise, so the top-left red pixel of a 40×30
        // bitmap moves to (29, 0). -180 puts it at the bottom-right (39, 29). 450 acts as 90.
        val r90 = ImageUtil.rotateBitmap(bm, 90)
        assertEquals(30 to 40, r90.width to r90.height)
        assertEquals(Color.RED, r90.getPixel(29, 0))
        val r180 = ImageUtil.rotateBitmap(bm, -180)
        assertEquals(Color.RED, r180.getPixel(39, 29))
        assertEquals(Color.RED, ImageUtil.rotateBitmap(bm, 450).getPixel(29, 0))
        // An angle that is not a multiple of 90 returns the same bitmap object.
        assertSame(bm, ImageUtil.rotateBitmap(bm, 45))
        val box = TextView(activity).apply { text = "x" }
        measure(box, 20, 10)
        // The capture has the view's laid-out size.
        val shot = ImageUtil.captureView(box)!!
        assertEquals(20 to 10, shot.width to shot.height)
    }
}
