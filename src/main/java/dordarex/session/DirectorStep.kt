/*
 * Progress entry pairing a tool identifier with a summary shown while planning.
 */
package dordarex.session

data class DirectorStep(val tool: String, val summary: String)
