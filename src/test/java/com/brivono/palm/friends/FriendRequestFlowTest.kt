/*
 * Runs the friend features end to end against the test server, switching between several logged-in
 * users by swapping their saved tokens. Each test logs its users in first, using distinct phone
 * numbers. It then drives the search, user page, message, friends and main screens under
 * Robolectric. Some steps are done straight through the API, such as applying, accepting, refusing
 * or uploading a location, to set up the state a screen should then show. EventCatcher is
 * registered on the default EventBus around each test, so the events the screens post can be
 * asserted on.
 */
package com.brivono.palm.friends

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivono.palm.R
import com.brivono.palm.TestServer
import com.brivono.palm.config.UserUtil
import com.brivono.palm.entity.FriendEntity
import com.brivono.palm.entity.UserEntity
import com.brivono.palm.event.FriendCareEvent
import com.brivono.palm.event.RefreshMessageEvent
import com.brivono.palm.http.HttpManager
import com.brivono.palm.loginAs
import com.brivono.palm.ui.activity.FriendsActivity
import com.brivono.palm.ui.activity.MainActivity
import com.brivono.palm.ui.activity.MessageActivity
import com.brivono.palm.ui.activity.SearchActivity
import com.brivono.palm.ui.activity.UserActivity
import com.brivono.palm.ui.adapter.FriendsAdapter
import com.brivono.palm.ui.dialog.ApplyFriendDialog
import com.brivono.palm.viewmodels.FriendViewModel
import com.brivono.palm.viewmodels.MainViewModel
import com.brivono.palm.visibleTexts
import com.brivono.palm.waitUntil
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Collects the events the screens post. */
class EventCatcher {
    /**
     * Filled by the subscriber methods below, in the order the bus delivers events.
     */
    val events = mutableListOf<Any>()

    @Subscribe
    fun on(event: RefreshMessageEvent) { events += event }

    @Subscribe
    fun on(event: FriendCareEvent) { events += event }
}

@RunWith(RobolectricTestRunner::class)
class FriendRequestFlowTest {
    /**
     * A fresh catcher per test instance, registered before each test and unregistered after it, so
     * events never leak between tests.
     */
    private val catcher = EventCatcher()

    @Before
    fun register() { EventBus.getDefault().register(catcher) }

    @After
    fun unregister() { EventBus.getDefault().unregister(catcher) }

    /** Logs in [phone] and returns its session token, to come back to it with [use]. */
    private fun session(phone: String): String { loginAs(phone); return UserUtil.token }

    /**
     * Swaps the current session to a saved token, then waits until that user's data is loaded so
     * screens built next see that user. Only the success callback is watched, so a failed refresh
     * just runs out the wait.
     */
    private fun use(token: String) {
        UserUtil.saveToken(token)
        var user: UserEntity? = null
        UserUtil.refreshUserData(Consumer { user = it }, null)
        waitUntil { user != null }
    }

    /** The message screen once its notices are in: the empty state, or the first row laid out. */
    private fun messages() = Robolectric.buildActivity(MessageActivity::class.java).setup().get()
        .also { assertTrue(waitUntil { it.findViewById<View>(R.id.clState).visibility == View.VISIBLE || it.findViewById<RecyclerView>(R.id.rvMessage).findViewHolderForAdapterPosition(0) != null }) }

    /**
     * The !! fails the test if the row at that position has not been laid out.
     */
    private fun MessageActivity.row(position: Int) =
        findViewById<RecyclerView>(R.id.rvMessage).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Opens a new friends screen, waits for its view model to load the list, and returns what the
     * adapter holds.
     */
    private fun friendsOnScreen(): List<FriendEntity> {
        val screen = Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
        assertTrue(waitUntil { ViewModelProvider(screen)[FriendViewModel::class.java].friends.value != null })
        return (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as FriendsAdapter).data
    }

