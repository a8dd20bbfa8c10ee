/*
 * Growable float buffer that starts at 1024 or more slots, doubles when full, and returns a copy
 * trimmed to size.
 */
package dordarex.android.perception

class FloatArrayBuilder(initialCapacity: Int) {
    private var data = FloatArray(initialCapacity.coerceAtLeast(1024))
    var size = 0
        private set

    fun add(value: Float) {
        if (size == data.size) data = data.copyOf(data.size * 2)
        data[size++] = value
    }

    fun toArray(): FloatArray = data.copyOf(size)
}
