/*
 * Lists the states of the self-update flow as a sealed hierarchy, so an exhaustive when over
 * UpdateState must handle each of its five cases.
 */
package dordarex.android.session

import java.io.File

/** State machine for self-update flow. */
internal sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data class Ready(
        val version: String,
        val apk: File,
        val notes: String,
        val modelsWillChange: Boolean,
    ) : UpdateState()
    data class Downloading(val version: String, val fraction: Double) : UpdateState()
    /**
     * isError defaults to false, so a message counts as an error only when it is flagged.
     */
    data class Message(val text: String, val isError: Boolean = false) : UpdateState()
}
