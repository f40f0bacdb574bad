/*
 * Sends a chat conversation as a POST to a fixed chat-completions URL and passes the streamed
 * reply to onChunk piece by piece, blocking the calling thread until the stream ends. The
 * single-message overload wraps the text as one user message and delegates to the array overload.
 * The request carries the WebView cookie for that URL and extra headers from
 * NativeSearchClient.prepareHeaders, which are computed from the finished body. A non-2xx status,
 * an error object inside the stream, or a stream that ends without the done marker each become an
 * exception.
 */
package ru.welrelia.app

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object NativeChatApi {
  fun send(message: String, context: Context, onChunk: (String) -> Unit) {
    // Builds [{"role":"user","content":message}], the same shape the array overload expects.
    val messages = JSONArray().put(JSONObject().put("role", "user").put("content", message))
    send(messages, context, onChunk)
  }

  fun send(messages: JSONArray, context: Context, onChunk: (String) -> Unit) {
    val targetUrl = "https://welrelia.ru/v1/chat/completions"
    // May be null or blank, in which case no Cookie header is sent.
    val cookie = CookieManager.getInstance().getCookie(targetUrl)
    val connection = (URL(targetUrl).openConnection() as HttpsURLConnection)
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.connectTimeout = 15_000
    connection.readTimeout = 120_000
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept", "text/event-stream")
    if (!cookie.isNullOrBlank()) connection.setRequestProperty("Cookie", cookie)
    val bodyJson = JSONObject().put("model", "qwen").put("messages", messages).put("stream", true).put("max_tokens", 1024)
    // Must run after bodyJson is complete and before the body is written, since the headers are
    // derived from that body and have to go out with the request.
    for ((name, value) in NativeSearchClient.prepareHeaders(bodyJson, cookie, context)) {
      connection.setRequestProperty(name, value)
    }
    try {
      connection.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }

      val status = connection.responseCode
      if (status !in 200..299) {
        val stream = connection.errorStream
        // errorStream can be null, so the status alone becomes the message; the body is cut to 500
        // characters.
        val raw = if (stream == null) "HTTP $status" else stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        throw IllegalStateException("Ошибка QUILLAI ($status): ${raw.take(500)}")
      }
      var sawDone = false
      // Server-sent events: each "data:" line carries one JSON chunk, "[DONE]" ends the stream
      connection.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
        lines.forEach { line ->
          if (!line.startsWith("data:")) return@forEach
          val data = line.removePrefix("data:").trim()
          if (data == "[DONE]") { sawDone = true; return@forEach }
          // Lines that are not valid JSON are skipped silently rather than ending the stream.
          val json = runCatching { JSONObject(data) }.getOrNull() ?: return@forEach
          val streamError = json.opt("error")
          // JSONObject.NULL counts as no error; for example {"code":"429"} or a message containing
          // "Rate Limit" gives the retry-later text.
          if (streamError != null && streamError != JSONObject.NULL) {
            val code = (streamError as? JSONObject)?.optString("code").orEmpty()
            val message = (streamError as? JSONObject)?.optString("message").orEmpty().ifBlank { streamError.toString() }
            val retryable = code == "429" || message.contains("rate limit", ignoreCase = true)
            val userMessage = if (retryable) "Модель временно перегружена или достигнут лимит запросов. Попробуйте позже." else "Ошибка сервера модели: $message"
            throw IllegalStateException(userMessage)
          }
          // A missing choices[0].delta.content yields an empty string, which is not forwarded.
          val token = json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.optString("content").orEmpty()
          if (token.isNotEmpty()) onChunk(token)
        }
      }
      // Chunks already passed to onChunk stay delivered even when this throws.
      if (!sawDone) throw IOException("Поток ответа прервался до завершения генерации.")
    } finally {
      connection.disconnect()
    }
  }
}
