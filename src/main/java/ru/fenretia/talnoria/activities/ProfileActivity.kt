/*
 * Shows a user's profile screen with that user's comments, and changes which controls appear
 * depending on whether the profile belongs to the signed-in user. onCreate wires the click
 * handlers and reads the "user_id" extra. It then starts loadProfile and posts a first
 * reloadComments. Swipe refresh and the endless scroll listener both feed loadComments, which
 * appends each page to the adapter. Sign-in state lives in the Prefs keys "__TOKEN__", "__USER__"
 * and related keys; login writes them and the logout button clears them. Commenting and messaging
 * first go through LoginActivity when no token is stored, and the result launchers resume the
 * action on RESULT_OK.
 */
package ru.fenretia.talnoria.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.CommentAdapter
import app.talnoria.ApiClient
import app.talnoria.EndlessScrollListener
import app.talnoria.Prefs
import app.talnoria.RatedComment
import app.talnoria.TokenManager
import app.ui.binding.ProfileBinding
import com.bumptech.glide.Glide
import org.json.JSONObject
import ru.fenretia.talnoria.R
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope

class ProfileActivity : BaseContentActivity(), SwipeRefreshLayout.OnRefreshListener {
    
    private lateinit var binding: ProfileBinding
    /**
     * Set only from the "user_id" extra in onCreate and null when that extra is absent; in that
     * case getProfile and getComments are sent without a user_id parameter.
     */
    var userId: String? = null
        private set
    /**
     * vkId, phone and hidePhoneValue are filled from the getProfile response; vkId and phone may
     * hold the literal string "null", which is what JSONObject.getString returns for a JSON null.
     */
    var vkId: String? = null
    var phone: String? = null
    /**
     * "1" means the phone is hidden and "0" means it is shown; the checkbox listener writes this
     * value and the profile response also overwrites it.
     */
    var hidePhoneValue: String? = null
    /**
     * Replaced with a fresh list on every getComments response, so it only ever holds the most
     * recent page, never the whole feed.
     */
    private var commentList = ArrayList<RatedComment>()
    private var scrollListener: EndlessScrollListener? = null
    private val adapter = CommentAdapter()
    /**
     * vkToken and firebaseAuthCode are both sent to login; a VK success sets vkToken and empties
     * firebaseAuthCode, so only the VK credential goes with that request.
     */
    private var vkToken: String = ""
    private var firebaseAuthCode: String = ""
    
    /**
     * A failed VK sign-in is only logged; the user sees no message and no login request is made.
     */
    private val vkLauncher = VK.login(this) { result ->
        when (result) {
            is VKAuthenticationResult.Success -> {
                Log.v("talnoria", "vk success true")
                vkToken = result.token.accessToken
                firebaseAuthCode = ""
                login()
            }
            is VKAuthenticationResult.Failed -> {
                Log.v("talnoria", "vk success false")
            }
        }
    }
    
