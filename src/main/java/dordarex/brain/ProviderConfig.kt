package dordarex.brain

import kotlinx.serialization.Serializable

/**
 * An OpenAI-compatible chat-completions endpoint: a display name, the base URL and the model to ask for.
 */
@Serializable
data class ProviderConfig(
    val name: String,
    val baseURL: String,
    val model: String,
) {
    /**
     * Trailing slashes are trimmed so the path never doubles up. For example, "…/v1/" and "…/v1"
     * both become "…/v1/chat/completions". Other slashes inside baseURL are kept as they are.
     */
    val chatCompletionsURL: String
        get() = "${baseURL.trimEnd('/')}/chat/completions"

    companion object {
        /** MiniMax OpenAI-compatible chat endpoint. */
        val minimax: ProviderConfig = ProviderConfig(
            name = "MiniMax",
            baseURL = "https://api.minimaxi.com/v1",
            model = "MiniMax-M3",
        )

        /** 火山引擎 (Volcengine) endpoint with the given base URL and model. */
        fun volcengine(baseURL: String, model: String): ProviderConfig =
            ProviderConfig(name = "火山引擎", baseURL = baseURL, model = model)

        /** Custom OpenAI-compatible endpoint. */
        fun custom(name: String, baseURL: String, model: String): ProviderConfig =
            ProviderConfig(name = name, baseURL = baseURL, model = model)
    }
}
