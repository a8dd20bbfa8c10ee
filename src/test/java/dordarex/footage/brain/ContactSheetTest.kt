/*
 * Checks how ContactSheet packs shot thumbnails into sheets of perSheet tiles. Each sheet is
 * captioned with the shot range it spans, across sources if needed. The sheet count is capped at
 * maxSheets, and sheets the renderer cannot draw are skipped.
 */
package dordarex.footage.brain

import dordarex.footage.model.Shot
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactSheetTest {
    private fun entries(alias: String, count: Int) =
        (0 until count).map { ContactSheet.Entry(alias, Shot(it, it * 1.0, it + 1.0, "shots/$it.jpg"), "/w/$alias/$it.jpg") }

    @Test
    fun groupsNineTilesPerSheetAcrossSources() {
        // Fifteen entries at nine per sheet give sheets of 9 and 6. The second sheet runs from S1
        // into S2, so its caption names both aliases.
        val sheets = ContactSheet.groups(entries("S1", 12) + entries("S2", 3))
        assertEquals(listOf(9, 6), sheets.map { it.entries.size })
        assertEquals("[联系表 1：S1 ⟦0⟧–⟦8⟧]", sheets[0].caption)
        assertEquals("[联系表 2：S1 ⟦9⟧–S2 ⟦2⟧]", sheets[1].caption)
        assertEquals(2, ContactSheet.rows(6))
    }

    @Test
    fun capCountsDrawnSheetsAndFailedOnesAreSkipped() {
        // Two sheets' worth more than the cap, so grouping alone has to stop at maxSheets.
        val all = entries("S1", ContactSheet.perSheet * (ContactSheet.maxSheets + 2))
        assertEquals(ContactSheet.maxSheets, ContactSheet.groups(all).size)
        val drawn = mutableListOf<Int>()
        val renderer = object : SheetRenderer {
            // The renderer fails on the group that starts at shot 0 and records the first shot
            // index of each group it draws.
            override fun draw(group: List<ContactSheet.Entry>): ByteArray? =
                if (group.first().shot.index == 0) null else byteArrayOf(group.size.toByte()).also { drawn += group.first().shot.index }
        }
        // The failed first group does not count toward the cap, so drawing goes on one group
        // further. The last drawn group starts at shot perSheet × maxSheets.
        val images = ContactSheet.render(all, renderer)
        assertEquals(ContactSheet.maxSheets, images.size)
        // Captions keep the real shot numbers, so the first image covers shots 9 to 17.
        assertEquals("[联系表 1：S1 ⟦9⟧–⟦17⟧]", images[0].caption)
        assertEquals(ContactSheet.perSheet * ContactSheet.maxSheets, drawn.last())
    }
}
