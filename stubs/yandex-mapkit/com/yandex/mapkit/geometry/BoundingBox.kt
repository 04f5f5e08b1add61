// Stand-in for Yandex MapKit's BoundingBox (com.yandex.mapkit.geometry): the area a suggestion
// search is held to.
package com.yandex.mapkit.geometry

class BoundingBox(val southWest: Point, val northEast: Point)
