/*
 * Stand-in for the partner's sync server that SyncClient talks to (shared/SYNC.md), which these
 * machines cannot reach. An HTTP server on loopback holding one state, a lock and lists:
 *   POST /state   {"armed", "cooldownHours", "hasPassword", "requestRemoval", "maintenanceMinutes", "lists"}
 *                 sets it; a removal request and a maintenance are timed on this server's clock;
 *   POST /sync    {"device", "events"} stores the events, answers {"serverTime", "lock", "lists"};
 *   GET  /events  the stored events.
 * Run: see README; the tests start the same class.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

class SyncServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var armed = false
    private var cooldownHours = 48
    private var hasPassword = false
    private var requestedAt = 0L
    private var maintenanceUntil = 0L
    private var lists: JSONObject? = null
    private val events = JSONArray()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/state") { ex -> reply(ex, setState(JSONObject(body(ex)))) }
        server.createContext("/sync") { ex -> reply(ex, sync(JSONObject(body(ex)))) }
        server.createContext("/events") { ex -> reply(ex, synchronized(this) { JSONObject().put("events", events) }) }
        server.start()
    }

    @Synchronized private fun setState(s: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        armed = s.optBoolean("armed", armed)
        cooldownHours = s.optInt("cooldownHours", cooldownHours)
        hasPassword = s.optBoolean("hasPassword", hasPassword)
        if (s.has("requestRemoval")) requestedAt = if (s.getBoolean("requestRemoval")) now else 0L
        if (s.has("maintenanceMinutes")) maintenanceUntil = now + s.getInt("maintenanceMinutes") * 60_000L
        s.optJSONObject("lists")?.let { lists = it }
        return JSONObject().put("ok", true)
    }

    @Synchronized private fun sync(req: JSONObject): JSONObject {
        val sent = req.optJSONArray("events") ?: JSONArray()
        for (i in 0 until sent.length()) events.put(sent.getJSONObject(i).put("device", req.optString("device")))
        val now = System.currentTimeMillis()
        val lock = JSONObject()
            .put("armed", armed)
            .put("cooldownHours", cooldownHours)
            .put("cooldownRemainingMs", if (requestedAt == 0L) JSONObject.NULL
                else maxOf(0L, requestedAt + cooldownHours * 3_600_000L - now))
            .put("inMaintenance", now < maintenanceUntil)
            .put("maintenanceUntil", maintenanceUntil)
            .put("hasPassword", hasPassword)
        return JSONObject().put("serverTime", now).put("lock", lock).apply { lists?.let { put("lists", it) } }
    }

    private fun body(ex: HttpExchange) = ex.requestBody.bufferedReader().readText().ifBlank { "{}" }

    private fun reply(ex: HttpExchange, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

/** Argument: the port to listen on, on 127.0.0.1. */
fun main(args: Array<String>) {
    val s = SyncServer(args.getOrElse(0) { "8787" }.toInt())
    println("stub sync server on ${s.url}")
}
