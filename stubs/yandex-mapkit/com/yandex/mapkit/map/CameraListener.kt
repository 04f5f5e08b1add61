// Stand-in for Yandex MapKit's CameraListener (com.yandex.mapkit.map): told of every camera move.
package com.yandex.mapkit.map

fun interface CameraListener {
    fun onCameraPositionChanged(
        map: Map,
        cameraPosition: CameraPosition,
        cameraUpdateReason: CameraUpdateReason,
        finished: Boolean
    )
}
