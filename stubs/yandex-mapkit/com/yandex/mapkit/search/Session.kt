// Stand-in for Yandex MapKit's search Session (com.yandex.mapkit.search): the listener of a search.
package com.yandex.mapkit.search

import com.yandex.runtime.Error

interface Session {
    interface SearchListener {
        fun onSearchResponse(response: Response)
        fun onSearchError(error: Error)
    }
}
