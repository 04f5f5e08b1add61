// Stand-in for Yandex MapKit's Map (com.yandex.mapkit.map): nothing is drawn; the map keeps its
// camera position and tells the camera listeners of each move, which ends at once.
package com.yandex.mapkit.map

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point

class Map internal constructor() {
    private val cameraListeners = ArrayList<CameraListener>()

    var cameraPosition = CameraPosition(Point(0.0, 0.0), 0.0f, 0.0f, 0.0f)
        private set

    interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }

    fun addCameraListener(cameraListener: CameraListener) {
        cameraListeners.add(cameraListener)
    }

    /**
     * The animation is ignored and the callback runs before move returns, while MapKit animates
     * and calls back when the move ends.
     */
    fun move(cameraPosition: CameraPosition, animation: Animation, cameraCallback: CameraCallback?) {
        moveCamera(cameraPosition, CameraUpdateReason.APPLICATION)
        cameraCallback?.onMoveFinished(true)
    }

    /**
     * What a finished user drag or pinch would do: the camera rests on the new position and the
     * listeners hear reason GESTURES.
     */
    fun moveByGesture(cameraPosition: CameraPosition) {
        moveCamera(cameraPosition, CameraUpdateReason.GESTURES)
    }

    private fun moveCamera(cameraPosition: CameraPosition, reason: CameraUpdateReason) {
        this.cameraPosition = cameraPosition
        for (listener in ArrayList(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, reason, true)
        }
    }
}
