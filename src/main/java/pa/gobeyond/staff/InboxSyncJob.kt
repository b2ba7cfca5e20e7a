/*
 * Checks in the background whether the signed-in user has unread, unexpired inbox entries, and
 * then posts or clears one notification. schedule registers the job as persisted, periodic every
 * 15 minutes, needing any network; cancel removes it. onStartJob passes the work to a
 * single-thread executor and returns true, so the job stays active until the worker calls
 * jobFinished. onStopJob interrupts that worker. All work runs under the Api class lock, so it
 * never overlaps other code that synchronizes on that same object.
 */
package pa.gobeyond.staff

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class InboxSyncJob : JobService() {
  /**
   * One thread, so a start that arrives while a sync is running waits in the queue instead of
   * running alongside it.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private var task: Future<*>? = null
  override fun onStartJob(params: JobParameters): Boolean {
    task = executor.submit {
      val ok = try {
        synchronized(Api::class.java) {
          val api = Api(this)
          if (api.signedIn()) {
            // Presence reporting is opt-in, and its failures are swallowed so they never fail the
            // inbox sync.
            if (api.settings.getBoolean("wifi_presence", false)) runCatching { Presence.observe(this) }
            // This snapshot is compared after allInbox returns. Any change makes unread false, so
            // the notification is cleared instead of being shown for another session.
            val generationAtStart = api.secure.read("session_generation")
            // For expires_at, the literal string "null" is passed to Security.expired as a real
            // null.
            val inbox = api.allInbox()
            // The inbox only counts if the same session is still active after fetching it.
            val unread = api.signedIn() && generationAtStart == api.secure.read("session_generation") && inbox.any { entry ->
              entry.isNull("read_at") && entry.optString("expires_at").takeUnless { it == "null" }.let(Security::expired).not()
            }
            val manager = getSystemService(NotificationManager::class.java)
            // Creating a channel with an existing id does not duplicate it, so this runs on every
            // sync.
            manager.createNotificationChannel(NotificationChannel("inbox", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT))
            // Nothing unread removes notification 10. Unread items with notifications disabled
            // leave everything untouched.
            if (!unread || !manager.areNotificationsEnabled()) {
              if (!unread) manager.cancel(10)
            } else {
              // A fixed request code plus FLAG_UPDATE_CURRENT reuses one PendingIntent and
              // refreshes its extras.
              val open = PendingIntent.getActivity(
                this,
                10,
                Intent(this, MainActivity::class.java).putExtra("screen", "Inbox"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
              )
              // Reusing id 10 updates a single notification, and setOnlyAlertOnce keeps those
              // updates silent.
              manager.notify(
                10,
                Notification.Builder(this, "inbox")
                  .setSmallIcon(R.drawable.ic_notification)
                  .setContentTitle(getString(R.string.app_name))
                  .setContentText("Unread updates in your staff inbox")
                  .setContentIntent(open)
                  .setAutoCancel(true)
                  .setOnlyAlertOnce(true)
                  .setVisibility(Notification.VISIBILITY_PRIVATE)
                  .build()
              )
            }
          }
        }
        // A signed-out user also counts as success.
        true
      } catch (_: Exception) { false }
      // Any exception asks the scheduler to reschedule this run.
      jobFinished(params, !ok)
    }
    // True means the work continues on the executor after this returns.
    return true
  }
  /**
   * Interrupts the worker, and returning true requests a reschedule.
   */
  override fun onStopJob(params: JobParameters): Boolean { task?.cancel(true); return true }
  override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
  companion object {
    private const val JOB_ID = 41
    fun schedule(context: Context) {
      // The fixed JOB_ID makes a repeat call replace the existing job instead of adding a second
      // one.
      context.getSystemService(JobScheduler::class.java).schedule(JobInfo.Builder(JOB_ID, ComponentName(context, InboxSyncJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(TimeUnit.MINUTES.toMillis(15)).setPersisted(true).build())
    }
    /**
     * cancelAll clears every notification of this app, not just id 10.
     */
    fun cancel(context: Context) { context.getSystemService(JobScheduler::class.java).cancel(JOB_ID); context.getSystemService(NotificationManager::class.java).cancelAll() }
  }
}
