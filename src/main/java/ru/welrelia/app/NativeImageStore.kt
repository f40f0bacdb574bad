/*
 * Keeps chat images as files under a per-user folder and turns stored chat messages back into API
 * messages. save decodes a data URL and writes it atomically under a random UUID name, returning
 * only that name; load reverses it, and toApiMessage uses load for user messages that carry an
 * imageFile. load and delete accept only names matching the pattern that save produces.
 */
package ru.welrelia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONObject

object NativeImageStore {
    /**
     * Matches the 36-character UUID names that save creates; since slashes and other dots are
     * excluded, load and delete cannot reach outside the user's folder.
     */
    private val namePattern = Regex("^[0-9a-f-]{36}\\.(jpg|png|webp)$")

    private fun directory(context: Context, userId: String): File {
        // Hashing userId gives a fixed 64-character hex folder name, whatever characters the id
        // contains.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "native_images/$hash").apply {
            if (!isDirectory && !mkdirs()) throw IllegalStateException("Не удалось создать папку изображений")
        }
    }

    fun save(context: Context, userId: String, dataUrl: String): String {
        val match = Regex("^data:image/(jpeg|png|webp);base64,(.+)$").matchEntire(dataUrl)
            ?: throw IllegalStateException("Неподдерживаемый формат изображения")
        // A malformed base64 payload makes decode throw, before any file is created.
        val bytes = android.util.Base64.decode(match.groupValues[2], android.util.Base64.DEFAULT)
        if (bytes.isEmpty() || bytes.size > NativeImageClient.MAX_BYTES) throw IllegalArgumentException("Изображение пустое или превышает 2 МБ")
        // jpeg is stored as .jpg so the name passes namePattern; load maps it back to jpeg.
        val extension = if (match.groupValues[1] == "jpeg") "jpg" else match.groupValues[1]
        val filename = "${UUID.randomUUID()}.$extension"
        val source = AtomicFile(File(directory(context, userId), filename))
        // AtomicFile writes to a temporary copy; failWrite discards it, so a failed save leaves no
        // partial image, and the error is rethrown to the caller.
        val stream = source.startWrite()
        try {
            stream.write(bytes)
            source.finishWrite(stream)
        } catch (error: Exception) {
            source.failWrite(stream)
            throw error
        }
        return filename
    }

    fun load(context: Context, userId: String, name: String): String {
        if (!namePattern.matches(name)) throw IllegalArgumentException("Недопустимое имя изображения")
        val bytes = File(directory(context, userId), name).readBytes()
        if (bytes.isEmpty() || bytes.size > NativeImageClient.MAX_BYTES) throw IllegalArgumentException("Изображение отсутствует или повреждено")
        // Rebuilds the MIME subtype from the extension, so the URL matches what save accepted.
        val mime = if (name.endsWith(".jpg")) "jpeg" else name.substringAfterLast('.')
        return "data:image/$mime;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    }

    /**
     * User messages with an imageFile become the text-and-image array; all others keep content as
     * plain text, and load failures propagate to the caller.
     */
    fun toApiMessage(context: Context, userId: String, message: JSONObject): JSONObject {
        val role = message.optString("role")
        val text = message.optString("content")
        val filename = message.optString("imageFile")
        val content: Any = if (role == "user" && filename.isNotBlank()) {
            NativeImageClient.createContent(text, load(context, userId, filename))
        } else {
            text
        }
        return JSONObject().put("role", role).put("content", content)
    }

    fun delete(context: Context, userId: String, name: String) {
        // Invalid names are ignored silently, and the result of File.delete is not checked.
        if (namePattern.matches(name)) File(directory(context, userId), name).delete()
    }
}
