/*
 * Shows one listing, fetched from the server by the parsed_id extra, and wires the actions around
 * it. onCreate sets up the ad banner and the click listeners, then calls loadPost. loadPost fills
 * the views, the photo pager and the fields that the action methods read later, such as the
 * author, link, phone, VK ids and edit values. It also starts a VK request whose callback may
 * reveal the comment panel. Actions that need a session read the stored token; when it is empty
 * they launch LoginActivity through a result launcher and run the same action again on RESULT_OK.
 */
package ru.fenretia.talnoria.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

import app.talnoria.ApiClient
import app.talnoria.Prefs
import app.talnoria.WallCommentsRequest

import app.ui.binding.DetailBinding

import androidx.core.text.HtmlCompat

import com.vk.api.sdk.VK

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

import ru.fenretia.talnoria.FullScreenImage
import ru.fenretia.talnoria.R

/**
 * Implements OnRefreshListener so the swipe layout can call onRefresh. onCreate disables the pull
 * gesture, so the layout mainly serves as the spinner that loadPost and deletePost switch on and
 * off.
 */
class DetailActivity : BaseContentActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Both launchers are registered as properties, during construction, as the Activity Result API
     * requires before the activity starts. Each one routes the login result to its own handler.
     */
    private val messageLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onMessageLoginResult)
    private val favoriteLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onFavoriteLoginResult)
    /**
     * Internal so that VkProfileCallback can write the comment text, title and photo and show the
     * comment panel.
     */
    internal lateinit var binding: DetailBinding
    /**
     * These fields hold values from JSONObject.getString, which returns a JSON null as the text
     * "null". That is why the checks below compare with "null" as well as with null.
     */
    var link: String? = null //ссылка на источник
    var userId: String? = null //идентификатор владельца объявления
    var postId: String? = null //идентификатор поста вк
    var ownerId: String? = null //идентификатор владельца поста вк
    var userPostCount: String? = null
    var userPhone: String? = null //телефон владельца объявления
    var imageAdapter: PhotoPagerAdapter? = null //картинки объявления

    var isFavorite = false //текущее объявление в избранном
    /**
     * categoryId through price are only forwarded by openEdit; text is also sent to
     * MessageActivity as parsed_text.
     */
    var categoryId: String? = null
    var typeId: String? = null
    var districtId: String? = null
    var metroId: String? = null
    var price: String? = null
    var text: String? = null

    /**
     * Visibility is set through a safe call in loadPost, so nothing happens while this is null.
     */
    private var menuItem: MenuItem? = null
    /**
     * Set in onCreate from the parsed_id extra, or "" when it is absent. Every API call sends it,
     * and the claim and edit screens receive it.
     */
    private var parsedId = ""

    /**
     * Builds site_url + "post/" + id + a share tag; for example, id 42 gives
     * "post/42?utm=mobile_share_android" after the site URL. Ids that arrived as the text "null"
     * share nothing.
     */
    private fun sharePost() {
        if (parsedId != "null") {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.site_url) + "post/" + parsedId + "?utm=mobile_share_android"
            )
            startActivity(Intent.createChooser(sharingIntent, "Поделиться"))
        }
    }

    private fun showDeleteDialog(view: View) {
        AlertDialog.Builder(this).setMessage("Удалить запись?")
            .setPositiveButton("Да", ::onDeleteConfirmed)
            .setNegativeButton("Нет", ::onDeleteCancelled).show()
    }

    /**
     * Posting to the swipe layout queues the spinner and the delete request to run after the
     * dialog's click callback returns.
     */
    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        binding.swipeRefreshLayout.apply {
            post {
                refreshAndDelete()
            }
        }
    }

    private fun refreshAndDelete() {
        binding.swipeRefreshLayout.isRefreshing = true
        deletePost()
    }

    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    //открыть ссылку для комментариев
    private fun openComments(view: View) {
        // ownerId and postId come from loadPost. Only VkProfileCallback makes the panel that calls
        // this visible, and the request behind it needs both ids.
        val intent = Intent(applicationContext, VKCommentActivity::class.java)
        val extras = Bundle()
        extras.putString("owner_id", ownerId)
        extras.putString("post_id", postId)
        intent.putExtras(extras)
        startActivity(intent)
    }

    /**
     * An empty stored token means no session: LoginActivity is launched and onFavoriteLoginResult
     * toggles the favorite afterwards. Otherwise the current isFavorite picks removal or saving.
     */
    private fun onFavoriteClick(view: View) {
        val authToken = Prefs.getPreference(this, "__TOKEN__", "")
        if (authToken.isEmpty()) {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            favoriteLauncher.launch(intent)
        } else if (isFavorite) {
            deleteFavorite()
        } else {
            saveFavorite()
        }
    }

    //открыть профиль автора объявления
    private fun openAuthorProfile(view: View) {
        // The author must be present, must not be the text "null" and must be a positive number;
        // for example, "0" opens nothing.
        if (userId != null && userId != "null") {
            if (userId?.toInt() ?: 0 > 0) {
                val intent = Intent(applicationContext, ProfileActivity::class.java)
                val extras = Bundle()
                extras.putString("user_id", userId)
                intent.putExtras(extras)
                startActivity(intent)
            }
        }
    }

    //открыть окно "пожаловаться на объявление"
    private fun openClaim(view: View) {
        val intent = Intent(applicationContext, ClaimActivity::class.java)
        val extras = Bundle()
        extras.putString("parsed_id", parsedId)
        intent.putExtras(extras)
        startActivity(intent)
    }

    //открыть ссылку в браузере
    private fun openLink(view: View) {
        // Uri.parse does not validate the link. If no app can handle it, startActivity throws, and
        // the toast reports the failure instead.
        if (link != null && link != "null") {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(link)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show()
            }
        }
    }

    //открыть окно сообщений
    private fun onMessageClick(view: View) {
        // Uses the same login gate as onFavoriteClick. After login, onMessageLoginResult opens
        // MessageActivity with user_id only, while this path also passes the post text.
        val authToken = Prefs.getPreference(this, "__TOKEN__", "")
        if (authToken.isEmpty()) {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            messageLauncher.launch(intent)
        } else if (userId != null && userId != "") {
            val intent = Intent(applicationContext, MessageActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("parsed_text", text)
            startActivity(intent)
        }
    }

    //открыть окно звонка на телефон
    private fun dialPhone(view: View) {
        // Puts "+" in front of the stored digits; for example, 123 becomes tel:+123. loadPost
        // shows the call button only for a valid phone and for an author other than the current
        // user.
        if (userPhone != null) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:+$userPhone")
            startActivity(intent)
        }
    }

    //открыть окно редактировани
    private fun openEdit(view: View) {
        // Hands every editable value to AddPostActivity and finishes, so going back from the
        // editor does not return to this detail view. images_json is the photos array as text, or
        // "null" when no adapter was built.
        val intent = Intent(applicationContext, AddPostActivity::class.java)
        val extras = Bundle()

        extras.putString("category_id", categoryId)
        extras.putString("type_id", typeId)
        extras.putString("district_id", districtId)
        extras.putString("metro_id", metroId)
        extras.putString("parsed_price", price)
        extras.putString("parsed_text", text)
        extras.putString("parsed_id", parsedId)
        extras.putString("images_json", "" + imageAdapter?.images)

        intent.putExtras(extras)
        startActivity(intent)
        finish()
    }

    /**
     * After a successful login the header is refreshed and the same toggle as in onFavoriteClick
     * runs. Any other result code does nothing.
     */
    private fun onFavoriteLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            refreshHeader()

            if (isFavorite) {
                deleteFavorite()
            } else {
                saveFavorite()
            }
        }
    }

    /**
     * On success, opens messages for the author once the header is refreshed; a null or empty
     * userId opens nothing.
     */
    private fun onMessageLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            refreshHeader()
            if (userId != null && userId != "") {
                val intent = Intent(applicationContext, MessageActivity::class.java)
                intent.putExtra("user_id", userId)
                startActivity(intent)
            }
        }
    }

    /**
     * Hides every action button and the comment panel first, and the reply handler reveals each
     * one again by its own rule. After a failed or malformed reply they stay hidden.
     */
    fun loadPost() {
        val args = HashMap<String, String>()
        val token: String = Prefs.getPreference(this, "__TOKEN__", "")
        args["token"] = token
        args["parsed_id"] = parsedId

        binding.button.visibility = View.GONE
        binding.buttonEdit.visibility = View.GONE
        binding.buttonDelete.visibility = View.GONE
        binding.buttonMessage.visibility = View.GONE
        binding.buttonCall.visibility = View.GONE
        binding.commentpanel.visibility = View.GONE

        binding.swipeRefreshLayout.isRefreshing = true

        ApiClient(this).get("getPost", args, object : ApiClient.ResponseCallback {
            override fun onResponse(data: JSONObject?) {
                hideProgress()
                binding.swipeRefreshLayout.isRefreshing = false
                try {
                    // A null reply or a missing "post" object jumps to the catch below, which logs
                    // the error and shows the connection toast. A missing key in any later
                    // getString does the same, and the fields already assigned keep their new
                    // values.
                    val postData = data?.getJSONObject("post") ?: throw Exception()
                    val fav = postData.getString("isfavorite")
                    // Only the exact text "1" marks the post as a favorite.
                    isFavorite = fav.isNotEmpty() && fav == "1"
                    updateFavoriteIcon()

                    categoryId = postData.getString("category_id")
                    typeId = postData.getString("type_id")
                    districtId = postData.getString("district_id")
                    metroId = postData.getString("metro_id")
                    price = postData.getString("price")
                    text = postData.getString("text")

                    binding.userName.text = postData.getString("username")
                    binding.date.text = postData.getString("date")
                    // A price of "null" hides the field. Otherwise the price and currency symbol
                    // are joined with a space and parsed as HTML, so entities in the symbol render
                    // as characters.
                    if (postData.getString("price") != "null") {
                        binding.price.text = HtmlCompat.fromHtml(
                            postData.getString("price") + " " + postData.getString(
                                "currency_symbol"
                            ), HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                        binding.price.visibility = View.VISIBLE
                    } else {
                        binding.price.visibility = View.GONE
                    }

                    binding.text.text = HtmlCompat.fromHtml(postData.getString("text"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    binding.viewsValue.text = postData.getString("viewcount")

                    userPostCount = postData.getString("user_post_count")
                    // A missing or zero count still fills the template with 1, counting this post;
                    // "5" fills it with 5.
                    binding.parsedCountText.text =
                        if (userPostCount != "null" && userPostCount != "0") getString(
                            R.string.ad_count_template,
                            userPostCount.toString()
                        ) else getString(R.string.ad_count_template, "1")

                    //place
                    if (postData.getString("metro_name") != "null") {
                        // The place falls back from metro to district to city. The location icon
                        // shows for a metro or a district but not for the city fallback.
                        binding.place.text = HtmlCompat.fromHtml(postData.getString("metro_name"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        binding.locationIcon.visibility = View.VISIBLE
                    } else if (postData.getString("district_name") == "null") {
                        binding.place.text = HtmlCompat.fromHtml(postData.getString("city_name"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        binding.locationIcon.visibility = View.GONE
                    } else {
                        binding.place.text = HtmlCompat.fromHtml(postData.getString("district_name"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        binding.locationIcon.visibility = View.VISIBLE
                    }

                    //link
                    link = postData.getString("link")

                    //contact
                    val currentUserId: String =
                        Prefs.getPreference(this@DetailActivity, "__USER__", "")
                    userId = postData.getString("user_id")
                    userPhone = postData.getString("user_phone")

                    // Calling is offered only for a phone and a positive author id that differs
                    // from the logged-in user's id stored under __USER__. Own posts therefore
                    // never show the call button.
                    if (userPhone == null || userPhone == "null" || userId == null || userId == "null" || (userId?.toInt()
                            ?: 0) <= 0 || userId == currentUserId
                    ) {
                        binding.buttonCall.visibility = View.GONE
                    } else {
                        binding.buttonCall.text = "Позвонить"
                        binding.buttonCall.visibility = View.VISIBLE
                    }

                    //edit mode
                    postId = postData.getString("post_id")

                    // Edit and delete follow the opposite rule: they are shown only when the
                    // positive author id equals the current user.
                    if (userId == null || userId == "null" || (userId?.toInt() ?: 0) <= 0 || userId != currentUserId) {
                        binding.buttonEdit.visibility = View.GONE
                        binding.buttonDelete.visibility = View.GONE
                    } else {
                        binding.buttonEdit.visibility = View.VISIBLE
                        binding.buttonDelete.visibility = View.VISIBLE
                    }

                    //message
                    if (userId == null || userId == "null" || (userId?.toInt() ?: 0) <= 0) {
                        // Without a valid author the menu item stays visible and the message
                        // button is hidden. For the user's own post both are hidden, and for any
                        // other author both are shown.
                        menuItem?.isVisible = true
                        binding.buttonMessage.visibility = View.GONE
                    } else if (userId == currentUserId) {
                        menuItem?.isVisible = false
                        binding.buttonMessage.visibility = View.GONE
                    } else {
                        menuItem?.isVisible = true
                        binding.buttonMessage.visibility = View.VISIBLE
                    }

                    //button
                    if (link == null || link == "null") {
                        binding.button.visibility = View.GONE
                    } else {
                        binding.button.visibility = View.VISIBLE
                    }

                    //comment
                    ownerId = postData.getString("owner_id")
                    // The VK comment lookup runs only when the owner id is present and the post id
                    // is positive. VkProfileCallback fills the comment views and shows the panel
                    // when a usable comment comes back.
                    if (ownerId != null && ownerId != "null" && postId != null && postId != "null" && (postId?.toInt()
                            ?: 0) > 0
                    ) {
                        val request = WallCommentsRequest(
                            ownerId.toString(), postId.toString(), "1"
                        )
                        VK.execute(request, VkProfileCallback(this@DetailActivity, this@DetailActivity))
                    }

                    //userPhoto
                    run {
                        val url = postData.getString("user_photo")
                        // The author's avatar is circle-cropped, and the progress animation shows
                        // until the image loads.
                        Glide.with(this@DetailActivity).load(url)
                            .placeholder(R.drawable.progress_animation).centerCrop()
                            .apply(RequestOptions.circleCropTransform())
                            .into(binding.userphoto)
                    }

                    //parsedPhotos
                    imageAdapter =
                        PhotoPagerAdapter(applicationContext, postData.getJSONArray("photos"))
                    // Each load builds a new adapter from the post's photos, and updateImageCount
                    // resets the counter to page 1 of the new total.
                    binding.viewPager.adapter = imageAdapter

                    updateImageCount()
                } catch (e: Exception) {
                    Log.v("talnoria", "json error", e)
                    Toast.makeText(
                        this@DetailActivity,
                        getText(R.string.failed_to_establish_connection),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    fun updateFavoriteIcon() {
        binding.imageFavorite.setImageResource(
            if (isFavorite) R.drawable.ic_favorite_white_24dp
            else R.drawable.ic_favorite_border_white_24dp
        )
    }

    /**
     * Progress is hidden on any reply. A null reply or one without success true returns without a
     * toast and leaves isFavorite unchanged.
     */
    fun saveFavorite() {
        val args = HashMap<String, String>()
        val token: String = Prefs.getPreference(this, "__TOKEN__", "")
        args["token"] = token
        args["parsed_id"] = parsedId

        showProgress()
        ApiClient(this).get("saveFavorite", args, object : ApiClient.ResponseCallback {
            override fun onResponse(data: JSONObject?) {
                hideProgress()
                if (data?.optBoolean("success") != true) return
                Toast.makeText(
                    this@DetailActivity, "Объявление добавлено в избранное", Toast.LENGTH_LONG
                ).show()
                // Only a successful reply marks the post as a favorite.
                isFavorite = true
                updateFavoriteIcon()
            }
        })
    }

    /**
     * Mirrors saveFavorite against the deleteFavorite endpoint.
     */
    fun deleteFavorite() {
        val args = HashMap<String, String>()
        val token: String = Prefs.getPreference(this, "__TOKEN__", "")
        args["token"] = token
        args["parsed_id"] = parsedId

        showProgress()

        ApiClient(this).get("deleteFavorite", args, object : ApiClient.ResponseCallback {
            override fun onResponse(data: JSONObject?) {
                hideProgress()
                if (data?.optBoolean("success") != true) return
                Toast.makeText(
                    this@DetailActivity, "Объявление удалено из избранного", Toast.LENGTH_LONG
                ).show()
                // As in saveFavorite, only a successful reply clears the favorite mark.
                isFavorite = false
                updateFavoriteIcon()
            }
        })
    }

    /**
     * Called right after a new adapter is set, so page 1 is shown as current; onPageChanged
     * updates the counter on swipes.
     */
    fun updateImageCount() {
        binding.imageCount.text =
            getString(R.string.image_count, "1", "" + imageAdapter?.count)
    }

    /**
     * The delete button is disabled while the request is out, so a second tap cannot queue another
     * delete. It is enabled again on any reply.
     */
    fun deletePost() {
        val args = HashMap<String, String>()
        val token: String = Prefs.getPreference(this, "__TOKEN__", "")
        args["token"] = token
        args["parsed_id"] = parsedId

        binding.buttonDelete.isEnabled = false
        binding.swipeRefreshLayout.isRefreshing = true

        ApiClient(this).get("deletePost", args, object : ApiClient.ResponseCallback {
            override fun onResponse(data: JSONObject?) {
                binding.buttonDelete.isEnabled = true
                binding.swipeRefreshLayout.isRefreshing = false
                // Only a successful reply leaves for the main screen and closes this one.
                if (data?.optBoolean("success") != true) return
                // A successful delete opens the main screen and closes this one, whose post no
                // longer exists.
                val intent = Intent(this@DetailActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * The binding must be inflated into the base class's content container before any listener or
     * request touches it. parsedId is read before loadPost because every request sends it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DetailBinding.inflate(layoutInflater, contentLayout, true)
        setContentView(navBinding.root)
        setupDrawer()

        // The banner stays GONE, taking no space, until onAdLoaded shows it; a failed load only
        // logs the error.
        binding.adViewYandex.visibility = View.GONE
        binding.adViewYandex.apply {
            setAdUnitId("YANDEX_AD_UNIT_ID")
            setAdSize(AdSize.BANNER_320x50)
            setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    // Объявление показано
                    Log.v("ads-talnoria-vh", "YandexAds onAdLoaded")
                    binding.adViewYandex.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    // Обрабатывает ошибку рекламного запроса
                    Log.v("ads-talnoria-vh", "YandexAds Banner Block Fail: $adRequestError")
                }

                override fun onAdClicked() {
                    // Объявление нажато
                }

                override fun onLeftApplication() {
                    // Пользователь перешел в другое приложение, например, во внешний браузер.
                }

                override fun onReturnedToApplication() {
                    // Пользователь вернулся в приложение. Например, закрыл внешний браузер.
                }

                override fun onImpression(impressionData: ImpressionData?) {
                    // Информация для показанного рекламного объявления.
                }
            })
            val adRequest = AdRequest.Builder().build()
            loadAd(adRequest)

        }

        binding.button.setOnClickListener { view -> openLink(view) }

        binding.buttonMessage.setOnClickListener { view -> onMessageClick(view) }

        binding.buttonCall.setOnClickListener { view -> dialPhone(view) }

        binding.buttonEdit.setOnClickListener { view -> openEdit(view) }

        binding.buttonDelete.setOnClickListener { view -> showDeleteDialog(view) }

        // Only onPageSelected is used; it keeps the image counter in step with the pager.
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(pos: Int) {
                onPageChanged(pos)
            }
        })

        //comment panel
        binding.commentpanel.setOnClickListener { openComments(it) }

        //favorite panel
        binding.imageFavorite.setOnClickListener { onFavoriteClick(it) }

        //profilepanel
        binding.userinfo.setOnClickListener { openAuthorProfile(it) }

        //claimPanel
        binding.addClaim.setOnClickListener { openClaim(it) }

        //swipeRefreshLayout
        binding.swipeRefreshLayout.setOnRefreshListener(this)
        // The pull gesture is off, but loadPost and deletePost still set isRefreshing to show the
        // spinner.
        binding.swipeRefreshLayout.isEnabled = false

        // A missing extra leaves parsedId as "", which is then sent as is.
        parsedId = intent.extras?.getString("parsed_id") ?: ""

        showProgress()
        loadPost()

    }

    /**
     * Inner so that pages can load into and start activities from DetailActivity. images is the
     * post's photos array, which openEdit also reads.
     */
    inner class PhotoPagerAdapter(
        context: Context,
        val images: JSONArray
    ) : PagerAdapter() {

        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int = images.length()

        /**
         * instantiateItem returns the page view itself as the key, so identity is compared. The
         * cast requires pager_item's root to be a LinearLayout.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object` as LinearLayout

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.pager_item, container, false)
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            try {
                // Each photo object must contain parsedphoto_biglink. When it is missing the error
                // is logged, and the page stays empty but can still be tapped.
                val url = images.getJSONObject(position).getString("parsedphoto_biglink")
                Glide.with(this@DetailActivity).load(url).placeholder(R.drawable.progress_animation).centerCrop()
                    .into(imageView)
            } catch (e: Exception) {
                Log.v("talnoria", "json error", e)
            }

            // A tap opens FullScreenImage with the whole array as JSON text and the index of this
            // page.
            imageView.setOnClickListener { view ->
                val intent = Intent(this@DetailActivity, FullScreenImage::class.java)
                val extras = Bundle()
                extras.putInt("position", position)
                extras.putString("json", images.toString())
                intent.putExtras(extras)
                this@DetailActivity.startActivity(intent)
            }

            // The page has to be attached here, because ViewPager expects instantiateItem to add
            // the view it returns.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as LinearLayout)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // main menu is inflated; returning true shows it.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the share item is handled here; every item still goes on to the superclass.
        if (item.itemId == R.id.menu_item_share) {
            sharePost()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads the whole post, resetting the buttons, the photos and the VK comment lookup.
     */
    override fun onRefresh() {
        loadPost()
    }

    fun onPageChanged(pos: Int) {
        // pos is zero-based, so the third of five pages shows 3 of 5.
        binding.imageCount.text = getString(R.string.image_count, "" + (pos + 1), "${imageAdapter?.count}")
    }
}
