/*
 * End-to-end check of leaving a review on another user's profile. The test signs in, creates a
 * second user at the stub server and opens that profile. It follows the comment button into
 * CommentActivity, then walks the warning dialog, the length and rating checks, the successful
 * submit and the moderation toast. It then reopens CommentActivity to show that no new warning
 * appears. Last, it reopens the profile and finds the review at the top, with its stars and the
 * user's rating.
 */
package ru.fenretia.talnoria.account

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.fenretia.talnoria.R
import ru.fenretia.talnoria.StubServerRule
import ru.fenretia.talnoria.activities.*
import ru.fenretia.talnoria.api
import ru.fenretia.talnoria.idleUntil
import ru.fenretia.talnoria.signIn

@RunWith(RobolectricTestRunner::class)
class CommentTest {
    @get:Rule val server = StubServerRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new ProfileActivity, so reopening it loads the profile from the server
     * again.
     */
    private fun profile(userId: String): ProfileActivity {
        val intent = Intent(context, ProfileActivity::class.java).putExtra("user_id", userId)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    @Test
    fun reviewAfterTheWarningAppearsInTheProfile() {
        signIn(context)
        // A second login with its own random token, so the signed-in user reviews someone else;
        // this user is not stored in preferences.
        val user = api("login", "vk_token" to "test-vk-" + UUID.randomUUID()).getString("user_id")
        val from = profile(user)
        assertTrue(idleUntil { from.findViewById<Button>(R.id.buttonComment).isShown })
        from.findViewById<Button>(R.id.buttonComment).performClick()
        val intent = shadowOf(from).nextStartedActivity

        // This first warning is cancelled, not confirmed, so the second launch must show a new
        // one: a cancelled warning does not count as seen.
        Robolectric.buildActivity(CommentActivity::class.java, intent).setup()
        val ignored = ShadowDialog.getLatestDialog() as AlertDialog
        ignored.cancel()
        val review = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning !== ignored && warning.isShowing)
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val text = review.findViewById<EditText>(R.id.commentInput)
        val submit = review.findViewById<Button>(R.id.submitButton)
        text.setText("  Хорошо  ")
        submit.performClick()
        // A short text is refused with a snackbar; the ?. calls keep the wait going while no
        // snackbar view exists yet.
        assertTrue(idleUntil { review.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == "Отзыв должен содержать более 10 символов" })
        text.setText("Всё отдал вовремя, спасибо")
        submit.performClick() // no stars given: the server refuses, and the review stays
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Поставьте оценку от 1 до 5" && submit.isEnabled })
        assertTrue(!review.isFinishing && text.text.toString() == "Всё отдал вовремя, спасибо")
        // With a 4-star rating and the long text the submit succeeds, closes the screen and opens
        // MainActivity.
        review.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        submit.performClick()
        assertTrue(idleUntil { review.isFinishing })
        assertEquals("Спасибо, Ваш отзыв отправлен и появится после прохождения модерации.", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(review).nextStartedActivity.component!!.className)

        // After a confirmed warning and a sent review, a third launch creates no dialog: the
        // latest one is still the confirmed warning.
        Robolectric.buildActivity(CommentActivity::class.java, intent).setup()
        assertSame(warning, ShadowDialog.getLatestDialog())
        val shown = profile(user)
        val list = shown.findViewById<RecyclerView>(R.id.rv)
        assertTrue(idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Всё отдал вовремя, спасибо", row.findViewById<TextView>(R.id.comment_description).text.toString())
        assertEquals(4f, row.findViewById<RatingBar>(R.id.comment_rate).rating)
        assertTrue(idleUntil { shown.findViewById<TextView>(R.id.userRate).text.toString() == "Рейтинг: 4.0" })
    }
}
