package dordarex.android.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** 把项目缩略图文件按 168 缩放解码成 ImageBitmap，解码失败时返回 null。 */
internal fun projectThumbnailBitmap(handle: File): ImageBitmap? =
    decodeScaled(handle, 168)?.asImageBitmap()
