package dev.melbetia.sync

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Host lists persisted to app storage as JSON.
 *
 * Shape: a JSONObject keyed by category; each value is a JSONArray of strings.
 * Reads tolerate a missing/partial file (returns empty instead of throwing).
 */
object SyncedLists {
    /**
     * Readers only ever open this name, so a half-written temp file is never parsed.
     */
    const val FILE = "synced_lists.json"

    /** Persist the whole payload. Atomic-ish: write temp then rename. */
    fun save(ctx: Context, lists: JSONObject) {
        val tmp = File(ctx.filesDir, "$FILE.tmp")
        tmp.writeText(lists.toString())
        // The JSON is fully written to the temp file before this rename replaces the old file.
        tmp.renameTo(File(ctx.filesDir, FILE))
    }

    /** Trimmed, lower-cased, non-empty entries stored under [key]; empty if missing or unreadable. */
    fun get(ctx: Context, key: String): List<String> {
        // Malformed JSON or an unreadable entry yields an empty list instead of throwing.
        return runCatching {
            val f = File(ctx.filesDir, FILE)
            if (!f.exists()) return emptyList()
            // Null when the key is absent or its value is not an array.
            val arr = JSONObject(f.readText()).optJSONArray(key) ?: return emptyList()
            (0 until arr.length()).map { arr.getString(it).trim().lowercase() }.filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
    }
}
