// Stand-in for the app's web service (http://service.example/), which can't be had here: a small
// HTTP server on 127.0.0.1 that keeps its data in memory. POST /user registers a user (an email
// already known gets its own id again); POST /qr_views records a view of an ad.
package webservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object WebService {
    /** Each registered user's id by email. */
    val users = LinkedHashMap<String, Int>()
    /** Each registered user's sign-in mode by email, as last sent. */
    val modes = HashMap<String, String>()
    /** Each recorded view as (qr_id, user_id). */
    val views = ArrayList<Pair<Int, Int>>()
    private var server: HttpServer? = null

    /** Starts the service on [port] of 127.0.0.1 (0 takes a free one) and gives its base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/user") { answer(it) { f -> user(f["full_name"].orEmpty(), f["email"].orEmpty(), f["mode"].orEmpty()) } }
        s.createContext("/qr_views") { answer(it) { f -> view(f.getValue("qr_id").toInt(), f.getValue("user_id").toInt()) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    @Synchronized
    private fun user(fullName: String, email: String, mode: String): String {
        if (fullName.isBlank() || email.isBlank()) return """{"status":0}"""
        modes[email] = mode
        val id = users.getOrPut(email) { users.size + 1 }
        return """{"user_id":$id,"status":1}"""
    }

    @Synchronized
    private fun view(qrId: Int, userId: Int): String {
        views.add(qrId to userId)
        return """{"status":1,"views":${views.count { it.first == qrId }}}"""
    }

    private fun answer(exchange: HttpExchange, handle: (Map<String, String>) -> String) {
        val (code, body) = try {
            val form = exchange.requestBody.reader().readText().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            if (exchange.requestMethod == "POST") 200 to handle(form) else 405 to "POST only"
        } catch (e: Exception) {
            400 to e.toString()
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
