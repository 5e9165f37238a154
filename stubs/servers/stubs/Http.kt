/*
 * Shared by the stand-in servers in stubs/: a JDK HttpServer on loopback and the JSON in and out of
 * an exchange.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

fun loopbackServer(port: Int, handle: (HttpExchange) -> Unit): HttpServer =
  HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    // The single "/" context catches every path; an exception from handle becomes a 500 with its
    // text, and the exchange is always closed.
    createContext("/") { ex ->
      try { handle(ex) } catch (e: Exception) { ex.reply(500, JSONObject().put("error", "$e")) } finally { ex.close() }
    }
    start()
  }

/**
 * A blank body gives an empty object rather than a parse error.
 */
fun HttpExchange.json(): JSONObject =
  requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

/**
 * Returns the raw, undecoded value of the first match: for "a=b=c", a gives "b=c".
 */
fun HttpExchange.query(name: String): String? =
  requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

fun HttpExchange.reply(code: Int, body: Any, type: String = "application/json") {
  val bytes = if (body is ByteArray) body else body.toString().toByteArray()
  responseHeaders.set("Content-Type", type)
  sendResponseHeaders(code, bytes.size.toLong())
  responseBody.write(bytes)
}
