/*
 * Tests the map place picker with a shadowed Geocoder, which Robolectric lacks: places answers
 * name searches, here answers reverse lookups, and offline makes reverse lookups throw. The
 * companion lists are static and shared by every test, so forget clears them before each one. One
 * test goes from AddPostActivity to MapActivity and back, checking the chosen address, the
 * coordinates and Prefs. Another covers a location request with no fix and a failing geocoder. A
 * third feeds suggestions straight into onResponse to check how names are trimmed and capped.
 */
package ru.fenretia.talnoria.post

import android.app.Activity
import android.content.*
import android.location.*
import android.widget.*
import app.talnoria.Prefs
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.search.SuggestItem
import java.util.Locale
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import ru.fenretia.talnoria.*
import ru.fenretia.talnoria.activities.*

/** The device's geocoding service, which Robolectric lacks: knows [places] by name and [here] at any point. */
@Implements(Geocoder::class)
class FakeGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        places.filter { it.getAddressLine(0).contains(locationName, true) }.take(maxResults)

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (offline) throw java.io.IOException("offline") else here.take(maxResults)

    companion object {
        val places = ArrayList<Address>()
        val here = ArrayList<Address>()
        var offline = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeGeocoder::class])
class MapActivityTest {
    @get:Rule val server = StubServerRule()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun forget() {
        FakeGeocoder.places.clear()
        FakeGeocoder.here.clear()
        FakeGeocoder.offline = false
    }

