package com.daldadex.booklis.jobs

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.services.DownloadBookServices

/**
 * Starts the download service only while some queued book is not yet marked downloaded in
 * "DownloadedBooks".
 */
class DownloadBooksJobService: JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (!checkIfAllBooksDownloaded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background job must start a service as a foreground service.
                startForegroundService(Intent(applicationContext, DownloadBookServices::class.java))
            } else {
                startService(Intent(applicationContext, DownloadBookServices::class.java))
            }
        }
        // The started service does the downloading on its own, so no work of this job goes on.
        return false
    }

    /**
     * An empty download list counts as all downloaded; any RuntimeException while reading counts
     * as not downloaded. Callers outside the job pass their own context.
     */
    fun checkIfAllBooksDownloaded(context: Context = this): Boolean {
        try {
            val res = BooksBDHelper(context).readToDownload()
            val sPreferences: SharedPreferences =
                context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            val existing_list = sPreferences.all
            if (res.size > 0) {
                for (row in res) {
                    // A book counts as downloaded only when its id is stored with the value true
                    if (existing_list.containsKey(row.id.toString())
                        && (!existing_list.containsKey(row.id.toString()) || existing_list.get(row.id.toString()) == true)
                    ) {
                        // A missing key or any value other than true ends the scan with false at
                        // the first such book.
                        continue;
                    } else {
                        return false
                    }
                }
            }
            return true
        } catch (e: RuntimeException) { }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
