package pa.gobeyond.staff

import android.content.Context

/**
 * The session, the pending sign-in, the push token and the session generation, in a private
 * preferences file of their own. Writes are committed at once, because callers read them back.
 */
class SecureStore(context: Context) {
    private val preferences = context.getSharedPreferences("secure", Context.MODE_PRIVATE)

    fun read(key: String): String? = preferences.getString(key, null)

    fun write(key: String, value: String?) { preferences.edit().putString(key, value).commit() }

    fun clear() { preferences.edit().clear().commit() }
}
