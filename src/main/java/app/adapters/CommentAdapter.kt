/*
 * Shows rated comments as cards, rendering the user name, date and text from HTML, the rating as
 * stars, and the user photo loaded through Glide. addComments and clearComments change only the
 * backing list and send no change notification, so the RecyclerView shows the new contents only
 * after the adapter is notified elsewhere.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import app.talnoria.RatedComment
import androidx.core.text.HtmlCompat
import ru.fenretia.talnoria.R
import com.bumptech.glide.request.RequestOptions

class CommentAdapter : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {
    private val comments = ArrayList<RatedComment>()

    class CommentViewHolder(commentView: View) : RecyclerView.ViewHolder(commentView) {
        val userName: TextView = commentView.findViewById(R.id.user_name)
        val ratingBar: RatingBar = commentView.findViewById(R.id.comment_rate)
        val date: TextView = commentView.findViewById(R.id.comment_date)
        val description: TextView = commentView.findViewById(R.id.comment_description)
        val photo: ImageView = commentView.findViewById(R.id.photo)
        private val card: CardView = commentView.findViewById(R.id.cv)
    }

    /**
     * Appends after the existing comments, duplicates included.
     */
    fun addComments(commentitems: List<RatedComment>) {
        comments.addAll(commentitems)
    }

    fun clearComments() {
        comments.clear()
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        holder.userName.text = HtmlCompat.fromHtml(comments[position].userName, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // RatingBar takes a float, so an integer rate of 4 becomes 4.0f.
        holder.ratingBar.rating = comments[position].commentRate.toFloat()
        holder.date.text = HtmlCompat.fromHtml(comments[position].commentDate, HtmlCompat.FROM_HTML_MODE_LEGACY)
        holder.description.text = HtmlCompat.fromHtml(comments[position].commentDescription, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The progress animation shows until Glide delivers the photo, and the circle-crop options
        // are merged into the same request.
        Glide.with(holder.photo.context)
            .load(comments[position].userPhoto)
            .placeholder(R.drawable.progress_animation)
            .centerCrop()
            .apply(RequestOptions.circleCropTransform())
            .into(holder.photo)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CommentViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        val itemView = LayoutInflater
            .from(viewGroup.context)
            .inflate(R.layout.comment_cardview, viewGroup, false)

        return CommentViewHolder(itemView)
    }
}
