package dev.melbetia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import dev.melbetia.Guardian
import dev.melbetia.Lock
import dev.melbetia.R
import dev.melbetia.Stats
import dev.melbetia.filter.Filters
import dev.melbetia.filter.SafeSearch
import dev.melbetia.ui.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The content firewall. Captures port-53 traffic aimed at our sinkhole DNS
 * address, answers every query deterministically (block / rewrite / forward),
 * and writes a correctly-formed reply back into the tunnel.
 */
class FilterVpnService : VpnService() {

    /**
     * Stays null until establish() succeeds and is cleared on teardown, so onStartCommand uses it
     * to decide whether a new tunnel is needed.
     */
    private var tun: ParcelFileDescriptor? = null
    private var out: FileOutputStream? = null
    private var reader: Thread? = null
    /**
     * Queries are answered on these 8 threads so a slow upstream (up to 3 s per resolver) does not
     * stall reading further packets.
     */
    private val pool = Executors.newFixedThreadPool(8)

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Each call is fully isolated; a failure here can never take the
            // filter down.
            runCatching { Guardian.tick(this@FilterVpnService) }
            // Each call has its own runCatching so a throw in either one cannot skip the
            // postDelayed below and end the 5 s cycle.
            runCatching { updateNotification() }
            handler.postDelayed(this, 5000)
        }
    }

    // Banking-VPN guard watch. Runs every 1s and only checks the pause while
    // one is active.
    private val bankWatch = object : Runnable {
        override fun run() {
            if (Guardian.bankingPaused(this@FilterVpnService)) {
                runCatching { Guardian.checkBankingPause(this@FilterVpnService) }
            }
            handler.postDelayed(this, 1_000)
        }
    }

    // If the accessibility services setting changes while enforcement is on,
    // make sure ours is still enabled.
    private val a11yObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            if (Lock.isEnforcing(this@FilterVpnService)) Guardian.ensureAccessibility(this@FilterVpnService)
        }
    }

    /**
     * -1 matches no STATE_ value, so the first comparison in updateNotification always differs.
     */
    private var shownState = -1
    private var shownGuard: Boolean? = null

    override fun onCreate() {
        super.onCreate()
        alive = true
        // Also called from onStartCommand, because a service started with startForegroundService
        // must call startForeground soon after every start.
        goForeground()
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ), false, a11yObserver
        )
        handler.post(tick)
        handler.post(bankWatch)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        // Repeated start commands reuse a live tunnel; after a revoke or a refused establish, tun
        // is null and the next start tries again.
        if (tun == null) establish()
        return START_STICKY
    }

    private fun establish() {
        try {
            val b = Builder()
                .setSession("Clean Shield")
                .addAddress(VPN_ADDRESS, 32)
                .addDnsServer(VIRTUAL_DNS)
                .addRoute(VIRTUAL_DNS, 32)
                .setMtu(1500)
                .setBlocking(true)
                .setConfigureIntent(
                    PendingIntent.getActivity(
                        this, 0,
                        Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                )

            // IPv4 hijack: route well-known public resolvers into the tunnel so
            // DNS sent straight to them is answered by this filter as well.
            for (ip in HIJACK_V4) b.addRoute(ip, 32)

            // IPv6 hijack: route the v6 resolvers into the tunnel too. Guarded so
            // that a failure here can never take the v4 setup down with it; it is
            // purely additive.
            runCatching {
                // Builder calls mutate it in place, so routes added before a failure in this block
                // stay in effect.
                b.addAddress("fd00:c1ea:5e1d::1", 128)
                for (ip in HIJACK_V6) b.addRoute(ip, 128)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b.setMetered(false)
            }

            val pfd = b.establish()
            if (pfd == null) {
                // No tunnel was granted; only the notification is refreshed.
                updateNotification()
                // tun stays null here, so a later onStartCommand retries establish().
                return
            }
            tun = pfd
            out = FileOutputStream(pfd.fileDescriptor)
            running = true
            // running is set before the reader starts, so state() reports filtering as soon as the
            // thread can deliver packets.
            reader = thread(name = "vpn-reader") { readLoop(pfd) }
            Log.i(TAG, "tunnel up")
        } catch (e: Exception) {
            Log.e(TAG, "establish failed", e)
        }
        updateNotification()
    }

    private fun readLoop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        // One buffer is reused for every read, so each packet is copied to its exact length before
        // going to the worker pool.
        val buf = ByteArray(32767)
        while (!Thread.currentThread().isInterrupted) {
            val n = try {
                input.read(buf)
            } catch (e: IOException) {
                // Closing the tunnel in shutdownTunnel ends the loop this way or through the -1
                // below; interrupt alone does not end a blocked read.
                break
            }
            if (n < 0) break
            if (n == 0) continue
            runCatching { handlePacket(buf.copyOf(n)) }
        }
        Log.i(TAG, "reader stopped")
    }

    private fun handlePacket(p: ByteArray) {
        if (p[0].toInt() shr 4 != 4) return                 // IPv4 only
        val ihl = (p[0].toInt() and 0xF) * 4
        // Needs the full 8-byte UDP header after the IP header.
        if (p.size < ihl + 8) return
        if (p[9].toInt() != 17) return                      // UDP only
        // The offset ihl + 2 is the UDP destination port, so only queries sent to port 53 are
        // handled.
        if (u16(p, ihl + 2) != 53) return                   // DNS port only
        val udpLen = u16(p, ihl + 4)
        // udpLen counts the 8-byte header, so the payload ends at ihl + udpLen, clamped to the
        // bytes read. A udpLen below 8 makes the range invalid, and runCatching drops the packet.
        val query = p.copyOfRange(ihl + 8, minOf(p.size, ihl + udpLen))
        val q = Dns.parseQuestion(query) ?: return
        pool.execute { runCatching { answer(p, ihl, query, q) } } // resolve off the read loop
    }

    @Throws(IOException::class)
    private fun answer(packet: ByteArray, ihl: Int, query: ByteArray, q: DnsQuestion) {
        val response: ByteArray? = when {
            Filters.domains.isBlocked(q.name) -> {
                Stats.dns(q.name)
                Dns.emptyReply(query, q, rcode = Dns.RCODE_NXDOMAIN)
            }
            else -> {
                val rewrite = SafeSearch.target(q.name)
                if (rewrite != null) {
                    // Ask the filtered resolver for the target, but only for
                    // A and AAAA; every other type gets an empty answer.
                    if (q.qtype != Dns.TYPE_A && q.qtype != Dns.TYPE_AAAA) {
                        Dns.emptyReply(query, q, Dns.RCODE_OK)    // NODATA
                    } else {
                        val filtered = forward(Dns.buildQuery(rewrite, q.qtype))
                        // A null response means no reply is written and the client must time out
                        // or retry.
                        if (filtered != null) Dns.rewrite(query, q, filtered.first, filtered.second) else null
                    }
                } else {
                    val r = forward(query)
                    // Trims the 4096-byte receive buffer to the bytes actually received.
                    r?.first?.copyOf(r.second)
                }
            }
        }
        if (response != null) {
            val pkt = Ipv4.udpReply(packet, ihl, response)
            // Pool threads write concurrently; the lock keeps each reply packet in a single,
            // unbroken write to the tunnel.
            synchronized(this) { runCatching { out?.write(pkt) } }
        }
    }

    /** Forward a raw query over UDP; returns (buffer, length) or null. */
    private fun forward(query: ByteArray): Pair<ByteArray, Int>? {
        // The "upstreams" setting (comma-separated addresses) replaces the built-in resolvers.
        val upstreams = getSharedPreferences("vpn", MODE_PRIVATE).getString("upstreams", null)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: UPSTREAMS
        for (ip in upstreams) {
            try {
                DatagramSocket().use { s ->
                    protect(s)                               // bypass our own tunnel
                    s.soTimeout = 3000
                    s.send(DatagramPacket(query, query.size, InetAddress.getByName(ip), 53))
                    val resp = ByteArray(4096)
                    val pkt = DatagramPacket(resp, resp.size)
                    s.receive(pkt)
                    // Returning from inside use still closes the socket; a timeout or error moves
                    // on to the next upstream. The worst case is 9 s across three resolvers.
                    return resp to pkt.length
                }
            } catch (e: Exception) {
                Log.d(TAG, "upstream $ip failed: ${e.message}")
            }
        }
        return null
    }

    // ── Foreground notification ──

    private fun state(): Int = when {
        // A live tunnel wins over yielding, so a yield report is only shown while no tunnel is up.
        running -> STATE_FILTERING
        Guardian.yielding(this) -> STATE_YIELD
        else -> STATE_CANNOT_BIND
    }

    private fun buildNotification(state: Int): Notification {
        val guard = Guardian.guardRunning(this)
        val (title, text) = when (state) {
            STATE_FILTERING -> "Protection active" to "Adult and gambling content is blocked"
            STATE_YIELD -> "Another VPN is on" to
                if (guard) "Website filter paused while it's connected · screen guard still blocking"
                else "Website filter paused · screen guard restarting…"
            else -> "Content filter paused" to "Tap to resume website blocking"
        }
        val open = PendingIntent.getActivity(
            this, state,
            Intent(this, MainActivity::class.java).apply {
                if (state == STATE_CANNOT_BIND) putExtra("restore", true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, "shield")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("shield", "Protection", NotificationManager.IMPORTANCE_LOW)
        )
        val s = state()
        val n = buildNotification(s)
        // shownGuard is not set here, so the next updateNotification reposts once to record the
        // guard status.
        shownState = s
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, n)
        }
    }

    private fun updateNotification() {
        val s = state()
        val guard = Guardian.guardRunning(this)
        // Reposts only on a change, so the 5 s tick does not notify again with identical content.
        if (s == shownState && guard == shownGuard) return
        shownState = s
        shownGuard = guard
        getSystemService(NotificationManager::class.java).notify(1, buildNotification(s))
    }

    private fun shutdownTunnel() {
        // Cleared first, so state() stops reporting filtering before the descriptor is closed.
        running = false
        reader?.interrupt()
        runCatching { tun?.close() }
        tun = null
        out = null
    }

    override fun onRevoke() {
        // We were displaced by another VPN. Tear the tunnel down cleanly and
        // stay alive; stopSelf() is not called.
        Log.w(TAG, "VPN revoked: tunnel down, staying alive as watchdog")
        // Record when it happened so the user can be told about it.
        getSharedPreferences("vpn", MODE_PRIVATE)
            .edit().putLong("revokedAt", System.currentTimeMillis()).apply()
        shutdownTunnel()
        updateNotification()
    }

    override fun onDestroy() {
        alive = false
        handler.removeCallbacks(tick)
        handler.removeCallbacks(bankWatch)
        runCatching { contentResolver.unregisterContentObserver(a11yObserver) }
        shutdownTunnel()
        // shutdownNow interrupts queued and running answers; late writes find out null and do
        // nothing.
        pool.shutdownNow()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FilterVpn"
        private const val VPN_ADDRESS = "10.111.222.1"
        private const val VIRTUAL_DNS = "10.111.222.2"   // the device sends DNS here

        // Status flags, written only by this service so other components can
        // read them directly.
        @Volatile var alive = false
            /**
             * Volatile with a private setter: other threads read the latest value, but only this
             * service changes it.
             */
            private set
        @Volatile var running = false
            private set

        // Filtering resolvers that queries are forwarded to, tried in order.
        private val UPSTREAMS = listOf("1.1.1.3", "1.0.0.3", "185.228.168.10")

        // Public resolver addresses routed into the tunnel, so DNS sent straight
        // to them is answered by this filter too.
        private val HIJACK_V4 = listOf(
            "8.8.8.8", "8.8.4.4",            // Google
            "1.1.1.1", "1.0.0.1",            // Cloudflare
            "1.1.1.2", "1.0.0.2",
            "9.9.9.9", "149.112.112.112",    // Quad9
            "9.9.9.10", "9.9.9.11",
            "208.67.222.222", "208.67.220.220", // OpenDNS
            "94.140.14.14", "94.140.15.15",  // AdGuard
            "94.140.14.140",
            "76.76.2.0", "76.76.10.0",       // Control D
            "76.76.19.19",
            "45.90.28.0", "45.90.30.0",      // NextDNS
            "64.6.64.6", "64.6.65.6",        // Verisign
            "8.26.56.26", "8.20.247.20",     // Comodo
            "77.88.8.8", "77.88.8.1",        // Yandex
            "223.5.5.5", "223.6.6.6",        // AliDNS
            "119.29.29.29",                  // DNSPod
            "180.76.76.76",                  // Baidu
            "4.2.2.1", "4.2.2.2",            // Level3
            "185.222.222.222",
            "45.11.45.11",
            "194.242.2.2",                   // Mullvad
            "195.10.195.195",
        )

        // IPv6 addresses of some of the resolvers above — see the IPv6 hijack
        // block in establish().
        private val HIJACK_V6 = listOf(
            "2001:4860:4860::8888", "2001:4860:4860::8844",             // Google
            "2606:4700:4700::1111", "2606:4700:4700::1001",             // Cloudflare
            "2620:fe::fe", "2620:fe::9",                               // Quad9
            "2620:119:35::35", "2620:119:53::53",                      // OpenDNS
            "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff",                  // AdGuard
        )

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, FilterVpnService::class.java))
        }

        /**
         * When the tunnel was last displaced by another VPN, or 0 if it never
         * has been.
         */
        fun revokedAt(ctx: Context): Long =
            ctx.getSharedPreferences("vpn", MODE_PRIVATE).getLong("revokedAt", 0L)

        private const val STATE_FILTERING = 0
        private const val STATE_YIELD = 1
        private const val STATE_CANNOT_BIND = 2
    }
}
