/*
 * Drives the onboarding flow under Robolectric against the stub server. A
 * LocationPermissionActivity is built and one of its buttons is clicked, then the MapActivity it
 * started is rebuilt from the recorded intent. One test takes the manual path: the chosen city's
 * coordinates and name must land in Prefs and reach the server. The other takes the automatic path
 * and checks that fine location is requested.
 */
package ru.fenretia.talnoria.feed

import android.Manifest
import android.view.View
import android.widget.TextView
import app.talnoria.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.LocationPermissionActivity
import ru.fenretia.talnoria.activities.MainActivity
import ru.fenretia.talnoria.activities.MapActivity
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets up the permission screen, clicks the given button and asserts that the screen finishes
     * itself. The intent it started, read from its shadow, is then used to set up the MapActivity,
     * so the map receives exactly the extras the button put in.
     */
    private fun openMap(button: Int): MapActivity {
        val start = Robolectric.buildActivity(LocationPermissionActivity::class.java).setup().get()
        start.findViewById<View>(button).performClick()
        assertTrue(start.isFinishing)
        return Robolectric.buildActivity(MapActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
    }

    @Test
    fun aCityChosenWithoutPermissionIsSavedAndTheMainScreenOpens() {
        // Signing in first yields the user id whose longitude is looked up on the server at the
        // end.
        val user = signIn(app).getString("user_id")
        val map = openMap(R.id.nextButton2)
        val next = map.findViewById<View>(R.id.nextButton)
        // Robolectric's Geocoder knows no address, so the name comes from getLocationName.
        assertTrue(idleUntil { next.isEnabled })
        assertEquals("Москва", map.findViewById<TextView>(R.id.suggestQuery).text.toString())
        // A null last requested permission shows this path never asked for location.
        assertNull(shadowOf(map).lastRequestedPermission)

        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        // Coordinates and city name are stored as strings; with an empty default, a missing key
        // fails the comparison instead of throwing.
        assertEquals("55.7537147", Prefs.getPreference(app, "__LATITUDE__", ""))
        assertEquals("37.6176958", Prefs.getPreference(app, "__LONGITUDE__", ""))
        assertEquals("Москва", Prefs.getPreference(app, "__CITYNAME__", ""))
        // The server update arrives asynchronously, so the stored longitude is polled rather than
        // read once.
        assertTrue(idleUntil { serverUser(user, "lng") == 37.6176958 })
    }

    @Test
    fun theAutomaticChoiceAsksForTheLocation() {
        // nextButton on the permission screen is the automatic choice; the map must then ask for
        // exactly one permission.
        val map = openMap(R.id.nextButton)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(map).lastRequestedPermission.requestedPermissions.toList())
    }
}
