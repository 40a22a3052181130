/*
 * Turns blocklist files into a sorted, de-duplicated array of 64-bit FNV-1a host hashes and
 * answers whether a host is blocked. The lists come from bundled assets and from downloaded files
 * in filesDir/lists. The hash array is cached in blocklist.bin under a stamp, so it is rebuilt
 * only when the app or a downloaded list changes. isBlocked applies three checks in order: the
 * allowlist, then keywords, then a binary search for the host and each of its parent domains.
 */
package dev.melbetia.filter

import android.content.Context
import dev.melbetia.sync.SyncedLists
import java.io.File
import java.nio.ByteBuffer

/**
 * Block decisions for a sorted set of hashed domains (sources: bundled and downloaded blocklists).
 * A domain entry "ads.example.com" blocks that host and every subdomain of it
 * ("a.b.ads.example.com"). The keyword dictionary is checked separately via [hasKeyword].
 */
class DomainFilter(
    private val hashes: LongArray,
    private val keywords: List<String>,
    private val allowSubstrings: List<String>,
    private val allowDomains: Set<String>
) {
    /**
     * Number of distinct hashes after de-duplication, or 0 when the filter was loaded without
     * lists.
     */
    val size: Int get() = hashes.size

    /** True if the host or any of its parent domains matches a blocked domain entry, or the host
     *  contains a keyword; never true for an allowlisted host. */
    fun isBlocked(rawHost: String): Boolean {
        var h = normalize(rawHost) ?: return false
        if (isAllowed(h)) return false
        if (hasKeyword(h)) return true
        if (hashes.isEmpty()) return false
        while (true) {
            // binarySearch needs hashes sorted ascending, which loadHashes guarantees. A matching
            // hash counts as a match without comparing any strings.
            if (hashes.binarySearch(fnv64(h)) >= 0) return true
            val dot = h.indexOf('.')
            // For "a.b.ads.example.com" the loop checks a.b.ads.example.com, b.ads.example.com,
            // ads.example.com and example.com. It stops before the bare "com", because a name with
            // one dot is the last one checked.
            if (dot < 0 || h.indexOf('.', dot + 1) < 0) return false
            h = h.substring(dot + 1)
        }
    }

    /** True if the text contains a keyword once the allowed substrings are masked out. */
    fun hasKeyword(text: String): Boolean {
        // Each allowed substring is replaced by "#" in list order before keywords are searched. A
        // keyword that overlaps an allowed substring therefore cannot match there.
        val h = allowSubstrings.fold(text.lowercase()) { acc, sub -> acc.replace(sub, "#") }
        return keywords.any { h.contains(it) }
    }

    private fun isAllowed(host: String): Boolean {
        if (allowDomains.isEmpty()) return false
        var h = host
        // Unlike isBlocked, this walk goes down to a single label. For example,
        // "x.ads.example.com" is allowed by the entry "example.com". Entries pass through
        // normalize, so a dotless label is never in the set.
        while (!allowDomains.contains(h)) {
            val dot = h.indexOf('.')
            if (dot < 0) return false
            h = h.substring(dot + 1)
        }
        return true
    }

    companion object {
        val EMPTY = DomainFilter(LongArray(0), emptyList(), emptyList(), emptySet())
        private const val FNV_OFFSET = -0x340d631b7bdddcdbL
        private const val FNV_PRIME = 0x100000001b3L

        /**
         * FNV-1a over UTF-16 char codes, with multiplication wrapping on overflow. The cache stamp
         * does not cover this function, so cached hashes written by a different function stay in
         * use until the stamp changes.
         */
        fun fnv64(s: String): Long {
            var h = FNV_OFFSET
            for (c in s) {
                h = h xor c.code.toLong()
                h *= FNV_PRIME
            }
            return h
        }

        /**
         * " Ads.Example.COM " becomes "ads.example.com". An empty or dotless name such as
         * "localhost" gives null.
         */
        fun normalize(host: String): String? {
            val h = host.trim().lowercase()
            if (h.isEmpty() || !h.contains('.')) return null
            return h
        }

        /**
         * Keywords from the asset and the synced list are merged and de-duplicated. With withLists
         * false, only keywords and the allowlist apply.
         */
        fun load(ctx: Context, withLists: Boolean): DomainFilter {
            val keywords = (assetLines(ctx, "keywords/domain_keywords.txt") +
                    SyncedLists.get(ctx, "domainKeywords")).distinct()
            val allowSubstrings = assetLines(ctx, "keywords/domain_allow_substrings.txt")
            val allowDomains = (assetLines(ctx, "allowlist.txt") +
                    SyncedLists.get(ctx, "allowlist"))
                .mapNotNull { normalize(it) }.toSet()
            return DomainFilter(
                hashes = if (withLists) loadHashes(ctx) else LongArray(0),
                keywords = keywords, allowSubstrings = allowSubstrings, allowDomains = allowDomains
            )
        }

        /**
         * A missing or unreadable asset gives an empty list. Text after '#' is dropped from every
         * line.
         */
        fun assetLines(ctx: Context, path: String): List<String> =
            runCatching {
                ctx.assets.open(path).bufferedReader().useLines { seq ->
                    seq.map { it.substringBefore('#').trim().lowercase() }
                        .filter { it.isNotEmpty() }
                        .toList()
                }
            }.getOrDefault(emptyList())

        /** Parse one list line into a bare host. Handles hosts-file lines ("0.0.0.0 ads.com"),
         *  plain domain lines ("ads.com") and a leading "||"; strips a "*." prefix and inline
         *  comments, and rejects IP literals. */
        fun parseListLine(raw: String): String? {
            var l = raw.trim()
            if (l.isEmpty() || l[0] == '#' || l[0] == '!' || l[0] == '[') return null
            val hash = l.indexOf('#')
            // The check is hash > 0, so only an inline comment is cut here; a leading '#' was
            // already rejected above.
            if (hash > 0) l = l.substring(0, hash).trim()
            if (l.startsWith("||")) l = l.substring(2)
            val parts = l.split(' ', '\t').filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            var host = if (parts.size >= 2 &&
                (parts[0] == "0.0.0.0" || parts[0] == "127.0.0.1" || parts[0] == "::" || parts[0] == "::1")
            ) parts[1] else parts[0]
            if (host.startsWith("*.")) host = host.substring(2)
            host = host.lowercase()
            if (!host.contains('.') || host == "0.0.0.0" || host.endsWith(".localdomain")) return null
            if (host.all { it.isDigit() || it == '.' }) return null
            return host
        }

        private fun downloadedDir(ctx: Context) = File(ctx.filesDir, "lists")

        private fun loadHashes(ctx: Context): LongArray {
            val bundled = ctx.assets.list("blocklists")?.filter { it.endsWith(".txt") }.orEmpty()
            val downloaded = downloadedDir(ctx).listFiles { f -> f.name.endsWith(".txt") }.orEmpty().toList()
            // A downloaded list under the same name as a bundled file replaces it.
            val replaced = downloaded.map { it.name }.toSet()
            // The stamp folds each downloaded file's modification time and length into the app's
            // last update time. The order of listFiles therefore also affects it, and bundled
            // assets are covered by the update time.
            var stamp = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
            for (f in downloaded) stamp = stamp * 31 + f.lastModified() + f.length()
            val cache = File(ctx.filesDir, "blocklist.bin")
            readCache(cache, stamp)?.let { return it }

            // Starts with room for 65536 hashes and doubles whenever the array fills.
            var arr = LongArray(65536)
            var n = 0
            fun add(host: String) {
                if (n == arr.size) arr = arr.copyOf(n * 2)
                arr[n++] = fnv64(host)
            }
            bundled.forEach { name ->
                if (name in replaced) return@forEach
                ctx.assets.open("blocklists/$name").bufferedReader().useLines { lines ->
                    for (line in lines) parseListLine(line)?.let(::add)
                }
            }
            downloaded.forEach { f ->
                f.bufferedReader().useLines { lines ->
                    for (line in lines) parseListLine(line)?.let(::add)
                }
            }
            val sorted = arr.copyOf(n).also { it.sort() }
            var unique = 0
            // Compacts the sorted array in place, keeping the first copy of each value.
            for (i in sorted.indices) if (i == 0 || sorted[i] != sorted[i - 1]) sorted[unique++] = sorted[i]
            return sorted.copyOf(unique).also { writeCache(cache, stamp, it) }
        }

        private fun readCache(f: File, stamp: Long): LongArray? = runCatching {
            if (!f.exists()) return null
            val buf = ByteBuffer.wrap(f.readBytes())
            if (buf.long != stamp) return null
            // The layout is an 8-byte stamp, a 4-byte count, then count longs, all big-endian. A
            // truncated file throws inside runCatching and yields null, which forces a rebuild.
            LongArray(buf.int) { buf.long }
        }.getOrNull()

        private fun writeCache(f: File, stamp: Long, data: LongArray) {
            runCatching {
                val buf = ByteBuffer.allocate(8 + 4 + data.size * 8)
                buf.putLong(stamp).putInt(data.size)
                data.forEach(buf::putLong)
                // Writing a .tmp file and renaming it replaces blocklist.bin as a whole rather
                // than rewriting it in place. Any failure is swallowed, leaving the next load to
                // rebuild.
                val tmp = File(f.parentFile, f.name + ".tmp")
                tmp.writeBytes(buf.array())
                tmp.renameTo(f)
            }
        }
    }
}
