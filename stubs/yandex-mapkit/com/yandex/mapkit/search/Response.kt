// Stand-in for Yandex MapKit's search Response (com.yandex.mapkit.search): the found objects.
package com.yandex.mapkit.search

import com.yandex.mapkit.GeoObjectCollection

class Response(val collection: GeoObjectCollection)
