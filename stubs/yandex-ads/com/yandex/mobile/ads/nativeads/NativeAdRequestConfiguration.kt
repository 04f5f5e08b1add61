// Stand-in for Yandex Mobile Ads' NativeAdRequestConfiguration (com.yandex.mobile.ads.nativeads):
// which ad unit to load from.
package com.yandex.mobile.ads.nativeads

class NativeAdRequestConfiguration private constructor(
    val adUnitId: String,
    val shouldLoadImagesAutomatically: Boolean
) {
    /**
     * Only this one setter here, unlike the SDK's Builder, which also sets age, gender and
     * location.
     */
    class Builder(private val adUnitId: String) {
        private var shouldLoadImagesAutomatically = false

        fun setShouldLoadImagesAutomatically(shouldLoadImagesAutomatically: Boolean): Builder {
            this.shouldLoadImagesAutomatically = shouldLoadImagesAutomatically
            return this
        }

        fun build(): NativeAdRequestConfiguration =
            NativeAdRequestConfiguration(adUnitId, shouldLoadImagesAutomatically)
    }
}
