/*
 * Renders the editor for a new or existing account, keeping every edit in one in-memory
 * AccountForm held in Compose state and writing to storage only when Save succeeds. fetchModels
 * and probe receive getter and setter lambdas for that form and run on the screen's coroutine
 * scope. They therefore merge their results into whatever the form holds when they finish, not
 * into the copy that existed when they started. A single busy flag disables fetching, probing and
 * saving while either coroutine runs, and a status string shows the latest outcome. If an existing
 * route names an account that is no longer stored, MissingAccount replaces the whole editor.
 */
package dordarex.android.ui

import dordarex.android.DordarexApp
import dordarex.android.AppGraph
import dordarex.android.storage.AccountForm
import dordarex.android.storage.AccountSetup
import dordarex.brain.LLMError
import dordarex.brain.capabilities.AccountProber
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.Vendor
import dordarex.brain.capabilities.VendorID
import dordarex.brain.clients.ModelListClient
import dordarex.protocol.localized

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 编辑一个账户：
 *  - 提供方固定不可改；备注自由命名；key 存本机 Keystore。
 *  - 每项能力逐项指定模型 + 探测，末尾给总结果。
 *  - 拉取模型列表是可选的（没有就手填）；拉到的模型先放在表单里，保存才落库。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(route: AccountRoute, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val graph = DordarexApp.graph(ctx)

    // Computed once per route by checking the stored account list, and always false for
    // AccountRoute.New. Returning here, before the form is built, stops the lookup below from
    // reaching error() for an id that was deleted while this route was open.
    val missing = remember(route) {
        route is AccountRoute.Existing && graph.accounts.accounts().none { it.id == route.id }
    }
    if (missing) {
        MissingAccount(onDone)
        return
    }

    val scope = rememberCoroutineScope()
    // Read once and kept for the life of this screen, so a key saved elsewhere meanwhile is not
    // seen. It is null for new accounts. It is used both to seed the form and as the fallback
    // request key.
    val savedKey = remember {
        if (route is AccountRoute.Existing) graph.accounts.apiKey(route.id) else null
    }
    // Built once. A new account gets a random UUID as its id here, and the id stays fixed across
    // recompositions. An existing account is looked up again by id, and error() is reached only if
    // it vanished between the check above and this line.
    var form by remember {
        mutableStateOf(when (route) {
            is AccountRoute.New -> AccountForm.forNew(route.vendorID, UUID.randomUUID().toString())
            is AccountRoute.Existing -> {
                val existing = graph.accounts.accounts().firstOrNull { it.id == route.id }
                    ?: error("账户不存在：${route.id}")
                AccountForm.forExisting(
                    existing,
                    graph.accounts.bindings(),
                    savedKey,
                )
            }
        })
    }
    // An empty string hides the status line further down. fetchModels, probe and a failed save all
    // overwrite it, so it shows only the most recent message.
    var status by remember { mutableStateOf("") }
    // Shared by both coroutines. Each sets it to true before launching and resets it in a finally
    // block, so the buttons re-enable even after a failure or cancellation.
    var busy by remember { mutableStateOf(false) }
    // Only opens the confirmation dialog at the bottom of this function. Nothing is deleted until
    // the dialog's confirm button is pressed.
    var deleteConfirm by remember { mutableStateOf(false) }

    val vendor = form.vendor
    // 保存后没填新 key 时沿用旧的：探测、拉模型都得能用
    val requestKey = form.keyForRequests(savedKey)

    // Folds the base-URL text into the account, then upserts it together with the raw typed key
    // and the isNew flag. It returns true only when no exception was thrown, so the Save button
    // closes the screen only on success. On failure it leaves the user on the screen with a status
    // message and the form intact.
    fun save(): Boolean {
        val account = form.applyBaseURL()
        return try {
            AccountSetup.upsert(
                graph.accounts,
                account,
                form.key,
                form.isNew,
            )
            true
        } catch (e: Exception) {   // Keystore 偶发：不能闪退，成败写明
            status = localized("Keystore 写入失败，key 没存上，请重试。")
            false
        }
    }

    // Cancel calls onDone without saving. Because fetched models and probe results live only in
    // the form, they are dropped as well.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (form.isNew) localized("新账户") else form.account.displayLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { TextButton(onDone) { cancelText() } },
                actions = {
                    TextButton(
                        onClick = { if (save()) onDone() },
                        enabled = form.canSave && !busy,
                    ) { saveText() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Ink.paper, titleContentColor = Ink.ink,
                ),
            )
        },
        containerColor = Ink.paper,
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // —— 账户 ——
            SectionHeader(localized("账户"))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(localized("提供商"), color = Ink.ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                VendorBadge(vendor.id)
                Spacer(Modifier.width(8.dp))
                Text(vendor.displayName, color = Ink.inkMuted, fontSize = 14.sp)
            }
            // Each edit copies both the nested account and the form. Assigning the new form
            // triggers recomposition.
            OutlinedTextField(
                value = form.account.label,
                onValueChange = { form = form.copy(account = form.account.copy(label = it)) },
                label = { labelText() },
                placeholder = { labelPlaceholder() },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Trial accounts get a read-only row instead of a key field, so form.key cannot be
            // edited for them.
            if (form.account.isTrial) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("API key", color = Ink.ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Text(localized("内置试用 key"), color = Ink.inkMuted, fontSize = 14.sp)
                }
            } else {
                // The field is masked. When a key was already saved, its label tells the user that
                // leaving it blank keeps the old key.
                OutlinedTextField(
                    value = form.key,
                    onValueChange = { form = form.copy(key = it) },
                    label = {
                        Text(
                            if (form.hasSavedKey) localized("API key（已保存，留空表示不改）") else "API key",
                        )
                    },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The raw text is stored in the form. applyBaseURL() copies it into the account at
            // save, fetch and probe time.
            if (form.showsBaseURL) {
                OutlinedTextField(
                    value = form.baseURLText,
                    onValueChange = { form = form.copy(baseURLText = it) },
                    label = { baseURLLabel() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The manual vision switch appears only for the CUSTOM vendor. For other vendors,
            // vision is recorded by probe through visionProbes.
            if (vendor.id == VendorID.CUSTOM) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        localized("模型会看图"),
                        color = Ink.ink,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Switch(
                        checked = form.account.customVision,
                        onCheckedChange = { form = form.copy(account = form.account.copy(customVision = it)) },
                    )
                }
            }
            SectionNote(
                when {
                    form.account.isTrial ->
                        localized("这是内置的试用账户，key 不用你填、也不能改。额度用完就添加你自己的账户，在「分工」里把编导和剪辑师换过去。")
                    else ->
                        localized("备注是你自己认的名字。key 存进这台设备的 Keystore，不会同步到别处。")
                },
            )

            // —— 每项能力：模型 + 测试 ——
            SectionHeader(localized("这个账户能做什么"))

            // Shown only for vendors that support model listing. It is disabled while busy or when
            // there is no usable key. The lambdas are passed so the coroutine can read and write
            // the live form, not a stale copy.
            if (vendor.supportsModelList) {
                TextButton(
                    onClick = { fetchModels(requestKey, scope, { form }, { form = it }, { status = it }, { busy = it }, graph) },
                    enabled = !busy && requestKey != null,
                ) {
                    Text(
                        localized(if (busy) "正在拉取…" else "拉取模型列表"),
                        color = Ink.ink,
                    )
                }
            }

            // MUSIC is filtered out, so it never gets a model picker or probe row on this screen,
            // even if the vendor lists it.
            for (capability in vendor.capabilities.filter { it != Capability.MUSIC }) {
                CapabilityRow(capability, form) { form = it }
            }
            SectionNote(
                localized("每项能力可以指定用哪个模型；拉取模型列表会把这个账户开通的模型都列出来。"),
            )

            SectionHeader(localized("测试"))
            // It sends the same requestKey as the fetch button, which may be the saved key when
            // the key field is left blank.
            Button(
                onClick = {
                    probe(
                        key = requestKey,
                        scope = scope,
                        setBusy = { busy = it },
                        setStatus = { status = it },
                        formProvider = { form },
                        setForm = { form = it },
                        vendor = vendor,
                        graph = graph,
                    )
                },
                enabled = !busy && requestKey != null,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Ink.ink,
                    contentColor = Ink.paper,
                    disabledContainerColor = Ink.inkMuted,
                    disabledContentColor = Ink.paper,
                ),
            ) { Text(localized(if (busy) "正在测试…" else "测试连接")) }
            if (status.isNotEmpty()) {
                Text(status, color = Ink.inkMuted, fontSize = 13.sp)
            }
            SectionNote(
                localized("逐项发一次最小请求，看看这把 key 到底能用哪些能力。出图和配音测试会各花几分钱。"),
            )

            // The delete button appears only for accounts that already exist, because a new
            // account has nothing stored to remove.
            if (!form.isNew) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { deleteConfirm = true }) { deleteText() }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Confirming removes the account straight from storage and closes the screen without calling
    // save, so any unsaved edits are dropped.
    if (deleteConfirm) {
        AlertDialog(
            onDismissRequest = { deleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        graph.accounts.removeAccount(form.account.id)
                        deleteConfirm = false
                        onDone()
                    },
                    content = SettingsScreenComposables.deleteButton,
                )
            },
            dismissButton = { TextButton({ deleteConfirm = false }, content = SettingsScreenComposables.cancelDialogButton) },
            title = SettingsScreenComposables.deleteAccountText,
            text = { dialogText() },
        )
    }
}

