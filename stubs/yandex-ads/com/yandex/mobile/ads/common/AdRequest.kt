// Stand-in for Yandex Mobile Ads' AdRequest (com.yandex.mobile.ads.common): a banner ad request;
// the app sets nothing on it.
package com.yandex.mobile.ads.common

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
