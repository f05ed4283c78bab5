package com.sytetix.android.me.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.sytetix.android.me.app.SytetixMeMessenger

/**
 * Job that refreshes the messenger once a network connection is available.
 */
class OnConnectionReadyJobService : JobService() {

    companion object {
        /**
         * Fixed id, so scheduling again replaces any pending job with this id rather than adding a
         * second one.
         */
        private const val JOB_ID = 1000

        /**
         * Creates a JobInfo that will run {@link OnConnectionReadyJobService} when any type of connection is
         * available.
         *
         * @return {@link JobInfo} which can be submitted to {@link android.app.job.JobScheduler#schedule(JobInfo)}.
         */
        fun runJobWhenAnyConnectionAvailable(context: Context): JobInfo {
            val mJobService = ComponentName(context, OnConnectionReadyJobService::class.java)
            val builder = JobInfo.Builder(JOB_ID, mJobService)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

            return builder.build()
        }
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        SytetixMeMessenger.refresh()
        // Returning false tells the system the work is complete when this method returns.
        return false
    }

    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true
    }
}
