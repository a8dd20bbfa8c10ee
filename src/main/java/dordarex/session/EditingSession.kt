package dordarex.session

import dordarex.protocol.localized

/**
 * No else branch, so adding a progress state breaks compilation until it is named here.
 */
private fun stageName(p: PerceptionProgress): String = when (p) {
    is PerceptionProgress.PreparingModel -> localized("准备模型")
    PerceptionProgress.ExtractingAudio -> localized("读声音")
    is PerceptionProgress.Transcribing -> localized("听")
    is PerceptionProgress.ExtractingKeyframes -> localized("看画面")
    PerceptionProgress.CheckingCaptions -> localized("查字幕")
    PerceptionProgress.Done -> "done"
}
