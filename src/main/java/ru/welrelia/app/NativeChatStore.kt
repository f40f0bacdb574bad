/*
 * Stores each user's chat list as one JSON array in an app-private file, wrapped in AtomicFile so
 * a failed save leaves the previous copy intact. Both load and save derive the file from the user
 * id through storage, which rejects blank ids. A missing file loads as an empty array.
 */
package ru.welrelia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import org.json.JSONArray

object NativeChatStore {
  // One file per user, named by the SHA-256 hex of the user id
  private fun storage(context: Context, userId: String): AtomicFile {
    if (userId.isBlank()) throw IllegalArgumentException("Неизвестный пользователь")
    // Each digest byte becomes two lowercase hex digits, giving a 64-character name.
    val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))
    val name = "native-chats-${digest.joinToString("") { "%02x".format(it) }}.json"
    return AtomicFile(File(context.filesDir, name))
  }

  fun load(context: Context, userId: String): JSONArray {
    val storage = storage(context, userId)
    return try {
      // Only a missing file is caught; malformed JSON still throws.
      storage.openRead().bufferedReader().use { JSONArray(it.readText()) }
    } catch (error: FileNotFoundException) { JSONArray() }
  }

  fun save(context: Context, userId: String, chats: JSONArray) {
    val storage = storage(context, userId)
    val output = storage.startWrite()
    try {
      output.write(chats.toString().toByteArray(Charsets.UTF_8))
      storage.finishWrite(output)
    } catch (error: Exception) {
      // Discards the partial write before rethrowing, so the old file is unchanged.
      storage.failWrite(output)
      throw error
    }
  }
}
