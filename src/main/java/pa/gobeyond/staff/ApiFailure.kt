/*
 * Turns an HTTP status into an exception whose message is a fixed user-facing sentence for 401,
 * 403, 404, 409, 429 and 503, and a generic sentence naming any other status.
 */
package pa.gobeyond.staff

class ApiFailure(
    val status: Int,
) : Exception(
    when (status) {
        409 -> "This action conflicts with the current server state. Refresh and try again."
        401 -> "Session expired. Sign in again."
        403 -> "Your account is not authorized for this action."
        404 -> "This resource is unavailable."
        429 -> "Too many requests. Try again later."
        503 -> "This service is not configured or is temporarily unavailable."
        else -> "Server request failed (HTTP $status)."
    },
)
