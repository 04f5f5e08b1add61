// Stand-in for Yandex Mobile Ads' AdRequestError (com.yandex.mobile.ads.common): why no ad came.
package com.yandex.mobile.ads.common

/**
 * Only a description is kept here; the SDK's error also has an integer code.
 */
class AdRequestError(val description: String) {
    override fun toString(): String = "AdRequestError($description)"
}
