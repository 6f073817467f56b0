// Stand-in for Firebase Cloud Messaging, whose push service can't be reached from here. The token
// is made once for this process; the token task fails only when a test's own call sets failure.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Completes at once with a random UUID, unlike Firebase, which obtains a registration token
     * from its servers.
     */
    val token: Task<String>
        get() = failure?.let { Tasks.forException<String>(it) } ?: Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN = UUID.randomUUID().toString()
        private val INSTANCE = FirebaseMessaging()

        @Volatile
        var failure: Exception? = null

        fun getInstance() = INSTANCE
    }
}
