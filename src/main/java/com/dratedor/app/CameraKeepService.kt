/*
 * Each start creates the low-importance "camera" channel, promotes the service to the foreground
 * with an ongoing notification and then takes the locks through holdAwake. onDestroy gives the
 * locks back. Tapping the notification brings CameraActivity forward instead of stacking a new
 * copy. Because the start is not sticky, the system doesn't recreate the service after killing it.
 */
package com.dratedor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/** Foreground service that keeps the camera process running while Surveil is in the
 *  background. It holds a partial wake lock and a Wi-Fi lock until destroyed. */
class CameraKeepService : Service() {
  private var wake: PowerManager.WakeLock? = null
  private var wifi: WifiManager.WifiLock? = null

  // Acquire each lock once; later starts keep the existing holds.
  private fun holdAwake() {
    if (wake == null) {
      wake = (getSystemService(POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "surveil:camera").apply { setReferenceCounted(false); acquire() }
    }
    if (wifi == null) {
      // Low-latency Wi-Fi mode exists only from API 29; older devices fall back to
      // high-performance mode.
      wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
        .createWifiLock(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
          else WifiManager.WIFI_MODE_FULL_HIGH_PERF, "surveil:camera").apply { setReferenceCounted(false); acquire() }
    }
  }

  override fun onDestroy() {
    // Each release sits in its own try, so a failure on one lock still lets the other release and
    // super.onDestroy run.
    try { wake?.release() } catch (e: Exception) {}
    try { wifi?.release() } catch (e: Exception) {}
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel("camera", "Surveil camera",
      NotificationManager.IMPORTANCE_LOW))
    val open = PendingIntent.getActivity(this, 1,
      Intent(this, CameraActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
      PendingIntent.FLAG_IMMUTABLE)
    val fg = Notification.Builder(this, "camera")
      .setSmallIcon(R.mipmap.ic_launcher_foreground)
      .setContentTitle("Surveil camera is running")
      .setContentText("Tap to open. Press Stop in the app to end.")
      .setOngoing(true)
      .setContentIntent(open)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      // From API 30 the camera and microphone types are declared so the service may keep using
      // both while the app is in the background.
      startForeground(2, fg, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else
      startForeground(2, fg)
    holdAwake()
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
