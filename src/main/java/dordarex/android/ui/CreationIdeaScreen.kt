/*
 * Shows either the stored creation idea of an existing project, read-only, or a form for writing a
 * new idea and submitting it. The loaded project decides the mode. With a project, its idea text
 * and a notice appear. Without one, a text field collects the draft, and the save button passes it
 * to the view model's createIdea together with onCreated. Both the top-bar back button and the
 * cancel button call onBack.
 */
package dordarex.android.ui

import dordarex.android.DordarexApp
import dordarex.android.session.ProjectListViewModel
import dordarex.protocol.localized
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * A null projectID opens the form. onCreated receives whatever string createIdea hands it. vm
 * defaults to the ViewModel scoped to the current owner, so it outlives recompositions of this
 * screen.
 */
@Composable
fun CreationIdeaScreen(
    projectID: String?,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    vm: ProjectListViewModel = viewModel(),
) {
    // The context is only needed to reach the app graph that loads the project.
    val context = LocalContext.current
    // An existing project is shown read-only; without one the user writes a new idea.
    val project = if (projectID != null) remember(projectID) { DordarexApp.graph(context).projects.load(projectID) } else null
    // rememberSaveable keeps the draft across configuration changes such as rotation. Each fresh
    // entry to the screen starts with an empty draft.
    var idea by rememberSaveable { mutableStateOf("") }

    // The title uses the project name when a project was loaded and falls back to the localized
    // label otherwise.
    Scaffold(
        containerColor = Ink.paper,
        topBar = {
            TopAppBar(
                title = { Text(project?.name ?: localized("AI 创作"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { TextButton(onClick = onBack) { CreationIdeaScreenComposables.textButtonBack(this) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink.paper, titleContentColor = Ink.ink),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The branch depends on the loaded project, not on projectID. A non-null ID whose load
            // yields null still shows the input form.
            if (project != null) {
                // A project with no stored creationIdea shows an empty text here.
                Text(project.creationIdea ?: "", fontSize = 17.sp, lineHeight = 26.sp, fontFamily = scriptFont, color = Ink.ink)
                Text(localized("AI 创作即将开通"), fontSize = 14.sp, color = Ink.inkMuted)
            } else {
                Text(localized("说说你想做什么"), fontSize = 22.sp, fontFamily = scriptFont, color = Ink.ink)
                Text(
                    localized("不用上传素材。写下想做的视频：讲什么、给谁看、多长。编导会先写分镜给你看，放行后 AI 逐场生成画面与配音。"),
                    fontSize = 15.sp, lineHeight = 22.sp, color = Ink.inkMuted,
                )
                // Each keystroke writes back into idea, which recomposes the screen and
                // re-evaluates the save button's enabled state.
                OutlinedTextField(
                    value = idea, onValueChange = { idea = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 6,
                    shape = RoundedCornerShape(6.dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, fontFamily = scriptFont),
                )
                // Weight 1f on both buttons splits the row's width evenly, minus the 12dp gap.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Cancel drops the draft and leaves the screen through the same onBack as the
                    // top bar.
                    OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), shape = RoundedCornerShape(6.dp)) {
                        CreationIdeaScreenComposables.outlinedButtonCancel(this)
                    }
                    // Save is enabled only when the draft has a non-whitespace character, so a
                    // draft of "   " keeps it disabled. The text is passed to createIdea
                    // untrimmed, with any surrounding spaces.
                    Button(
                        onClick = { vm.createIdea(idea, onCreated) },
                        modifier = Modifier.weight(1f),
                        enabled = idea.isNotBlank(),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Ink.ink, contentColor = Ink.paper, disabledContainerColor = Ink.rule, disabledContentColor = Ink.inkMuted),
                    ) { CreationIdeaScreenComposables.buttonSaveIdea(this) }
                }
            }
        }
    }
}
