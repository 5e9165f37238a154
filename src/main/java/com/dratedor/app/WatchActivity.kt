/*
 * Watch mode: lists the cameras that the hub knows, each with a still fetched from the camera's own
 * MiniServer with the home key, and the hub's recent alerts, newest first. It starts AlertService
 * in the foreground so that new alerts notify while watching, after asking for the notification
 * permission where Android needs it.
 */
package com.dratedor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class WatchActivity : Activity() {
    private lateinit var root: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(32), dp(16), dp(16))
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.BLACK); addView(root) })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        startForegroundService(Intent(this, AlertService::class.java))
    }

    override fun onResume() {
        super.onResume()
        thread {
            val cameras = list("/api/cameras")
            val pictures = (0 until cameras.length()).map { still(cameras.getJSONObject(it).optString("url")) }
            val alerts = list("/api/alerts")
            runOnUiThread { show(cameras, pictures, alerts) }
        }
    }

    // An unreachable hub shows as an empty list.
    private fun list(path: String) = try { JSONArray(Home.get(this, path)) } catch (e: Exception) { JSONArray() }

    private fun still(url: String): Bitmap? = try {
        URL("$url/still?key=${Home.key(this)}").openConnection().apply { connectTimeout = 3000; readTimeout = 5000 }
            .getInputStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) { null }

    private fun show(cameras: JSONArray, pictures: List<Bitmap?>, alerts: JSONArray) {
        root.removeAllViews()
        root.addView(text("Cameras at ${Home.hubName(this)}", 26f, Color.WHITE))
        if (cameras.length() == 0) root.addView(text("No cameras yet. Start surveillance on a phone.", 15f, GREY))
        for (i in 0 until cameras.length()) {
            root.addView(text(cameras.getJSONObject(i).optString("name"), 17f, Color.WHITE))
            root.addView(ImageView(this).apply {
                adjustViewBounds = true; setBackgroundColor(0xFF1C1C1F.toInt())
                pictures[i]?.let { setImageBitmap(it) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(200)))
        }
        root.addView(text("Alerts", 26f, Color.WHITE))
        if (alerts.length() == 0) root.addView(text("No alerts.", 15f, GREY))
        for (i in alerts.length() - 1 downTo maxOf(0, alerts.length() - 20)) {
            val a: JSONObject = alerts.getJSONObject(i)
            root.addView(text(AlertService.title(a), 17f, Color.WHITE))
            root.addView(text(a.optString("text"), 15f, GREY))
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun text(s: String, size: Float, colour: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(colour); setPadding(0, dp(8), 0, 0)
    }

    private companion object { val GREY = Color.parseColor("#8E8E93") }
}
