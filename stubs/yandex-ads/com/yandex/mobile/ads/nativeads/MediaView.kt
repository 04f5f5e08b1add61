// Stand-in for Yandex Mobile Ads' MediaView (com.yandex.mobile.ads.nativeads): where a native ad's
// picture or video would go.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
