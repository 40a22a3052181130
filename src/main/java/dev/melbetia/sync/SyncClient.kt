package dev.melbetia.sync

import android.content.Context
import android.util.Log
import dev.melbetia.Lock
import dev.melbetia.Stats
import dev.melbetia.filter.Filters
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Client side of remote mode: uploads the pending events and applies the lock and lists the
 * server answers with. Settings live in the "sync" preferences: "url" (none: not linked) and
 * "device", made on the first sync.
 */
object SyncClient {
    private val running = AtomicBoolean(false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("sync", Context.MODE_PRIVATE)

    fun url(ctx: Context): String? = prefs(ctx).getString("url", null)

    /** Link to a server (remote mode on), or unlink with null (remote mode off). */
    fun link(ctx: Context, url: String?) {
        prefs(ctx).edit().putString("url", url?.trimEnd('/')).remove("lastTry").apply()
        Lock.setRemote(ctx, url != null)
    }

    /** At most one attempt a minute, one at a time, on a background thread. */
    fun maybeSync(ctx: Context) {
        val app = ctx.applicationContext
        val url = url(app) ?: return
        val now = System.currentTimeMillis()
        if (now - prefs(app).getLong("lastTry", 0L) < 60_000L) return
        if (!running.compareAndSet(false, true)) return
        prefs(app).edit().putLong("lastTry", now).apply()
        thread(name = "sync") {
            try {
                sync(app, url)
            } catch (t: Throwable) {
                Log.w("Sync", "sync failed", t)
            } finally {
                running.set(false)
            }
        }
    }

    private fun sync(ctx: Context, url: String) {
        val device = prefs(ctx).getString("device", null)
            ?: UUID.randomUUID().toString().also { prefs(ctx).edit().putString("device", it).apply() }
        val events = Stats.pending(ctx)
        val body = JSONObject().put("device", device).put("events", JSONArray(events.map {
            JSONObject().put("ts", it.ts).put("kind", it.kind).put("detail", it.detail)
        }))
        val conn = URL("$url/sync").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            Stats.dropPending(ctx, events.size)
            reply.optJSONObject("lock")?.let { Lock.applyRemote(ctx, it, reply.getLong("serverTime")) }
            reply.optJSONObject("lists")?.let {
                SyncedLists.save(ctx, it)
                Filters.reload(ctx)
            }
        } finally {
            conn.disconnect()
        }
    }
}
