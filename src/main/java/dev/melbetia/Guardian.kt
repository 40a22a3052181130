package dev.melbetia

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import dev.melbetia.filter.Updater
import dev.melbetia.guard.GuardAccessibilityService
import dev.melbetia.sync.SyncClient
import dev.melbetia.usage.ScreenTime
import dev.melbetia.vpn.FilterVpnService

/**
 * Periodic keeper of the filter and the screen guard. Each tick it:
 *
 * 1. restarts the filter VPN when it is dead or consented but not running,
 *    unless it should yield to another VPN or a recent revoke;
 * 2. resumes the screen guard once a banking app has left the foreground;
 * 3. self-heals an accessibility service that is enabled but not running;
 * 4. while the lock is enforcing, keeps selected global settings in place;
 * 5. triggers the ruleset updater and the remote sync.
 *
 * Writes to secure/global settings need WRITE_SECURE_SETTINGS and are skipped
 * without it.
 */
object Guardian {
    private const val TAG = "Guardian"

    /** Uptime of the last filter restart attempt; restarts are at most every 15 s. */
    @Volatile private var startAt: Long = 0L

    /** How long a banking app must be out of the foreground before the guard resumes. */
    private const val BANK_GRACE_MS = 15_000L

    /** Wall-clock time a foreign VPN was last seen on the default network. */
    @Volatile private var otherVpnSeenAt: Long = 0L

    /** How long a foreign VPN's presence or a revoke keeps us yielding. */
    private const val YIELD_GRACE_MS = 45_000L

    /** Cached last-scanned foreground package + scan window start. */
    @Volatile private var fgPkg: String? = null
    @Volatile private var fgScanFrom: Long = 0L
    /** Cooldown for the accessibility self-heal attempt. */
    @Volatile private var repairAt: Long = 0L
    /** Until this uptime the service is briefly off on purpose during a repair. */
    @Volatile private var repairingUntil: Long = 0L

    fun tick(ctx: Context) {
        val app = ctx.applicationContext

        // Filter (re)start: when the service is not alive, or when it is not
        // running although consent exists and we are not yielding to another
        // VPN or a recent revoke.
        val now = android.os.SystemClock.uptimeMillis()
        if (now - startAt > BANK_GRACE_MS) {
            val needsUp = !FilterVpnService.running &&
                !yielding(app) &&
                VpnService.prepare(app) == null
            if (!FilterVpnService.alive || needsUp) {
                startAt = now
                runCatching { FilterVpnService.start(app) }
                    .onFailure { Log.w(TAG, "vpn restart failed", it) }
            }
        }

        checkBankingPause(app)
        // Only acts once WRITE_SECURE_SETTINGS was granted.
        repairAccessibility(app)
        ReviveReceiver.schedule(app)

        if (Lock.isEnforcing(app)) enforceSystemSettings(app)

        Updater.maybeAutoUpdate(app)
        SyncClient.maybeSync(app)
    }

    // ── Banking whitelist (screen guard) ────────────────────────

    /** SharedPreferences storing the pause timestamp + last-seen-in-front time. */
    private fun bankPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("banking", Context.MODE_PRIVATE)

    /** True while the screen-reading guard is paused for a banking app. */
    fun bankingPaused(ctx: Context): Boolean = bankPrefs(ctx).getLong("pausedAt", 0L) != 0L

