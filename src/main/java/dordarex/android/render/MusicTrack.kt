/*
 * Holds a music file with the volume and fade from a MusicSpec and a duration probed from the
 * file's metadata; read returns null when the music is unusable.
 */
package dordarex.android.render

import dordarex.protocol.MusicSpec
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File

/**
 * 配乐文件及其音量、淡入淡出时长和本身的时长
 */
data class MusicTrack(
    val file: File,
    val volume: Double,
    val fadeSeconds: Double,
    val durationSeconds: Double,
) {
    companion object {
        /**
         * 读不出时长或时长不超过 0.5 秒就当没配乐
         */
        fun read(file: File, spec: MusicSpec): MusicTrack? {
            if (!file.isFile) return null
            val probe = MediaMetadataRetriever()
            return try {
                probe.setDataSource(file.absolutePath)
                // The duration metadata is in milliseconds: 400 gives 0.4 s and null, while 2500
                // gives a 2.5 s track.
                val ms = probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                    ?: return null
                (ms / 1e3).takeIf { it > 0.5 }
                    ?.let { MusicTrack(file, spec.volume, spec.fadeSeconds, it) }
            } catch (e: Exception) {
                Log.w("DordaRex", "配乐文件读不出时长：${file.name}", e)
                null
            } finally {
                // Runs on every path, including the early null return.
                probe.release()
            }
        }
    }
}
