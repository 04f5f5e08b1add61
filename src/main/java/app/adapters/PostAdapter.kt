/*
 * Builds a feed that mixes posts with ad rows and a neighbour row for a RecyclerView. Every row is
 * a ParsedAd whose type field picks its holder: 7 is a native ad loaded at bind time, 6 an ad
 * card, 3 a static neighbour layout, and any other type a post card. addPosts inserts the extra
 * rows into each incoming page before appending it to items, and adsEnabled decides between an ad
 * and the neighbour row. Card and button clicks reach the ChatItemListener with the row position.
 * The delete icon is shown only to the post's author.
 */
package app.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdException
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import app.talnoria.ChatItemListener
import app.talnoria.ParsedAd
import app.talnoria.Prefs
import androidx.core.text.HtmlCompat
import ru.fenretia.talnoria.R
import com.bumptech.glide.request.RequestOptions
import java.util.ArrayList

class PostAdapter(private var listener: ChatItemListener?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes. They must match the type values stored in items, because getItemViewType
     * returns that field unchanged.
     */
    private val VIEW_NATIVE_AD   = 7
    private val VIEW_STD_AD      = 6
    private val VIEW_POST        = 1
    private val VIEW_NEIGHBOUR   = 3
    /**
     * Only addPosts reads this flag, so changing it affects pages added afterwards, not rows
     * already in items.
     */
    var adsEnabled  = true
    var adsMode     = ""

    /**
     * Holds posts and inserted rows together, so a listener position indexes this list, not the
     * caller's list of posts.
     */
    val items: MutableList<ParsedAd> = ArrayList()

    /**
     * Holds no views. The neighbour layout is shown as inflated, and onBindViewHolder has no
     * branch for it.
     */
    class NeighborHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class NativeAdHolder(view: View)
        : RecyclerView.ViewHolder(view) {
        private val adView: NativeAdView = view.findViewById(R.id.native_ad_view)

        // Each bind starts a fresh NativeAdLoader request. The view is hidden first so that a
        // recycled holder does not show the previous ad while the new one loads. It stays hidden
        // if loading or binding fails.
        fun loadAd(adUnitId: String) {
            adView.visibility = View.GONE       // hide
            val adLoader = NativeAdLoader(adView.context)
            adLoader.setNativeAdLoadListener(object : NativeAdLoadListener {
                override fun onAdLoaded(nativeAd: NativeAd) {
                    Log.v("ads-talnoria-vh", "YandexAds onAdLoaded")
                    // Each asset view is looked up by id inside adView, that is, inside the
                    // list_item_yandexads layout.
                    val binder = NativeAdViewBinder.Builder(adView)
                        .setAgeView(adView.findViewById(R.id.age))
                        .setBodyView(adView.findViewById(R.id.body))
                        .setCallToActionView(adView.findViewById(R.id.call_to_action))
                        .setDomainView(adView.findViewById(R.id.domain))
                        .setFaviconView(adView.findViewById(R.id.favicon))
                        .setFeedbackView(adView.findViewById(R.id.feedback))
                        .setIconView(adView.findViewById(R.id.icon))
                        .setMediaView(adView.findViewById(R.id.media))
                        .setPriceView(adView.findViewById(R.id.price))
                        .setRatingView(adView.findViewById(R.id.rating))
                        .setReviewCountView(adView.findViewById(R.id.review_count))
                        .setSponsoredView(adView.findViewById(R.id.sponsored))
                        .setTitleView(adView.findViewById(R.id.title))
                        .setWarningView(adView.findViewById(R.id.warning))
                        .build()
                    // Visibility is switched on only after bindNativeAd returns, so a
                    // NativeAdException leaves the slot hidden.
                    try {
                        nativeAd.bindNativeAd(binder)
                        adView.visibility = View.VISIBLE    // show
                    } catch (e: NativeAdException) {
                        Log.v("ads-talnoria-vh","YandexAds Native Block Fail: " + (e.message ?: ""))
                    }
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    Log.v("ads-talnoria-vh","YandexAds Native Block Fail: $adRequestError")
                }
            })
            // Asks the SDK to load the ad's images itself, along with the ad.
            val adRequestConfiguration = NativeAdRequestConfiguration.Builder(adUnitId)
                .setShouldLoadImagesAutomatically(true)
                .build()
            adLoader.loadAd(adRequestConfiguration)
        }
    }

    /**
     * Both the card and its button call the same onItemClick, so the listener cannot tell the two
     * apart.
     */
    class AdHolder(itemView: View, private val listener: ChatItemListener?) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.cv)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val textView: TextView = itemView.findViewById(R.id.text)
        val adTextView: TextView = itemView.findViewById(R.id.adtext)
        val photoView: ImageView = itemView.findViewById(R.id.photo)
        val actionButton: Button = itemView.findViewById(R.id.button)

        init {
            itemView.setOnClickListener {
                listener?.onItemClick(bindingAdapterPosition)
            }
            actionButton.setOnClickListener {
                listener?.onItemClick(bindingAdapterPosition)
            }
        }
    }

    /**
     * The delete icon passes the clicked view along with the position to onDeleteClick.
     */
    class PostHolder(itemView: View, private val listener: ChatItemListener?) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.cv)
        val usernameView: TextView = itemView.findViewById(R.id.username)
        val priceView: TextView = itemView.findViewById(R.id.price)
        val textView: TextView = itemView.findViewById(R.id.text)
        val dateView: TextView = itemView.findViewById(R.id.insdt)
        val locationView: TextView = itemView.findViewById(R.id.location)
        val locationIcon: ImageView = itemView.findViewById(R.id.locationIcon)
        val photoCountIcon: ImageView = itemView.findViewById(R.id.photocount)
        val imageCountView: TextView = itemView.findViewById(R.id.imagecount)
        val photoView: ImageView = itemView.findViewById(R.id.photo)
        val vkIcon: ImageView = itemView.findViewById(R.id.vkIcon)
        val phoneIcon: ImageView = itemView.findViewById(R.id.phoneIcon)
        val userPhoto: ImageView = itemView.findViewById(R.id.userphoto)
        val deleteButton: ImageView = itemView.findViewById(R.id.deletePost)

        init {
            itemView.setOnClickListener {
                listener?.onItemClick(bindingAdapterPosition)
            }
            deleteButton.setOnClickListener {
                listener?.onDeleteClick(it,bindingAdapterPosition)
            }
        }

    }

    /**
     * Inserts ad rows (a neighbour row when ads are disabled) into the caller's list and then
     * appends the whole list to items. The caller's list is changed in place. The return value is
     * the number of rows added, ads included. For example, 6 posts on an empty adapter return 7.
     */
    fun addPosts(postitems: MutableList<ParsedAd>): Int {
        //Add ad
        if (adsEnabled && itemCount == 0 && postitems.size > 5) {       // ads enabled and posts > 5
            val adItem = ParsedAd(VIEW_NATIVE_AD)
            // Math.random() is in [0, 1), so offset is 0 or 1 and the ad lands at index 1 or 2.
            val offset = (Math.random() * 2).toInt()
            // This runs only on the first page (itemCount == 0) and only when the page has more
            // than 5 posts. A page of 5 or fewer gets no extra row.
            postitems.add(1 + offset, adItem)
        }
        if (!adsEnabled && itemCount == 0 && postitems.size > 5) {      // ads disabled and posts > 5
            // No ad then: the neighbour row takes the ad's place.
            val neighbourItem = ParsedAd(VIEW_NEIGHBOUR)
            val offset = (Math.random() * 2).toInt()
            postitems.add(1 + offset, neighbourItem)
        }
        // More than 13 posts - add one more at position 10 or 11, with ads enabled
        if (adsEnabled && postitems.size > 13) {
            // This check runs on every page, not only the first, and its index counts the row
            // inserted above. For example, 14 posts on an empty adapter become 15, then 16 with a
            // second ad at 10 or 11. A later page of 14 posts gets only this ad. With ads
            // disabled, no second row is added.
            val adItem = ParsedAd(VIEW_NATIVE_AD)
            val offset = (Math.random() * 2).toInt()
            postitems.add(10 + offset, adItem)
        }
        // No notify call is made here, so the caller must notify RecyclerView of the appended
        // range.
        items.addAll(postitems)
        // This size counts the inserted rows, because they were added to postitems itself.
        return postitems.size
    }

    fun clear() {
        items.clear()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches on the holder's view type, which RecyclerView took from getItemViewType, so
        // each cast below matches the holder that onCreateViewHolder built. Type 3 and unknown
        // codes get nothing bound.
        when(holder.itemViewType) {
            VIEW_STD_AD -> {
                val adHolder = holder as AdHolder
                adHolder.titleView.text = HtmlCompat.fromHtml(items[position].title, HtmlCompat.FROM_HTML_MODE_LEGACY)
                adHolder.textView.text = HtmlCompat.fromHtml(items[position].text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                adHolder.actionButton.text  = HtmlCompat.fromHtml(items[position].buttonText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                adHolder.adTextView.text  = HtmlCompat.fromHtml(items[position].adText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                Glide.with(adHolder.photoView.context)
                    .load(items[position].photo)
                    .placeholder(R.drawable.progress_animation)
                    .centerCrop()
                    .into(adHolder.photoView)
            }
            VIEW_NATIVE_AD -> {
                val nativeAdHolder = holder as NativeAdHolder
                // A new request runs every time this row is bound, including when the user scrolls
                // back to it.
                nativeAdHolder.loadAd("YANDEX_AD_UNIT_ID")
            }
            VIEW_POST -> {
                val postHolder = holder as PostHolder
                postHolder.usernameView.text = HtmlCompat.fromHtml(items[position].username, HtmlCompat.FROM_HTML_MODE_LEGACY)
                // A price equal to the text "null" hides the price view. Otherwise the price and
                // the currency symbol are joined with a space.
                if(items[position].price != "null") {
                    postHolder.priceView.text =
                        HtmlCompat.fromHtml(items[position].price + " " + items[position].currencySymbol, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    postHolder.priceView.visibility = View.VISIBLE
                } else {
                    postHolder.priceView.visibility = View.GONE
                }
                postHolder.textView.text = HtmlCompat.fromHtml(items[position].text, HtmlCompat.FROM_HTML_MODE_LEGACY)

                postHolder.dateView.text = HtmlCompat.fromHtml(items[position].insDate, HtmlCompat.FROM_HTML_MODE_LEGACY)

                // Location falls back in order: metro with the icon, then district with the icon,
                // then city without it. Each value is checked against the text "null".
                if(items[position].metro != "null") {
                    postHolder.locationView.text = HtmlCompat.fromHtml(items[position].metro, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    postHolder.locationIcon.visibility = View.VISIBLE
                } else {
                    if(items[position].district == "null") {
                        postHolder.locationView.text  = HtmlCompat.fromHtml(items[position].city, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        postHolder.locationIcon.visibility = View.GONE
                    } else {
                        postHolder.locationView.text  = HtmlCompat.fromHtml(items[position].district, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        postHolder.locationIcon.visibility = View.VISIBLE
                    }
                }

                postHolder.imageCountView.text = HtmlCompat.fromHtml(items[position].imageCount, HtmlCompat.FROM_HTML_MODE_LEGACY)

                if(items[position].hasPhone == "1") {
                    postHolder.phoneIcon.visibility = View.VISIBLE
                } else {
                    postHolder.phoneIcon.visibility = View.GONE
                }
                if(items[position].hasVK == "1") {
                    postHolder.vkIcon.visibility = View.VISIBLE
                } else {
                    postHolder.vkIcon.visibility = View.GONE
                }

                // imageCount must hold a decimal integer, or toInt() throws NumberFormatException.
                // The count and its icon are hidden when the value is zero or less.
                if(items[position].imageCount.toInt() > 0) {
                    postHolder.imageCountView.visibility = View.VISIBLE
                    postHolder.photoCountIcon.visibility = View.VISIBLE
                } else {
                    postHolder.imageCountView.visibility = View.GONE
                    postHolder.photoCountIcon.visibility = View.GONE
                }

                // Only the author of the post may delete it
                val currentUser = Prefs.getPreference(postHolder.deleteButton.context, "__USER__", "")
                // The values are compared as strings, so the delete icon shows only when userId
                // equals the stored "__USER__" preference exactly.
                if(items[position].userId == currentUser) {
                    postHolder.deleteButton.visibility = View.VISIBLE
                } else {
                    postHolder.deleteButton.visibility = View.GONE
                }

                // The post photo is center-cropped into its rectangle. The author photo below is
                // also cropped to a circle.
                Glide.with(postHolder.photoView.context)
                    .load(items[position].photo)
                    .placeholder(R.drawable.progress_animation)
                    .centerCrop()
                    .into(postHolder.photoView)

                Glide.with(postHolder.userPhoto.context)
                    .load(items[position].userPhoto)
                    .placeholder(R.drawable.progress_animation)
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(postHolder.userPhoto)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each branch inflates with attachToRoot false, because RecyclerView attaches the view
        // itself.
        return when (viewType) {
            VIEW_NATIVE_AD -> {     // Native Ad
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.list_item_yandexads, parent, false)
                NativeAdHolder(view)
            }
            VIEW_STD_AD -> {        // Ad card view
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.adcardview, parent, false)
                AdHolder(view, listener)
            }
            VIEW_NEIGHBOUR -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.list_item_sosed, parent, false)
                NeighborHolder(view)
            }
            else -> {               // Post View
                // Every type without its own branch, VIEW_POST included, gets a post card.
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.cardview, parent, false)
                PostHolder(view, listener)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type comes straight from the row, so it must be one of the codes above for binding
        // to fill the card.
        return items[position].type
    }

}
