// Stand-in for Yandex MapKit's MapView (com.yandex.mapkit.mapview): a view that draws nothing and
// holds the Map with its camera.
package com.yandex.mapkit.mapview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.yandex.mapkit.map.Map

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    val map = Map()

    /**
     * Empty here, while MapKit's MapView starts and stops rendering.
     */
    fun onStart() {
    }

    fun onStop() {
    }
}
