// Stand-in for Yandex MapKit's SuggestOptions (com.yandex.mapkit.search): the platform geocoder
// only finds places, so the kinds asked for change nothing.
package com.yandex.mapkit.search

class SuggestOptions {
    var suggestTypes = 0
        private set

    fun setSuggestTypes(suggestTypes: Int): SuggestOptions {
        this.suggestTypes = suggestTypes
        return this
    }
}
