package dordarex.android.ui

import dordarex.android.AppGraph
import dordarex.android.storage.AccountForm
import dordarex.brain.capabilities.Vendor
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Reference to AccountScreen's local probe action.
internal class AccountScreenProbeAction(
    private val requestKey: String,
    private val scope: CoroutineScope,
    private val busyDelegate: MutableState<Boolean>,
    private val statusDelegate: MutableState<String>,
    private val vendor: Vendor,
    private val graph: AppGraph,
    private val formDelegate: MutableState<AccountForm>
    ) : () -> Unit {
    /**
     * This forwards the captured key, scope, busy and status state, vendor, graph and form to the
     * probe, so it can be passed as a plain () -> Unit.
     */
    override fun invoke() {
        `AccountScreen$probe`(requestKey, scope, busyDelegate, statusDelegate, vendor, graph, formDelegate)
    }
}
