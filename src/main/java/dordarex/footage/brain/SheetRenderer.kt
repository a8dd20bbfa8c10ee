package dordarex.footage.brain

/** 把一组定格帧拼成一页联络表图。 */
interface SheetRenderer {
    /**
     * Renders one page from the given entries; returns that page's image bytes, or null when the
     * page could not be drawn.
     */
    fun draw(group: List<ContactSheet.Entry>): ByteArray?
}
