package dev.melbetia

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** Counters + in-memory recent log + persistent queue of pending events. */
object Stats {
    val dnsBlocked = AtomicInteger()
    val screenBlocked = AtomicInteger()
    private val recent = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is only used under the lock on recent.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    @Volatile private var queueFile: File? = null
    private val lastQueued = HashMap<String, Long>()   // in-memory debounce
    private const val QUEUE_FILE = "pending_events.jsonl"
    private const val QUEUE_MAX = 2000

    fun init(ctx: Context) { queueFile = File(ctx.filesDir, QUEUE_FILE) }

    fun dns(host: String) { dnsBlocked.incrementAndGet(); add("DNS  $host"); queue("dns", host) }
    fun screen(what: String) { screenBlocked.incrementAndGet(); add("APP  $what"); queue("app", what) }

    private fun add(line: String) {
        synchronized(recent) {
            recent.addFirst("${fmt.format(Date())}  $line")
            while (recent.size > 40) recent.removeLast()
        }
    }

    fun recent(): List<String> = synchronized(recent) { recent.toList() }

    private fun queue(kind: String, detail: String) {
        // Before init, counters and the recent log still update, but nothing is persisted.
        val f = queueFile ?: return
        val now = System.currentTimeMillis()
        synchronized(Stats) {
            val key = "$kind|$detail"
            val last = lastQueued[key] ?: 0L
            if (now - last < 60_000) return  // dedup: the same event within 1 min is not queued again
            lastQueued[key] = now
            // Clearing bounds memory, but events seen less than a minute ago can then be queued
            // again.
            if (lastQueued.size > 500) lastQueued.clear()
            try {
                // Past about 400 KB, only the newest 1000 lines are kept before appending.
                if (f.length() > 400_000) trim(f, QUEUE_MAX / 2)
                f.appendText(JSONObject().put("ts", now).put("kind", kind).put("detail", detail.take(300)).toString() + "\n")
            } catch (e: Throwable) {}
        }
    }

    data class Event(val ts: Long, val kind: String, val detail: String)

    /** Reads up to 500 pending events without removing them. */
    fun pending(ctx: Context): List<Event> = synchronized(Stats) {
        val f = queueFile ?: File(ctx.filesDir, QUEUE_FILE)
        if (!f.exists()) return emptyList()
        /**
         * Reads the first 500 of the newest 2000 lines, skipping unreadable ones. dropPending uses
         * the same 2000-line window and counts only readable lines, so a count taken from this
         * list lines up with the lines it drops.
         */
        f.readLines().takeLast(QUEUE_MAX).take(500).mapNotNull(::event)
    }

    private fun event(line: String): Event? =
        try { val o = JSONObject(line); Event(o.getLong("ts"), o.getString("kind"), o.optString("detail")) }
        catch (e: Throwable) { null }

    /** Removes the first count events from the queue. */
    fun dropPending(ctx: Context, count: Int) {
        synchronized(Stats) {
            val f = queueFile ?: File(ctx.filesDir, QUEUE_FILE)
            if (!f.exists()) return
            // Anything older than the newest 2000 lines is discarded here too, not only the first
            // count.
            val lines = f.readLines().takeLast(QUEUE_MAX)
            // count is in events: unreadable lines that pending skipped among them go as well.
            var n = 0
            var events = 0
            while (n < lines.size && events < count) {
                if (event(lines[n]) != null) events++
                n++
            }
            f.writeText(lines.drop(n).joinToString("") { "$it\n" })
        }
    }

    private fun trim(f: File, keep: Int) {
        f.writeText(f.readLines().takeLast(keep).joinToString("") { "$it\n" })
    }
}
