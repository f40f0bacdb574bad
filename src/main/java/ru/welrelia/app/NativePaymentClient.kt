/*
 * Creates a checkout on the server and returns the payment page URL. createPayment first validates
 * the plan and team slug and takes the session cookies stored for the site. It then posts a JSON
 * body over HTTPS and accepts only an HTTP 200 reply whose url field parses as an https link with
 * a host.
 */
package ru.welrelia.app

import android.net.Uri
import android.webkit.CookieManager
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object NativePaymentClient {
    private const val CHECKOUT_ENDPOINT = "https://welrelia.ru/api/create-payment"
    /**
     * Plans accepted by createPayment; any other value fails the require before any network work.
     */
    private val allowedPlans = setOf("1m", "3m", "10m", "starter", "basic", "pro")
    /**
     * Only these plans may ask the server to save the payment method; for every other plan the
     * flag is sent as false.
     */
    private val monthlyPlans = setOf("starter", "basic", "pro")

    @Throws(IOException::class, JSONException::class)
    fun createPayment(
        plan: String,
        teamSlug: String,
        savePaymentMethod: Boolean = false,
    ): String {
        require(plan in allowedPlans) { "Неизвестный тариф" }
        // The slug must be 1 to 63 letters, digits or hyphens: "team-1" passes, while "a_b" fails.
        require(teamSlug.matches(Regex("[A-Za-z0-9-]{1,63}"))) { "Некорректная команда" }
        // Without a non-blank cookie header the call stops here, before any connection is opened.
        val cookies = CookieManager.getInstance().getCookie("https://welrelia.ru")
            ?.takeIf(String::isNotBlank)
            ?: error("Необходимо войти в аккаунт WELRELIA")

        val connection = (URL(CHECKOUT_ENDPOINT).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "POST"
            // Redirects are not followed, so a 3xx reply ends in the non-200 error below.
            instanceFollowRedirects = false
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "WELRELIAAndroidApp/1.0")
            setRequestProperty("Cookie", cookies)
        }
        try {
            val body = JSONObject()
                .put("plan", plan)
                .put("teamSlug", teamSlug)
                .put("savePaymentMethod", savePaymentMethod && plan in monthlyPlans)
                .toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val status = connection.responseCode
            // For non-2xx codes the body comes from the error stream, and a null stream yields an
            // empty string.
            val responseText = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // Only exactly 200 is accepted, so 201 or 204 still throw even though their body was
            // read.
            if (status != HttpsURLConnection.HTTP_OK) {
                throw IllegalStateException("Не удалось создать платёж (HTTP $status)")
            }
            // A missing url field leaves a URI with no scheme, so the check below fails.
            val paymentUrl = JSONObject(responseText).optString("url")
            val uri = Uri.parse(paymentUrl)
            check(uri.scheme == "https" && !uri.host.isNullOrBlank()) {
                "Сервер не вернул безопасную ссылку оплаты"
            }
            return paymentUrl
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect()
        }
    }
}