    /** A user's pull on the list: the layout's refresh listener runs, as the layout runs it at the end of a pull. */
    private fun SwipeRefreshLayout.pull() {
        // Marks the layout as refreshing, as a pull does, then reads the private mListener field
        // by reflection and calls it, since the layout gives no other handle on its listener.
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun oneFindsTheOtherByPhoneAppliesAndTheOtherAccepts() {
        // Reading the server property only makes sure the test server exists before any call.
        TestServer.server
        // B logs in first so the privacy setting and the one uploaded location below are stored as
        // B's; the location later gives A exactly one track item on B's page.
        val bToken = session("13920000072")
        HttpManager.api.updatePrivacy("2", "2").blockingFirst() // location for friends only, requests by hand
        HttpManager.api.uploadLocation("121.50", "31.20", "1", "").blockingFirst()
        // A logs in last and is the current user for the search that follows.
        val aToken = session("13920000071")

        // A finds B by phone, then opens B's page and applies.
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // A one-second pause (the condition never holds) lets the search screen settle before
        // typing.
        waitUntil(1_000) { false }
        search.findViewById<EditText>(R.id.etContent).setText("13920000072")
        // A wall-clock wait so the button's tap guard accepts the click.
        Thread.sleep(650)
        search.findViewById<View>(R.id.btnSearch).performClick()
        // The search screen finishes after starting the next screen, and B's id is read from that
        // intent's extra.
        assertTrue(waitUntil { search.isFinishing })
        val bId = shadowOf(search).nextStartedActivity.getStringExtra("trackUserId")!!
        // B's page is opened with B's id as both user_id and local_id.
        val page = Robolectric.buildActivity(UserActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UserActivity::class.java).putExtra("user_id", bId).putExtra("local_id", bId)
        ).setup().get()
        // The page counts as loaded once it shows B's id and the action button is visible.
        assertTrue(waitUntil { page.findViewById<TextView>(R.id.tvId).text.toString() == "ID:$bId" && page.findViewById<View>(R.id.btnConfirm).visibility == View.VISIBLE })
        assertEquals("申请好友", page.findViewById<TextView>(R.id.btnConfirm).text.toString())
        Thread.sleep(650)
        page.findViewById<View>(R.id.btnConfirm).performClick()
        // The test goes on once ApplyFriendDialog is on screen; B's inbox below shows the request
        // that results.
        assertTrue(waitUntil { page.supportFragmentManager.fragments.any { it is ApplyFriendDialog } })

        // B sees the request on Main's badge and in the message screen, and accepts it.
        use(bToken)
        // Main shows B a badge of 1 for the one pending request.
        val bMain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { bMain.findViewById<View>(R.id.message_tv).visibility == View.VISIBLE }
        assertEquals("1", bMain.findViewById<TextView>(R.id.message_tv).text.toString())
        val inbox = messages()
        assertEquals(View.VISIBLE, inbox.findViewById<View>(R.id.srlLayout).visibility)
        val row = inbox.row(0)
        // The first row is A's request and still shows the accept and ignore buttons.
        assertTrue(visibleTexts(row).contains("用户0071"))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.llState).visibility)
        row.findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(waitUntil { catcher.events.any { it is RefreshMessageEvent } })
        // Accepting posts exactly one RefreshMessageEvent, and its type is 1.
        assertEquals(1, (catcher.events.single { it is RefreshMessageEvent } as RefreshMessageEvent).type)
        // A short pause lets the list redraw before the row is read again; the buttons are gone
        // and the result text is shown.
        waitUntil(500) { false }
        assertEquals(View.GONE, inbox.row(0).findViewById<View>(R.id.llState).visibility)
        assertEquals("已同意", inbox.row(0).findViewById<TextView>(R.id.tvResult).text.toString())
        // With no request left pending, Main's badge hides.
        assertTrue(waitUntil { bMain.findViewById<View>(R.id.message_tv).visibility == View.GONE })

        // Both now list each other.
        assertEquals(listOf("用户0071"), friendsOnScreen().map { it.friend_display_name })
        use(aToken)
        // A's Main shows a friend badge of 1.
        val aMain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { aMain.findViewById<View>(R.id.friend_tv).visibility == View.VISIBLE }
        assertEquals("1", aMain.findViewById<TextView>(R.id.friend_tv).text.toString())
        assertEquals(listOf(bId), friendsOnScreen().map { it.friend_display_id })

        // As a friend, A now sees B's track on B's page, with no button.
        val friendPage = Robolectric.buildActivity(UserActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), UserActivity::class.java).putExtra("user_id", bId).putExtra("local_id", bId)
        ).setup().get()
        // As a friend, A sees B's one uploaded location as a single track item, and the apply
        // button is hidden.
        val track = friendPage.findViewById<RecyclerView>(R.id.rvTrack)
        assertTrue(waitUntil { track.adapter!!.itemCount == 1 && friendPage.findViewById<TextView>(R.id.tvId).text.toString() == "ID:$bId" })
        assertEquals(View.VISIBLE, friendPage.findViewById<View>(R.id.srlLayout).visibility)
        assertEquals(View.GONE, friendPage.findViewById<View>(R.id.btnConfirm).visibility)
    }

    @Test
    fun anIgnoredRequestMakesNoFriendsAndAnEmptyInboxShowsItsState() {
        // C and B both log in, and B is made current before the inbox opens, so B's empty inbox is
        // shown.
        TestServer.server
        val cToken = session("13920000083")
        val bToken = session("13920000082")
        use(bToken)
        val inbox = messages()
        // With no notices, the empty-state view shows and the list layout stays hidden.
        assertEquals(View.VISIBLE, inbox.findViewById<View>(R.id.clState).visibility)
        assertEquals(View.GONE, inbox.findViewById<View>(R.id.srlLayout).visibility)

        use(cToken)
        // C applies to B through the API, and the server answers with result 1.
        assertEquals(1, HttpManager.api.applyFriend("13920000082").blockingFirst().data!!.result)
        use(bToken)
        // B pulls the already open inbox, and the list appears once the new notice loads.
        inbox.findViewById<SwipeRefreshLayout>(R.id.srlLayout).pull()
        assertTrue(waitUntil { inbox.findViewById<View>(R.id.srlLayout).visibility == View.VISIBLE })
        waitUntil(500) { false }
        // Ignoring posts a RefreshMessageEvent and marks the row as ignored, while no friendship
        // is made.
        inbox.row(0).findViewById<View>(R.id.btnIgnore).performClick()
        assertTrue(waitUntil { catcher.events.any { it is RefreshMessageEvent } })
        waitUntil(500) { false }
        assertEquals("已忽略", inbox.row(0).findViewById<TextView>(R.id.tvResult).text.toString())
        assertEquals(emptyList<FriendEntity>(), friendsOnScreen())
        // The server keeps the notice with status 2 after the ignore.
        assertEquals(2, HttpManager.api.getFriendApplyNotices().blockingFirst().data!!.notices!!.single().status)
    }

    @Test
    fun acceptingARequestAlreadyDecidedElsewhereLeavesTheRowAndPostsNothing() {
        TestServer.server
        // D applies to B, then B's inbox is opened, and only after that the request is refused
        // through the API, so the screen still offers the buttons.
        val dToken = session("13920000085")
        val bToken = session("13920000084")
        use(dToken)
        HttpManager.api.applyFriend("13920000084").blockingFirst()
        use(bToken)
        val inbox = messages()
        val applyId = HttpManager.api.getFriendApplyNotices().blockingFirst().data!!.notices!!.single().apply_id!!
        HttpManager.api.refuseFriendApply(applyId, applyId).blockingFirst()

        // Clears earlier toasts so the wait below only sees the toast caused by this tap.
        ShadowToast.reset()
        // The server answers that the request was already handled: a toast shows, the row keeps
        // its buttons, no event is posted, and no friendship exists.
        inbox.row(0).findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("该申请已处理", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, inbox.row(0).findViewById<View>(R.id.llState).visibility)
        assertTrue(catcher.events.none { it is RefreshMessageEvent })
        assertEquals(emptyList<FriendEntity>(), friendsOnScreen())
    }

    @Test
    fun caringForAFriendPutsThemInMainsHotFriends() {
        TestServer.server
        // B uploads a location, A applies, and B accepts through the API, so A and B are friends
        // before any screen opens.
        val bToken = session("13920000092")
        HttpManager.api.uploadLocation("121.40", "31.10", "1", "").blockingFirst()
        val aToken = session("13920000091")
        HttpManager.api.applyFriend("13920000092").blockingFirst()
        use(bToken)
        val applyId = HttpManager.api.getFriendApplyNotices().blockingFirst().data!!.notices!!.single().apply_id!!
        HttpManager.api.passFriendApply(applyId, applyId).blockingFirst()
        use(aToken)

        // Main stays alive through the rest of the test; once its friends load, the card for cared
        // friends is hidden because there are none yet.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitUntil { ViewModelProvider(main)[MainViewModel::class.java].getFriends().value != null })
        assertEquals(View.GONE, main.findViewById<View>(R.id.list_card).visibility)

        val screen = Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitUntil { list.adapter!!.itemCount == 1 })
        // Tapping the state button on the only row marks B as cared and posts a FriendCareEvent.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnState).performClick()
        assertTrue(waitUntil { catcher.events.any { it is FriendCareEvent } })
        // The still-open Main shows the card with one friend once the care is known.
        assertTrue(waitUntil { main.findViewById<View>(R.id.list_card).visibility == View.VISIBLE })
        assertEquals(1, main.findViewById<RecyclerView>(R.id.friend_rv).adapter!!.itemCount)
        // Fetching the list with "1" returns only B, and the friends screen's own row also ends up
        // with is_care set to 1.
        val cared = HttpManager.api.getFriendList("1").blockingFirst().data!!.friends!!
        assertEquals(listOf("用户0092"), cared.map { it.friend_display_name })
        waitUntil { (list.adapter as FriendsAdapter).data.single().is_care == 1 }
        assertEquals(1, (list.adapter as FriendsAdapter).data.single().is_care)
    }
}
