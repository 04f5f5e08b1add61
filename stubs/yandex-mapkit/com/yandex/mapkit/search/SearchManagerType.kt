// Stand-in for Yandex MapKit's SearchManagerType (com.yandex.mapkit.search): online, offline or
// both; the stand-in always asks the platform geocoder.
package com.yandex.mapkit.search

enum class SearchManagerType {
    COMBINED
}
