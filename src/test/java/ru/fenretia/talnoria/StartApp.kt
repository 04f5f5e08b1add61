/*
 * Smoke run of the app's first screens. It starts the stub server and builds
 * LocationPermissionActivity. Twice it clicks that screen's next button and builds whatever
 * activity the click started. It prints every visible, non-blank text of each screen. The waits
 * drive the paused main looper until the next button is enabled, or until the third screen shows
 * more than 20 texts.
 */
package ru.fenretia.talnoria

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.activities.LocationPermissionActivity

/**
 * The start (README): runs the app from its launcher under Robolectric against the stub server and
 * prints what each screen shows. Not part of the default test run (its name is no test's name).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServerRule.start()
        var activity: Activity = Robolectric.buildActivity(LocationPermissionActivity::class.java).setup().get()
        show(activity)
        activity.findViewById<View>(R.id.nextButton2).performClick()
        activity = next(activity)
        idleUntil { activity.findViewById<View>(R.id.nextButton).isEnabled }
        show(activity)
        activity.findViewById<View>(R.id.nextButton).performClick()
        activity = next(activity)
        // The third screen gets a longer wait, up to 15 seconds.
        idleUntil(15_000) { texts(activity.window.decorView).size > 20 }
        show(activity)
    }

    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        // Robolectric only records the started intent, so the activity it names is built here and
        // receives that intent.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
    }

    private fun show(activity: Activity) {
        println("=== " + activity.javaClass.simpleName)
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    /**
     * Depth-first walk that drops a hidden view together with its whole subtree; e.g. a GONE
     * layout holding five TextViews adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
