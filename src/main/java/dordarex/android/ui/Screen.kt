/*
 * Defines a closed set of destinations, so a when over Screen must handle every case.
 */
package dordarex.android.ui

/** 一级导航目的地。 */
sealed class Screen {
    /**
     * Destinations without arguments are singletons, equal only to themselves and printed by name.
     */
    data object Projects : Screen()
    data object Batch : Screen()
    data object Settings : Screen()

    /** 账号页，route 指定具体子页。 */
    data class Account(val route: AccountRoute) : Screen()

    /** 创作入口。projectID 可为 null。 */
    data class Creation(val projectID: String?) : Screen()

    /** 剪辑页。 */
    data class Editor(val projectID: String) : Screen()

    /** 素材库。 */
    data class Footage(val projectID: String) : Screen()
}
