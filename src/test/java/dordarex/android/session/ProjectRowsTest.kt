/*
 * Checks how ProjectRows orders projects into list rows and picks each row's status text. Root
 * projects come newest first by createdAt, and each is followed by its direct slices in sliceIndex
 * order. A project whose parent is not in the list is treated as a root.
 */
package dordarex.android.session

import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.localized
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectRowsTest {
    /**
     * The ID also serves as the project name, so rows can be compared by ID.
     */
    private fun project(id: String, createdAt: String, parentID: String? = null, sliceIndex: Int? = null,
                        kind: ProjectKind = ProjectKind.TALK, idea: String? = null) =
        Project(id, id, createdAt, emptyList(), emptyMap(), emptyList(), messages = emptyList(),
            parentID = parentID, sliceIndex = sliceIndex, kind = kind, creationIdea = idea)

    @Test
    fun rootsNewestFirstWithDirectSlicesInOrderAndOrphansAsRoots() {
        // s1 comes before s2 because of its lower sliceIndex, even though it was created later.
        // s1a is a slice of a slice and does not appear. The orphan's parent is absent, so it
        // becomes a root, and its earliest createdAt puts it last.
        val rows = ProjectRows.build(listOf(
            project("old", "2026-01-01"),
            project("new", "2026-02-01"),
            project("s2", "2026-02-02", parentID = "new", sliceIndex = 2),
            project("s1", "2026-02-03", parentID = "new", sliceIndex = 1),
            project("s1a", "2026-02-04", parentID = "s1"),
            project("orphan", "2025-12-01", parentID = "gone"),
        ))
        assertEquals(listOf("new" to false, "s1" to true, "s2" to true, "old" to false, "orphan" to false),
            rows.map { it.project.id to it.isChild })
    }

    @Test
    fun statusLineFollowsKindThenSliceThenChildrenThenProgress() {
        val idea = project("c", "t", kind = ProjectKind.CREATION, idea = "一个\n\n  关于城市夜跑的短片，从出门到回家的二十分钟")
        // Newlines and runs of spaces collapse into one space, and the result is cut to 20
        // characters with nothing appended.
        assertEquals("一个 关于城市夜跑的短片，从出门到回家的", ProjectRows.status(idea, 0, null))
        val footage = project("f", "t", kind = ProjectKind.FOOTAGE)
        // Footage uses its own text even when a slice position and children are given.
        assertEquals(localized("还没看"), ProjectRows.status(footage, 3, 1 to 3))
        val talk = project("t", "t")
        // The slice position wins over the child count of 3.
        assertEquals(localized("切片 %d/%d · 剪辑中", 1, 3), ProjectRows.status(talk, 3, 1 to 3))
        assertEquals(localized("已切成 %d 条", 3), ProjectRows.status(talk, 3, null))
        assertEquals(localized("还没听"), ProjectRows.status(talk, 0, null))
    }
}
