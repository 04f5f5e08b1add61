// Stand-in for Yandex MapKit's Geometry (com.yandex.mapkit.geometry): only point geometries are
// made here.
package com.yandex.mapkit.geometry

class Geometry(val point: Point?)
