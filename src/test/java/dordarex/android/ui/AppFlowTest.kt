/*
 * Starts MainActivity under Robolectric and drives the real screens through the texts they show.
 * Tests begin by getting past onboarding and the model gate, except the one that walks through
 * them. Project data is seeded and read through the app's own graph, so the checks cover what is
 * stored as well as what is shown.
 */
package dordarex.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.ViewModelProvider
import dordarex.android.DordarexApp
import dordarex.android.MainActivity
import dordarex.android.storage.ProjectFactory
import dordarex.protocol.ProjectKind
import dordarex.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as a user meets it: MainActivity → AppNav, driven through the texts the screens show. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * Launches MainActivity, which is the activity that graph reads from.
     */
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        // One process holds one Application; Robolectric makes one a test, so the view-model
        // factory that keeps the first one is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * The app's object graph for the current activity, used here to seed and read the project
     * store.
     */
    private val graph get() = DordarexApp.graph(ui.activity)

    /**
     * Waiting for idle after each click lets the next lookup see the screen the click led to.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performClick().also { ui.waitForIdle() }

    /** Past onboarding and the model gate to the project list. */
    private fun toProjects() {
        click("跳过")
        click("先跳过")
    }

    @Test
    fun onboardingFinishesAtTheModelGateAndSkippingItShowsTheProjects() {
        // Onboarding has three pages with a next button, then a start button on the last one.
        repeat(3) { click("下一步") }
        click("开始")
        // Finishing onboarding leads to the model gate, not straight to the projects.
        ui.onNodeWithText("先下载语音模型").assertExists()
        click("先跳过")
        ui.onNodeWithText("选一种玩法开始").assertExists()
    }

    @Test
    fun importedVideoBecomesATalkProjectOpenInTheEditor() {
        toProjects()
        // Opens the new-project choices and picks the talk kind, which launches the system picker.
        click("开始")
        click("剪口播")
        // The photo picker answers with a video the test made.
        val video = File(ui.activity.cacheDir, "take.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val activity = shadowOf(ui.activity)
        // Robolectric records the picker intent instead of starting it, and the test answers it
        // with the video's file URI.
        val picked = activity.nextStartedActivityForResult.intent
        activity.receiveResult(picked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // The import runs asynchronously, so the test waits up to 5 seconds for a project to be
        // stored before checking the screen.
        ui.waitUntil(5_000) { graph.projects.load().isNotEmpty() }
        ui.waitForIdle()
        // single() asserts that the import created exactly one project.
        val project = graph.projects.load().single()
        assertEquals(ProjectKind.TALK, project.kind)
        // The editor: its title and preview, and the director's input.
        ui.onNodeWithText("成片会出现在这里").assertExists()
        ui.onNodeWithText("对编导说点什么…").assertExists()
    }

    @Test
    fun creationIdeaIsSavedAndReopensReadOnly() {
        toProjects()
        click("开始")
        click("用 AI 从头创作")
        ui.onNodeWithText("说说你想做什么").assertExists()
        // The idea screen has one text field, found by its set-text action.
        ui.onNode(hasSetTextAction()).performTextInput("城市夜跑二十分钟")
        click("保存想法")
        click("返回")
        // The saved idea text itself is the row label in the project list.
        click("城市夜跑二十分钟")
        ui.onNodeWithText("AI 创作即将开通").assertExists()
        // Read-only here means the reopened idea has no save button.
        ui.onNodeWithText("保存想法").assertDoesNotExist()
    }

    @Test
    fun settingsOpensAnAccountAndGoesBack() {
        toProjects()
        click("模型")
        // The account name may appear more than once, so the first match is opened.
        ui.onAllNodesWithText("爱剪试用").onFirst().performClick()
        ui.onNodeWithText("内置试用 key").assertExists()
        click("取消")
        ui.onNodeWithText("设置").assertExists()
        // Cancel closes the account view and returns to the settings screen.
        ui.onNodeWithText("内置试用 key").assertDoesNotExist()
    }

    @Test
    fun deletingAProjectRemovesItsRow() {
        // The project is seeded straight into the store before the list is shown, so it appears as
        // an existing row.
        graph.projects.save(ProjectFactory.creation("p1", "海边", "2026-01-01T00:00:00Z"))
        toProjects()
        // A long press on the row brings up the delete action.
        ui.onAllNodesWithText("海边").onFirst().performTouchInput { longClick() }
        click("删除")
        ui.onAllNodesWithText("海边").assertCountEquals(0)
        // The project is gone from storage as well as from the screen.
        assertEquals(emptyList<Any>(), graph.projects.load())
    }
}
