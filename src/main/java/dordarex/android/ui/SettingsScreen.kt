/*
 * Builds the settings screen, where a person manages provider accounts, picks which account and
 * model fill the director and editor roles, routes each capability to an account, and reaches the
 * update, transcription, model, help and log sections. SettingsScreen keeps the account list and
 * bindings as Compose state loaded from app.accounts. Every role or route edit goes through
 * update, which heals the bindings against the current accounts and saves both. Removing an
 * account goes through removeAccount followed by reload. The private row and editor composables
 * save nothing themselves; they report choices upward through callbacks.
 */
package dordarex.android.ui

import dordarex.android.DordarexApp
import dordarex.android.AppGraph
import dordarex.android.session.ModelState
import dordarex.android.storage.AccountSetup
import dordarex.android.storage.HelpLink
import dordarex.android.storage.LogFiles
import dordarex.android.storage.TranscriptionLanguage
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.capabilities.VendorCatalog
import dordarex.brain.capabilities.VendorID
import dordarex.protocol.localized

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onDone: () -> Unit,
    onOpenAccount: (AccountRoute) -> Unit,
    onReplayOnboarding: () -> Unit = {},
) {
    val context = LocalContext.current
    val app = DordarexApp.graph(context)
    // With no key, remember reads the list only when the screen enters composition; recompositions
    // keep it until reload assigns a new list.
    var accounts by remember { mutableStateOf(app.accounts.accounts()) }
    // Bindings are passed through healed with the account list just read, as reload and update
    // also do, so every path derives bindings from the accounts held in state.
    var bindings by remember { mutableStateOf(app.accounts.bindings().healed(app.accounts.accounts())) }
    var pendingRemoval by remember { mutableStateOf<Account?>(null) }
    var confirmingClear by remember { mutableStateOf(false) }
    // Checked once on entry; only the clear-log dialog re-checks it, so the export and clear
    // buttons hide only after a clear.
    var logExists by remember { mutableStateOf(app.logFile.exists()) }
    // Read once and handed to every AccountRow, so trial rows show the count from when the screen
    // was opened.
    val trialUsed = remember { app.trialQuota.quota.used }

    // Accounts are assigned first so that healed runs against the fresh list rather than the one
    // it replaces; nothing is saved here.
    fun reload() {
        accounts = app.accounts.accounts()
        bindings = app.accounts.bindings().healed(accounts)
    }

    /** Heals the bindings after every change, then saves them. */
    fun update(transform: (Bindings) -> Bindings) {
        // The transform sees the current healed bindings. The result is healed again and saved
        // together with the unchanged account list, so the state and storage hold the same
        // bindings.
        bindings = transform(bindings).healed(accounts)
        app.accounts.save(accounts, bindings)
    }

    Scaffold(
        containerColor = Ink.paper,
        topBar = {
            TopAppBar(
                title = { Text(localized("设置")) },
                actions = { TextButton(onClick = onDone, content = SettingsScreenComposables.doneButton) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink.paper, titleContentColor = Ink.ink),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ── Accounts ──────────────────────────────────────────────────────
            SectionHeader(localized("账户"))
            // Tapping a row opens that account for editing; a long press stores it in
            // pendingRemoval, which brings up the delete dialog below.
            for (account in accounts) {
                AccountRow(
                    account = account,
                    trialUsed = trialUsed,
                    onClick = { onOpenAccount(AccountRoute.Existing(account.id)) },
                    onLongClick = { pendingRemoval = account },
                )
                HorizontalDivider(color = Ink.rule)
            }
            // The vendor picked from the menu becomes a new-account route, so the account itself
            // is created on that other screen.
            AddAccountButton { vendorId ->
                onOpenAccount(AccountRoute.New(vendorId))
            }
            SectionNote(localized("一把 key 就是一个账户。key 只存在这台设备的 Keystore 里，视频和文字稿只发给你绑定的接口。"))

            // ── Who does what ────────────────────────────────────────────────
            SectionHeader(localized("谁来当编导、谁来剪"))
            // Each editor copies only its own field, so changing the director never touches the
            // editor binding or the routes, and the reverse also holds.
            RoleBindingEditor(
                title = localized("编导"),
                accounts = accounts,
                binding = bindings.director,
                onChange = { binding -> update { it.copy(director = binding) } },
            )
            RoleBindingEditor(
                title = localized("剪辑师"),
                accounts = accounts,
                binding = bindings.editor,
                onChange = { binding -> update { it.copy(editor = binding) } },
            )
            SectionNote(localized("编导听完片子和你商量怎么剪，剪辑师照方案挑句子。可以是同一个账户，也可以分开。"))

            // ── Per-capability routes for image / voice / video ──
            SectionHeader(localized("出图、配音这些找谁"))
            // Music is filtered out here and in AccountRow alike, so it is neither routed nor
            // badged on this screen.
            for (capability in CapabilityManifest.capabilityOrder
                .filter { it != Capability.MUSIC }) {
                RouteRow(
                    capability = capability,
                    accounts = accounts,
                    routes = bindings.routes,
                    onChange = { accountId ->
                        update {
                            // A null account removes the capability's key, which puts the row back
                            // on its first, automatic option. Any other id adds or replaces the
                            // entry: for example, with IMAGE routed to "a", picking "b" gives
                            // IMAGE→"b".
                            it.copy(
                                routes = if (accountId == null) it.routes - capability
                                else it.routes + (capability to accountId),
                            )
                        }
                    },
                )
            }
            SectionNote(localized("自动 = 优先用测试通过的账户。出图、配音、视频要等下一个模块才会用到。"))

            // ── Updates, transcription language, local models ────────────────
            UpdateSection(app.appUpdate)
            // This section takes the whole graph because it needs the language flow, its setter
            // and the English model setup.
            TranscriptionLanguageSection(app)
            ModelSection(app.modelSetup)

            // ── Help ─────────────────────────────────────────────────────────
            SectionHeader(localized("帮助"))
            TextButton(onReplayOnboarding, content = SettingsScreenComposables.replayGuideButton)
            TextButton(onClick = { HelpLink.open(context, "https://help.example/support") }) {
                SettingsScreenComposables.helpButton(this)
            }
            TextButton(onClick = { HelpLink.open(context, "https://help.example/#models") }) {
                SettingsScreenComposables.modelAccountHelp(this)
            }
            TextButton(onClick = { HelpLink.open(context, "mailto:developer@help.example") }) {
                Text(localized("给开发者写信"))
            }
            SectionNote(localized("有问题直接写信，把「排查」里导出的模型日志附上最快。"))

            // ── Troubleshooting ───────────────────────────────────────────────
            // Export and clear are only offered while a log file exists.
            SectionHeader(localized("排查"))
            // Sharing builds an intent from LogFiles and starts it through the current context.
            if (logExists) {
                TextButton(onClick = {
                    context.startActivity(LogFiles.shareIntent(context, app.logFile))
                }) { SettingsScreenComposables.exportLogButton(this) }
                TextButton(onClick = { confirmingClear = true }) { SettingsScreenComposables.clearLogButton(this) }
            }
            // This label comes from LogFiles and shows whether or not a log exists.
            Text(LogFiles.buildLabel(context), color = Ink.inkMuted, fontSize = 13.sp)
            SectionNote(localized("模型日志记着每次发出去和收回来的原文，出了问题导出给开发看。"))

            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog stays up while pendingRemoval holds an account. Confirming deletes the account by
    // id, clears the pending value and then calls reload, so the account rows and the healed
    // bindings both reflect the removal.
    pendingRemoval?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = SettingsScreenComposables.deleteAccountText,
            text = { Text(localized("%s · %s。key 也会一起删掉。", pending.displayLabel, pending.vendor.displayName)) },
            confirmButton = {
                TextButton(onClick = {
                    app.accounts.removeAccount(pending.id)
                    pendingRemoval = null
                    reload()
                }) { SettingsScreenComposables.deleteButton(this) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }, content = SettingsScreenComposables.cancelDialogButton)
            },
        )
    }

    // After clearing, existence is checked again rather than set to false, so the buttons hide
    // only if the file really is gone.
    if (confirmingClear) {
        AlertDialog(
            onDismissRequest = { confirmingClear = false },
            title = SettingsScreenComposables.clearLogConfirmText,
            text = SettingsScreenComposables.clearLogWarningText,
            confirmButton = {
                TextButton(onClick = {
                    LogFiles.clear(app.logFile)
                    logExists = app.logFile.exists()
                    confirmingClear = false
                }) { SettingsScreenComposables.clearButton(this) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingClear = false }, content = SettingsScreenComposables.cancelClearButton)
            },
        )
    }
}

