/*
 * Robolectric tests of the main feed against the stub server. They cover category tabs and opening
 * a post, paging and the floating button, pull-to-refresh and deleting one's own post, search
 * across tabs, and the radius filter saved on the server. The top-level helpers are shared with
 * the other feed tests. spot picks a random location, post creates a give post there, and openMain
 * stores that location and opens the give feed. page finds a tab's fragment once its view exists.
 * Each test places its posts at a fresh spot so that only its own posts are near the location the
 * feed opens at.
 */
package ru.fenretia.talnoria.feed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.PostAdapter
import app.talnoria.Prefs
import com.google.android.material.tabs.TabLayout
import feed.PostsFragment
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.DetailActivity
import ru.fenretia.talnoria.activities.FiltersActivity
import ru.fenretia.talnoria.activities.MainActivity
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

/** Far from the seed cities and, most likely, from other tests' spots. */
internal fun spot() = "%.4f".format(java.util.Locale.US, -20 - Random.nextDouble(40.0)) to
    "%.4f".format(java.util.Locale.US, -100 - Random.nextDouble(70.0))

/** A "give" (type 3) post; those need no photo. */
internal fun post(token: String, at: Pair<String, String>, text: String, category: String = "1"): String =
    api("savePost", "token" to token, "category_id" to category, "type_id" to "3", "post_text" to text,
        "lat" to at.first, "lng" to at.second).getString("parsed_id")

/**
 * Advances the main looper by one second of fake time, letting posted and delayed UI work run.
 */
internal fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** The main screen at [at], the first tab loaded. */
internal fun openMain(at: Pair<String, String>): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // The location is stored before the activity is built so the first load uses it.
    Prefs.setPreference(app, "__LATITUDE__", at.first)
    Prefs.setPreference(app, "__LONGITUDE__", at.second)
    // type_id 3 opens the give feed, the type that post() creates.
    val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("type_id", 3)).setup().get()
    // Ready means tabs beyond the first have arrived and the first tab's refresh spinner has
    // stopped.
    assertTrue(idleUntil { main.findViewById<TabLayout>(R.id.tabLayout).tabCount > 1 && main.page(0)?.loaded() == true })
    return main
}

/**
 * Finds a tab's fragment by its position argument, skipping any whose view is not created; null
 * until one is.
 */
internal fun MainActivity.page(position: Int) = supportFragmentManager.fragments
    .filterIsInstance<PostsFragment>().firstOrNull { it.arguments?.getInt("position") == position && it.view != null }

internal fun PostsFragment.list(): RecyclerView = requireView().findViewById(R.id.rv)
/**
 * A tab counts as loaded once its swipe-refresh spinner is off.
 */
internal fun PostsFragment.loaded() = !requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing
/**
 * Only type 1 rows are posts; ad and other rows are left out.
 */
internal fun PostsFragment.texts() = (list().adapter as PostAdapter).items.filter { it.type == 1 }.map { it.text }

/**
 * Looks through the view tree for a visible TextView with exactly this text; a hidden group hides
 * its whole subtree.
 */
internal fun View.shows(text: String): Boolean = visibility == View.VISIBLE &&
    ((this is TextView && this.text.toString() == text) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) }))

/** The stub server's user [id]: no reply shows lat, lng or radius. */
internal fun serverUser(id: String, field: String): Any? {
    // Reads a declared field, private or not, by reflection.
    fun Any.get(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    // The class is loaded through the system class loader, outside Robolectric's sandbox loader,
    // so its static backend field is the one the stub server fills.
    val backend = Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader()).getDeclaredField("backend")
        .apply { isAccessible = true }.get(null)!!
    // The users map is keyed by the numeric id, hence toInt; an unknown user fails at the !!.
    return (backend.get("users") as Map<*, *>)[id.toInt()]!!.get(field)
}

/**
 * Fires a toolbar menu item as if it were tapped.
 */
