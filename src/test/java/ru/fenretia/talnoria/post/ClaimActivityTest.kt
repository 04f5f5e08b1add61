/*
 * Drives ClaimActivity through a recreation, a too-short description and an accepted one, checking
 * that the spinner's items survive, a length snackbar appears, and a sent claim is printed to
 * standard output, thanked with a toast and finishes the activity.
 */
package ru.fenretia.talnoria.post

import android.content.*
import android.os.Looper
import android.widget.*
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.fenretia.talnoria.*
import ru.fenretia.talnoria.activities.*

@RunWith(RobolectricTestRunner::class)
class ClaimActivityTest {
    @get:Rule val server = StubServerRule()
    @get:Rule val spinners = RealSpinners()

    @Test
    fun complaint() {
        val controller = Robolectric.buildActivity(ClaimActivity::class.java, Intent().putExtra("parsed_id", "4")).setup()
        controller.get().findViewById<Spinner>(R.id.claimSpinner).setSelection(3)
        // Runs pending main-looper work so the selection lands before recreation.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.recreate().get() // turned: the kept choice comes back before any row view exists
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, activity.findViewById<Spinner>(R.id.claimSpinner).count)
        val description = activity.findViewById<TextView>(R.id.descriptionInput)
        // Too short, so submit must be refused rather than sent.
        description.text = "Fake!"
        click(activity, R.id.submitButton)
        assertTrue(idleUntil { RuntimeEnvironment.getApplication().getString(R.string.description_must_be_more_than_10_characters) in snacks(activity) })

        // nanoTime makes the text unique, so only this submit's output can match below.
        val text = "Asks for a card prepayment " + System.nanoTime()
        description.text = text
        val log = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush pushes each println into the buffer at once.
        System.setOut(PrintStream(log, true))
        try {
            click(activity, R.id.submitButton)
            assertTrue(idleUntil { activity.isFinishing })
        } finally {
            // Restored in finally so a failed wait leaves later tests printing normally.
            System.setOut(stdout)
        }
        assertTrue(log.toString().contains("claim 4 on post 4: $text"))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.thank_you_your_complaint_has_been_sent_and_will_be_considered),
            ShadowToast.getTextOfLatestToast())
    }
}
