/*
 * Checks that WorkKeeper mirrors a flow of work status into a single ongoing notification.
 * Collecting on Dispatchers.Unconfined handles each new value right away, so each assertion can
 * follow its assignment without waiting. A null status means no work and no notification.
 */
package dordarex.android.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkKeeperTest {
    @Test
    fun runningWorkStaysInFrontUntilItEnds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val active = MutableStateFlow<WorkStatus?>(null)
        // The keeper is not referenced again, so the test observes it only through the
        // notifications it posts.
        WorkKeeper(context, active, CoroutineScope(Dispatchers.Unconfined))
        assertTrue(manager.allNotifications.isEmpty())

        active.value = WorkStatus("片", "剪辑师在剪")
        val shown = manager.allNotifications.single()
        assertEquals("剪辑师在剪", shown.extras.getString(Notification.EXTRA_TEXT))
        // The notification is ongoing, so it cannot be swiped away while the work runs.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        active.value = WorkStatus("片", "正在导出… 40%")
        // A new status updates the same notification, and there is still only one.
        assertEquals("正在导出… 40%", manager.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))

        active.value = null
        // Clearing the status removes the notification.
        assertTrue(manager.allNotifications.isEmpty())
    }
}
