/*
 * Assembles the app's storage, accounts, HTTP client, on-device speech models and background jobs
 * into one object graph built from a context. The init blocks run in declaration order. First the
 * legacy provider settings move into the account store. Then the trial account is installed, and
 * finally old model files are cleaned up. Model readiness comes from the two ModelSetup instances
 * combined with the language choice. Per-project Work objects and the single active SliceBatch
 * feed activeWork, which WorkKeeper observes. Sessions are created fresh on each call, but Work
 * instances are cached per project id, so repeated lookups share one session.
 */
package dordarex.android

import dordarex.android.brain.AndroidSheetRenderer
import dordarex.android.net.AndroidTransportFactory
import dordarex.android.net.AppUpdater
import dordarex.android.net.ModelDownloader
import dordarex.android.net.UpdateSource
import dordarex.android.perception.AndroidFrameGrabber
import dordarex.android.perception.AndroidPerception
import dordarex.android.perception.EnglishPunctuator
import dordarex.android.perception.FootagePerception
import dordarex.android.perception.Transcriber
import dordarex.android.perception.ZipformerTranscriber
import dordarex.android.session.AppUpdateFlow
import dordarex.android.session.FootageWork
import dordarex.android.session.ModelSetup
import dordarex.android.session.ModelState
import dordarex.android.session.ProjectWork
import dordarex.android.storage.AccountSetup
import dordarex.android.storage.FileBlobStore
import dordarex.android.storage.FileFootageStore
import dordarex.android.storage.FileProjectStore
import dordarex.android.storage.KeystoreSecretStore
import dordarex.android.storage.LegacyModelFiles
import dordarex.android.storage.LegacyProviderPrefs
import dordarex.android.storage.MediaFiles
import dordarex.android.storage.ModelPack
import dordarex.android.storage.ModelStore
import dordarex.android.storage.PrefsAccountStore
import dordarex.android.storage.TranscriptionLanguage
import dordarex.android.storage.TrialKey
import dordarex.android.storage.TrialQuotaStore
import dordarex.android.work.Work
import dordarex.android.work.WorkKeeper
import dordarex.android.work.WorkLabel
import dordarex.android.work.WorkStatus
import dordarex.brain.DirectorProfile
import dordarex.brain.TracingTransport
import dordarex.brain.clients.MusicClient
import dordarex.footage.brain.SheetRenderer
import dordarex.footage.model.FootageIndex
import dordarex.footage.session.FootagePerceptionRunner
import dordarex.footage.session.FootageProgress
import dordarex.footage.session.FootageSession
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.Source
import dordarex.protocol.Transcript
import dordarex.protocol.localized
import dordarex.session.AccountStore
import dordarex.session.BlobStore
import dordarex.session.EditingSession
import dordarex.session.FrameGrabber
import dordarex.session.PerceptionError
import dordarex.session.PerceptionProgress
import dordarex.session.PerceptionRunner
import dordarex.session.SecretStore
import dordarex.session.SliceBatch
import dordarex.session.TransportFactory

import android.content.Context
import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 应用级对象图：存储、账户、网络、端侧模型与后台 Work 的统一装配点。
 */
class AppGraph(context: Context) {
    /**
     * Every member below is built from the application context, so the graph holds no reference to
     * the context passed into the constructor.
     */
    private val app = context.applicationContext

    // ========== 存储与账户 ==========
    val root: File = File(app.filesDir, "DordaRex")
    /**
     * The project and footage stores both take root, so all their files sit under the same
     * app-private directory.
     */
    val projects = FileProjectStore(root)
    val footageStore = FileFootageStore(root)
    val blobs: BlobStore = FileBlobStore()
    val secrets: SecretStore = KeystoreSecretStore(app)
    /** 账户库：启动时迁入旧配置并预置托管试用账户。 */
    val accounts: AccountStore = PrefsAccountStore(app, secrets)

