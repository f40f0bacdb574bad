/*
 * Reads the current session with one GET that carries the WebView cookie jar's cookies for the
 * site, then maps the JSON reply into Session. Redirects are not followed, so a redirect counts as
 * failure and throws, the same as any non-200 status.
 */
package ru.welrelia.app

import android.webkit.CookieManager
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object NativeSessionClient {
    data class Session(
        val authenticated: Boolean,
        val userId: String,
        val name: String,
        val balance: String,
        val teamSlug: String?,
        val billingUrl: String?,
    )

    fun fetchSession(): Session {
        val url = URL("https://welrelia.ru/api/chat/session")
        val connection = url.openConnection() as HttpsURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        /**
         * The Cookie header is set only when the cookie manager holds cookies for the site.
         */
        CookieManager.getInstance().getCookie("https://welrelia.ru")?.let {
            connection.setRequestProperty("Cookie", it)
        }
        try {
            if (connection.responseCode != 200) error("Ошибка проверки сессии")
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            // A missing user object gives an empty userId and name.
            val user = json.optJSONObject("user")
            return Session(
                authenticated = json.optBoolean("authenticated"),
                userId = user?.optString("id").orEmpty(),
                name = user?.optString("name").orEmpty(),
                balance = json.optString("balance", "0"),
                teamSlug = json.optString("teamSlug").takeIf { it.isNotBlank() && it != "null" },
                billingUrl = json.optString("billingUrl").takeIf { it.isNotBlank() && it != "null" },
            )
        } finally {
            connection.disconnect()
        }
    }
}
