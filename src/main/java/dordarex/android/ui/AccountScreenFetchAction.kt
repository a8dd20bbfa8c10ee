package dordarex.android.ui

import dordarex.android.AppGraph
import dordarex.android.storage.AccountForm
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Reference to AccountScreen's local model-fetch action.
internal class AccountScreenFetchAction(
    private val requestKey: String,
    private val scope: CoroutineScope,
    private val formDelegate: MutableState<AccountForm>,
    private val statusDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val graph: AppGraph
    ) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor's (form, status, busy), so keep it
        // matched to fetchModels.
        `AccountScreen$fetchModels`(requestKey, scope, formDelegate, statusDelegate, busyDelegate, graph)
    }
}
