package dordarex.footage.render

/**
 * Maps a BGM mood description to one of the bundled tracks.
 */
object MusicLibrary {

    /** The fixed name prefix marking a bundled track, e.g. `"library:warm"`. */
    const val libraryPrefix = "library:"

    /** True when [mood] asks for no background music. */
    fun isNone(mood: String): Boolean {
        val s = mood.trim().lowercase()
        // A blank mood counts as none, since trimming leaves an empty string.
        if (s in noneWords) return true
        // A negating prefix alone is not enough; the text must also mention music, so "不要配乐"
        // counts as none but "不安" does not.
        if (nonePrefixes.any { s.startsWith(it) }) return musicWords.any { s.contains(it) }
        return false
    }

    /** Pick the track that best fits [description]; defaults to [Mood.CALM]. */
    fun mood(description: String): Mood {
        val d = description.lowercase()
        // Buckets are checked in order, so a description matching several moods takes the
        // earliest; matching is by substring.
        for ((mood, keywords) in keywords) if (keywords.any { d.contains(it) }) return mood
        return Mood.CALM
    }

    /** The canonical asset name for [mood], e.g. "library:warm". */
    fun fileName(mood: Mood): String = "$libraryPrefix${mood.id}"

    /** The mood encoded in a bundled track name, or null for a custom / unknown file. */
    fun moodOf(fileName: String?): Mood? {
        if (fileName == null || !fileName.startsWith(libraryPrefix)) return null
        val id = fileName.removePrefix(libraryPrefix)
        // An id matching no mood after the prefix is treated like a custom file.
        return Mood.entries.firstOrNull { it.id == id }
    }

    private val noneWords = setOf("", "无", "不配乐", "不配", "none", "no")
    private val nonePrefixes = listOf("无", "不", "没")
    private val musicWords = listOf("配乐", "音乐", "bgm")

    /** Keyword buckets per mood, in order; first match wins. */
    private val keywords: List<Pair<Mood, List<String>>> = listOf(
        Mood.UPBEAT to listOf("轻快", "欢快", "活泼", "阳光", "明快", "快乐", "跳跃",
            "upbeat", "happy", "cheerful", "fun", "energetic", "bright"),
        Mood.EPIC to listOf("激昂", "大气", "史诗", "壮阔", "燃", "澎湃", "震撼",
            "epic", "cinematic", "powerful", "dramatic", "grand"),
        Mood.WARM to listOf("温暖", "治愈", "温馨", "感动", "怀旧", "柔软",
            "warm", "heartwarming", "nostalgic", "gentle", "cozy"),
        Mood.CALM to listOf("舒缓", "平静", "安静", "轻柔", "放松", "宁静", "悠闲",
            "calm", "relaxed", "ambient", "peaceful", "chill", "soft")
    )
}
