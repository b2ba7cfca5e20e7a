/*
 * Downloads an app listed in the catalog, checks it against its catalog entry and hands it to the
 * system package installer. install first fetches the catalog again and requires the given entry
 * to match one of its entries exactly. It then follows redirects and streams the body to a cache
 * file while hashing it. It checks package name, version, minimum SDK and the single signing
 * certificate, and for an already installed package it also requires an upgrade with the same
 * certificate. The file is committed through a PackageInstaller session whose result is broadcast
 * to InstallReceiver, and the temp file is deleted on every exit path.
 */
package pa.gobeyond.staff

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import org.json.JSONObject

class CatalogInstaller(
    private val context: Context,
    private val api: Api,
) {
    /**
     * The first failed check throws, through require or error, with a user-facing message. A
     * normal return only means the session was committed; the install outcome arrives later
     * through the broadcast.
     */
    fun install(app: JSONObject) {
        val trusted = api.catalog()
        // Matching uses CatalogVerifier.equal: key sets must agree and numbers compare by value.
        // An entry edited since the catalog was last fetched fails here.
        val current = (0 until trusted.length()).any {
            CatalogVerifier.equal(trusted.getJSONObject(it), app)
        }
        require(current) { "Catalog changed. Refresh Apps before installing." }

        val packageName = app.getString("package_name")
        val versionCode = app.getLong("version_code")
        val expectedHash = app.getString("sha256")
        val expectedSigner = app.getString("signing_sha256")
        // 64 hex characters is the length of a SHA-256 digest; either letter case passes this
        // check.
        require(expectedHash.matches(Regex("[a-fA-F0-9]{64}")) &&
            expectedSigner.matches(Regex("[a-fA-F0-9]{64}"))) {
            "This release has no verified hash and signing certificate."
        }
        val download = app.getString("download_url")
        require(Security.https(download)) { "APK downloads require HTTPS." }

        val apk = File.createTempFile("release-", ".apk", context.cacheDir)
        try {
            var downloadTarget = download
            var connection: HttpURLConnection
            // Records every URL visited so far, in order; it is passed to Security.redirect with
            // the current target and the Location header.
            val endpoints = linkedSetOf(download)
            do {
                connection = api.connection(downloadTarget)
                // Only these five codes are followed. Any other status ends the loop and is then
                // required to be 200.
                val redirect = connection.responseCode in setOf(301, 302, 303, 307, 308)
                val location = if (redirect) {
                    // Disconnects before throwing, because the finally that disconnects is only
                    // reached after the loop.
                    connection.getHeaderField("Location") ?: run {
                        connection.disconnect()
                        error("APK redirect has no destination.")
                    }
                } else null
                // Each hop closes the previous connection before opening the next, so the loop
                // exits holding only the final non-redirect response.
                if (location != null) {
                    connection.disconnect()
                    downloadTarget = Security.redirect(downloadTarget, location, endpoints)
                    endpoints.add(downloadTarget)
                }
            } while (location != null)
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                require(connection.responseCode == HttpURLConnection.HTTP_OK) { "APK download failed." }
                connection.inputStream.use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count
                            // The 256 MiB cap (268,435,456 bytes) is checked before the chunk is
                            // hashed or written, so the file never grows past it.
                            require(total <= 256L * 1024L * 1024L) { "APK is too large." }
                            digest.update(buffer, 0, count)
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // Lowercase hex with two characters per byte; a negative byte such as -1 formats
                // as "ff", not "-1".
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                require(Security.digestMatches(actual, expectedHash)) {
                    "APK checksum mismatch. Installation blocked."
                }
            } finally {
                connection.disconnect()
            }

            // The same flags are reused for the installed-package lookup, so both signer lists
            // come from the same API.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            // getPackageArchiveInfo yields null for a file it cannot parse, which becomes an error
            // here.
            val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
                ?: error("Downloaded file is not a supported APK.")
            require(archive.packageName == packageName) { "APK package does not match the catalog." }
            @Suppress("DEPRECATION")
            val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.longVersionCode
            } else archive.versionCode.toLong()
            require(archiveVersion == versionCode) { "APK version does not match the catalog." }
            // If applicationInfo is absent, the minimum becomes Int.MAX_VALUE and the check below
            // always fails.
            val minimum = archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
            require(minimum <= Build.VERSION.SDK_INT) { "This app needs a newer Android version." }
            // Exactly one certificate is accepted. Its bytes are hashed with Security.hash and
            // compared with signing_sha256.
            val archiveSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.signingInfo?.apkContentsSigners
            } else @Suppress("DEPRECATION") archive.signatures
            require(archiveSigners != null && archiveSigners.size == 1 &&
                Security.digestMatches(Security.hash(archiveSigners[0].toByteArray()), expectedSigner)) {
                "APK signing certificate mismatch. Installation blocked."
            }

            // getPackageInfo throws for an unknown package; runCatching turns that into null,
            // meaning a first install.
            val installed = runCatching {
                context.packageManager.getPackageInfo(packageName, flags)
            }.getOrNull()
            if (installed != null) {
                val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    installed.longVersionCode
                } else @Suppress("DEPRECATION") installed.versionCode.toLong()
                // The check is strict: with version 41 installed, catalog version 41 is rejected
                // and 42 passes.
                require(archiveVersion > installedVersion) {
                    "This version or a newer version is already installed."
                }
                val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    installed.signingInfo?.apkContentsSigners
                } else @Suppress("DEPRECATION") installed.signatures
                require(signers != null && signers.size == 1 &&
                    Security.digestMatches(Security.hash(signers[0].toByteArray()), expectedSigner)) {
                    "Installed app uses a different signing certificate. Ask your administrator about migration."
                }
            }

            val packageInstaller = context.packageManager.packageInstaller
            // A full install session tied to the catalog package name.
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName(packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later, asks for user confirmation even where the installer
                    // could proceed without it.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
            val sessionId = packageInstaller.createSession(params)
            try {
                // The whole file is written as one entry of known length, and fsync flushes it
                // before commit.
                packageInstaller.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0L, apk.length()).use { output ->
                        apk.inputStream().use { input -> input.copyTo(output) }
                        session.fsync(output)
                    }
                    val callback = Intent(context, InstallReceiver::class.java)
                        .setAction("pa.gobeyond.staff.INSTALL_RESULT")
                    // Android 12 and later require an explicit mutability flag; MUTABLE lets the
                    // installer add its status extras to the broadcast.
                    val callbackFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    // The session id is used as the request code, so each session gets its own
                    // PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite another session's.
                    val pending = PendingIntent.getBroadcast(context, sessionId, callback, callbackFlags)
                    session.commit(pending.intentSender)
                }
            } catch (failure: Exception) {
                // Any failure after the session exists abandons it before the exception is
                // rethrown.
                packageInstaller.abandonSession(sessionId)
                throw failure
            }
        } finally {
            apk.delete()
        }
    }
}
