// Stand-in for Yandex MapKit's GeoObjectCollection (com.yandex.mapkit): the list of search results.
package com.yandex.mapkit

class GeoObjectCollection(val children: List<Item>) {
    class Item(val obj: GeoObject?)
}
