// Stand-in for Yandex Mobile Ads' ImpressionData (com.yandex.mobile.ads.common): data of a shown ad;
// none is ever shown here.
package com.yandex.mobile.ads.common

/**
 * Empty here; the SDK's interface has getRawData for the impression's JSON.
 */
interface ImpressionData
