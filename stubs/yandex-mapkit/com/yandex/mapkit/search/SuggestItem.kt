// Stand-in for Yandex MapKit's SuggestItem (com.yandex.mapkit.search): one suggestion, its text and
// a "geo:lat,lon" uri that SearchManager.resolveURI turns back into the point.
package com.yandex.mapkit.search

class SuggestItem(val displayText: String?, val uri: String?)
