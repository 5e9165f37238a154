/*
 * Hands only the newest JPEG frame to waiting readers and overwrites older ones. A reader passes
 * the last seq it saw and gets the newer frame.
 */
package com.dratedor.app

class FrameBox {
  private val lock = Object()
  private var jpg: ByteArray? = null
  private var seq = 0L
  fun put(data: ByteArray) { synchronized(lock) { jpg = data; seq++; lock.notifyAll() } }
  fun waitNext(after: Long, timeoutMs: Long): Pair<Long, ByteArray>? = synchronized(lock) {
    // Waits only once: a timeout or an early wakeup returns null.
    if (seq == after) lock.wait(timeoutMs)
    val v = jpg; if (v == null || seq == after) null else Pair(seq, v)
  }
}
