/*
 * Plain stand-in for firebase-iid's FirebaseInstanceId (17.x call form; push needs Google's
 * services, so it is not rebuilt): getInstance().getInstanceId() gives a real, already successful
 * com.google.android.gms.tasks.Task holding an InstanceIdResult whose token is the stand-in's own:
 * a random UUID made once per process.
 */
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val result = InstanceIdResult(UUID.randomUUID().toString())

    fun getInstanceId(): Task<InstanceIdResult> = Tasks.forResult(result)

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}