    /** 所有可调试日志共用的落盘文件。 */
    val logFile: File = File(app.getExternalFilesDir(null) ?: app.filesDir, "模型日志.jsonl")

    // OkHttp 引擎：连接超时 30s，请求/读超时 15min。
    val httpClient: HttpClient = HttpClient(OkHttp) {
        install(HttpTimeout) {
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 15 * 60_000
            socketTimeoutMillis = 15 * 60_000
        }
    }

    /** 真实 HTTP 装配点。 */
    val transports: TransportFactory = AndroidTransportFactory(logFile, httpClient)

    /** 老版单供应商偏好迁入账户库，迁完清掉旧偏好与旧密钥。 */
    init {
        val legacy = LegacyProviderPrefs(app)
        // The old key is read under the same secret name that the clearLegacy callback later
        // removes, and the callback also clears the legacy preferences.
        AccountSetup.migrateLegacy(accounts, legacy.load(), secrets.get("api-key"), clearLegacy = {
            legacy.clear()
            secrets.remove("api-key")
        })
    }

    /** 首启预置托管试用账户；已装版本记在 dordarex-trial 偏好里。 */
    init {
        // installedVersion passes null when the integer key was never written, alongside the older
        // boolean flag. For example, prefs holding only trial.installed=true give
        // installedVersion(null, true). markInstalled writes the integer and drops the boolean, so
        // only the numeric form remains after the first install. removeKey maps an account alias
        // to its secret name through PrefsAccountStore.keyName.
        val trialPrefs = app.getSharedPreferences("dordarex-trial", android.content.Context.MODE_PRIVATE)
        AccountSetup.installTrialIfNeeded(
            store = accounts,
            installedVersion = {
                TrialQuotaStore.installedVersion(
                    if (trialPrefs.contains("trial.installedVersion")) trialPrefs.getInt("trial.installedVersion", 0) else null,
                    trialPrefs.getBoolean("trial.installed", false),
                )
            },
            markInstalled = { value ->
                trialPrefs.edit()
                    .putInt("trial.installedVersion", value)
                    .remove("trial.installed").apply()
            },
            key = TrialKey::reveal,
            removeKey = { alias -> secrets.remove(PrefsAccountStore.keyName(alias)) },
        )
    }

    /** 清理旧版遗留的模型文件。 */
    init { LegacyModelFiles.cleanUp(app.filesDir) }

    // ========== 端侧模型 ==========
    /** 内建托管额度账本；读写出错时记进日志。 */
    val trialQuota = TrialQuotaStore(app, onWriteFailed = { used, error ->
        trace(mapOf("event" to "trialQuota", "used" to used, "error" to error.toString()))
    })

    /**
     * The private model directory lives under root. The external one is null when the device
     * reports no external files directory.
     */
    val models: ModelStore = run {
        val private = File(root, "models")
        val external = app.getExternalFilesDir(null)?.let { File(it, "models") }
        ModelStore(private, external)
    }

    private val settingsPrefs = TranscriptionLanguage.prefs(app)
    /**
     * The flow is seeded from the saved preference, and setTranscriptionLanguage keeps the
     * preference and the flow in step.
     */
    private val _transcriptionLanguage = MutableStateFlow(TranscriptionLanguage.current(settingsPrefs))
    val transcriptionLanguage: StateFlow<TranscriptionLanguage> = _transcriptionLanguage.asStateFlow()

