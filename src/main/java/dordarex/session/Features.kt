package dordarex.session

/** Build-time feature switches. */
object Features {

    /** Background music support; currently off. */
    const val music = false
}
