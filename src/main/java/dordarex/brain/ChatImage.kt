/*
 * Holds one encoded JPEG and its caption, with equality and hashing by byte content.
 */
package dordarex.brain

/**
 * **定义**：Chat-completions 请求里携带的一张配图（用户消息/工具结果裁图）。
 *
 * @property jpeg 已编码好的 JPEG 字节
 * @property caption 紧挨在这张图前发出的一段文本说明（可为空串）
 */
class ChatImage(
    val jpeg: ByteArray,
    val caption: String,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is ChatImage) return false
        // Arrays compare by reference, so contentEquals lets equal bytes match.
        return caption == other.caption && jpeg.contentEquals(other.jpeg)
    }

    override fun hashCode(): Int {
        var result = caption.hashCode()
        result = 31 * result + jpeg.contentHashCode()
        return result
    }
}
