package dordarex.android.perception

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

/**
 * 逐镜看图：ML Kit 图像标注，置信度 ≥ 0.1 的前 3 个英文标签。
 */
class ShotLabeler(context: Context) {

    private val app = context.applicationContext

    /** 阻塞到标注完成，不能在主线程调。标注失败不阻断，给空标签。 */
    fun labels(frame: Bitmap): List<String> {
        var labeler: ImageLabeler? = null
        return try {
            labeler = ImageLabeling.getClient(ImageLabelerOptions.Builder().setConfidenceThreshold(0.1f).build())
            Tasks.await(labeler.process(InputImage.fromBitmap(frame, 0)))
                .sortedByDescending { it.confidence }
                .take(3)
                .map { it.text }
        } catch (_: Exception) {
            emptyList()
        } finally {
            labeler?.close()
        }
    }
}
