/*
 * Decides whether video frames show a centred caption strip near the bottom of the picture. Text
 * boxes use coordinates where 1.0 spans the frame. Frames are picked with sampled or middle,
 * classify judges each one, and decide turns the hit count into a verdict.
 */
package dordarex.android.perception

import kotlin.math.abs

object CaptionBand {
    data class Box(
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double,
        val confidence: Double = 1.0
    ) {
        val width: Double get() = right - left
        val midX: Double get() = (left + right) / 2.0
    }

    data class Settings(
        /** 画面底部被视作字幕带的比例。 */
        val bottomFraction: Double = 0.34,
        val minimumWidthFraction: Double = 0.18,
        val centerTolerance: Double = 0.20,
        val maxUpperWideTexts: Int = 1,
        val requiredRatio: Double = 0.50,
        /** 低于此置信度的文字块不参与判断。 */
        val minimumConfidence: Double = 0.30
    )

    fun sampled(times: List<Double>, duration: Double): List<Int> =
        when {
            /**
             * Fewer than four timestamps keep every index. Otherwise the first and last are
             * dropped, so six times give indices 1..4.
             */
            times.size < 4 -> times.indices.toList()
            else -> (1..times.size - 2).toList()
        }

    fun <T> middle(frames: List<Pair<Double, T>>, duration: Double): List<T> {
        val middle = frames.filter { it.first in 0.15 * duration..0.85 * duration }
        // Falls back to all frames when fewer than two lie in the middle 70% of the duration.
        return (if (middle.size >= 2) middle else frames).map { it.second }
    }

    fun classify(boxes: List<Box>, settings: Settings): Boolean {
        val confident = boxes.filter {
            it.confidence >= settings.minimumConfidence &&
                it.width >= settings.minimumWidthFraction
        }
        // With bottomFraction 0.34, a box belongs to the band only if its top is at 0.66 or lower.
        val bottom = confident.filter { it.top >= 1.0 - settings.bottomFraction }
        // More wide, confident boxes above the band than allowed means the frame is rejected.
        if (confident.size - bottom.size > settings.maxUpperWideTexts) return false
        return bottom.any { abs(it.midX - 0.5) <= settings.centerTolerance }
    }

    /**
     * For example, 3 hits of 6 samples gives 0.5, which meets the default ratio; zero samples
     * gives false.
     */
    fun decide(hits: Int, samples: Int, settings: Settings): Boolean =
        samples > 0 && hits.toDouble() / samples.toDouble() >= settings.requiredRatio
}
