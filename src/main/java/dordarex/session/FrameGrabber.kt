package dordarex.session

import dordarex.protocol.Keyframe
import dordarex.protocol.Source

/** Grabs still frames of a source at the given times. */
fun interface FrameGrabber {
    /**
     * Suspending, so it must be called from a coroutine; returns keyframes for the requested
     * times.
     */
    suspend fun grab(
        source: Source,
        workDirectory: String,
        times: List<Double>,
        directory: String,
    ): List<Keyframe>
}
