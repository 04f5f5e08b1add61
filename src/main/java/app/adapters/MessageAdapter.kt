/*
 * Binds a list of chat messages to card rows and lets the author of a message delete it from a
 * long-press menu. The adapter owns the message list. Callers append batches with addItems or
 * empty it with clear, and must notify the RecyclerView themselves. onCreateViewHolder remembers
 * the parent, which onBindViewHolder needs for the user id, the colors and dp scaling. Each view
 * holder keeps its bound message, so the menu, the confirmation dialog and the delete request all
 * act on that message and remove it from the adapter's list on success.
 */
package app.adapters

import android.content.Context
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.talnoria.ApiClient
import app.talnoria.Message
import app.talnoria.Prefs
import androidx.core.text.HtmlCompat
import app.utils.DimenUtil
import org.json.JSONObject
import ru.fenretia.talnoria.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows chat messages in cards. New batches go to the end of the list, and each row is styled by
 * who sent it.
 */
class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list shared with the view holders, whose delete callback removes entries from it
     * directly.
     */
    private val items = mutableListOf<Message>()
    /**
     * Set on the first onCreateViewHolder call. Until then onBindViewHolder skips margins and
     * colors.
     */
    private var parentView: ViewGroup? = null

    // Converts a dp value to pixels using the display density
    private fun dp(value: Int): Int {
        // Before any view holder exists the raw value is returned unscaled. Otherwise density 2
        // doubles it.
        return parentView?.let {
            DimenUtil.toPx(value.toFloat())
        } ?: value
    }

    fun addItems(messageitems: List<Message>) {
        // Appends the batch at the end and keeps its internal order. No change notification is
        // sent here.
        items.addAll(messageitems)
    }

    /**
     * Like addItems, this sends no change notification. A delete reply that arrives afterwards
     * finds no match and removes nothing.
     */
    fun clear() {
        items.clear()
    }

    /**
     * Keeps a reference to its adapter so that a confirmed deletion can edit the shared list and
     * notify the change.
     */
    class MessageViewHolder(itemView: View, messageAdapter: MessageAdapter) : RecyclerView.ViewHolder(itemView) {
        private val cardView = itemView.findViewById<CardView>(R.id.cv)
        private val messageText = itemView.findViewById<TextView>(R.id.message_text)
        private val dateText = itemView.findViewById<TextView>(R.id.message_insdate)
        private val layout = itemView.findViewById<LinearLayout>(R.id.layout)
        val adapter = messageAdapter
        private var item: Message? = null
        private val contextMenuListener = View.OnCreateContextMenuListener { menu, v, _ ->
            addRemoveMenu(menu, v)
        }
        /**
         * Adapter position captured at bind time. Rows may shift after that, so it is looked up
         * again from the message when a deletion is confirmed.
         */
        private var position = 0

        init {
            // The menu is built on each long press, so the author check uses whichever message is
            // bound at that moment.
            itemView.setOnCreateContextMenuListener(contextMenuListener)
        }

        fun bind(data: Message, position: Int) {
            item = data
            this.position = position
        }

        // Only the author of a message may remove it
        private fun addRemoveMenu(menu: ContextMenu, view: View) {
            val userId = Prefs.getPreference(view.context, "__USER__", "")
            // If no message has been bound yet, item is null and the comparison fails, so no entry
            // is added.
            if (item?.userFromId == userId) {
                menu.add(R.string.remove_record)
                    .setOnMenuItemClickListener { onMenuClick(view) }
            }
        }

        /**
         * Returning true marks the menu click as handled. The deletion itself starts only from the
         * dialog's positive button.
         */
        private fun onMenuClick(view: View): Boolean {
            AlertDialog.Builder(view.context)
                .setMessage("Удалить сообщение?")
                .setPositiveButton("Да") { _, _ ->
                    val messageId = item?.messageId
                    val token = Prefs.getPreference(view.context, "__TOKEN__", "")
                    deleteMessage(view.context, token, messageId) }
                .setNegativeButton("Нет") { dialog, _ -> dialog.cancel() }
                .show()
            return true
        }

        fun deleteMessage(context: Context, userToken: String, id: String?) {
            val args = HashMap<String, String>()
            args["token"] = userToken
            // A null id leaves message_id out of the request entirely.
            id?.let { args["message_id"] = it }
            ApiClient(context).get("deleteChatMessage", args, object : ApiClient.ResponseCallback {
                override fun onResponse(response: JSONObject?) {
                    val items = adapter.items
                    // Only a successful reply removes the row, wherever the message now stands.
                    if (response?.optBoolean("success") != true) return
                    // Matches by identity rather than equality, so an equal but distinct message
                    // object does not count. A result of -1 means the message has left the list,
                    // for example after clear.
                    position = items.indexOfFirst { it === item }
                    if (position >= 0) {
                        items.removeAt(position)
                        adapter.notifyItemRemoved(position)
                    }
                }
            })
        }

        fun getCardView(): CardView {
            return cardView
        }

        fun getLayout():LinearLayout{return layout}
        fun getDateView(): TextView {
            return dateText
        }
        fun getMessageView(): TextView {
            return messageText
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MessageViewHolder).getMessageView().text = HtmlCompat.fromHtml(items[position].messageText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        holder.bind(items[position], position)
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateFormatOut: DateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        // A date that fails to parse shows the current time instead. The output format reorders
        // day, month and year and drops the seconds.
        val date = try {
            dateFormat.parse(items[position].messageInsdate)
        } catch (e:Exception){Date()}
        // A null parse result gives an empty date label.
        val stringDate = date?.let { dateFormatOut.format(it) }?:""
        holder.getDateView().text = HtmlCompat.fromHtml(stringDate, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // New params on each bind, so a recycled row never keeps the margins of its previous
        // message.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val parent = parentView
        if (parent != null) {
            val userId = Prefs.getPreference(parent.context, "__USER__", "")
            // Warnings, own messages and other users' messages get different margins and colors
            val color:Int = when(items[position].userFromId){
                "warning"-> {
                    layoutParams.setMargins(dp(10), 0, dp(10), 0)
                    holder.getLayout().layoutParams = layoutParams
                    ContextCompat.getColor(parent.context, R.color.redlight)
                }
                userId -> {
                    // The wide left margin pushes own messages to the right. The next branch
                    // mirrors this for other users.
                    layoutParams.setMargins(dp(100), 0, dp(10), 0)
                    holder.getLayout().layoutParams = layoutParams
                    ContextCompat.getColor(parent.context, R.color.greenlight)
                }
                else -> {
                    layoutParams.setMargins(dp(10), 0, dp(100), 0)
                    holder.getLayout().layoutParams = layoutParams
                    ContextCompat.getColor(parent.context, R.color.bluelight)
                }
            }
            holder.getCardView().setCardBackgroundColor(color)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.message_cardview,parent,false)
        val holder = MessageViewHolder(v, this)
        // Stored after the holder is built. Every later bind uses this parent's context.
        parentView = parent
        return holder
    }
}
