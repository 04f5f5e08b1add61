/*
 * Keeps an in-memory list of comments and binds each one into a card showing name, date, text and
 * a round avatar. The caller fills the list with addComments or empties it with clear, and must
 * then notify the adapter itself. getItemViewType takes each row's type from its CommentItem, and
 * onCreateViewHolder builds the same holder for every type. onBindViewHolder fills only rows of
 * type 1.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.talnoria.CommentItem
import com.bumptech.glide.request.RequestOptions
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import ru.fenretia.talnoria.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows VK comments in arrival order. Only view type 1 is filled with data.
 */
class VkCommentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Owned by the adapter. Positions given to the type and bind methods index straight into it,
     * so it must not change without a matching notify call.
     */
    private val comments = mutableListOf<CommentItem>()

    /**
     * Looks up the card's child views once, when the holder is created, so binding a recycled row
     * needs no further findViewById.
     */
    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView = itemView.findViewById<CardView>(R.id.cv)
        private val userNameView = itemView.findViewById<TextView>(R.id.user_name)
        private val descriptionView = itemView.findViewById<TextView>(R.id.comment_description)
        private val dateView = itemView.findViewById<TextView>(R.id.comment_date)
        private val photoView = itemView.findViewById<ImageView>(R.id.user_photo)

        fun getDateView(): TextView {
            return dateView
        }

        fun getDescriptionView(): TextView {
            return descriptionView
        }

        fun getUserNameView(): TextView {
            return userNameView
        }
        fun getPhotoView(): ImageView{
            return photoView
        }
    }

    fun addComments(commentitems: List<CommentItem>) {
        // Appends to the end; no change notification is sent here.
        comments.addAll(commentitems)
    }

    fun clear() {
        comments.clear()
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun getItemViewType(position: Int): Int {
        // Whatever int the item carries is returned unchanged. RecyclerView pools holders by type,
        // so rows of different types never share a holder, even though all holders are alike.
        return comments[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Rows of any other type keep the inflated layout without data.
            1 -> {
                // The comment date is given in seconds since the epoch
                val dateSeconds = comments[position].commentDate.toLong()
                // A new formatter is made on each bind, using the device's default locale and time
                // zone.
                val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                // Seconds to milliseconds, e.g. 60 becomes 60000, one minute after the epoch.
                val date = Date(dateSeconds * 1000)
                val result = dateFormat.format(date)

                val commentHolder = holder as CommentViewHolder
                // All three texts pass through HTML parsing, so tags and entities in names and
                // comment text are rendered rather than shown raw.
                commentHolder.getUserNameView().text = HtmlCompat.fromHtml(comments[position].userName, HtmlCompat.FROM_HTML_MODE_LEGACY)
                commentHolder.getDateView().text = HtmlCompat.fromHtml(result, HtmlCompat.FROM_HTML_MODE_LEGACY)
                commentHolder.getDescriptionView().text = HtmlCompat.fromHtml(comments[position].commentDescription, HtmlCompat.FROM_HTML_MODE_LEGACY)
                val url = comments[position].userPhoto
                // Glide's into() replaces any earlier load on this recycled ImageView.
                Glide.with(commentHolder.getPhotoView().context)
                    .load(url)
                    .placeholder(R.drawable.progress_animation)
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(commentHolder.getPhotoView())
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type inflates the same layout.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.vkcomment_cardview, parent, false)
        return CommentViewHolder(v)
    }
}
