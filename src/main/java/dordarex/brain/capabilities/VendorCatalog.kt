/*
 * Defines the fixed set of vendors the app offers, each pairing a chat base URL and suggested
 * models with per-Capability service defaults (base URL, default model, optional auth or minimum
 * image size). Callers either iterate `all` or resolve a VendorID through `vendor`, which searches
 * only `all`. A vendor declared here but left out of that list can never be found by id. Vendors
 * that omit supportsModelList, supportsForcedToolChoice or maxOutputTokens take the Vendor
 * constructor's defaults for them.
 */
package dordarex.brain.capabilities

import dordarex.protocol.localized

/**
 * 内置供应商目录：各供应商的默认对话端点、模型建议与各能力的服务默认值。
 */
object VendorCatalog {

    /**
     * Shared by the pay-as-you-go chat endpoint and its IMAGE and VIDEO services, so editing it
     * moves all three at once.
     */
    private const val ARK = "https://ark.cn-beijing.volces.com/api/v3"
    /**
     * Differs from ARK only by the plan segment and serves Agent Plan chat and IMAGE; the plan TTS
     * URL is a separate literal and will not follow changes here.
     */
    private const val ARK_PLAN = "https://ark.cn-beijing.volces.com/api/plan/v3"

    /**
     * Only vendor with a MUSIC default; its chat and music base URLs are separate literals that
     * currently match.
     */
    val minimax = Vendor(
        id = VendorID.MINIMAX,
        displayName = "MiniMax",
        textBaseURL = "https://api.minimaxi.com/v1",
        suggestedModels = listOf(ModelSuggestion("MiniMax-M3", "MiniMax M3", vision = true)),
        services = mapOf(
            Capability.MUSIC to ServiceSpec(
                baseURL = "https://api.minimaxi.com/v1",
                defaultModel = "music-3.0",
            ),
        ),
    )

    /**
     * This is the only vendor that sets supportsModelList or a VIDEO default.
     */
    val arkPayAsYouGo = Vendor(
        id = VendorID.ARK_PAY_AS_YOU_GO,
        displayName = localized("火山方舟（按量）"),
        textBaseURL = ARK,
        suggestedModels = listOf(
            ModelSuggestion("deepseek-v4-flash", "DeepSeek V4 Flash", vision = false),
            ModelSuggestion("doubao-seed-2.0-pro", localized("豆包 Seed 2.0 Pro（会看图）"), vision = true),
            ModelSuggestion("doubao-seed-evolving", localized("豆包 Seed Evolving（会看图）"), vision = true),
        ),
        services = mapOf(
            Capability.IMAGE to ServiceSpec(
                baseURL = ARK,
                defaultModel = "doubao-seedream-4-5-251128",
            ),
            Capability.TTS to ServiceSpec(
                baseURL = "https://openspeech.bytedance.com/api/v3/tts/unidirectional",
                defaultModel = "seed-tts-2.0",
                auth = AuthStyle.XApiKey(resourceID = "seed-tts-2.0"),
            ),
            // VIDEO：数字人渲染，使用 Seedance 2.0 fast。
            Capability.VIDEO to ServiceSpec(
                baseURL = ARK,
                defaultModel = "doubao-seedance-2-0-fast-260128",
            ),
        ),
        supportsModelList = true,
        supportsForcedToolChoice = false,
        maxOutputTokens = 32768,
    )

    // 方舟 Agent Plan：走 plan 子域端点，没有视频分支。
    val arkAgentPlan = Vendor(
        id = VendorID.ARK_AGENT_PLAN,
        displayName = localized("火山方舟 Agent Plan"),
        textBaseURL = ARK_PLAN,
        suggestedModels = listOf(
            ModelSuggestion("ark-code-latest", localized("Agent Plan 当前模型（DeepSeek V4 Flash）"), vision = false),
            ModelSuggestion("deepseek-v4.1-flash", localized("DeepSeek V4.1 Flash（会看图）"), vision = true),
            ModelSuggestion("doubao-seed-evolving", localized("豆包 Seed Evolving（会看图）"), vision = true),
            ModelSuggestion("doubao-seed-2.0-pro", localized("豆包 Seed 2.0 Pro（会看图）"), vision = true),
            ModelSuggestion("doubao-seed-2.0-lite", localized("豆包 Seed 2.0 Lite（会看图）"), vision = true),
            ModelSuggestion("deepseek-v4-flash", "DeepSeek V4 Flash", vision = false),
            ModelSuggestion("deepseek-v4-pro", "DeepSeek V4 Pro", vision = false),
            ModelSuggestion("glm-5.3", "GLM 5.3", vision = false),
            ModelSuggestion("glm-5.3-flash", "GLM 5.3 Flash", vision = false),
        ),
        services = mapOf(
            // IMAGE：plan 端点 + doubao-seedream-5.0-lite。
            Capability.IMAGE to ServiceSpec(
                baseURL = ARK_PLAN,
                defaultModel = "doubao-seedream-5.0-lite",
                minImageSize = "2K",
            ),
            // TTS：v3/plan 子路径。
            Capability.TTS to ServiceSpec(
                baseURL = "https://openspeech.bytedance.com/api/v3/plan/tts/unidirectional",
                defaultModel = "seed-tts-2.0",
                auth = AuthStyle.XApiKey(resourceID = "seed-tts-2.0"),
            ),
            // 无 MUSIC / VIDEO。
        ),
        supportsForcedToolChoice = false,
        maxOutputTokens = 32768,
    )

    /**
     * The empty services map means this vendor offers no capability defaults, only a chat
     * endpoint.
     */
    val deepseek = Vendor(
        id = VendorID.DEEPSEEK,
        displayName = localized("DeepSeek 官方"),
        textBaseURL = "https://api.deepseek.com/v1",
        suggestedModels = listOf(ModelSuggestion("deepseek-flash", "DeepSeek V4.1 Flash", vision = true)),
        services = emptyMap(),
        supportsForcedToolChoice = false,
    )

    /**
     * Has no suggestions and no services, so every capability lookup on it finds nothing; like
     * minimax it keeps the Vendor defaults for all optional flags.
     */
    val custom = Vendor(
        id = VendorID.CUSTOM,
        displayName = localized("自定义（标准对话接口）"),
        textBaseURL = null, // 用户自填
        suggestedModels = emptyList(),
        services = emptyMap(),
    )

    /**
     * Order here is the order callers see when iterating, and each VendorID appears exactly once,
     * so lookups by id are unambiguous.
     */
    val all: List<Vendor> = listOf(minimax, arkPayAsYouGo, arkAgentPlan, deepseek, custom)

    /**
     * Linear first-match scan; `first` throws NoSuchElementException when nothing matches, which
     * can only happen if a VendorID gains an entry with no vendor in `all`. For example, DEEPSEEK
     * skips three vendors and returns the fourth.
     */
    fun vendor(id: VendorID): Vendor = all.first { it.id == id }
}
