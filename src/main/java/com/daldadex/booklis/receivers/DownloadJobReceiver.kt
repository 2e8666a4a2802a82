/*
 * Turns two broadcast actions into JobScheduler jobs that run DownloadBooksJobService. One job
 * repeats every 30 minutes; the other is one-off and starts within 5 to 10 seconds. Both read the
 * same stored Wi-Fi preference to choose the network condition. They use separate job IDs, so
 * scheduling one does not replace the other.
 */
package com.daldadex.booklis.receivers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.daldadex.booklis.jobs.DownloadBooksJobService

import java.util.concurrent.TimeUnit

class DownloadJobReceiver : BroadcastReceiver() {
    /**
     * Scheduling again under the same ID replaces the pending job rather than adding another, so
     * repeated broadcasts keep at most one job of each kind.
     */
    private val downloadJobID = 101
    private val downloadJobNowID = 70

    override fun onReceive(context: Context, intent: Intent?) {
        if(intent != null) {

            // A null action matches neither branch, because Kotlin's nullable equals returns false
            // instead of throwing.
            if(intent.action.equals(ACTION_DOWNLOAD_BOOKS)) {
                runDownloadJob(context)
            }

            if(intent.action.equals(ACTION_DOWNLOAD_BOOKS_NOW)) {
                runDownloadNowJob(context)
            }
        }
    }

    val ACTION_DOWNLOAD_BOOKS = "ACTION_DOWNLOAD_BOOKS"
    val ACTION_DOWNLOAD_BOOKS_NOW = "ACTION_DOWNLOAD_BOOKS_NOW"

    private fun runDownloadJob(context: Context) {
        val sharedPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // Defaults to Wi-Fi-only when the setting was never saved; the two ifs below are
        // exclusive, so exactly one network type is set.
        val onlyWifi = sharedPreferences.getBoolean("only_wifi_download", true)
        val componentName = ComponentName(context, DownloadBooksJobService::class.java)
        val jobInfo = JobInfo.Builder(downloadJobID, componentName);
        if(onlyWifi) {
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED) // wifi only
        }
        if(!onlyWifi) {
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
        jobInfo.setRequiresDeviceIdle(false)
        jobInfo.setRequiresCharging(false)
        jobInfo.setPeriodic(TimeUnit.MINUTES.toMillis(30))
        // Linear backoff makes retries wait 60 s, 120 s, 180 s and so on after successive
        // failures.
        jobInfo.setBackoffCriteria(TimeUnit.SECONDS.toMillis(60), JobInfo.BACKOFF_POLICY_LINEAR)
        val jobSchedule = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobSchedule.schedule(jobInfo.build())
    }

    private fun runDownloadNowJob(context: Context) {
        val sharedPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val onlyWifi = sharedPreferences.getBoolean("only_wifi_download", true)
        val componentName = ComponentName(context, DownloadBooksJobService::class.java)
        val jobInfo = JobInfo.Builder(downloadJobNowID, componentName);
        if(onlyWifi) {
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED) // wifi only
        }
        if(!onlyWifi) {
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
        // The job may not start before 5 s after scheduling; at the 10 s deadline it runs even if
        // the network condition is still unmet.
        jobInfo.setMinimumLatency(TimeUnit.SECONDS.toMillis(5))
        jobInfo.setOverrideDeadline(TimeUnit.SECONDS.toMillis(10))
        jobInfo.setBackoffCriteria(TimeUnit.SECONDS.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR)
        val jobSchedule = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobSchedule.schedule(jobInfo.build())
    }
}
