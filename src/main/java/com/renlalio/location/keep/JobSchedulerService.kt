package com.renlalio.location.keep

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.iLog

/**
 * 通过JobSchedule 启动一个服务
 */
class JobSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        iLog(this,"启动JobService")
        // Returning false tells the system the job is already finished, so jobFinished is never
        // called.
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // False means the job is not rescheduled when it is stopped.
        return false
    }

    companion object {
        fun startJobScheduler() {
            val jobScheduler =
                BaseConstant.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A fixed job id of 12 means scheduling again replaces any pending job with that id
            // instead of queueing another.
            val builder = JobInfo.Builder(
                12,
                ComponentName(
                    BaseConstant.context.packageName,
                    JobSchedulerService::class.java.name
                )
            ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // Any failure to schedule is only printed; the caller gets no error.
            try {
                jobScheduler.schedule(builder.build())
                iLog(this,"已发出JobService")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
