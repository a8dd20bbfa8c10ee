package dordarex.android.ui

import dordarex.android.session.SessionViewModel

// Forwards retry to the view model.
private class EditorRetryAction(private val viewModel: SessionViewModel) : Function0<Unit> {
    override fun invoke() {
        // Every invocation goes to the view model instance captured at construction.
        viewModel.retry()
    }
}
