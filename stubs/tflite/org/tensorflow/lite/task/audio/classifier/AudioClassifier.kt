/*
 * Stand-in for TensorFlow Lite's task-audio AudioClassifier, which no registry here serves and whose
 * native code can't run on this host JVM. It has only what SoundWatcher calls. createFromFile opens
 * the model file and throws when it can't, as the real one does; with no interpreter, a model that
 * opens classifies nothing.
 */
package org.tensorflow.lite.task.audio.classifier

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.IOException

class Category(val label: String, val score: Float)

class Classifications(val categories: List<Category>)

/** Mono float samples for the model, the newest ones kept. */
class TensorAudio(size: Int) {
    val buffer = FloatArray(size)
    fun load(src: FloatArray, offset: Int, n: Int) {
        val take = minOf(n, buffer.size)
        System.arraycopy(buffer, take, buffer, 0, buffer.size - take)
        System.arraycopy(src, offset + n - take, buffer, buffer.size - take, take)
    }
}

class AudioClassifier private constructor(private val model: ByteArray) {
    fun createInputTensorAudio() = TensorAudio(SAMPLE_RATE)

    fun createAudioRecord(): AudioRecord {
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        return AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, maxOf(size, SAMPLE_RATE * 4))
    }

    fun classify(tensor: TensorAudio): List<Classifications> = emptyList()

    fun close() {}

    companion object {
        private const val SAMPLE_RATE = 16000

        @Throws(IOException::class)
        fun createFromFile(ctx: Context, path: String): AudioClassifier {
            val file = File(path)
            if (!file.isFile) throw IOException("Can't open the model file '$path'")
            return AudioClassifier(file.readBytes())
        }
    }
}
