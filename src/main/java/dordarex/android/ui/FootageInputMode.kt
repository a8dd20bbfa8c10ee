/*
 * Maps a footage session state, plus whether indexes exist, to an InputMode that says whether
 * input is enabled and which localized placeholder hint to show.
 */
package dordarex.android.ui

import dordarex.footage.session.FootageSession
import dordarex.protocol.localized

/** Input enablement and placeholder for each footage session state. */
fun footageInputMode(state: FootageSession.State, hasIndexes: Boolean): InputMode =
    when (state) {
        // These three states enable input with the shared hint; Ready has its own hint, Failed
        // enables input only when hasIndexes is true, and any other state disables it.
        FootageSession.State.AwaitingGoal,
        is FootageSession.State.Question,
        is FootageSession.State.OptionsReady ->
            InputMode(enabled = true, hint = localized("对编导说点什么…"))
        is FootageSession.State.Ready ->
            InputMode(enabled = true, hint = localized("想怎么改？"))
        is FootageSession.State.Failed ->
            InputMode(enabled = hasIndexes, hint = localized("对编导说点什么…"))
        else ->
            InputMode(enabled = false, hint = localized("对编导说点什么…"))
    }
