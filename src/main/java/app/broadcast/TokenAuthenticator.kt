package app.broadcast

import android.content.Context
import android.text.TextUtils
import app.broadcast.ApiClient.AuthService
import app.util.AppPrefs
import app.util.SolleDorUtils
import me.solledor.android.SolleDorApp
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import kotlinx.coroutines.runBlocking

/**
 * Try and refresh the token.
 * If not available kick out of the app.
 */
class TokenAuthenticator(private val context: Context) : Authenticator {
    /**
     * Returning null makes OkHttp stop and deliver the 401 response; returning a request retries
     * with it.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // do not retry calls to the sessions endpoint
        if (response.request().url().encodedPath().contains("sessions")) {
            // Requests whose path contains "sessions" are never retried with a new token.
            return null
        }

        // check if we have a token, if we don't kick user out
        val accessToken = AppPrefs.getToken()
        if (TextUtils.isEmpty(accessToken)) {
            SolleDorUtils.logOutAndRestart(context)
            return null
        }

        // added to make sure only one call per multiple simultaneous requests
        synchronized(this) {
            // refresh our token (if possible)
            // check if something changes that
            // might trigger a retry
            val currentAccessToken = AppPrefs.getToken()

            // A request sent without an Authorization header had no token to replace, so its 401
            // is passed through unchanged.
            val retry = response.request().header("Authorization") != null
            if (!retry)
                return null

            // Another thread stored a new token while this one waited on the lock, so reuse it
            // instead of refreshing again.
            if (currentAccessToken != accessToken) {
                val builder = response.request().newBuilder()
                        .removeHeader("Authorization")
                        .addHeader("Authorization", "Bearer $currentAccessToken")
                return builder.build()
            }

            // refresh the auth
            val refreshedToken = fetchRefreshToken()

            // check if access token is available from refresh call
            if (TextUtils.isEmpty(refreshedToken)) {
                SolleDorUtils.logOutAndRestart(context)
                return null
            }

            // retry only when the refresh produced a different token
            if (refreshedToken != accessToken) {
                // edit the request with new auth info
                // as the header for our retry attempt
                val newRequest = response.request().newBuilder()
                        .removeHeader("Authorization")
                        .addHeader("Authorization", "Bearer $refreshedToken")
                        .build()

                return newRequest
            }

            // The refresh returned the same token that just failed, so retrying would only repeat
            // the 401.
            return null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun fetchRefreshToken(): String {
        // Any failure below, including a null response body, leaves this empty, which the caller
        // treats as a logout.
        var accessToken = ""
        try {
            val refreshToken = AppPrefs.getRefreshToken().orEmpty()
            if (TextUtils.isEmpty(refreshToken)) {
                return ""
            }
            // Call our api sync here to handle the refresh process
            // of making the new call
            runBlocking {
                val body: MutableMap<String, String> = HashMap()
                body["refresh_token"] = refreshToken

                val loginResult = AuthService.refreshToken(body).execute().body()!!

                val email = loginResult.email
                accessToken = loginResult.accessToken
                val userId: String = loginResult.userId
                SolleDorApp.getInstance().appState.setCurrentUsername(email)
                SolleDorApp.getInstance().appState.setCurrentToken(accessToken)
                SolleDorApp.getInstance().appState.setCurrentUserId(userId)

                // update the shared preferences
                AppPrefs.setUserName(email)
                // Storing the new token lets threads waiting on the lock take the reuse branch.
                AppPrefs.setToken(accessToken)
                AppPrefs.setUserId(userId)
                AppPrefs.setRefreshToken(loginResult.getRefreshToken())
            }
        } catch (ignored: Exception) {
        }
        return accessToken
    }
}
