/*
 * Shows the account website full-screen in a WebView, signed in with the stored token. The page
 * opens on a tab chosen by the user's role. Links to other hosts are passed to an external viewer,
 * and Back walks the WebView history before leaving the screen.
 */
package com.dratedor.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** Opens the account site in-app via WebView. */
class AccountActivity : ComponentActivity() {
  private lateinit var web: WebView
  companion object { val SITE get() = Account.SITE }

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    window.statusBarColor = Color.BLACK
    web = WebView(this).apply {
      setBackgroundColor(Color.BLACK)
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      webViewClient = object : WebViewClient() {
        // Keep navigation on the account site in-app; other links open in the browser.
        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
          val host = req.url.host
          // Only an exact host match stays in the WebView. Subdomains and URLs with no host go to
          // startActivity.
          if (host == Uri.parse(SITE).host) return false
          startActivity(Intent(Intent.ACTION_VIEW, req.url)); return true
        }
      }
    }
    // Hand the session to the site in the URL fragment, not the query.
    val admin = Account.role(this) in listOf("owner", "admin")
    // Owners and admins land on the users tab; everyone else lands on news.
    val tab = if (admin) "users" else "news"
    val url = "$SITE/?app=1&tab=$tab#t=" + Account.token(this)
    web.loadUrl(url)
    setContentView(web)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }
}
