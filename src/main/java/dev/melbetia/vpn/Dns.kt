package dev.melbetia.vpn

import java.security.SecureRandom

/** Minimal DNS (RFC 1035) codec. */
object Dns {
    const val TYPE_A = 1
    const val TYPE_AAAA = 28
    const val RCODE_OK = 0
    const val RCODE_NXDOMAIN = 3

    private val idSource = SecureRandom()

    /**
     * Parses the question section. A label with either top bit set (a compression pointer, say)
     * is invalid in a question name, so that gives null.
     */
    fun parseQuestion(b: ByteArray): DnsQuestion? {
        if (b.size < 12 || u16(b, 2) and 0x8000 != 0) return null  // shorter than a header, or a response
        if (u16(b, 4) < 1) return null
        var i = 12
        val name = StringBuilder()
        while (true) {
            if (i >= b.size) return null
            val len = b[i].toInt() and 0xFF
            if (len == 0) { i++; break }
            if (len and 0xC0 != 0) return null
            i++
            if (i + len > b.size) return null
            if (name.isNotEmpty()) name.append('.')
            for (k in 0 until len) name.append((b[i + k].toInt() and 0xFF).toChar())
            i += len
        }
        if (i + 4 > b.size) return null
        return DnsQuestion(u16(b, 0), name.toString().lowercase(), u16(b, i), i + 4)
    }

    /** An empty response that echoes the question. */
    fun emptyReply(query: ByteArray, q: DnsQuestion, rcode: Int): ByteArray {
        // Copying only up to the question end drops everything after it, so the counts below must
        // be reset.
        val out = query.copyOf(q.end)
        out[2] = ((query[2].toInt() and 0x79) or 0x80).toByte()  // QR=1, AA/TC cleared, RD kept
        out[3] = (rcode or 0x80).toByte()                        // RA=1
        out[4] = 0; out[5] = 1                                   // QDCOUNT=1 (the query's count may differ, so it is set)
        for (i in 6..11) out[i] = 0                              // ANCOUNT/NS/AR = 0
        return out
    }

    /** Builds a query with a random ID. */
    fun buildQuery(name: String, qtype: Int): ByteArray {
        val b = java.io.ByteArrayOutputStream()
        val id = idSource.nextInt(0x10000)
        b.write(id shr 8); b.write(id and 0xFF)
        b.write(0x01); b.write(0x00)                             // RD
        b.write(0); b.write(1)                                   // QDCOUNT=1
        repeat(6) { b.write(0) }                                 // AN/NS/AR = 0
        for (label in name.split('.')) {
            // Empty labels are skipped, so a trailing dot encodes the same as none.
            if (label.isEmpty()) continue
            val bytes = label.toByteArray(Charsets.US_ASCII)
            b.write(bytes.size); b.write(bytes)
        }
        // Root label, then QTYPE and QCLASS IN.
        b.write(0); b.write(qtype shr 8); b.write(qtype and 0xFF); b.write(0); b.write(1)
        return b.toByteArray()
    }

    /**
     * Picks the records of the asked qtype from the upstream reply and appends them to the
     * [emptyReply] template.
     */
    fun rewrite(query: ByteArray, q: DnsQuestion, reply: ByteArray, replyLen: Int): ByteArray {
        val kept = ArrayList<Pair<Long, ByteArray>>()   // ttl, rdata
        try {
            val qd = u16(reply, 4); val an = u16(reply, 6)
            var i = 12
            repeat(qd) { i = skipName(reply, i, replyLen) + 4 }
            repeat(an) {
                i = skipName(reply, i, replyLen)
                if (i + 10 > replyLen) throw IndexOutOfBoundsException()
                val type = u16(reply, i); val ttl = u32(reply, i + 4); val rdLen = u16(reply, i + 8)
                i += 10
                if (i + rdLen > replyLen) throw IndexOutOfBoundsException()
                // Only records of the asked type are kept; CNAME and other records are dropped.
                if (type == q.qtype) kept.add(ttl to reply.copyOfRange(i, i + rdLen))
                i += rdLen
            }
        } catch (_: IndexOutOfBoundsException) { /* a broken reply keeps the records picked so far */ }

        val out = java.io.ByteArrayOutputStream()
        // The upstream rcode is not carried over: with nothing kept this is NOERROR with zero
        // answers.
        val head = emptyReply(query, q, RCODE_OK)
        // Overwrite the empty template's ANCOUNT with the real count.
        put16(head, 6, kept.size)
        out.write(head)
        for ((ttl, data) in kept) {
            val rr = ByteArray(12)
            // Offset 12 is where the question name starts, so every kept record carries the
            // question's name even if upstream named it differently.
            put16(rr, 0, 0xC00C)                                 // compression pointer → question name
            put16(rr, 2, q.qtype); put16(rr, 4, 1)
            // Upstream TTL is capped at 300 seconds (86400 becomes 300), so it fits an Int and the
            // high half is always zero.
            val t = ttl.coerceAtMost(300).toInt()
            put16(rr, 6, t shr 16); put16(rr, 8, t and 0xFFFF)
            put16(rr, 10, data.size)
            out.write(rr); out.write(data)
        }
        return out.toByteArray()
    }

    private fun skipName(b: ByteArray, start: Int, limit: Int): Int {
        var i = start
        while (i < limit) {
            val len = b[i].toInt() and 0xFF
            if (len == 0) return i + 1
            // A pointer ends the name in two bytes and is not followed.
            if (len and 0xC0 == 0xC0) return i + 2     // ends with a pointer
            i += 1 + len
        }
        throw IndexOutOfBoundsException()
    }
}
