package dordarex.footage.perception

import org.junit.Assert.assertEquals
import org.junit.Test

class ShotDetectorTest {
    private fun frame(argb: Int) = ShotDetector.histogram(IntArray(64) { argb })

    /** Red until 3 s, blue until 6 s, green until 7.5 s, then one white sample. */
    private fun signature(t: Double) = when {
        t < 3.0 -> frame(0xFFFF0000.toInt())
        t < 6.0 -> frame(0xFF0000FF.toInt())
        t < 7.5 -> frame(0xFF00FF00.toInt())
        else -> frame(0xFFFFFFFF.toInt())
    }

    @Test
    fun cutsFallOnColorChangesAndRespectTheMinimumAndCap() {
        val duration = 8.0
        val times = ShotDetector.sampleTimes(duration)
        assertEquals(16, times.size)
        val frames = times.map(::signature)
        val distances = frames.zipWithNext { a, b -> ShotDetector.chiSquare(a, b) }
        assertEquals(1.0, distances[5], 1e-9)
        assertEquals(0.0, distances[0], 1e-9)

        val shots = ShotDetector.boundaries(distances, 0.5, duration)
        // The white flash at 7.5 s would leave a 0.5 s last shot, so no cut there.
        assertEquals(listOf(0.0 to 3.0, 3.0 to 6.0, 6.0 to 8.0), shots.map { it.start to it.end })

        val capped = ShotDetector.boundaries(distances, 0.5, duration, ShotDetector.Settings(maximumShots = 2))
        assertEquals(listOf(0.0 to 3.0, 3.0 to 8.0), capped.map { it.start to it.end })
        assertEquals(6, ShotDetector.sampleIndex(3.0))
    }
}
