/*
 * Receives Firebase Cloud Messaging callbacks: it stores each new token in Prefs and turns data
 * messages into notifications or a topic subscription. onMessageReceived logs the payload and
 * stops unless a non-empty user id is stored under "__USER__". It then routes on the data key
 * "type_id": "1" shows a chat notification, "4" shows a detail notification, "5" shows a generic
 * one, and "6" subscribes to a topic. Each show method first ensures the shared channel
 * "my_channel_01" on Android O and later, then posts with its own tag and id scheme.
 */
package ru.fenretia.talnoria

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.talnoria.Prefs
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.fenretia.talnoria.activities.DetailActivity
import ru.fenretia.talnoria.activities.MainActivity
import ru.fenretia.talnoria.activities.MessageActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * FCM calls this when a token is issued or refreshed; the latest one overwrites the stored
     * value.
     */
    override fun onNewToken(token: String) {
        Prefs.setPreference(applicationContext, "__FCMTOKEN__", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
        val myUserId: String = Prefs.getPreference(applicationContext, "__USER__", "")
        Log.d(TAG, "Message Notification my_user_id: $myUserId")
        // With no stored user id, nothing past the logging runs, so no notification is shown and
        // no topic is joined.
        if (myUserId.isEmpty()) return;

        // Only the data payload drives behaviour; a message with just a notification part ends
        // here after logging.
        if (remoteMessage.data.containsKey("type_id")) {
            val typeIdMessage: String? = remoteMessage.data["type_id"]
            Log.d(TAG, "Message Notification type_id: $typeIdMessage")
            // Any other or absent type_id matches no branch and is ignored; missing data keys
            // reach the show methods as null.
            when (typeIdMessage) {
                "1" -> showMessageNotification(
                    remoteMessage.data["title"],
                    remoteMessage.data["body"],
                    remoteMessage.data["user_id"]
                )
                "4" -> showDetailNotification(
                    remoteMessage.data["title"],
                    remoteMessage.data["body"],
                    remoteMessage.data["parsed_id"]
                )
                "5" -> showDefaultNotification(
                    remoteMessage.data["tag"],
                    remoteMessage.data["title"],
                    remoteMessage.data["body"]
                )
                "6" ->
                    FirebaseMessaging.getInstance()
                        .subscribeToTopic("cityroom-${remoteMessage.data["cityroom_id"]}")
            }

        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun showDefaultNotification(tag: String?, title: String?, message: String?) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Math.random() is in [0, 1), so id lies in 0 until Int.MAX_VALUE. It serves as both the
        // notification id and the PendingIntent request code, so default notifications rarely
        // replace each other.
        val id: Int = (Math.random() * Int.MAX_VALUE).toInt()
        // Notification channels exist only from API 26; creating an existing channel id again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            val channel = NotificationChannel(
                "my_channel_01", "Уведомления",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager?.createNotificationChannel(channel)
        }
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_splash)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)

        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; tapping opens MainActivity with
        // no extras.
        val notificationPendingIntent = PendingIntent.getActivity(
            this, id, notificationIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
        notificationBuilder.setContentIntent(notificationPendingIntent)

        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The tag comes from the payload and may be null; together with the random id it gives
        // each call its own slot.
        notificationManager.notify(tag, id, notificationBuilder.build())
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun showMessageNotification(title: String?, message: String?, userId: String?) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Fallback id, used only when userId is missing or not a number.
        val id: Int = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            val channel = NotificationChannel(
                "my_channel_01", "Уведомления",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager?.createNotificationChannel(channel)
        }
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_splash)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)

        // Without a user id the notification gets no content intent, so tapping it opens nothing.
        if (!userId.isNullOrEmpty()) {
            Log.d(TAG, "sendMessageNotification: $userId")
            val notificationIntent = Intent(this, MessageActivity::class.java);
            notificationIntent.putExtra("user_id", userId);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    this, userId.toIntOrNull() ?: id, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            )
        }
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        Log.d(TAG, "sendMessageNotification notify")
        // Tag "message" plus the numeric user id means a new message from the same user replaces
        // that user's earlier notification, e.g. user_id "42" gives ("message", 42). Without a
        // numeric user_id, all such notifications share id 0.
        notificationManager.notify("message", userId?.toIntOrNull() ?: id, notificationBuilder.build())

        // send broadcast
        val intent = Intent("fcm_message")
        // Sent after the notification is posted, with action "fcm_message" and no extras, to
        // signal any registered receiver that a message arrived.
        applicationContext.sendBroadcast(intent)
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun showDetailNotification(title: String?, message: String?, parsedId: String?) {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Fallback id, used only when parsedId is missing or not a number.
        val id: Int = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            val channel = NotificationChannel(
                "my_channel_01", "Уведомления",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager?.createNotificationChannel(channel)
        }
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_splash)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)

        if (!parsedId.isNullOrEmpty()) {
            val notificationIntent = Intent(this, DetailActivity::class.java);
            notificationIntent.putExtra("parsed_id", parsedId);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    this, parsedId.toIntOrNull() ?: id, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            )
        }
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The "parsed" tag keeps these apart from chat notifications with the same number, e.g.
        // parsed_id "17" gives ("parsed", 17) and user_id "17" gives ("message", 17).
        notificationManager.notify("parsed", parsedId?.toIntOrNull() ?: id, notificationBuilder.build())

    }

    companion object {
        /**
         * Log tag used by every Log.d call in this service.
         */
        private const val TAG = "MyFirebaseMsgService"
    }

}
