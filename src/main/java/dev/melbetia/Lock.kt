package dev.melbetia

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * All state lives in the private "lock" preferences. Writes use apply(), so they are queued to
 * disk rather than committed before the call returns.
 */
object Lock {
    private const val MAX_MAINTENANCE_MS = 2 * 60 * 60 * 1000L
    const val MAINTENANCE_MINUTES = 30

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("lock", Context.MODE_PRIVATE)

    private fun now() = System.currentTimeMillis()

    fun isArmed(ctx: Context) = prefs(ctx).getBoolean("armed", false)
    fun cooldownHours(ctx: Context) = prefs(ctx).getInt("cooldownH", 48)
    fun blockAdb(ctx: Context) = prefs(ctx).getBoolean("blockAdb", true)
    /**
     * In remote mode no hash is kept on the device, so the server's flag decides whether a
     * password exists.
     */
    fun hasPassword(ctx: Context): Boolean =
        if (isRemote(ctx)) prefs(ctx).getBoolean("remotePw", false)
        else prefs(ctx).getString("pwHash", null) != null

    fun isRemote(ctx: Context) = prefs(ctx).getBoolean("remote", false)

    fun setRemote(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("remote", on).apply()
    }

    fun setBlockAdb(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("blockAdb", on).apply()
    }

    // Remote mode: the lock state comes from the server. serverTime maps the
    // server's maintenance deadline onto this device's clock.
    fun applyRemote(ctx: Context, lock: JSONObject, serverTime: Long) {
        val localNow = now()
        val cooldownH = lock.optInt("cooldownHours", cooldownHours(ctx))

        val remainingMs = if (lock.isNull("cooldownRemainingMs")) null
            else lock.getLong("cooldownRemainingMs")
        // This back-dates the request so the local cooldown math gives the server's remaining
        // time. With 48h and 1h remaining, unlockReq becomes now - 47h. A null remaining time
        // stores 0, meaning no request.
        val unlockReqLocal = if (remainingMs == null) 0L
            else localNow - (cooldownH * HOUR_MS) + remainingMs

        val inMaint = lock.optBoolean("inMaintenance")
        // The server deadline is shifted by the local clock offset. A deadline 10 minutes past
        // serverTime becomes localNow + 10 minutes. A past deadline goes negative and is stored as
        // 0.
        val maintLocal = if (inMaint) lock.getLong("maintenanceUntil") - serverTime + localNow else 0L

        prefs(ctx).edit()
            .putBoolean("remote", true)
            .putBoolean("armed", lock.getBoolean("armed"))
            .putInt("cooldownH", cooldownH)
            .putBoolean("remotePw", lock.optBoolean("hasPassword"))
            .putLong("unlockReq", unlockReqLocal)
            .putLong("maint", maintLocal.coerceAtLeast(0L))
            .apply()
    }

    fun maintenanceUntil(ctx: Context): Long {
        val until = prefs(ctx).getLong("maint", 0L)
        // Sanity cap: a stored value should never be > 2h away. If it is
        // (clock jump, crafted prefs), treat it as invalid rather than
        // letting it suspend the lock indefinitely.
        if (until - now() > MAX_MAINTENANCE_MS) {
            prefs(ctx).edit().putLong("maint", 0L).apply()
            return 0L
        }
        return until
    }
    /**
     * Always false while disarmed, whatever is stored under "maint".
     */
    fun inMaintenance(ctx: Context) = isArmed(ctx) && now() < maintenanceUntil(ctx)
    /** Enforcing while armed and NOT in an active maintenance window. */
    fun isEnforcing(ctx: Context) = isArmed(ctx) && !inMaintenance(ctx)

    /**
     * Arm with an optional removal password (empty/null = no password).
     * Clears any pending removal request and maintenance window and stores
     * blockAdb as given.
     */
    fun arm(ctx: Context, cooldownHours: Int, password: String?, blockAdb: Boolean) {
        val e = prefs(ctx).edit()
            .putBoolean("armed", true)
            .putInt("cooldownH", cooldownHours.coerceIn(1, 720))
            .putBoolean("blockAdb", blockAdb)
            .putLong("unlockReq", 0L)
            .putLong("maint", 0L)
        if (password.isNullOrEmpty()) {
            e.remove("pwSalt").remove("pwHash")
        } else {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            e.putString("pwSalt", toHex(salt))
                .putString("pwHash", hash(salt, password))
        }
        e.apply()
    }

    fun unlockRequestedAt(ctx: Context) = prefs(ctx).getLong("unlockReq", 0L)

    fun requestUnlock(ctx: Context) {
        // Only the first request is recorded. Repeated calls do not restart the cooldown.
        if (unlockRequestedAt(ctx) == 0L) {
            prefs(ctx).edit().putLong("unlockReq", now()).apply()
        }
    }

    fun cancelUnlock(ctx: Context) = prefs(ctx).edit().putLong("unlockReq", 0L).apply()

    /** null = not requested; 0 = cooldown done (awaiting disarm); >0 = remaining. */
    fun cooldownRemainingMs(ctx: Context): Long? {
        val req = unlockRequestedAt(ctx)
        if (req == 0L) return null
        // For example, a request at T with 48h gives end = T + 172,800,000 ms.
        val end = req + cooldownHours(ctx) * HOUR_MS
        // The request lies more than a minute in the future, so the clock
        // moved backwards. Re-anchor the request to the current clock so the
        // full cooldown has to be waited out again from now.
        if (req > now() + 60_000L) {
            prefs(ctx).edit().putLong("unlockReq", now()).apply()
            return cooldownHours(ctx) * HOUR_MS
        }
        return (end - now()).coerceAtLeast(0L)
    }

    fun cooldownDone(ctx: Context) = cooldownRemainingMs(ctx) == 0L

    fun checkPassword(ctx: Context, password: String): Boolean {
        // With no stored salt or hash, every password is rejected. A passwordless lock never
        // passes this check.
        val saltHex = prefs(ctx).getString("pwSalt", null) ?: return false
        val expected = prefs(ctx).getString("pwHash", null) ?: return false
        val actual = hash(fromHex(saltHex), password)
        // Compares in time independent of where the strings differ.
        return MessageDigest.isEqual(expected.toByteArray(), actual.toByteArray())
    }

    /** Opens a consent window that stays open for one minute. */
    fun openConsentWindow(ctx: Context) =
        prefs(ctx).edit().putLong("consentUntil", now() + 60_000L).apply()

    fun consentWindowOpen(ctx: Context) = now() < prefs(ctx).getLong("consentUntil", 0L)

    /** Open a temporary maintenance window. */
    fun startMaintenance(ctx: Context) {
        prefs(ctx).edit()
            .putLong("maint", now() + MAINTENANCE_MINUTES * 60_000L)
            .putLong("unlockReq", 0L) // maintenance cancels any removal request
            .apply()
    }

    fun endMaintenance(ctx: Context) = prefs(ctx).edit().putLong("maint", 0L).apply()

    fun disarm(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean("armed", false)
            .putLong("unlockReq", 0L)
            .putLong("maint", 0L)
            .apply()
    }

    private const val HOUR_MS = 3_600_000L

    /** Salted SHA-256 of salt + password, re-hashed with the salt 20,000 times. */
    private fun hash(salt: ByteArray, password: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        var bytes = salt + password.toByteArray()
        // Each round digests the previous digest followed by the salt.
        repeat(20_000) { bytes = md.digest(bytes + salt) }
        return toHex(bytes)
    }

    private fun toHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Expects the even-length hex produced by toHex.
     */
    private fun fromHex(s: String) =
        s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
