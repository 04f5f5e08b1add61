/*
 * Shows the comments of one wall post. onCreate builds the drawer screen with this layout inside
 * it, reads post_id and owner_id from the intent, and sends a comments request through the VK SDK.
 * The callback turns the JSON response into comment items, in reverse of the response order. Each
 * item is joined with its author's name and photo from the profiles list and handed to the
 * adapter.
 */
package ru.fenretia.talnoria.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.VkCommentAdapter
import app.talnoria.CommentItem
import app.talnoria.WallCommentsRequest
import app.ui.binding.VkCommentBinding
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import org.json.JSONArray
import org.json.JSONObject
import ru.fenretia.talnoria.R

class VKCommentActivity : BaseContentActivity() {

    private lateinit var binding: VkCommentBinding
    private var postId: String? = null
    private var ownerId: String? = null
    private var comments: ArrayList<CommentItem> = ArrayList()
    private val adapter: VkCommentAdapter = VkCommentAdapter()

    private fun onCloseClick(v: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaches this screen's views into the content frame. setContentView must come before
        // setupDrawer, which looks up the toolbar in the activity's views.
        binding = VkCommentBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        setupDrawer()
        binding.button.setOnClickListener { v: View -> onCloseClick(v) }
        // Missing extras leave the ids null; they are then sent as empty strings in the request.
        var extras = intent.extras
        postId = extras?.getString("post_id")
        ownerId = extras?.getString("owner_id")
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(LinearLayoutManager(this));
        showProgress()
        // Progress is hidden on success and on error; an error is logged and shown.
        VK.execute(WallCommentsRequest(ownerId ?: "", postId ?: "", "20"), object : VKApiCallback<JSONObject?> {
            override fun fail(error: Exception) {
                Log.v("talnoria-vk-err", error.toString())
                hideProgress()
                Toast.makeText(this@VKCommentActivity, R.string.failed_to_establish_connection, Toast.LENGTH_LONG).show()
            }

            override fun success(response: JSONObject?) {
                try {
                    hideProgress()
                    // Maps each profile id to its display name and photo_100 URL, so comments can
                    // be matched to their authors by from_id.
                    var authorsById: HashMap<Int, HashMap<String,String>> = HashMap<Int, HashMap<String,String>>()
                    // A null response makes this cast throw. Like a missing key, the exception is
                    // caught below and logged, and the list stays unchanged.
                    val profiles: JSONArray = response?.getJSONObject("response")?.getJSONArray("profiles") as JSONArray;
                    for (i in 0 until profiles.length()) {
                        var author: HashMap<String, String> = HashMap<String, String>()
                        author["photo"] = profiles.getJSONObject(i).getString("photo_100");
                        author["name"] = profiles.getJSONObject(i).getString("first_name") + " " + profiles.getJSONObject(i).getString("last_name")
                        authorsById[profiles.getJSONObject(i).getString("id").toInt()] = author
                    }
                    val items = response.getJSONObject("response").getJSONArray("items");
                    comments = ArrayList<CommentItem>()
                    // Walks the items from last to first, so the list shows them in reverse of the
                    // response order.
                    for (i in items.length() - 1 downTo 0) {
                        val item = items.getJSONObject(i);
                        var text = item.getString("text")
                        // Reduce markup of the form "[ref|text]" to its text
                        var cleanText = Regex("\\[.*?\\|(.*?)]").replace(text, "$1")
                        // Example: "[id1|Anna], thanks" becomes "Anna, thanks". A comment whose
                        // text is empty after cleaning is skipped, as is one whose from_id has no
                        // entry in profiles.
                        if (cleanText.length > 0) {
                            val author = authorsById[item.getString("from_id").toInt()]
                            if (author != null)
                                comments.add(CommentItem(author["name"].toString(), cleanText, item.getString("date"), author["photo"].toString()))
                        }
                    }
                    // The adapter is cleared and refilled as a whole, so a repeated success
                    // replaces the comments rather than appending them.
                    adapter.clear()
                    adapter.addComments(comments)
                    adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                }
            }

        });
    }
}
