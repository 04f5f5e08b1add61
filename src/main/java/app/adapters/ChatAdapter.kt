/*
 * Shows chat messages in a RecyclerView, one card per UserMessage in chatItems. The caller fills
 * or empties chatItems through addChats and clear, then notifies the adapter itself. RecyclerView
 * then calls onCreateViewHolder and onBindViewHolder, which read the row at the given position.
 * Clicks on a card or on its delete icon go back to the ChatItemListener given at construction,
 * together with the row's adapter position.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import app.talnoria.ChatItemListener
import app.talnoria.UserMessage
import androidx.core.text.HtmlCompat
import ru.fenretia.talnoria.R
import com.bumptech.glide.request.RequestOptions
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ChatAdapter(private val listener: ChatItemListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Public and mutable, so callers may read or change rows directly. Listener positions index
     * into this list.
     */
    val chatItems: MutableList<UserMessage> = ArrayList()

    class ChatHolder(itemView: View, private val listener: ChatItemListener?) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.cv)
        val userNameView: TextView = itemView.findViewById(R.id.user_name)
        val messageTextView: TextView = itemView.findViewById(R.id.message_text)
        val messageDateView: TextView = itemView.findViewById(R.id.message_insdate)
        val userPhotoView: ImageView = itemView.findViewById(R.id.user_photo)
        val deleteButton: ImageView = itemView.findViewById(R.id.deleteChat)

        init {
            itemView.setOnClickListener {
                // bindingAdapterPosition is read at click time, so it follows the row the holder
                // shows now. It is RecyclerView.NO_POSITION when the holder is not bound.
                listener?.onItemClick(bindingAdapterPosition)
            }
            deleteButton.setOnClickListener {
                listener?.onDeleteClick(it,bindingAdapterPosition)
            }
        }

    }

    /**
     * Appends without notifying RecyclerView, so the caller must call a notify method afterwards
     * for the new rows to appear.
     */
    fun addChats(chatitems: List<UserMessage>) {
        chatItems.addAll(chatitems)
    }

    fun clear() {
        chatItems.clear()
    }

    override fun getItemCount(): Int {
        return chatItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chatHolder = holder as ChatHolder
        // Name and text are parsed as HTML, so tags in them render as formatting.
        chatHolder.userNameView.text = HtmlCompat.fromHtml(chatItems[position].userName, HtmlCompat.FROM_HTML_MODE_LEGACY)
        chatHolder.messageTextView.text = HtmlCompat.fromHtml(chatItems[position].messageText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        val inputDateTemplate = "yyyy-MM-dd HH:mm:ss"
        val inputFormat: DateFormat = SimpleDateFormat(inputDateTemplate, Locale.getDefault())
        val outputDateTemplate = "dd.MM.yyyy HH:mm"
        val outputFormat: DateFormat = SimpleDateFormat(outputDateTemplate, Locale.getDefault())
        // Starts at the current time, so if the parse below throws, the card shows the moment of
        // binding rather than an empty date.
        var insDate: Date? = Date()
        var insDateOut = ""
        try {
            // The stored text must match year-month-day with seconds. The output reorders it to
            // day.month.year and drops the seconds.
            insDate = inputFormat.parse(chatItems[position].messageInsdate)
        } catch (e: Exception) {}
        if(insDate != null) {
            insDateOut = outputFormat.format(insDate)
        }

        chatHolder.messageDateView.text = HtmlCompat.fromHtml(insDateOut, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The circle crop applied after centerCrop makes the avatar round. The animated
        // placeholder shows until the image loads.
        Glide.with(chatHolder.userPhotoView.context)
            .load(chatItems[position].userPhoto)
            .placeholder(R.drawable.progress_animation)
            .centerCrop()
            .apply(RequestOptions.circleCropTransform())
            .into(chatHolder.userPhotoView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.chat_cardview, parent, false)
        return ChatHolder(view,listener)
    }

}
