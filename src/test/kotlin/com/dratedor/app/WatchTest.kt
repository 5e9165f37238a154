package com.dratedor.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.dratedor.app.Screens.activeAccount
import com.dratedor.app.Screens.all
import com.dratedor.app.Screens.app
import com.dratedor.app.Screens.waitFor
import com.dratedor.app.Screens.waitShows
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HomeHub

@RunWith(RobolectricTestRunner::class)
class WatchTest {
  private val hub = HomeHub("ABC123")

  @Before fun setUp() {
    activeAccount()
    Home.save(app, "ABC123", hub.url, "Home laptop")
    Home.post(app, "/api/cameras/register", JSONObject().put("id", "cam1").put("name", "Front door").put("port", Home.CAMERA_PORT))
    sound("glass breaking")
  }
  @After fun stop() = hub.stop()

  private fun sound(label: String) = Home.post(app, "/api/sound", JSONObject().put("id", "cam1").put("label", label).put("score", 0.9))

  @Test fun showsTheCamerasAndAlertsAndStartsAlerts() {
    val jpg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    val camera = MiniServer(Home.CAMERA_PORT, { Home.key(app) }, FrameBox(), { jpg.toByteArray() }, { "{}" }, { _, _, _ -> null })
    camera.start()
    try {
      val a = Robolectric.buildActivity(WatchActivity::class.java).setup().get()
      assertEquals(AlertService::class.java.name, shadowOf(app as Application).nextStartedService.component!!.className)
      waitShows(a, "SOUND · Front door")
      assertTrue(Screens.shows(a, "glass breaking (90%)"))
      assertTrue(Screens.shows(a, "Front door"))
      assertTrue(all(a.window.decorView, ImageView::class.java).single().drawable != null)
    } finally { camera.stop() }
  }

  @Test fun alertServiceAnchorsThenNotifies() {
    val service = Robolectric.buildService(AlertService::class.java).create().startCommand(0, 1)
    val prefs = app.getSharedPreferences("alerts", Context.MODE_PRIVATE)
    waitFor("the first poll") { prefs.getInt("since", -1) == 1 }
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals(0, nm.allNotifications.count { it.channelId == "alerts" })
    sound("screaming")
    waitFor("the alert's notification") { nm.allNotifications.any { it.channelId == "alerts" } }
    val n = nm.allNotifications.single { it.channelId == "alerts" }
    assertEquals("SOUND · Front door", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("screaming (90%)", n.extras.getString(Notification.EXTRA_TEXT))
    service.destroy()
  }
}