internal fun MainActivity.menuAction(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val server = StubServerRule()

    // Created on first use: one fresh account per test instance, with a random login value.
    private val token by lazy { api("login", "vk_token" to "feed-" + Random.nextLong(), "fbase_auth_code" to "").getString("token") }

    @Test
    fun tabsListThePostsOfTheirCategoryAndATapOpensTheDetails() {
        val at = spot()
        // Two posts in different categories: the All tab lists both, newest first, and the first
        // category tab lists only the boots.
        val shoes = post(token, at, "Boots size 40")
        post(token, at, "Pram", "2")
        val main = openMain(at)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(main.getString(R.string.all), tabs.getTabAt(0)!!.text)
        assertEquals("Clothes and shoes", tabs.getTabAt(1)!!.text)
        assertEquals(listOf("Pram", "Boots size 40"), main.page(0)!!.texts())

        tabs.getTabAt(1)!!.select()
        // Fake time is advanced so the tab switch takes effect before waiting for that tab's load.
        settle()
        assertTrue(idleUntil { main.page(1)?.loaded() == true })
        val page = main.page(1)!!
        assertEquals(listOf("Boots size 40"), page.texts())
        val card = page.list().getChildAt(0)
        assertEquals("Boots size 40", card.findViewById<TextView>(R.id.text).text.toString())
        // A card tap opens DetailActivity with the post's parsed_id.
        card.performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(shoes, detail.getStringExtra("parsed_id"))
    }

    @Test
    fun aLongListPagesHidesTheFabReloadsOnPullAndDeletesOwnPosts() {
        val at = spot()
        (1..24).forEach { post(token, at, "Item $it") }
        // The last post belongs to the signed-in user, so its card offers delete.
        val mine = post(signIn(RuntimeEnvironment.getApplication()).getString("token"), at, "Mine")
        val main = openMain(at)
        val page = main.page(0)!!
        assertEquals(20, page.texts().size)
        // Scrolling to the last row brings the next page, 25 posts in total with the oldest last.
        page.list().scrollToPosition(page.list().adapter!!.itemCount - 1)
        assertTrue(idleUntil { page.texts().size == 25 })
        assertEquals("Item 1", page.texts().last())
        val fab = main.findViewById<View>(R.id.fab)
        // A negative dy moves the finger up 300 px, which scrolls the list down.
        drag(page.list(), -300f)
        settle()
        assertEquals(View.INVISIBLE, fab.visibility) // hidden on scrolling down, back on scrolling up
        drag(page.list(), 100f)
        settle()
        assertEquals(View.VISIBLE, fab.visibility)

        post(token, at, "Fresh")
        page.list().scrollToPosition(0)
        settle()
        drag(page.list(), 800f) // pull down at the top
        val swipe = page.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The pull starts a refresh at once.
        assertTrue(swipe.isRefreshing)
        // The spinner calls back when its animation ends, which Robolectric never draws.
        val spinner = (0 until swipe.childCount).map(swipe::getChildAt).first { it !is RecyclerView }
        // onAnimationEnd is protected, so it is called by reflection on the spinner, the one child
        // that is not the list.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        assertTrue(idleUntil { page.loaded() && page.texts().firstOrNull() == "Fresh" })
        // The reload starts again from a single page of 20, newest first.
        assertEquals(20, page.texts().size)

        // Mine is the newest post after Fresh, so scrolling to position 1 puts its card on screen.
        page.list().scrollToPosition(1)
        settle()
        val card = (0 until page.list().childCount).map { page.list().getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text)?.text?.toString() == "Mine" }
        // Delete asks for confirmation; the positive button carries it out, after which the post
        // leaves the list and the server no longer returns it.
        card.findViewById<View>(R.id.deletePost).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { "Mine" !in page.texts() })
        assertFalse(api("getPost", "parsed_id" to mine).getBoolean("success"))
    }

    @Test
    fun searchReloadsEveryTabFrom3CharactersAndHintsBelow() {
        val at = spot()
        post(token, at, "Red kettle", "2")
        post(token, at, "Blue lamp")
        val main = openMain(at)
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        settle()
        val all = main.page(0)!!
        val shoes = main.page(1)!!
        assertTrue(idleUntil { shoes.loaded() })
        main.menuAction(R.id.action_search) // opening it reloads the tabs with no query
        assertTrue(idleUntil { all.loaded() && shoes.loaded() })
        val search = main.getSearchView()!!
        // Three characters are enough: each tab reloads with the query. All finds the kettle, and
        // the first category tab finds nothing, since the kettle is in category 2.
        search.setQuery("ket", false)
        assertTrue(idleUntil { all.loaded() && shoes.loaded() && all.texts() == listOf("Red kettle") })
        assertTrue(shoes.requireView().shows(shoes.getString(R.string.nothing_found)))

        // Two characters are too few: a hint appears and the lists keep their last results.
        search.setQuery("la", false)
        settle()
        assertTrue(main.window.decorView.shows(main.getString(R.string.please_enter_at_least_3_characters)))
        assertEquals(listOf("Red kettle"), all.texts())
        // Clearing the query reloads every tab unfiltered; All lists the newer lamp first.
        search.setQuery("", false)
        assertTrue(idleUntil { all.loaded() && shoes.loaded() && shoes.texts() == listOf("Blue lamp") })
        assertEquals(listOf("Blue lamp", "Red kettle"), all.texts())
    }

    @Test
    fun aChosenRadiusComesBackReloadsTheTabsAndIsSaved() {
        val at = spot()
        val user = signIn(RuntimeEnvironment.getApplication())
        post(token, at, "Near")
        post(token, "%.4f".format(java.util.Locale.US, at.first.toDouble() + 0.5) to at.second, "Far") // ~55 km
        val main = openMain(at)
        val page = main.page(0)!!
        // Before any filter is chosen, only Near is listed.
        assertEquals(listOf("Near"), page.texts())
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_filters)
        main.menuAction(R.id.action_filters)
        // The filters item is disabled while the request is open and enabled again on any result,
        // OK or cancelled.
        assertFalse(item.isEnabled)
        val request = shadowOf(main).nextStartedActivity
        // The request intent is replayed into a real FiltersActivity, whose result is handed back
        // by hand.
        val filters = Robolectric.buildActivity(FiltersActivity::class.java, request).setup().get()
        assertTrue(filters.findViewById<RadioButton>(R.id.distance0).isChecked)
        filters.findViewById<View>(R.id.distance100).performClick()
        filters.findViewById<View>(R.id.applyFilters).performClick()
        shadowOf(main).receiveResult(request, shadowOf(filters).resultCode, shadowOf(filters).resultIntent)
        assertTrue(item.isEnabled)
        assertTrue(idleUntil { page.loaded() && page.texts() == listOf("Far", "Near") })
        // distance100 is saved as 100000, wide enough to take in the post about 55 km away.
        assertTrue(idleUntil { serverUser(user.getString("user_id"), "radius") == 100000 })

        main.menuAction(R.id.action_filters)
        val again = shadowOf(main).nextStartedActivity
        // The next request carries the current radius as a string extra.
        assertEquals("100000", again.getStringExtra("distance"))
        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null) // Back
        assertTrue(item.isEnabled)

        main.menuAction(R.id.action_filters)
        val clear = shadowOf(main).nextStartedActivity
        val cleared = Robolectric.buildActivity(FiltersActivity::class.java, clear).setup().get()
        cleared.findViewById<View>(R.id.clearFilters).performClick()
        // Clear sets the result to 20000, and the server's radius follows.
        assertEquals("20000", shadowOf(cleared).resultIntent.getStringExtra("distance"))
        assertTrue(idleUntil { serverUser(user.getString("user_id"), "radius") == 20000 })
    }

    /** A finger drag by [dy] pixels that stops before it lifts (no fling). */
    private fun drag(view: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // Every touch stays at the centre column of the view, starting from its vertical middle.
        val x = view.width / 2f
        val y = view.height / 2f
        // All events share the down time t. The first moves cover dy in ten steps of a tenth, 20
        // ms apart. A last move at the same spot 400 ms later leaves no velocity at the lift, so
        // no fling follows.
        fun send(action: Int, time: Long, at: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(t, time, action, x, at, 0))
        send(MotionEvent.ACTION_DOWN, t, y)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, t + it * 20, y + dy * it / 10) }
        send(MotionEvent.ACTION_MOVE, t + 600, y + dy)
        send(MotionEvent.ACTION_UP, t + 610, y + dy)
    }
}
