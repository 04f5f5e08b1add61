// Stand-in for Yandex MapKit's SearchOptions (com.yandex.mapkit.search): none are set by the app.
package com.yandex.mapkit.search

class SearchOptions
