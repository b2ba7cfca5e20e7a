/*
 * Shows a generic inbox notification in response to an FCM data message, but only when the
 * message's schema, installation and session generation match the stored signed-in state. It looks
 * up the referenced item through Api, checks the session again after that lookup, and skips
 * expired or already-read items. Any exception hands the work to InboxSyncJob.
 */
package pa.gobeyond.staff

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives content-free FCM wake-ups only for a currently persisted matching signed-in context. */
class StaffMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Push.registerToken(this, token)
    override fun onMessageReceived(message: RemoteMessage) {
        // Holds the monitor on Api's class object, so this block cannot interleave with other
        // blocks synchronized on it.
        synchronized(Api::class.java) {
            val api = Api(this)
            // A missing session_generation is rejected here, so an absent stored value cannot
            // match an absent field.
            if (!api.signedIn() || message.data["schema_version"] != "1" || message.data["installation_id"] != api.installation || message.data["session_generation"] == null || message.data["session_generation"] != api.secure.read("session_generation")) return
            val sessionAtReceipt = api.secure.read("session_generation")
            val id = message.data["notification_id"] ?: return
            try {
                val item = api.allInbox().firstOrNull { it.optString("id") == id } ?: return
                // A sign-out or session change during the inbox fetch drops the message.
                if (!api.signedIn() || sessionAtReceipt != api.secure.read("session_generation")) return
                // optString returns the text "null" for a JSON null, so that text is turned back
                // into a Kotlin null.
                val expiry = item.optString("expires_at").takeIf { it != "null" }
                if (Security.expired(expiry) || !item.isNull("read_at")) return
                val manager = getSystemService(NotificationManager::class.java)
                manager.createNotificationChannel(NotificationChannel("inbox", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT))
                if (!manager.areNotificationsEnabled()) return
                val open = PendingIntent.getActivity(this, 10, Intent(this, MainActivity::class.java).putExtra("screen", "Inbox"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // The fixed id 10 makes each wake-up replace the previous notification, and the
                // text is a fixed string rather than the item's content.
                manager.notify(10, Notification.Builder(this, "inbox").setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_update)).setContentIntent(open).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setOnlyAlertOnce(true).build())
            } catch (e: Exception) { InboxSyncJob.schedule(this) }
        }
    }
}
