package dordarex.session

import dordarex.protocol.Source
import dordarex.protocol.Transcript

/** Perceives one imported source into a [Transcript], reporting progress
 *  through [onProgress]. */
interface PerceptionRunner {
    /**
     * Suspends until the whole source is perceived; intermediate steps arrive through onProgress.
     */
    suspend fun run(
        source: Source,
        workDirectory: String,
        onProgress: (PerceptionProgress) -> Unit,
    ): Transcript
}
