/*
 * Feeds FCM data payloads straight into MyFirebaseMessagingService.onMessageReceived and checks
 * what each type_id produces. Type 1 gives a message notification that opens MessageActivity and
 * also sends the fcm_message broadcast. Type 4 gives a parsed notification that opens
 * DetailActivity, type 5 a tagged notification that opens MainActivity, and type 6 a topic
 * subscription. Notifications are keyed by tag and the id from the payload, so a second push with
 * a new id is added beside the first. Without a stored __USER__, nothing is shown, broadcast or
 * subscribed. The topic name is made unique per run with nanoTime.
 */
package ru.fenretia.talnoria.messaging

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import app.talnoria.Prefs
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenretia.talnoria.MyFirebaseMessagingService
import ru.fenretia.talnoria.activities.DetailActivity
import ru.fenretia.talnoria.activities.MainActivity
import ru.fenretia.talnoria.activities.MessageActivity

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    /**
     * A type 6 push carries only the part after the prefix, and the service must subscribe to the
     * full cityroom- topic.
     */
    private val room = "cityroom-" + System.nanoTime()

    @Test
    fun eachTypeShowsItsNotificationOrSubscribes() {
        Prefs.setPreference(app, "__USER__", "7")
        push("type_id" to "1", "title" to "Anna", "body" to "Is the sofa still there?", "user_id" to "42")
        push("type_id" to "4", "title" to "New record", "body" to "Sofa", "parsed_id" to "3001")
        push("type_id" to "5", "title" to "News", "body" to "Update", "tag" to "news")
        push("type_id" to "6", "cityroom_id" to room.removePrefix("cityroom-"))

        val message = shadowOf(manager).getNotification("message", 42)
        assertEquals("Anna", NotificationCompat.getContentTitle(message))
        assertEquals("Is the sofa still there?", NotificationCompat.getContentText(message))
        assertEquals(MessageActivity::class.java.name to "42", opens(message, "user_id"))
        // Type 1 also notifies the app through an fcm_message broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "fcm_message" })
        assertEquals(DetailActivity::class.java.name to "3001", opens(shadowOf(manager).getNotification("parsed", 3001), "parsed_id"))
        val news = manager.activeNotifications.single { it.tag == "news" }.notification
        assertEquals("News", NotificationCompat.getContentTitle(news))
        assertEquals(MainActivity::class.java.name to null, opens(news, "none"))
        // Type 6 posts no notification, so exactly three are active.
        assertEquals(3, manager.activeNotifications.size)

        // New ids for the same types must add notifications rather than replace the earlier ones.
        push("type_id" to "1", "title" to "Boris", "body" to "Hi", "user_id" to "43")
        push("type_id" to "4", "title" to "New record", "body" to "Bike", "parsed_id" to "3002")
        assertEquals(MessageActivity::class.java.name to "43", opens(shadowOf(manager).getNotification("message", 43), "user_id"))
        assertEquals(DetailActivity::class.java.name to "3002", opens(shadowOf(manager).getNotification("parsed", 3002), "parsed_id"))
        assertTrue(room in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun idsThatAreNoNumberFallBackToZero() {
        Prefs.setPreference(app, "__USER__", "7")
        // Ids that are not numbers post under id 0, while the extra keeps the raw value, as "abc"
        // shows.
        push("type_id" to "1", "title" to "System", "body" to "Hi", "user_id" to "")
        push("type_id" to "4", "title" to "New record", "body" to "Chair", "parsed_id" to "abc")
        assertEquals("System", NotificationCompat.getContentTitle(shadowOf(manager).getNotification("message", 0)))
        assertEquals(DetailActivity::class.java.name to "abc", opens(shadowOf(manager).getNotification("parsed", 0), "parsed_id"))
    }

    @Test
    fun withoutUserNothingHappensAndNewTokenIsStored() {
        // No __USER__ is stored in this test, so these pushes must leave no notification,
        // broadcast or topic.
        push("type_id" to "1", "title" to "Anna", "body" to "Hi", "user_id" to "42")
        push("type_id" to "5", "title" to "News", "body" to "Update", "tag" to "news")
        push("type_id" to "6", "cityroom_id" to room.removePrefix("cityroom-"))
        assertEquals(0, manager.activeNotifications.size)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertFalse(room in FirebaseMessaging.getInstance().topics)

        // onNewToken stores the token even though no user is stored.
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", Prefs.getPreference(app, "__FCMTOKEN__", ""))
    }

    /**
     * Every payload also carries a from key next to the given pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(bundleOf("from" to "sender", *data)))

    /**
     * Reads the intent wrapped in the notification's PendingIntent and returns its target class
     * with one string extra, or null when that extra is absent.
     */
    private fun opens(notification: Notification, extra: String): Pair<String, String?> =
        shadowOf(notification.contentIntent).savedIntent.let { it.component!!.className to it.getStringExtra(extra) }
}
