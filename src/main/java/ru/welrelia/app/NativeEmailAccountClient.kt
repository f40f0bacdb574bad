/*
 * Sends the account sign-up and password-reset requests to the site's JSON API. Both public calls
 * build a JSONObject body and pass it to post. post makes a blocking HTTPS POST, so on Android
 * these calls must run off the main thread. It returns the body of a 2xx response and turns any
 * other status into an IllegalStateException.
 */
package ru.welrelia.app

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object NativeEmailAccountClient {
    private const val BASE = "https://welrelia.ru"

    /** Returns true when the new account must confirm its email before it can sign in. */
    fun register(name: String, slug: String, email: String, password: String): Boolean {
        val body = JSONObject()
            .put("name", name)
            .put("team", slug)
            .put("email", email)
            .put("password", password)
        // The result is true only when the response has a data object whose confirmEmail is true;
        // a missing data object gives false.
        return JSONObject(post("/api/auth/join", body)).optJSONObject("data")?.optBoolean("confirmEmail") == true
    }

    /**
     * The response body is ignored; returning without an exception means the server answered 2xx.
     */
    fun forgotPassword(email: String) {
        post("/api/auth/forgot-password", JSONObject().put("email", email))
    }

    private fun post(path: String, body: JSONObject): String {
        val connection = URL(BASE + path).openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Redirects are not followed, so a 3xx status goes to the error branch below.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        return try {
            // Kotlin's toByteArray encodes UTF-8, matching the charset in the Content-Type header.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // The server's own message is kept so that callers can match it.
                val raw = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // The message is taken only from a body shaped like {"error":{"message":...}};
                // otherwise the fallback names the status, e.g. "HTTP 500".
                val message = runCatching { JSONObject(raw).getJSONObject("error").getString("message") }.getOrNull()
                throw IllegalStateException(message ?: "Ошибка сервера авторизации: HTTP $code")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both paths, including after the error branch throws.
            connection.disconnect()
        }
    }
}
