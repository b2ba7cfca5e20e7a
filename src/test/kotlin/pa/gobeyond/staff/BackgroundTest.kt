/*
 * Drives InboxSyncJob and StaffMessagingService the way the platform would, building them as
 * Robolectric services against stub servers and a signed-in Api. It checks their effects in the
 * shadow NotificationManager, the stub server's records and the JobScheduler. runJob starts the
 * job and waits until it reports finished without asking to be rescheduled. push sends a data
 * message carrying this installation's id and a chosen session generation. The tests look up
 * notification id 10 and job id 41.
 */
package pa.gobeyond.staff

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StaffServer
import stubs.Stubs

/** The inbox sync job (J8) and push messages (J9, J10), entered as the platform enters them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes a fresh shadow of the notification service.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var api: Api

    @Before fun signedIn() {
        freshServers()
        api = signIn(context)
    }

    private fun runJob() {
        val job = Robolectric.buildService(InboxSyncJob::class.java).create().get()
        job.onStartJob(mock(JobParameters::class.java))
        // The job finishes off the calling thread, so settle waits until the shadow marks it
        // finished.
        settle { shadowOf(job).isJobFinished }
        assertFalse(shadowOf(job).isRescheduleNeeded)
    }

    private fun push(generation: String): Unit = Robolectric.buildService(StaffMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("staff@fcm.googleapis.com").setData(mapOf("schema_version" to "1",
            "installation_id" to api.installation, "session_generation" to generation, "notification_id" to "n1")).build())

    @Test fun syncNotifiesOfUnreadItemsReportsPresenceAndCancelsWhenAllIsRead() {
        // With presence on, one run should both post the unread notification and send one presence
        // record whose source is android_wifi.
        api.settings.edit().putBoolean("wifi_presence", true).commit()
        StaffServer.inbox += item("n1", "Rota", expires = "2099-01-01T00:00:00Z")
        runJob()
        assertEquals("inbox", notifications.getNotification(10).channelId)
        assertEquals("android_wifi", StaffServer.presence.single().getString("source"))
        // The same id now marked read replaces the item, and the next run removes notification 10.
        StaffServer.inbox += item("n1", "Rota", read = true)
        runJob()
        assertNull(notifications.getNotification(10))
    }

    @Test fun aPushForAnUnreadItemOfThisSessionNotifies() {
        StaffServer.inbox += item("n1", "Rota")
        // A generation that is not this device's is ignored, so nothing is posted.
        push("another session")
        assertNull(notifications.getNotification(10))
        // The generation the stub stored for this installation is accepted, and the notification
        // text is the notification_update string.
        push(StaffServer.devices.getValue(api.installation).getString("session_generation"))
        assertEquals(context.getString(R.string.notification_update), notifications.getNotification(10).extras.getString("android.text"))
    }

    @Test fun aPushWhoseFetchFailsSchedulesTheSync() {
        val generation = StaffServer.devices.getValue(api.installation).getString("session_generation")
        // With the servers stopped the push cannot fetch the inbox, so the fallback is pending job
        // 41.
        Stubs.stop()
        try { push(generation) } finally { Stubs.start() }
        assertNotNull(context.getSystemService(JobScheduler::class.java).getPendingJob(41))
    }

    @Test fun aNewTokenIsRegisteredWithTheDevice() {
        // Signed in, a new token reaches the stub's device record right away.
        Robolectric.buildService(StaffMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", StaffServer.devices.getValue(api.installation).getString("push_token"))
    }
}
