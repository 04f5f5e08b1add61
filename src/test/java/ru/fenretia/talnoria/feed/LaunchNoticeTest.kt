/*
 * Robolectric tests of the dialogs MainActivity shows on start. The rules notice returns on each
 * launch until its positive button stores the acceptance. The rate dialog needs both enough days
 * since install and enough launches. launch resets the static firstLaunch flag by reflection so
 * each build counts as a new app start, and returns only a dialog this build showed.
 */
package ru.fenretia.talnoria.feed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.talnoria.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class LaunchNoticeTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    /** A new start of the app: the notice and rating checks run once per process. */
    private fun launch(): Dialog? {
        // firstLaunch is static, so without this reset only the first activity built in the
        // process would run the checks.
        MainActivity::class.java.getDeclaredField("firstLaunch").apply { isAccessible = true }.setBoolean(null, true)
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Comparing by identity with the earlier latest dialog ignores dialogs left from previous
        // launches.
        return ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing }
    }

    /** The app reads the real clock, so the days pass in the rating's own record of the install date. */
    private fun daysPass(days: Long) = app.getSharedPreferences("rate_dialog", 0).let {
        // Moves the stored install date back by days × 86,400,000 ms, e.g. 3 days = 259,200,000
        // ms; a missing date reads as 0.
        it.edit().putLong("install_date", it.getLong("install_date", 0) - days * 86_400_000).apply()
    }

    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun theRulesNoticeShowsUntilAccepted() {
        val notice = launch() as AlertDialog
        assertEquals(app.getString(R.string.dear_users), notice.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        notice.dismiss()
        assertTrue(launch() is AlertDialog)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("yes", Prefs.getPreference(app, "__ACCEPT_LICENSE__", ""))
        assertEquals(null, launch())
    }

    @Test
    fun theRateDialogWaitsFor3DaysAnd5Launches() {
        Prefs.setPreference(app, "__ACCEPT_LICENSE__", "yes")
        repeat(5) { assertEquals(null, launch()) } // 5 launches on the first day
        daysPass(3)
        // With 3 days passed, the sixth launch shows the rate dialog.
        val rate = launch() as AlertDialog
        assertEquals(app.getString(R.string.my_own_message), rate.message())
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick() // later: counting starts again
        shadowOf(Looper.getMainLooper()).idle()
        // After "later" the launches count again: with 3 more days passed, 4 launches stay quiet
        // and the fifth shows it.
        daysPass(3)
        repeat(4) { assertEquals(null, launch()) }
        assertTrue(launch() is AlertDialog)
    }
}
