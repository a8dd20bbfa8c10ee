/*
 * Tests the localization layer. Copy.install sets a process-wide language and an optional override
 * table that localized reads, and Copy.format does the printf-like substitution. The remaining
 * tests check text helpers in both languages.
 */
package dordarex.protocol

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CopyTest {

    /**
     * Restores Chinese after each test, because the installed language is global and would
     * otherwise carry into later tests.
     */
    @After
    fun restore() = Copy.install("zh")

    @Test
    fun localizedFollowsTheInstalledLanguage() {
        Copy.install("zh")
        assertEquals("第 3 段", localized("第 %d 段", 3))
        assertEquals("计划至少要有一个选段", localized("计划至少要有一个选段"))
        Copy.install("en")
        assertEquals("Segment 3", localized("第 %d 段", 3))
        assertEquals("Segments 1, 3", EditPlan.segmentLabel(listOf(0, 2)))
        // A key missing from the English table falls back to the Chinese text, still formatted.
        assertEquals("没有译文 7", localized("没有译文 %d", 7))
        Copy.install("en", mapOf("%s 和 %s" to "%2\$s and %1\$s"))
        assertEquals("b and a", localized("%s 和 %s", "a", "b"))
    }

    @Test
    fun everyProtocolKeyHasEnglishCopy() {
        // Reads sources relative to the working directory, so the test must run from the module
        // root.
        val sources = java.io.File("src/main/java/dordarex/protocol").listFiles()!!.filter { it.name != "EnglishCopy.kt" }
        val keys = sources.flatMap { LocalizedKeys.extract(it.readText()).keys }.toSet()
        assertEquals(emptySet<String>(), keys - EnglishCopy.table.keys)
        val scan = LocalizedKeys.extract("// localized(\"注释\")\nlocalized(\"引号\\\"里\") + localized(\"第 ${'$'}n 段\")")
        assertEquals(setOf("引号\"里") to setOf("第 ${'$'}n 段"), scan.keys to scan.templated)
    }

    @Test
    fun formatRules() {
        // %d prints 3.0 as 3 but keeps 2.5, %% yields a literal percent sign, and null prints as
        // null.
        assertEquals("3 秒 2.5 100% null", Copy.format("%d 秒 %d 100%% %s", arrayOf<Any?>(3.0, 2.5f, null)))
        assertEquals("b a", Copy.format("%2\$s %s", arrayOf("a", "b")))
        // Each of these is rejected: a lone %, an unknown conversion, more placeholders than
        // arguments, and a position past the last argument.
        for (bad in listOf("50%", "%x", "%s %s", "%3\$s")) {
            assertThrows(IllegalArgumentException::class.java) { Copy.format(bad, arrayOf("a")) }
        }
    }

    @Test
    fun editSuggestionsFitTheClip() {
        assertEquals(
            listOf("剪成一分钟精华", "去掉口误和废话，内容全保留", "只加字幕和片头，内容不动", "加一个片头标题"),
            EditSuggestions.make(60.0, 1).map { it.instruction },
        )
        assertEquals(
            listOf("按主题切成几条短视频", "剪成三分钟精华", "只留 A 的话", "只留 B 的话", "只留 C 的话", "去掉口误和废话，内容全保留"),
            EditSuggestions.make(25 * 60.0, 5).map { it.instruction },
        )
        Copy.install("en")
        assertEquals("Keep only what B says", EditSuggestions.make(60.0, 2)[2].instruction)
    }

    @Test
    fun displayWidth() {
        assertEquals(3.0, DisplayWidth.units("AI剪辑"), 0.0)
        assertEquals("AI剪辑", DisplayWidth.truncate("AI剪辑很简单", 3.0))
        assertEquals("ab", DisplayWidth.truncate("ab cd", 1.5))
        assertEquals("ab😀", DisplayWidth.truncate("ab😀😀", 1.5))
        assertEquals(7.0, DisplayWidth.units("标题".repeat(3) + "😀😀"), 0.0)
    }
}
