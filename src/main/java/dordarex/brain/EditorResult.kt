/*
 * Bundles an edit plan with its note, attempt count and warnings.
 */
package dordarex.brain

import dordarex.protocol.EditPlan

data class EditorResult(
    val plan: EditPlan,
    val note: String,
    val attempts: Int,
    val warnings: List<String> = emptyList(),
)
