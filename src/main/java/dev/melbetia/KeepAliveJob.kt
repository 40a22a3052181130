package dev.melbetia

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Periodic keep-alive. Calls [Guardian.tick] every 15 min via [JobScheduler],
 * with `setPersisted(true)` so it survives a reboot.
 *
 * Scheduling is skipped when the job is already pending.
 */
class KeepAliveJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Never let a failing tick escape the job.
        runCatching { Guardian.tick(this) }
        return false                                 // job done; no async work
    }

    override fun onStopJob(params: JobParameters): Boolean = true   // let the system reschedule

    companion object {
        private const val ID = 0x1267                // stable job id keeps re-schedule idempotent

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            if (js.getPendingJob(ID) != null) return // already queued — idempotent
            runCatching {
                js.schedule(
                    JobInfo.Builder(ID, ComponentName(ctx, KeepAliveJob::class.java))
                        .setPeriodic(900_000L)
                        .setPersisted(true)
                        .build(),
                )
            }
        }
    }
}
