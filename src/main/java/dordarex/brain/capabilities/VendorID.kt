/*
 * Names the catalog's vendors; kotlinx.serialization encodes each by its SerialName, so changing a
 * string breaks decoding earlier output.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VendorID {
    @SerialName("minimax") MINIMAX,
    @SerialName("arkPayAsYouGo") ARK_PAY_AS_YOU_GO,
    @SerialName("arkAgentPlan") ARK_AGENT_PLAN,
    @SerialName("deepseek") DEEPSEEK,
    @SerialName("custom") CUSTOM,
}
