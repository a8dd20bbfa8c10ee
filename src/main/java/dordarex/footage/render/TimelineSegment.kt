package dordarex.footage.render

import dordarex.footage.resolve.PlacedRange

/** A [PlacedRange] with its cumulative placement on the output timeline (seconds). */
data class TimelineSegment(val range: PlacedRange, val start: Double, val end: Double)
