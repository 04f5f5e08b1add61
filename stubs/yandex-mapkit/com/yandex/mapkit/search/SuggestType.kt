// Stand-in for Yandex MapKit's SuggestType (com.yandex.mapkit.search): kinds of suggestion, as bit
// values.
package com.yandex.mapkit.search

enum class SuggestType(val value: Int) {
    GEO(1)
}
