// Stand-in for Yandex MapKit's GeoObject (com.yandex.mapkit): a search result, reduced to its
// geometry.
package com.yandex.mapkit

import com.yandex.mapkit.geometry.Geometry

class GeoObject(val geometry: List<Geometry>)
