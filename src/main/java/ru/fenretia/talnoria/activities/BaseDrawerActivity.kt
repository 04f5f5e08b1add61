/*
 * Supplies the shared navigation drawer for screens: onCreate inflates the drawer layout, and a
 * subclass must call setContentView with navBinding.root before setupDrawer, which finds the
 * toolbar and wires the drawer toggle, the header and the menu. The header and the messages title
 * are refilled from stored preferences on setup and on every resume, showing a user or guest
 * header depending on whether a token is stored. A menu pick either opens a records list in
 * MainActivity and finishes this screen, or opens another screen or an outside link. For actions
 * that need a session, it first launches the login screen and continues only once that screen
 * returns OK.
 */
package ru.fenretia.talnoria.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import com.bumptech.glide.Glide
import app.talnoria.Prefs
import app.ui.binding.NavigationBinding
import com.google.android.material.navigation.NavigationView
import ru.fenretia.talnoria.R
import com.bumptech.glide.request.RequestOptions

open class BaseDrawerActivity(): AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Result launchers are created as property initializers because registerForActivityResult must
     * run before the activity is started. Each routes the login screen's result to its own
     * handler, so the follow-up action differs.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onLoginResult(result); }
    private val chatLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onChatLoginResult(result); }
    private val addPostLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onAddPostLoginResult(result); }

    /**
     * Frame inside the inflated drawer layout, set in onCreate; BaseContentActivity inflates its
     * content into it, so it is null until onCreate has run.
     */
    protected var drawerFrame: FrameLayout? = null
    protected lateinit var navBinding: NavigationBinding

    /**
     * Menu item whose title shows the unread count; it stays null until setupDrawer, so
     * updateMessagesTitle does nothing before that.
     */
    private var messagesItem: MenuItem? = null
    private var settingsItem: MenuItem? = null

    protected var toolbar: Toolbar? = null

    /**
     * Header views looked up in setupDrawer; until then they are null and the header methods' safe
     * calls skip them.
     */
    private var loginImage: ImageView? = null
    private var loginTitle: TextView? = null
    private var loginSubtitle: TextView? = null
    private var loginFooter: TextView? = null

    /**
     * When true at the time setupDrawer runs, the toolbar icon finishes the screen instead of
     * acting as the drawer toggle; subclasses must set it before that call.
     */
    protected var showHomeButton = true

    /**
     * Returns false for every input, so each records branch in onNavigationItemSelected always
     * starts MainActivity and finishes this screen.
     */
    protected fun canOpenRecords(mode: String?, type: Int?) = false

    /**
     * A non-empty stored token selects the signed-in header; an absent or empty one selects the
     * guest header.
     */
    protected fun refreshHeader() {
        if (Prefs.getPreference(this, "__TOKEN__", "").isNotEmpty()) {
            showUserHeader()
        } else {
            showGuestHeader()
        }
    }

    /**
     * Example: a stored value of "3" gives the message_with_count title filled with 3, while "" or
     * "0" give the plain title; any other text, even non-numeric, is passed through as the count.
     */
    protected fun updateMessagesTitle() {
        val unreadStr = Prefs.getPreference(this, "__UNREAD__", "")
        if (unreadStr.isNotEmpty() && unreadStr != "0") {
            messagesItem?.setTitle(getString(R.string.message_with_count, unreadStr))
        } else {
            messagesItem?.setTitle(getString(R.string.message))
        }
    }

    /**
     * Only RESULT_OK refreshes the header; a cancelled login leaves it as it was.
     */
    private fun onLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            refreshHeader()
        }
    }

    /**
     * After a successful login the chat opens, so the user lands where the menu pick was headed;
     * on cancel nothing opens.
     */
    private fun onChatLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            refreshHeader()
            startActivity(Intent(this, ChatActivity::class.java))
        }
    }

    /**
     * Same flow as the chat case, continuing to the add-post screen after a successful login.
     */
    private fun onAddPostLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            refreshHeader()
            startActivity(Intent(this, AddPostActivity::class.java))
        }
    }

    /**
     * Header tap: without a token it launches the login screen through loginLauncher. With a token
     * it opens the profile, passing the stored __USER__ value as the user_id extra, or an empty
     * string if none is stored.
     */
    private fun onLoginClick(v: View) {
        if (Prefs.getPreference(applicationContext, "__TOKEN__", "")
                .isEmpty()
        ) {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            loginLauncher.launch(intent)
        } else {
            val user = Prefs.getPreference(applicationContext, "__USER__", "")
            val intent = Intent(
                applicationContext,
                ProfileActivity::class.java
            )
            val bundle = Bundle()
            bundle.putString("user_id", user)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    /**
     * Bound to the toolbar navigation icon only when showHomeButton is true, so that icon acts as
     * a back button.
     */
    private fun onHomeClick(view: View) {
        finish()
    }

    /**
     * Resets the header to the generic icon and the login prompt, and hides the footer line that
     * is shown for signed-in users.
     */
    private fun showGuestHeader() {
        loginImage?.setImageResource(R.drawable.ic_account_circle_48px)
        loginTitle?.setText(getString(R.string.login))
        loginSubtitle?.setText(getString(R.string.login_description_text))
        loginFooter?.visibility = View.GONE
    }

    /**
     * Fills the header from the stored name, phone and photo URL. The phone line uses the template
     * unless the stored phone is the literal text "null"; an empty stored phone still goes through
     * the template.
     */
    protected fun showUserHeader() {
        val userName = Prefs.getPreference(this, "__USERNAME__", "")
        val userPhone = Prefs.getPreference(this, "__USERPHONE__", "")
        val userPhoto = Prefs.getPreference(this, "__USERPHOTO__", "")

        // The account icon is set first; Glide then shows the progress placeholder and finally the
        // photo, center-cropped and cut to a circle. The block is skipped if the header image was
        // never found.
        loginImage?.let { image ->
            image.setImageResource(R.drawable.ic_account_circle_48px)
            Glide.with(this)
                .load(userPhoto)
                .placeholder(R.drawable.progress_animation).centerCrop().apply(RequestOptions.circleCropTransform()).into(image)
        }
        loginTitle?.text = userName
        if (userPhone != "null") {
            loginSubtitle?.text = getString(R.string.phone_template, userPhone)
        } else {
            loginSubtitle?.text = getString(R.string.no_phone)
        }
        loginFooter?.visibility = View.VISIBLE
    }

    /**
     * Every branch ends by closing the drawer, and returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The records entries differ only in the extra sent to MainActivity: an int type_id
            // (2, 1, 4 or 3) or a string mode ("my" or "fav"). Each finishes this screen after
            // starting the list, so the list replaces it instead of stacking on top.
            R.id.nav_payrecords -> {
                if (!canOpenRecords("", 2)) {
                    val intent = Intent(this, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("type_id", 2)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }

            R.id.nav_nopayrecords -> {
                if (!canOpenRecords("", 1)) {
                    val intent = Intent(this, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("type_id", 1)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }

            R.id.nav_moneyrecords -> {
                if (!canOpenRecords("", 4)) {
                    val intent = Intent(this, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("type_id", 4)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }

            R.id.nav_myrecords -> {
                if (!canOpenRecords("my", null)) {
                    val intent = Intent(this, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("mode", "my")
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }

            R.id.nav_favrecords -> {
                if (!canOpenRecords("fav", null)) {
                    val intent = Intent(this, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("mode", "fav")
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }

            R.id.nav_giverecords -> {
                if (!canOpenRecords("", 3)) {
                    val intent = Intent(this, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("type_id", 3)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }
            }

            // Settings opens on top without finishing this screen.
            R.id.nav_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }

            // With no stored token, login runs first, and addPostLoginLauncher opens the add-post
            // screen only if login returns OK.
            R.id.nav_addpost -> {
                if (Prefs.getPreference(this, "__TOKEN__", "").isEmpty()) {
                    val intent = Intent(this, LoginActivity::class.java)
                    addPostLoginLauncher.launch(intent)
                } else {
                    val intent = Intent(this, AddPostActivity::class.java)
                    startActivity(intent)
                }
            }

            // Same gate as add post, with chatLoginLauncher continuing to the chat screen.
            R.id.nav_messages -> {
                if (Prefs.getPreference(this, "__TOKEN__", "").isEmpty()) {
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    chatLoginLauncher.launch(intent)
                } else {
                    val intent = Intent(this, ChatActivity::class.java)
                    startActivity(intent)
                }
            }

            // startActivity throws when no installed app handles the view intent for the link; the
            // catch turns that into a toast instead of a crash.
            R.id.nav_site -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(getString(R.string.site_url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        this, this.getString(R.string.couldn_open_link),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Same handling as the site link, for the group link from resources.
            R.id.nav_vk -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(getString(R.string.vk_group_url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        this, this.getString(R.string.couldn_open_link),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Opens the store page for this app's package, with the same toast on failure.
            R.id.nav_rate -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=ru.fenretia.talnoria")
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        this, this.getString(R.string.couldn_open_link),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Wraps the send intent in a chooser titled with tellaboutus. The shared text is the
            // recommendation string with the store link appended directly, so any space between
            // them must come from the string resource.
            R.id.nav_share -> {
                val share = Intent.createChooser(Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.i_recommend_this_app) + "https://play.google.com/store/apps/details?id=ru.fenretia.talnoria"
                    )
                }, getString(R.string.tellaboutus))
                startActivity(share)
            }
        }

        navBinding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back closes an open drawer first; only when the drawer is already closed does it leave the
     * screen.
     */
    override fun onBackPressed() {
        if (navBinding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            navBinding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Shows the overlay holder in the drawer layout; callers pair it with hideProgress, as
     * VKCommentActivity does on both success and failure.
     */
    fun showProgress() {
        navBinding.progressBarHolder.setVisibility(View.VISIBLE)
    }

    fun hideProgress() {
        navBinding.progressBarHolder.setVisibility(View.GONE)
    }

    /**
     * Inflates the drawer layout without attaching it, so the subclass decides when to pass
     * navBinding.root to setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navBinding = NavigationBinding.inflate(layoutInflater)
        drawerFrame = navBinding.root.findViewById<FrameLayout>(R.id.drawer_frame)
    }

    /**
     * Refreshes on every return to the screen, so token, profile or unread-count changes stored
     * elsewhere appear in the header and menu.
     */
    override fun onResume() {
        super.onResume()
        refreshHeader()
        updateMessagesTitle()
    }

    /**
     * Requires setContentView(navBinding.root) to have run already, because the toolbar is found
     * through the activity's own view tree; otherwise the lookup returns null.
     */
    protected fun setupDrawer() {
        toolbar = findViewById(R.id.toolbar)
        Log.v("daromtt", "toolbar: " + toolbar)
        setSupportActionBar(toolbar)

        // The toggle ties the toolbar icon to the drawer. syncState sets its initial state, and
        // registering it as a drawer listener keeps the icon updated while the drawer slides.
        val toggle = ActionBarDrawerToggle(
            this, navBinding.drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        navBinding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navBinding.navigationView.setNavigationItemSelectedListener(this)

        // Header views are searched inside the navigation view's first header, so that header must
        // contain loginLayout.
        val loginLayout =
            navBinding.navigationView.getHeaderView(0).findViewById<RelativeLayout>(R.id.loginLayout)
        loginLayout.setOnClickListener { onLoginClick(it) }

        loginImage = loginLayout.findViewById<ImageView>(R.id.loginImage)
        loginTitle = loginLayout.findViewById<TextView>(R.id.loginText1)
        loginSubtitle = loginLayout.findViewById<TextView>(R.id.loginText2)
        loginFooter = loginLayout.findViewById<TextView>(R.id.loginText3)

        messagesItem = navBinding.navigationView.getMenu().findItem(R.id.nav_messages)
        settingsItem = navBinding.navigationView.getMenu().findItem(R.id.nav_settings)

        // Fills the header and the messages title as soon as their views are found; onResume
        // repeats this later.
        refreshHeader()
        updateMessagesTitle()

        // Setting the navigation click listener after creating the toggle replaces the listener
        // the toggle put on the toolbar. The icon then finishes the screen instead of opening the
        // drawer, and the drawer can still be swiped open.
        if (showHomeButton) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            toolbar?.setNavigationOnClickListener { onHomeClick(it) }
        }

        // Money and give-away records are hidden in the poiskzverei build
        if ("talnoria" == "poiskzverei") {
            navBinding.navigationView.getMenu().findItem(R.id.nav_moneyrecords).setVisible(false)
            navBinding.navigationView.getMenu().findItem(R.id.nav_giverecords).setVisible(false)
        }
    }

}
