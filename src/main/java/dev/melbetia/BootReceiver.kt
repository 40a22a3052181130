package dev.melbetia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.melbetia.vpn.FilterVpnService

/**
 * Re-establishes the safety net on power cycle: restarts the filter, re-enables
 * the screen guard while the lock is enforcing, and schedules the keep-alive job.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        runCatching { FilterVpnService.start(context) }
        if (Lock.isEnforcing(context)) Guardian.ensureAccessibility(context)
        KeepAliveJob.schedule(context)
    }
}
