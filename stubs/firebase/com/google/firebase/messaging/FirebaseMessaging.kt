// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging): the push
// service is not there; the token is a random id made once per process, and topics are kept in a
// set that can be read back.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val subscribedTopics = LinkedHashSet<String>()

    /**
     * A per-process random UUID in an already-completed task; the real FirebaseMessaging gets its
     * token from the FCM service.
     */
    val token: Task<String>
        get() = Tasks.forResult(processToken)

    /** The topics subscribed to so far in this process. */
    val topics: Set<String>
        get() = synchronized(subscribedTopics) { LinkedHashSet(subscribedTopics) }

    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(subscribedTopics) { subscribedTopics.add(topic) }
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        synchronized(subscribedTopics) { subscribedTopics.remove(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        private val processToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
