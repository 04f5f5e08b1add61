// Stand-in for Yandex MapKit's Point (com.yandex.mapkit.geometry): a latitude/longitude pair.
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double)