    /**
     * The first access throws ModelUnavailable if the Chinese model is not installed. Kotlin lazy
     * does not cache a thrown initializer, so a later access after the download succeeds. The
     * locale is passed as a function reference, so each run sees the current language choice. The
     * punctuator is null until the English pack is installed.
     */
    private val realPerception: AndroidPerception by lazy {
        AndroidPerception(app,
            modelDirectory = models.installedDir()
                ?: throw PerceptionError.ModelUnavailable(localized("还没下载，到设置里下")),
            onTrace = ::trace,
            transcriptionLocale = ::transcriptionLocale,
            createEnglishTranscriber = ::englishTranscriber,
            createEnglishPunctuator = { models.installedDir(ModelPack.ENGLISH)?.let { EnglishPunctuator(File(it, "en")) } })
    }
    /**
     * The wrapper only touches realPerception inside run, so building the graph never requires an
     * installed model.
     */
    val perception: PerceptionRunner = object : PerceptionRunner {
        override suspend fun run(
            source: Source,
            workDirectory: String,
            onProgress: (PerceptionProgress) -> Unit
        ): Transcript = realPerception.run(source, workDirectory, onProgress)
    }

    /** 剪辑导演口味档案，首次使用时加载，传给 EditingSession。 */
    val profile: DirectorProfile by lazy { DirectorProfile.load() }

    val frameGrabber: FrameGrabber = AndroidFrameGrabber()
    /**
     * Footage perception reuses realPerception, so it fails the same way when the model is
     * missing.
     */
    private val realFootagePerception by lazy { FootagePerception(app, realPerception, onTrace = ::trace) }
    val footagePerception: FootagePerceptionRunner = object : FootagePerceptionRunner {
        override suspend fun run(
            source: Source,
            workDirectory: String,
            onProgress: (FootageProgress) -> Unit
        ): FootageIndex = realFootagePerception.run(source, workDirectory, onProgress)
    }

    /** 英文转写器，英文模型装好后按需建一次。 */
    private var english: ZipformerTranscriber? = null
    val sheetRenderer: SheetRenderer = AndroidSheetRenderer()

