package com.dratedor.app

import android.content.Context
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/// Join a home by code, discover the Surveil hub on the network, and talk to
/// it over HTTP.
object Home {

    const val DISCOVERY_PORT = 47800
    const val CAMERA_PORT = 8080

    /// Letters and digits only, upper-cased. People write codes with stray
    /// spaces and mixed case.
    fun normalise(code: String): String =
        code.uppercase().filter { it.isLetterOrDigit() }

    /// What actually goes over the wire: a hash of the code, never the code.
    fun keyFor(code: String): String {
        val bytes = "dratedor|${normalise(code)}".toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("home", Context.MODE_PRIVATE)

    fun code(ctx: Context): String = prefs(ctx).getString("code", "") ?: ""
    fun key(ctx: Context): String = prefs(ctx).getString("key", "") ?: ""
    fun hub(ctx: Context): String = prefs(ctx).getString("hub", "") ?: ""
    fun hubName(ctx: Context): String = prefs(ctx).getString("hubName", "") ?: ""

    /// A stable per-install id, created and stored on first use.
    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        return p.getString("device", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("device", it).apply()
        }
    }

    fun save(ctx: Context, code: String, hub: String, name: String) {
        prefs(ctx).edit()
            .putString("code", code)
            .putString("key", keyFor(code))
            .putString("hub", hub)
            .putString("hubName", name)
            .apply()
    }

    fun forget(ctx: Context) {
        prefs(ctx).edit().remove("code").remove("key").remove("hub").remove("hubName").apply()
    }

    // Discovery

    /// Broadcast for the hub, derived from the code. Returns the hub URL and
    /// its name, or null if nothing answered.
    fun discover(ctx: Context, code: String): Pair<String, String>? {
        val key = keyFor(code)
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Broadcast packets are filtered unless a multicast lock is held.
        val lock = wifi.createMulticastLock("dratedor").apply { setReferenceCounted(false); acquire() }
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = 1200
                val query = "DRATEDOR?${key.take(12)}".toByteArray()
                // The system property "surveil.broadcast" replaces both broadcast targets in runs and tests.
                val only = System.getProperty("surveil.broadcast")
                val targets = mutableListOf(InetAddress.getByName(only ?: "255.255.255.255"))
                // Also query the subnet's directed broadcast address.
                wifi.dhcpInfo?.takeIf { it.ipAddress != 0 && only == null }?.let { info ->
                    val broadcast = (info.ipAddress and info.netmask) or info.netmask.inv()
                    targets.add(InetAddress.getByAddress(
                        ByteArray(4) { i -> ((broadcast shr (i * 8)) and 0xFF).toByte() }
                    ))
                }
                repeat(4) {
                    for (target in targets) {
                        socket.send(DatagramPacket(query, query.size, target, DISCOVERY_PORT))
                    }
                    try {
                        val buf = ByteArray(512)
                        val reply = DatagramPacket(buf, buf.size)
                        socket.receive(reply)
                        val json = JSONObject(String(reply.data, 0, reply.length))
                        return "http://${reply.address.hostAddress}:${json.getInt("port")}" to
                            json.optString("name", "Surveil")
                    } catch (_: Exception) {
                        // no answer yet, query again
                    }
                }
                return null
            }
        } finally {
            lock.release()
        }
    }

    /// Try a typed address: look for a hub there, and prove it holds the code.
    fun tryAddress(address: String, code: String): Pair<String, String>? {
        val a = address.trim().removePrefix("http://").trimEnd('/')
        val url = "http://" + if (':' in a) a else "$a:8765"
        return try {
            val json = JSONObject(http("GET", "$url/api/ping", keyFor(code), null, 3000))
            if (json.optBoolean("ok")) url to json.optString("name", "Surveil") else null
        } catch (_: Exception) {
            null // not a hub, wrong network, or down
        }
    }

    // HTTP

    @Throws(IOException::class)
    fun http(
        method: String, url: String, key: String, body: JSONObject?, timeout: Int = 5000,
    ): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        conn.setRequestProperty("X-Home-Key", key)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    fun post(ctx: Context, path: String, body: JSONObject): String =
        http("POST", hub(ctx) + path, key(ctx), body, 9000)

    @Throws(IOException::class)
    fun get(ctx: Context, path: String): String =
        http("GET", hub(ctx) + path, key(ctx), null, 9000)
}
