/*
 * Four moods, each pairing a lowercase id with a display label.
 */
package dordarex.footage.render

enum class Mood(val id: String, val displayName: String) {
    UPBEAT("upbeat", "轻快"),
    CALM("calm", "舒缓"),
    EPIC("epic", "激昂"),
    WARM("warm", "温暖"),
}
