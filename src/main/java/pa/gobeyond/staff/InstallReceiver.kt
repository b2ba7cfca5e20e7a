/*
 * Receives PackageInstaller session status broadcasts and turns them into UI. A pending
 * confirmation prompt is launched, success shows a toast, and every other status shows a failure
 * toast.
 */
package pa.gobeyond.staff

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class InstallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without a status falls back to STATUS_FAILURE and gets the failure toast.
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        @Suppress("DEPRECATION") val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // A receiver has no activity task, so NEW_TASK is required; launch errors are ignored.
        if (prompt != null) runCatching { context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      }
      PackageInstaller.STATUS_SUCCESS -> Toast.makeText(context, "App installed. Refresh Apps to see its version.", Toast.LENGTH_LONG).show()
      else -> Toast.makeText(context, "Installation did not complete. Refresh Apps and try again.", Toast.LENGTH_LONG).show()
    }
  }
}
