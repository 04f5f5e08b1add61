/*
 * Lets the user leave a star rating and a text review, then sends both to the server's saveComment
 * call. The token and, when present, the "user_id" intent extra go along with them. Until the user
 * accepts a warning dialog once, it appears when the screen is created, and accepting it stores a
 * flag in Prefs. The text must be at least 10 characters after trimming. A successful reply opens
 * MainActivity and closes this screen.
 */
package ru.fenretia.talnoria.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.ui.binding.ActivityCommentBinding
import com.google.android.material.snackbar.Snackbar
import androidx.core.text.HtmlCompat
import org.json.JSONObject
import ru.fenretia.talnoria.R

class CommentActivity : BaseContentActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null when the intent has no "user_id" extra; the request is then sent without user_id.
     */
    private var userId: String? = null
    private lateinit var binding: ActivityCommentBinding

    /**
     * Only the positive button sets the flag. Closing the dialog any other way leaves it unset, so
     * the warning appears again the next time the screen is created.
     */
    private fun onWarningAccepted(dialog: DialogInterface, which: Int) {
        Prefs.setPreference(this, "__ACCEPT_COMMENT_WARN__", "yes")
    }

    private fun onSubmitClicked(view: View) {

        // The trimmed text must have at least 10 characters: 9 are rejected with a snackbar and 10
        // are sent.
        val description = binding.commentInput.text.toString().trim { it <= ' ' }

        if (description.isEmpty()) {
            Snackbar.make(view, "Введите отзыв", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        } else if (description.length < 10) {
            Snackbar.make(view, "Отзыв должен содержать более 10 символов", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        } else {
            // Posting defers the send until after this click handler returns.
            binding.swipeRefresh.post { submitDescription(description) }
        }
    }

    private fun submitDescription(description: String) {
        binding.swipeRefresh.isRefreshing = true
        sendComment(description)
    }

    /**
     * Never fires from a gesture, because onCreate disables the swipe layout.
     */
    override fun onRefresh() {
        // не используется
    }

    fun sendComment(description: String?) {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        // The rating is sent in its Float text form, so three stars go as "3.0".
        params["comment_rate"] = binding.ratingBar.rating.toString()

        userId?.let {
            params["user_id"] = it;
        }

        description?.let {
            params["comment_description"] = it
        }
        val client = ApiClient(this)
        binding.submitButton.isEnabled = false
        binding.swipeRefresh.isRefreshing = true
        client.get("saveComment", params, object : ApiClient.ResponseCallback {
            override fun onResponse(json: JSONObject?) {
                // Only a successful reply shows the thanks toast and leaves the screen; otherwise
                // the review stays as typed.
                binding.submitButton.isEnabled = true
                binding.swipeRefresh.isRefreshing = false
                // A missing success field reads as false, so such a reply counts as a failure.
                if (json?.optBoolean("success") != true) return
                Toast.makeText(
                    this@CommentActivity,
                    "Спасибо, Ваш отзыв отправлен и появится после прохождения модерации.",
                    Toast.LENGTH_LONG
                ).show()
                // After success the user lands on MainActivity rather than the screen they came
                // from, and this activity is removed.
                val intent = Intent(this@CommentActivity, MainActivity::class.java)
                startActivity(intent)
                finish();
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommentBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        userId = this.intent.extras?.getString("user_id")
        setupDrawer()

        // The flag is checked on every creation, so the dialog keeps appearing until it has been
        // accepted once.
        val accept = Prefs.getPreference(this, "__ACCEPT_COMMENT_WARN__", "")
        if (accept != "yes") {
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Уважаемые пользователи!")
            alert.setMessage(
                HtmlCompat.fromHtml(
                    "Отзывы не предназначены для связи с автором объявления.<br>" +
                            "Для связи с автором пользуйтесь кнопкой \"Связаться с автором\".",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            )
            alert.setPositiveButton(R.string.my_own_ponyal , this::onWarningAccepted)
            val alertDialog = alert.create()
            alertDialog.show()
        }

        val data = arrayOf("1", "2", "3", "4", "5")

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, data)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        binding.submitButton.setOnClickListener { view -> onSubmitClicked(view) }

        binding.swipeRefresh.setOnRefreshListener(this)
        // Pulling does nothing; the spinner only shows while a comment is being sent.
        binding.swipeRefresh.isEnabled = false
    }
}
