package dev.melbetia.vpn

/**
 * Builds the raw IPv4/UDP packet the tunnel writes back, so it looks like a
 * normal DNS server answered: the source is the address the query was sent to.
 */
object Ipv4 {

    fun udpReply(request: ByteArray, ihl: Int, payload: ByteArray): ByteArray {
        // The reply always has a 20-byte header with no options, whatever the request's ihl. For
        // example, a 100-byte DNS payload gives 20 + 8 + 100 = 128.
        val totalLen = 20 + 8 + payload.size
        val pkt = ByteArray(totalLen)

        pkt[0] = 0x45                   // v4, 5 words of header
        put16(pkt, 2, totalLen)
        pkt[6] = 0x40                   // don't fragment
        pkt[8] = 64                     // ttl
        pkt[9] = 17                     // udp

        // Swap source and destination so the OS routes it back to the caller.
        System.arraycopy(request, 16, pkt, 12, 4)  // their dst becomes our src
        System.arraycopy(request, 12, pkt, 16, 4)  // their src becomes our dst

        // Bytes 10–11 are still zero here, as the checksum requires, and every other header field
        // is already set.
        put16(pkt, 10, checksum(pkt, 0, 20))

        // UDP header; its checksum stays 0, which IPv4 allows.
        val u = 20
        // In the request, offset ihl is the source port and ihl + 2 the destination port; the
        // reply swaps them.
        put16(pkt, u, u16(request, ihl + 2))       // src port = their dst port (53)
        put16(pkt, u + 2, u16(request, ihl))       // dst port = their src port
        put16(pkt, u + 4, 8 + payload.size)
        System.arraycopy(payload, 0, pkt, u + 8, payload.size)
        return pkt
    }

    private fun checksum(data: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        var i = off
        // Each 16-bit word is added into a Long so carries are kept for folding below.
        while (i + 1 < off + len) { sum += u16(data, i); i += 2 }
        // An odd trailing byte counts as the high byte of a final word padded with zero.
        if (len % 2 == 1) sum += (data[off + len - 1].toInt() and 0xFF) shl 8
        // Folds carries back in, for example 0x1ABCD becomes 0xABCD + 0x1 = 0xABCE, before the
        // ones' complement.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv().toInt() and 0xFFFF
    }
}
