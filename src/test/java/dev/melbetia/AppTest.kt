/*
 * Robolectric tests of start-up and screen wiring. They check that bundled filters load and the
 * background keeper is scheduled, that restore mode on the main screen starts the VPN service or
 * asks for consent, that the block screen hands off to restore mode, and which hosts SafeSearch
 * rewrites.
 */
package dev.melbetia

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import dev.melbetia.filter.Filters
import dev.melbetia.filter.SafeSearch
import dev.melbetia.ui.BlockActivity
import dev.melbetia.ui.MainActivity
import dev.melbetia.vpn.FilterVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test fun startLoadsFiltersAndSchedulesTheKeeper() {
        filtersLoaded()
        assertTrue(Filters.domains.isBlocked("www.pornhub.com"))          // bundled list, subdomain
        assertTrue(Filters.domains.isBlocked("free-casino-games.net"))    // domain keyword
        assertFalse(Filters.domains.isBlocked("en.wikipedia.org"))
        // Reading back the last pending event shows the start-up path has the event queue ready to
        // take screen events.
        Stats.screen("com.start.check")                                   // the event queue is set
        assertEquals("com.start.check", Stats.pending(app).last().detail)
        // The keeper must be both a pending job under this id and a scheduled alarm.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(0x1267))
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test fun restoreModeStartsTheFilterWithConsent() {
        // A null prepare result stands for consent already given, so startFilter skips the consent
        // screen and starts the service at once.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(MainActivity::class.java, restoreIntent()).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(FilterVpnService::class.java.name, started.component!!.className)
    }

    @Test fun restoreModeAsksForConsentWithoutIt() {
        // Without setPrepareResult, the test expects prepare to return a consent intent, so an
        // activity for result starts and no service does.
        val main = Robolectric.buildActivity(MainActivity::class.java, restoreIntent()).setup().get()
        assertNotNull(shadowOf(main).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun blockScreenResumeOpensMainInRestoreMode() {
        // The block screen gets its reason and the restore flag as extras; its button must open
        // MainActivity with restore set and finish itself.
        val block = Robolectric.buildActivity(BlockActivity::class.java,
            Intent(app, BlockActivity::class.java).putExtra("reason", "Resume the content filter").putExtra("restore", true)).setup().get()
        val root = block.window.decorView
        assertTrue(root.texts().contains("Resume the content filter"))
        root.byText("Resume filter").performClick()
        val next = shadowOf(block).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("restore", false))
        assertTrue(block.isFinishing)
    }

    @Test fun safeSearchMapsSearchHostsOnly() {
        assertEquals("forcesafesearch.google.com", SafeSearch.target("www.google.com"))
        // Matches the Google pattern as "google" + ".co" + ".uk"; the whole host must match, so
        // "forcesafesearch.google.com" and "mail.google.com" below both give null.
        assertEquals("forcesafesearch.google.com", SafeSearch.target("google.co.uk"))
        assertEquals("strict.bing.com", SafeSearch.target("www.bing.com"))
        assertEquals("safe.duckduckgo.com", SafeSearch.target("duckduckgo.com"))
        assertEquals("restrict.youtube.com", SafeSearch.target("m.youtube.com"))
        // The safe-search host itself maps to null, which keeps it from being rewritten again.
        assertNull(SafeSearch.target("forcesafesearch.google.com"))
        assertNull(SafeSearch.target("mail.google.com"))
    }

    /**
     * The literal key must match BlockActivity.EXTRA_RESTORE, which MainActivity.onCreate reads.
     */
    private fun restoreIntent() = Intent(app, MainActivity::class.java).putExtra("restore", true)
}
