// Stand-in for Yandex MapKit's SearchFactory (com.yandex.mapkit.search): keeps the application
// context that the platform geocoder behind the search needs.
package com.yandex.mapkit.search

import android.content.Context

object SearchFactory {
    private lateinit var search: Search

    fun initialize(context: Context) {
        search = Search(context.applicationContext)
    }

    fun getInstance(): Search = search
}
