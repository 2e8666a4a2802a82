/*
 * Plain stand-in for firebase-iid's InstanceIdResult: the push registration token that
 * FirebaseInstanceId's task answers with.
 */
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
