/*
 * Implementable by a lambda: builds an LLMTransport from a config and key, passing along delta and
 * usage callbacks.
 */
package dordarex.session

import dordarex.brain.LLMTransport
import dordarex.brain.ProviderConfig
import dordarex.brain.Usage

/**
 * 传输工厂：按 ProviderConfig 与该角色的 key，给出一条 LLMTransport。
 */
public fun interface TransportFactory {
    public fun make(
        config: ProviderConfig,
        apiKey: String,
        onDelta: (String) -> Unit,
        onUsage: (Usage) -> Unit,
    ): LLMTransport
}
