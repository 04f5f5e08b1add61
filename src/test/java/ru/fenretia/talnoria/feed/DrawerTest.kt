/*
 * Robolectric tests of MainActivity's navigation drawer against a stub server. They cover the
 * header and menu for a guest and for a signed-in user, which items open which screens, and the
 * title and checked item for each feed type and mode. Helpers build the activity from an intent
 * and open the drawer without animation. They fire menu items through the NavigationView's menu
 * and read the next started activity from the shadow, so each tap is judged by the intent it
 * produced. Several steps feed a login result back with receiveResult to check that the tapped
 * action goes on after signing in.
 */
package ru.fenretia.talnoria.feed

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import app.talnoria.Prefs
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.AddPostActivity
import ru.fenretia.talnoria.activities.ChatActivity
import ru.fenretia.talnoria.activities.LoginActivity
import ru.fenretia.talnoria.activities.MainActivity
import ru.fenretia.talnoria.activities.ProfileActivity
import ru.fenretia.talnoria.activities.SettingsActivity
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Points any intent at MainActivity, so an intent captured from an earlier tap can be replayed
     * as a new screen; openDrawer with animate false needs no animation to run.
     */
    private fun open(intent: Intent = Intent()): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        return main
    }

    private fun MainActivity.menu() = findViewById<NavigationView>(R.id.navigationView).menu
    private fun MainActivity.headerView() = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
    private fun MainActivity.header(id: Int) = headerView().findViewById<TextView>(id)

    /**
     * performIdentifierAction runs the same handler as tapping the item; the returned intent is
     * the next one this activity started, or null when none was.
     */
    private fun MainActivity.tap(id: Int): Intent {
        menu().performIdentifierAction(id, 0)
        return shadowOf(this).nextStartedActivity
    }

    private fun Intent.opens(screen: Class<*>) = assertEquals(screen.name, component!!.className)

    /**
     * A feed is identified by both the activity title and the checked drawer item, since every
     * feed here is the same activity.
     */
    private fun MainActivity.shows(title: Int, item: Int) {
        assertEquals(getString(title), this.title)
        assertTrue(menu().findItem(item).isChecked)
    }

    @Test
    fun aGuestIsAskedToLogInFirst() {
        val main = open()
        main.shows(R.string.free, R.id.nav_nopayrecords)
        assertEquals(main.getString(R.string.login), main.header(R.id.loginText1).text)
        assertEquals(main.getString(R.string.login_description_text), main.header(R.id.loginText2).text)
        assertEquals(View.GONE, main.header(R.id.loginText3).visibility)
        // For a guest the header click leads to login.
        main.headerView().performClick()
        shadowOf(main).nextStartedActivity.opens(LoginActivity::class.java)

        // The paid-records item restarts the main screen: this activity finishes, and the returned
        // intent, reopened, shows the reward feed.
        val reward = main.tap(R.id.nav_payrecords)
        assertTrue(main.isFinishing)
        open(reward).shows(R.string.reward, R.id.nav_payrecords)

        // My records needs a login, so opening that intent starts LoginActivity straight away.
        val records = open(main.tap(R.id.nav_myrecords))
        val login = shadowOf(records).nextStartedActivity
        login.opens(LoginActivity::class.java)
        // A post is created for the signed-in user before the login result arrives, so the records
        // feed has exactly that one post.
        post(signIn(app).getString("token"), spot(), "My lamp")
        // Delivering RESULT_OK to the pending login request is what makes the screen go on to its
        // records feed.
        shadowOf(records).receiveResult(login, Activity.RESULT_OK, null)
        records.shows(R.string.myrecords, R.id.nav_myrecords)
        assertTrue(idleUntil { records.page(0)?.texts() == listOf("My lamp") })
        // loginText3, GONE for the guest, is visible once a user is signed in.
        assertEquals(View.VISIBLE, records.header(R.id.loginText3).visibility)

        // With the stored token emptied, messages and add-post each go through login first, then
        // open their own screen once RESULT_OK comes back.
        Prefs.setPreference(app, "__TOKEN__", "")
        val chatLogin = records.tap(R.id.nav_messages)
        chatLogin.opens(LoginActivity::class.java)
        shadowOf(records).receiveResult(chatLogin, Activity.RESULT_OK, null)
        shadowOf(records).nextStartedActivity.opens(ChatActivity::class.java)
        val postLogin = records.tap(R.id.nav_addpost)
        postLogin.opens(LoginActivity::class.java)
        shadowOf(records).receiveResult(postLogin, Activity.RESULT_OK, null)
        shadowOf(records).nextStartedActivity.opens(AddPostActivity::class.java)
    }

    @Test
    fun aUserSeesTheirHeaderUnreadCountAndTheOtherItems() {
        val user = signIn(app)
        // The stored phone is shown in the header with a leading plus, as asserted below.
        Prefs.setPreference(app, "__USERPHONE__", "79001234567")
        // A second account with a unique login value sends one message to this user, so the
        // messages item should read a count of 1.
        val other = api("login", "vk_token" to "drawer-" + System.nanoTime(), "fbase_auth_code" to "").getString("token")
        api("saveMessage", "token" to other, "user_toid" to user.getString("user_id"), "message_text" to "Hello")
        val main = open()
        val messages = main.menu().findItem(R.id.nav_messages)
        // The count arrives asynchronously, hence the wait; the title is built from the
        // message_with_count format string.
        assertTrue(idleUntil { messages.title == main.getString(R.string.message_with_count, "1") })
        assertEquals(user.getString("user_name"), main.header(R.id.loginText1).text)
        assertEquals("+79001234567", main.header(R.id.loginText2).text)
        main.headerView().performClick()
        // For a signed-in user the header opens their profile, passing their user_id as an extra.
        val profile = shadowOf(main).nextStartedActivity
        profile.opens(ProfileActivity::class.java)
        assertEquals(user.getString("user_id"), profile.getStringExtra("user_id"))

        main.tap(R.id.nav_settings).opens(SettingsActivity::class.java)
        main.tap(R.id.nav_messages).opens(ChatActivity::class.java)
        main.tap(R.id.nav_addpost).opens(AddPostActivity::class.java)
        // External links are ACTION_VIEW intents; the helper returns their data URI as a string.
        fun link(id: Int) = main.tap(id).also { assertEquals(Intent.ACTION_VIEW, it.action) }.data.toString()
        assertEquals(main.getString(R.string.site_url), link(R.id.nav_site))
        assertEquals(main.getString(R.string.vk_group_url), link(R.id.nav_vk))
        assertTrue(link(R.id.nav_rate).startsWith("https://play.google.com/"))
        // Share wraps its intent in a chooser rather than opening one app.
        assertEquals(Intent.ACTION_CHOOSER, main.tap(R.id.nav_share).action)
    }

    @Test
    fun eachTypeAndModeHasItsTitleAndItem() {
        // type_id chooses the feed: 3 shows the give title and 4 the sell title. Adding mode "fav"
        // to type 4 switches to the favourites feed, which lists only the saved post.
        val token = signIn(app).getString("token")
        // The favourite is a freshly created post saved by its own author.
        api("saveFavorite", "token" to token, "parsed_id" to post(token, spot(), "Fav lamp"))
        open(Intent().putExtra("type_id", 3)).shows(R.string.give, R.id.nav_giverecords)
        open(Intent().putExtra("type_id", 4)).shows(R.string.sell, R.id.nav_moneyrecords)
        val fav = open(Intent().putExtra("type_id", 4).putExtra("mode", "fav"))
        fav.shows(R.string.favorite, R.id.nav_favrecords)
        assertTrue(idleUntil { fav.page(0)?.texts() == listOf("Fav lamp") })
    }
}
