// Stand-in for Yandex Mobile Ads' NativeAdView (com.yandex.mobile.ads.nativeads): the frame holding
// a native ad's views; no ad is ever bound to it.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
