// Stand-in for Yandex Mobile Ads' NativeAdException (com.yandex.mobile.ads.nativeads): an ad that
// can't fill the views given.
package com.yandex.mobile.ads.nativeads

class NativeAdException(message: String) : Exception(message)
