package dordarex.android.render

/**
 * 成片画面尺寸（已按旋转元数据转正）和宽高比
 */
data class VideoInfo(
    val width: Int,
    val height: Int,
    /** width / height，预览框按它定形 */
    val aspect: Float,
)
