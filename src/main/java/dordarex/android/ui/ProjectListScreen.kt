package dordarex.android.ui

import dordarex.android.session.ProjectListViewModel
import dordarex.android.session.ProjectRowItem
import dordarex.android.session.ProjectRows
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.localized
import dordarex.session.SliceBatch

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.flowOf

import java.io.File

/**
 * 项目库：折叠展示的项目行（点按打开、长按删除），底部「开始」选一种玩法：
 * 口播和 vlog 先从相册选视频导入成新项目，AI 创作转到创作页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectListScreen(
    onOpen: (String) -> Unit,
    onSettings: () -> Unit,
    onBatch: () -> Unit,
    onNewCreation: () -> Unit,
    vm: ProjectListViewModel = viewModel(),
) {
    val projects = vm.projects.collectAsStateWithLifecycle()
    val working = vm.working.collectAsStateWithLifecycle()
    val batch by vm.activeBatch.collectAsStateWithLifecycle()
    val batchRunning = remember(batch) { batch?.isRunning ?: flowOf(false) }.collectAsState(false)
    val sliceItems by remember(batch) { batch?.items ?: flowOf(emptyList()) }.collectAsState(emptyList())
    val importing by vm.importing.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val pendingDelete = remember { mutableStateOf<Project?>(null) }
    var choosing by remember { mutableStateOf(false) }
    // The kind the picker was opened for; the pick result turns into a project of that kind.
    var importKind by remember { mutableStateOf(ProjectKind.TALK) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        vm.import(uris, importKind, onOpen)
    }

    // Work may have moved on while another screen was open.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    val rows = ProjectRows.build(projects.value)
    // While a batch runs, its slices and their parent go to the batch screen instead of opening.
    val batchIDs = if (batchRunning.value) sliceItems.map { it.projectID }.toSet() else emptySet()
    val busyIDs = batchIDs + projects.value.filter { it.id in batchIDs }.mapNotNull { it.parentID }
    // Each slice paired with the project it was sliced from, so a row can tell its own batch.
    val batchItems = remember(batch) { derivedStateOf { sliceItems.map { item -> projects.value.find { it.id == item.projectID }?.parentID to item } } }
    val rowContent = ProjectListRowContent(
        rows, busyIDs, vm, onBatch, onOpen, working, projects, batchRunning, batchItems, pendingDelete,
    )

    Scaffold(
        containerColor = Ink.paper,
        topBar = {
            TopAppBar(
                title = ProjectListScreenSingletons.appTitle,
                actions = { TextButton(onClick = onSettings, content = ProjectListScreenSingletons.modelButton) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink.paper, titleContentColor = Ink.ink),
            )
        },
        bottomBar = {
            Button(
                onClick = { choosing = true },
                enabled = !importing,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ink.ink, contentColor = Ink.paper),
                content = ProjectListScreenSingletons.startButton,
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (importing) {
                Text(localized("正在导入…"), Modifier.padding(16.dp), color = Ink.inkMuted, fontSize = 14.sp)
            }
            if (rows.isEmpty()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(localized("选一种玩法开始"), color = Ink.ink, fontSize = 22.sp, fontFamily = scriptFont)
                    Text(localized("剪口播、剪旅游 vlog，或者让 AI 从头创作"), color = Ink.inkMuted, fontSize = 15.sp)
                }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    rows.size,
                    key = ProjectListKeyAt({ (it as ProjectRowItem).project.id }, rows),
                    contentType = ProjectListContentTypeAt(ProjectListNullContentType(), rows),
                ) { index -> rowContent(this, index) }
            }
        }
    }

    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = ProjectListScreenSingletons.emptyDialogContent,
            dismissButton = {
                TextButton(onClick = { choosing = false }, content = ProjectListScreenSingletons.cancelButton)
            },
            title = ProjectListScreenSingletons.whatToDoPrompt,
            text = {
                Column {
                    for ((kind, label) in listOf(ProjectKind.TALK to "剪口播", ProjectKind.FOOTAGE to "剪旅游 vlog")) {
                        TextButton(onClick = {
                            choosing = false
                            importKind = kind
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                        }) { Text(localized(label), color = Ink.ink, fontSize = 16.sp) }
                    }
                    TextButton(onClick = { choosing = false; onNewCreation() }) {
                        Text(localized("用 AI 从头创作"), color = Ink.ink, fontSize = 16.sp)
                    }
                }
            },
        )
    }

    pendingDelete.value?.let { project ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(
                    onClick = { vm.delete(project.id); pendingDelete.value = null },
                    content = ProjectListScreenSingletons.deleteButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }, content = ProjectListScreenSingletons.cancelDeleteButton)
            },
            title = ProjectListScreenSingletons.confirmDeleteText,
            text = { Text(project.name) },
        )
    }

    error?.let { message ->
        val clear = remember(vm) { ProjectListClearError(vm) }
        AlertDialog(
            onDismissRequest = clear,
            confirmButton = { TextButton(onClick = clear, content = ProjectListScreenSingletons.okButton) },
            text = { Text(message) },
        )
    }
}

/**
 * 父项目有切片在跑时给出（正在剪的第几条，共几条），否则 null。
 */
internal fun sliceProgress(batchRunning: State<Boolean>, batchItems: State<List<Pair<String?, SliceBatch.Item>>>, p: Project): Pair<Int, Int>? {
    if (!batchRunning.value) return null
    val pairs = batchItems.value
    if (pairs.none { it.first == p.id }) return null
    val items = pairs.map { it.second }
    // The first slice not finished yet is the one being cut; 1-based for display.
    val cutting = items.indexOfFirst { !it.isFinished }.let { if (it < 0) items.size else it + 1 }
    return cutting to items.size
}

/** 一行项目：缩略图、名称与类型标签、状态行；子切片缩进一级。 */
@Composable
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
internal fun ProjectRow(
    item: ProjectRowItem,
    status: String,
    isWorking: Boolean,
    thumbnail: File?,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    val p = item.project
    val bitmap = remember(thumbnail) { thumbnail?.takeIf { it.isFile }?.let(::projectThumbnailBitmap) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onDelete)
            .padding(start = if (item.isChild) 40.dp else 16.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 56 dp shows the 168 px decode at three pixels per dp.
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(Ink.paperDeep)) {
            bitmap?.let {
                Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, color = Ink.ink, fontSize = 17.sp, fontFamily = scriptFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ProjectRows.badge(p)?.let { Text(it, color = Ink.inkMuted, fontSize = 11.sp) }
            }
            Text(status, color = if (isWorking) Ink.redPen else Ink.inkMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
