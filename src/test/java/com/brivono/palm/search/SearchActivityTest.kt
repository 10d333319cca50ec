/*
 * Exercises the search screen end to end against the shared TestServer: each test logs in as the
 * user to be found, sends that user's position through the real API, then logs in as the searcher
 * and types a phone into the screen. Results are read from the next started activity, the local
 * database's search history and cached locations, toasts, and any SearchTipDialog in the fragment
 * manager. Clicks on the search and delete buttons go through tap(), which sleeps before clicking
 * so the screen's repeat-tap guard does not drop them. PlaceGeocoder replaces the device geocoder
 * only in the test that enables it through Config.
 */
package com.brivono.palm.search

import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.db.DBManager
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.MainActivity
import com.brivono.palm.ui.activity.SearchActivity
import com.brivono.palm.ui.dialog.SearchTipDialog
import com.brivono.palm.visibleTexts
import com.brivono.palm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The device's geocoder: a place name resolves to one address at a fixed point (Robolectric's own knows no names). */
@Implements(Geocoder::class)
class PlaceGeocoder {
    /**
     * Shadows the listener form of getFromLocationName: it answers at once with one address at
     * 30.25, 120.16, whatever name and max are passed.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(listOf(Address(Locale.CHINA).apply { latitude = 30.25; longitude = 120.16; featureName = name }))
    }

    /**
     * isPresent is static on Geocoder, so it is shadowed from the companion with JvmStatic;
     * returning true tells the app a geocoder exists.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    /**
     * setup() runs create, start and resume; a wait on a condition that never holds then serves as
     * a fixed pause of two seconds for the screen's startup work.
     */
    private fun open() = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        .also { waitUntil(2_000) { false } }

    private fun SearchActivity.type(text: String) = findViewById<EditText>(R.id.etContent).setText(text)

    /** Taps a view the way a user does: the app ignores a second tap on one view within 600 ms. */
    private fun View.tap() { Thread.sleep(650); performClick() }

    /**
     * History texts in the order the DAO returns them, which the assertions below expect to be
     * newest first.
     */
    private fun history() = DBManager.getDB().searchDao.findAllHistory().map { it.content }

    /**
     * The not-found dialog is detected by its fragment type, not by its text.
     */
    private fun SearchActivity.tipShown() = supportFragmentManager.fragments.any { it is SearchTipDialog }

    /**
     * Dismissing every tip dialog lets the next search show a fresh one for tipShown to find.
     */
    private fun SearchActivity.dismissTips() {
        supportFragmentManager.fragments.filterIsInstance<SearchTipDialog>().forEach { it.dismiss() }
    }

    @Test
    fun searchByPhoneOpensTheFoundUserOnTheMapAndCachesThePosition() {
        // Referenced only for its side effect; the value is discarded.
        TestServer.server
        val other = loginAs("13920000002")
        // Longitude comes first: 121.47 and 31.23 come back below as lng and lat.
        HttpManager.api.uploadLocation("121.47", "31.23", "1", "").blockingFirst()
        loginAs("13920000001")

        val search = open()
        // Spaces around the number are trimmed: the search finds the user, and history holds the
        // bare number.
        search.type(" 13920000002 ")
        search.findViewById<View>(R.id.btnSearch).tap()
        assertTrue(waitUntil { search.isFinishing })
        val next = shadowOf(search).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Mode 1 with both trackUserId and searchUserId set to the found user's id.
        assertEquals(1, next.getIntExtra("mode", 0))
        assertEquals(other, next.getStringExtra("trackUserId"))
        assertEquals(other, next.getStringExtra("searchUserId"))
        val cached = DBManager.getDB().locationDao().queryLocationForUserId(other)
        assertEquals(31.23, cached.lat, 1e-9)
        assertEquals(121.47, cached.lng, 1e-9)
        assertEquals(listOf("13920000002"), history())

        // The keyboard's action searches too, updating the stored entry instead of adding one.
        val before = DBManager.getDB().searchDao.findAllHistory().single().createTime
        val again = open()
        again.type("13920000002")
        // The short sleep makes the updated createTime strictly greater than the stored one even
        // on a coarse clock.
        Thread.sleep(5)
        // IME_ACTION_NEXT is the editor action used here, and the screen searches on it.
        again.findViewById<EditText>(R.id.etContent).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(waitUntil { again.isFinishing })
        assertEquals(other, shadowOf(again).nextStartedActivity.getStringExtra("trackUserId"))
        val entries = DBManager.getDB().searchDao.findAllHistory()
        assertEquals(1, entries.size)
        assertTrue(entries.single().createTime > before)
    }

