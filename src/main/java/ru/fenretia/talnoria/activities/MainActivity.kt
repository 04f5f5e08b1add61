/*
 * Runs the main posts screen: a drawer, a pager of category tabs, a search box, a filters screen
 * and switching between post kinds and the user's own or favourite posts. onCreate fills the
 * drawer frame and adds an "all" tab, loads the other categories from the server into the same
 * pager adapter, and applies the mode and type passed in the intent through showMode. Search text,
 * a filters result and a mode change each reach every PostsFragment the adapter holds, mostly
 * through refresh. Actions that need a login open LoginActivity through result launchers and
 * resume the original action on success. During the first onCreate of each process, a license
 * notice is shown until accepted; once it is accepted, the rate prompt runs instead.
 */
package ru.fenretia.talnoria.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import app.adapters.CategoryPagerAdapter
import app.ui.binding.MainBinding
import feed.PostsFragment
import androidx.core.text.HtmlCompat
import com.kobakei.ratethisapp.RateThisApp
import ru.fenretia.talnoria.R
import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.talnoria.TokenManager

import java.util.Locale

import org.json.JSONObject

class MainActivity : BaseDrawerActivity() {

    private lateinit var binding: MainBinding
    private var searchMenuItem: MenuItem? = null
    private var filtersMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    /**
     * Post type for the list: 2, 3 and 4 select their own titles in showMode, and 1 or any other
     * value falls through to the free title.
     */
    private var typeId = 1
    /**
     * Empty means no my/fav restriction; showMode also resets it to empty while a login is
     * pending.
     */
    private var mode = ""
    /**
     * Created with the activity itself; the pager index of each category matches the order of
     * addCategory calls.
     */
    private var pagerAdapter = CategoryPagerAdapter(this)
    /**
     * Kept as a string: it is sent to FiltersActivity and replaced by the returned extra's
     * toString().
     */
    private var distance = "20000"

