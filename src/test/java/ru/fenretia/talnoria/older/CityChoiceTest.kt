/*
 * Runs the country-then-city picker end to end against the stub server. Clicking the first country
 * must start SelectCityActivity, and that same intent builds the city screen, whose rows load
 * asynchronously. The search field then narrows the rows. Picking a row must finish the screen
 * with RESULT_OK and the choice in the result extras.
 */
package ru.fenretia.talnoria.older

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.SelectCityActivity
import ru.fenretia.talnoria.activities.SelectCountryActivity
import ru.fenretia.talnoria.idleUntil

@RunWith(RobolectricTestRunner::class)
class CityChoiceTest {
    @get:Rule val server = StubServerRule()

    /**
     * Builds each row's view through the adapter, so it reads what the list would draw even when
     * the ListView has laid out no children. Each row view is taken to be a TextView.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        (list.adapter.getView(it, null, list) as TextView).text.toString()
    }

    @Test
    fun countryThenCityFilteredByQueryReturnsThePick() {
        val country = Robolectric.buildActivity(SelectCountryActivity::class.java).setup().get()
        val countries = country.findViewById<ListView>(R.id.list_view)
        assertEquals(listOf("Россия", "Украина", "Республика Беларусь", "Казахстан"), rows(countries))
        // Position 0 is Россия, the first row asserted above.
        shadowOf(countries).performItemClick(0)
        val intent = shadowOf(country).nextStartedActivity
        assertEquals(SelectCityActivity::class.java.name, intent.component!!.className)

        val city = Robolectric.buildActivity(SelectCityActivity::class.java, intent).setup().get()
        val cities = city.findViewById<ListView>(R.id.list_view)
        // City rows arrive asynchronously, hence idleUntil rather than a direct read. Киев must be
        // absent from the list for Россия.
        assertTrue(idleUntil { rows(cities).containsAll(listOf("Москва", "Казань", "Химки")) })
        assertFalse("Киев" in rows(cities))
        val search = city.findViewById<EditText>(R.id.inputSearch)
        search.setText("Нигдеград")
        assertTrue(idleUntil { rows(cities).isEmpty() })
        // The lower-case query must still match the capitalised row: каз keeps Казань and drops
        // Москва and Химки.
        search.setText("каз")
        assertTrue(idleUntil { rows(cities) == listOf("Казань") })

        shadowOf(cities).performItemClick(0)
        assertTrue(city.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(city).resultCode)
        // The city's id and name come back under the country_id and country_name keys, here 3 and
        // Казань.
        assertEquals("3", shadowOf(city).resultIntent.getStringExtra("country_id"))
        assertEquals("Казань", shadowOf(city).resultIntent.getStringExtra("country_name"))
    }
}
