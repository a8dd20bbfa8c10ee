package dordarex.brain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Token counts as reported by the provider.
 */
public data class Usage(
    public val promptTokens: Int,
    public val completionTokens: Int,
) {
    /**
     * For {"prompt_tokens": 12} with no completion key, fromJson gives Usage(12, 0).
     */
    public companion object {
        /** Keys missing from the object, or not holding an integer, count as 0. */
        public fun fromJson(o: JsonObject): Usage = Usage(
            promptTokens = o["prompt_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
            completionTokens = o["completion_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }
}