    /**
     * Pause the screen-reading guard because the banking app [pkg] is in the
     * foreground: our service is removed from `enabled_accessibility_services`.
     *
     * Once paused, a repeat call only refreshes the last-seen timestamp.
     */
    fun pauseForBanking(ctx: Context, pkg: String) {
        val now = System.currentTimeMillis()
        if (bankingPaused(ctx)) {
            bankPrefs(ctx).edit().putLong("seenAt", now).apply()
            return
        }
        if (!hasSecureSettings(ctx) || !isAccessibilityEnabled(ctx)) return
        // commit(): synchronous, so the pause timestamp is on disk before the
        // service is unbound.
        bankPrefs(ctx).edit().putLong("pausedAt", now).putLong("seenAt", now)
            .putString("pkg", pkg).commit()
        // Start the next foreground scan 5 s back, with the banking app as the
        // known foreground package.
        fgScanFrom = System.currentTimeMillis() - 5_000
        fgPkg = pkg
        runCatching {
            val cr = ctx.contentResolver
            val mine = accessibilityComponent(ctx)
            val enabled = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            val kept = enabled.split(':').filter { it.isNotBlank() && !it.equals(mine, true) }
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, kept.joinToString(":"))
            Log.i(TAG, "banking app $pkg in front: screen guard paused")
        }.onFailure { Log.w(TAG, "could not pause screen guard", it) }
    }

    /**
     * Called on every tick while paused. Either:
     *  - bank still in front  → refresh "seenAt", return
     *  - bank backgrounded   → clear the prefs and restore our entry in
     *    `enabled_accessibility_services`.
     */
    fun checkBankingPause(ctx: Context) {
        val prefs = bankPrefs(ctx)
        val pausedAt = prefs.getLong("pausedAt", 0L)
        if (pausedAt == 0L) return  // not currently paused
        val now = System.currentTimeMillis()
        val currentFg = foregroundPackage(ctx)
        if (currentFg == null) {
            // Foreground unknown (no usage access or query failed): fall back to
            // a 10-minute timeout from the moment we paused.
            val since = now - pausedAt
            if (since < 600_000L) return
        } else {
            if (Rules.isBankingApp(currentFg)) {
                prefs.edit().putLong("seenAt", now).apply()
                return
            }
            // Bank not in front. Require 15 s away since it was last seen.
            val lastSeen = prefs.getLong("seenAt", pausedAt)
            if (now - lastSeen < BANK_GRACE_MS) return
        }
        prefs.edit().clear().commit()
        addAccessibility(ctx)
        Log.i(TAG, "left banking app (now $currentFg): screen guard back on")
    }

    /**
     * Foreground package via UsageStatsManager: the most recent
     * MOVE_TO_FOREGROUND target, scanning only the slice since the last call.
     * Returns null without usage access or on failure.
     */
    private fun foregroundPackage(ctx: Context): String? = runCatching {
        if (!ScreenTime.hasPermission(ctx)) return null
        val usm = ctx.getSystemService(UsageStatsManager::class.java)
        val now = System.currentTimeMillis()
        val from = if (fgScanFrom == 0L) now - 1000 * 60 * 30 else fgScanFrom  // 30-min seed
        val events = usm.queryEvents(from, now)
        val ev = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            if (ev.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                fgPkg = ev.packageName
            }
        }
        fgScanFrom = now
        fgPkg
    }.getOrNull()

    // ── Accessibility ───────────────────────────────────────────

    /**
     * True only when the screen guard is both enabled in the secure setting AND
     * [GuardAccessibilityService.connected] reports it running.
     */
    fun guardRunning(ctx: Context): Boolean =
        isAccessibilityEnabled(ctx) && GuardAccessibilityService.connected

    /**
     * Self-heal a granted-but-dead screen guard: if the secure setting names
     * the service yet it is not connected, remove its component and add it back
     * after a short delay. Unless [force], skipped within 15 s of process start
     * and rate-limited to once a minute.
     */
    fun repairAccessibility(ctx: Context, force: Boolean = false) {
        if (GuardAccessibilityService.connected) return
        if (!hasSecureSettings(ctx) || !isAccessibilityEnabled(ctx)) return   // off, or paused by banking
        // Only repair while this user is in the foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val um = ctx.getSystemService(android.os.UserManager::class.java)
            if (um != null && !um.isUserForeground) return
        }
        val now = android.os.SystemClock.uptimeMillis()
        if (!force) {
            if (now - android.os.Process.getStartUptimeMillis() < 15_000L) return
            if (now - repairAt < 60_000L) return
        }
        repairAt = now
        repairingUntil = now + 3_000                      // bridge the off→on flap in ensureAccessibility
        val cr = ctx.contentResolver
        val mine = accessibilityComponent(ctx)
        runCatching {
            val cur = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            val others = cur.split(':').filter { it.isNotBlank() && !it.equals(mine, true) }
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, others.joinToString(":"))
            Log.w(TAG, "screen guard was enabled but not running: restarting it")
            // Re-add after a beat so the service is disabled-then-enabled.
            Handler(Looper.getMainLooper()).postDelayed({ addAccessibility(ctx) }, 1_500)
        }.onFailure {
            Log.w(TAG, "could not restart accessibility", it)
            addAccessibility(ctx)
        }
    }

    // ── Multi-VPN coexistence ───────────────────────────────────

    /** Cached result of [otherVpnActive] — refreshed at most once per 2 s. */
    @Volatile private var vpnCheckAt: Long = 0L
    @Volatile private var vpnCheckValue: Boolean = false

    /**
     * True when our filter is not running and the active network carries a VPN
     * transport, i.e. some other VPN is up. Cached for 2 s.
     */
    fun otherVpnActive(ctx: Context): Boolean {
        // While our own filter runs, a VPN transport is ours.
        if (FilterVpnService.running) return false
        val now = android.os.SystemClock.uptimeMillis()
        if (now - vpnCheckAt < 2_000) return vpnCheckValue
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        vpnCheckValue = runCatching {
            val nc = cm.getNetworkCapabilities(cm.activeNetwork)
            nc?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }.getOrDefault(false)
        vpnCheckAt = now
        return vpnCheckValue
    }

    /** True when [Guardian] should hold still instead of restarting our tunnel —
     *  some other VPN is up, OR one was seen or our consent was revoked within
     *  the yield window. Never while a forbidden app is installed. */
    fun yielding(ctx: Context): Boolean {
        if (FilterVpnService.running) return false   // ours is already up → nothing to contend for
        if (forbiddenAppInstalled(ctx) != null) return false   // a forbidden app is installed → never yield
        val now = System.currentTimeMillis()
        if (otherVpnActive(ctx)) { otherVpnSeenAt = now; return true }
        // Otherwise defer to the most recent of a foreign VPN's last appearance
        // or a revoke of our consent. Timestamps in the future are ignored.
        val lastRevoke = FilterVpnService.revokedAt(ctx)
        val lastSeen = maxOf(otherVpnSeenAt, lastRevoke)
        return lastSeen in (now - YIELD_GRACE_MS)..now
    }

    /** Cached result of [forbiddenAppInstalled] — a package scan, run at most
     *  once a minute. */
    @Volatile private var forbiddenAt: Long = 0L
    @Volatile private var forbiddenPkg: String? = null

    /** The package name of an installed app that [Rules.isForbiddenApp] flags,
     *  or `null` when none. Cached a minute. */
    fun forbiddenAppInstalled(ctx: Context): String? {
        val now = android.os.SystemClock.uptimeMillis()
        if (forbiddenAt != 0L && now - forbiddenAt < 60_000) return forbiddenPkg
        forbiddenAt = now
        forbiddenPkg = runCatching {
            val pm = ctx.packageManager
            pm.getInstalledApplications(0)
                .firstOrNull { Rules.isForbiddenApp(it.packageName, ctx.packageName) }
                ?.packageName
        }.getOrNull()
        return forbiddenPkg
    }

    /**
     * True when the filter is not running, we are not yielding, and the VPN
     * consent is missing, so the user has to grant it again.
     */
    fun filterNeedsResume(ctx: Context): Boolean =
        !FilterVpnService.running && !yielding(ctx) && VpnService.prepare(ctx) != null

    fun hasSecureSettings(ctx: Context): Boolean =
        ctx.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** The flattened ComponentName for our accessibility service — the value
     *  Android records in ENABLED_ACCESSIBILITY_SERVICES when the service is on. */
    private fun accessibilityComponent(ctx: Context): String =
        ComponentName(ctx, GuardAccessibilityService::class.java).flattenToString()

    fun isAccessibilityEnabled(ctx: Context): Boolean {
        val value = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        val mine = accessibilityComponent(ctx)
        // Compare whole entries (case-insensitively) rather than `contains`, so a
        // look-alike component can't pass as ours.
        return value.split(':').any { it.equals(mine, ignoreCase = true) }
    }

    /** Re-enable our accessibility service if it is not enabled. */
    fun ensureAccessibility(ctx: Context): Boolean {
        if (isAccessibilityEnabled(ctx)) return true
        if (!hasSecureSettings(ctx)) return false
        // Removed on purpose for a banking app; checkBankingPause restores it.
        if (bankingPaused(ctx)) return true
        if (android.os.SystemClock.uptimeMillis() < repairingUntil) return true   // off ephemerally by repairAccessibility
        return addAccessibility(ctx)
    }

    /**
     * Adds OUR accessibility service without touching the others — append ours
     * to the current list and write it back.
     */
    private fun addAccessibility(ctx: Context): Boolean {
        if (isAccessibilityEnabled(ctx)) return true
        return runCatching {
            val cr = ctx.contentResolver
            val cur = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            val parts = listOf(cur, accessibilityComponent(ctx)).filter { it.isNotBlank() }.joinToString(":")
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, parts)
            Settings.Secure.putString(cr, Settings.Secure.ACCESSIBILITY_ENABLED, "1")
            true
        }.getOrElse { Log.w(TAG, "could not enable accessibility", it); false }
    }

    /** While locked: keep the screen guard on and the listed global settings in place. */
    private fun enforceSystemSettings(ctx: Context) {
        if (!hasSecureSettings(ctx)) return
        val cr = ctx.contentResolver
        ensureAccessibility(ctx)
        // Private DNS set to a custom hostname is switched back to automatic.
        putGlobalIfDifferent(cr, "private_dns_mode", "opportunistic") { it == "hostname" }
        // Automatic network time on.
        putGlobalIfDifferent(cr, "auto_time", "1") { it != "1" }
        // Safe boot disallowed.
        putGlobalIfDifferent(cr, "safe_boot_disallowed", "1") { it != "1" }
        // Turn off USB and wireless debugging when configured to block ADB.
        if (Lock.blockAdb(ctx)) {
            putGlobalIfDifferent(cr, "adb_enabled", "0") { it != null && it != "0" }
            putGlobalIfDifferent(cr, "adb_wifi_enabled", "0") { it != null && it != "0" }
        }
    }

    /** Allow safe boot again. Skipped when the permission is missing. */
    fun releaseSystemSettings(ctx: Context) {
        if (!hasSecureSettings(ctx)) return
        val cr = ctx.contentResolver
        putGlobalIfDifferent(cr, "safe_boot_disallowed", "0") { it == "1" }
    }

    private fun putGlobalIfDifferent(
        cr: android.content.ContentResolver,
        key: String,
        value: String,
        shouldReplace: (String?) -> Boolean,
    ) {
        runCatching {
            val current = Settings.Global.getString(cr, key)
            if (shouldReplace(current)) Settings.Global.putString(cr, key, value)
        }.onFailure { Log.w(TAG, "cannot write global $key", it) }
    }
}
