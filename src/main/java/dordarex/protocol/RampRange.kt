/*
 * A start and end pair plus a flag marking whether the ramp fades in.
 */
package dordarex.protocol

data class RampRange(val start: Double, val end: Double, val fadeIn: Boolean)
