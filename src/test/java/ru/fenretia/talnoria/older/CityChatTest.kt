/*
 * Tests the city chat screen CityMessageActivity against the stub server. open stores the city id
 * and name in Prefs before setting up the activity, so the screen reads them at creation. texts
 * binds every adapter position into a fresh holder, so it sees all items rather than only the rows
 * laid out. A second user logs in through the api and posts with saveCityMessage; live repeats
 * such posts until one arrives over the socket, which shows the room has been joined. The tests
 * cover loading, sending, live updates, muting through the topic, clearing notifications by
 * broadcast, keeping each message once, and server errors.
 */
package ru.fenretia.talnoria.older

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.talnoria.Prefs
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.CityMessageActivity
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class CityChatTest {
    @get:Rule val server = StubServerRule()
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun open(cityId: String, cityName: String): ActivityController<CityMessageActivity> {
        Prefs.setPreference(context, "__CITY__", cityId)
        Prefs.setPreference(context, "__CITYNAME__", cityName)
        return Robolectric.buildActivity(CityMessageActivity::class.java).setup()
    }

    @Suppress("UNCHECKED_CAST")
    private fun texts(a: CityMessageActivity): List<String> {
        // Binding through the adapter rather than reading child views keeps texts independent of
        // scrolling and layout.
        val adapter = a.recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(a.recyclerView, 0)
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(android.R.id.text2).text.toString()
        }
    }

    private fun send(a: CityMessageActivity, text: String) {
        a.findViewById<EditText>(R.id.editText).setText(text)
        a.findViewById<View>(R.id.button).performClick()
    }

    /**
     * A random vk_token logs in a new user on every call, and only that user's token is kept.
     */
    private fun otherUser() = api("login", "vk_token" to "test-vk-" + UUID.randomUUID(), "fbase_auth_code" to "").getString("token")

    private fun say(token: String, cityId: String, text: String) =
        api("saveCityMessage", "token" to token, "city_id" to cityId, "citymessage_text" to text)

    // Another user's message shows live once the socket has joined the city's room.
    private fun live(a: CityMessageActivity, token: String, cityId: String) = (1..5).any { i ->
        val text = "live $i " + UUID.randomUUID()
        // Each of up to five attempts posts a fresh unique text and waits up to 3000 for it; the
        // result is true as soon as one shows up, so a room join that completes late still passes.
        say(token, cityId, text)
        idleUntil(3000) { text in texts(a) }
    }

    @Test
    fun cityChatLoadsSendsReceivesLiveMutesAndHearsBroadcast() {
        signIn(context)
        val other = otherUser()
        val controller = open("1", "Москва")
        val a = controller.get()
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Городской чат", toolbar.title)
        assertEquals("Москва", toolbar.subtitle)
        // This message is expected in the existing history of city 1 on the stub server.
        assertTrue(idleUntil { "Всем привет! Кто-нибудь отдаёт детские книги?" in texts(a) })

        send(a, "Отдам велосипед")
        assertTrue(idleUntil { "Отдам велосипед" in texts(a) })

        assertTrue(live(a, other, "1"))

        val block = toolbar.menu.findItem(R.id.menu_item_block)
        val unblock = toolbar.menu.findItem(R.id.menu_item_unblock)
        // Block hides itself, shows unblock and drops the city-1 topic; unblock reverses all
        // three.
        assertTrue(block.isVisible && !unblock.isVisible && "city-1" in FirebaseMessaging.getInstance().topics)
        shadowOf(a).clickMenuItem(R.id.menu_item_block)
        assertTrue(!block.isVisible && unblock.isVisible && "city-1" !in FirebaseMessaging.getInstance().topics)
        shadowOf(a).clickMenuItem(R.id.menu_item_unblock)
        assertTrue(block.isVisible && !unblock.isVisible && "city-1" in FirebaseMessaging.getInstance().topics)

        // A citymessage notification is posted directly, and the fcm_citymessage broadcast must
        // clear it while the chat is open.
        val notifications = context.getSystemService(NotificationManager::class.java)
        notifications.notify("citymessage", 1, Notification.Builder(context, "x").setSmallIcon(R.drawable.ic_splash).build())
        context.sendBroadcast(Intent("fcm_citymessage"))
        assertTrue(idleUntil { shadowOf(notifications).allNotifications.isEmpty() })
        controller.pause().stop().destroy()
    }

    @Test
    fun lastMessageIdKeepsEachMessageOnceAcrossSendEchoAndReloads() {
        signIn(context)
        val other = otherUser()
        // The short random tag lets the final check ignore the other messages in city 3, such as
        // those posted by live.
        val tag = UUID.randomUUID().toString().take(6)
        say(other, "3", "first $tag")
        val controller = open("3", "Казань")
        val a = controller.get()
        assertTrue(idleUntil { "first $tag" in texts(a) })
        assertTrue(live(a, other, "3"))

        val mine = (1..3).map { "mine $it $tag" } // each comes back in the reply and as a socket echo
        mine.forEach { m -> send(a, m); assertTrue(idleUntil { m in texts(a) }) }
        say(other, "3", "after $tag") // comes over the socket after the echoes
        assertTrue(idleUntil { "after $tag" in texts(a) })
        // A message posted while the screen is paused must still appear after resume.
        controller.pause()
        say(other, "3", "away $tag")
        controller.resume()
        assertTrue(idleUntil { "away $tag" in texts(a) })
        a.onRefresh()
        assertTrue(idleUntil { !a.refreshLayout.isRefreshing })
        // Each tagged message must appear exactly once and in posting order after the sends,
        // echoes, pause and refresh.
        assertEquals(listOf("first $tag") + mine + listOf("after $tag", "away $tag"), texts(a).filter { it.endsWith(tag) })
        controller.pause().stop().destroy()
    }

    @Test
    fun serverErrorsAreShownAndNeedAuthForgetsTheLogin() {
        signIn(context)
        val controller = open("2", "Санкт-Петербург")
        val a = controller.get()
        assertTrue(idleUntil { !a.refreshLayout.isRefreshing })

        // Text made only of spaces is rejected with a toast.
        send(a, "   ")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Введите сообщение" })

        // A stale token makes the send fail with a login toast: the stored user is cleared, the
        // text is not added, and the send button becomes enabled again.
        Prefs.setPreference(context, "__TOKEN__", "stale")
        send(a, "Есть кто?")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Войдите в приложение" })
        assertEquals("", Prefs.getPreference(context, "__USER__", "x"))
        assertFalse("Есть кто?" in texts(a))
        assertTrue(idleUntil { a.findViewById<View>(R.id.button).isEnabled })
        assertEquals("Есть кто?", a.findViewById<EditText>(R.id.editText).text.toString()) // kept to send again
        controller.pause().stop().destroy()
    }
}
