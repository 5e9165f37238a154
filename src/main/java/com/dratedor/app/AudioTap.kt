/*
 * Converts each pushed block once and offers the same array to every queue without blocking; a
 * full queue just drops that block.
 */
package com.dratedor.app

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList

/** Process-wide mic tap: pushed samples are converted to 16-bit little-endian PCM
 *  and offered to every listener queue. */
object AudioTap {
  @Volatile var live = false
  val listeners = CopyOnWriteArrayList<ArrayBlockingQueue<ByteArray>>()

  fun push(samples: FloatArray, n: Int) {
    if (listeners.isEmpty()) return
    val out = ByteArray(n * 2)
    for (i in 0 until n) {
      // For example, 0.5 becomes 16383, stored as bytes 0xFF then 0x3F, and -1 becomes -32767,
      // stored as 0x01 then 0x80.
      val s = (samples[i].coerceIn(-1f, 1f) * 32767).toInt()
      out[i * 2] = (s and 0xff).toByte()
      out[i * 2 + 1] = ((s shr 8) and 0xff).toByte()
    }
    for (l in listeners) l.offer(out)
  }
}
