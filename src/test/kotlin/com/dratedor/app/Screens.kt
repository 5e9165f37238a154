package com.dratedor.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reads and drives the app's programmatic screens the way a person does. */
object Screens {
  val app: Context get() = RuntimeEnvironment.getApplication()

  fun <T : View> all(v: View, type: Class<T>): List<T> =
    (if (type.isInstance(v) && v.visibility == View.VISIBLE) listOf(type.cast(v)) else emptyList()) +
      (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList())

  fun texts(a: Activity) = all(a.window.decorView, TextView::class.java).map { it.text.toString() }
  fun shows(a: Activity, s: String) = texts(a).any { s in it }
  fun fields(a: Activity) = all(a.window.decorView, EditText::class.java)
  fun tap(a: Activity, label: String) = all(a.window.decorView, Button::class.java).first { it.text.startsWith(label) }.performClick()

  /** Runs the main looper until the condition holds, as the app's background threads post back. */
  fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
    repeat(seconds * 20) {
      shadowOf(Looper.getMainLooper()).idle()
      if (cond()) return
      Thread.sleep(50)
    }
    fail("timed out waiting for $what")
  }

  fun waitShows(a: Activity, s: String, seconds: Int = 10) = waitFor("\"$s\" in ${texts(a)}", seconds) { shows(a, s) }

  /** Starts from an account that the site has already activated: tests begin behind the licence check. */
  fun activeAccount(email: String = "ann@example.com", checkedDaysAgo: Int = 0) {
    app.getSharedPreferences("surveil_account", Context.MODE_PRIVATE).edit().putString("token", "t1")
      .putString("email", email).putBoolean("active", true)
      .putLong("checked", System.currentTimeMillis() - checkedDaysAgo * 86400000L).commit()
  }
}
