/*
 * Produces signed headers for a search request. It first makes sure the keystore key is registered
 * with the server: it reuses a registered key, finishes a recent enrollment, or discards the key
 * and enrolls again. It then asks the server for a per-request challenge and signs it. All traffic
 * goes through post as JSON with an "action" field and the caller's cookie. Enrollment progress,
 * meaning the pending nonce and its creation time, lives in private SharedPreferences, so a retry
 * within four minutes completes the enrollment with the same key instead of replacing it.
 */
package ru.welrelia.app

import android.content.Context
import android.util.Base64
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.io.ByteArrayInputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object NativeSearchClient {
    private const val ENDPOINT = "https://welrelia.ru/v1/android/search"

    /**
     * Returns null for a non-2xx status. Network and JSON errors are thrown, and prepareHeaders
     * catches them.
     */
    private fun post(body: JSONObject, cookie: String): JSONObject? {
        val url = URL(ENDPOINT)
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cookie", cookie)
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) return null
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Yields lowercase hex SHA-256 of the leaf certificate's encoded public key, which is 64
     * characters. The and 0xff step turns byte -1 into "ff" rather than a sign-extended value.
     * Throws if no key exists.
     */
    private fun existingKeyId(): String {
        val chain = NativeSearchAttestation.getExistingCertificateChain()
        val leaf = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.decode(chain.first(), Base64.DEFAULT)))
        return MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Synchronized on the object, so two concurrent callers cannot both delete or generate the
     * key.
     */
    @Synchronized
    private fun ensureRegistered(cookie: String, context: Context): String? {
        val prefs = context.getSharedPreferences("welrelia_search_enrollment", Context.MODE_PRIVATE)
        if (NativeSearchAttestation.hasKey()) {
            val keyId = existingKeyId()
            val status = post(JSONObject().put("action", "key-status").put("keyId", keyId), cookie) ?: return null
            if (status.optBoolean("registered")) {
                prefs.edit().remove("pending_nonce").remove("pending_created").commit()
                return keyId
            }
            val pendingNonce = prefs.getString("pending_nonce", null)
            // When nothing is stored, pending_created defaults to 0 and the age is enormous, so
            // the window check fails. A clock moved backwards gives a negative age, which is also
            // rejected. 240_000 ms is four minutes.
            val pendingAge = System.currentTimeMillis() - prefs.getLong("pending_created", 0L)
            if (pendingNonce?.matches(Regex("[A-Za-z0-9_-]{43}")) == true && pendingAge in 0..240_000) {
                return ensureRegisteredFinish(cookie, prefs, pendingNonce)
            }
            // No fresh pending enrollment: drop the unregistered key and enroll again.
            NativeSearchAttestation.discardUnregisteredKey()
        }
        val challenge = post(JSONObject().put("action", "enroll-challenge"), cookie) ?: return null
        val nonce = challenge.getString("nonce")
        // A mismatching nonce throws IllegalArgumentException, which prepareHeaders turns into
        // empty headers.
        require(nonce.matches(Regex("[A-Za-z0-9_-]{43}")))
        // The nonce is saved before the key is generated, so a failed finish step can be retried
        // with the same key on a later call. If the write fails, no key is created.
        if (!prefs.edit()
                .putString("pending_nonce", nonce)
                .putLong("pending_created", System.currentTimeMillis())
                .commit()
        ) {
            return null
        }
        // The decoded nonce, 32 bytes for 43 characters, becomes the attestation challenge
        // embedded in the new certificate chain.
        NativeSearchAttestation.createAttestation(Base64.decode(nonce, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        return ensureRegisteredFinish(cookie, prefs, nonce)
    }

    private fun ensureRegisteredFinish(
        cookie: String,
        prefs: android.content.SharedPreferences,
        nonce: String,
    ): String? {
        val chain = NativeSearchAttestation.getExistingCertificateChain()
        val completed = post(
            JSONObject()
                .put("action", "enroll-complete")
                .put("nonce", nonce)
                .put("certificateChain", JSONArray(chain)),
            cookie,
        ) ?: return null
        // On any failure the pending entries stay, which lets the next call inside the window
        // retry this step.
        if (!completed.optBoolean("registered")) return null
        prefs.edit().remove("pending_nonce").remove("pending_created").commit()
        // The server's keyId is returned as given, not recomputed from the chain.
        return completed.getString("keyId")
    }

    /**
     * Makes up to four blocking requests: key-status, enroll-challenge, enroll-complete and
     * search-challenge, each with four-second connect and read timeouts.
     */
    fun prepareHeaders(
        requestBody: JSONObject,
        cookie: String?,
        context: Context,
    ): Map<String, String> {
        // Without a cookie, no network or keystore work happens.
        if (cookie.isNullOrBlank()) return emptyMap()
        return try {
            val keyId = ensureRegistered(cookie, context) ?: return emptyMap()
            val challenge = post(
                JSONObject()
                    .put("action", "search-challenge")
                    .put("keyId", keyId)
                    .put("request", requestBody),
                cookie,
            ) ?: return emptyMap()
            val nonce = challenge.getString("nonce")
            val requestHash = challenge.getString("requestHash")
            // Fixed prefix, userId, nonce and the server's requestHash are joined by newlines with
            // no trailing newline. The hash is signed as received, not computed locally.
            val tbs = "WELRELIA-ANDROID-SEARCH-V1\n" +
                challenge.getString("userId") + "\n" +
                nonce + "\n" +
                requestHash
            mapOf(
                "X-WELRELIA-Android-Key-Id" to keyId,
                "X-WELRELIA-Android-Nonce" to nonce,
                "X-WELRELIA-Android-Signature" to NativeSearchAttestation.sign(tbs.toByteArray(Charsets.UTF_8)),
            )
        } catch (e: Exception) {
            // Any keystore, network or JSON exception ends as an empty map, so callers cannot tell
            // a failure from a missing cookie.
            emptyMap()
        }
    }
}
