/*
 * Binds rows of ChatAdapter and MessageAdapter directly, outside any activity, to see how their
 * date view renders dates. A server date such as "2024-03-05 07:08:09" must come out day first as
 * "05.03.2024 07:08". A value that cannot be read that way falls back to the current time in the
 * same format. The FrameLayout parent only supplies a context and layout params for inflating
 * holders.
 */
package ru.fenretia.talnoria.messaging

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChatAdapter
import app.adapters.MessageAdapter
import app.talnoria.ChatItemListener
import app.talnoria.Message
import app.talnoria.UserMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.fenretia.talnoria.R

@RunWith(RobolectricTestRunner::class)
class MessageDatesTest {
    private val parent = FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get())

    @Test
    fun datesShowDayFirstAndFallBackToNow() {
        val chats = ChatAdapter(object : ChatItemListener { override fun onItemClick(position: Int) {} })
        chats.addChats(listOf("2024-03-05 07:08:09", "yesterday").map { UserMessage("5", "Anna", "", "Hi", it) })
        val messages = MessageAdapter()
        messages.addItems(listOf("2023-12-31 23:59:59", "").map { Message("9", "5", "Hi", it) })

        // The current time is read just before and after binding, so a fallback date matches even
        // when the minute changes in between.
        val before = now()
        val shown = listOf(chats, messages).flatMap { adapter -> (0..1).map { date(adapter, it) } }
        val after = now()
        // shown lists each adapter's positions 0 and 1 in turn, so entries 0 and 2 are the
        // parsable dates and entries 1 and 3 are the fallbacks.
        assertEquals(listOf("05.03.2024 07:08", "31.12.2023 23:59"), listOf(shown[0], shown[2]))
        assertTrue(shown.toString(), listOf(shown[1], shown[3]).all { it == before || it == after })
    }

    private fun now() = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())

    /**
     * Creates a fresh holder with view type 0, binds the given position and reads its date text.
     */
    private fun date(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, position: Int): String {
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(R.id.message_insdate).text.toString()
    }
}
