// Stand-in for Yandex Mobile Ads' NativeAd (com.yandex.mobile.ads.nativeads): a loaded native ad;
// the stand-in loader never makes one.
package com.yandex.mobile.ads.nativeads

/**
 * Only bindNativeAd is declared here; the SDK's NativeAd also gives access to the ad's assets and
 * takes an event listener.
 */
interface NativeAd {
    @Throws(NativeAdException::class)
    fun bindNativeAd(binder: NativeAdViewBinder)
}