/** 拉取这个账户开通的模型列表，写回表单（保存后生效）。 */
private fun fetchModels(
    key: String?,
    scope: CoroutineScope,
    formProvider: () -> AccountForm,
    setForm: (AccountForm) -> Unit,
    setStatus: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    graph: AppGraph,
) {
    // A null key returns silently. The button is disabled in that case anyway.
    key ?: return
    // The URL comes from the text config of the account after the typed base URL has been applied.
    // If there is none, the method only sets a status message and returns before setting busy, so
    // nothing is left in the busy state.
    val baseURL = formProvider().applyBaseURL().textConfig("")?.baseURL ?: run {
        setStatus(localized("没有接口地址，填完地址再拉。"))
        return
    }
    // busy is set before launching so the buttons disable in the same frame as the click.
    setBusy(true)
    setStatus(localized("正在拉取模型列表…"))
    scope.launch {
        try {
            val discovered = ModelListClient(graph.httpClient, baseURL, key).fetch()
            // formProvider() is read at this moment, and only discoveredModels is replaced. Label,
            // key or override edits made while the request was in flight survive.
            setForm(formProvider().copy(account = formProvider().account.copy(discoveredModels = discovered)))
            // The total counts every discovered model, but only three capabilities are broken out.
            // For example, 5 models with 3 TEXT, 1 IMAGE and 1 of another kind report as 5 total,
            // text 3, image 1, video 0.
            val textCount = discovered.count { it.capability == Capability.TEXT }
            val imageCount = discovered.count { it.capability == Capability.IMAGE }
            val videoCount = discovered.count { it.capability == Capability.VIDEO }
            setStatus(localized("拉到 %d 个模型（文本 %d、出图 %d、视频 %d）。保存后生效。", discovered.size, textCount, imageCount, videoCount))
        } catch (e: CancellationException) {
            throw e
        } catch (e: LLMError) {
            setStatus(localized("拉取失败：%s", e.description))
        } catch (e: Exception) {
            setStatus(localized("拉取失败：%s", e.message ?: e.toString()))
        } finally {
            setBusy(false)
        }
    }
}

