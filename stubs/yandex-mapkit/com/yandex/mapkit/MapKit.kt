// Stand-in for Yandex MapKit's MapKit (com.yandex.mapkit): the renderer is not there, so starting
// and stopping have nothing to do.
package com.yandex.mapkit

class MapKit internal constructor() {
    fun onStart() {
    }

    fun onStop() {
    }
}
