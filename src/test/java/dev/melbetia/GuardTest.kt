/*
 * Drives GuardAccessibilityService with synthetic accessibility events and checks what it does:
 * the block screen it opens, read from the started activity's reason extra, and the global action
 * it performs. Each test first binds the service and connects it; send advances the clock before
 * every event. The tests cover blocked apps, searches and pages, the locked-mode guards on
 * settings and uninstall screens, and the banking pause that takes the guard out of the enabled
 * accessibility services and puts it back through Guardian.tick.
 */
package dev.melbetia

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import android.view.accessibility.AccessibilityNodeInfo
import dev.melbetia.guard.GuardAccessibilityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val controller = Robolectric.buildService(GuardAccessibilityService::class.java)
    private lateinit var guard: GuardAccessibilityService
    private val mine get() = ComponentName(app, GuardAccessibilityService::class.java).flattenToString()
    /**
     * The secure setting that lists enabled accessibility services, read as empty when unset.
     */
    private val enabled get() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""

    @Before fun bind() {
        holdUpdates()
        filtersLoaded()
        guard = controller.create().bind().get()
        // onServiceConnected is protected in AccessibilityService, so it is invoked by reflection.
        GuardAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(guard)
        assertTrue(GuardAccessibilityService.connected)
    }

    @After fun unbind() {
        controller.destroy()
    }

    private fun node(text: String, id: String? = null) = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        viewIdResourceName = id
        isVisibleToUser = true
    }

    /** Sends one event, past the guard's throttles; returns the block screen's reason and the global action. */
    private fun send(pkg: String, type: Int, text: String? = null, root: AccessibilityNodeInfo? = null): Pair<String?, Int?> {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shadowOf(guard).setRootInActiveWindow(root)
        // Remembering the count first means only an action caused by this event is returned.
        val actions = shadowOf(guard).globalActionsPerformed.size
        guard.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            text?.let { this.text.add(it) }
        })
        val started = shadowOf(app).nextStartedActivity
        // The reason extra is null when no block screen started.
        return started?.getStringExtra("reason") to shadowOf(guard).globalActionsPerformed.drop(actions).lastOrNull()
    }

    @Test fun blocksForbiddenAppsSearchesAndWebsites() {
        assertEquals("This app is blocked" to AccessibilityService.GLOBAL_ACTION_HOME,
            send("com.royal.slots", TYPE_WINDOW_STATE_CHANGED))
        assertEquals("Blocked search" to AccessibilityService.GLOBAL_ACTION_BACK,
            send("com.android.chrome", TYPE_VIEW_TEXT_CHANGED, "free porn"))
        assertEquals(null to null, send("com.android.chrome", TYPE_VIEW_TEXT_CHANGED, "weather tomorrow"))
        assertEquals("Blocked website" to AccessibilityService.GLOBAL_ACTION_BACK,
            send("com.android.chrome", TYPE_WINDOW_CONTENT_CHANGED, root = node("https://www.xvideos.com/x", "com.android.chrome:id/url_bar")))
        // Recent entries put the newest first and record the package with the blocked address.
        assertTrue(Stats.recent().first().contains("com.android.chrome: https://www.xvideos.com/x"))
    }

    @Test fun whileLockedProtectsSettingsAndRestoresTheFilter() {
        // Arms with a 48-hour cooldown, no password and ADB blocking.
        Lock.arm(app, 48, null, true)
        assertEquals("Protection settings are locked" to AccessibilityService.GLOBAL_ACTION_HOME,
            send("com.android.settings", TYPE_WINDOW_STATE_CHANGED, root = node("Clean Shield\nUninstall")))
        assertEquals("Clean Shield can't be removed while locked" to AccessibilityService.GLOBAL_ACTION_BACK,
            send("com.example.launcher", TYPE_WINDOW_STATE_CHANGED, root = node("Uninstall Clean Shield?")))
        // The VPN filter is not running in this test, so a locked browser window sends the user to
        // resume it.
        assertEquals("Resume the content filter" to AccessibilityService.GLOBAL_ACTION_HOME,
            send("com.android.chrome", TYPE_WINDOW_STATE_CHANGED))
        Lock.disarm(app)
        // Once disarmed, the same settings screen passes untouched.
        assertEquals(null to null, send("com.android.settings", TYPE_WINDOW_STATE_CHANGED, root = node("Clean Shield")))
    }

    @Test fun bankingAppPausesTheGuardUntilItLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // The guard's entry follows another service, so the test can check that only its own part
        // is removed and later restored.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.A11y:$mine")
        send("com.example.mybank", TYPE_WINDOW_STATE_CHANGED)
        assertEquals("other/.A11y", enabled)
        assertTrue(Guardian.bankingPaused(app))

        val now = System.currentTimeMillis()
        // Backdates the banking "seenAt" time by 20 s and records the launcher in front, so tick
        // sees the banking app gone.
        app.getSharedPreferences("banking", 0).edit().putLong("seenAt", now - 20_000).commit()
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.launcher", now - 1_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        Guardian.tick(app)
        assertEquals("other/.A11y:$mine", enabled)
        assertFalse(Guardian.bankingPaused(app))
    }
}
