// Stand-in for the app's backend (a server that can't be had here): a small HTTP server on the
// given port (0 = any free one) on this machine. POST /<fn> with a JSON body for ack_message,
// decline_call, live_update and live_stop; it keeps what it received. live_update answers false
// once its mid was stopped with live_stop, else true. GET /log returns what it received.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val log = CopyOnWriteArrayList<Pair<String, JSONObject>>()
  private val stopped = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  val url: String get() = "http://localhost:${server.address.port}"

  init {
    for (fn in listOf("ack_message", "decline_call", "live_update", "live_stop")) {
      server.createContext("/$fn") { ex -> receive(fn, ex) }
    }
    server.createContext("/log") { ex ->
      val arr = JSONArray()
      log.forEach { (fn, body) -> arr.put(JSONObject().put("fn", fn).put("body", body)) }
      answer(ex, if (ex.requestMethod == "GET") 200 else 405, arr.toString())
    }
    server.start()
  }

  /** The bodies received for one function, in order. */
  fun received(fn: String): List<JSONObject> = log.filter { it.first == fn }.map { it.second }

  private fun receive(fn: String, ex: HttpExchange) {
    if (ex.requestMethod != "POST") return answer(ex, 405, "")
    val body = try {
      JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (_: Exception) {
      return answer(ex, 400, "bad json")
    }
    log += fn to body
    val mid = body.optString("mid")
    when (fn) {
      "live_stop" -> { stopped += mid; answer(ex, 200, "true") }
      "live_update" -> answer(ex, 200, if (mid in stopped) "false" else "true")
      else -> answer(ex, 200, "ok")
    }
  }

  private fun answer(ex: HttpExchange, status: Int, text: String) {
    val bytes = text.toByteArray(Charsets.UTF_8)
    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    ex.close()
  }

  override fun close() = server.stop(0)
}
