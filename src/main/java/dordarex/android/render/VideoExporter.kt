package dordarex.android.render

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用 Media3 Transformer 把合成结构导出成 MP4（H.264 + AAC）。
 */
@UnstableApi
class VideoExporter(context: Context) {
    private val app = context.applicationContext

    /**
     * Runs the export to [output] and reports progress in percent while it runs. Transformer
     * must be driven from a looper thread, so the whole export lives on the main thread; a
     * cancelled caller cancels the export.
     */
    suspend fun export(composition: Composition, output: File, onProgress: (Int) -> Unit): ExportResult =
        withContext(Dispatchers.Main) {
            output.parentFile?.mkdirs()
            // Transformer refuses to overwrite, so a leftover file from an earlier run goes first.
            output.delete()
            val done = CompletableDeferred<ExportResult>()
            val transformer = Transformer.Builder(app)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        done.complete(exportResult)
                    }

                    override fun onError(
                        composition: Composition, exportResult: ExportResult, exportException: ExportException,
                    ) {
                        done.completeExceptionally(exportException)
                    }
                })
                .build()
            transformer.start(composition, output.absolutePath)
            val ticker = launch {
                val holder = ProgressHolder()
                while (isActive) {
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        onProgress(holder.progress)
                    }
                    delay(200)
                }
            }
            try {
                done.await()
            } finally {
                ticker.cancel()
                // Only an unfinished export is left to cancel.
                if (!done.isCompleted) transformer.cancel()
            }
        }
}