    /**
     * Runs only after LoginActivity finishes with RESULT_OK, then opens CommentActivity for the
     * same profile, the same way the comment button does when a token already exists; any other
     * result code does nothing.
     */
    private val commentLoginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            refreshHeader()
            val intent = Intent(applicationContext, CommentActivity::class.java)
            val bundle = Bundle()
            bundle.putString("user_id", userId)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }
    
    private val messageLoginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            refreshHeader()
            // Unlike the comment flow, a message screen is opened only when there is a non-empty
            // target userId.
            if (userId != null && userId != "") {
                val intent = Intent(applicationContext, MessageActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("user_id", userId)
                startActivity(intent)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The profile layout is attached inside the base class's contentLayout, and the navigation
        // root becomes the window content, so the profile appears within the shared drawer frame.
        binding = ProfileBinding.inflate(layoutInflater, contentLayout, true)
        
        setContentView(navBinding.root)
        
        setupDrawer()
        
        contentBinding.toolbar.setNavigationOnClickListener {
            finish()
        }
        
        binding.authButtonVk.setOnClickListener {
            vkLauncher.launch(listOf(VKScope.OFFLINE))
        }
        
        // This activity finishes right after starting phone login, so it is removed from the back
        // stack.
        binding.authPhoneButton.setOnClickListener {
            startActivity(Intent(this, PhoneLoginActivity::class.java))
            finish()
        }
        
        binding.buttonComment.setOnClickListener {
            // An empty stored token means no one is signed in, so LoginActivity is started through
            // the launcher and the comment screen opens only after a successful login.
            if (Prefs.getPreference(this, "__TOKEN__", "").isEmpty()) {
                val intent = Intent(applicationContext, LoginActivity::class.java)
                commentLoginLauncher.launch(intent)
            } else {
                val intent = Intent(applicationContext, CommentActivity::class.java)
                val bundle = Bundle()
                bundle.putString("user_id", userId)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }
        
        // Logout clears six Prefs keys to empty strings, then starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP; if MainActivity is already in the task, the activities above
        // it, this one included, are removed.
        binding.buttonLogout.setOnClickListener {
            Prefs.setPreference(this, "__TOKEN__", "")
            Prefs.setPreference(this, "__USER__", "")
            Prefs.setPreference(this, "__VKUSER__", "")
            Prefs.setPreference(this, "__USERNAME__", "")
            Prefs.setPreference(this, "__USERPHONE__", "")
            Prefs.setPreference(this, "__USERPHOTO__", "")
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        
        binding.buttonMessage.setOnClickListener {
            if (Prefs.getPreference(this, "__TOKEN__", "").isEmpty()) {
                val intent = Intent(applicationContext, LoginActivity::class.java)
                messageLoginLauncher.launch(intent)
            } else {
                if (userId != null && userId != "") {
                    val intent = Intent(applicationContext, MessageActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("user_id", userId)
                    startActivity(intent)
                }
            }
        }
        
        binding.buttonInvk.setOnClickListener {
            // Only null is checked here; the button is shown only when loadProfile finds a vkId
            // that is neither null nor "null".
            if (vkId != null) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val data = Uri.parse("https://vk.com/id$vkId")
                    intent.data = data
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show()
                }
            }
        }
        
        binding.buttonCall.setOnClickListener {
            if (phone != null) {
                val intent = Intent(Intent.ACTION_DIAL)
                // A "+" is put in front of the stored number, so a phone of "12345" dials
                // "tel:+12345".
                val number = "tel:+$phone"
                intent.data = Uri.parse(number)
                startActivity(intent)
            }
        }
        
        // The button label also stores the mode: change_name means view mode and save_changes
        // means edit mode, and the click handler chooses its branch by comparing against these
        // strings.
        binding.buttonEditprofile.text = getString(R.string.change_name)
        binding.buttonEditprofile.setOnClickListener {
            if (binding.buttonEditprofile.text.toString() == getString(R.string.change_name)) {
                binding.username.isEnabled = true
                // Saving the name clears focusability, so restore it before editing again
                binding.username.isFocusableInTouchMode = true
                binding.username.setSelection(binding.username.text.length)
                binding.username.requestFocus()
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(binding.username, InputMethodManager.SHOW_FORCED)
                binding.buttonEditprofile.text = getString(R.string.save_changes)
            } else {
                val messageRes: Int
                // An empty name keeps the field in edit mode and the button on save_changes, and
                // only a toast with name_cannot_be_empty is shown.
                if (binding.username.text.length == 0) {
                    messageRes = R.string.name_cannot_be_empty
                } else {
                    binding.username.isEnabled = false
                    binding.username.isFocusable = false
                    // The new name is sent to the server, and the local "__USERNAME__" preference
                    // is updated at once without waiting for the response.
                    saveProfile()
                    Prefs.setPreference(this, "__USERNAME__", binding.username.text.toString())
                    val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(binding.username.windowToken, 0)
                    binding.buttonEditprofile.text = getString(R.string.change_name)
                    messageRes = R.string.changes_saved
                }
                Toast.makeText(this, getString(messageRes), Toast.LENGTH_LONG).show()
            }
        }
        
        // CompoundButton also calls this listener when loadProfile sets isChecked in code, so
        // loading your own profile with a new state sends saveHideUserPhone again with the loaded
        // value.
        binding.hidePhone.setOnCheckedChangeListener { _, isChecked ->
            hidePhoneValue = if (isChecked) "1" else "0"
            saveHidePhone()
        }
        
        binding.swipeRefreshLayout.setOnRefreshListener(this)
        
        val extras = intent.extras
        // userId must be read before the posted reloadComments and loadProfile run, because both
        // put it into their request parameters.
        userId = extras?.getString("user_id")
        
        // Posting to the view defers the first load until the message queue reaches it, so the
        // refresh spinner is set on a laid-out view; by then loadProfile has already been started
        // below.
        binding.swipeRefreshLayout.post {
            binding.swipeRefreshLayout.isRefreshing = true
            reloadComments()
        }
        
        binding.recyclerView.adapter = adapter
        binding.recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
        // Each page number reported by the scroll listener is passed to loadComments as a string,
        // and that page is appended after the ones already shown.
        scrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int) {
                binding.swipeRefreshLayout.post {
                    binding.swipeRefreshLayout.isRefreshing = true
                    loadComments(page.toString())
                }
            }
        }
        binding.recyclerView.addOnScrollListener(scrollListener!!)
        
        showProgress()
        loadProfile()
    }
    
    private fun reloadComments() {
        // The listener's page count is reset and the adapter emptied before page "1" is requested,
        // so a refresh replaces the feed instead of appending duplicates.
        scrollListener?.reset()
        adapter.clearComments()
        adapter.notifyDataSetChanged()
        loadComments("1")
    }
    
    /**
     * A null pageNum leaves out page_num entirely, and a null userId leaves out user_id. Parsed
     * comments are added to the adapter and never replace what is already there.
     */
    fun loadComments(pageNum: String?) {
        val params = HashMap<String, String>()
        if (userId != null) {
            params["user_id"] = userId!!
        }
        if (pageNum != null) {
            params["page_num"] = pageNum
        }
        
        binding.swipeRefreshLayout.isRefreshing = true
        
        val apiClient = ApiClient(this)
        apiClient.get("getComments", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                binding.swipeRefreshLayout.isRefreshing = false
                commentList = ArrayList()
                
                // If parsing fails partway, the comments read before the failure stay in
                // commentList and are still added to the adapter below the catch.
                try {
                    val comments = response?.getJSONArray("comments")
                    
                    if (comments != null) {
                        for (i in 0 until comments.length()) {
                            val comment = comments.getJSONObject(i)
                            commentList.add(
                                RatedComment(
                                    comment.getString("user_name"),
                                    comment.getString("comment_rate"),
                                    comment.getString("comment_description"),
                                    comment.getString("comment_date"),
                                    comment.getString("user_photo")
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(
                        this@ProfileActivity,
                        getString(R.string.failed_to_establish_connection),
                        Toast.LENGTH_LONG
                    ).show()
                }
                
                adapter.addComments(commentList)
                adapter.notifyDataSetChanged()
            }
        })
    }
    
    /**
     * Every action button except edit is hidden before the request, so nothing stale shows while
     * the response decides between the owner layout and the visitor layout.
     */
    fun loadProfile() {
        val params = HashMap<String, String>()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        if (userId != null) {
            params["user_id"] = userId!!
        }
        
        binding.buttonComment.visibility = View.GONE
        binding.buttonLogout.visibility = View.GONE
        binding.buttonInvk.visibility = View.GONE
        binding.hidePhone.visibility = View.GONE
        binding.buttonMessage.visibility = View.GONE
        binding.buttonCall.visibility = View.GONE
        binding.authButtonVk.visibility = View.GONE
        binding.authPhoneButton.visibility = View.GONE
        
        binding.swipeRefreshLayout.isRefreshing = true
        val apiClient = ApiClient(this)
        apiClient.get("getProfile", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                hideProgress()
                binding.swipeRefreshLayout.isRefreshing = false
                try {
                    val profile = response?.getJSONObject("profile")
                    vkId = profile?.getString("user_vkid")
                    phone = profile?.getString("user_phone")
                    hidePhoneValue = profile?.getString("user_hidephone")
                    
                    // The profile counts as your own only when the stored "__USER__" equals
                    // userId; with a null userId this is always false, so the visitor layout is
                    // shown.
                    if (Prefs.getPreference(applicationContext, "__USER__", "") == userId) {
                        binding.buttonEditprofile.visibility = View.VISIBLE
                        binding.buttonLogout.visibility = View.VISIBLE
                        binding.buttonMessage.visibility = View.GONE
                        binding.buttonInvk.visibility = View.GONE
                        binding.buttonCall.visibility = View.GONE
                        binding.buttonComment.visibility = View.GONE
                        binding.hidePhone.visibility = View.VISIBLE
                        binding.hidePhone.isChecked = hidePhoneValue == "1"
                        
                        // "__VKUSER__" holds "null" when the login response had no VK id, and only
                        // then is the VK link button offered.
                        if (Prefs.getPreference(applicationContext, "__VKUSER__", "") != "null") {
                            binding.authButtonVk.visibility = View.GONE
                        } else {
                            binding.authButtonVk.visibility = View.VISIBLE
                        }
                        
                        val userPhone = Prefs.getPreference(applicationContext, "__USERPHONE__", "")
                        // Both branches show the phone button; a stored phone makes it a
                        // change_phone label, and "null" makes it an add_phone_link label.
                        if (userPhone != "null") {
                            binding.authPhoneButton.visibility = View.VISIBLE
                            binding.authPhoneButton.text = getString(R.string.change_phone, userPhone)
                        } else {
                            binding.authPhoneButton.visibility = View.VISIBLE
                            binding.authPhoneButton.text = getString(R.string.add_phone_link)
                        }
                    } else {
                        binding.buttonEditprofile.visibility = View.GONE
                        binding.authButtonVk.visibility = View.GONE
                        binding.authPhoneButton.visibility = View.GONE
                        binding.buttonLogout.visibility = View.GONE
                        binding.buttonMessage.visibility = View.VISIBLE
                        
                        if (vkId != null && vkId != "null") {
                            binding.buttonInvk.visibility = View.VISIBLE
                        } else {
                            binding.buttonInvk.visibility = View.GONE
                        }
                        
                        if (phone == null || phone == "null") {
                            binding.buttonCall.visibility = View.GONE
                        } else {
                            binding.buttonCall.text = getString(R.string.call_template, phone)
                            binding.buttonCall.visibility = View.VISIBLE
                        }
                        
                        binding.buttonComment.visibility = View.VISIBLE
                        binding.hidePhone.visibility = View.GONE
                    }
                    
                    // If the response has no "profile" object, profile is null and the views get
                    // null values. A missing key inside the profile makes getString throw, and the
                    // catch shows the connection toast.
                    binding.username.setText(profile?.getString("user_name"))
                    
                    binding.userPostCount.text = getString(
                        R.string.ad_count_template,
                        profile?.getString("user_post_count")
                    )
                    
                    // A user_rate of "null" means no reviews; any other value, for example "4.5",
                    // shows the bar at 4.5f and fills rating_template. A non-numeric value makes
                    // toFloat throw, which lands in the catch below.
                    if (profile?.getString("user_rate") != "null") {
                        binding.ratingBar.visibility = View.VISIBLE
                        
                        if (profile?.getString("user_rate") != null) {
                            val rating = (profile?.getString("user_rate"))!!
                            binding.ratingBar.rating = rating.toFloat()
                        }
                        
                        binding.userRate.text = getString(
                            R.string.rating_template,
                            profile?.getString("user_rate")
                        )
                    } else {
                        binding.ratingBar.visibility = View.GONE
                        binding.userRate.text = getString(R.string.rating_no_reviews)
                    }
                    
                    // Glide shows progress_animation until the photo URL loads, then center-crops
                    // it into the avatar view.
                    val img = profile?.getString("user_photo")
                    Glide.with(this@ProfileActivity)
                        .load(img)
                        .placeholder(R.drawable.progress_animation)
                        .centerCrop()
                        .into(binding.userPhoto)
                    
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(
                        this@ProfileActivity,
                        getString(R.string.failed_to_establish_connection),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }
    
    /**
     * Sends the token with the current hidePhoneValue, or without user_hidephone when it is null;
     * the response is not read, and only the progress indicator is hidden.
     */
    fun saveHidePhone() {
        val params = HashMap<String, String>()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        if (hidePhoneValue != null) {
            params["user_hidephone"] = hidePhoneValue!!
        }
        
        showProgress()
        val apiClient = ApiClient(this)
        apiClient.get("saveHideUserPhone", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                hideProgress()
            }
        })
    }
    
    /**
     * The name is taken from the field at call time; the response is only used to hide progress,
     * so a server rejection is not shown to the user.
     */
    fun saveProfile() {
        val params = HashMap<String, String>()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        params["user_name"] = binding.username.text.toString()
        
        showProgress()
        val apiClient = ApiClient(this)
        apiClient.get("saveProfile", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                hideProgress()
            }
        })
    }
    
    /**
     * Pulling to refresh reloads only the comments; the profile header and the buttons are not
     * requested again.
     */
    override fun onRefresh() {
        reloadComments()
    }
    
    /**
     * Sends the stored token together with the VK token and firebaseAuthCode. On success it stores
     * the session, starts the FCM token fetch, updates the header, and finishes with RESULT_OK
     * carrying token and user_id. Progress is hidden only on failure, because the success path
     * closes the activity.
     */
    fun login() {
        val params = HashMap<String, String>()
        params["token"] = Prefs.getPreference(this, "__TOKEN__", "")
        params["vk_token"] = vkToken
        params["fb_auth_code"] = firebaseAuthCode
        
        showProgress()
        val apiClient = ApiClient(this)
        apiClient.get("login", params, object : ApiClient.ResponseCallback {
            override fun onResponse(response: JSONObject?) {
                Log.v("talnoria-login", response.toString())
                try {
                    // A null response makes this comparison false, so it takes the else branch and
                    // only hides progress without any message.
                    if (response?.getBoolean("success") == true) {
                        val token = response.getString("token")
                        val id = response.getString("user_id")
                        val name = response.getString("user_name")
                        val phone = response.getString("user_phone")
                        val vkId = response.getString("user_vkid")
                        val photo = response.getString("user_photo")
                        
                        // "__USER__" and "__TOKEN__" are written before TokenManager is created
                        // and its fetch starts; the remaining profile keys are written afterwards.
                        Prefs.setPreference(this@ProfileActivity, "__USER__", id)
                        Prefs.setPreference(this@ProfileActivity, "__TOKEN__", token)
                        
                        val tokenManager = TokenManager(applicationContext, object : TokenManager.TokenCallback {
                            override fun onComplete() {
                                // updateMessagesTitle runs only after TokenManager reports
                                // completion, which can happen later than the rest of this
                                // callback.
                                updateMessagesTitle()
                            }
                        })
                        tokenManager.fetchFcmToken()
                        
                        Prefs.setPreference(this@ProfileActivity, "__USERNAME__", name)
                        Prefs.setPreference(this@ProfileActivity, "__USERPHONE__", phone)
                        Prefs.setPreference(this@ProfileActivity, "__VKUSER__", vkId)
                        Prefs.setPreference(this@ProfileActivity, "__USERPHOTO__", photo)
                        
                        showUserHeader()
                        
                        val returnIntent = Intent()
                        returnIntent.putExtra("success", true)
                        returnIntent.putExtra("token", token)
                        returnIntent.putExtra("user_id", id)
                        // The result extras reach whichever activity started this one for a
                        // result; otherwise finish just closes the screen.
                        setResult(RESULT_OK, returnIntent)
                        finish()
                    } else {
                        hideProgress()
                    }
                } catch (e: Exception) {
                    hideProgress()
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(
                        this@ProfileActivity,
                        getText(R.string.failed_to_establish_connection),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }
}
