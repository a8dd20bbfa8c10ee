package dordarex.session

// Orders map entries by their string key.
class FramesSortedBy<T> : java.util.Comparator<Map.Entry<String, *>> {
    /**
     * Plain string order, so "f10" sorts before "f2".
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        kotlin.comparisons.compareValues(a.key, b.key)
}
