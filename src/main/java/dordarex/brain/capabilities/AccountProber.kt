/*
 * Probes one account's access by sending a small live request for each capability its vendor
 * lists, and collects a ProbeResult per capability. report walks the vendor's capability list and
 * hands TEXT to probeText and every other capability to probe. probe picks the matching service
 * client, or builds a failure without any request when the vendor has no service spec or the
 * account has no model for it. The text round also asks each model about a small test image, and
 * records which models answered into a per-model vision map. Each result carries a timestamp taken
 * from the injected now function.
 */
package dordarex.brain.capabilities

import dordarex.brain.ChatImage
import dordarex.brain.ChatMessagePayload
import dordarex.brain.ChatRequest
import dordarex.brain.KtorTransport
import dordarex.brain.LLMError
import dordarex.brain.ToolChoice
import dordarex.brain.clients.ImageClient
import dordarex.brain.clients.MusicClient
import dordarex.brain.clients.SpeechClient
import dordarex.brain.clients.VideoClient
import dordarex.protocol.localized
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException

/**
 * Tests an [Account] against one real endpoint per capability.
 */
class AccountProber(
    private val client: HttpClient,
    private val account: Account,
    private val apiKey: String,
    private val textModels: List<String>,
    private val now: () -> String = ProbeJudge.defaultNow,
) {
    /**
     * probes holds one result per probed capability; vision maps a text model id to whether it
     * answered the image question, and lists only models whose image request ended in a reply or a
     * bad response.
     */
    class Report(val probes: Map<Capability, ProbeResult>, val vision: Map<String, Boolean>)

    /**
     * Drops the vision map, so callers that need vision flags must use report.
     */
    suspend fun probeAll(): Map<Capability, ProbeResult> = report().probes

    /** Probes every capability the vendor claims. */
    suspend fun report(): Report {
        // A linked map keeps results in the same order as the vendor's capability list.
        val out = linkedMapOf<Capability, ProbeResult>()
        // Stays empty when the vendor does not list TEXT, since only probeText fills it.
        var vision: Map<String, Boolean> = emptyMap()
        for (capability in account.vendor.capabilities) {
            if (capability == Capability.TEXT) {
                val (result, seen) = probeText()
                vision = seen
                out[Capability.TEXT] = result
            } else {
                out[capability] = probe(capability)
            }
        }
        return Report(out, vision)
    }

    /** Probes one capability; a missing service spec or model fails without a request. */
    suspend fun probe(capability: Capability): ProbeResult = when (capability) {
        // Used on its own, the vision map from the text round is thrown away.
        Capability.TEXT -> probeText().first
        Capability.TTS -> {
            val spec = account.vendor.services[Capability.TTS] ?: return missing()
            // Speech needs only the service spec, while image, music and video also need a model
            // from serviceModel.
            SpeechClient(client, spec, apiKey, now).probe()
        }
        Capability.IMAGE -> {
            val spec = account.vendor.services[Capability.IMAGE]
            val model = account.serviceModel(Capability.IMAGE)
            if (spec == null || model == null) missing()
            else ImageClient(client, spec, apiKey, model, now).probe()
        }
        Capability.MUSIC -> {
            val spec = account.vendor.services[Capability.MUSIC]
            val model = account.serviceModel(Capability.MUSIC)
            if (spec == null || model == null) missing()
            else MusicClient(client, spec.baseURL, apiKey, model, now).probe()
        }
        Capability.VIDEO -> {
            val spec = account.vendor.services[Capability.VIDEO]
            val model = account.serviceModel(Capability.VIDEO)
            if (spec == null || model == null) missing()
            else VideoClient(client, spec, apiKey, model, now).probe()
        }
    }

    /**
     * Builds a FAILED result stamped with now(), without contacting the service.
     */
    private fun missing(): ProbeResult = ProbeResult(
        ProbeResult.Status.FAILED, now(),
        localized("该预设没有这项能力"),
    )

    /** Chat-completions probe against the configured models (the first
     *  suggested one when none are configured); a vision sub-probe follows
     *  inside the text round and never changes the status. */
    private suspend fun probeText(): Pair<ProbeResult, Map<String, Boolean>> {
        // With no configured models, only the first suggested model's id is tried.
        val models = textModels.ifEmpty { account.vendor.suggestedModels.take(1).map { it.id } }
        if (models.isEmpty()) {
            return ProbeResult(ProbeResult.Status.FAILED, now(),
                localized("没有模型名：先在分工里给这个账户选一个模型")) to emptyMap()
        }
        val lines = mutableListOf<String>()
        val vision = mutableMapOf<String, Boolean>()
        // Starts at OK, and each failing model overwrites it, so the last failure decides. For
        // models [a, b], a Unauthorized and b ok gives UNAUTHORIZED; a Unauthorized and b failing
        // in another way gives FAILED.
        var status = ProbeResult.Status.OK
        for (model in models) {
            val config = account.textConfig(model)
            // Returns at once, dropping the lines gathered from earlier models but keeping their
            // vision flags.
            if (config == null) {
                return ProbeResult(ProbeResult.Status.FAILED, now(),
                    localized("没有接口地址")) to vision
            }
            val transport = KtorTransport(client, config, apiKey)
            try {
                val reply = transport.send(
                    ChatRequest(model, listOf(ChatMessagePayload.user("回复一个字：好")),
                        emptyList(), ToolChoice.Auto))
                val shown = visibleText(reply.text)
                // The vision probe reuses the same transport. A null from it leaves the model out
                // of the vision map and appends the "not measured" note instead.
                lines += "$model：$shown" + (probeVision(model, transport)?.let { (ok, text) ->
                    vision[model] = ok
                    if (ok) localized("；会看图（%s）", text) else localized("；不会看图（%s）", text)
                } ?: localized("；看图没测出来"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: LLMError) {
                // Unauthorized is checked first. A bad response counts as not enabled only when
                // its message contains one of ProbeJudge's markers; everything else is FAILED.
                status = if (e == LLMError.Unauthorized) ProbeResult.Status.UNAUTHORIZED
                else if (e is LLMError.BadResponse && notEnabled(e.message)) ProbeResult.Status.NOT_ENABLED
                else ProbeResult.Status.FAILED
                lines += "$model：${e.description}"
            } catch (e: Exception) {
                status = ProbeResult.Status.FAILED
                lines += "$model：${e.message ?: e.toString()}"
            }
        }
        return ProbeResult(status, now(), lines.joinToString("；")) to vision
    }

    /** True with the reply when the image question succeeds, false with the
     *  error detail on a bad response, null when the request failed otherwise. */
    private suspend fun probeVision(model: String, transport: KtorTransport): Pair<Boolean, String>? {
        val request = ChatRequest(model,
            listOf(ChatMessagePayload.user(
                "这张图是什么颜色？只答一个词",
                listOf(ChatImage(ProbeImage.redJpeg, "测试图")))),
            emptyList(), ToolChoice.Auto)
        return try {
            Pair(true, visibleText(transport.send(request).text))
        } catch (e: CancellationException) {
            throw e
        } catch (e: LLMError.BadResponse) {
            // Only the first 60 characters of the error detail are kept. This catch has to stay
            // before the generic Exception one, or it would never be reached.
            Pair(false, e.detail.take(60))
        } catch (e: Exception) {
            null
        }
    }

    private fun notEnabled(message: String): Boolean {
        // The message is lowercased first, so the matching does not depend on case.
        val lower = message.lowercase()
        return ProbeJudge.notEnabledMarkers.any { lower.contains(it) }
    }

    companion object {
        /** Thinking models wrap reasoning in `<think>…</think>`; those blocks
         *  are dropped, the rest is trimmed and cut to 40 characters. */
        fun visibleText(raw: String?): String {
            // The non-greedy match removes each think block on its own and keeps the text between
            // blocks. For example, "<think>a</think>好" becomes "好". Null input is treated as
            // empty.
            val stripped = (raw ?: "").replace("<think>.*?</think>".toRegex(
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "").trim()
            // A reply that is empty, or only think blocks, shows a fixed placeholder instead of a
            // blank.
            if (stripped.isEmpty()) return "（空）"
            return stripped.take(40)
        }
    }
}
