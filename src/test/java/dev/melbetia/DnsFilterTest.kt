/*
 * Runs the real FilterVpnService against a fake tunnel and a stub upstream DNS server. Tunnel
 * pairs two loopback UDP endpoints and hands one side's file descriptor to the service through the
 * shadowed VpnService.Builder.establish. Each datagram the test sends is read by the service as
 * one IP packet, and each reply comes back as one datagram. ask wraps a DNS query in an IPv4/UDP
 * packet, and the test checks blocked names, forwarded names, safe-search rewriting and the revoke
 * path.
 */
package dev.melbetia

import android.app.NotificationManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import dev.melbetia.vpn.Dns
import dev.melbetia.vpn.FilterVpnService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import stubs.UpstreamDns
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

/** The tunnel's far end: one datagram is one IP packet, as a real TUN device gives them. */
object Tunnel {
    /**
     * The service's end; its descriptor becomes the tunnel descriptor.
     */
    lateinit var device: DatagramChannel
    /**
     * The test's end, standing for the apps on the device.
     */
    lateinit var apps: DatagramSocket

    fun open(): FileDescriptor {
        device = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        // The 5 s timeout makes a missing reply fail the test instead of hanging it.
        apps = DatagramSocket(InetSocketAddress("127.0.0.1", 0)).apply { soTimeout = 5000 }
        // Connecting both ends to each other makes every write on one side arrive as one datagram
        // on the other.
        device.connect(apps.localSocketAddress)
        apps.connect(device.localAddress)
        // DatagramChannel does not expose its FileDescriptor, so the private "fd" field is read by
        // reflection.
        return device.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(device) as FileDescriptor
    }
}

/** The host's side of VpnService.Builder: addresses and routes are the device's business here. */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject lateinit var builder: VpnService.Builder
    /**
     * These builder calls return the builder unchanged, so the service's chained setup goes on
     * without touching real interfaces.
     */
    @Implementation fun addAddress(address: String, prefix: Int) = builder
    @Implementation fun addRoute(address: String, prefix: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder
    /**
     * Hands the service the loopback channel as its tunnel.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor(Tunnel.open())
}

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /**
     * Reports every socket as protected so the service's upstream socket is not refused.
     */
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowProtectingVpnService::class])
class DnsFilterTest {
    private lateinit var upstream: UpstreamDns

    @Before fun up() {
        // The stub answers from these hosts-style lines; names missing from them are expected to
        // come back NXDOMAIN.
        upstream = UpstreamDns("192.0.2.10 example.org\n192.0.2.20 forcesafesearch.google.com\n2001:db8::20 forcesafesearch.google.com")
        // Points the service's upstream list at loopback.
        app.getSharedPreferences("vpn", 0).edit().putString("upstreams", "127.0.0.1").commit()
        holdUpdates()
        filtersLoaded()
    }

    @After fun down() {
        upstream.close()
        runCatching { Tunnel.device.close(); Tunnel.apps.close() }
    }

    /** Writes a query for [name] into the tunnel; returns the reply's DNS part. */
    private fun ask(name: String, qtype: Int = Dns.TYPE_A): ByteArray {
        val dns = Dns.buildQuery(name, qtype)
        // 20-byte IPv4 header, 8-byte UDP header, then the DNS message.
        val ip = ByteArray(28 + dns.size)
        // 0x45 is IPv4 with a 20-byte header; protocol 17 is UDP.
        ip[0] = 0x45; ip[9] = 17
        // Source and destination addresses at offsets 12 to 19.
        byteArrayOf(10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2).copyInto(ip, 12)
        // UDP source port in bytes 20 and 21; destination port 53 in byte 23.
        ip[20] = 0x9C.toByte(); ip[21] = 0x40; ip[23] = 53
        // UDP length covers its 8-byte header plus the DNS message.
        ip[24] = ((8 + dns.size) shr 8).toByte(); ip[25] = (8 + dns.size).toByte()
        dns.copyInto(ip, 28)
        Tunnel.apps.send(DatagramPacket(ip, ip.size))
        val p = DatagramPacket(ByteArray(1500), 1500)
        Tunnel.apps.receive(p)
        // The reply's UDP source port must be 53, so the service answered as the DNS server.
        assertEquals(53, ((p.data[20].toInt() and 0xFF) shl 8) or (p.data[21].toInt() and 0xFF))
        return p.data.copyOfRange(28, p.length)
    }

    /**
     * RCODE is the low four bits of the fourth header byte.
     */
    private fun rcode(r: ByteArray) = r[3].toInt() and 0xF
    private fun answer(r: ByteArray, name: String): InetAddress {
        // Rebuilding the query gives the offset where the question ends and the answer starts.
        val end = Dns.parseQuestion(Dns.buildQuery(name, Dns.TYPE_A))!!.end
        // Exactly one answer record is expected.
        assertEquals(1, r[7].toInt())
        // A compressed name (2), type (2), class (2), TTL (4) and length (2) make 12 bytes; the
        // address is everything after them.
        return InetAddress.getByAddress(r.copyOfRange(end + 12, r.size))
    }

    private fun title() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getString("android.title")

    @Test fun tunnelBlocksRewritesAndForwards() {
        ShadowVpnService.setPrepareResult(null)
        FilterVpnService.start(app)
        val controller = Robolectric.buildService(FilterVpnService::class.java, shadowOf(app).nextStartedService)
        // startCommand with flags 0 and start id 1 runs the service's start path, which opens the
        // tunnel through the shadow builder.
        val service = controller.create().startCommand(0, 1).get()
        assertTrue(FilterVpnService.running)
        assertEquals("Protection active", title())

        val before = Stats.dnsBlocked.get()
        // One name comes from the bundled list and one is matched by the domain keyword; both must
        // raise the DNS block counter by exactly 2.
        assertEquals(Dns.RCODE_NXDOMAIN, rcode(ask("pornhub.com")))
        assertEquals(Dns.RCODE_NXDOMAIN, rcode(ask("best-casino-bonus.net")))
        assertEquals(before + 2, Stats.dnsBlocked.get())

        assertEquals(InetAddress.getByName("192.0.2.10"), answer(ask("example.org"), "example.org"))
        assertEquals(Dns.RCODE_NXDOMAIN, rcode(ask("unknown.example")))
        val google = ask("www.google.com")
        // Clearing the flags byte lets parseQuestion, which refuses responses, read the question
        // back: the reply keeps the asked name even though the address is
        // forcesafesearch.google.com's.
        assertEquals("www.google.com", Dns.parseQuestion(google.copyOf().also { it[2] = 0 })!!.name)
        assertEquals(InetAddress.getByName("192.0.2.20"), answer(google, "www.google.com"))
        // An AAAA reply ends with the 16-byte IPv6 address.
        assertArrayEquals(InetAddress.getByName("2001:db8::20").address,
            ask("www.google.com", Dns.TYPE_AAAA).takeLast(16).toByteArray())

        // Revocation must stop the service, record the time and change the notification.
        service.onRevoke()
        assertFalse(FilterVpnService.running)
        assertTrue(System.currentTimeMillis() - FilterVpnService.revokedAt(app) < 5_000)
        assertEquals("Another VPN is on", title())
        controller.destroy()
        // alive only drops when the service is destroyed, after running has already gone false.
        assertFalse(FilterVpnService.alive)
    }
}
