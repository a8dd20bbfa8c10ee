package dordarex.android.storage

/** An independently installed bundle of model files, described by its own manifest and
 *  marked as installed by its own marker file. */
enum class ModelPack(
    val manifestName: String,
    val marker: String,
    val files: List<String>,
) {
    /** The base pack every install needs. */
    BASE("models.json", ModelStore.INSTALLED, ModelStore.FILES),

    /** English addition, needed only when the locale is English. */
    ENGLISH("models-en.json", "installed-en.json", ModelStore.EN_FILES);

    /**
     * needed() matches by prefix, so "en", "en-US" and "en_GB" all add ENGLISH; the check is
     * case-sensitive, so "EN" does not.
     */
    companion object {
        /** Packs an install for [locale] needs, base first. */
        fun needed(locale: String): List<ModelPack> =
            if (locale.startsWith("en")) listOf(BASE, ENGLISH) else listOf(BASE)
    }
}