/** 逐项发最小请求，结果写回表单（协程里跑，不卡界面）。 */
private fun probe(
    key: String?,
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    formProvider: () -> AccountForm,
    setForm: (AccountForm) -> Unit,
    vendor: Vendor,
    graph: AppGraph,
) {
    // Like fetchModels, it does nothing without a key and sets busy before launching.
    key ?: return
    setBusy(true)
    setStatus(localized("正在逐项测试…"))
    scope.launch {
        try {
            // This is a snapshot taken when the coroutine starts, and it is what gets probed.
            // Base-URL edits made after this point do not affect this run.
            val built = formProvider().applyBaseURL()
            // 能拉列表、还没有模型库的账户，测之前先拉一次；拉不到也照样测。
            val fetched = if (vendor.supportsModelList && built.discoveredModels.isEmpty()) {
                // With no text base URL there is nothing to list, so probing goes ahead without a
                // fetch.
                val url = built.textConfig("")?.baseURL
                if (url == null) null else {
                    try {
                        ModelListClient(graph.httpClient, url, key).fetch()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
            } else {
                null
            }
            val toProbe = if (fetched != null) built.copy(discoveredModels = fetched) else built

            // The current probe model is read at this point, after any fetch. It is passed as a
            // one-item list when non-blank and as an empty list when blank.
            val report = AccountProber(
                graph.httpClient,
                toProbe,
                key,
                listOfNotNull(formProvider().probeModel.takeIf { !it.isBlank() }),
            ).report()
            val results = report.probes
            // The form is re-read after the probe finishes so that edits made during the probe are
            // kept. Only probes, discoveredModels and visionProbes are written back.
            val current = formProvider()
            val latest = current.account
            // 把内存里自动发现的模型库一起带回表单（保存时落盘），
            // 用最新的表单合并，免得覆盖掉测试期间的编辑。
            setForm(
                current.copy(
                    account = latest.copy(
                        probes = latest.probes + results,
                        discoveredModels = fetched ?: latest.discoveredModels,
                        visionProbes = latest.visionProbes + report.vision,
                    ),
                ),
            )
            // Only results from this run are counted. For example, 3 OK out of 4 probes reads 3/4.
            // The vision suffix is added if any entry in report.vision is true.
            val ok = results.values.count { it.status == ProbeResult.Status.OK }
            val vision = if (report.vision.values.any { it }) localized("，模型会看图，编导会拿到关键帧") else ""
            setStatus(localized("测完了：%d/%d 项通过%s。保存后生效。", ok, results.size, vision))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setStatus(localized("测试没跑完：%s", e.message ?: e.toString()))
        } finally {
            setBusy(false)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MissingAccount(onDone: () -> Unit) {
    // It offers only a way back. Nothing on this screen can recreate the missing account.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { missingTitle() },
                navigationIcon = { TextButton(onDone) { backText() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Ink.paper, titleContentColor = Ink.ink,
                ),
            )
        },
        containerColor = Ink.paper,
    ) { missingBody(it) }
}

/** 按能力一行：标题、模型下拉或输入框、最近一次探测结果。 */
@Composable
private fun CapabilityRow(capability: Capability, form: AccountForm, onForm: (AccountForm) -> Unit) {
    // The row receives the whole form plus a callback, so every change creates a fresh form copy
    // and hands it back to the screen's state.
    val account = form.account
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(SettingsCopy.name(capability), color = Ink.ink, fontSize = 16.sp)
        when (capability) {
            // TEXT edits form.probeModel, which is the model probe passes to AccountProber, rather
            // than an entry in modelOverrides.
            Capability.TEXT -> {
                val choices = account.textModelChoices
                val listed = choices.any { it.id == form.probeModel }
                // Keyed by account id, so the manual-entry mode resets if the row is reused for a
                // different account.
                var customInput by remember(account.id) { mutableStateOf(false) }
                if (choices.isNotEmpty()) {
                    // 末尾的空值一项切到手填
                    val options = choices.map { c -> DropdownOption(c.id, c.label) } +
                        DropdownOption("", localized("手填…"))
                    // An empty value selects the manual entry. That happens in manual mode and
                    // whenever the current probe model is not among the listed choices.
                    val currentValue = if (!customInput && listed) form.probeModel else ""
                    // A null or empty pick only switches to manual mode and leaves probeModel
                    // unchanged. A real pick leaves manual mode and stores the id.
                    LabeledDropdown(localized("测试用模型"), options, currentValue) { picked ->
                        if (!picked.isNullOrEmpty()) {
                            customInput = false
                            onForm(form.copy(probeModel = picked))
                        } else {
                            customInput = true
                        }
                    }
                }
                // The text field appears alongside the dropdown when the value is unlisted. For
                // example, a blank probeModel with three listed choices shows the dropdown on its
                // manual item and an empty text field below it.
                if (choices.isEmpty() || customInput || !listed) {
                    OutlinedTextField(
                        value = form.probeModel,
                        onValueChange = { onForm(form.copy(probeModel = it)) },
                        label = { probeModelLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            else -> {
                // A capability without a service spec for this vendor shows no model input, only
                // its probe result, if one exists.
                val spec = account.vendor.services[capability]
                if (spec != null) {
                    val choices = account.serviceModelChoices(capability)
                    // An empty string means no override is set. It matches the value of the
                    // default entry in the dropdown.
                    val override = account.modelOverrides[capability] ?: ""
                    // With more than one choice, the first choice is not offered by name. The
                    // empty-valued default entry, labelled with spec.defaultModel, takes its
                    // place.
                    if (choices.size > 1) {
                        val options = buildList {
                            add(DropdownOption("", localized("默认（%s）", spec.defaultModel)))
                            for (c in choices.drop(1)) add(DropdownOption(c, c))
                            // 手填过、不在列表里的 override 也单列一项，显示仍如实
                            if (override.isNotEmpty() && override !in choices) {
                                add(DropdownOption(override, override))
                            }
                        }
                        LabeledDropdown(localized("模型"), options, override) { picked ->
                            val value = picked ?: ""
                            // Choosing the default entry removes the capability's key from
                            // modelOverrides instead of storing an empty string. Any other choice
                            // adds the key or replaces its value.
                            val newOverrides = if (value.isEmpty()) {
                                account.modelOverrides - capability
                            } else {
                                account.modelOverrides + (capability to value)
                            }
                            onForm(form.copy(account = account.copy(modelOverrides = newOverrides)))
                        }
                    } else {
                        // 没探出替代项：保持手填
                        OutlinedTextField(
                            value = override,
                            onValueChange = { value ->
                                val newOverrides = if (value.isEmpty()) {
                                    account.modelOverrides - capability
                                } else {
                                    account.modelOverrides + (capability to value)
                                }
                                onForm(form.copy(account = account.copy(modelOverrides = newOverrides)))
                            },
                            label = SettingsScreenComposables.modelNameLabel,
                            placeholder = { Text(spec.defaultModel) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }

        // A result row appears only after a probe has recorded a result for this capability. Long
        // details are cut to two lines.
        account.probes[capability]?.let { result ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusBadge(SettingsCopy.probeText(result.status), result.status == ProbeResult.Status.OK)
                Text(result.detail, color = Ink.inkMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// ── Labels ───────────────────────────────────────────────────────────────────

@Composable private fun cancelText() = Text(localized("取消"), color = Ink.ink)
@Composable private fun saveText() = Text(localized("保存"), color = Ink.ink)
@Composable private fun labelText() = Text(localized("备注"))
@Composable private fun labelPlaceholder() = Text(localized("你自己认的名字"))
@Composable private fun baseURLLabel() = Text(localized("接口地址（标准对话接口，含 /v1）"))
@Composable private fun deleteText() = Text(localized("删除账户"), color = Ink.redPen)
@Composable private fun dialogText() = Text(localized("key 也会一起删掉；绑着它的分工要重选。"))
@Composable private fun missingTitle() = Text(localized("账户"))
@Composable private fun backText() = Text(localized("返回"), color = Ink.ink)
/**
 * The scaffold padding is applied first, then 20dp more, so the text clears the top bar.
 */
@Composable private fun missingBody(padding: PaddingValues) =
    Text(localized("这个账户已经不在了。"), Modifier.padding(padding).padding(20.dp), color = Ink.inkMuted)
@Composable private fun probeModelLabel() = Text(localized("测试用模型名"))
