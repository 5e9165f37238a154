package com.dratedor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.dratedor.app.Screens.fields
import com.dratedor.app.Screens.tap
import com.dratedor.app.Screens.waitShows
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AccountSite
import stubs.HomeHub

/**
 * The start (README): runs the stand-ins on loopback, launches MainActivity under Robolectric as
 * the launcher does, goes through the screens a new person reaches, and writes a PNG of each into
 * target/screens. It is not one of the tests: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Start {
  private val screens = File("target/screens").apply { mkdirs() }

  private fun snap(a: android.app.Activity, name: String) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val v = a.window.decorView
    val png = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    val file = File(screens, "$name.png")
    file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Surveil: ${Screens.texts(a).filter { it.isNotBlank() }} -> ${file.absolutePath}")
  }

  @Test fun start() {
    val site = AccountSite()
    val hub = HomeHub(System.getProperty("surveil.home", "ABC123"))
    System.setProperty("surveil.site", site.url)
    System.setProperty("surveil.broadcast", "127.0.0.1")
    println("Surveil account stand-in on ${site.url}, home hub stand-in on ${hub.url}")
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    snap(a, "1-sign-in")
    val email = System.getProperty("surveil.email", "you@example.com")
    fields(a)[0].setText(email)
    tap(a, "Send me a code")
    waitShows(a, "Check your email")
    snap(a, "2-code")
    // The code that the account stand-in printed above, typed in.
    fields(a)[0].setText(site.codeFor(email))
    tap(a, "Continue")
    waitShows(a, "Activate")
    snap(a, "3-activate")
    fields(a)[0].setText(System.getProperty("surveil.key", "SVL-00000-00000"))
    tap(a, "Activate")
    waitShows(a, "isn't valid")
    snap(a, "4-activation-refused")
    hub.stop(); site.stop()
  }
}
