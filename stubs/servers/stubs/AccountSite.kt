/*
 * Stand-in for the Surveil account site, a sign-in service that can't be had here. It serves what
 * Account, AccountActivity and Updater call, on loopback: email codes (printed on this console, and
 * shown in the reply to the very first account, as the app expects), tokens, /api/me, logout, the
 * account page, and the newest app build it is given. It stands in for the licence server too, and
 * refuses every activation key, so accounts stay inactive.
 *
 * Alone: java stubs.AccountSite [port] [newest version] [apk file]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

class AccountSite(port: Int = 0, private val latest: Int = 0, private val apk: File? = null) {
  private class User(val email: String, val name: String, val role: String)
  private val random = SecureRandom()
  private val codes = HashMap<String, String>()
  private val users = HashMap<String, User>()
  private val tokens = HashMap<String, String>()
  private val server = loopbackServer(port) { synchronized(this) { handle(it) } }
  val url = "http://127.0.0.1:${server.address.port}"

  /** The code last sent to this email, as the console shows it. */
  fun codeFor(email: String): String? = synchronized(this) { codes[email.lowercase()] }

  fun stop() = server.stop(0)

  private fun userJson(u: User) = JSONObject().put("email", u.email).put("name", u.name).put("role", u.role).put("active", false)

  private fun handle(ex: HttpExchange) {
    val path = ex.requestURI.path
    val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ") ?: ""
    when {
      path == "/api/auth/start" -> {
        val email = ex.json().optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email))
          return ex.reply(400, JSONObject().put("error", "That email doesn't look right."))
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("Surveil account stand-in: the code for $email is $code")
        val r = JSONObject().put("ok", true)
        if (users.isEmpty()) r.put("first", true).put("code", code)
        ex.reply(200, r)
      }
      path == "/api/auth/verify" -> {
        val j = ex.json()
        val email = j.optString("email").trim().lowercase()
        if (codes[email] == null || codes[email] != j.optString("code"))
          return ex.reply(400, JSONObject().put("error", "That code is wrong or has expired."))
        codes.remove(email)
        val user = users.getOrPut(email) { User(email, j.optString("name"), if (users.isEmpty()) "owner" else "user") }
        val t = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = email
        ex.reply(200, JSONObject().put("token", t).put("user", userJson(user)))
      }
      path == "/api/me" -> {
        val user = tokens[token]?.let { users[it] } ?: return ex.reply(401, JSONObject().put("error", "Signed out"))
        ex.reply(200, JSONObject().put("user", userJson(user)))
      }
      path == "/api/auth/logout" -> { tokens.remove(token); ex.reply(200, JSONObject().put("ok", true)) }
      path == "/api/activate" -> ex.reply(403, JSONObject().put("error", "This activation key isn't valid."))
      path == "/api/app/latest" -> ex.reply(200, JSONObject().put("version", latest).put("url", "$url/app.apk"))
      path == "/app.apk" && apk != null -> ex.reply(200, apk.readBytes(), "application/vnd.android.package-archive")
      path == "/" -> ex.reply(200, "<html><body style='background:#000;color:#fff'><h1>Surveil account</h1>" +
        "<p id='tab'>${ex.query("tab") ?: "news"}</p><script>var t=location.hash.slice(3)</script></body></html>", "text/html")
      else -> ex.reply(404, JSONObject().put("error", "not found"))
    }
  }

  companion object {
    @JvmStatic fun main(args: Array<String>) {
      val site = AccountSite(args.getOrNull(0)?.toInt() ?: 8760, args.getOrNull(1)?.toInt() ?: 0, args.getOrNull(2)?.let(::File))
      println("Surveil account stand-in on ${site.url}")
    }
  }
}
