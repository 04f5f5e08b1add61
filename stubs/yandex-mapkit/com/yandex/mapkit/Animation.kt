// Stand-in for Yandex MapKit's Animation (com.yandex.mapkit): how a camera move would be animated;
// the stand-in map moves at once.
package com.yandex.mapkit

class Animation(val type: Type, val duration: Float) {
    enum class Type {
        SMOOTH
    }
}
