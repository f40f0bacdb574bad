/*
 * Checks a payment's outcome by sending a GET request with the WebView's stored session cookie,
 * then turns the JSON reply into a PaymentStatus. fetchStatus validates the id and requires a
 * cookie, and it throws IllegalStateException for a missing login, a 404 or any other non-200
 * code. It does blocking network I/O, so callers must run it off the main thread and catch its
 * exceptions.
 */
package ru.welrelia.app

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object NativePaymentStatusClient {
    data class PaymentStatus(
        val status: String,
        val complete: Boolean,
        val plan: String,
        val amount: String,
        val teamSlug: String?,
    ) {
        /**
         * Both fields are needed: "succeeded" with complete false counts as none of the three
         * outcomes.
         */
        val isSuccessful: Boolean get() = status == "succeeded" && complete
        val isCanceled: Boolean get() = status == "canceled"
        val isFailed: Boolean get() = status == "failed"
    }

    /**
     * A non-matching id fails in require with IllegalArgumentException before any network call, so
     * only hex digits and hyphens reach the unencoded query string.
     */
    fun fetchStatus(returnId: String): PaymentStatus {
        // returnId must be a UUID
        require(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}").matches(returnId)) {
            "Некорректный идентификатор платежа"
        }

        // A null or blank cookie both lead to the login error.
        val cookie = CookieManager.getInstance().getCookie("https://welrelia.ru")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Необходимо войти в аккаунт Sampleapp")
        val connection = (URL("https://welrelia.ru/api/payments/return-status?returnId=$returnId")
            .openConnection() as HttpsURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = "GET"
            // A 3xx reply is not followed, so it lands in the non-200 error.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Cookie", cookie)
            setRequestProperty("User-Agent", "SampleappAndroidApp/1.0")
        }
        try {
            // Reading responseCode sends the request.
            val code = connection.responseCode
            if (code == 404) throw IllegalStateException("Платёж не найден")
            if (code != 200) throw IllegalStateException("Не удалось проверить платёж (HTTP $code)")
            val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            // a JSON null comes back from optString as the text "null"
            val slug = json.optString("teamSlug")
            // Missing keys fall back to defaults, so a partial reply yields a status whose three
            // flags are all false.
            return PaymentStatus(
                status = json.optString("status", "unknown"),
                complete = json.optBoolean("complete", false),
                plan = json.optString("plan", ""),
                amount = json.optString("amount", ""),
                teamSlug = slug.takeIf { it.isNotBlank() && it != "null" },
            )
        } finally {
            connection.disconnect()
        }
    }
}
