/*
 * Shows a JSON array of images as a swipeable full-screen pager, with one indicator dot per image
 * and a close button. onCreate reads the "json" and "position" extras and parses the array into
 * the inner ImagePagerAdapter. It then builds the dots and jumps to the requested page.
 * populateDots creates the shared dots list, and updateDots, called from the page-change listener,
 * moves the highlight.
 */
package ru.fenretia.talnoria

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.ui.binding.FullLayoutBinding
import com.bumptech.glide.Glide
import com.ortiz.touchview.TouchImageView
import org.json.JSONArray

/**
 *  Полноэкранный просмотр изображений
 */
class FullScreenImage : Activity() {
    private lateinit var binding: FullLayoutBinding
    /**
     * Filled in page order, so dots[i] belongs to page i; updateDots needs at least adapter.count
     * entries here.
     */
    private var dots: MutableList<ImageView> = mutableListOf<ImageView>() // ImageViews with dots
    /**
     * Stays null until onCreate parses the extra; while it is null, neither dot method does
     * anything.
     */
    private var adapter: ImagePagerAdapter? = null // слайдер

    /*
        Добавляем точки
     */
    private fun populateDots() {
        dots = mutableListOf()

        // цикл по всем картинкам
        adapter?.let {
            for (i in 0 until it.count) {
                // Only the first dot starts highlighted, matching page 0; e.g. three images give
                // on, off, off.
                val dot = ImageView(this)
                dot.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext, if (i == 0) R.drawable.ic_dot_on else R.drawable.ic_dot_off
                    )
                )

                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                binding.dotsLayout.addView(dot, params)

                dots.add(dot)
            }
        }
    }

    private fun closeOnClick(view: View?) {
        finish()
    }

    /*
        обновляем точки
     */
    fun updateDots(position: Int) {
        // цикл по всем картинкам
        adapter?.let {
            for (i in 0 until it.count) {
                ContextCompat.getDrawable(
                    applicationContext, if (i == position) R.drawable.ic_dot_on else R.drawable.ic_dot_off
                )?.let {
                    // Exactly the dot at position ends up on; e.g. position 2 of 3 gives off, off,
                    // on.
                    dots[i].setImageDrawable(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = FullLayoutBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Bundle.getInt yields 0 when the key is absent, so page is null only when there are no
        // extras at all.
        val page = if (intent.extras != null) intent.extras!!.getInt("position") else null
        val images = if (intent.extras != null) intent.extras!!.getString("json") else null

        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                updateDots(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        var json: JSONArray?
        try {
            // When parsing throws, json stays null and the screen gets no adapter, no dots and no
            // close handler.
            json = JSONArray(images)
        } catch (_: Exception) {
            json = null
        }
        if (json != null) {
            adapter = ImagePagerAdapter(applicationContext, json)
            binding.viewPager.adapter = adapter
            // точки
            populateDots()

            binding.btnClose.setOnClickListener { v -> closeOnClick(v) }

            // Set after populateDots, because moving to a different page fires onPageSelected,
            // which indexes dots.
            if (page != null) binding.viewPager.currentItem = page
        }
    }

    /*
        Адаптер постраничного просмотра изображений
     */
    inner class ImagePagerAdapter(context: Context, private var images: JSONArray) :
        PagerAdapter() {
        private val inflater: LayoutInflater

        override fun getCount(): Int {
            return images.length()
        }

        /**
         * Pages are keyed by the root view that instantiateItem returns, so this is an identity
         * check.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object` as LinearLayout
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = inflater.inflate(R.layout.pager_full_item, container, false)
            val imageView = itemView.findViewById<TouchImageView>(R.id.imageView)
            try {
                // A non-object element or missing key throws here; the error is logged and the
                // page is still added without an image.
                val obj = images.getJSONObject(position)
                val url = obj.getString("parsedphoto_biglink")
                Glide.with(this@FullScreenImage)
                    .load(url)
                    .placeholder(R.drawable.progress_animation)
                    .into(imageView)
            } catch (e: Exception) {
                Log.v("talnoria", "json error", e)
            }
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast expects the pager_full_item root to be a LinearLayout, as isViewFromObject
            // does.
            container.removeView(`object` as LinearLayout)
        }

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }
}
