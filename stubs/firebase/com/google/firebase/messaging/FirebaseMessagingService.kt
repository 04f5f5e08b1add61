// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging):
// a Service whose subclass hears new tokens and incoming messages.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    /**
     * Nothing in this stub ever calls onNewToken or onMessageReceived, whereas Firebase's service
     * calls them for new tokens and incoming messages.
     */
    open fun onNewToken(token: String) {
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    final override fun onBind(intent: Intent?): IBinder? = null
}
