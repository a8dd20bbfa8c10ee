/*
 * Maps vendor IDs, capabilities and probe statuses to short display strings, most passed through
 * localized. Each when has no else branch, so a new value of these types will not compile until it
 * gets a string here.
 */
package dordarex.android.ui

import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.VendorID
import dordarex.protocol.localized

/** Copy for the settings surface. */
object SettingsCopy {

    /**
     * The Latin marks skip localized, and both ARK plans share one mark.
     */
    fun vendorMark(id: VendorID): String = when (id) {
        VendorID.MINIMAX -> "M"
        VendorID.ARK_PAY_AS_YOU_GO, VendorID.ARK_AGENT_PLAN -> localized("火")
        VendorID.DEEPSEEK -> "D"
        VendorID.CUSTOM -> localized("自")
    }

    fun name(capability: Capability): String = when (capability) {
        Capability.TEXT -> localized("文本")
        Capability.MUSIC -> localized("配乐")
        Capability.IMAGE -> localized("出图")
        Capability.TTS -> localized("配音")
        Capability.VIDEO -> localized("视频生成")
    }

    fun probeText(status: ProbeResult.Status): String = when (status) {
        ProbeResult.Status.OK -> localized("通过")
        ProbeResult.Status.UNAUTHORIZED -> localized("key 不对")
        ProbeResult.Status.NOT_ENABLED -> localized("没开通")
        ProbeResult.Status.FAILED -> localized("没通过")
    }
}
