/*
 * Checks the chat list against the stub server. Two other users message the signed-in user, and
 * ChatActivity must list them newest first, each with a name, plain text and a day-first date.
 * Clicking a row opens MessageActivity for that partner, and the delete icon followed by a
 * confirming dialog removes the chat. newUser is shared with other messaging tests. rows reads
 * only the child views currently attached to the RecyclerView, so it sees what is laid out rather
 * than the adapter's full contents.
 */
package ru.fenretia.talnoria.messaging

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.ChatActivity
import ru.fenretia.talnoria.activities.MessageActivity
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @get:Rule val server = StubServerRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun listsChatsOpensOneAndRemovesAnother() {
        val me = signIn(context)
        val boris = newUser("Boris")
        val clara = newUser("Clara")
        // The tags in Boris's text must not reach the row, which is expected to show "Hi from
        // Boris" as plain text.
        api("saveMessage", "token" to boris.getString("token"), "user_toid" to me.getString("user_id"), "message_text" to "Hi from <b>Boris</b>")
        api("saveMessage", "token" to clara.getString("token"), "user_toid" to me.getString("user_id"), "message_text" to "Hi from Clara")

        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        assertTrue(idleUntil { rows(list).size == 2 })
        // Clara wrote last, so her chat is expected first.
        val (first, second) = rows(list)
        assertEquals(listOf("Clara", "Hi from Clara"), listOf(first.name, first.text))
        assertEquals(listOf("Boris", "Hi from Boris"), listOf(second.name, second.text))
        // Only the dd.MM.yyyy HH:mm shape is checked, because the value depends on when the server
        // saved the message; the date itself is the failure message.
        assertTrue(second.date, second.date.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        assertNotNull(list.getChildAt(1).findViewById<ImageView>(R.id.user_photo).drawable)

        list.getChildAt(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, opened.component!!.className)
        assertEquals(boris.getString("user_id"), opened.getStringExtra("user_id"))

        // Deleting asks for confirmation first, and only the positive button removes Boris's chat.
        list.getChildAt(1).findViewById<ImageView>(R.id.deleteChat).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.remove_chat), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { rows(list).map { it.name } == listOf("Clara") })
    }
}

/** A new user at the stub server, named [name] (for messaging tests). */
internal fun newUser(name: String) = api("login", "vk_token" to "test-vk-$name-" + System.nanoTime()).also {
    api("saveProfile", "token" to it.getString("token"), "user_name" to name)
}

private class Row(val name: String, val text: String, val date: String)

/**
 * Each attached row's three text views are read into a Row, in the RecyclerView's child order.
 */
private fun rows(list: RecyclerView): List<Row> = (0 until list.childCount).map { list.getChildAt(it) }.map {
    fun text(id: Int) = it.findViewById<TextView>(id).text.toString()
    Row(text(R.id.user_name), text(R.id.message_text), text(R.id.message_insdate))
}
