/*
 * Shows one category's posts in a paged list with pull-to-refresh, opening a post on tap and
 * deleting the user's own post after a confirm dialog. onViewCreated wires the adapter, the
 * endless scroll listener and the refresh gesture, then calls refresh, which cancels any request
 * in flight, empties the adapter and asks for page 1. loadPosts builds each request from
 * MainActivity's filters and stored preferences and appends the parsed posts. mode and typeId are
 * copied from MainActivity when the view is made and changed later through updateMode, whose
 * result tells the caller whether to call refresh.
 */
package feed

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PostAdapter
import app.talnoria.ApiClient
import app.talnoria.ChatItemListener
import app.talnoria.EndlessScrollListener
import app.talnoria.ParsedAd
import app.talnoria.Prefs
import app.ui.binding.TabFragmentBinding
import okhttp3.Call
import org.json.JSONObject
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.activities.DetailActivity
import ru.fenretia.talnoria.activities.MainActivity
import java.util.Locale

/**
 * One category tab of the main screen. Lists the posts of its category for the mode, type,
 * distance and search text that MainActivity holds, page by page as the list is scrolled.
 */
class PostsFragment : Fragment(), ChatItemListener {

    /**
     * Set anew in onCreateView each time the view is made.
     */
    private lateinit var binding: TabFragmentBinding
    /**
     * Created with the fragment, not the view, so its items outlive a destroyed view until the
     * next refresh clears them.
     */
    private val adapter = PostAdapter(this)
    private var scrollListener: EndlessScrollListener? = null
    /**
     * Only the latest getPosts call is kept here; refresh and onDestroyView cancel it.
     */
    private var pendingRequest: Call? = null
    private var mode = ""
    /**
     * Defaults used until onViewCreated reads MainActivity's values.
     */
    private var typeId = 1

    class Factory {
        /**
         * Stores position and category_id in the arguments, which survive the fragment being
         * recreated. loadPosts reads category_id from them and sends an empty string if it is
         * absent.
         */
        fun create(position: Int, categoryId: String): Fragment {
            val fragment = PostsFragment()
            val args = Bundle()
            args.putInt("position", position)
            args.putString("category_id", categoryId)
            fragment.arguments = args
            return fragment
        }
    }

