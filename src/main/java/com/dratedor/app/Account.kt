/*
 * Wraps a small JSON-over-HTTP client for the Surveil server and caches the signed-in account in
 * private shared preferences. Sign-in is sendCode followed by verify, which stores the returned
 * token and user; activate and check then send that token as a bearer header. check re-reads
 * /api/me and rewrites the cache through remember. When the server can't be reached, it falls back
 * to the cached active flag and the time of the last active check. signOut wipes every cached
 * field.
 */
package com.dratedor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Surveil account: email sign-in, activation keys, and the 7-day offline grace period. */
object Account {
  /** The account site; the system property "surveil.site" points runs and tests at another one. */
  val SITE: String get() = System.getProperty("surveil.site") ?: "https://surveil.example"
  private const val OFFLINE_DAYS = 7

  private fun p(c: Context): SharedPreferences = c.getSharedPreferences("surveil_account", Context.MODE_PRIVATE)
  fun token(c: Context) = p(c).getString("token", "") ?: ""
  fun active(c: Context) = p(c).getBoolean("active", false)
  fun role(c: Context) = p(c).getString("role", "user") ?: "user"
  fun email(c: Context) = p(c).getString("email", "") ?: ""

  /**
   * Never throws: a network or I/O failure becomes status 0 with an error message, and an
   * unreadable body becomes an empty object. Callers therefore test fields on the JSON instead of
   * catching. A body makes the request a POST; without one it stays a GET.
   */
  private fun call(path: String, body: JSONObject? = null, token: String = ""): Pair<Int, JSONObject> {
    return try {
      val conn = URL("$SITE$path").openConnection() as HttpURLConnection
      conn.connectTimeout = 15000; conn.readTimeout = 20000
      conn.setRequestProperty("content-type", "application/json")
      if (token.isNotEmpty()) conn.setRequestProperty("authorization", "Bearer $token")
      if (body != null) {
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val code = conn.responseCode
      // Status 400 and above read errorStream, which may be null, and "{}" is parsed in that case.
      val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: "{}"
      Pair(code, try { JSONObject(text) } catch (e: Exception) { JSONObject() })
    } catch (e: Exception) {
      Pair(0, JSONObject().put("error", "Can't reach Surveil. Check the internet."))
    }
  }

  private fun remember(c: Context, token: String?, user: JSONObject) {
    val ed = p(c).edit()
    // A null token leaves the stored token untouched; check relies on this.
    if (token != null) ed.putString("token", token)
    // The server may report active as 1 or as true, and either counts.
    val active = user.optInt("active", 0) == 1 || user.optBoolean("active", false)
    ed.putString("email", user.optString("email"))
      .putString("role", user.optString("role", "user"))
      .putBoolean("active", active)
    // Only an active result refreshes "checked", so the offline grace period runs from the last
    // check that saw the account active.
    if (active) ed.putLong("checked", System.currentTimeMillis())
    ed.apply()
  }

  fun sendCode(email: String): JSONObject = call("/api/auth/start", JSONObject().put("email", email)).second

  // Returns null on success, or an error message.
  fun verify(c: Context, email: String, code: String, name: String): String? {
    val (_, j) = call("/api/auth/verify", JSONObject().put("email", email).put("code", code).put("name", name))
    // Success is judged only by a token in the reply, not by the status code, so an unreachable
    // server yields the "Can't reach" message.
    if (!j.has("token")) return j.optString("error", "Couldn't sign in")
    remember(c, j.getString("token"), j.getJSONObject("user"))
    return null
  }

  fun activate(c: Context, key: String): String? {
    val (_, j) = call("/api/activate", JSONObject().put("key", key), token(c))
    if (!j.optBoolean("ok")) return j.optString("error", "Couldn't activate")
    // Re-reads role and activation from the server after a successful key; the status check
    // returns is discarded.
    check(c); return null
  }

  /** Refresh activation from the server. "active" | "inactive" | "offline" (still
   *  within the 7-day grace) | "offline_locked" (grace expired) | "signed_out". */
  fun check(c: Context): String {
    val t = token(c)
    if (t.isEmpty()) return "signed_out"
    val (code, j) = call("/api/me", token = t)
    // Code 0 comes from call's failure path, and any 5xx is treated the same way. With a last
    // active check 3 days ago, 3 × 86400000 < 7 × 86400000 gives "offline"; at 8 days the result
    // is "offline_locked".
    if (code == 0 || code >= 500) {
      // Offline: honor the 7-day grace period from the last check that found the account active.
      val last = p(c).getLong("checked", 0)
      return if (active(c) && System.currentTimeMillis() - last < OFFLINE_DAYS * 86400000L) "offline" else "offline_locked"
    }
    // The server rejected the token, so local state is cleared without calling the logout
    // endpoint.
    if (code == 401) { signOut(c, remote = false); return "signed_out" }
    // Any other reply without a user object locks without touching the cache.
    val user = j.optJSONObject("user") ?: return "offline_locked"
    remember(c, null, user)
    return if (active(c)) "active" else "inactive"
  }

  fun signOut(c: Context, remote: Boolean = true) {
    val t = token(c)
    // The token is captured before the clear below, so the background logout still sends it; its
    // result is ignored.
    if (remote && t.isNotEmpty()) Thread { call("/api/auth/logout", JSONObject(), t) }.start()
    p(c).edit().clear().apply()
  }
}
