package dordarex.android.work

import dordarex.protocol.localized
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 有活在跑时，把它的状态挂在一条常驻通知上（Android 13+ 要 POST_NOTIFICATIONS，编辑页会申请）；
 * [activeWork] 变回 null 就撤掉通知。
 */
class WorkKeeper(context: Context, activeWork: StateFlow<WorkStatus?>, scope: CoroutineScope) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, localized("剪辑进度"), NotificationManager.IMPORTANCE_LOW).apply {
                description = localized("编导、剪辑师、导出正在进行时的提示")
            },
        )
        scope.launch {
            activeWork.collect { status ->
                if (status == null) manager.cancel(ID) else manager.notify(ID, notification(status))
            }
        }
    }

    private fun notification(status: WorkStatus): Notification {
        // 点通知回到 App。
        val open = app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
            PendingIntent.getActivity(app, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(status.title)
            .setContentText(status.text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private companion object {
        const val CHANNEL = "work"
        const val ID = 1
    }
}
