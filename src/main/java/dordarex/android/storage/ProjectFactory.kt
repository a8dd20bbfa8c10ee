/*
 * Builds new Project values with empty edit state from caller-supplied ids and timestamps,
 * touching no storage. The single-source overload delegates to the list overload, which defaults
 * the kind to TALK. The creation variant has no sources, names the project after the idea
 * truncated to 12 display-width units, and keeps the full idea.
 */
package dordarex.android.storage

import dordarex.protocol.DisplayWidth
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.Source

/** 新工程壳：纯函数、id/时间由外部注入，编辑状态全空。 */
object ProjectFactory {
    /**
     * Wraps one Source that reuses displayName and now alongside the given id and duration.
     */
    fun create(
        projectID: String,
        displayName: String,
        sourceID: String,
        duration: Double,
        now: String,
    ): Project = create(
        projectID, displayName, listOf(Source(sourceID, displayName, now, duration)), now,
    )

    /**
     * Edit state starts empty: no transcripts, messages or versions, and no current version.
     */
    fun create(
        projectID: String,
        displayName: String,
        sources: List<Source>,
        now: String,
        kind: ProjectKind = ProjectKind.TALK,
    ): Project = Project(
        id = projectID, name = displayName, createdAt = now,
        sources = sources, transcripts = emptyMap(), messages = emptyList(),
        currentVersionID = null, versions = emptyList(),
        kind = kind,
    )

    /** 由一个想法新建空的「创作」工程，名字取想法的前一段。 */
    fun creation(projectID: String, idea: String, now: String): Project = Project(
        id = projectID,
        name = DisplayWidth.truncate(idea, 12.0),
        createdAt = now,
        sources = emptyList(),
        transcripts = emptyMap(),
        messages = emptyList(),
        currentVersionID = null,
        versions = emptyList(),
        kind = ProjectKind.CREATION,
        creationIdea = idea,
    )
}
