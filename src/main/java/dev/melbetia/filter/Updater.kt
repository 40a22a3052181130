/*
 * Downloads each list in SOURCES on a background thread into the app's lists directory, writing to
 * a temporary file and replacing the old copy only when the download succeeds and is at least 1024
 * bytes. An AtomicBoolean lets only one update run at a time, and the optional callback receives a
 * status message. The "updater" preferences hold the last attempt ("lastTry") and last success
 * ("last"), which maybeAutoUpdate checks against a week and six hours. Filters.reload runs only
 * when at least one list was replaced.
 */
package dev.melbetia.filter

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Downloads the blocklists into filesDir/lists and reloads the filters
 * when at least one list was updated.
 */
object Updater {

    /**
     * Seven days in milliseconds, 604,800,000; the L keeps the product in Long.
     */
    private const val WEEK = 7L * 24 * 60 * 60 * 1000

    // file name -> remote url
    val SOURCES: LinkedHashMap<String, String> = linkedMapOf(
        "hagezi-nsfw.txt" to
            "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/nsfw-onlydomains.txt",
        "hagezi-gambling.txt" to
            "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/gambling-onlydomains.txt",
        "hagezi-doh-vpn-proxy-bypass.txt" to
            "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/doh-vpn-proxy-bypass-onlydomains.txt",
        "stevenblack-porn.txt" to
            "https://raw.githubusercontent.com/StevenBlack/hosts/master/alternates/porn-only/hosts",
        "stevenblack-gambling.txt" to
            "https://raw.githubusercontent.com/StevenBlack/hosts/master/alternates/gambling-only/hosts",
    )

    /**
     * Returns 0 when no update has succeeded yet, so the first weekly check always passes.
     */
    fun lastUpdate(ctx: Context): Long =
        ctx.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("last", 0)

    /** Auto-update: run in the background if a week is up and we haven't tried in the last 6 h. */
    fun maybeAutoUpdate(ctx: Context) {
        val now = System.currentTimeMillis()
        // Both gates must pass: a success nine days ago but a try two hours ago skips. lastTry is
        // set even when every download fails, so retries come at most every six hours.
        if (now - lastUpdate(ctx) > WEEK &&
            now - ctx.getSharedPreferences("updater", Context.MODE_PRIVATE)
                .getLong("lastTry", 0) > 6L * 60 * 60 * 1000
        ) {
            update(ctx, null)
        }
    }

    private val running = AtomicBoolean(false)

    fun update(ctx: Context, done: ((String) -> Unit)?) {
        val app = ctx.applicationContext
        // A second caller gets the message at once and no thread starts.
        if (!running.compareAndSet(false, true)) {
            done?.invoke("Update already running")
            return
        }
        // Stored before any download, so a failed run still counts as a try.
        app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
            .putLong("lastTry", System.currentTimeMillis()).apply()
        thread(name = "list-update") {
            var ok = 0
            try {
                val dir = File(app.filesDir, "lists").apply { mkdirs() }
                for ((name, url) in SOURCES) {
                    // Each source has its own catch, so one failed download is logged and the loop
                    // goes on.
                    try {
                        val conn = URL(url).openConnection() as HttpURLConnection
                        conn.connectTimeout = 15000
                        conn.readTimeout = 60000
                        try {
                            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
                            // Writing to a ".part" file leaves the existing list intact if the
                            // copy breaks midway.
                            val tmp = File(dir, "$name.part")
                            conn.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
                            // A body under 1024 bytes keeps the old list; the .part file is
                            // overwritten on the next run.
                            if (tmp.length() < 1024) throw IllegalStateException("too small")
                            File(dir, name).delete()
                            tmp.renameTo(File(dir, name))
                            ok++
                        } finally {
                            conn.disconnect()
                        }
                    } catch (t: Throwable) {
                        Log.w("Updater", "failed $name", t)
                    }
                }
                if (ok > 0) {
                    app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
                        .putLong("last", System.currentTimeMillis()).apply()
                    Filters.reload(app)
                }
            } finally {
                // Cleared in finally so an exception still frees the flag; done runs on the update
                // thread with text such as "Updated 3 of 5 lists".
                running.set(false)
                done?.invoke("Updated $ok of ${SOURCES.size} lists")
            }
        }
    }
}
