/*
 * Signs a user in by email and password through a form-based credentials flow over HTTPS. It
 * fetches a CSRF token, posts the form to the credentials callback, reads the error query
 * parameter of the returned URL, and then confirms the login with
 * NativeSessionClient.fetchSession. Every call goes through request, which sends and stores
 * cookies in the WebView CookieManager, so the token request's cookies accompany the later post.
 */
package ru.welrelia.app

import android.net.Uri
import android.webkit.CookieManager
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object NativeCredentialsClient {
    private const val BASE = "https://welrelia.ru"

    fun signIn(email: String, password: String): NativeSessionClient.Session {
        // optString returns an empty string when the key is missing, which the blank check turns
        // into a failure.
        val csrf = JSONObject(request("/api/auth/csrf")).optString("csrfToken")
        if (csrf.isBlank()) throw IllegalStateException("Не удалось получить токен авторизации")

        val form = listOf(
            "csrfToken=${encode(csrf)}",
            "email=${encode(email.trim().lowercase())}",
            "password=${encode(password)}",
            "callbackUrl=${encode("$BASE/chat.html")}",
            "json=true"
        ).joinToString("&")
        val callback = JSONObject(request("/api/auth/callback/credentials", form)).optString("url")
        // A blank URL or a URL without an error parameter yields null, the only value that lets
        // sign-in continue.
        val error = callback.takeIf { it.isNotBlank() }?.let { Uri.parse(it).getQueryParameter("error") }
        when (error) {
            "invalid-credentials", "CredentialsSignin" -> throw IllegalStateException("Неверная электронная почта или пароль.")
            "confirm-your-email" -> throw IllegalStateException("Сначала подтвердите электронную почту.")
            "exceeded-login-attempts" -> throw IllegalStateException("Слишком много попыток входа. Попробуйте позже.")
            null -> Unit
            else -> throw IllegalStateException("Не удалось войти в аккаунт NORVIK.")
        }
        // The absence of an error alone does not count as success; the fetched session must report
        // authenticated.
        return NativeSessionClient.fetchSession().also {
            if (!it.authenticated) throw IllegalStateException("Не удалось войти. Проверьте email и пароль.")
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun request(path: String, form: String? = null): String {
        val connection = URL(BASE + path).openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Redirects are not followed, so any 3xx reply fails the status check.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        CookieManager.getInstance().getCookie(BASE)?.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty("Cookie", it)
        }
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        return try {
            form?.let { connection.outputStream.use { output -> output.write(it.toByteArray()) } }
            // Cookies are copied before the status check, so even error responses still update the
            // store.
            val code = connection.responseCode
            // Mirror Set-Cookie headers into the WebView cookie store
            connection.headerFields.forEach { (name, values) ->
                if (name.equals("Set-Cookie", true)) values.forEach { CookieManager.getInstance().setCookie(BASE, it) }
            }
            CookieManager.getInstance().flush()
            if (code !in 200..299) throw IllegalStateException("Ошибка сервера авторизации: HTTP $code")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // The connection is released on both the success path and the failure path.
            connection.disconnect()
        }
    }
}
