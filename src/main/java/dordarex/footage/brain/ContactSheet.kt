/*
 * Splits shot entries into 3×3 grids of nine, caps them at 24 sheets, and labels each grid with a
 * caption naming its first and last shot; drawing the pixels is left to the SheetRenderer passed
 * into render.
 */
package dordarex.footage.brain

import dordarex.brain.ChatImage
import dordarex.footage.model.Shot

/**
 * 联系表：把连续镜头缩略图拼成网格图喂给多模态模型。
 *
 * 分组 + caption 是纯逻辑；拼图本身交给 [SheetRenderer]。
 */
object ContactSheet {
    /** 一格的边长（px）。 */
    const val tile: Int = 320

    /** 每张联系表放几格（3×3）。 */
    const val perSheet: Int = 9
    const val columns: Int = 3
    const val maxSheets: Int = 24

    /** 一格画面 + 它在索引里的身份。[imagePath] 是本机缩略图路径。 */
    data class Entry(val alias: String, val shot: Shot, val imagePath: String)

    data class Sheet(val entries: List<Entry>, val caption: String)

    /** 纯分组：把候选格按每张 [perSheet] 格分组，最多 [maxSheets] 组，每组附一行 caption。 */
    fun groups(entries: List<Entry>): List<Sheet> = entries
        .chunked(perSheet)
        .take(maxSheets)
        .mapIndexed { i, group -> Sheet(group, caption(i + 1, group)) }

    /**
     * Ceiling division: 7 entries in 3 columns give (7 + 2) / 3 = 3 rows.
     */
    fun rows(count: Int): Int = (count + columns - 1) / columns

    /**
     * 合成诸联系表图片，附 caption 作标识 —— best-effort：一张拼图失败就跳过它，
     * 最多 [maxSheets] 张。
     */
    fun render(entries: List<Entry>, renderer: SheetRenderer): List<ChatImage> {
        val out = ArrayList<ChatImage>()
        for (group in entries.chunked(perSheet)) {
            // The cap counts sheets actually drawn, so groups skipped after a failed draw use none
            // of the 24 slots.
            if (out.size >= maxSheets) break
            val bytes = renderer.draw(group) ?: continue
            // Numbering from out.size + 1 keeps captions consecutive even after a group was
            // skipped.
            out.add(ChatImage(bytes, caption(out.size + 1, group)))
        }
        return out
    }

    private fun caption(number: Int, group: List<Entry>): String {
        val first = group.first()
        val last = group.last()
        // When one source covers the whole grid, its alias is written once instead of at both
        // ends.
        val range = if (first.alias == last.alias) {
            "${first.alias} ⟦${first.shot.index}⟧–⟦${last.shot.index}⟧"
        } else {
            "${first.alias} ⟦${first.shot.index}⟧–${last.alias} ⟦${last.shot.index}⟧"
        }
        return "[联系表 $number：$range]"
    }
}
