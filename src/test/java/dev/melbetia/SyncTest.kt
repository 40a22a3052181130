/*
 * Links the app to the SyncServer stub through the main screen and checks what one sync does per
 * keeper tick. The server's lock and lists should be applied locally, and recorded events uploaded
 * and then cleared. Each test sets the server state with POST /state before linking. Each tick()
 * runs Guardian.tick and then waits for the sync to finish before any assertion.
 */
package dev.melbetia

import dev.melbetia.filter.Filters
import dev.melbetia.sync.SyncClient
import dev.melbetia.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = SyncServer()

    @Before fun up() { holdUpdates(); filtersLoaded() }
    @After fun down() = server.close()

    /**
     * Setting doOutput makes HttpURLConnection send a POST, so a body means POST and no body means
     * GET.
     */
    private fun http(path: String, body: JSONObject? = null): JSONObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun link(url: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView.apply {
        field("Server address").setText(url)
        byText("Link").performClick()
    }

    /** One keeper tick, then waits for its sync to end. */
    private fun tick() {
        Guardian.tick(app)
        // This waits until no live thread is named "sync", the name this test relies on the sync
        // worker having.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "sync" } }
    }

    @Test fun linkedAppFollowsTheServerAndUploadsEvents() {
        http("/state", JSONObject("""{"armed": true, "cooldownHours": 24, "requestRemoval": true,
            "lists": {"domainKeywords": ["zzpartnerword"]}}"""))
        link(server.url)
        Stats.dns("bad.example")
        tick()

        assertTrue(Lock.isRemote(app) && Lock.isEnforcing(app))
        assertTrue(abs(Lock.cooldownRemainingMs(app)!! - 24 * 3_600_000L) < 10_000)
        val events = http("/events").getJSONArray("events")
        assertEquals("bad.example", events.getJSONObject(0).getString("detail"))
        assertEquals("dns", events.getJSONObject(0).getString("kind"))
        // Pending events are cleared only after the upload succeeded.
        assertTrue(Stats.pending(app).isEmpty())
        waitFor { Filters.domains.isBlocked("www.zzpartnerword.com") }
        val texts = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView.texts()
        assertTrue(texts.contains("Managed by the linked server"))
    }

    /**
     * Under "/elsewhere" the stub has no matching context, so the client gets a non-sync answer.
     * The event must stay pending, the lock unarmed, and the server's event store empty.
     */
    @Test fun otherAnswerDropsNoEventAndChangesNoState() {
        http("/state", JSONObject("""{"armed": true}"""))
        val root = link(server.url + "/elsewhere")
        Stats.dns("kept.example")
        tick()
        assertEquals("kept.example", Stats.pending(app).single().detail)
        assertFalse(Lock.isArmed(app))
        assertEquals(0, http("/events").getJSONArray("events").length())

        // "Unlink" clears the stored server address and the remote flag.
        root.byText("Unlink").performClick()
        assertNull(SyncClient.url(app))
        assertFalse(Lock.isRemote(app))
    }
}
