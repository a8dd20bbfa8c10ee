/*
 * Number and text helpers: rounding half away from zero, comparing durations at millisecond
 * precision, formatting seconds as a "M:SS" clock, and counting the characters that are neither
 * Unicode punctuation nor whitespace. Each top-level function has a same-named extension wrapper.
 * The wrapper carries its own @JvmName because both forms would otherwise compile to the same JVM
 * signature.
 */
package dordarex.protocol

import kotlin.math.ceil
import kotlin.math.floor

/** half-away-from-zero rounding via floor and ceil */
fun roundHalfAwayFromZero(x: Double): Double =
    if (x >= 0.0) floor(x + 0.5) else ceil(x - 0.5)

@JvmName("roundHalfAwayFromZeroOf") fun Double.roundHalfAwayFromZero(): Double = roundHalfAwayFromZero(this)

/** millisecond comparison: round(duration*1000) >= round(threshold*1000) */
fun meets(duration: Double, threshold: Double): Boolean =
    roundHalfAwayFromZero(duration * 1000.0) >= roundHalfAwayFromZero(threshold * 1000.0)

/** clock: minutes = floor(seconds)/60, formatted "M:SS" with zero-padded seconds */
fun clock(seconds: Double): String {
    // The fractional part is dropped before splitting, so 125.9 becomes 125, giving m=2, s=5 and
    // "2:05".
    val total = floor(seconds).toInt()
    val m = total / 60
    val s = total % 60
    // Only the seconds are padded, and minutes are never wrapped into hours, so 3725 seconds gives
    // "62:05".
    return "$m:${s.toString().padStart(2, '0')}"
}

@JvmName("clockOf") fun Double.clock(): String = clock(this)

// Unicode punctuation categories
private val PUNCTUATION_CATEGORIES = setOf(
    CharCategory.CONNECTOR_PUNCTUATION,
    CharCategory.DASH_PUNCTUATION,
    CharCategory.START_PUNCTUATION,
    CharCategory.END_PUNCTUATION,
    CharCategory.INITIAL_QUOTE_PUNCTUATION,
    CharCategory.FINAL_QUOTE_PUNCTUATION,
    CharCategory.OTHER_PUNCTUATION,
)

/**
 * Symbols such as '+' or '$' fall in math or currency categories, not in this set, so they count
 * as content.
 */
fun isPunctuation(c: Char): Boolean = c.category in PUNCTUATION_CATEGORIES

@JvmName("isPunctuationOf") fun Char.isPunctuation(): Boolean = isPunctuation(this)

fun isPunctuationOrWhitespace(c: Char): Boolean = isPunctuation(c) || c.isWhitespace()

@JvmName("isPunctuationOrWhitespaceOf") fun Char.isPunctuationOrWhitespace(): Boolean = isPunctuationOrWhitespace(this)

fun contentCharacterCount(text: String): Int {
    var count = 0
    var i = 0
    while (i < text.length) {
        val c = text[i]
        // A valid surrogate pair counts once, without a category check, so "Hi, 😀!" counts 3.
        val isSurrogatePair =
            Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1])
        if (isSurrogatePair || !isPunctuationOrWhitespace(c)) count++
        i += if (isSurrogatePair) 2 else 1
    }
    return count
}

@JvmName("contentCharacterCountOf") fun String.contentCharacterCount(): Int = contentCharacterCount(this)

/**
 * An empty string returns true, because all() holds vacuously.
 */
fun isPunctuationOnly(text: String): Boolean = text.all { isPunctuationOrWhitespace(it) }
