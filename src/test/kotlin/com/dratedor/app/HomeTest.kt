package com.dratedor.app

import android.view.View
import com.dratedor.app.Screens.activeAccount
import com.dratedor.app.Screens.app
import com.dratedor.app.Screens.fields
import com.dratedor.app.Screens.shows
import com.dratedor.app.Screens.tap
import com.dratedor.app.Screens.waitShows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.HomeHub

@RunWith(RobolectricTestRunner::class)
class HomeTest {
  private val hub = HomeHub("ABC123")

  @Before fun setUp() {
    // Offline within the grace period, so the re-check leaves the screens alone.
    System.setProperty("surveil.site", "http://127.0.0.1:1")
    System.setProperty("surveil.broadcast", "127.0.0.1")
    activeAccount()
  }
  @After fun stop() { hub.stop(); System.clearProperty("surveil.site"); System.clearProperty("surveil.broadcast") }

  @Test fun joinsByDiscoveryAndChangesTheCode() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(shows(a, "Type the home code shown on the laptop."))
    fields(a)[0].setText("abc-12")
    tap(a, "Join")
    assertTrue(shows(a, "The code has 6 letters/numbers."))
    fields(a)[0].setText("abc-123")
    tap(a, "Join")
    waitShows(a, "Connected to Home laptop")
    assertEquals(hub.url, Home.hub(app))
    tap(a, "Change home code")
    assertTrue(shows(a, "Type the home code shown on the laptop."))
    assertEquals("", Home.hub(app))
  }

  @Test fun joinsByTypedAddressWhenDiscoveryFindsNothing() {
    System.setProperty("surveil.broadcast", "127.0.0.2")
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fields(a)[0].setText("ABC123")
    tap(a, "Join")
    waitShows(a, "No laptop answered.")
    val manual = fields(a)[1]
    assertEquals(View.VISIBLE, manual.visibility)
    manual.setText(hub.url.removePrefix("http://"))
    tap(a, "Join")
    waitShows(a, "Connected to Home laptop")
    assertEquals(hub.url, Home.hub(app))
  }
}
