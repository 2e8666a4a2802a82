/*
 * Plain stand-in for firebase-messaging's FirebaseMessagingService (17.x call form; push is not
 * rebuilt): an android.app.Service, so a subclass is a Context, with the open callbacks
 * onMessageReceived(RemoteMessage) and onNewToken(String). No push arrives by itself: the host (a
 * test or the start runner) creates the service and calls these with what it wants to deliver.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }

    /** Nothing binds to it; messages come through the callbacks above. */
    override fun onBind(intent: Intent?): IBinder? = null
}
