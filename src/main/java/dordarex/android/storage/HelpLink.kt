package dordarex.android.storage

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/** 帮助链接：http(s) 交给浏览器，mailto 交给邮件 App；没有能打开的 App 就只记一笔。 */
object HelpLink {
    fun open(context: Context, url: String) {
        val uri = Uri.parse(url)
        val action = if (uri.scheme == "mailto") Intent.ACTION_SENDTO else Intent.ACTION_VIEW
        try {
            context.startActivity(Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w("DordaRex", "没有能打开链接的 App：$url", e)
        }
    }
}
