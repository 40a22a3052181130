package dev.melbetia

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * Fires every ~2 min via an alarm, runs a guardian tick and re-arms itself.
 * Falls back to an inexact alarm when exact alarms are not allowed.
 */
class ReviveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A failing tick must not stop the alarm from being re-armed below.
        runCatching { Guardian.tick(context) }
        schedule(context, true)
    }

    companion object {
        private const val DELAY = 2 * 60_000L
        /**
         * Kept per process and starts at 0, so the first call after a process start is never
         * debounced.
         */
        @Volatile private var scheduledAt = 0L

        fun schedule(ctx: Context, force: Boolean = false) {
            val now = SystemClock.elapsedRealtime()
            // Debounce: unless forced, set a fresh alarm at most once a minute.
            if (!force && now - scheduledAt < 60_000L) return
            scheduledAt = now
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            // The same request code and intent reuse one PendingIntent, so a new alarm replaces
            // the pending one instead of adding another.
            val pi = PendingIntent.getBroadcast(
                ctx, 0, Intent(ctx, ReviveReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            runCatching {
                // canScheduleExactAlarms exists only from Android 12 (S), so older versions always
                // take the exact path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + DELAY, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + DELAY, pi)
                }
            }
        }
    }
}
