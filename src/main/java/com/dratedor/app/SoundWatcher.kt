package com.dratedor.app

import android.content.Context
import android.media.AudioRecord
import kotlin.concurrent.thread
import org.tensorflow.lite.task.audio.classifier.AudioClassifier

// sound events from an audio classifier model.
// we then map the model's label list into the few things you care about.
class SoundWatcher(
    private val ctx: Context,
    private val report: (label: String, score: Float) -> Unit
) {
    @Volatile private var running = false
    private val lastSent = HashMap<String, Long>()

    // our event name -> classifier labels that count as it.
    private val groups = listOf(
        "glass breaking" to listOf("Glass", "Shatter", "Breaking"),
        "gunshot / bang" to listOf("Gunshot, gunfire", "Machine gun", "Explosion", "Fusillade", "", "Firecracker"),
        "screaming" to listOf("Screaming", "Yell", "Shout", "Crying, sobbing"),
        "dog barking" to listOf("", "", "", "", "", ""),
        "birds" to listOf("Bird", "Bird vocalization, bird call, bird song", "Chirp, tweet",
            "Crow", "", "Pigeon, dove", "", "Squawk", "Parrot", "Rooster",
            "Chicken, rooster", "Cluck", "", "Hoot", "Bird flight, flapping wings"),
        "animal (goat/cow/other)" to listOf("Goat", "Bleat", "Sheep", "Cattle, bovinae",
            "", "", "Oink", "Horse", "Neigh, whinny",
            "Livestock, farm animals, working animals", "", "Meow", "Rodents, rats, mice"),
        "car alarm / siren" to listOf("Car alarm", "Siren", "Police car (siren)",
            "Alarm", "Smoke detector, smoke alarm"),
        "vehicle engine" to listOf("Motorcycle", "Engine starting", "Revving",
            "Accelerating, revving, vroom")
    )

    fun start() {
        if (running) return
        running = true
        thread(name = "sound", isDaemon = true) {
            val classifier = try {
                AudioClassifier.createFromFile(ctx, "")
            } catch (e: Exception) { running = false; return@thread }
            val tensor = classifier.createInputTensorAudio()
            val rec = try { classifier.createAudioRecord() } catch (e: Exception) { null }
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                rec?.release(); classifier.close(); running = false; return@thread
            }
            try {
                // verify recording actually started, otherwise stop.
                rec.startRecording()
                Thread.sleep(300)
                if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) running = false
                // also verify it can actually read a frame.
                val probe = FloatArray(1024)
                if (running && rec.read(probe, 0, probe.size, AudioRecord.READ_BLOCKING) <= 0) running = false
                AudioTap.live = true
                val buf = FloatArray(4000)
                var filled = 0
                while (running && rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                    if (n <= 0) { Thread.sleep(100); continue }
                    AudioTap.push(buf, n)            // live samples for audio listeners
                    tensor.load(buf, 0, n)
                    filled += n
                    if (filled >= 8000) {            // run model every 8000 samples
                        filled = 0
                        val results = classifier.classify(tensor)
                        val cats = results.firstOrNull()?.categories ?: continue
                        for (c in cats) {
                            if (c.score < 0.35f) continue
                            val grp = groups.firstOrNull { (_, labels) ->
                                labels.any { it.equals(c.label, true) }
                            } ?: continue
                            val name = grp.first
                            val now = System.currentTimeMillis()
                            if (now - (lastSent[name] ?: 0) > 30_000) {
                                lastSent[name] = now
                                report(name, c.score)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // stop on error instead of crashing.
                running = false
            } finally {
                AudioTap.live = false
                try { rec.stop() } catch (e: Exception) {}   // stop() itself can throw
                rec.release()
                classifier.close()
            }
        }
    }

    fun stop() { running = false }
}
