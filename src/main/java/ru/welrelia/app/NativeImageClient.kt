/*
 * Turns a picked image into a base64 data URL and wraps it with a prompt as a JSON message content
 * array. readAsDataUrl chooses the MIME type from the file extension, streams the bytes with a
 * size cap, and then checks the leading bytes against that type before encoding. createContent
 * takes the resulting URL, and NativeImageStore uses both MAX_BYTES and createContent.
 */
package ru.welrelia.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NativeImageClient {
    /**
     * Size limit in bytes (2,097,152), also enforced by NativeImageStore on save and load.
     */
    const val MAX_BYTES = 2 * 1024 * 1024

    fun readAsDataUrl(context: Context, uri: Uri, filename: String): String {
        // A name without a dot yields an empty extension, which falls into the unsupported branch
        // and throws.
        val mime = when (filename.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> throw IllegalStateException("Неподдерживаемый формат изображения")
        }
        val output = ByteArrayOutputStream()
        // The count is checked before each write, so an input of 2,097,153 bytes throws on its
        // last chunk and output never holds more than MAX_BYTES.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(65_536)
            var total = 0
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) break
                total += bytesRead
                if (total > MAX_BYTES) throw IllegalArgumentException("Изображение превышает 2 МБ")
                output.write(buffer, 0, bytesRead)
            }
        } ?: throw IllegalStateException("Не удалось открыть изображение")
        val bytes = output.toByteArray()
        if (bytes.isEmpty()) throw IllegalArgumentException("Изображение пустое")
        // The content must match the extension's type: JPEG needs its first three bytes, PNG a
        // fixed eight-byte signature, WebP "RIFF" at offset 0 and "WEBP" at offset 8.
        val valid = when (mime) {
            "image/jpeg" -> bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
            "image/png" -> bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(),0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A))
            else -> bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"
        }
        if (!valid) throw IllegalArgumentException("Файл не соответствует формату изображения")
        // NO_WRAP keeps the encoding free of line breaks, so the URL is a single token.
        return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Content array with a text part first, then an image_url part holding the data URL.
     */
    fun createContent(prompt: String, dataUrl: String): JSONArray =
        JSONArray()
            .put(JSONObject().put("type", "text").put("text", prompt))
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", dataUrl)))
}
