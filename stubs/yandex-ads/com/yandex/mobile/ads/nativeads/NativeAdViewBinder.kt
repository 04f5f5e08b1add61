// Stand-in for Yandex Mobile Ads' NativeAdViewBinder (com.yandex.mobile.ads.nativeads): names the
// views a native ad would fill. No ad is ever bound here, so only the ad view is kept.
package com.yandex.mobile.ads.nativeads

import android.view.View
import android.widget.ImageView
import android.widget.TextView

class NativeAdViewBinder private constructor(val nativeAdView: NativeAdView) {

    class Builder(private val nativeAdView: NativeAdView) {
        /**
         * Like every setter in this stub, this one drops its view and returns the builder, while
         * Yandex Mobile Ads keeps each view to show the matching asset.
         */
        fun setAgeView(ageView: TextView?): Builder = this

        fun setBodyView(bodyView: TextView?): Builder = this

        fun setCallToActionView(callToActionView: TextView?): Builder = this

        fun setDomainView(domainView: TextView?): Builder = this

        fun setFaviconView(faviconView: ImageView?): Builder = this

        fun setFeedbackView(feedbackView: ImageView?): Builder = this

        fun setIconView(iconView: ImageView?): Builder = this

        fun setMediaView(mediaView: MediaView?): Builder = this

        fun setPriceView(priceView: TextView?): Builder = this

        fun <T> setRatingView(ratingView: T?): Builder where T : View, T : Rating = this

        fun setReviewCountView(reviewCountView: TextView?): Builder = this

        fun setSponsoredView(sponsoredView: TextView?): Builder = this

        fun setTitleView(titleView: TextView?): Builder = this

        fun setWarningView(warningView: TextView?): Builder = this

        fun build(): NativeAdViewBinder = NativeAdViewBinder(nativeAdView)
    }
}
