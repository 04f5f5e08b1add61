/*
 * Shows a conversation with the user named by the "user_id" extra and keeps it current from two
 * sources: ApiClient requests (getMessageList, saveMessage, blockUser) and a socket.io connection
 * that pushes single messages. Every path appends to one MessageAdapter and raises lastMessageId,
 * the highest message id seen, which later requests send as start_id. onResume loads the list,
 * connects the socket and registers a receiver for "fcm_message" broadcasts. onPause disconnects
 * and unregisters, so both only run while the screen is visible. Replies also refresh the toolbar
 * header, the input state and the block/unblock menu.
 */
package ru.fenretia.talnoria.activities

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.google.android.material.snackbar.Snackbar
import io.socket.client.Socket
import app.adapters.MessageAdapter
import app.talnoria.ApiClient
import app.talnoria.Message
import app.talnoria.Prefs
import app.ui.binding.MessageBinding
import org.json.JSONArray
import org.json.JSONObject
import ru.fenretia.talnoria.R

/**
 * The activity is its own swipe-refresh listener, so a pull runs the same resetAndLoad as
 * onResume.
 */
class MessageActivity : BaseContentActivity(), OnRefreshListener {
    private lateinit var binding: MessageBinding
    /**
     * The other party's id, used as the socket room prefix, as the notification id and as
     * user_toid in every request.
     */
    var userId: String? = null
        private set
    /**
     * Null until a reply or socket event carries a message. While it is null, resetAndLoad clears
     * the list and loadMessages may add warning rows. Example: at 40, a reply with ids 38 and 41
     * leaves 41.
     */
    var lastMessageId: Int? = null
    private var socket: io.socket.client.Socket? = null
    private var token: String? = null
    /**
     * Only the getMessageList call is kept, so resetAndLoad can cancel it before starting another
     * one.
     */
    private var request: okhttp3.Call? = null
    private val adapter = MessageAdapter()
    /**
     * A scratch list that each reply or socket event replaces and fills before handing it to
     * adapter.addItems. It never holds the whole history.
     */
    private var messages: MutableList<Message> = ArrayList()
    /** The last blocked_from of a reply; the menu follows it whenever it exists. */
    private var blockedFrom: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The message layout is attached inside the base activity's content area, and the
        // navigation root becomes the screen, so the chat sits within the drawer layout.
        binding = MessageBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)

        val extras = intent.extras
        userId = extras?.getString("user_id")
        var parsedText = extras?.getString("parsed_text")
        setupDrawer()

        binding.swipeRefreshLayout.setOnRefreshListener(this)
        binding.swipeRefreshLayout.isEnabled = true

        binding.recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd anchors rows to the bottom, so the newest messages stay in view.
        layoutManager.stackFromEnd = true
        binding.recyclerView.layoutManager = layoutManager

        if (parsedText != null) {
            // Example: an 80-character text becomes its first 50 characters plus "...", 53 in all.
            // That is only prefilled into the edit field, not sent.
            if (parsedText.length > 50) {
                parsedText = parsedText.substring(0, 50)
                parsedText += "..."
            }
            binding.editText.setText(getString(R.string.hello_i_am_on_the_ad, parsedText))
        }

        binding.button.setOnClickListener { view -> onSendClick(view) }
        contentBinding.toolbar.setOnClickListener{ view -> openProfile(view) }

        // Read once for the socket room name. Each REST call reads the preference again.
        token = Prefs.getPreference(this, "__TOKEN__", "")

        // socket.io start
        try {
            Log.v("talnoria-socket", "begin")
            // Builds the socket with a 30 s timeout, up to ten reconnects one second apart, a
            // fresh manager for this activity and TLS. Connecting waits until onResume.
            val opts = io.socket.client.IO.Options()
            opts.timeout = 30000L
            opts.reconnection = true
            opts.reconnectionAttempts = 10
            opts.reconnectionDelay = 1000L
            opts.forceNew = true
            opts.upgrade = true
            opts.secure = true
            socket = io.socket.client.IO.socket(getString(R.string.site_url), opts)
            Log.v("talnoria-socket", "socket created")
            socket
                ?.on(Socket.EVENT_CONNECT) { args -> onSocketConnect(args) }
                ?.on(Socket.EVENT_CONNECT_ERROR) { args -> onSocketConnectError(args) }
                ?.on("message") { args -> runOnUiThread { onSocketMessage(args) } }
                ?.on(Socket.EVENT_DISCONNECT) { args -> onSocketDisconnect(args) }
            Log.v("talnoria-socket", "end")
        } catch (e: Exception) {
            Log.v("talnoria-socket", "socket.io error", e)
        }
        // socket.io end
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_message, menu)
        // A reply may have set blockedFrom before the menu exists, so the state is applied here as
        // well.
        showBlockedFrom(menu)
        return true
    }

    private fun showBlockedFrom(menu: Menu) {
        // Until a reply sets blockedFrom, the visibility from the menu resource stands. Example:
        // "1" shows only Unblock, any other value shows only Block.
        if (blockedFrom == null || menu.findItem(R.id.menu_item_block) == null) {
            return
        }
        if (blockedFrom == "1") {
            menu.findItem(R.id.menu_item_block).isVisible = false
            menu.findItem(R.id.menu_item_unblock).isVisible = true
        } else {
            menu.findItem(R.id.menu_item_block).isVisible = true
            menu.findItem(R.id.menu_item_unblock).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Block and Unblock only send the request. The menu flips once the reply's
            // blocked_from arrives.
            R.id.menu_item_block -> setBlocked("1")

            R.id.menu_item_unblock -> setBlocked("0")
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        resetAndLoad()
        Log.v("talnoria-socket", "socket.io begin connect")
        // A socket reconnects on every resume. onSocketConnect then joins the room.
        socket?.connect()
        // Registered on the application context and removed in onPause, so the pair stays balanced
        // across resume and pause.
        applicationContext.registerReceiver(receiver, IntentFilter("fcm_message"))
    }

    override fun onPause() {
        super.onPause()
        Log.v("talnoria-socket", "socket.io begin disconnect")
        socket?.disconnect()
        applicationContext.unregisterReceiver(receiver)
    }

    override fun onRefresh() {
        resetAndLoad()
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Clears the notification tagged "message" whose id is the numeric userId, or 0 when
            // there is none, so a broadcast for this chat doesn't leave an alert behind.
            manager.cancel("message", if (userId != null) userId!!.toInt() else 0)
        }
    }

    private fun resetAndLoad() {
        // With a known lastMessageId the shown rows are kept, and loadMessages appends what comes
        // after start_id.
        if (lastMessageId == null) {
            adapter.clear()
            adapter.notifyDataSetChanged()
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel("message", if (userId != null) userId!!.toInt() else 0)

        // Cancelling the pending list request leaves at most one getMessageList call from here in
        // flight.
        if (request != null) {
            request?.cancel()
        }

        loadMessages()
    }

    private fun onSendClick(view: View) {
        // The trim drops every character up to space. Example: "  a " becomes "a", length 1, which
        // gets the second snackbar, while "hi" passes.
        val text = binding.editText.text.toString().trim { it <= ' ' }

        if (text.isEmpty()) {
            Snackbar
                .make(view, getString(R.string.enter_message_text), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
            return
        } else if (text.length < 2) {
            Snackbar
                .make(view, getString(R.string.message_text_must_contain_more_than_2_characters), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
            return
        }

        // The button stays disabled until the saveMessage reply re-enables it.
        binding.button.isEnabled = false
        sendMessage(text)
    }

    private fun openProfile(view: View) {
        val intent = Intent(applicationContext, ProfileActivity::class.java)
        // CLEAR_TOP reuses an existing ProfileActivity in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val bundle = Bundle()
        bundle.putString("user_id", userId)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun onSocketConnect(args: Array<Any>) {
        Log.v("talnoria-socket", "socket.io connected")
        Log.v("talnoria-socket", "room: " + userId)
        // Joins the room "<userId>-<token>". Example: user 7 with token abc emits "7-abc".
        socket?.emit("room", userId + "-" + token)
    }

    private fun onSocketConnectError(args: Array<Any>) {
        Log.v("talnoria-socket", "socket.io connect error")
        for (error in args) {
            Log.v("talnoria-socket", "Errors :: " + error)
        }
    }

    /**
     * Each socket event carries one message, which is added as a single item. It runs on the UI
     * thread, like the replies that share the list and lastMessageId with it.
     */
    private fun onSocketMessage(args: Array<Any>) {
        Log.v("talnoria-socket", "socket.io message")

        try {
            // A missing field or a non-numeric message_id lands in the catch, and nothing is
            // added.
            val data = JSONObject(args[0].toString())
            // A fresh list, so only this one message is appended to the adapter.
            messages = ArrayList()

            // Keeps the maximum. Example: at 41, an event with id 39 leaves 41, but the row is
            // still added.
            if (lastMessageId != null) {
                if (Integer.parseInt(data.getString("message_id")) > (lastMessageId as Int)) {
                    lastMessageId = Integer.parseInt(data.getString("message_id"))
                }
            } else {
                lastMessageId = Integer.parseInt(data.getString("message_id"))
            }

            messages.add(
                Message(
                    data.getString("message_id"),
                    data.getString("user_fromid"),
                    data.getString("message_text"),
                    data.getString("message_insdate")))

            adapter.addItems(messages)
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.v("talnoria-socket", "socket.io json error", e)
        }
    }

    private fun onSocketDisconnect(args: Array<Any>) {
        Log.v("talnoria-socket", "socket.io disconnected")
    }

    /**
     * Sends blockUser with the token, user_toid and block, which is omitted when null. The reply
     * updates the header, the input state, blockedFrom and the unread count the same way
     * loadMessages does, but adds no rows.
     */
    fun setBlocked(block: String?) {
        val data = HashMap<String, String>()
        data["token"] = Prefs.getPreference(this, "__TOKEN__", "")

        if (userId != null) {
            data["user_toid"] = userId!!
        }

        if (block != null) {
            data["block"] = block
        }

        // The spinner stops on any reply, including a null one.
        binding.swipeRefreshLayout.isRefreshing = true
        ApiClient(this).get("blockUser", data, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefreshLayout.isRefreshing = false
                if (response == null) {
                    return
                }


                try {
                    val userinfo = response.getJSONObject("userinfo")
                    contentBinding.toolbar.title = userinfo.getString("user_name")
                    contentBinding.toolbar.subtitle = userinfo.getString("user_onlinetext")

                    // "1" locks typing and sending. Any other value unlocks both.
                    if (userinfo.getString("blocked_to") == "1") {
                        binding.editText.isEnabled = false
                        binding.button.isEnabled = false
                    } else {
                        binding.editText.isEnabled = true
                        binding.button.isEnabled = true
                    }

                    blockedFrom = userinfo.getString("blocked_from")
                    showBlockedFrom(contentBinding.toolbar.menu)

                    // The unread count is saved before updateMessagesTitle is called.
                    Prefs.setPreference(this@MessageActivity, "__UNREAD__", userinfo.getString("unread"))
                    updateMessagesTitle()
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(this@MessageActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    fun loadMessages() {
        val data = HashMap<String, String>()
        data["token"] = Prefs.getPreference(this, "__TOKEN__", "")

        if (userId != null) {
            data["user_toid"] = userId!!
        }

        if (lastMessageId != null) {
            // Example: with lastMessageId 41 the request carries start_id "41". Without it,
            // start_id is left out.
            data["start_id"] = lastMessageId.toString()
        }

        // Warning rows go only into a list that resetAndLoad emptied for this request.
        val reset = lastMessageId == null
        binding.swipeRefreshLayout.isRefreshing = true
        request = ApiClient(this).get("getMessageList", data, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefreshLayout.isRefreshing = false
                if (response == null) {
                    return
                }

                // Rows for this reply only. They are appended below those already shown.
                messages = ArrayList()

                try {
                    val userinfo = response.getJSONObject("userinfo")
                    contentBinding.toolbar.title = userinfo.getString("user_name")
                    contentBinding.toolbar.subtitle = userinfo.getString("user_onlinetext")

                    // blocked_to "1" disables typing and sending and puts a warning row ahead of
                    // the history of a reset list.
                    if (userinfo.getString("blocked_to") == "1") {
                        binding.editText.isEnabled = false
                        binding.button.isEnabled = false
                        if (reset) messages.add(Message("", "warning", getString(R.string.user_restrict_message), ""))
                    } else {
                        binding.editText.isEnabled = true
                        binding.button.isEnabled = true
                    }

                    blockedFrom = userinfo.getString("blocked_from")
                    showBlockedFrom(contentBinding.toolbar.menu)

                    Prefs.setPreference(this@MessageActivity, "__UNREAD__", userinfo.getString("unread"))
                    updateMessagesTitle()

                    val array: JSONArray = response.getJSONArray("messages")
                    // org.json's getString turns a JSON null into the text "null", which is what
                    // this comparison catches.
                    if (reset && userinfo.getString("user_lastonline") == "null") {
                        messages.add(Message("", "warning", getString(R.string.user_has_not_been_online), ""))
                    }
                    // Rows keep the array order, and lastMessageId ends at the largest id.
                    // Example: ids 12, 15, 13 starting from null give 15.
                    for (i in 0 until array.length()) {
                        val messageJson = array.getJSONObject(i)
                        messages.add(
                            Message(
                                messageJson.getString("message_id"),
                                messageJson.getString("user_fromid"),
                                messageJson.getString("message_text"),
                                messageJson.getString("message_insdate")))
                        if (lastMessageId != null) {
                            if (Integer.parseInt(messageJson.getString("message_id")) > (lastMessageId as Int)) {
                                lastMessageId = Integer.parseInt(messageJson.getString("message_id"))
                            }
                        } else {
                            lastMessageId = Integer.parseInt(messageJson.getString("message_id"))
                        }
                    }
                } catch (e: Exception) {
                    // A parse failure midway still lets the rows built so far reach the adapter,
                    // since addItems runs after the catch.
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(this@MessageActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                }

                adapter.addItems(messages)
                adapter.notifyDataSetChanged()
            }
        })
    }

    fun sendMessage(text: String?) {
        val data = HashMap<String, String>()
        data["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        // The token, getOnlySent "1", user_toid, message_text and start_id form the saveMessage
        // request.
        data["getOnlySent"] = "1"

        if (userId != null) {
            data["user_toid"] = userId!!
        }

        if (text != null) {
            data["message_text"] = text
        }

        if (lastMessageId != null) {
            // start_id carries the highest id seen, the same way loadMessages sends it.
            data["start_id"] = lastMessageId.toString()
        }

        binding.button.isEnabled = false
        ApiClient(this).get("saveMessage", data, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                // Runs on every reply, including null. The button is enabled again, the field is
                // cleared only once the message is saved, and a null reply adds no items.
                if (response?.optBoolean("success") == true) binding.editText.setText("")
                binding.button.isEnabled = true
                messages = ArrayList()

                try {
                    // A null reply gives a null array and adds nothing. A reply without "messages"
                    // throws into the catch.
                    val array: JSONArray? = response?.getJSONArray("messages")

                    if (array != null) {
                        for (i in 0 until array.length()) {
                            val messageJson = array.getJSONObject(i)
                            messages.add(
                                Message(
                                    messageJson.getString("message_id"),
                                    messageJson.getString("user_fromid"),
                                    messageJson.getString("message_text"),
                                    messageJson.getString("message_insdate")))
                            // Same maximum rule as the other paths, so lastMessageId never drops.
                            if (lastMessageId != null) {
                                if (Integer.parseInt(messageJson.getString("message_id")) > (lastMessageId as Int)) {
                                    lastMessageId = Integer.parseInt(messageJson.getString("message_id"))
                                }
                            } else {
                                lastMessageId = Integer.parseInt(messageJson.getString("message_id"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged here, with no toast as in the other replies.
                    Log.v("talnoria", "json error", e)
                }

                // Runs even after a failure, appending any rows parsed before it, or an empty
                // list.
                adapter.addItems(messages)
                adapter.notifyDataSetChanged()
            }
        })
    }
}
