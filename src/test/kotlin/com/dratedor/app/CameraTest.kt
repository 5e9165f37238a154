package com.dratedor.app

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import com.dratedor.app.Screens.activeAccount
import com.dratedor.app.Screens.all
import com.dratedor.app.Screens.app
import com.dratedor.app.Screens.tap
import com.dratedor.app.Screens.waitFor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
class CameraTest {
  private val hub = HomeHub("ABC123")
  private val camera = "http://127.0.0.1:${Home.CAMERA_PORT}"

  @Before fun setUp() {
    activeAccount()
    Home.save(app, "ABC123", hub.url, "Home laptop")
    shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
  }
  @After fun stop() = hub.stop()

  private fun fetch(path: String) = URL("$camera$path").readBytes()

  @Test fun servesStatusAndStillWithTheKeyOnly() {
    val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
    val a = controller.get()
    assertEquals(CameraKeepService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component!!.className)
    val still = byteArrayOf(-1, -40, 1, 2, 3)
    a.frames.put(still)   // the device's camera: a frame as CameraX would give one
    val key = Home.key(app)
    waitFor("the camera's server") { try { fetch("/status?key=$key"); true } catch (e: IOException) { false } }
    assertEquals(Home.deviceId(app), JSONObject(String(fetch("/status?key=$key"))).getString("id"))
    assertArrayEquals(still, fetch("/still?key=$key"))
    assertTrue(try { fetch("/still"); false } catch (e: IOException) { e.message!!.contains("403") })
    // The hub's zone command is kept and reported.
    val zone = """{"left":0.1,"top":0.2,"right":0.5,"bottom":0.6}"""
    (URL("$camera/zone?key=$key").openConnection() as HttpURLConnection).apply { doOutput = true; outputStream.use { it.write(zone.toByteArray()) } }.inputStream.close()
    assertEquals(0.2, JSONObject(String(fetch("/status?key=$key"))).getJSONObject("zone").getDouble("top"), 0.001)
    waitFor("registration with the hub") { hub.cameras[Home.deviceId(app)]?.optString("url") == camera }
    tap(a, "Stop")
    assertTrue(a.isFinishing)
    controller.destroy()
  }

  @Test fun soundReportsAndZoneEditsReachTheHub() {
    val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
    val a = controller.get()
    a.reportSound("glass breaking", 0.9f)
    assertEquals("glass breaking (90%)", hub.alerts.getJSONObject(0).getString("text"))

    tap(a, "Edit plate zone")
    val zone = all(a.window.decorView, ZoneView::class.java).single()
    val r = zone.imageRect()
    val t = SystemClock.uptimeMillis()
    for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0.25f, MotionEvent.ACTION_MOVE to 0.75f, MotionEvent.ACTION_UP to 0.75f))
      zone.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.left + f * r.width(), r.top + f * r.height(), 0))
    waitFor("the zone on the hub") { hub.cameras[Home.deviceId(app)]?.has("zone") == true }
    assertEquals(0.25, hub.cameras[Home.deviceId(app)]!!.getJSONObject("zone").getDouble("left"), 0.01)
    controller.destroy()
  }
}
