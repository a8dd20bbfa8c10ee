package dordarex.android.storage

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.Source
import dordarex.protocol.localized
import dordarex.session.ProjectStore
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Copies one or many selected videos into the app's sandbox and creates a draft.
 * A content `Uri` can't be read by path, so the bytes are streamed in first and
 * stored under the project's work directory, addressed by source id.
 */
class VideoImporter(
    context: Context,
    private val store: ProjectStore,
    private val now: () -> String = { Instant.now().toString() },
    private val newID: () -> String = { UUID.randomUUID().toString().replace("-", "") },
) {
    // The application context is kept rather than the caller's, so the importer does not hold on
    // to a short-lived screen.
    private val context = context.applicationContext

    /**
     * Source cap per project kind.
     */
    companion object {
        const val maxTalkSources = 9
        const val maxFootageSources = 20

        /**
         * Every kind other than FOOTAGE falls back to the talk cap of 9.
         */
        fun maxSources(kind: ProjectKind): Int = when (kind) {
            ProjectKind.FOOTAGE -> maxFootageSources
            else -> maxTalkSources
        }
    }

    /**
     * Copies the media into a new project and creates the draft.
     * Extra uris beyond the kind's cap are ignored; on failure the project is deleted.
     */
    fun `import`(
        uris: List<Uri>,
        kind: ProjectKind = ProjectKind.TALK,
    ): Project {
        // An empty list fails here, before any project id or directory exists.
        require(uris.isNotEmpty()) { "没有选视频" }
        val cap = maxSources(kind)
        // Order is kept and the excess is dropped silently: for example, 12 uris for TALK keep the
        // first 9.
        val clipped = uris.take(cap)
        val targetProjectId = newID()
        val directory = store.workDirectory(targetProjectId)
        val sources = ArrayList<Source>(clipped.size)
        return try {
            // Stream each picked/shared uri into the sandbox
            for (uri in clipped) {
                // The id is "src-" plus the first 8 characters of a fresh id, and it names the
                // copied file.
                val sourceId = "src-" + newID().take(8)
                val destination = MediaFiles.path(directory, sourceId)
                // The parent must exist before the output stream opens, or the copy cannot create
                // the file.
                destination.parentFile?.mkdirs()
                // A null stream becomes an exception, so the catch below removes the half-built
                // project.
                val input = context.contentResolver.openInputStream(uri)
                    ?: error(localized("读不到这段视频"))
                input.use { upstream ->
                    destination.outputStream().use { downstream -> upstream.copyTo(downstream) }
                }
                sources.add(
                    Source(
                        id = sourceId,
                        displayName = displayName(uri) ?: localized("视频"),
                        modificationDate = now(),
                        duration = durationSeconds(destination),
                    ),
                )
            }

            // The first source's name becomes the title; the require above guarantees at least one
            // source.
            val project = ProjectFactory.create(
                projectID = targetProjectId,
                displayName = sources.first().displayName,
                sources = sources,
                now = now(),
                kind = kind,
            )
            store.save(project)
            project
        } catch (error: Exception) {
            // Any failure, including in save, deletes the project before rethrowing the original
            // error.
            store.delete(targetProjectId)
            throw error
        }
    }

    /** Single-source convenience (TALK default). */
    fun `import`(uri: Uri): Project = `import`(listOf(uri))

    private fun displayName(uri: Uri): String? {
        // File uris are not queried through the resolver; the last path segment is used as the
        // name.
        if (uri.scheme == "file") return uri.lastPathSegment
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        ) ?: return null
        // An empty result yields null, and the caller falls back to a default name.
        cursor.use { rows ->
            if (rows.moveToFirst()) return rows.getString(0)
        }
        return null
    }

    /**
     * milliseconds → seconds (per source); 0 when the duration can't be read
     */
    private fun durationSeconds(file: File): Double {
        val retriever = MediaMetadataRetriever()
        return try {
            // An unreadable file throws here, so 0 only covers a missing or non-numeric duration.
            retriever.setDataSource(file.absolutePath)
            val milliseconds = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // For example, 90500 ms gives 90.5 seconds.
            milliseconds / 1_000.0
        } finally {
            retriever.release()
        }
    }
}
