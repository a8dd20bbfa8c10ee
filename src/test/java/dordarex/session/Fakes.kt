/*
 * In-memory fakes and builders that let an EditingSession run with no disk, network or media.
 * Projects and blobs are kept in maps that tests inspect directly. There is one fixed account, and
 * FixedPerception returns an 8-sentence transcript. session() wires all of these in and wraps the
 * given transport so that the usage of each reply reaches the session's usage callback. It also
 * makes IDs (id-0, id-1, and so on) and the timestamp "t1" deterministic.
 */
package dordarex.session

import dordarex.brain.DirectorProfile
import dordarex.brain.LLMTransport
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.capabilities.VendorID
import dordarex.brain.transcript
import dordarex.protocol.Project
import dordarex.protocol.Source

class MemoryProjects : ProjectStore {
    /**
     * A linked map keeps save order for load(). Saving an existing ID replaces that entry in
     * place.
     */
    val saved = linkedMapOf<String, Project>()
    override fun load(): List<Project> = saved.values.toList()
    override fun save(project: Project) { saved[project.id] = project }
    override fun delete(projectID: String) { saved.remove(projectID) }
    /**
     * Work directories are only path strings under /w, which MemoryBlobs uses as map keys.
     */
    override fun workDirectory(projectID: String): String = "/w/$projectID"
}

class MemoryBlobs : BlobStore {
    val files = mutableMapOf<String, ByteArray>()
    override fun exists(path: String): Boolean = path in files
    override fun read(path: String): ByteArray? = files[path]
    override fun write(path: String, bytes: ByteArray) { files[path] = bytes }
    /**
     * Appended lines are dropped, so nothing written this way can be read back.
     */
    override fun appendLine(path: String, line: String) {}
}

class OneAccount(trial: Boolean = false) : AccountStore {
    /**
     * This single account backs both role bindings with model "m", and apiKey returns "key" for
     * any account ID.
     */
    private val account = Account("a1", VendorID.CUSTOM, "本地", textBaseURL = "http://localhost/v1", isTrial = trial)
    override fun accounts(): List<Account> = listOf(account)
    override fun bindings(): Bindings = Bindings(RoleBinding("a1", "m"), RoleBinding("a1", "m"))
    override fun apiKey(accountID: String): String? = "key"
    override fun setAPIKey(accountID: String, key: String) {}
    override fun removeAccount(accountID: String) {}
    override fun save(accounts: List<Account>, bindings: Bindings) {}
}

/** 听一条 8 句的素材；每条素材的关键帧落进工作目录。 */
class FixedPerception(private val blobs: MemoryBlobs) : PerceptionRunner {
    /**
     * Reports ExtractingAudio and then Done, and writes one keyframe with the byte 7 that session
     * tests read back.
     */
    override suspend fun run(source: Source, workDirectory: String, onProgress: (PerceptionProgress) -> Unit) =
        transcript(source.id, 8).also {
            onProgress(PerceptionProgress.ExtractingAudio)
            onProgress(PerceptionProgress.Done)
            blobs.write("$workDirectory/keyframes/kf-1.jpg", byteArrayOf(7))
        }
}

fun talkProject(id: String = "p1") =
    Project(id, "口播", "t0", listOf(Source("src-a", "a.mp4", "t0", 20.0)), emptyMap(), emptyList(), messages = emptyList())

fun session(
    project: Project,
    projects: MemoryProjects,
    blobs: MemoryBlobs,
    llm: LLMTransport,
    accounts: AccountStore = OneAccount(),
    quota: TrialQuota? = null,
): EditingSession {
    // Each session gets its own counter, so IDs restart at id-0 for every session built here.
    var n = 0
    return EditingSession(
        project, projects, blobs, FixedPerception(blobs),
        { _, _, _, onUsage -> object : LLMTransport {
            override suspend fun send(request: dordarex.brain.ChatRequest) = llm.send(request).also { r -> r.usage?.let(onUsage) }
        } },
        accounts, { _, _, _ -> null },
        profile = DirectorProfile.load(),
        now = { "t1" },
        newID = { "id-${n++}" },
        trialQuota = quota,
    )
}