    private fun names(map: Activity): List<Any?> {
        val list = map.findViewById<ListView>(R.id.suggestResultList)
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as Map<*, *>)["name"] }
    }

    private fun address(line: String, latitude: Double, longitude: Double) = Address(Locale.ROOT).apply {
        setAddressLine(0, line)
        this.latitude = latitude
        this.longitude = longitude
    }

    @Test
    fun placeOfTheDeal() {
        FakeGeocoder.places += address("Россия, Москва, Тверская улица, 7", 55.7640, 37.6060)
        FakeGeocoder.places += address("Россия, Тверь, Тверская площадь", 56.8587, 35.9176)
        signIn(app)
        val add = Robolectric.buildActivity(AddPostActivity::class.java).setup().get()
        click(add, R.id.placeButton)
        val request = shadowOf(add).nextStartedActivityForResult.intent
        val map = Robolectric.buildActivity(MapActivity::class.java, request).setup().get()
        val query = map.findViewById<TextView>(R.id.suggestQuery)
        // With no stored place, the screen starts on Москва. The wait for next to enable means
        // that start place has been resolved.
        assertTrue(idleUntil { map.findViewById<TextView>(R.id.nextButton).isEnabled })
        assertEquals("Москва", query.text.toString())

        query.text = "тверская"
        // Both fake places contain тверская, yet the list must show only the Moscow one, without
        // the Россия, prefix.
        assertTrue(idleUntil { names(map) == listOf("Москва, Тверская улица, 7") && shown(map, R.id.suggestResultList) })
        map.findViewById<ListView>(R.id.suggestResultList).performItemClick(null, 0, 0)
        // Picking the row moves the camera to that address's latitude and writes its name into the
        // query.
        assertTrue(idleUntil { map.findViewById<MapView>(R.id.map).map.cameraPosition.target.latitude == 55.7640 })
        assertEquals("Москва, Тверская улица, 7", query.text.toString())

        // A reverse-lookup answer with locality, thoroughfare and subThoroughfare, which the
        // screen must join as Москва, Петровка 38.
        FakeGeocoder.here += Address(Locale.ROOT).apply { locality = "Москва"; thoroughfare = "Петровка"; subThoroughfare = "38" }
        map.findViewById<MapView>(R.id.map).map.moveByGesture(CameraPosition(Point(55.7670, 37.6140), 18f, 0f, 0f))
        assertTrue(idleUntil { query.text.toString() == "Москва, Петровка 38" && map.findViewById<TextView>(R.id.nextButton).isEnabled })
        // Setting the query from the map must not open the suggestion list, so this waits a second
        // and expects the list still hidden.
        assertFalse(idleUntil(1000) { shown(map, R.id.suggestResultList) }) // the screen's own text asks for no suggestions
        click(map, R.id.nextButton)
        assertTrue(map.isFinishing)
        val result = shadowOf(map).resultIntent
        // The result carries the camera target of the gesture, not the address picked earlier.
        assertEquals(listOf(55.7670, 37.6140), listOf(result.getDoubleExtra("latitude", 0.0), result.getDoubleExtra("longitude", 0.0)))

        shadowOf(add).receiveResult(request, Activity.RESULT_OK, result)
        assertEquals("Москва, Петровка 38", text(add, R.id.placeText))
        assertEquals(app.getString(R.string.edit_offer_place), text(add, R.id.placeButton))
        // Prefs hold the coordinates as strings in their shortest form, 55.767 rather than
        // 55.7670.
        assertEquals(listOf("Москва, Петровка 38", "55.767", "37.614"), listOf("__PREFS_LAST_LOCATION__", "__LAST_LATITUDE__", "__LAST_LONGITUDE__")
            .map { Prefs.getPreference(app, it, "") })

        click(add, R.id.placeButton)
        val again = shadowOf(add).nextStartedActivityForResult.intent
        val last = Robolectric.buildActivity(MapActivity::class.java, again).setup().get()
        assertTrue(idleUntil { last.findViewById<TextView>(R.id.nextButton).isEnabled })
        click(last, R.id.nextButton)
        assertEquals("Москва, Петровка 38", shadowOf(last).resultIntent.getStringExtra("address"))
    }

    @Test
    fun noFixAndAnOfflineGeocoder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        Prefs.setPreference(app, "__LATITUDE__", "55.75")
        Prefs.setPreference(app, "__LONGITUDE__", "37.61")
        Prefs.setPreference(app, "__CITYNAME__", "Москва")
        val map = Robolectric.buildActivity(MapActivity::class.java, Intent().putExtra("mode", "selectCity")).setup().get()
        click(map, R.id.myLocationButton)
        // Location permission is granted, but no fix arrives. Idling 31 seconds passes the
        // request's time limit, so the toast appears and the query keeps the stored city.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31)) // no fix within the request's time
        assertTrue(idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == app.getString(R.string.unable_to_determine_the_location) })
        assertEquals("Москва", text(map, R.id.suggestQuery))

        FakeGeocoder.offline = true
        map.findViewById<MapView>(R.id.map).map.moveByGesture(CameraPosition(Point(59.94, 30.31), 18f, 0f, 0f))
        // With the geocoder throwing, the screen must still name the point Санкт-Петербург, so
        // that name comes from a source other than Geocoder.
        assertTrue(idleUntil { text(map, R.id.suggestQuery) == "Санкт-Петербург" && map.findViewById<TextView>(R.id.nextButton).isEnabled })
    }

    @Test
    fun suggestionNames() {
        Prefs.setPreference(app, "__LATITUDE__", "55.75")
        Prefs.setPreference(app, "__LONGITUDE__", "37.61")
        Prefs.setPreference(app, "__CITYNAME__", "Москва")
        val map = Robolectric.buildActivity(MapActivity::class.java, Intent().putExtra("mode", "selectOfferPlace")).setup().get()
        // Thirteen items go in directly. The one with a null title and the one with a null uri are
        // dropped, Россия, prefixes are removed while other names stay as given, and the list
        // stops at eight names: 3 plus the first 5 houses.
        map.onResponse(listOf(SuggestItem("Россия, Москва, Тверская улица", "geo:55.76,37.60"), SuggestItem("Москва,Арбат", "geo:55.75,37.59"),
            SuggestItem("Кремль", "geo:55.75,37.61"), SuggestItem(null, "geo:55.7,37.6"), SuggestItem("Россия, Химки", null)) +
            (1..8).map { SuggestItem("Россия, Москва, дом $it", "geo:55.7,37.6") })
        assertEquals(listOf("Москва, Тверская улица", "Москва,Арбат", "Кремль") + (1..5).map { "Москва, дом $it" }, names(map))
    }
}
