/*
 * Stand-in for the filtering upstream resolvers that FilterVpnService forwards to (its UPSTREAMS),
 * which these machines cannot reach. A small DNS server on UDP: A and AAAA queries are answered
 * from a hosts-style table ("address name" a line), any other name gets NXDOMAIN.
 * Run: see README (port 53 needs root); the tests start the same class.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class UpstreamDns(hosts: String, host: String = "127.0.0.1", port: Int = 53) : AutoCloseable {
    /** name -> addresses, from lines such as "192.0.2.10 example.org". */
    private val table: Map<String, List<InetAddress>> = hosts.lines()
        .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
        .filter { it.size >= 2 }
        .flatMap { parts -> parts.drop(1).map { it.lowercase() to InetAddress.getByName(parts[0]) } }
        .groupBy({ it.first }, { it.second })

    private val socket = DatagramSocket(InetSocketAddress(host, port))

    init {
        thread(name = "stub-dns", isDaemon = true) {
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (e: Exception) { break }
                val reply = runCatching { answer(buf.copyOf(p.length)) }.getOrNull() ?: continue
                socket.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }
    }

    private fun answer(q: ByteArray): ByteArray {
        var i = 12
        val labels = ArrayList<String>()
        while (q[i].toInt() != 0) {
            val len = q[i].toInt() and 0xFF
            labels += String(q, i + 1, len, Charsets.US_ASCII)
            i += 1 + len
        }
        val qtype = ((q[i + 1].toInt() and 0xFF) shl 8) or (q[i + 2].toInt() and 0xFF)
        val end = i + 5
        val addresses = table[labels.joinToString(".").lowercase()]
        val wanted = addresses.orEmpty().filter { (it is Inet4Address) == (qtype == 1) && (qtype == 1 || qtype == 28) }
        val out = ByteArrayOutputStream()
        out.write(q, 0, 2)                                           // id
        out.write(0x80 or (q[2].toInt() and 0x01)); out.write(if (addresses == null) 0x83 else 0x80)
        out.write(byteArrayOf(0, 1, 0, wanted.size.toByte(), 0, 0, 0, 0))
        out.write(q, 12, end - 12)                                   // the question
        for (a in wanted) {
            val data = a.address
            // name (pointer to the question), type, class IN, TTL 3600, rdata
            out.write(byteArrayOf(0xC0.toByte(), 12, 0, qtype.toByte(), 0, 1, 0, 0, 0x0E, 0x10, 0, data.size.toByte()))
            out.write(data)
        }
        return out.toByteArray()
    }

    override fun close() = socket.close()
}

/** Arguments: the hosts file, then optionally the address and port to listen on. */
fun main(args: Array<String>) {
    UpstreamDns(File(args[0]).readText(), args.getOrElse(1) { "127.0.0.1" }, args.getOrElse(2) { "53" }.toInt())
    println("stub DNS on ${args.getOrElse(1) { "127.0.0.1" }}:${args.getOrElse(2) { "53" }}")
    Thread.currentThread().join()
}
