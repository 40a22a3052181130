package dev.melbetia

import android.app.Application
import dev.melbetia.filter.Filters

/** Initialises stats and filters and schedules the keep-alive job and the
 *  revive alarm at process start. */
class ShieldApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Stats.init(this)
        Filters.reload(this)
        KeepAliveJob.schedule(this)
        // force skips the one-minute debounce, so every process start sets a fresh alarm.
        ReviveReceiver.schedule(this, force = true)
    }
}
