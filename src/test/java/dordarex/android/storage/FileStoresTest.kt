/*
 * Exercises FileProjectStore and MediaFiles on a temporary folder. The store keeps each project in
 * its own work directory and overwrites it when a project with the same ID is saved again. Load
 * skips unreadable project files, and delete removes the whole directory. MediaFiles maps a source
 * ID to one media path, and shareInto makes a child project's path refer to the parent's file
 * instead of a copy.
 */
package dordarex.android.storage

import dordarex.protocol.ProjectKind
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileStoresTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun projectStoreRoundTrip() {
        val store = FileProjectStore(tmp.root)
        val talk = ProjectFactory.create("p1", "口播", "src-1", 12.5, "2026-01-01T00:00:00Z")
        val idea = ProjectFactory.creation("p2", "一句灵感", "2026-01-02T00:00:00Z")
        store.save(talk)
        store.save(idea)
        // Saving the same ID again replaces the stored project rather than adding a second one.
        store.save(talk.copy(name = "改过名"))

        assertEquals("改过名", store.load("p1")?.name)
        assertEquals(ProjectKind.CREATION, store.load("p2")?.kind)
        assertEquals("一句灵感", store.load("p2")?.creationIdea)
        assertEquals(setOf("p1", "p2"), store.load().map { it.id }.toSet())

        // Deleting drops the project with everything in its work directory.
        val media = MediaFiles.path(store.workDirectory("p1"), "src-1").apply { parentFile!!.mkdirs(); writeText("v") }
        // Because a media file was written into p1's work directory first, the delete can be seen
        // to remove the directory's contents too.
        store.delete("p1")
        assertNull(store.load("p1"))
        assertFalse(media.exists())
        assertEquals(listOf("p2"), store.load().map { it.id })
    }

    @Test
    fun brokenProjectIsSkipped() {
        val warnings = mutableListOf<String>()
        // The second argument receives load warnings, and only the message is kept here.
        val store = FileProjectStore(tmp.root) { msg, _ -> warnings += msg }
        // A project.json that is not valid JSON.
        File(store.workDirectory("bad")).apply { mkdirs() }.resolve("project.json").writeText("{")
        assertTrue(store.load().isEmpty())
        // The broken project yields exactly one warning and no project.
        assertEquals(1, warnings.size)
    }

    @Test
    fun mediaPathsAgreeAndAreShared() {
        val parent = tmp.newFolder("parent").path
        val child = tmp.newFolder("child").path
        // Perception gets the source's own directory; the session and the player get the project's.
        val sourceDir = File(parent, "a_b").path
        // The slash in "a/b" becomes an underscore in the source directory's name.
        assertEquals(MediaFiles.path(parent, "a/b"), MediaFiles.forSourceDirectory(sourceDir, "a/b"))

        MediaFiles.path(parent, "a/b").apply { parentFile!!.mkdirs(); writeText("video") }
        // "missing" has no file in the parent, so it is skipped without an error.
        MediaFiles.shareInto(parent, child, listOf("a/b", "missing"))
        val shared = MediaFiles.path(child, "a/b")
        assertEquals("video", shared.readText())
        // The shared path is the same file on disk, not a copy.
        assertTrue(Files.isSameFile(shared.toPath(), MediaFiles.path(parent, "a/b").toPath()))
        assertFalse(MediaFiles.path(child, "missing").exists())
        // Sharing again leaves the child's file as it is.
        MediaFiles.shareInto(parent, child, listOf("a/b"))
        assertEquals("video", shared.readText())
    }
}
