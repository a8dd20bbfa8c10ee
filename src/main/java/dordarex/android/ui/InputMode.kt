package dordarex.android.ui

/**
 * Whether input is enabled, together with a hint text to show.
 */
class InputMode(val enabled: Boolean, val hint: String)
