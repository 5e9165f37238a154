package com.dratedor.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
  fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }
  @Test fun signIn() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(texts(a.window.decorView).toString(), "Sign in to Surveil" in texts(a.window.decorView))
  }
}
