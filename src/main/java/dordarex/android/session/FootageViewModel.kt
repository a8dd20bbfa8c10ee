/*
 * Backs a footage editing screen. User text and choices go to a FootageSession through a
 * per-project work object taken from the app graph. The session's state and document are combined
 * into a render plan that drives the preview player and export. renderError is written only inside
 * the render pipeline. The preview player is owned here and released when the model is cleared.
 */
package dordarex.android.session

import dordarex.android.DordarexApp
import dordarex.android.player.ClipPlaylist
import dordarex.android.player.PreviewPlayer
import dordarex.android.render.FootageRenderPlan
import dordarex.android.render.Tracks
import dordarex.footage.model.CutOption
import dordarex.footage.session.FootageSession
import dordarex.protocol.localized

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * 视频成片的会话屏持有者：持有 [FootageSession]、预览播放器。消息发送、候选提交等都丢进
 * [work] 去跑；stateIn 缓存让屏幕重订阅时读缓存而非重跑。
 */
class FootageViewModel(
    app: Application,
    private val projectID: String,
) : AndroidViewModel(app) {
    private val graph = DordarexApp.graph(app)

    private val work = graph.footageWork(projectID)

    /**
     * A getter, so every access reads work.session again instead of keeping a reference.
     */
    val session: FootageSession get() = work.session

    val preview: PreviewPlayer = PreviewPlayer(app)

    private val _renderError = MutableStateFlow<String?>(null)
    val renderError: StateFlow<String?> = _renderError.asStateFlow()

    /**
     * 计划（session）或素材簿（document）一变 → 在后台线程算一份渲染计划。
     * 没有计划、算不出或出错时为 null，错误写进 [renderError]。
     */
    val render: StateFlow<FootageRenderPlan?> = combine(
        session.state,
        session.document,
    ) { state, document -> (state as? FootageSession.State.Ready)?.plan?.let { it to document.indexes } }
        .distinctUntilChanged()
        .mapLatest { pair ->
            val (plan, indexes) = pair ?: return@mapLatest null
            // mapLatest cancels an unfinished build when a newer plan and document pair arrives.
            // The cancellation is rethrown below so it ends the old build quietly instead of being
            // reported as a render error.
            try {
                withContext(Dispatchers.IO) {
                    FootageRenderPlan.build(plan, indexes, session.workDirectory) { spec ->
                        Tracks.track(app, spec, session.workDirectory)
                    }
                }.also {
                    // A successful build clears any earlier error. A null result sets a localized
                    // message instead.
                    _renderError.value = if (it == null) localized("计划里一段都没落到素材上") else null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message, so a failure never
                // leaves the error null.
                _renderError.value = e.message ?: e.toString()
                null
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val export: StateFlow<ExportState> get() = work.export

    init {
        // 当前预览跟着当前渲染计划走
        viewModelScope.launch {
            // Null plans are skipped, so after a failed build the preview keeps the last plan it
            // loaded.
            render.collect { plan ->
                if (plan != null) {
                    // titleSeconds is converted to milliseconds, so 2.5 seconds becomes 2500.
                    preview.load(
                        ClipPlaylist.fromTimeline(plan.segments),
                        (plan.titleSeconds * 1000).toLong(),
                        plan.titleImage,
                        plan.mediaFile,
                        plan.music,
                    )
                }
            }
        }
    }

    fun send(text: String) {
        // 按当前状态分派：待答问句→answer，已有计划→revise，否则新开 goal
        if (text.isBlank()) return
        // The state is read when the launched job runs, not when send is called, so a state change
        // in between changes the branch taken.
        work.launch {
            when (session.state.value) {
                is FootageSession.State.Question -> session.answerQuestion(text)
                is FootageSession.State.Ready -> session.revise(text)
                else -> session.submitGoal(text)
            }
        }
    }

    fun chooseOption(option: CutOption) {
        work.launch { session.chooseOption(option) }
    }

    fun approve() {
        work.launch { session.approveBrief() }
    }

    fun retry() {
        work.launch { session.retryPerception() }
    }

    fun revert() {
        work.launch { session.revert() }
    }

    /** 导出=把当前渲染计划交给 [work]；没有渲染计划时什么都不做。 */
    fun export() {
        // Uses the plan cached by stateIn. That plan is null while nothing has been built yet or
        // the last build failed or produced no plan.
        val plan = render.value ?: return
        work.export(plan)
    }

    override fun onCleared() {
        // Only the player is released here; work is left untouched.
        preview.release()
    }

    companion object {
        /** 按 projectID 构造 [FootageViewModel] 的工厂。 */
        fun factory(projectID: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The Application comes from the creation extras, and checkNotNull throws
                // IllegalStateException if it is absent.
                FootageViewModel(
                    app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]),
                    projectID = projectID,
                )
            }
        }
    }
}
