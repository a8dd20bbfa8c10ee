package dordarex.session

import dordarex.protocol.Project

/** Persists [Project]s and hands out each project's work directory. */
interface ProjectStore {
    fun load(): List<Project>
    fun save(project: Project)
    fun delete(projectID: String)
    /**
     * Keyed by the same projectID as delete; returns a path string.
     */
    fun workDirectory(projectID: String): String
}
