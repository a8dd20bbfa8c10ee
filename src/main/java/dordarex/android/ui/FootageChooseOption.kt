package dordarex.android.ui

import dordarex.android.session.FootageViewModel
import dordarex.footage.model.CutOption

// Forwards the chosen cut option to the view model.
private class FootageChooseOption(private val viewModel: FootageViewModel) : Function1<CutOption, Unit> {
    override fun invoke(option: CutOption) {
        // The chosen option is forwarded as received, without validation here.
        viewModel.chooseOption(option)
    }
}
