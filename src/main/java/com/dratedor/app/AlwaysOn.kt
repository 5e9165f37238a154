/*
 * Holds a LifecycleRegistry as the owner's lifecycle, so consumers bound to it follow only these
 * explicit state changes and not any activity or fragment.
 */
package com.dratedor.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** A lifecycle owner that is resumed by on() and destroyed by off(). */
class AlwaysOn : LifecycleOwner {
  private val registry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle get() = registry
  fun on() { registry.currentState = Lifecycle.State.RESUMED }
  fun off() { registry.currentState = Lifecycle.State.DESTROYED }
}
