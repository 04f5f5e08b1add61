/*
 * Robolectric tests of the push-token flow against a stub server. The first test has a second user
 * send a message, then launches the main screen. It checks that the token reply shows the unread
 * count in the drawer and stores the unread, ads-mode and push-token preferences. The second test
 * replaces FirebaseMessaging.getToken with a failing task and checks that the failure only
 * switches the ads mode on. Both wait with idleUntil so that asynchronous replies land before the
 * assertions.
 */
package ru.fenretia.talnoria.account

import app.talnoria.Prefs
import app.talnoria.TokenManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.MainActivity
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.feed.serverUser
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    @get:Rule val server = StubServerRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads a stored preference with an empty-string default, so an unset key compares equal to ""
     * in the assertions.
     */
    private fun pref(key: String) = Prefs.getPreference(context, key, "")

    @Test
    fun pushTokenReplyShowsUnreadMessagesInTheDrawer() {
        val me = signIn(context)
        // A second account with a random login value, so repeated runs never reuse the sender of
        // the one unread message.
        val other = api("login", "vk_token" to "test-vk-" + UUID.randomUUID())
        api("saveMessage", "token" to other.getString("token"), "user_toid" to me.getString("user_id"), "message_text" to "Ещё отдаёте?")
        // Marks the rules notice as accepted so launching MainActivity does not stop at that
        // dialog.
        Prefs.setPreference(context, "__ACCEPT_LICENSE__", "yes")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messages = main.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_messages)
        // The drawer title is filled asynchronously, so the test waits for it; the expected title
        // carries the count of the one message sent above.
        assertTrue(idleUntil { messages.title.toString() == "Сообщения (1)" })
        assertEquals("1", pref("__UNREAD__"))
        assertEquals("y", pref("__ADSMODE__"))
        // The stored push token must equal the one FirebaseMessaging hands out, which shows the
        // fetched token was saved.
        assertEquals(FirebaseMessaging.getInstance().token.result, pref("__FCMTOKEN__"))
        // Reads a field straight out of the stub server's user record; it is compared as a string.
        assertEquals("58", serverUser(me.getString("user_id"), "userApi"))
    }

    @Test
    @Config(shadows = [FailingToken::class], instrumentedPackages = ["com.google.firebase.messaging"])
    fun failedTokenTaskTurnsAdsOnAndCallsNothing() {
        signIn(context)
        // Starts with ads off, so the later "y" can only come from handling the failed token task.
        Prefs.setPreference(context, "__ADSMODE__", "n")
        var completed = false
        TokenManager(context, object : TokenManager.TokenCallback {
            override fun onComplete() { completed = true }
        }).fetchFcmToken()
        assertTrue(idleUntil { pref("__ADSMODE__") == "y" })
        // A bounded wait that must run out: idleUntil returning false shows the callback never
        // fired and no unread count was stored.
        assertFalse(idleUntil(1_000) { completed || pref("__UNREAD__") != "" })
        assertEquals("", pref("__FCMTOKEN__"))
    }

    /**
     * Robolectric shadow whose getToken always returns a task already failed with an IOException.
     */
    @Implements(FirebaseMessaging::class)
    class FailingToken {
        @Implementation
        fun getToken(): Task<String> = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
    }
}
