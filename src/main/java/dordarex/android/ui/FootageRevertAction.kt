package dordarex.android.ui

import dordarex.android.session.FootageViewModel

// Forwards revert to the view model.
private class FootageRevertAction(private val viewModel: FootageViewModel) : Function0<Unit> {
    override fun invoke() {
        // Every invocation goes to the view model instance captured at construction.
        viewModel.revert()
    }
}