@Composable
fun SectionHeader(text: String) {
    Text(text, color = Ink.ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
        modifier = Modifier.padding(top = 12.dp))
}

@Composable
fun VendorBadge(vendorID: VendorID) {
    // A 28dp circle holding whatever short mark SettingsCopy gives for the vendor.
    Box(
        modifier = Modifier.size(28.dp).background(Ink.paperDeep, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text(SettingsCopy.vendorMark(vendorID), color = Ink.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
}

@Composable
fun StatusBadge(text: String, ok: Boolean?) {
    // The status has three states. True means a passed probe and uses the highlighter colours.
    // False uses red text on red at 12% alpha. Null means no result yet and uses the muted
    // colours.
    val (bg, fg) = when (ok) {
        true -> Ink.highlighter to Ink.ink
        false -> Ink.redPen.copy(alpha = 0.12f) to Ink.redPen
        null -> Ink.paperDeep to Ink.inkMuted
    }
    Text(text, color = fg, fontSize = 11.sp,
        modifier = Modifier.background(bg, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
}

@Composable
fun SectionNote(text: String) =
    Text(text, color = Ink.inkMuted, fontSize = 13.sp)

// ── Account row ──────────────────────────────────────────────────────────────

@Composable
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private fun AccountRow(account: Account, trialUsed: Int, onClick: () -> Unit, onLongClick: () -> Unit) {
    // combinedClickable lets one row take both the tap that opens the account and the long press
    // that asks to delete it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        VendorBadge(account.vendorID)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(account.displayLabel, color = Ink.ink, fontSize = 16.sp)
                if (account.vendorID == VendorID.ARK_AGENT_PLAN) {
                    Text(localized("套餐"), color = Ink.inkMuted, fontSize = 11.sp)
                }
            }
            Text(account.vendor.displayName, color = Ink.inkMuted, fontSize = 13.sp)
            if (account.isTrial) {
                // Trial accounts show how much of the quota has been used.
                Text(TrialQuota.statusText(trialUsed), color = Ink.inkMuted, fontSize = 13.sp)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (capability in account.vendor.capabilities.filter { it != Capability.MUSIC }) {
                    // A capability with no entry in probes has a null status and gets the neutral
                    // dot badge. For example, an account probed only for TEXT with OK shows "✓"
                    // for text and "·" for the rest.
                    val result = account.probes[capability]
                    val name = SettingsCopy.name(capability)
                    when (result?.status) {
                        null -> StatusBadge("· $name", null)
                        ProbeResult.Status.OK -> StatusBadge("✓ $name", true)
                        // Every other status counts as a failure.
                        else -> StatusBadge("✗ $name", false)
                    }
                }
                // Shown only once some vision probe has passed.
                if (account.visionProbes.values.any { it }) {
                    StatusBadge(localized("✓ 看图"), true)
                }
            }
        }
    }
}

@Composable
private fun AddAccountButton(onPick: (VendorID) -> Unit) {
    // This state lives only in this composable, and choosing a vendor or dismissing the menu
    // closes it.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        Button(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Ink.ink, contentColor = Ink.paper)) {
            SettingsScreenComposables.addAccountButton(this)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each vendor in the catalog gets one item; the menu closes before onPick runs.
            VendorCatalog.all.forEach { vendor ->
                DropdownMenuItem(text = { Text(vendor.displayName) },
                    onClick = { expanded = false; onPick(vendor.id) })
            }
        }
    }
}

