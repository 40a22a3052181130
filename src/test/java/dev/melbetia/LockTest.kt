/*
 * Drives the protection lock both through the main screen and through Lock directly. It covers
 * arming with and without a password, unlocking by password, cooldown-based removal, maintenance
 * windows, and how a server-managed lock is shown. The lock state lives in the "lock"
 * SharedPreferences. Tests age a removal request by rewriting its "unlockReq" timestamp, then
 * build a fresh screen so the UI reads the changed state.
 */
package dev.melbetia

import android.Manifest
import android.provider.Settings
import android.view.View
import dev.melbetia.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LockTest {
    /**
     * This is a getter, so each use fetches the preferences again instead of holding one instance.
     */
    private val prefs get() = app.getSharedPreferences("lock", 0)
    private val hour = 3_600_000L

    /**
     * Each call builds a new activity, whose texts reflect the lock state at the moment it was
     * created.
     */
    private fun screen(): View = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

    @Test fun armWithPasswordThenRemoveItWithThePassword() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val root = screen()
        root.field("Password (optional)").setText("s3cret")
        root.byText("Lock").performClick()
        assertTrue(Lock.isEnforcing(app))
        assertTrue(Lock.blockAdb(app))
        holdUpdates()
        // With the lock armed, one keeper tick must set safe_boot_disallowed to 1.
        Guardian.tick(app)
        assertEquals("1", Settings.Global.getString(app.contentResolver, "safe_boot_disallowed"))

        // A wrong password leaves the lock armed and shows no "Remove lock" button.
        root.field("Password").setText("guess")
        root.byText("Unlock with password").performClick()
        assertTrue(root.texts().contains("Wrong password"))
        assertTrue(Lock.isArmed(app))
        assertFalse(root.texts().contains("Remove lock"))

        root.field("Password").setText("s3cret")
        root.byText("Unlock with password").performClick()
        // Once the right password is entered, "Remove lock" disarms the lock and sets
        // safe_boot_disallowed back to 0.
        root.byText("Remove lock").performClick()
        assertFalse(Lock.isArmed(app))
        assertEquals("0", Settings.Global.getString(app.contentResolver, "safe_boot_disallowed"))
        assertTrue(root.texts().contains("Not locked"))
    }

    /**
     * A lock armed without a password offers no password unlock. A removal request starts a 48 h
     * countdown, and "Cancel" clears it, so cooldownRemainingMs returns null.
     */
    @Test fun cooldownWaitedOutOffersRemovalAndMaintenance() {
        val root = screen()
        root.field("Password (optional)").setText("")
        root.byText("Lock").performClick()
        assertFalse(root.texts().contains("Unlock with password"))
        root.byText("Request removal").performClick()
        assertTrue(root.texts().contains("Removal possible in 48 h 0 min"))
        root.byText("Cancel").performClick()
        assertEquals(null, Lock.cooldownRemainingMs(app))

        root.byText("Request removal").performClick()
        // Backdating the request by 49 h, one hour past the 48 h cooldown, lets the new screen
        // treat the wait as over.
        prefs.edit().putLong("unlockReq", System.currentTimeMillis() - 49 * hour).commit()
        val later = screen()
        // Maintenance pauses enforcement while the lock stays armed, and ending it turns
        // enforcement back on.
        later.byText("Maintenance 30 min").performClick()
        assertTrue(Lock.inMaintenance(app))
        assertFalse(Lock.isEnforcing(app))
        assertTrue(later.texts().contains("In maintenance until"))
        later.byText("End maintenance").performClick()
        assertTrue(Lock.isEnforcing(app))

        // A fresh request, backdated the same way, lets another new screen offer removal.
        later.byText("Request removal").performClick()
        prefs.edit().putLong("unlockReq", System.currentTimeMillis() - 49 * hour).commit()
        screen().byText("Remove lock").performClick()
        assertFalse(Lock.isArmed(app))
    }

    /**
     * A remote lock with 2 h of cooldown left must show the countdown and "Managed by the linked
     * server". It must offer none of the local request, cancel or link controls.
     */
    @Test fun remoteLockIsShownWithoutControls() {
        Lock.applyRemote(app, JSONObject().put("armed", true).put("cooldownHours", 24)
            .put("cooldownRemainingMs", 2 * hour), System.currentTimeMillis())
        val texts = screen().texts()
        assertTrue(texts.contains("Managed by the linked server"))
        assertTrue(texts.contains("Removal possible in 2 h 0 min"))
        assertFalse(texts.contains("Request removal") || texts.contains("Cancel") || texts.contains("Link"))
    }

    @Test fun lockRules() {
        val now = System.currentTimeMillis()
        // A request in the future (clock set back) is re-anchored to a full cooldown.
        Lock.arm(app, 48, null, false)
        prefs.edit().putLong("unlockReq", now + 5 * hour).commit()
        // A request stored 5 h ahead yields the full 48 × 3,600,000 = 172,800,000 ms, and the
        // request time is moved to within 5 s of now.
        assertEquals(48 * hour, Lock.cooldownRemainingMs(app))
        assertTrue(abs(Lock.unlockRequestedAt(app) - now) < 5_000)
        // A stored maintenance over 2 h away is ignored.
        prefs.edit().putLong("maint", now + 3 * hour).commit()
        assertFalse(Lock.inMaintenance(app))
        // Because the far-off maintenance is ignored, enforcement stays on.
        assertTrue(Lock.isEnforcing(app))
        // A passwordless lock never passes checkPassword.
        assertFalse(Lock.checkPassword(app, ""))
        // applyRemote maps the server's deadline and remaining cooldown onto the local clock.
        val serverTime = now - 10 * hour
        // The server clock is 10 h behind the local one. Its maintenanceUntil of serverTime + 10
        // min should map to local now + 10 min. The 1 h remaining cooldown is a duration and stays
        // 1 h.
        Lock.applyRemote(app, JSONObject().put("armed", true).put("cooldownHours", 10)
            .put("cooldownRemainingMs", hour).put("inMaintenance", true)
            .put("maintenanceUntil", serverTime + 600_000).put("hasPassword", true), serverTime)
        // The 5 s tolerance absorbs the time between reading now and applyRemote's own reading of
        // the clock.
        assertTrue(abs(Lock.cooldownRemainingMs(app)!! - hour) < 5_000)
        assertTrue(abs(Lock.maintenanceUntil(app) - (now + 600_000)) < 5_000)
        assertTrue(Lock.inMaintenance(app) && Lock.isRemote(app) && Lock.hasPassword(app))
    }
}
