/*
 * Exercises the one-to-one conversation screen MessageActivity against the stub server and its
 * socket. Helpers post messages through the api as one user to another and switch the logged-in
 * user through Prefs. They also build the activity with the partner's user_id and read the
 * attached rows as text paired with card colour. A partner's message is only delivered live after
 * the socket has joined that partner's room, which awaitRoom detects from the talnoria-socket log
 * before the other side sends. The tests cover validation, blocking from both sides, deleting own
 * messages, quoting a post, clearing notifications and a lastMessageId that never goes down.
 */
package ru.fenretia.talnoria.messaging

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.talnoria.Prefs
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import ru.fenretia.talnoria.MyFirebaseMessagingService
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.MessageActivity
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class MessageActivityTest {
    @get:Rule val server = StubServerRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "xhdpi")
    fun conversationShowsSendsAndReceivesLive() {
        val me = signIn(context)
        val petra = newUser("Petra")
        send(petra, me, "Hello from Petra")

        val activity = open(petra)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(idleUntil { messages(activity).isNotEmpty() })
        assertEquals("Petra", toolbar.title)
        assertEquals("в сети", toolbar.subtitle)

        // An empty text and one that is a single character once trimmed each show their own
        // validation message; shows searches every TextView under the decor view, so the message
        // is found wherever it is drawn.
        type(activity, "")
        assertTrue(idleUntil { shows(activity, activity.getString(R.string.enter_message_text)) })
        type(activity, " a ")
        assertTrue(idleUntil { shows(activity, activity.getString(R.string.message_text_must_contain_more_than_2_characters)) })

        type(activity, "Hi Petra")
        assertTrue(idleUntil { count(activity) == 2 })
        // A successful send adds the message as a second item and clears the input.
        assertEquals("", activity.findViewById<EditText>(R.id.editText).text.toString())

        // Petra's next message only arrives live after the socket has joined her room.
        awaitRoom(petra)
        send(petra, me, "Are you there?")
        assertTrue(idleUntil { count(activity) == 3 })
        // Card colours tell own messages apart from the partner's.
        assertEquals(listOf("Hello from Petra" to OTHER, "Hi Petra" to OWN, "Are you there?" to OTHER), messages(activity))
        // An own message gets the larger left margin, which pushes its card toward the right edge.
        val margins = row(activity, "Hi Petra").findViewById<View>(R.id.layout).layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(200, 20), listOf(margins.leftMargin, margins.rightMargin)) // 100 dp and 10 dp at density 2
    }

    @Test
    fun blockSwitchesMenuAndStopsTheOtherSide() {
        val me = signIn(context)
        val bob = newUser("Bob")
        send(bob, me, "Buy my bike")
        var activity = open(bob)
        assertTrue(idleUntil { messages(activity).isNotEmpty() })
        // menu gives the visibility of the block and unblock items; an unblocked partner shows
        // block only.
        assertEquals(listOf(true, false), menu(activity))

        shadowOf(activity).clickMenuItem(R.id.menu_item_block)
        assertTrue(idleUntil { menu(activity) == listOf(false, true) })
        activity.finish()

        // login swaps only the stored user and token, so the next screen opens as Bob looking at
        // the conversation with me.
        login(bob)
        val theirs = open(me)
        assertTrue(idleUntil { messages(theirs).isNotEmpty() })
        // On the blocked side, the first row is the restriction text in the warning colour, and
        // both the input and the send button are disabled.
        assertEquals(activity.getString(R.string.user_restrict_message) to WARNING, messages(theirs).first())
        assertFalse(theirs.findViewById<View>(R.id.editText).isEnabled)
        assertFalse(theirs.findViewById<View>(R.id.button).isEnabled)
        // A manual refresh keeps the warning row, so the list still holds two items: the warning
        // and Bob's one message.
        theirs.onRefresh()
        assertTrue(idleUntil { !theirs.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing })
        assertEquals(2, count(theirs))
        theirs.finish()

        login(me)
        // the reply lands before the toolbar's menu exists
        val early = Robolectric.buildActivity(MessageActivity::class.java, intent(bob)).create().start().postCreate(null).resume()
        assertTrue(idleUntil { count(early.get()) == 1 })
        activity = early.visible().topActivityResumed(true).get()
        assertTrue(idleUntil { menu(activity) == listOf(false, true) })
        shadowOf(activity).clickMenuItem(R.id.menu_item_unblock)
        assertTrue(idleUntil { menu(activity) == listOf(true, false) })
        // The unblock is confirmed on the server: Bob's view of the conversation reports
        // blocked_to as "0".
        assertEquals("0", api("getMessageList", "token" to bob.getString("token"), "user_toid" to me.getString("user_id"))
            .getJSONObject("userinfo").getString("blocked_to"))
    }

    @Test
    fun contextMenuDeletesOnlyOwnMessages() {
        val me = signIn(context)
        val olga = newUser("Olga")
        send(olga, me, "Is it free?")
        // Three own messages follow one from Olga, giving four items.
        listOf("Yes, it is", "Come at six", "Or at seven").forEach { send(me, olga, it) }
        val activity = open(olga)
        assertTrue(idleUntil { count(activity) == 4 })

        // A long press on the partner's message opens no dialog, so the latest alert dialog stays
        // the same object.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        row(activity, "Is it free?").performLongClick()
        assertTrue(before === ShadowAlertDialog.getLatestAlertDialog())

        // A long press opens the item list and item 0 leads to a confirmation dialog whose
        // positive button deletes; the row is then polled until it is gone.
        fun delete(text: String) {
            row(activity, text).performLongClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(idleUntil { messages(activity).none { it.first == text } })
        }
        delete("Yes, it is")
        delete("Come at six") // its row has moved up since it was bound
        assertEquals(listOf("Is it free?" to OTHER, "Or at seven" to OWN), messages(activity))
        // The server also holds only two messages afterwards, so the deletion reached it rather
        // than just hiding rows.
        assertEquals(2, api("getMessageList", "token" to olga.getString("token"), "user_toid" to me.getString("user_id"))
            .getJSONArray("messages").length())
    }

    @Test
    fun quotesThePostAndClearsThisChatsNotification() {
        signIn(context)
        val pavel = newUser("Pavel")
        val text = "Sofa in good condition, light grey, three seats, pick up in the city centre"
        // parsed_text prefills the input with a greeting that quotes the first 50 characters plus
        // "..."; the text here is longer than 50, so it is cut.
        val activity = open(pavel, "parsed_text" to text)
        assertEquals(activity.getString(R.string.hello_i_am_on_the_ad, text.substring(0, 50) + "..."),
            activity.findViewById<EditText>(R.id.editText).text.toString())

        val other = newUser("Other")
        // Type 1 pushes from two senders arrive while the chat with Pavel is open. Notifications
        // are keyed by the tag "message" and the sender's user id; only Pavel's must be removed,
        // while the other sender's stays.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        for (from in listOf(other, pavel)) {
            service.onMessageReceived(RemoteMessage(bundleOf("type_id" to "1", "title" to "New message", "body" to "Hi", "user_id" to from.getString("user_id"))))
        }
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertTrue(idleUntil { manager.getNotification("message", pavel.getInt("user_id")) == null })
        assertEquals("New message", NotificationCompat.getContentTitle(manager.getNotification("message", other.getInt("user_id"))))
    }

    @Test
    fun lastMessageIdOnlyGrows() {
        val me = signIn(context)
        val vera = newUser("Vera")
        // send returns the new message's id, so ids holds both ids in sending order.
        val ids = (1..2).map { send(vera, me, "Old $it") }
        val activity = open(vera)
        assertTrue(idleUntil { count(activity) == 2 })
        assertEquals(ids.max(), activity.lastMessageId)

        // Sending raises lastMessageId above every id loaded so far.
        type(activity, "Newer")
        assertTrue(idleUntil { count(activity) == 3 })
        val sent = activity.lastMessageId!!
        assertTrue(sent > ids.max())

        awaitRoom(vera)
        val live = send(vera, me, "Live")
        assertTrue(idleUntil { count(activity) == 4 })
        assertEquals(live, activity.lastMessageId)

        // A socket message carrying the old id ids[0] is injected directly; it still shows as a
        // fifth item, but lastMessageId must stay at live rather than drop.
        socketMessage(activity, JSONObject().put("message_id", ids[0].toString()).put("user_fromid", vera.getString("user_id"))
            .put("message_text", "Late echo").put("message_insdate", "2024-01-01 10:00:00"))
        assertTrue(idleUntil { count(activity) == 5 })
        assertEquals(live, activity.lastMessageId)

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // After a reload there are still five items and the same highest id, so the refresh
        // neither duplicates nor drops messages.
        activity.onRefresh()
        assertTrue(idleUntil { !swipe.isRefreshing })
        assertEquals(5, count(activity))
        assertEquals(live, activity.lastMessageId)
    }

    @Test
    fun liveMessageArrivingWhileTheListLoadsIsShownOnce() {
        val me = signIn(context)
        val ivan = newUser("Ivan")
        send(ivan, me, "Earlier")
        val activity = open(ivan)
        assertTrue(idleUntil { count(activity) == 1 })
        activity.onRefresh() // its reply waits in the main looper, which nothing idles until the end
        // These are real-time waits rather than idling, so the queued refresh reply stays
        // unprocessed until the room is joined and the live message has been sent.
        while (ShadowLog.getLogsForTag("talnoria-socket").none { it.msg == "room: " + ivan.getString("user_id") }) Thread.sleep(10)
        // The sleeps give the socket time to settle and to deliver while the refresh reply still
        // waits.
        Thread.sleep(1000)
        send(ivan, me, "Live")
        Thread.sleep(1000)
        // Once the looper idles, both the reply and the live message land; Live must appear
        // exactly once, after Earlier.
        assertTrue(idleUntil { count(activity) >= 2 })
        assertEquals(listOf("Earlier", "Live"), messages(activity).map { it.first })
    }

    /**
     * Reads the private socket field by reflection and calls every "message" listener with the
     * given JSON, as if the socket had delivered it.
     */
    private fun socketMessage(activity: MessageActivity, data: JSONObject) {
        val field = MessageActivity::class.java.getDeclaredField("socket").apply { isAccessible = true }
        (field.get(activity) as io.socket.client.Socket).listeners("message").forEach { it.call(data) }
    }

    /**
     * With getOnlySent set to "1", the new message's id is taken from the last entry of the
     * reply's messages array.
     */
    private fun send(from: JSONObject, to: JSONObject, text: String): Int =
        api("saveMessage", "token" to from.getString("token"), "user_toid" to to.getString("user_id"), "message_text" to text, "getOnlySent" to "1")
            .getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getInt("message_id") }

    /**
     * Overwrites the stored user id and token, so activities opened afterwards act as this user.
     */
    private fun login(user: JSONObject) {
        Prefs.setPreference(context, "__USER__", user.getString("user_id"))
        Prefs.setPreference(context, "__TOKEN__", user.getString("token"))
    }

    /**
     * Carries the partner's user_id plus any extra string pairs, such as parsed_text.
     */
    private fun intent(with: JSONObject, vararg extras: Pair<String, String>): Intent =
        Intent(context, MessageActivity::class.java).putExtra("user_id", with.getString("user_id"))
            .apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun open(with: JSONObject, vararg extras: Pair<String, String>): MessageActivity =
        Robolectric.buildActivity(MessageActivity::class.java, intent(with, *extras)).setup().get()

    /**
     * Sets the input and clicks send, taking the same path a user does, so validation runs on the
     * click.
     */
    private fun type(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.editText).setText(text)
        activity.findViewById<View>(R.id.button).performClick()
    }

    /**
     * Waits until the socket logs joining the partner's room, then sleeps a further half second
     * before the other side sends.
     */
    private fun awaitRoom(partner: JSONObject) {
        assertTrue(idleUntil { ShadowLog.getLogsForTag("talnoria-socket").any { it.msg == "room: " + partner.getString("user_id") } })
        Thread.sleep(500)
    }

    /**
     * Returns the visibility of the block and unblock items, with null for an item that is not in
     * the menu.
     */
    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar).menu.let {
        listOf(it.findItem(R.id.menu_item_block)?.isVisible, it.findItem(R.id.menu_item_unblock)?.isVisible)
    }

    /**
     * Returns the first attached row whose message text matches exactly, and throws if no such row
     * is laid out.
     */
    private fun row(activity: Activity, text: String): View = activity.findViewById<RecyclerView>(R.id.rv).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.message_text).text.toString() == text }
    }

    /**
     * Counts the adapter's items, including rows that are not laid out, unlike messages and row.
     */
    private fun count(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount

    /**
     * Pairs each attached row's text with its card's default background colour, to compare against
     * the constants below.
     */
    private fun messages(activity: Activity): List<Pair<String, Int>> = activity.findViewById<RecyclerView>(R.id.rv).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.message_text).text.toString() to it.findViewById<CardView>(R.id.cv).cardBackgroundColor.defaultColor
        }
    }

    private fun shows(activity: Activity, text: String): Boolean = texts(activity.window.decorView).contains(text)

    /**
     * Collects the text of every TextView in the tree, depth first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Expected card background colours for own rows, the partner's rows and the restriction
     * warning.
     */
    companion object {
        private const val OWN = 0xFFC8E6C9.toInt()
        private const val OTHER = 0xFFBBDEFB.toInt()
        private const val WARNING = 0xFFFFCDD2.toInt()
    }
}
