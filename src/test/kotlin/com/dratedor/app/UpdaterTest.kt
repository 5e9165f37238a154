package com.dratedor.app

import android.app.Application
import android.content.Intent
import com.dratedor.app.Screens.app
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountSite

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private var site: AccountSite? = null
  @After fun stop() { site?.stop(); System.clearProperty("surveil.site") }

  private fun newest(version: Int): Intent? {
    val apk = File.createTempFile("surveil", ".apk").apply { writeText("apk $version"); deleteOnExit() }
    site = AccountSite(latest = version, apk = apk).also { System.setProperty("surveil.site", it.url) }
    Updater.check(app).join()
    return shadowOf(app as Application).nextStartedActivity
  }

  @Test fun newerVersionIsHandedToTheInstaller() {
    val install = newest(2)!!
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("application/vnd.android.package-archive", install.type)
    assertEquals("content://com.dratedor.app.files/updates/surveil.apk", install.data.toString())
    assertEquals("apk 2", File(app.filesDir, "updates/surveil.apk").readText())
  }

  @Test fun sameVersionInstallsNothing() = assertNull(newest(1))
}
