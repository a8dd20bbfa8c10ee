/*
 * Runs the app's top-level navigation as one composable state machine: a remembered Screen value
 * picks what renders, and each screen's callbacks reassign it. Two gates run first, in order:
 * onboarding until its prefs flag is set, then model setup until the required models are Ready or
 * the user skips. The back button returns Account to Settings and every other non-project screen
 * to Projects.
 */
package dordarex.android.ui

import dordarex.android.DordarexApp
import dordarex.android.AppGraph
import dordarex.android.session.ModelState
import dordarex.android.storage.OnboardingPrefs
import dordarex.protocol.ProjectKind
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun AppNav() {
    var screen by remember { mutableStateOf<Screen>(Screen.Projects) }
    val ctx = LocalContext.current
    // Prefs are rebuilt on every recomposition, but showOnboarding reads prefs.shown only on first
    // composition, so only onReplayOnboarding brings onboarding back.
    val prefs = OnboardingPrefs(ctx)
    var showOnboarding by remember { mutableStateOf(!prefs.shown) }

    if (showOnboarding) {
        // The flag is saved before the state clears, so onboarding stays hidden on later launches;
        // the early return keeps the rest of the tree out of composition.
        OnboardingScreen { prefs.shown = true; showOnboarding = false }
        return
    }

    val graph = DordarexApp.graph(LocalContext.current)
    val models by graph.requiredModels.collectAsStateWithLifecycle()
    val setup by graph.modelSetup.state.collectAsStateWithLifecycle()
    // Skipping the model setup holds for the rest of this app session.
    var allowSkip by remember { mutableStateOf(false) }
    if (models !is ModelState.Ready && !allowSkip) {
        // Remembered without keys, so hasOtherVersions is queried once while this branch stays
        // composed.
        val restorable = remember { graph.models.hasOtherVersions() }
        ModelSetupScreen(
            state = models,
            modelsChanged = restorable,
            onStart = { graph.startRequiredDownloads() },
            onSkip = { allowSkip = true },
            englishStage = setup is ModelState.Ready,
        )
        return
    }

    // Disabled on Projects, so back there is left to the system.
    BackHandler(enabled = screen != Screen.Projects) {
        screen = when (screen) {
            is Screen.Account -> Screen.Settings   // Account was reached from Settings → go back there
            else -> Screen.Projects
        }
    }

    when (val s = screen) {
        Screen.Projects -> ProjectListScreen(
            onOpen = { id -> screen = screenFor(graph, id) },
            onSettings = { screen = Screen.Settings },
            onBatch = { screen = Screen.Batch },
            onNewCreation = { screen = Screen.Creation(null) },
        )
        Screen.Settings -> SettingsScreen(
            onDone = { screen = Screen.Projects },
            onOpenAccount = { screen = Screen.Account(it) },
            onReplayOnboarding = { showOnboarding = true },
        )
        is Screen.Account -> AccountScreen(
            route = s.route,
            onDone = { screen = Screen.Settings },
        )
        // Batch opens ids straight in the Editor, bypassing screenFor's kind check.
        Screen.Batch -> SliceBatchScreen(
            onOpen = { id -> screen = Screen.Editor(id) },
            onBack = { screen = Screen.Projects },
        )
        is Screen.Editor -> EditorScreen(
            projectID = s.projectID,
            onBack = { screen = Screen.Projects },
            onSliceApproved = { screen = Screen.Batch },
        )
        is Screen.Footage -> FootageScreen(projectID = s.projectID, onBack = { screen = Screen.Projects })
        is Screen.Creation -> CreationIdeaScreen(
            projectID = s.projectID,
            onBack = { screen = Screen.Projects },
            onCreated = { id -> screen = Screen.Creation(id) },
        )
    }
}

/**
 * Routes by the loaded project's kind: a null load keeps the user on Projects, FOOTAGE and
 * CREATION get their own screens, and any other kind opens the Editor.
 */
private fun screenFor(graph: AppGraph, id: String): Screen {
    val project = graph.projects.load(id)
    return when (project?.kind) {
        null -> Screen.Projects
        ProjectKind.FOOTAGE -> Screen.Footage(id)
        ProjectKind.CREATION -> Screen.Creation(id)
        else -> Screen.Editor(id)
    }
}
