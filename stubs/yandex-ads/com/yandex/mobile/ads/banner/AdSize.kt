// Stand-in for Yandex Mobile Ads' AdSize (com.yandex.mobile.ads.banner): a banner's size in dp.
package com.yandex.mobile.ads.banner

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER_320x50 = AdSize(320, 50)
    }
}
