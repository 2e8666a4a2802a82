/*
 * Schedules UserSyncJobService as a periodic 30-minute job on any network when the user-data sync
 * broadcast arrives. Other actions and null intents are ignored.
 */
package com.daldadex.booklis.receivers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.daldadex.booklis.jobs.UserSyncJobService

import java.util.concurrent.TimeUnit

class SyncJobsReceiver : BroadcastReceiver() {
    /**
     * Differs from the download job IDs 101 and 70, since reusing one would replace that job.
     */
    private val userSyncJobID = 100

    override fun onReceive(context: Context, intent: Intent?) {
        if(intent != null && intent.action.equals(ACTION_SYNC_USER_DATA)) {
            runUserSync(context)
        }
    }

    val ACTION_SYNC_USER_DATA = "ACTION_SYNC_USER_DATA"

    private fun runUserSync(context: Context) {
        // An IllegalArgumentException from building or scheduling is swallowed, so the receiver
        // returns with no job scheduled.
        try {
            val componentName = ComponentName(context, UserSyncJobService::class.java)
            val jobInfo = JobInfo.Builder(userSyncJobID, componentName);
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            jobInfo.setRequiresDeviceIdle(false)
            jobInfo.setRequiresCharging(false)
            jobInfo.setPeriodic(TimeUnit.MINUTES.toMillis(30))
            // Linear backoff gives retry delays of 5 s, 10 s, 15 s and so on.
            jobInfo.setBackoffCriteria(TimeUnit.SECONDS.toMillis(5), JobInfo.BACKOFF_POLICY_LINEAR)
            val jobSchedule = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobSchedule.schedule(jobInfo.build())
        } catch(e: IllegalArgumentException) {
            // scheduling failures are ignored
        }
    }
}
