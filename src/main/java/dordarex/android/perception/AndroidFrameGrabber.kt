package dordarex.android.perception

import dordarex.android.storage.MediaFiles
import dordarex.protocol.Keyframe
import dordarex.protocol.Source
import dordarex.session.FrameGrabber
import dordarex.session.PerceptionError
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuts sampled frames out of a held source video through [KeyframeExtractor].
 */
class AndroidFrameGrabber : FrameGrabber {

    override suspend fun grab(
        source: Source,
        workDirectory: String,
        times: List<Double>,
        directory: String,
    ): List<Keyframe> {
        val file = MediaFiles.path(workDirectory, source.id)
        // A missing path or a directory fails as SourceMissing before any extraction is scheduled.
        if (!file.isFile) throw PerceptionError.SourceMissing
        // Extraction blocks, so it never runs on main.
        return withContext(Dispatchers.IO) {
            // The extractor gets the absolute path, so the result does not depend on the process
            // working directory.
            KeyframeExtractor.extract(file.absolutePath, times, File(directory))
        }
    }
}
