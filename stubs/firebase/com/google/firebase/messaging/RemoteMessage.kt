// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): a push
// message read from its Bundle: "from" is the sender, "gcm.notification.body" the notification's
// body, and the other string entries (not "google." or "gcm." ones) are the data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val from: String? = bundle.getString("from")

    val data: Map<String, String>

    val notification: Notification?

    init {
        val entries = LinkedHashMap<String, String>()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            // Keys such as collapse_key and message_type stay in data in this stub, whereas
            // Firebase leaves them out.
            if (value is String && key != "from" && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                entries[key] = value
            }
        }
        data = entries
        notification = bundle.getString("gcm.notification.body")?.let { Notification(it) }
    }

    class Notification(val body: String?)
}
