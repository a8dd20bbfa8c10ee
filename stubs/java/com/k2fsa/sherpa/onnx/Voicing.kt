// Part of the sherpa-onnx stand-in: finds the voiced stretches (runs of loud 20 ms frames)
// that the recognizer and diarization stand-ins work from.
package com.k2fsa.sherpa.onnx

import kotlin.math.sqrt

internal object Voicing {
    class Stretch(val start: Double, val end: Double, val crossingsPerSecond: Double)

    fun stretches(samples: FloatArray, sampleRate: Int): List<Stretch> {
        val frame = (sampleRate / 50).coerceAtLeast(1)
        val loud = BooleanArray(samples.size / frame) { f ->
            var energy = 0.0
            for (i in f * frame until (f + 1) * frame) energy += samples[i] * samples[i]
            sqrt(energy / frame) >= 0.02
        }
        val found = ArrayList<Stretch>()
        var f = 0
        while (f < loud.size) {
            if (!loud[f]) { f++; continue }
            val first = f
            while (f < loud.size && loud[f]) f++
            // Shorter than 60 ms is a click, not speech.
            if (f - first < 3) continue
            var crossings = 0
            for (i in first * frame + 1 until f * frame) if ((samples[i] >= 0) != (samples[i - 1] >= 0)) crossings++
            val seconds = (f - first) * frame.toDouble() / sampleRate
            found += Stretch(first * frame.toDouble() / sampleRate, f * frame.toDouble() / sampleRate, crossings / seconds)
        }
        return found
    }
}