    companion object {
        val factory = Factory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TabFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val main = requireActivity() as MainActivity
        mode = main.getMode()
        typeId = main.getTypeId()

        binding.swipeRefreshLayout.setOnRefreshListener { refresh() }

        binding.recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.layoutManager = layoutManager
        // onLoadMore supplies the next page number; reset() in refresh restarts the paging.
        scrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int) {
                loadPosts(page)
            }
        }
        binding.recyclerView.addOnScrollListener(scrollListener!!)

        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pendingRequest?.cancel()
    }

    /**
     * Reloads the list from the first page. A tab whose view is gone loads when it is shown again.
     */
    fun refresh() {
        if (view == null) return
        pendingRequest?.cancel()
        scrollListener?.reset()
        adapter.clear()
        // The whole list is dropped at once, so a full change notice is sent before page 1
        // arrives.
        adapter.notifyDataSetChanged()
        loadPosts(1)
    }

    /**
     * Stores the mode and type; returns true when either one changed, so the list needs a refresh.
     */
    fun updateMode(mode: String, typeId: Int): Boolean {
        // With the same mode and typeId going from 1 to 2, this returns true. The values are
        // stored either way, so a second identical call returns false.
        val changed = mode != this.mode || typeId != this.typeId
        this.mode = mode
        this.typeId = typeId
        return changed
    }

    private fun loadPosts(page: Int) {
        val main = requireActivity() as MainActivity
        var lang = Locale.getDefault().language
        // The language can be empty for the root locale, and the server then gets "ru".
        if (lang == "") lang = "ru"

        val params = HashMap<String, String>()
        // The token, latitude and longitude come from stored preferences and are sent as empty
        // strings when unset.
        params["token"] = Prefs.getPreference(main, "__TOKEN__", "")
        params["lang"] = lang
        params["category_id"] = arguments?.getString("category_id") ?: ""
        params["type_id"] = typeId.toString()
        params["mode"] = mode
        params["distance"] = main.getDistance()
        params["lat"] = Prefs.getPreference(main, "__LATITUDE__", "")
        params["lng"] = Prefs.getPreference(main, "__LONGITUDE__", "")
        // Shorter search texts are not searched for, as in MainActivity.
        val query = main.getSearchView()?.query
        // "ab" is left out, while "abc" is sent as query.
        if (query != null && query.length > 2) {
            params["query"] = query.toString()
        }
        params["page_num"] = page.toString()

        // The spinner turns on for every page, including pages requested by scrolling, and turns
        // off first thing in the reply.
        binding.swipeRefreshLayout.isRefreshing = true
        pendingRequest = ApiClient(main).get("getPosts", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefreshLayout.isRefreshing = false
                val posts: MutableList<ParsedAd> = ArrayList()
                try {
                    // A null reply or a false success leaves posts empty, so nothing is added and
                    // no toast shows. Only an exception, such as a missing field, shows the
                    // connection error.
                    if (response != null && response.getBoolean("success")) {
                        val rows = response.getJSONArray("posts")
                        for (i in 0 until rows.length()) {
                            val row = rows.getJSONObject(i)
                            posts.add(
                                ParsedAd(
                                    row.getString("user_id"),
                                    row.getString("username"),
                                    row.getString("link"),
                                    row.getString("text"),
                                    row.getString("insdate"),
                                    row.getString("photo"),
                                    row.getString("user_photo"),
                                    row.getString("image_count"),
                                    row.getString("parsed_id"),
                                    row.getString("city_name"),
                                    row.getString("metro_name"),
                                    row.getString("district_name"),
                                    row.getString("has_phone"),
                                    row.getString("has_vk"),
                                    row.getString("button_text"),
                                    row.getString("ad_text"),
                                    row.getString("title"),
                                    row.getString("price"),
                                    row.getString("currency_symbol"),
                                    row.getInt("type"))
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Rows parsed before the failing one stay in posts and are still added below.
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(binding.root.context, R.string.failed_to_establish_connection, Toast.LENGTH_LONG).show()
                }

                // Ads follow the mode the server gave with the push token ("y" when it is unknown).
                adapter.adsMode = Prefs.getPreference(binding.root.context, "__ADSMODE__", "y")
                adapter.adsEnabled = adapter.adsMode == "y"
                // Taken before adding, so the range is right: with 20 rows and addPosts reporting
                // 10, rows 20 to 29 are announced. The count comes from addPosts, not from
                // posts.size.
                val start = adapter.itemCount
                val added = adapter.addPosts(posts)
                adapter.notifyItemRangeInserted(start, added)
                // Called after every page, so the empty panel shows only while the adapter holds
                // no rows at all.
                showNothingPanel()
            }
        })
    }

    private fun showNothingPanel() {
        binding.nothingPanel.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onItemClick(position: Int) {
        // -1 cannot index items, so such clicks are dropped.
        if (position == RecyclerView.NO_POSITION) return
        val parsedId = adapter.items[position].parsedId
        // Rows with an empty parsed_id open nothing.
        if (parsedId != "") {
            val intent = Intent(requireContext(), DetailActivity::class.java)
            val extras = Bundle()
            extras.putString("parsed_id", parsedId)
            intent.putExtras(extras)
            startActivity(intent)
        }
    }

    /**
     * The delete icon shows only on one's own posts. After confirmation the post is deleted and
     * its row removed.
     */
    override fun onDeleteClick(view: View, position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val post = adapter.items[position]
        // The post object, not its position, is carried to deletePost, so a row that has moved in
        // the meantime is still found after the reply.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.remove_record))
            .setPositiveButton(getString(R.string.yes)) { _, _ -> deletePost(post) }
            .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
            .show()
    }

    private fun deletePost(post: ParsedAd) {
        val params = HashMap<String, String>()
        params["token"] = Prefs.getPreference(requireContext(), "__TOKEN__", "")
        params["parsed_id"] = post.parsedId

        binding.swipeRefreshLayout.isRefreshing = true
        ApiClient(requireContext()).get("deletePost", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefreshLayout.isRefreshing = false
                // Only a successful reply removes the row, as on the detail screen.
                if (response?.optBoolean("success") != true) return
                // indexOf runs when the reply arrives. If the post has left the list by then,
                // index is -1 and only the panel is updated.
                val index = adapter.items.indexOf(post)
                if (index >= 0) {
                    adapter.items.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
                showNothingPanel()
            }
        })
    }
}
