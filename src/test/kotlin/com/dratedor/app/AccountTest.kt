package com.dratedor.app

import android.webkit.WebView
import com.dratedor.app.Screens.activeAccount
import com.dratedor.app.Screens.app
import com.dratedor.app.Screens.fields
import com.dratedor.app.Screens.shows
import com.dratedor.app.Screens.tap
import com.dratedor.app.Screens.waitFor
import com.dratedor.app.Screens.waitShows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountSite

@RunWith(RobolectricTestRunner::class)
class AccountTest {
  private val site = AccountSite()

  @Before fun point() { System.setProperty("surveil.site", site.url) }
  @After fun stop() { site.stop(); System.clearProperty("surveil.site") }

  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun signIn(email: String) {
    Account.sendCode(email)
    assertEquals(null, Account.verify(app, email, site.codeFor(email)!!, "Ann"))
  }

  @Test fun signsInWithTheEmailedCode() {
    val a = launch()
    assertTrue(shows(a, "Sign in to Surveil"))
    tap(a, "Send me a code")
    assertTrue(shows(a, "Enter your email."))
    fields(a)[0].setText("ann@example.com")
    tap(a, "Send me a code")
    waitShows(a, "Check your email")
    val code = site.codeFor("ann@example.com")!!
    assertTrue(shows(a, "Your code is $code"))
    fields(a)[0].setText(code)
    tap(a, "Continue")
    waitShows(a, "Activate Surveil")
    assertEquals("ann@example.com", Account.email(app))
  }

  @Test fun activationIsRefused() {
    signIn("ann@example.com")
    val a = launch()
    assertTrue(shows(a, "Activate Surveil"))
    fields(a)[0].setText("SVL-12345-67890")
    tap(a, "Activate")
    waitShows(a, "This activation key isn't valid.")
    assertFalse(Account.active(app))
  }

  @Test fun signOutEndsTheSessionOnTheSite() {
    signIn("ann@example.com")
    val token = Account.token(app)
    val a = launch()
    tap(a, "Sign out")
    assertTrue(shows(a, "Sign in to Surveil"))
    assertEquals("", Account.token(app))
    app.getSharedPreferences("surveil_account", 0).edit().putString("token", token).commit()
    waitFor("the site to forget the token") { Account.check(app) == "signed_out" }
  }

  @Test fun recheckKeepsAnOfflineGraceAndSignsOutOnRejection() {
    System.setProperty("surveil.site", "http://127.0.0.1:1")
    activeAccount(checkedDaysAgo = 3)
    assertEquals("offline", Account.check(app))
    activeAccount(checkedDaysAgo = 8)
    waitShows(launch(), "Surveil couldn't check your account.")

    System.setProperty("surveil.site", site.url)
    activeAccount()
    waitShows(launch(), "You were signed out.")
    assertEquals("", Account.token(app))
  }

  @Test fun accountPageOpensWithTheToken() {
    signIn("owner@example.com")
    val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    val web = Screens.all(a.window.decorView, WebView::class.java).single()
    assertEquals("${site.url}/?app=1&tab=users#t=${Account.token(app)}", shadowOf(web).lastLoadedUrl)
  }
}
