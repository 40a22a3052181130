/*
 * Plain JUnit tests, without Android, of the DNS codec, the IPv4 reply builder, the domain filter,
 * list-line parsing and the keyword matcher, each fed hand-built bytes or strings.
 */
package dev.melbetia

import dev.melbetia.filter.DomainFilter
import dev.melbetia.filter.KeywordMatcher
import dev.melbetia.vpn.Dns
import dev.melbetia.vpn.Ipv4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The DNS codec's and the filters' rules, on plain data. */
class FilterRulesTest {

    @Test fun parseQuestionRefusesResponsesAndCompressedNames() {
        val q = Dns.buildQuery("Www.Example.org", Dns.TYPE_AAAA)
        val parsed = Dns.parseQuestion(q)!!
        // Names are lowercased, and end is the byte just past the question.
        assertEquals("www.example.org", parsed.name)
        assertEquals(Dns.TYPE_AAAA, parsed.qtype)
        assertEquals(q.size, parsed.end)
        // Setting the top bit of byte 2 (QR) marks a response, which is refused.
        assertNull(Dns.parseQuestion(q.copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }))
        // A name that starts with a compression pointer (0xC0) is refused.
        assertNull(Dns.parseQuestion(q.copyOf(12) + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1)))
    }

    @Test fun rewriteKeepsTheAskedTypeAndCapsTheTtl() {
        val query = Dns.buildQuery("a.example", Dns.TYPE_A)
        val q = Dns.parseQuestion(query)!!
        // 0x81 in byte 2 marks a response with recursion desired; byte 7 claims two answers, a
        // CNAME and an A record.
        val reply = query.copyOf().also { it[2] = 0x81.toByte(); it[7] = 2 } +
            byteArrayOf(0xC0.toByte(), 12, 0, 5, 0, 1, 0, 0, 0x0E, 0x10, 0, 2, 0xC0.toByte(), 12) +   // CNAME
            byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 1, 0x51, 0x80.toByte(), 0, 4, 1, 2, 3, 4)  // A, TTL 86400
        // Only the record of the asked type A survives, so the answer count drops from 2 to 1.
        val out = Dns.rewrite(query, q, reply, reply.size)
        assertEquals(1, out[7].toInt())
        assertEquals(Dns.RCODE_OK, out[3].toInt() and 0xF)
        val rr = q.end
        // The kept record starts right after the question; its TTL bytes are rr+6..rr+9, and the
        // low half must read 300 instead of 86400.
        assertEquals(300, ((out[rr + 8].toInt() and 0xFF) shl 8) or (out[rr + 9].toInt() and 0xFF))
        assertEquals(listOf<Byte>(1, 2, 3, 4), out.takeLast(4))
    }

    @Test fun udpReplyHeaderChecksumVerifies() {
        val req = ByteArray(28).also { it[0] = 0x45; it[9] = 17; it[12] = 10; it[15] = 1; it[16] = 10; it[19] = 2; it[21] = 99; it[23] = 53 }
        val pkt = Ipv4.udpReply(req, 20, ByteArray(33) { it.toByte() })
        var sum = 0
        for (i in 0 until 20 step 2) sum += ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
        // The one's-complement sum of a correct IPv4 header, carries folded back, is 0xFFFF.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        assertEquals(0xFFFF, sum)
        // Total length 61 = 20 IP + 8 UDP + 33 payload.
        assertEquals(61, ((pkt[2].toInt() and 0xFF) shl 8) or (pkt[3].toInt() and 0xFF))
        assertEquals(listOf<Byte>(10, 0, 0, 2, 10, 0, 0, 1), pkt.slice(12..19))
        // The request's source port 99 becomes the reply's destination port.
        assertEquals(99, pkt[23].toInt())
    }

    @Test fun domainFilterMatchesParentsButNeverAllowlisted() {
        // Hashes go in sorted, which the lookup expects; then come the keywords, keyword
        // exceptions and allowlisted domains.
        val f = DomainFilter(longArrayOf(DomainFilter.fnv64("ads.example.com"), DomainFilter.fnv64("bad.org")).sortedArray(),
            listOf("casino"), listOf("casinoroyale"), setOf("safe.bad.org"))
        // A listed parent blocks any subdomain, and matching ignores case.
        assertTrue(f.isBlocked("a.b.ads.example.com"))
        assertTrue(f.isBlocked("BAD.org"))
        assertFalse(f.isBlocked("example.com"))
        // An allowlisted parent wins over the blocked "bad.org".
        assertFalse(f.isBlocked("x.safe.bad.org"))
        assertTrue(f.isBlocked("mycasino.net"))
        // An exception containing the keyword cancels the keyword hit.
        assertFalse(f.isBlocked("casinoroyale-film.net"))
        assertFalse(f.isBlocked("localhost"))
    }

    @Test fun parseListLineForms() {
        assertEquals("ads.com", DomainFilter.parseListLine("0.0.0.0 ads.com # tracker"))
        assertEquals("ads.com", DomainFilter.parseListLine("||ads.com"))
        assertEquals("ads.com", DomainFilter.parseListLine("*.ADS.com"))
        assertEquals("ads.com", DomainFilter.parseListLine("ads.com"))
        assertNull(DomainFilter.parseListLine("# comment"))
        // Lines with no usable domain, such as a bare address or localhost, give null.
        assertNull(DomainFilter.parseListLine("127.0.0.1"))
        assertNull(DomainFilter.parseListLine("0.0.0.0 0.0.0.0"))
        assertNull(DomainFilter.parseListLine("localhost"))
    }

    @Test fun keywordTiersAndObfuscations() {
        // Words with a space go into the phrase list, padded with spaces so they match whole words
        // only.
        fun t(vararg w: String) = KeywordMatcher.Terms(w.filter { ' ' !in it }.toSet(), w.filter { ' ' in it }.map { " $it " })
        val m = KeywordMatcher(t("porn"), t("sex", "live cams"), t("videos"), t("education"))
        assertEquals("porn", m.searchVerdict("porn education"))
        assertEquals("sex", m.searchVerdict("sex"))
        // A fourth-tier term like "education" clears a second-tier term, but not a first-tier one
        // ("porn education") and not when a third-tier term joins ("sex education videos").
        assertNull(m.searchVerdict("sex education"))
        assertEquals("sex", m.searchVerdict("sex education videos"))
        assertEquals("live cams", m.searchVerdict("Live-Cams now"))
        // Terms must match whole words, so "sextant" gives no verdict.
        assertNull(m.searchVerdict("sextant"))
        assertEquals("porn", m.hardHit("free p*rn"))
        assertEquals("porn", m.hardHit("pr0n"))
        assertEquals("sex", m.searchVerdict("s3x"))
        // hardHit only reports the first tier, with spellings like "p*rn" and "pr0n" normalised;
        // "sex" is second tier, so it gives null.
        assertNull(m.hardHit("sex"))
    }
}
