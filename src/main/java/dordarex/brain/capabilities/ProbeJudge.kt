/*
 * Turns the outcome of a connectivity probe (an optional HTTP status, the response body bytes and
 * an optional thrown error) into a ProbeResult carrying a status, a timestamp from the injected
 * now clock and a localized detail. judge reports OK only for 2xx, while judgeAuthOnly reports OK
 * for anything that is not an auth rejection, a server error or a recognized not-enabled signal.
 * Both check the error first, then a missing status, and only then read the body excerpt. Both
 * lowercase that excerpt before matching notEnabledMarkers, which is why every marker is written
 * in lowercase.
 */
package dordarex.brain.capabilities

import dordarex.brain.OpenAIWire
import dordarex.protocol.localized
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * 连通性探测的**判分**：把 status + body + error 判成哪个 [ProbeResult]。
 *
 * 纯函数、平台无关：喂死 status/body 即可测，[now] 给时间戳（默认墙钟）。
 */
object ProbeJudge {

    // 「未开通 / 模型名不对」的判据关键词（匹配小写后的错误体摘要）。
    val notEnabledMarkers = listOf(
        "notopen",
        "not open",
        "未开通",
        "does not exist",
        "not exist",
        "notfound",
        "not found",
        "no such model",
        "unsupportedmodel",
        "invalidendpointormodel",
        "model_not_found",
        "no longer available"
    )

    /** 默认时间戳：当前墙钟时间。 */
    @OptIn(ExperimentalTime::class)
    val defaultNow: () -> String = { Clock.System.now().toString() }

    /**
     * 按请求结果判分。[status] 为 null 表示没拿到 HTTP 响应，[error] 非空表示网络错。
     *
     * - 2xx → OK
     * - 401/403 → UNAUTHORIZED
     * - 其余 4xx：错误体命中 [notEnabledMarkers] → NOT_ENABLED，否则 FAILED
     * - 其它 → FAILED（附错误体摘要）
     */
    fun judge(
        status: Int?,
        body: ByteArray,
        error: Throwable?,
        now: () -> String = defaultNow
    ): ProbeResult {
        // A thrown error decides the result even when a status was also passed; if the error has
        // no message, its toString() is used instead.
        if (error != null) {
            return ProbeResult(
                ProbeResult.Status.FAILED, now(),
                detail = localized("网络问题：%s", error.message ?: error.toString())
            )
        }
        // Reached only when there is no error, so a null status here means no HTTP response
        // arrived at all.
        if (status == null) {
            return ProbeResult(ProbeResult.Status.FAILED, now(), detail = localized("非 HTTP 响应"))
        }
        // 错误体摘要，写进结论文案。
        val detail = OpenAIWire.errorExcerpt(body)
        // Codes outside 200..499 (1xx, 3xx, 5xx) fall through to the else branch and become FAILED
        // with the raw, unlocalized excerpt.
        return when (status) {
            in 200..299 -> ProbeResult(
                ProbeResult.Status.OK,
                now(),
                detail = localized("通")
            )

            // These codes come before the 400..499 range so a rejected key is never reported as
            // NOT_ENABLED.
            401, 403 -> ProbeResult(
                ProbeResult.Status.UNAUTHORIZED,
                now(),
                detail = localized("key 无效或没有权限（HTTP %d）", status)
            )

            // 401/403 之外的 4xx：按错误体关键词判 NOT_ENABLED，否则 FAILED 留原文。
            in 400..499 -> {
                val lower = detail.lowercase()
                // Example: a 404 whose excerpt holds "Model_Not_Found" lowercases to a match and
                // yields NOT_ENABLED, while a 404 saying "rate limited" yields FAILED.
                if (notEnabledMarkers.any { it in lower }) {
                    ProbeResult(
                        ProbeResult.Status.NOT_ENABLED,
                        now(),
                        detail = localized("未开通或模型名不对（HTTP %d）：%s", status, detail)
                    )
                } else ProbeResult(
                    ProbeResult.Status.FAILED,
                    now(),
                    detail = "HTTP $status：$detail"
                )
            }

            else -> ProbeResult(
                ProbeResult.Status.FAILED,
                now(),
                detail = "HTTP $status：$detail"
            )
        }
    }

    /**
     * **只判鉴权**的判分：
     *
     *  - **401/403** → UNAUTHORIZED
     *  - **≥ 500** → FAILED（附错误体摘要）
     *  - **410** → NOT_ENABLED「接口已停用」
     *  - **其余 4xx 且错误体命中 [notEnabledMarkers]** → NOT_ENABLED
     *  - **其余** → OK「鉴权通过」
     */
    fun judgeAuthOnly(
        status: Int?,
        body: ByteArray,
        error: Throwable?,
        now: () -> String = defaultNow
    ): ProbeResult {
        if (error != null) {
            return ProbeResult(
                ProbeResult.Status.FAILED, now(),
                detail = localized("网络问题：%s", error.message ?: error.toString())
            )
        }
        if (status == null) {
            return ProbeResult(ProbeResult.Status.FAILED, now(), detail = localized("非 HTTP 响应"))
        }
        val detail = OpenAIWire.errorExcerpt(body)
        // The order of branches matters: 401/403 is checked before 410 and the marker test, and
        // 5xx is checked before the else branch that defaults to OK.
        return when (status) {
            401, 403 -> ProbeResult(
                ProbeResult.Status.UNAUTHORIZED,
                now(),
                detail = localized("key 无效或没有权限（HTTP %d）", status)
            )

            // 5xx 是故障，不当成鉴权通过；FAILED 留原文。
            in 500..Int.MAX_VALUE -> ProbeResult(
                ProbeResult.Status.FAILED,
                now(),
                detail = "HTTP $status：$detail"
            )

            else -> when {
                // A 410 is NOT_ENABLED whatever the body says.
                status == 410 -> ProbeResult(
                    ProbeResult.Status.NOT_ENABLED,
                    now(),
                    detail = localized("接口已停用（HTTP %d）：%s", status, detail)
                )

                // Example: a 404 with "no such model" gives NOT_ENABLED, but a 400 with an
                // unmatched body, a 429 or a 302 all reach the OK branch.
                status in 400..499 && notEnabledMarkers.any { it in detail.lowercase() } -> ProbeResult(
                    ProbeResult.Status.NOT_ENABLED,
                    now(),
                    detail = localized("未开通或已停用（HTTP %d）：%s", status, detail)
                )

                else -> ProbeResult(
                    ProbeResult.Status.OK,
                    now(),
                    detail = localized("鉴权通过（HTTP %d）", status)
                )
            }
        }
    }
}
