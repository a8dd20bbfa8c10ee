/*
 * Builds a transport for each request as a stack. A streaming transport is tried first, and
 * KtorTransport is its fallback inside ResilientTransport, which also receives the usage callback.
 * TracingTransport wraps both, writes every trace line it emits to logFile, and is given the now
 * clock. All transports from one factory share the same HttpClient and its timeouts.
 */
package dordarex.android.net

import dordarex.brain.KtorTransport
import dordarex.brain.LLMTransport
import dordarex.brain.ProviderConfig
import dordarex.brain.ResilientTransport
import dordarex.brain.StreamingTransport
import dordarex.brain.TracingTransport
import dordarex.brain.Usage
import dordarex.session.TransportFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import java.io.File
import java.time.Instant

class AndroidTransportFactory(
    private val logFile: File,
    // 一个 client 贯穿全程，所有传输共用。
    private val client: HttpClient = HttpClient(OkHttp) {
        install(HttpTimeout) {
            // A connection attempt is abandoned after 30 seconds.
            connectTimeoutMillis = 30_000
            // 长回答要等很久：请求和读写超时放宽到 15 分钟。
            requestTimeoutMillis = 15 * 60 * 1000L
            socketTimeoutMillis = 15 * 60 * 1000L
        }
    },
    private val now: () -> String = { Instant.now().toString() },
) : TransportFactory {

    override fun make(
        config: ProviderConfig,
        apiKey: String,
        onDelta: (String) -> Unit,
        onUsage: (Usage) -> Unit,
    ): LLMTransport {
        // 流式优先，失败时回退到非流式；每行追踪追加到日志文件。
        val fast: LLMTransport = StreamingTransport(client, config, apiKey, onDelta)
        return TracingTransport(
            ResilientTransport(fast, KtorTransport(client, config, apiKey), onUsage),
            { line ->
                logFile.parentFile?.mkdirs()
                logFile.appendText(line + "\n")
            },
            now,
        )
    }
}