    /** 批次协程作用域：SupervisorJob + Default，漏出的异常只记日志。
     *  全 App 同一时间只跑一个批次，挂在图上使 UI 重进不丢进度。 */
    val batchScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t ->
        Log.e("DordaRex", "批次协程漏出异常", t)
    })
    /**
     * The last started batch stays here after it finishes. startBatch tells finished batches from
     * running ones by isRunning.
     */
    private val _activeBatch = MutableStateFlow<SliceBatch?>(null)
    val activeBatch: StateFlow<SliceBatch?> = _activeBatch.asStateFlow()

    /** 应用级常驻作用域，下载、模型装配状态等后台流挂在这里。 */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 升级检查：当前版本 1.0.7，检查与下载都交给 updater()。 */
    val appUpdate = AppUpdateFlow(
        appScope,
        "1.0.7",
        { updater().check() },
        { manifest, onProgress -> updater().download(manifest, onProgress) },
    )

    /** 中文模型的下载与就绪状态。 */
    val modelSetup = ModelSetup(
        installed = { models.installedDir() != null },
        scope = appScope,
        download = { onProgress -> ModelDownloader(httpClient, UpdateSource.baseURL(app), models).run(onProgress) },
    )

    /**
     * This setup uses the same downloader as the Chinese model, but with the ENGLISH pack.
     */
    val englishSetup = ModelSetup(
        installed = { models.installedDir(ModelPack.ENGLISH) != null },
        scope = appScope,
        download = { onProgress ->
            ModelDownloader(httpClient, UpdateSource.baseURL(app), models, ModelPack.ENGLISH).run(onProgress)
        },
    )

    /** 语言选择与两份模型状态合成当前所需模型的状态：中文就绪且需要英文时，看英文模型的状态。 */
    val requiredModels: StateFlow<ModelState> = combine(
        transcriptionLanguage, modelSetup.state, englishSetup.state,
    ) { _, central, english -> if (central is ModelState.Ready && englishNeeded()) english else central }
        .stateIn(appScope, SharingStarted.Eagerly, modelSetup.state.value)

    /** 按项目 ID 缓存的活跃 Work；同一项目总是返回同一实例。 */
    private val _works = MutableStateFlow<Map<String, Work>>(emptyMap())
    val works: StateFlow<Map<String, Work>> = _works.asStateFlow()

    /** 当前活跃任务状态：在跑的批次优先，其次取第一个有状态的 Work。 */
    val activeWork: StateFlow<WorkStatus?> = run {
        // 批次在跑时给出“已完成数/总数”的批次标签。
        val activeBatchFlow = activeBatch.flatMapLatest { b ->
            if (b == null) flowOf(null) else combine(b.isRunning, b.items) { running, ws ->
                if (running) WorkLabel.ofBatch(b.parentName, ws.count { it.isFinished }, ws.size) else null
            }
        }
        // It combines every Work's status and takes the first non-null one in map order, which is
        // insertion order for maps built with plus. An empty map yields flowOf(null) because
        // combining an empty list would never emit.
        val perWorkFlow = works.flatMapLatest { map ->
            if (map.isEmpty()) flowOf(null) else combine(map.values.map { it.status }) { arr -> arr.firstNotNullOfOrNull { it } }
        }
        // A running batch's label wins over any single Work's status. Eager sharing starts
        // collecting at construction with null as the initial value.
        combine(activeBatchFlow, perWorkFlow) { batchLabel, perLabel -> batchLabel ?: perLabel }
            .stateIn(appScope, SharingStarted.Eagerly, null)
    }
    /**
     * The keeper receives activeWork and appScope, so it follows the combined batch and Work
     * status for the app's lifetime.
     */
    val keeper: WorkKeeper = WorkKeeper(app, activeWork, appScope)

    /**
     * It locks on the graph, so concurrent callers build at most one transcriber. Only a non-null
     * result is cached, so an English pack installed later is picked up on the next call.
     */
    internal fun englishTranscriber(): Transcriber? = synchronized(this) {
        english ?: models.installedDir(ModelPack.ENGLISH)?.let {
            ZipformerTranscriber(File(it, "en")).also { e -> english = e }
        }
    }

    fun setTranscriptionLanguage(value: TranscriptionLanguage) {
        // The choice is saved before the flow updates. Unlike startRequiredDownloads, this starts
        // the English download right away without waiting for the Chinese model.
        TranscriptionLanguage.save(settingsPrefs, value)
        _transcriptionLanguage.value = value
        if (ModelPack.needed(transcriptionLocale()).contains(ModelPack.ENGLISH)) englishSetup.start()
    }

    fun transcriptionLocale(): String {
        val value = _transcriptionLanguage.value
        // This uses the first configured locale's language code, falling back to "en" when the
        // list is empty. For example, a zh-CN device passes "zh" to resolve.
        val system = app.resources.configuration.locales[0]?.language ?: "en"
        return value.resolve(system)
    }

    // 会话按需新建，日志都写进 logFile。
    fun footageSession(project: Project) = FootageSession(
        project, projects, footageStore, blobs,
        footagePerception, transports, accounts, sheetRenderer,
        onTrace = { blobs.appendLine(logFile.path, it) },
        quota = trialQuota.quota)

    /**
     * Each call builds a new EditingSession. Only work() caches sessions, through the Work it
     * wraps.
     */
    fun session(project: Project): EditingSession {
        return EditingSession(
            project, projects, blobs, perception, transports, accounts,
            musicClient = { baseURL, key, model -> MusicClient(httpClient, baseURL, key, model) },
            frameGrabber = frameGrabber,
            profile = profile,
            trace = { blobs.appendLine(logFile.path, it) },
            trialQuota = trialQuota.quota,
        )
    }

    /** 应用级事件落点，与会话写进同一份日志文件。 */
    fun trace(fields: Map<String, Any?>) {
        // Application events go through the same appendLine sink as session traces, so logFile
        // interleaves both.
        TracingTransport.record(
            sink = { blobs.appendLine(logFile.path, it) }, fields
        )
    }

    /** 已有批次在跑就直接返回它；否则新建批次，子项目共享父项目素材，在 batchScope 里执行。 */
    fun startBatch(parent: Project, children: List<Project>): SliceBatch {
        val running = _activeBatch.value
        // A batch that has finished is not returned; a new one replaces it.
        if (running != null && running.isRunning.value) return running
        // The parent's work directory and source ids are captured once. Each child then gets the
        // parent's media shared into its own directory just before its session is created.
        val parentWorkDir = projects.workDirectory(parent.id)
        val parentIds = parent.sources.map { it.id }
        val batch = SliceBatch(
            parentName = parent.name,
            children = children,
            sessionFactory = { child ->
                MediaFiles.shareInto(parentWorkDir, projects.workDirectory(child.id), parentIds)
                session(child)
            },
        )
        // isRunning is already true when this function returns, so an immediate second startBatch
        // call gets this batch back.
        batch.begin() // 先同步标记开始，再交后台执行
        _activeBatch.value = batch
        batchScope.launch { batch.run(projects) }
        return batch
    }

    /**
     * A new updater is built for every check and download, so each one reads the current base URL.
     */
    private fun updater(): AppUpdater = AppUpdater(
        httpClient,
        UpdateSource.baseURL(app),
        app.cacheDir,
        15,
        ModelStore.EXPECTED_VERSION,
    )

    /** 当前转写语言是否需要英文模型。 */
    fun englishNeeded(): Boolean = ModelPack.needed(transcriptionLocale()).contains(ModelPack.ENGLISH)

    /** 启动必需的模型下载：中文模型总是需要，英文模型按语言在中文就绪后再下。 */
    fun startRequiredDownloads() {
        // The Chinese model is started whenever it is not ready, whatever language is chosen.
        if (modelSetup.state.value !is ModelState.Ready) modelSetup.start()
        if (englishNeeded() && englishSetup.state.value !is ModelState.Ready) {
            // The coroutine suspends until the Chinese model first reports Ready. If that never
            // happens, the English download never starts.
            appScope.launch {
                modelSetup.state.first { it is ModelState.Ready }
                englishSetup.start()
            }
        }
    }

    /** 取或建项目的 Work，按项目类型分派；项目不存在时抛错。 */
    fun work(projectID: String): Work = synchronized(_works) {
        // Both this lookup and the insertion below run under the _works lock, so concurrent calls
        // for one id return the same instance.
        _works.value[projectID]?.let { return@synchronized it }
        val project = projects.load(projectID) ?: throw IllegalArgumentException(localized("项目不存在：%s", projectID))
        // FOOTAGE projects get a FootageWork, and every other kind gets a ProjectWork.
        val new: Work = when (project.kind) {
            ProjectKind.FOOTAGE -> FootageWork(
                session = footageSession(project),
                app = app,
                trace = ::trace,
            )
            else -> ProjectWork(
                session = session(project),
                app = app,
                trace = ::trace,
            )
        }
        // A new map is assigned instead of mutating the old one, so the StateFlow sees a different
        // value and emits it to activeWork and the UI.
        _works.value = _works.value + (projectID to new)
        new
    }

    /** 类型化取法：类型不符时抛错。 */
    fun talkWork(projectID: String): ProjectWork = work(projectID) as? ProjectWork
        ?: error("不是口播项目：" + projectID)
    /**
     * Both typed accessors go through work(), so a Work of the wrong type is still created and
     * cached before the cast fails.
     */
    fun footageWork(projectID: String): FootageWork = work(projectID) as? FootageWork
        ?: error("不是 vlog 项目：" + projectID)

    /** 取消并移除项目的 Work。 */
    fun dropWork(projectID: String) = synchronized(_works) {
        // The Work is cancelled before it is removed. An unknown id does nothing on either line,
        // and the shared lock keeps a drop from interleaving with work() creating the same entry.
        _works.value[projectID]?.cancel()
        _works.value = _works.value - projectID
    }
}
