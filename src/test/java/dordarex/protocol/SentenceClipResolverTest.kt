/*
 * Tests SentenceClipResolver, which turns sentence-level clips into word-index clips. The strict
 * resolve throws one error listing all issues, while the lenient one repairs or skips and returns
 * warnings. Helpers locate quoted text, subtract exclusions, judge whether an exclude is
 * plausible, and match source names.
 */
package dordarex.protocol

import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SentenceClipResolverTest {

    @Test
    fun strictResolveCutsExcludesAndPlacesCaptionFixes() {
        // Sentences 0–1 of talk cover words 0–9. Removing 呃 (word 2) splits them into 0–1 and 3–9,
        // and the caption fix lands on word 4 in the second piece.
        val clips = SentenceClipResolver.resolve(
            listOf(SentenceClip("a", 0, 1, exclude = listOf("呃"), purpose = "开场", captionFixes = listOf(CaptionFix("剪辑", "剪接")))),
            mapOf("a" to talk),
        )
        assertEquals(
            listOf(
                Clip("a", 0, 1, "开场", emptyList(), 0),
                Clip("a", 3, 9, "开场", listOf(WordFix(4, 4, "剪辑", "剪接")), 0),
            ),
            clips,
        )
    }

    @Test
    fun strictResolveGathersEveryIssue() {
        // The last clip is valid, so the six clips produce five issues.
        val bad = listOf(
            SentenceClip("b", 0, 0),
            SentenceClip("a", 0, 5),
            SentenceClip("a", 1, 0),
            SentenceClip("a", 0, 0, exclude = listOf("不存在的话")),
            SentenceClip("a", 1, 1, captionFixes = listOf(CaptionFix("没有", "有"))),
            SentenceClip("a", 0, 0),
        )
        try {
            SentenceClipResolver.resolve(bad, mapOf("a" to talk))
            fail()
        } catch (e: PlanValidationError) {
            assertEquals(
                listOf(
                    "选段 1：源 b 不存在",
                    "选段 2：句序号 5 超出范围，源 a 只有 0 到 1 句",
                    "选段 3：起始句 1 大于结束句 0",
                    "选段 4：在源 a 第 0 到 0 句里找不到原话「不存在的话」",
                    "选段 5：在源 a 第 1 到 1 句里找不到要改字幕的原话「没有」",
                ),
                e.issues,
            )
            assertTrue(e.message!!.startsWith("计划有 5 处问题，请修正后重新给出完整计划：\n1. 选段 1："))
        }
    }

    @Test
    fun lenientResolveRepairsWhatItCanAndWarns() {
        val other = transcript(words("别的"), id = "b")
        // The unknown source is skipped, and A matches a regardless of case. The reversed 5–0 is
        // pulled into range and ordered. 工具 is kept as an implausible exclude while 呃 is removed.
        // The unmatched fix is ignored, and the padded one yields neither a WordFix nor a warning.
        // Each clip's index 1 is its position in the input.
        val (clips, warnings) = SentenceClipResolver.resolveLenient(
            listOf(
                SentenceClip("zz", 0, 0),
                SentenceClip(
                    "A", 5, 0, exclude = listOf("工具", "呃"),
                    captionFixes = listOf(CaptionFix("没有", "x"), CaptionFix(" 剪辑 ", "剪辑")),
                ),
            ),
            mapOf("a" to talk, "b" to other),
        )
        assertEquals(listOf(Clip("a", 0, 1, "", emptyList(), 1), Clip("a", 3, 9, "", emptyList(), 1)), clips)
        assertEquals(
            listOf(
                "第 1 段：源 zz 不存在，已跳过",
                "第 2 段：句序号越界，已收到 1–0",
                "第 2 段：exclude「工具」不像口误（疑似转写错字），已保留",
                "第 2 段：字幕修正「没有」在原话里找不到，已忽略",
            ),
            warnings,
        )
    }

    @Test
    fun locatingAndExcludeRules() {
        val w = words("我们今天", "来", "聊一聊", "怎么", "剪辑")
        // Exact match ignores punctuation; a long needle is stitched from its head and tail.
        assertEquals(1..2, SentenceClipResolver.locate("来，聊一聊", w))
        assertEquals(0..4, SentenceClipResolver.locate("我们今天聊聊怎么剪辑", w))
        assertNull(SentenceClipResolver.locate("我们今天不会剪辑", w))
        assertEquals(listOf(0..1, 3..3), SentenceClipResolver.subtract(listOf(2..2, 4..9), 0..9))

        val plausible = listOf("我我", "嗯就是", "我呃", "六个字以上的", "一聊")
        assertEquals(listOf(true, true, true, true, false), plausible.map { SentenceClipResolver.isPlausibleExclude(it, w) })
        // A short word that recurs among the words counts as plausible.
        assertTrue(SentenceClipResolver.isPlausibleExclude("聊", words("聊", "剪辑", "聊")))
        assertFalse(SentenceClipResolver.isPlausibleExclude("，", w))

        val sources = mapOf("Cam_A" to talk, "cam_b" to talk)
        // Matching ignores case and the file extension, and cam matches no source.
        assertEquals("Cam_A", SentenceClipResolver.matchSource("cam_a.mov", sources))
        assertNull(SentenceClipResolver.matchSource("cam", sources))
    }

    @Test
    fun looseJsonPlanDecodes() {
        // Loose input still decodes. A lone exclude string becomes a list, and the unusable
        // captionFixes value and unknown keys are dropped. Tags are stripped, nested arrays are
        // flattened, non-strings and blanks are skipped, and a null aspect becomes source.
        val plan = dordarexJson.decodeFromString<SentencePlan>(
            """{"clips":[{"sourceID":"a","startSentence":0,"endSentence":1,"exclude":"呃","captionFixes":"?","x":1},
               {"sourceID":"a","startSentence":1,"endSentence":1,"exclude":["<item>那个</item>",["就是",2,{}]," "]}],"aspect":null}""",
        )
        assertEquals(
            listOf(SentenceClip("a", 0, 1, listOf("呃")), SentenceClip("a", 1, 1, listOf("那个", "就是"))),
            plan.clips,
        )
        assertEquals("source", plan.aspect)
    }
}
