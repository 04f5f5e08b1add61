/*
 * Settings screen tests. The city row shows the stored city name and opens the map in
 * city-choosing mode. One switch per notification category is loaded from the server, and each
 * toggle is saved there. The theme list sets AppCompat's night mode and recreates the screen
 * exactly once. A second test maps each theme value to a night mode, a stored preference and a
 * summary, and @After resets the night mode for the other tests in the JVM.
 */
package ru.fenretia.talnoria.account

import android.app.Activity
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle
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
import ru.fenretia.talnoria.feed.settle
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val server = StubServerRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the top-level switches of the preference screen, in screen order.
     */
    private fun switches(settings: SettingsActivity): List<SwitchPreferenceCompat> {
        val screen = settings.fragment.preferenceScreen
        return (0 until screen.preferenceCount).map { screen.getPreference(it) }.filterIsInstance<SwitchPreferenceCompat>()
    }

    @Test
    fun cityThemeAndNotificationSwitches() {
        val token = signIn(context).getString("token")
        Prefs.setPreference(context, "__CITYNAME__", "Казань")
        // activities that earlier tests in this JVM left running would be recreated by the theme change too
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        val city = settings.fragment.findPreference<Preference>("city")!!
        assertEquals("Казань", city.summary)
        city.performClick()
        shadowOf(settings).nextStartedActivity.let {
            assertEquals(MapActivity::class.java.name, it.component!!.className)
            assertEquals("selectCity", it.getStringExtra("mode"))
        }

        // Six category switches appear once the notification settings reply has been handled.
        assertTrue(idleUntil { switches(settings).size == 6 })
        val pets = switches(settings).single { it.title == "Pets" }
        assertTrue(pets.isChecked)
        pets.performClick()
        // Reads the category's selected flag straight from the server, "1" for on and "0" for off,
        // so each click is waited on until it is saved.
        fun petsSelected() = api("getNotifySettings", "token" to token, "lang" to "en").getJSONArray("notifysettings")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("category_id") == "5" }.getString("category_selected") }
        assertTrue(idleUntil { petsSelected() == "0" })
        pets.performClick()
        assertTrue(idleUntil { petsSelected() == "1" })

        // Counts activity creations from here on: the theme change must build exactly one
        // activity, the new settings screen.
        var created = 0
        context.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { created++ }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        settings.fragment.findPreference<ListPreference>("theme")!!.performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() != null })
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // The controller holds the recreated activity, so a new instance shows that the theme
        // change restarted the screen.
        assertTrue(idleUntil { controller.get() !== settings })
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val theme = controller.get().fragment.findPreference<ListPreference>("theme")!!
        // List position 2 carries the value "3", so the summary and the value are checked
        // together.
        assertEquals("Тёмная" to "3", theme.summary to theme.value)
        settle()
        assertEquals(1, created)
    }

    @Test
    fun themeValuesMapToNightModes() {
        val theme = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().fragment.findPreference<ListPreference>("theme")!!
        assertEquals("Как в системе", theme.summary)
        // Each row holds the list value, the expected night mode, the text stored under
        // __NIGHTMODE__ and the summary. The stored text is the mode's own number: MODE_NIGHT_NO
        // is 1 and MODE_NIGHT_FOLLOW_SYSTEM is -1.
        for ((value, mode, stored, summary) in listOf(
            listOf("2", AppCompatDelegate.MODE_NIGHT_NO, "1", "Светлая"),
            listOf("1", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "-1", "Как в системе"))) {
            // callChangeListener runs the listener without a dialog; true means the value was
            // accepted.
            assertTrue(theme.callChangeListener(value))
            assertEquals(listOf(mode, stored, summary), listOf(AppCompatDelegate.getDefaultNightMode(),
                Prefs.getPreference(context, "__NIGHTMODE__", ""), theme.summary))
        }
    }

    /**
     * Night mode is process-wide, so it is reset after each test.
     */
    @After
    fun dayNightBack() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}