    /**
     * The launchers are registered as property initializers, so registration happens during
     * construction, before the activity starts, as the Activity Result API requires.
     */
    private val addPostLoginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onAddPostLoginResult(result)
        }
    
    private val filtersLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFiltersResult(result)
        }
    
    private val myRecordsLoginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onMyRecordsLoginResult(result)
        }

    /**
     * Asks the server for categories in the device language and appends each one as a tab; on
     * failure only a toast is shown and the existing tabs stay.
     */
    private fun loadCategories(): Unit {
        var lang = Locale.getDefault().language
        if (lang == "") lang = "ru"

        val params: HashMap<String, String> = hashMapOf(
            "lang" to lang,
        )

        ApiClient(this).get(
            "getCategories",
            params,
            object : ApiClient.ResponseCallback {
                override fun onResponse(response: JSONObject?) {
                    try {
                        // A null response and a response with success=false both take the error
                        // branch.
                        if (response != null && response.getBoolean("success")) {
                            val categories = response.getJSONArray("categories")
                            for (i in 0 until categories.length()) {
                                val cat = categories.getJSONObject(i)
                                pagerAdapter.addCategory(cat.getString("category_id"), cat.getString("category_name"))
                                // The adapter is notified after each addition, so tabs appear one
                                // by one as the loop runs.
                                pagerAdapter.notifyDataSetChanged()
                            }
                        } else {
                            Log.v("talnoria", "error request")
                            Toast.makeText(this@MainActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Log.v("talnoria", "json error", e)
                        Toast.makeText(this@MainActivity, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The main layout is inflated into the drawer frame, and the content view is the
        // navigation root that contains that frame.
        binding = MainBinding.inflate(layoutInflater, drawerFrame, true)
        setContentView(navBinding.root)

        // Setup rate dialog: shown after 3 days and 5 launches
        val rateConfig = RateThisApp.Config(3, 5)
        // RateThisApp.init must run before RateThisApp.onCreate and showRateDialogIfNeeded, which
        // are called later only when the license was already accepted.
        rateConfig.setTitle(R.string.my_own_title)
        rateConfig.setMessage(R.string.my_own_message)
        rateConfig.setYesButtonText(R.string.my_own_rate)
        rateConfig.setNoButtonText(R.string.my_own_thanks)
        rateConfig.setCancelButtonText(R.string.my_own_cancel)
        rateConfig.setUrl("https://play.google.com/store/apps/details?id=ru.fenretia.talnoria")
        RateThisApp.init(rateConfig)

        // Setup toolbar
        showHomeButton = false

        setupDrawer()

        // Setup TabLayout mode
        binding.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)

        // Load categories
        loadCategories()

        // Setup FAB
        binding.fab.setOnClickListener { view ->
            onAddPostClick(view)
        }

        // Setup ViewPager
        binding.viewPager.setAdapter(pagerAdapter)

        // The mediator creates one tab per adapter item and names each through configureTab, so
        // tabs follow later addCategory and notify calls.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            configureTab(tab, position)
        }.attach()

        // The "all" tab uses an empty category id.
        pagerAdapter.addCategory("", getString(R.string.all))
        pagerAdapter.notifyDataSetChanged()

        // Setup TabLayout listener
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                binding.viewPager.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Handle intent extras
        intent.extras?.let { extras ->
            val modeExtra = extras.getString("mode")
            // Mode from the intent is only taken when non-empty, so an empty or missing extra
            // keeps the current value.
            if (modeExtra != null && modeExtra.isNotEmpty()) {
                mode = modeExtra
            }

            // getInt returns 0 for a missing key, so the check keeps the default type 1 when no
            // type_id was passed.
            val typeIdExtra = extras.getInt("type_id")
            if (typeIdExtra > 0) {
                typeId = typeIdExtra
            }
        }

        // Update mode
        showMode(mode, typeId)

        // Once the FCM token has been handled, the messages entry in the drawer is updated.
        val tokenManager = TokenManager(applicationContext, object : TokenManager.TokenCallback {
            override fun onComplete() {
                updateMessagesTitle()
            }
        })
        tokenManager.fetchFcmToken()

        // firstLaunch lives in the companion object, so this block runs once per process, not on
        // every activity recreation such as a rotation.
        if (firstLaunch) {
            val acceptLicense = Prefs.getPreference(this, "__ACCEPT_LICENSE__", "")
            val acceptVersionChanges = Prefs.getPreference(this, "__ACCEPT_VERSION_CHANGES__", "")
            // Until "yes" is stored, the license notice is shown and the rate prompt is skipped,
            // so the two dialogs never appear in the same launch.
            if (acceptLicense != "yes") {

                val projectName = "talnoria"
                val isTalnoria = projectName == "talnoria"

                // The pieces are joined into one HTML string that is parsed at the setMessage call
                // below.
                val texts: StringBuilder = StringBuilder()
                if (isTalnoria) {
                    texts
                        .append(getString(R.string.please_be_careful_when_communicating_with_the_giver_of_things_not_all_of_them_are_clean_on_hand))
                        .append(getString(R.string.standard_cheating_scheme))
                        .append(getString(R.string.cheating_scheme_part2))
                        .append(getString(R.string.cheating_scheme_part3))
                } else {
                    texts
                        .append(getString(R.string.please_be_careful_when_communicating_with_the_giver_of_things_not_all_of_them_are_clean_on_hand))
                        .append(getString(R.string.standard_cheating_scheme))
                        .append(getString(R.string.cheating_scheme_part2))
                }

                texts
                    .append(getString(R.string.cheating_scheme_part4))
                    .append(getString(R.string.accepting_rules))

                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.dear_users))
                builder.setMessage(HtmlCompat.fromHtml(texts.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY))

                builder.apply {
                    setPositiveButton(R.string.my_own_accept,
                        DialogInterface.OnClickListener { dialog, id ->
                            onLicenseAccepted(dialog, id)
                        })
                }

                // The message TextView exists only after show(), so the lookup must come after it;
                // LinkMovementMethod makes links in the HTML text clickable.
                val dialog: AlertDialog = builder.create()
                dialog.show()
                (dialog.findViewById<View>(android.R.id.message) as TextView).movementMethod = LinkMovementMethod.getInstance()
            } else {
                val currentVersion = "58"
                if (acceptVersionChanges != currentVersion) {
                    // No notice is shown for version changes
                }
                RateThisApp.onCreate(this)
                RateThisApp.showRateDialogIfNeeded(this)
            }
            // Cleared in both branches, so neither dialog is offered again until the process
            // restarts.
            firstLaunch = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_activity_main, menu)

        // Get search menu item
        searchMenuItem = menu.findItem(R.id.action_search)
        filtersMenuItem = menu.findItem(R.id.action_filters)
        searchView = menu.findItem(R.id.action_search).actionView as SearchView
        // Without this limit the expanded SearchView would stop short of the full toolbar width.
        searchView?.maxWidth = Integer.MAX_VALUE

        // Setup filters menu item click listener
        filtersMenuItem?.let { menuItem ->
            menuItem.setOnMenuItemClickListener { item ->
                onFiltersMenuClick(item)
            }
        }

        // Setup search functionality
        searchMenuItem?.let { menuItem ->
            menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

                // Closing the search refreshes every fragment the adapter currently holds; each
                // stored value is cast to PostsFragment.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    val fragments = pagerAdapter.fragments
                    for (i in 0 until fragments.size()) {
                        (fragments.valueAt(i) as PostsFragment).refresh()
                    }
                    return true
                }
            })
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing extra, because the fragments are refreshed on each text
            // change.
            override fun onQueryTextSubmit(query: String): Boolean = true

            override fun onQueryTextChange(text: String): Boolean {
                // A refresh happens for empty text or at least three characters: "ab" only shows
                // the snackbar, while "abc" and "" both refresh every fragment.
                if (text.isEmpty() || text.length > 2) {
                    val fragments = pagerAdapter.fragments
                    for (i in 0 until fragments.size()) {
                        (fragments.valueAt(i) as PostsFragment).refresh()
                    }
                } else {
                    searchView?.let { sv ->
                        Snackbar.make(sv, getString(R.string.please_enter_at_least_3_characters), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show()
                    }
                }
                return true
            }
        })

        return true
    }

    private fun onAddPostClick(view: View) {
        // An empty stored token means the user is not logged in.
        val token = Prefs.getPreference(this, "__TOKEN__", "")
        if (token.isEmpty()) {
            // Need to login first
            val loginIntent = Intent(this, LoginActivity::class.java)
            // The login result arrives in onAddPostLoginResult, which opens the add post screen
            // only on RESULT_OK.
            addPostLoginLauncher.launch(loginIntent)
        } else {
            // User is logged in, go to add post
            val addPostIntent = Intent(this@MainActivity, AddPostActivity::class.java)
            startActivity(addPostIntent)
        }
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = pagerAdapter.getTitle(position)
    }

    /**
     * Only the positive button stores acceptance; if the dialog is dismissed another way, nothing
     * is saved and the notice returns on the next process start.
     */
    private fun onLicenseAccepted(dialog: DialogInterface, id: Int) {
        // User accepted the license
        Prefs.setPreference(this, "__ACCEPT_LICENSE__", "yes")
    }

    private fun onFiltersMenuClick(item: MenuItem): Boolean {
        // Open filters activity
        val filtersIntent = Intent(this, FiltersActivity::class.java)
        // The current distance is sent so the filters screen starts from it.
        filtersIntent.putExtra("distance", distance)
        filtersLauncher.launch(filtersIntent)
        
        // Disabled until the filters screen returns a result
        filtersMenuItem?.isEnabled = false
        return true
    }

    private fun onFiltersResult(result: ActivityResult) {
        // Re-enable filters menu item
        filtersMenuItem?.isEnabled = true
        // Only RESULT_OK changes the distance and refreshes the lists; a cancel leaves both as
        // they were.
        if (result.resultCode == Activity.RESULT_OK) {
            
            // Get distance from intent
            val data = result.data
            val newDistance = data?.extras?.get("distance")
            distance = newDistance.toString()
            
            // Refresh all fragments
            val fragments = pagerAdapter.fragments
            for (i in 0 until fragments.size()) {
                (fragments.valueAt(i) as PostsFragment).refresh()
            }
        }
    }

    private fun onAddPostLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Update header after successful login
            refreshHeader()
            // User logged in successfully, open add post
            val addPostIntent = Intent(getApplicationContext(), AddPostActivity::class.java)
            startActivity(addPostIntent)
        }
    }

    /**
     * showMode cleared this.mode before launching login, so the requested mode is read again from
     * the launching intent, with the current typeId kept.
     */
    private fun onMyRecordsLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Update header after successful login
            refreshHeader()
            // User logged in successfully, open the requested records
            showMode(intent.getStringExtra("mode") ?: "", typeId)
        }
    }

    /**
     * Stores mode and type, then shows the toolbar and FAB, sets the title and checked drawer
     * item, and passes the values to every fragment. For "my" or "fav" without a token, it starts
     * login instead and skips the rest.
     */
    private fun showMode(mode: String, typeId: Int): Boolean {
        this.mode = mode
        this.typeId = typeId
        
        // Make the toolbar visible and fully expanded
        val appBarLayout = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar)
        appBarLayout.setExpanded(true)

        binding.fab.show()

        val token = Prefs.getPreference(this, "__TOKEN__", "")

        // Special handling for "my" and fav modes - require login
        if (this.mode == "my" || this.mode == "fav") {
            if (token.isEmpty()) {
                // Cleared so getMode does not report a restricted mode before login succeeds;
                // onMyRecordsLoginResult applies it again.
                this.mode = ""  // Don't set mode if not logged in
                val loginIntent = Intent(this, LoginActivity::class.java)
                myRecordsLoginLauncher.launch(loginIntent)
                return true
            }
        }

        // Update title based on mode and type
        if (this.mode == "fav") {
            setTitle(getString(R.string.favorite))
            navBinding.navigationView.menu.findItem(R.id.nav_favrecords)?.isChecked = true
        } else if (this.mode == "my") {
            setTitle(getString(R.string.myrecords))
            navBinding.navigationView.menu.findItem(R.id.nav_myrecords)?.isChecked = true
        } else if (this.typeId == 2) {
            setTitle(getString(R.string.reward))
            navBinding.navigationView.menu.findItem(R.id.nav_payrecords)?.isChecked = true
        } else if (this.typeId == 3) {
            setTitle(getString(R.string.give))
            navBinding.navigationView.menu.findItem(R.id.nav_giverecords)?.isChecked = true
        } else if (this.typeId == 4) {
            setTitle(getString(R.string.sell))
            navBinding.navigationView.menu.findItem(R.id.nav_moneyrecords)?.isChecked = true
        } else {
            setTitle(getString(R.string.free))
            navBinding.navigationView.menu.findItem(R.id.nav_nopayrecords)?.isChecked = true
        }

        // Refresh all fragments
        val fragments = pagerAdapter.fragments
        for (i in 0 until fragments.size()) {
            val postsFragment = fragments.valueAt(i) as PostsFragment
            // Only fragments whose updateMode call returns true are refreshed.
            if (postsFragment.updateMode(this.mode, this.typeId)) {
                postsFragment.refresh()
            }
        }

        return true
    }

    /**
     * These getters return the state set by showMode, the menu setup and the filters result.
     */
    fun getSearchView(): SearchView? = searchView

    fun getMode(): String = mode
    
    fun getTypeId(): Int = typeId

    fun getDistance(): String = distance

    companion object {
        /**
         * Shared by every instance in the process and starts as true for each new process.
         */
        private var firstLaunch = true
    }
}
