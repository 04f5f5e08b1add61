// Stand-in for Yandex Mobile Ads' NativeAdLoadListener (com.yandex.mobile.ads.nativeads): the end
// of a native ad load; here it always fails.
package com.yandex.mobile.ads.nativeads

import com.yandex.mobile.ads.common.AdRequestError

interface NativeAdLoadListener {
    fun onAdLoaded(nativeAd: NativeAd)
    fun onAdFailedToLoad(adRequestError: AdRequestError)
}
