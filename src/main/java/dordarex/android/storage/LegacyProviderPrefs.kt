package dordarex.android.storage

import dordarex.brain.ProviderConfig
import android.content.Context
import java.io.File

/** 旧版单供应商偏好（名称、地址、模型各一项）；只读出来迁进账户库，迁完清掉。 */
class LegacyProviderPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 地址或模型缺一项就当没有旧配置。 */
    fun load(): ProviderConfig? {
        val baseURL = prefs.getString(BASE_URL, null)?.takeIf { it.isNotBlank() } ?: return null
        val model = prefs.getString(MODEL, null)?.takeIf { it.isNotBlank() } ?: return null
        return ProviderConfig(prefs.getString(NAME, null) ?: "", baseURL, model)
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val PREFS = "dordarex-provider"
        const val NAME = "name"
        const val BASE_URL = "baseURL"
        const val MODEL = "model"
    }
}

/** 旧版直接放在 filesDir/models 下的模型文件；现在模型在 DordaRex/models 里。 */
object LegacyModelFiles {
    fun cleanUp(filesDir: File) {
        File(filesDir, "models").takeIf { it.exists() }?.deleteRecursively()
    }
}
