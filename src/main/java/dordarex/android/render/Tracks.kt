package dordarex.android.render

import dordarex.footage.render.Mood
import dordarex.footage.render.MusicLibrary
import dordarex.protocol.MusicSpec
import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * 把 [MusicSpec.fileName] 落到一个能播的配乐文件上：`library:<mood>` 是包内曲库
 * （assets/music/<mood>.wav），其他值是工作目录下的相对文件。
 */
object Tracks {
    fun track(context: Context, spec: MusicSpec, workDirectory: String): MusicTrack? {
        val name = spec.fileName ?: return null
        val mood = MusicLibrary.moodOf(name)
        val file = if (mood != null) bundled(context, mood) ?: return null else File(workDirectory, name)
        return MusicTrack.read(file, spec)
    }

    /**
     * The players and MediaMetadataRetriever need a real file, so the bundled track is copied out
     * of the APK once, into the cache. A missing asset means no music rather than no film.
     */
    private fun bundled(context: Context, mood: Mood): File? {
        val file = File(File(context.cacheDir, "music"), "${mood.id}.wav")
        if (file.isFile) return file
        return try {
            file.parentFile?.mkdirs()
            context.assets.open("music/${mood.id}.wav").use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        } catch (e: IOException) {
            Log.w("DordaRex", "曲库里没有 ${mood.id}", e)
            file.delete()
            null
        }
    }
}
