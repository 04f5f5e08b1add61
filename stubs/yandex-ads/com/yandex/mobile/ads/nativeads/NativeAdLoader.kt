// Stand-in for Yandex Mobile Ads' NativeAdLoader (com.yandex.mobile.ads.nativeads): the ad service
// is not there, so every load fails (onAdFailedToLoad, posted on the main thread).
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdRequestError

class NativeAdLoader(context: Context) {
    private var nativeAdLoadListener: NativeAdLoadListener? = null

    fun setNativeAdLoadListener(nativeAdLoadListener: NativeAdLoadListener?) {
        this.nativeAdLoadListener = nativeAdLoadListener
    }

    /**
     * Everything in the configuration but adUnitId is ignored, and no request is sent.
     */
    fun loadAd(configuration: NativeAdRequestConfiguration) {
        val error = AdRequestError("no ad for unit ${configuration.adUnitId}: the ad service is a stand-in")
        Handler(Looper.getMainLooper()).post { nativeAdLoadListener?.onAdFailedToLoad(error) }
    }
}
