package pa.gobeyond.staff

import android.content.Context

object Push {
    /**
     * Runs on FCM's worker thread. Signed in, the token goes out with the device registration;
     * signed out, it is kept for the registration at the next sign-in. A failure is not thrown.
     */
    fun registerToken(context: Context, token: String) {
        val api = Api(context)
        if (api.signedIn()) runCatching { api.register(token) } else api.secure.write("push_token", token)
    }
}
