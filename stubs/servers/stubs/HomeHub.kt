/*
 * Stand-in for the Surveil home hub, the laptop server that the phones join and that commands the
 * cameras; it can't be had here. On loopback it answers the UDP discovery query on
 * Home.DISCOVERY_PORT, and over HTTP, with the home key: /api/ping, camera registration and the
 * camera list, the sound reports and zones that cameras send, and the alerts it makes from those
 * reports.
 */
package stubs

import com.dratedor.app.Home
import com.sun.net.httpserver.HttpExchange
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class HomeHub(code: String, val name: String = "Home laptop") {
  private val key = Home.keyFor(code)
  /** Registered cameras by device id: {id, name, url, zone}. */
  val cameras = LinkedHashMap<String, JSONObject>()
  val alerts = JSONArray()
  private val server = loopbackServer(0) { synchronized(this) { handle(it) } }
  val url = "http://127.0.0.1:${server.address.port}"
  private val udp = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", Home.DISCOVERY_PORT)) }

  init {
    thread(isDaemon = true, name = "hub-discovery") {
      val buf = ByteArray(512)
      while (!udp.isClosed) {
        val p = DatagramPacket(buf, buf.size)
        try { udp.receive(p) } catch (e: Exception) { break }
        if (String(p.data, 0, p.length) != "DRATEDOR?${key.take(12)}") continue
        val reply = JSONObject().put("port", server.address.port).put("name", name).toString().toByteArray()
        udp.send(DatagramPacket(reply, reply.size, p.socketAddress))
      }
    }
  }

  fun stop() { udp.close(); server.stop(0) }

  private fun handle(ex: HttpExchange) {
    if (ex.requestHeaders.getFirst("X-Home-Key") != key) return ex.reply(403, JSONObject().put("error", "wrong key"))
    val cam = { id: String -> cameras[id] ?: JSONObject().put("id", id).put("name", id) }
    when (ex.requestURI.path) {
      "/api/ping" -> ex.reply(200, JSONObject().put("ok", true).put("name", name))
      "/api/cameras/register" -> {
        val j = ex.json()
        cameras[j.getString("id")] = cam(j.getString("id")).put("name", j.optString("name"))
          .put("url", "http://${ex.remoteAddress.address.hostAddress}:${j.getInt("port")}")
        ex.reply(200, JSONObject().put("ok", true))
      }
      "/api/cameras" -> ex.reply(200, JSONArray(cameras.values))
      "/api/sound" -> {
        val j = ex.json()
        alerts.put(JSONObject().put("seq", alerts.length() + 1).put("kind", "sound").put("cam", cam(j.getString("id")).optString("name"))
          .put("text", "${j.getString("label")} (${Math.round(j.getDouble("score") * 100)}%)"))
        ex.reply(200, JSONObject().put("ok", true))
      }
      "/api/zone" -> {
        val j = ex.json()
        cameras[j.getString("id")] = cam(j.getString("id")).put("zone", j.getJSONObject("zone"))
        ex.reply(200, JSONObject().put("ok", true))
      }
      "/api/alerts" -> {
        val since = ex.query("since")?.toIntOrNull() ?: 0
        ex.reply(200, JSONArray((0 until alerts.length()).map { alerts.getJSONObject(it) }.filter { it.getInt("seq") > since }))
      }
      else -> ex.reply(404, JSONObject().put("error", "not found"))
    }
  }
}
