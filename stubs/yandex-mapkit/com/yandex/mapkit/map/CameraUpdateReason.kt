// Stand-in for Yandex MapKit's CameraUpdateReason (com.yandex.mapkit.map): whether the user or the
// app moved the camera.
package com.yandex.mapkit.map

enum class CameraUpdateReason {
    GESTURES,
    APPLICATION
}
