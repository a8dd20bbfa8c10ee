/*
 * Holds the text of the first-launch onboarding pages. Titles, details and link titles go through
 * localized, and glyphs are built by glyph from a Chinese and an English label.
 */
package dordarex.android.ui

import dordarex.protocol.localized

// 首启引导的各页文案；最后一页附带模型账号申请链接。
internal class OnboardingPage(
    val glyph: String?,
    val title: String,
    val detail: String,
    val linkTitle: String? = null,
    val linkURL: String? = null,
) {
    companion object {
        /**
         * Builds new page objects on every call, in list order. The first page has no glyph, and
         * only the fourth sets linkTitle and linkURL.
         */
        fun all(): List<OnboardingPage> = listOf(
            OnboardingPage(
                glyph = null,
                title = localized("选一段你说话的视频"),
                detail = localized("口播、访谈、随手录的一段自拍都行。编导先完整听一遍，再看几张画面。"),
            ),
            OnboardingPage(
                glyph = glyph("聊", "Talk"),
                title = localized("和编导聊：说想剪成什么样"),
                detail = localized("「剪成 30 秒精华」「把最抓人的一句放开头」。没想法就点他给你的建议，觉得行就说「就这么剪」。"),
            ),
            OnboardingPage(
                glyph = glyph("片", "Cut"),
                title = localized("导出成片到相册"),
                detail = localized("口误和废话删掉，配上逐句字幕和片头标题，一次成片。想改就再说一句。"),
            ),
            OnboardingPage(
                // 赠送 20 万 token 用于体验，页面直接把申请入口摆出来。
                glyph = glyph("赠", "Gift"),
                title = localized("已经送你 20 万 token 试用"),
                detail = localized("先随便剪，这段额度我们出。用完了到左上角「模型」里换成你自己的 key，十块钱能剪很久。"),
                linkTitle = localized("模型账号怎么申请"),
                linkURL = "https://app.example/#models",
            ),
        )
    }
}
