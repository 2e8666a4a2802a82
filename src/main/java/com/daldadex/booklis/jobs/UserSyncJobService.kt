/*
 * Runs a user sync as a scheduled job. It skips the work when the jwt stored in UserSettings is
 * shorter than five characters. Otherwise it checks the token through UserApi, and only if that
 * check passes does it run BillingOps.fullCheck, then UserSyncProcessing.bgSync unless AppStates
 * marks played. The job always finishes without asking to be rescheduled.
 */
package com.daldadex.booklis.jobs

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.SharedPreferences
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.support.UserSyncProcessing
import com.daldadex.booklis.utils.BillingOps
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class UserSyncJobService : JobService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        val sPreferences: SharedPreferences = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val jwt = sPreferences.getString("jwt", "")
        // A missing jwt reads as the empty default, so its length of 0 ends the job at once.
        if (jwt!!.length < 5) {
            return false;
        } else {
            // Network checks run off the main thread, so the job reports itself as still running
            // until their end calls jobFinished.
            doAsync {
                val api = UserApi(context = this@UserSyncJobService)
                val checkToken = api.checkToken()
                if (checkToken) {
                    val bilingCheck = BillingOps(this@UserSyncJobService)
                    bilingCheck.fullCheck()
                    val sPreferences: SharedPreferences =
                        this@UserSyncJobService.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
                    val played = sPreferences.getBoolean("played", false)
                    // The background sync runs only while the played flag is false or absent.
                    if (!played) {
                        val USP = UserSyncProcessing(this@UserSyncJobService)
                        USP.bgSync()
                    }
                }
                // This is reached whether or not the token check passed, and it passes false so
                // the job is not rescheduled.
                uiThread { jobFinished(params, false) }
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
