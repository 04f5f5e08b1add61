// Stand-in for Yandex Mobile Ads' BannerAdView (com.yandex.mobile.ads.banner): the ad service is not
// there, so every load fails (onAdFailedToLoad, posted on the main thread) and the view stays as
// the app left it.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

class BannerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var adUnitId: String? = null
    private var adSize: AdSize? = null
    private var bannerAdEventListener: BannerAdEventListener? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setBannerAdEventListener(bannerAdEventListener: BannerAdEventListener?) {
        this.bannerAdEventListener = bannerAdEventListener
    }

    /**
     * adRequest and the size set earlier are never read; only adUnitId reaches the listener,
     * inside the error text.
     */
    fun loadAd(adRequest: AdRequest) {
        val error = AdRequestError("no ad for unit $adUnitId: the ad service is a stand-in")
        Handler(Looper.getMainLooper()).post { bannerAdEventListener?.onAdFailedToLoad(error) }
    }
}
