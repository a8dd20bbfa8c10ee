package dordarex.android.ui

import dordarex.android.session.FootageViewModel

// Forwards export to the view model.
private class FootageExportAction(private val viewModel: FootageViewModel) : Function0<Unit> {
    override fun invoke() {
        // Every invocation goes to the view model instance captured at construction.
        viewModel.export()
    }
}