    @Test
    fun historyIsSavedUpdatedListedNewestFirstTappedAndCleared() {
        TestServer.server
        loginAs("13920000011")
        val search = open()
        // With no history, the state layout shows only the empty-history text.
        assertEquals(listOf("没有最近搜索记录"), visibleTexts(search.findViewById(R.id.clState)))
        val button = search.findViewById<View>(R.id.btnSearch)

        // An empty or blank field does nothing.
        search.type("   ")
        button.tap()
        // A fixed pause, so that any search the blank input might have started would have finished
        // before history is read.
        waitUntil(1_000) { false }
        assertEquals(emptyList<String>(), history())
        assertFalse(search.tipShown())

        // A phone that nobody has: the not-found dialog, and the search is kept.
        for (phone in listOf("13920000098", "13920000099", "13920000098")) {
            search.type(phone)
            button.tap()
            assertTrue(waitUntil { search.tipShown() })
            search.dismissTips()
            // Spacing the searches gives each entry a distinct createTime, so the newest-first
            // order is well defined.
            Thread.sleep(5)
        }
        waitUntil(1_000) { false }
        assertEquals(listOf("13920000098", "13920000099"), history())
        val rv = search.findViewById<RecyclerView>(R.id.rvHistory)
        assertEquals(listOf("13920000098", "13920000099"), visibleTexts(rv))

        // Tapping an entry searches it again and moves it to the front.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(waitUntil { search.tipShown() })
        assertEquals("13920000099", search.findViewById<TextView>(R.id.etContent).text.toString())
        waitUntil(1_000) { false }
        assertEquals(listOf("13920000099", "13920000098"), history())
        assertEquals(listOf("13920000099", "13920000098"), visibleTexts(rv))

        // The delete icon clears all history: the empty state shows again and the history block is
        // hidden.
        search.findViewById<View>(R.id.ivDelete).tap()
        waitUntil { history().isEmpty() && search.findViewById<View>(R.id.clState).visibility == View.VISIBLE }
        assertEquals(View.GONE, search.findViewById<View>(R.id.clHistory).visibility)
    }

    @Test
    fun aMalformedPhoneOrAUserWithNoPositionShowsAMessageAndStays() {
        TestServer.server
        val silent = loginAs("13920000024")
        loginAs("13920000023")
        val search = open()
        // A number that is too short and a registered user who never uploaded a position yield the
        // same toast, with no dialog and no navigation.
        for (phone in listOf("1392", "13920000024")) {
            // Reset first so the wait below sees only this iteration's toast.
            ShadowToast.reset()
            search.type(phone)
            search.findViewById<View>(R.id.btnSearch).tap()
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() != null })
            assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
            assertFalse(search.isFinishing)
            assertFalse(search.tipShown())
        }
        // Nothing is cached for the user who has no position.
        assertEquals(null, DBManager.getDB().locationDao().queryLocationForUserId(silent))
    }

    @Test
    @Config(shadows = [PlaceGeocoder::class])
    fun aPositionGivenOnlyAsAPlaceIsPlacedNearItAndCached() {
        TestServer.server
        val other = loginAs("13920000022")
        // Zero coordinates with a place name force the position to come from geocoding the name.
        HttpManager.api.uploadLocation("0", "0", "1", "西湖").blockingFirst()
        loginAs("13920000021")

        val search = open()
        search.type("13920000022")
        search.findViewById<View>(R.id.btnSearch).tap()
        assertTrue(waitUntil { search.isFinishing })
        assertEquals(other, shadowOf(search).nextStartedActivity.getStringExtra("trackUserId"))
        val cached = DBManager.getDB().locationDao().queryLocationForUserId(other)
        assertNotNull(cached)
        // Within the 5 km drawn around the place plus the 5 km bound of the nearby search.
        assertEquals(30.25, cached.lat, 0.1)
        assertEquals(120.16, cached.lng, 0.12)
        // The cached point is moved off the geocoded point rather than equal to it.
        assertTrue(cached.lat != 30.25 || cached.lng != 120.16)

        // Searching again keeps the stored position rather than the response's zero coordinates.
        val again = open()
        again.type("13920000022")
        again.findViewById<View>(R.id.btnSearch).tap()
        assertTrue(waitUntil { again.isFinishing })
        val kept = DBManager.getDB().locationDao().queryLocationForUserId(other)
        // Exact equality shows that the second search neither geocodes again nor overwrites the
        // cached point.
        assertEquals(listOf(cached.lat, cached.lng), listOf(kept.lat, kept.lng))
    }
}
