package dordarex.session

import dordarex.brain.LLMError
import dordarex.protocol.PlanValidationError
import dordarex.protocol.Source
import dordarex.protocol.localized
import kotlinx.serialization.SerializationException

/**
 * Map any error thrown in the brain / perception path to the one
 * user-facing sentence. Anything without a named case lands in the
 * generic fallback at the end.
 */
fun Throwable.describe(): String = when (val error = this) {
    // The LLM layer already carries its own description.
    is LLMError -> error.description

    // Reached the chat before picking a model. Per-role wording (the
    // Director and Editor are bound separately).
    is SessionError.RoleUnbound -> when (error.role) {
        // Exhaustive over Role with no else, so adding a role needs its own wording here.
        Role.DIRECTOR -> localized("编导还没选模型。点左上角「模型」，在「分工」里给编导选一个。")
        Role.EDITOR -> localized("剪辑师还没选模型。点左上角「模型」，在「分工」里给剪辑师选一个。")
    }

    // The bound credential holds no saved API key. Per-role.
    is SessionError.KeyMissing -> when (error.role) {
        // Same per-role split as RoleUnbound; a new Role must be added here too.
        Role.DIRECTOR -> localized("编导的账户没存上 API key，进「模型」里那个账户重填一次。")
        Role.EDITOR -> localized("剪辑师的账户没存上 API key，进「模型」里那个账户重填一次。")
    }

    // Trial budget spent; the user unlocks by binding their own account.
    SessionError.TrialExhausted ->
        localized("试用额度（20 万 token）已用完。到「模型」里添加你自己的账户，把编导和剪辑师换过去。")

    // The structured reply didn't fit its expected shape.
    is SerializationException ->
        localized("模型给的结构化结果格式不对，再发一次试试。（原文在模型日志里）")

    // The plan couldn't be validated; hand the issues back to the user.
    is PlanValidationError ->
        localized("编导没理解，换个说法试试。\n%s", error.issues.joinToString("\n"))

    // Perception failures.
    PerceptionError.NoSpeech ->
        localized("没有识别到语音。检查视频有没有声音，或者换一种语言。")
    is PerceptionError.LocaleUnsupported ->
        localized("这台设备不支持 %s 的语音识别。", error.locale)
    // SourceMissing and NoSpeech are objects, so they match by equality rather than `is`.
    PerceptionError.SourceMissing ->
        localized("视频文件丢了，重新选一段吧。")
    is PerceptionError.ModelUnavailable ->
        localized("语音模型没准备好（%s）。重装一次 App 试试。", error.detail)

    else -> localized("出了点问题：%s", error.message ?: error.toString())
}

/** The stage label shown while a source is being perceived. */
fun stageTitle(progress: PerceptionProgress): String = when (progress) {
    is PerceptionProgress.PreparingModel -> localized("正在准备语音模型")
    is PerceptionProgress.ExtractingAudio -> localized("正在读取声音")
    is PerceptionProgress.Transcribing -> localized("正在听你说了什么")
    is PerceptionProgress.ExtractingKeyframes -> localized("正在看画面")
    is PerceptionProgress.CheckingCaptions -> localized("正在看原片有没有字幕")
    is PerceptionProgress.Done -> localized("听完了")
}

/** The live detail line under the stage label — a percentage, a
 *  frame count, or the tail of the partial transcript. */
fun stageDetail(progress: PerceptionProgress): String? = when (progress) {
    is PerceptionProgress.PreparingModel ->
        progress.fraction.takeIf { it > 0.0 && it < 1.0 }
            ?.let { "${(it * 100).toInt()}%" }
    is PerceptionProgress.Transcribing ->
        progress.partialText.takeIf { it.isNotEmpty() }?.takeLast(40)
    is PerceptionProgress.ExtractingKeyframes ->
        progress.takeIf { it.total != 0 }?.let {
            // Shown only once the total is known; with done 3 and total 12 this reads 3/12.
            localized("看画面 %d/%d", it.done, it.total)
        }
    // These steps carry no payload, so they have no detail line; the when has no else, so every
    // new step must be listed.
    PerceptionProgress.ExtractingAudio,
    PerceptionProgress.CheckingCaptions,
    PerceptionProgress.Done -> null
}

/** A stage title prefixed with which source this is when there are
 *  several. */
fun perceivingTitle(index: Int, count: Int, progress: PerceptionProgress): String =
    if (count > 1) {
        // index is zero-based and shown one-based: index 0 of count 3 reads 1/3.
        localized("第 %d/%d 段 · %s", index + 1, count, stageTitle(progress))
    } else {
        // A lone source gets just the stage label, with no position prefix.
        stageTitle(progress)
    }

/** Variant of [describe] that names which source failed perception. */
fun describe(error: Throwable, source: Source): String = when (error) {
    is PerceptionError ->
        localized("「%s」这条素材没能处理：%s", source.displayName, error.describe())
    else -> error.describe()
}
