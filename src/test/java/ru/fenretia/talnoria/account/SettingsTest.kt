package ru.fenretia.talnoria.account

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.talnoria.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.*
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val server = StubServerRule()
    private val context = RuntimeEnvironment.getApplication()

    private fun switches(settings: SettingsActivity): List<SwitchPreferenceCompat> {
        val screen = settings.fragment.preferenceScreen
        return (0 until screen.preferenceCount).map { screen.getPreference(it) }.filterIsInstance<SwitchPreferenceCompat>()
    }

    @Test
    fun cityThemeAndNotificationSwitches() {
        val token = signIn(context).getString("token")
        Prefs.setPreference(context, "__CITYNAME__", "Казань")
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        val city = settings.fragment.findPreference<Preference>("city")!!
        assertEquals("Казань", city.summary)
        city.performClick()
        shadowOf(settings).nextStartedActivity.let {
            assertEquals(MapActivity::class.java.name, it.component!!.className)
            assertEquals("selectCity", it.getStringExtra("mode"))
        }

        assertTrue(idleUntil { switches(settings).size == 6 })
        val pets = switches(settings).single { it.title == "Pets" }
        assertTrue(pets.isChecked)
        pets.performClick()
        fun petsSelected() = api("getNotifySettings", "token" to token, "lang" to "en").getJSONArray("notifysettings")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("category_id") == "5" }.getString("category_selected") }
        assertTrue(idleUntil { petsSelected() == "0" })
        pets.performClick()
        assertTrue(idleUntil { petsSelected() == "1" })

        settings.fragment.findPreference<ListPreference>("theme")!!.performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() != null })
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertTrue(idleUntil { controller.get() !== settings })
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        val theme = controller.get().fragment.findPreference<ListPreference>("theme")!!
        assertEquals("Светлая" to "2", theme.summary to theme.value)
    }

    @Test
    fun themeValuesMapToNightModes() {
        val theme = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().fragment.findPreference<ListPreference>("theme")!!
        assertEquals("Как в системе", theme.summary)
        for ((value, mode, stored, summary) in listOf(
            listOf("3", AppCompatDelegate.MODE_NIGHT_YES, "2", "Тёмная"),
            listOf("1", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "-1", "Как в системе"))) {
            assertTrue(theme.callChangeListener(value))
            assertEquals(listOf(mode, stored, summary), listOf(AppCompatDelegate.getDefaultNightMode(),
                Prefs.getPreference(context, "__NIGHTMODE__", ""), theme.summary))
        }
    }

    @After
    fun dayNightBack() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}
