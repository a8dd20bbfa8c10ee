package dordarex.android.storage

import dordarex.protocol.localized
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/** 模型日志的导出、清空，以及设置页底部的构建号。 */
object LogFiles {
    /** 经 FileProvider（"<包名>.files"）把日志文件交给系统分享面板。 */
    fun shareIntent(context: Context, file: File): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, localized("爱剪模型日志"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, localized("导出模型日志…"))
    }

    fun buildLabel(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return localized("构建 %s (%d)", info.versionName ?: "", PackageInfoCompat.getLongVersionCode(info))
    }

    /** 删掉日志文件；下一条日志会重新建。 */
    fun clear(file: File) {
        file.delete()
    }
}