// ── Role binding editor ──────────────────────────────────────────────────────

@Composable
private fun RoleBindingEditor(
    title: String,
    accounts: List<Account>,
    binding: RoleBinding?,
    onChange: (RoleBinding?) -> Unit,
) {
    // Null when nothing is bound, or when the bound id no longer matches any account in the list.
    val bound = accounts.find { it.id == binding?.accountID }
    // The bound account's own model list.
    val models = bound?.textModelChoices ?: emptyList()
    // False when the model is empty or is a name typed by hand that is not among the suggestions.
    val modelInList = models.any { it.id == binding?.model }
    // Whether the model is being typed by hand; reset whenever the account changes.
    var typing by remember(binding?.accountID) { mutableStateOf(false) }
    // What the person had typed, kept per account so switching back finds it again.
    val typed = remember { mutableStateMapOf<String, String>() }

    // The null option comes first, so choosing it sends a null binding upward and clears the role.
    LabeledDropdown(
        label = localized("%s用哪个账户", title),
        options = listOf(DropdownOption(null, localized("未选"))) +
            accounts.map { DropdownOption(it.id, it.displayLabel) },
        selected = binding?.accountID,
        onSelect = { accountId ->
            // Remember what was being carried before throwing it away.
            if (binding != null && binding.model.isNotEmpty()) typed[binding.accountID] = binding.model
            onChange(accounts.find { it.id == accountId }?.let {
                // The model last used with this account, else its first suggestion, else empty.
                val model = typed[it.id] ?: it.textModelChoices.firstOrNull()?.id ?: ""
                RoleBinding(accountID = it.id, model = model)
            })
        },
        missingLabel = localized("（账户已删除）"),
    )

    // Why the binding can't run, shown right under it.
    AccountSetup.bindingWarning(title, binding, accounts)?.let { warning ->
        Text(warning, color = Ink.redPen, fontSize = 13.sp)
    }

    // Model controls appear only while the binding's account still exists.
    if (binding != null && bound != null) {
        // With no suggestions, only the text field below is shown.
        if (models.isNotEmpty()) {
            // The trailing empty-id option stands for entering a model by hand. The selection
            // falls to it whenever typing is on or the current model is not a suggestion.
            LabeledDropdown(
                label = localized("%s用哪个模型", title),
                options = models.map { DropdownOption(it.id, it.label) } +
                    DropdownOption("", localized("手填…")),
                selected = if (!typing && modelInList) binding.model else "",
                onSelect = { id ->
                    if (!id.isNullOrEmpty()) {
                        typing = false; onChange(binding.copy(model = id))
                    } else typing = true
                },
            )
        }
        // A model not in the list keeps the field visible, so it can still be seen and edited.
        // Each keystroke goes through onChange, and through update in the parent, which saves it.
        if (models.isEmpty() || typing || !modelInList) {
            OutlinedTextField(value = binding.model, onValueChange = { onChange(binding.copy(model = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = SettingsScreenComposables.modelLabel,
                singleLine = true)
        }
    }
}

// ── Route row ────────────────────────────────────────────────────────────────

@Composable
private fun RouteRow(
    capability: Capability,
    accounts: List<Account>,
    routes: Map<Capability, String>,
    onChange: (String?) -> Unit,
) {
    // Only these accounts are offered. The automatic option's label comes from routeLabel, which
    // sees all the accounts and routes.
    val capable = AccountSetup.capable(capability, accounts)
    if (capable.isEmpty()) {
        // No account can do this, so there is nothing to choose.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(SettingsCopy.name(capability), color = Ink.ink, fontSize = 16.sp)
            Text(localized("没有账户能做"), color = Ink.inkMuted, fontSize = 14.sp)
        }
        return
    }
    LabeledDropdown(
        label = SettingsCopy.name(capability),
        options = listOf(DropdownOption(null, AccountSetup.routeLabel(capability, accounts, routes))) +
            capable.map { DropdownOption(it.id, it.displayLabel) },
        // Only select a routed account that can still do this capability.
        selected = routes[capability]?.takeIf { id -> capable.any { it.id == id } },
        onSelect = onChange,
    )
}

// ── Transcription language ───────────────────────────────────────────────────

@Composable
private fun TranscriptionLanguageSection(app: AppGraph) {
    // Both flows are collected with the lifecycle, so the dropdown and the English rows follow
    // changes made elsewhere.
    val language by app.transcriptionLanguage.collectAsStateWithLifecycle()
    val englishState by app.englishSetup.state.collectAsStateWithLifecycle()

    SectionHeader(localized("转写语言"))
    LabeledDropdown(
        label = localized("语言"),
        options = TranscriptionLanguage.entries.map { DropdownOption(it.raw, it.label) },
        selected = language.raw,
        onSelect = { app.setTranscriptionLanguage(TranscriptionLanguage.fromRaw(it)) },
    )
    SectionNote(
        localized("听原片用哪种语言。自动 = 跟系统语言走。改了之后新导入的视频才按新语言听。"),
    )
    // Only shown when English is needed or its model is already ready.
    if (app.englishNeeded() || englishState is ModelState.Ready) {
        EnglishModelRows(app.englishSetup)
    }
}
