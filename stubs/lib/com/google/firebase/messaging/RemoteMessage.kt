/*
 * Plain stand-in for firebase-messaging's RemoteMessage (17.x call form): a push message's data
 * map. The constructor is public so the host (a test or the start runner) can make a message and
 * hand it to a FirebaseMessagingService's onMessageReceived.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
