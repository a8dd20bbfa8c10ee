/*
 * Lists the generation capabilities, each with a lowercase serialized name and a localized display
 * label.
 */
package dordarex.brain.capabilities

import dordarex.protocol.localized
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 能力用途。
 */
@Serializable
enum class Capability {
    /**
     * Serialized data, such as the keys of Bindings routes, carries these SerialName values rather
     * than the constant names.
     */
    @SerialName("text") TEXT,    // 文本生成
    @SerialName("music") MUSIC, // 音乐生成
    @SerialName("image") IMAGE, // 图像生成
    @SerialName("tts") TTS,     // 语音合成（配音）
    @SerialName("video") VIDEO, // 视频生成
    ;

    /** 能力的本地化显示名。 */
    val displayName: String
        get() = when (this) {
            // With no else branch, a new constant fails to compile until it gets a label here.
            TEXT -> localized("文本")
            MUSIC -> localized("配乐生成")
            IMAGE -> localized("出图")
            TTS -> localized("配音")
            VIDEO -> localized("视频生成")
        }
}
