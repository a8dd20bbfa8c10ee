package dordarex.android.session

import dordarex.android.DordarexApp
import dordarex.android.AppGraph
import dordarex.android.storage.ProjectFactory
import dordarex.android.storage.VideoImporter
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.localized
import dordarex.session.SliceBatch

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// The project library: keeps the list fresh (reload on demand), surfaces which projects
// have background work in flight, and reports import failures with a readable reason.
class ProjectListViewModel(app: Application) : AndroidViewModel(app) {
    private val graph: AppGraph = DordarexApp.graph(app)

    private val _projects = MutableStateFlow(graph.projects.load())
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    // Which projects have background work in flight + the row's status line.
    @OptIn(ExperimentalCoroutinesApi::class)
    val working: StateFlow<Map<String, String>> = graph.works
        .flatMapLatest { works ->
            if (works.isEmpty()) flowOf(emptyMap())
            else combine(works.values.map { w -> w.status.map { w.projectID to it?.text } }) { pairs ->
                pairs.mapNotNull { (id, status) -> status?.let { id to it } }.toMap()
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // The shared batch gate, forwarded from the graph.
    val activeBatch: StateFlow<SliceBatch?> get() = graph.activeBatch

    private val _importing = MutableStateFlow(false)
    val importing: StateFlow<Boolean> = _importing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun refresh() { _projects.value = graph.projects.load() }

    /** The first source's frame to use as a folder cover — its grid thumbnail (first frame
     *  for footage, the first keyframe image for a video). Best-effort; null if none yet. */
    fun thumbnail(project: Project): File? {
        val source = project.sources.firstOrNull() ?: return null
        // Slashes in a source id are replaced so the id maps to a single directory name under the
        // work directory.
        val dir = File(graph.projects.workDirectory(project.id), source.id.replace("/", "_"))
        return if (project.kind == ProjectKind.FOOTAGE) File(dir, "shots/shot-0.jpg")
        else project.transcripts[source.id]?.keyframes?.firstOrNull()
            ?.let { File(dir, "keyframes/${it.imagePath}") }
    }

    fun delete(id: String) {
        graph.dropWork(id)
        graph.projects.delete(id)
        graph.footageStore.delete(id) // drop its footage bin too
        refresh()
    }

    fun clearError() { _error.value = null }

    // Imports up to [VideoImporter.maxSources] recordings into a new project on the IO
    // dispatcher, then hands the new project's id to [onCreated].
    fun import(uris: List<Uri>, kind: ProjectKind, onCreated: (String) -> Unit) {
        // An empty pick changes nothing: no importing flag, no error, no callback.
        if (uris.isEmpty()) return
        // Recordings beyond the kind's limit are dropped without notice, so onCreated still runs
        // for a project holding only the first ones.
        val batch = uris.take(VideoImporter.maxSources(kind))
        viewModelScope.launch {
            _importing.value = true
            try {
                val project = withContext(Dispatchers.IO) {
                    VideoImporter(getApplication(), graph.projects).import(batch, kind)
                }
                // Reload before the callback so the new project is already in the list when the
                // caller acts on its id.
                refresh()
                onCreated(project.id)
            } catch (e: Exception) {
                // Picks plural wording when more than one recording was in the batch, and falls
                // back to the exception's class name when it carries no message.
                _error.value = if (batch.size > 1) localized("读不到这几段视频：%s", e.message ?: e.javaClass.simpleName)
                               else localized("读不到这段视频：%s", e.message ?: e.javaClass.simpleName)
            } finally { _importing.value = false }
        }
    }

    // Create a project from a free-text idea (no video in hand) and hand its id to [onCreated].
    fun createIdea(idea: String, onCreated: (String) -> Unit) {
        val topic = idea.trim()
        // A blank or whitespace-only idea saves nothing and skips the callback.
        if (topic.isEmpty()) return
        // A random UUID with dashes removed, giving 32 hex characters.
        val id = java.util.UUID.randomUUID().toString().replace("-", "")
        val project = ProjectFactory.creation(id, topic, java.time.Instant.now().toString())
        graph.projects.save(project)
        refresh()
        onCreated(project.id)
    }
}
