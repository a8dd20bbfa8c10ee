// Stand-in for ML Kit image labeling (ML Kit is not served on Maven Central); only the members
// the app calls. No objects are recognised: the labels are the picture's plain colours and
// brightness, each with the share of pixels that carry it as confidence.
package com.google.mlkit.vision.label

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable

class ImageLabel(val text: String, val confidence: Float)

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions) = ImageLabeler(options.confidenceThreshold)
}

class ImageLabeler(private val threshold: Float) : Closeable {
    private val hues = listOf("red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink")

    fun process(image: InputImage): Task<List<ImageLabel>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val counts = HashMap<String, Int>()
        val hsv = FloatArray(3)
        for (p in pixels) {
            Color.colorToHSV(p, hsv)
            val name = when {
                hsv[2] < 0.2f -> "dark"
                hsv[1] < 0.2f -> if (hsv[2] > 0.8f) "white" else "gray"
                else -> hues[((hsv[0] + 22.5f) / 45f).toInt() % hues.size]
            }
            counts[name] = (counts[name] ?: 0) + 1
        }
        val labels = counts.map { (name, count) -> ImageLabel(name, count.toFloat() / pixels.size.coerceAtLeast(1)) }
            .filter { it.confidence >= threshold }
        return Tasks.forResult(labels)
    }

    override fun close() = Unit
}
