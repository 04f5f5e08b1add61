/*
 * Fetches the user's chat list from the server using the stored token, hands the rows to
 * ChatAdapter, and deletes a chat on request. Every reload goes through reloadChats, which empties
 * the adapter, cancels the list request still held in pendingRequest and calls loadChats.
 * deleteChat calls reloadChats when its reply arrives. Each request turns the swipe spinner on,
 * and its reply turns it off. Taps, long presses and delete icons arrive through ChatItemListener
 * and look up the row in adapter.chatItems by position.
 */
package ru.fenretia.talnoria.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.ChatAdapter
import app.talnoria.ApiClient
import app.talnoria.ChatItemListener
import app.talnoria.Prefs
import app.talnoria.UserMessage
import app.ui.binding.ActivityChatBinding
import okhttp3.Call
import org.json.JSONObject
import ru.fenretia.talnoria.R

/**
 * Shows the chat list, reloading it on every resume and on swipe. A tap opens MessageActivity for
 * that user; the delete icon offers to delete the chat.
 */
class ChatActivity : BaseContentActivity(), SwipeRefreshLayout.OnRefreshListener, ChatItemListener {
    /**
     * Each list reply replaces this with a fresh list, so it holds only the rows parsed from the
     * latest reply.
     */
    private var chats: MutableList<UserMessage> = ArrayList()

    /**
     * Only list requests are stored here; the delete request is not tracked.
     */
    private var pendingRequest: Call? = null

    private val adapter = ChatAdapter(this)
    private lateinit var binding: ActivityChatBinding

    /**
     * The adapter is emptied and redrawn before the new request starts, so the screen shows no
     * rows while it loads.
     */
    private fun reloadChats() {
        adapter.clear()
        adapter.notifyDataSetChanged()
        pendingRequest?.cancel()
        loadChats()
    }

    /**
     * The dialog and button index are ignored; the chat is deleted at once.
     */
    private fun confirmDeleteChat(userId: String, dialog: DialogInterface, which: Int) {
        deleteChat(userId)
    }

    private fun cancelDeleteChat(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    /**
     * The reply is not inspected. Whatever arrives, the spinner stops and the list is fetched
     * again, so the screen shows the server's state after the delete. A null userId sends the
     * request without user_toid.
     */
    fun deleteChat(userId: String?) {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        if (userId != null) {
            params["user_toid"] = userId
        }
        val client = ApiClient(this)
        binding.swipeRefresh.isRefreshing = true
        client.get("deleteChat", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefresh.isRefreshing = false
                reloadChats()
            }
        })
    }

    fun loadChats() {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        val client = ApiClient(this)
        binding.swipeRefresh.isRefreshing = true
        pendingRequest = client.get("getChatList", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefresh.isRefreshing = false
                // A null reply only stops the spinner, and the list stays as reloadChats emptied
                // it.
                response?.let {
                    chats = ArrayList()
                    try {
                        val chatArray = it.getJSONArray("chats")

                        for (i in 0 until chatArray.length()) {
                            val row = chatArray.getJSONObject(i)
                            chats.add(
                                UserMessage(
                                    row.getString("user_id"),
                                    row.getString("user_name"),
                                    row.getString("user_photo"),
                                    row.getString("message_text"),
                                    row.getString("message_insdate"))
                            )
                        }
                    }
                    catch (e: Exception) {
                        // Rows parsed before the failing one are kept and added below. If the
                        // third row lacks user_name, the first two are still shown along with the
                        // toast.
                        Log.v("talnoria", "json error", e)
                        Toast.makeText(this@ChatActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                    }
                    adapter.addChats(chats)
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    override fun onItemLongClick(view: View, position: Int) {
        val userId = adapter.chatItems[position].userId
        // Nothing happens for a row whose userId is empty; otherwise the chat is deleted only
        // after the user picks Yes.
        if (userId != "") {
            val builder = AlertDialog.Builder(this)
            builder
                .setMessage(getString(R.string.remove_chat))
                .setPositiveButton(
                    getString(R.string.yes)
                ) { dialog, which -> confirmDeleteChat(userId, dialog, which) }
                .setNegativeButton(
                    getString(R.string.no)
                ) { dialog, which -> cancelDeleteChat(dialog, which) }
                .show()
        }
    }

    /**
     * The delete icon shares the long-press path, so both ask for confirmation first.
     */
    override fun onDeleteClick(view: View, position: Int) = onItemLongClick(view, position)

    override fun onItemClick(position: Int) {
        val userId = adapter.chatItems[position].userId
        if (userId != "") {
            val intent = Intent(applicationContext, MessageActivity::class.java)
            intent.putExtra("user_id", userId)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated into the base class's contentLayout and attached there, and the
        // navigation layout becomes the content view. binding must be set here, before onResume,
        // because the reload touches binding.swipeRefresh.
        binding = ActivityChatBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        setupDrawer()

        binding.swipeRefresh.setOnRefreshListener(this)
        binding.swipeRefresh.isEnabled = true


        binding.recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
    }

    override fun onResume() {
        super.onResume()
        // Runs on first show and on every return, for example when coming back from
        // MessageActivity.
        reloadChats()
    }

    override fun onRefresh() {
        reloadChats()
    }

}
