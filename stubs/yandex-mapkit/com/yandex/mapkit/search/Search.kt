// Stand-in for Yandex MapKit's Search (com.yandex.mapkit.search): makes search managers.
package com.yandex.mapkit.search

import android.content.Context

class Search internal constructor(private val context: Context) {
    fun createSearchManager(searchManagerType: SearchManagerType): SearchManager =
        SearchManager(context)
}
