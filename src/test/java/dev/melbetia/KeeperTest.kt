package dev.melbetia

import android.Manifest
import android.app.AlarmManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import dev.melbetia.filter.Filters
import dev.melbetia.filter.Updater
import dev.melbetia.guard.GuardAccessibilityService
import dev.melbetia.ui.MainActivity
import dev.melbetia.vpn.FilterVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeeperTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through lists.address.port when
     * the URLs are built.
     */
    private val lists = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * This copy is taken before up() rewrites the map, so down() can put the real URLs back with
     * putAll.
     */
    private val sources = LinkedHashMap(Updater.SOURCES)
    private val global get() = app.contentResolver

    /** The list sources on loopback: a full list, a full hosts file, one too small, the rest missing. */
    @Before fun up() {
        // The handler matches on the URL path, which is the source key itself. The file names here
        // must therefore match the keys in Updater.SOURCES, or those lists fall through to the 404
        // branch.
        lists.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/hagezi-nsfw.txt" -> ("newly-listed.example\n" + (1..100).joinToString("") { "filler$it.example\n" }).toByteArray()
                "/hagezi-gambling.txt" -> "tiny.example\n".toByteArray()
                "/stevenblack-porn.txt" -> ("127.0.0.1 localhost\n" + (1..100).joinToString("") { "127.0.0.1 hosts$it.example\n" }).toByteArray()
                else -> null
            }
            // A length of -1 sends a 404 with no body, as HttpServer defines it. A 200 carries the
            // exact byte count of the list.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        lists.start()
        // Keys stay the same and only the URLs change, so the app still writes each list to a file
        // named after its key.
        for (name in sources.keys) Updater.SOURCES[name] = "http://127.0.0.1:${lists.address.port}/$name"
        // Waiting for the first load keeps the startup load from racing the update this test
        // triggers.
        filtersLoaded()
    }

    @After fun down() {
        lists.stop(0)
        Updater.SOURCES.putAll(sources)
    }

    /**
     * An old gambling list is placed on disk first. Of the five sources, only the full list and
     * the hosts file should replace their files ("2 of 5"). The one-line gambling download leaves
     * the old file in place, and the 404s change nothing.
     */
    @Test fun blocklistUpdateFromTheMainScreen() {
        val dir = File(app.filesDir, "lists").apply { mkdirs() }
        File(dir, "hagezi-gambling.txt").writeText("old-gambling.example\n")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        root.byText("Update blocklists").performClick()
        // The update finishes asynchronously, so the screen text is polled while the main looper
        // is idled.
        waitFor { root.texts().contains("Updated 2 of 5 lists") }
        assertTrue(File(dir, "hagezi-nsfw.txt").readText().startsWith("newly-listed.example"))
        assertEquals("old-gambling.example\n", File(dir, "hagezi-gambling.txt").readText())
        waitFor { Filters.domains.isBlocked("www.newly-listed.example") }
        assertTrue(Filters.domains.isBlocked("old-gambling.example"))
        assertTrue(Filters.domains.isBlocked("hosts7.example"))
        assertFalse(Filters.domains.isBlocked("xhamster.com"))     // the bundled list it replaced
        assertTrue(root.texts().contains("Last update:"))
    }

    /**
     * The lock is armed, then adb is turned on, auto time turned off and private DNS set to
     * hostname, with the clock moved a day ahead. One job run must then start FilterVpnService,
     * undo each of those settings, set safe_boot_disallowed to 1 and start a list update.
     */
    @Test fun jobAndAlarmTickRestartAndEnforce() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Lock.arm(app, 48, null, true)
        Settings.Global.putString(global, "adb_enabled", "1")
        Settings.Global.putString(global, "auto_time", "0")
        Settings.Global.putString(global, "private_dns_mode", "hostname")
        ShadowSystemClock.advanceBy(Duration.ofDays(1))

        val job = Robolectric.buildService(KeepAliveJob::class.java).create().get()
        // JobParameters has no public constructor. Unsafe.allocateInstance builds an instance
        // without running any constructor, which is enough for a job that only gets passed the
        // object.
        val params = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
            .get(null).let { it.javaClass.getMethod("allocateInstance", Class::class.java).invoke(it, JobParameters::class.java) }
        // A false return from onStartJob tells JobScheduler the work ended within the call.
        assertFalse(job.onStartJob(params as JobParameters))
        assertEquals(FilterVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("0", Settings.Global.getString(global, "adb_enabled"))
        assertEquals("1", Settings.Global.getString(global, "auto_time"))
        assertEquals("1", Settings.Global.getString(global, "safe_boot_disallowed"))
        assertEquals("opportunistic", Settings.Global.getString(global, "private_dns_mode"))
        waitFor { Filters.domains.isBlocked("newly-listed.example") }     // the weekly update it started

        Settings.Global.putString(global, "adb_enabled", "1")
        // The receiver alone must reset adb_enabled again and schedule its next alarm 120,000 ms
        // (2 min) after the current elapsed-realtime value.
        ReviveReceiver().onReceive(app, Intent(app, ReviveReceiver::class.java))
        assertEquals("0", Settings.Global.getString(global, "adb_enabled"))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        // Exact equality holds because Robolectric's clock only moves when the test advances it.
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarm!!.triggerAtMs)
    }

    @Test fun bootStartsTheFilterTheJobAndTheGuard() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Lock.arm(app, 48, null, true)
        holdUpdates()
        // Cancelling every job first means the later getPendingJob check proves the boot path
        // scheduled job 0x1267 itself.
        app.getSystemService(JobScheduler::class.java).cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to its receivers.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(FilterVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(0x1267))
        assertTrue(Guardian.isAccessibilityEnabled(app))
        assertTrue(Settings.Secure.getString(global, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .contains(ComponentName(app, GuardAccessibilityService::class.java).flattenToString()))
    }
}
