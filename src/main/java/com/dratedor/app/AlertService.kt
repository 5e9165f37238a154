/*
 * Runs as a foreground service whose single daemon thread polls the hub every three seconds and
 * posts a notification for each alert past the stored high-water mark. The mark is kept in the
 * "alerts" preferences, so a restart resumes where it left off. The running flag stops repeated
 * starts from spawning a second thread and ends the loop after onDestroy.
 */
package com.dratedor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.thread
import kotlin.math.max

/** Polls the hub for alerts and raises a high-priority notification for each new one. */
class AlertService : Service() {
  @Volatile private var running = false

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel("watch", "Surveil watching", NotificationManager.IMPORTANCE_MIN))
    nm.createNotificationChannel(NotificationChannel("alerts", "Surveil alerts", NotificationManager.IMPORTANCE_HIGH))
    val open = PendingIntent.getActivity(this, 0, Intent(this, WatchActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    val fg = Notification.Builder(this, "watch").setSmallIcon(R.mipmap.ic_launcher_foreground)
      .setContentTitle("Surveil is watching for alerts").setContentIntent(open).build()
    // From API 34 the foreground call must name a service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(1, fg, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    else
      startForeground(1, fg)
    if (!running) { running = true; thread(isDaemon = true, name = "alerts") { loop(nm, open) } }
    return START_STICKY
  }

  private fun loop(nm: NotificationManager, open: PendingIntent) {
    val prefs = getSharedPreferences("alerts", Context.MODE_PRIVATE)
    var since = prefs.getInt("since", -1)   // -1 = not anchored yet
    var nid = 100
    while (running) {
      try {
        // An unanchored mark of -1 is sent as 0.
        val arr = JSONArray(Home.get(this, "/api/alerts?since=${since.coerceAtLeast(0)}"))
        for (i in 0 until arr.length()) {
          val a = arr.getJSONObject(i)
          val seq = a.getInt("seq")
          // First run: just record the high-water mark — never notify for history.
          if (since >= 0) {
            // Notification ids count up from 100 so they stay apart from the foreground id 1. The
            // counter isn't saved, so after a restart it reuses ids from 100.
            nm.notify(nid++, Notification.Builder(this, "alerts")
              .setSmallIcon(R.mipmap.ic_launcher_foreground)
              .setContentTitle(title(a))
              .setContentText(a.optString("text"))
              .setStyle(Notification.BigTextStyle().bigText(a.optString("text")))
              .setContentIntent(open).setAutoCancel(true).build())
          }
          // With since at 5, alerts with seq 6 and 7 both notify and since ends at 7. On a first
          // run (since -1), seqs 3 and 4 notify nothing and since becomes 4.
          since = max(since, seq)
        }
        // If the first poll returns nothing, anchoring at 0 means every alert in later polls
        // notifies.
        if (since < 0) since = 0   // anchored at the current high-water mark
        prefs.edit().putInt("since", since).apply()
      } catch (e: Exception) {}
      Thread.sleep(3000)
    }
  }

  override fun onDestroy() { running = false; super.onDestroy() }
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /** "KIND · cam", as the notification and the watch screen title an alert. */
    fun title(a: JSONObject) = "${a.optString("kind").replace('_', ' ').uppercase()} · ${a.optString("cam")}"
  }
}
