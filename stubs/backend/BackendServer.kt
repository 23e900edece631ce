/*
 * Stand-in for the app's backend, which can't be had here: an HTTP server on the JDK's
 * com.sun.net.httpserver, on 127.0.0.1 and a free port. It serves the two calls the app makes
 * under its API base:
 *   GET  /callers/lookup?phone=...  (caller-ID overlay) 401 without "Authorization: Bearer
 *        {token}"; 200 with the caller's JSON object from callers.json, found by the number's
 *        last ten digits; 404 otherwise.
 *   POST /calls/{callId}/decline    (VoipCallActionReceiver) records the call id and the JSON
 *        body {userId, token} in [declines]; 200.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(private val token: String) {
    data class Decline(val callId: String, val userId: String, val token: String)

    /** Every decline received, oldest first. */
    val declines = CopyOnWriteArrayList<Decline>()

    private val callers: JSONObject = JSONObject(
        BackendServer::class.java.getResource("callers.json")!!.readText(),
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The API base the app is given, e.g. http://127.0.0.1:40123 */
    val apiBase: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/callers/lookup") { exchange -> lookup(exchange) }
        server.createContext("/calls/") { exchange -> decline(exchange) }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun lookup(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(exchange, 401, "{}")
        }
        val phone = query(exchange)["phone"].orEmpty()
        val digits = phone.filter(Char::isDigit).takeLast(10)
        val caller = callers.optJSONObject(digits)
        if (digits.isEmpty() || caller == null) reply(exchange, 404, "{}")
        else reply(exchange, 200, caller.toString())
    }

    private fun decline(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.trim('/').split('/')
        if (exchange.requestMethod != "POST" || segments.size != 3 || segments[2] != "decline") {
            return reply(exchange, 404, "{}")
        }
        val body = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
        declines += Decline(
            URLDecoder.decode(segments[1], "UTF-8"),
            body.optString("userId"),
            body.optString("token"),
        )
        reply(exchange, 200, "{}")
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
