/*
 * Robolectric tests of smaller feed rules, each on the real class outside the main screen. They
 * cover when EndlessScrollListener asks for another page and how PostAdapter.addPosts mixes ad
 * rows into pages of posts and counts them. They also cover how ApiClient handles error and
 * login-dropping replies from the stub server, and how Prefs falls back to the default value.
 */
package ru.fenretia.talnoria.feed

import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PostAdapter
import app.talnoria.ApiClient
import app.talnoria.EndlessScrollListener
import app.talnoria.ParsedAd
import app.talnoria.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pagingAsksOnceNearTheEndOfListsOf20OrMore() {
        // The adapter reads rows, so changing it and calling notifyDataSetChanged grows the list
        // between phases.
        var rows = 19
        // Each request records the page asked for and the first visible row at that moment.
        val pages = ArrayList<Pair<Int, Int>>()
        val layout = LinearLayoutManager(app)
        val list = RecyclerView(app)
        list.layoutManager = layout
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = rows
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            // Every row is a fixed 100 px tall, so a 1000 px list shows exactly 10 rows.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(app).apply { layoutParams = RecyclerView.LayoutParams(100, 100) }) {}
        }
        list.addOnScrollListener(object : EndlessScrollListener(layout) {
            override fun onLoadMore(page: Int) { pages.add(page to layout.findFirstVisibleItemPosition()) }
        })
        // Measured and laid out by hand because the list is attached to no window; 100 by 1000 px
        // leaves room for 10 rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 100, 1000)
        // 60 steps of 100 px (6000 px) exceed every list height here, so this always reaches the
        // end.
        fun scrollToEnd() = repeat(60) { list.scrollBy(0, 100) }
        scrollToEnd()
        assertEquals(emptyList<Pair<Int, Int>>(), pages) // under 20 rows

        rows = 40
        list.adapter!!.notifyDataSetChanged()
        // Back to the top, so the next scroll runs through all 40 rows.
        list.scrollToPosition(0)
        list.layout(0, 0, 100, 1000)
        // Expected: one request for page 2 when the first visible row is 25, so rows 25 to 34 show
        // and 35 to 39, five rows, remain.
        scrollToEnd()
        assertEquals(listOf(2 to 25), pages) // 10 rows shown: asked when 5 rows are left below them, once

        rows = 60
        list.adapter!!.notifyDataSetChanged()
        scrollToEnd()
        // Growing to 60 rows and scrolling on brings a request for page 3, so the page number
        // keeps counting up.
        assertEquals(3, pages.last().first)
    }

    @Test
    fun addPostsInsertsAdRowsAndCountsThem() {
        // Every item is a type 1 row, the type counted as a post below.
        fun posts(n: Int) = MutableList(n) { ParsedAd(1) }
        val adapter = PostAdapter(null)
        // The return value counts rows added, not posts: 6 posts give 7 rows, the extra one an ad
        // (type 7) at index 1 or 2.
        assertEquals(5, adapter.addPosts(posts(5)))
        adapter.clear()
        assertEquals(7, adapter.addPosts(posts(6)))
        assertTrue(adapter.items.indexOfFirst { it.type == 7 } in 1..2)
        adapter.clear()
        // A first page of 14 adds two ad rows and a later page of 14 adds one, so there are 3 ads
        // and 14 + 14 + 3 = 31 items, the last ad at index 26 or 27.
        assertEquals(16, adapter.addPosts(posts(14)))
        assertEquals(15, adapter.addPosts(posts(14))) // a later page gets only the second ad
        assertEquals(3, adapter.items.count { it.type == 7 })
        assertTrue(adapter.items.indexOfLast { it.type == 7 } in 26..27)
        assertEquals(31, adapter.itemCount)

        adapter.clear()
        // With ads off, the same 14 posts add one extra row instead of two.
        adapter.adsEnabled = false
        assertEquals(15, adapter.addPosts(posts(14)))
        assertEquals(listOf(3), adapter.items.map { it.type }.filter { it != 1 }) // the neighbour row, and no ad
    }

    @Test
    fun errorRepliesAreShownAndNeedAuthForgetsTheLogin() {
        val token = signIn(app).getString("token")
        // Runs one ApiClient.get and waits for its callback, so the assertions see the reply and
        // its side effects on toasts and prefs.
        fun call(method: String, vararg params: Pair<String, String>): JSONObject {
            var reply: JSONObject? = null
            ApiClient(app).get(method, mapOf(*params), object : ApiClient.ResponseCallback {
                override fun onResponse(json: JSONObject?) { reply = json }
            })
            assertTrue(idleUntil { reply != null })
            return reply!!
        }
        // Deleting post 0 fails on the server; the client shows the reply's error text as a toast
        // and keeps the login.
        val error = call("deletePost", "token" to token, "parsed_id" to "0").getString("error")
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        assertEquals(token, Prefs.getPreference(app, "__TOKEN__", ""))

        ShadowToast.reset()
        // A stale token is stored so there is a login for the reply to drop.
        Prefs.setPreference(app, "__TOKEN__", "stale")
        assertTrue(call("getCategories", "token" to "stale", "lang" to "en").getBoolean("success")) // data, but the login goes
        // No toast shows. Every login field reads "" rather than the "none" default, so each key
        // was set to an empty string, not removed.
        assertNull(ShadowToast.getLatestToast())
        listOf("__TOKEN__", "__USER__", "__USERNAME__", "__USERPHONE__", "__VKUSER__", "__USERPHOTO__")
            .forEach { assertEquals(it, "", Prefs.getPreference(app, it, "none")) }
    }

    @Test
    fun prefsFallBackToTheDefault() {
        // A null context yields an empty string whatever the default.
        assertEquals("", Prefs.getPreference(null, "__TOKEN__", "d"))
        assertEquals("d", Prefs.getPreference(app, "__MISSING__", "d"))
        // An int stored under the key is not read as a string; the default comes back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("__NUMBER__", 1).apply()
        assertEquals("d", Prefs.getPreference(app, "__NUMBER__", "d"))
        Prefs.setPreference(app, "__KEY__", "v")
        // Setting null makes the key read as the default again.
        Prefs.setPreference(app, "__KEY__", null)
        assertEquals("d", Prefs.getPreference(app, "__KEY__", "d"))
    }
}
