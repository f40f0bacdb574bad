/*
 * Runs a chat screen that checks the session on every resume, sends the typed message (optionally
 * with an image or document) to a chat API on a worker thread, streams the reply into a bubble and
 * stores finished exchanges per user. The fields history, currentChatId, activeUserId,
 * isAuthenticated, isSending and selectedFileUri are shared by all methods. onResume resets the
 * screen whenever the session user changes and restores that user's last chat. A successful send
 * appends a user/assistant pair to history, then saveCurrentChat writes it through NativeChatStore
 * and rememberCurrentChat records its id. While a request runs, isSending blocks the actions that
 * would change the chat.
 */
package ru.welrelia.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.net.SocketTimeoutException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NativeChatActivity : ComponentActivity() {
    /**
     * Ordered messages, each with role and content; user entries also carry displayContent and may
     * carry imageFile. It is the context sent with each request and what saveCurrentChat persists.
     * It is replaced with a new array, not emptied, on a new chat, a user change, a restore or
     * deletion of the current chat.
     */
    private var history = JSONArray()
    /**
     * True from the moment a send locks the UI until the worker's final UI callback. Picker
     * results, button taps and dialog actions are ignored while it is set.
     */
    private var isSending = false
    /**
     * Written only in onResume. It is true only for an authenticated session whose userId is not
     * blank.
     */
    private var isAuthenticated = false
    /**
     * User whose chats are shown, or null when signed out. Sends and dialogs capture it at start
     * and compare it later, so results that belong to a previous user are dropped.
     */
    private var activeUserId: String? = null
    /**
     * Key under which saveCurrentChat stores the chat. A fresh random id means the next save adds
     * a new entry instead of overwriting one.
     */
    private var currentChatId = UUID.randomUUID().toString()
    /**
     * Set only by filePicker after its checks pass. It is cleared after a successful send, on a
     * new chat, on removal, on restore and on a user change.
     */
    private var selectedFileUri: Uri? = null

    /**
     * A cancelled pick (null uri) is ignored, and so is a result that arrives while a message is
     * being sent.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null || isSending) return@registerForActivityResult
        // Any exception from the query leaves metadata null, which makes fileSize -1, so the file
        // is rejected below.
        val metadata = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use null
                    val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // The fallback name has no dot, so its extension is empty and the file is
                    // rejected as unsupported.
                    val name = if (nameColumn >= 0) cursor.getString(nameColumn) ?: "Файл" else "Файл"
                    // An unknown size becomes -1, which also fails the check below.
                    val size = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) cursor.getLong(sizeColumn) else -1L
                    name to size
                }
        }.getOrNull()
        val fileSize = metadata?.second ?: -1L
        // The extension is taken after the last dot and lowercased: "Report.PDF" gives "pdf", and
        // a name with no dot gives "".
        val extension = metadata?.first.orEmpty().substringAfterLast('.', "").lowercase()
        // Size limit per extension; 0 marks an unsupported format.
        val maximumSize = when (extension) {
            "jpg", "jpeg", "png", "webp" -> 2L * 1024 * 1024
            "pdf", "docx" -> 10L * 1024 * 1024
            "txt", "md", "csv", "log", "json" -> 1L * 1024 * 1024
            else -> 0L
        }
        // A file exactly at the limit is accepted. A 3 MB png is 3145728 bytes, which is more than
        // 2097152, so it is rejected.
        if (maximumSize == 0L || fileSize < 0 || fileSize > maximumSize) {
            Toast.makeText(this, "Неподдерживаемый формат или превышен размер файла", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }

        selectedFileUri = uri
        // metadata cannot be null here, because fileSize would be -1 otherwise. The size is
        // rounded up to whole kilobytes: 1500 bytes gives (1500+1023)/1024 = 2, and 0 bytes gives
        // 0.
        findViewById<TextView>(R.id.attachmentInfo).text = "${metadata!!.first} (${(fileSize + 1023) / 1024} КБ)"
        findViewById<View>(R.id.attachmentPanel).visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_chat)

        val title = findViewById<TextView>(R.id.chatTitle)
        title.text = SpannableString("WELRELIA").apply {
            // "WELRELIA" is split at 3: the first three letters are white, the rest green.
            setSpan(ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, 3, 0)
            setSpan(ForegroundColorSpan(Color.parseColor("#10B981")), 3, length, 0)
        }
        // Tapping the title opens the profile screen.
        title.setOnClickListener {
            startActivity(Intent(this, NativeProfileActivity::class.java))
        }
        findViewById<TextView>(R.id.chatStatus).text = "Подготовка нативного чата"

        // Sending stays disabled until onResume confirms an authenticated user.
        findViewById<Button>(R.id.sendButton).isEnabled = false
        findViewById<Button>(R.id.sendButton).setOnClickListener { sendNativeMessage() }
        findViewById<Button>(R.id.removeAttachmentButton).setOnClickListener {
            if (isSending) return@setOnClickListener
            selectedFileUri = null
            findViewById<View>(R.id.attachmentPanel).visibility = View.GONE
        }
        findViewById<Button>(R.id.attachButton).isEnabled = true
        findViewById<Button>(R.id.attachButton).setOnClickListener {
            if (isSending) return@setOnClickListener
            // The MIME filter only narrows what the picker shows. The callback above still
            // enforces its own extension and size table.
            filePicker.launch(
                arrayOf("image/*", "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "text/plain", "text/*", "application/json")
            )
        }
        findViewById<Button>(R.id.chatHistoryButton).setOnClickListener {
            openSavedChats()
        }
        findViewById<Button>(R.id.newChatButton).setOnClickListener {
            // Ignored while a message is sending or when nobody is signed in.
            if (isSending || !isAuthenticated) return@setOnClickListener
            currentChatId = UUID.randomUUID().toString()
            // The fresh id is recorded as the last chat right away. Until something is sent, the
            // store has no chat with this id, so a later restore for this user finds nothing and
            // the screen starts empty.
            rememberCurrentChat()
            history = JSONArray()
            selectedFileUri = null
            findViewById<View>(R.id.attachmentPanel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.messagesContainer).removeAllViews()
            findViewById<EditText>(R.id.messageInput).text.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        val status = findViewById<TextView>(R.id.chatStatus)
        val balance = findViewById<TextView>(R.id.chatBalance)
        status.text = "Проверяем авторизацию..."
        balance.text = "Баланс: —"

        // Fetches the session off the UI thread on every resume. All view and field changes happen
        // in runOnUiThread.
        Thread {
            val result = runCatching { NativeSessionClient.fetchSession() }
            runOnUiThread {
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                val session = result.getOrNull()
                balance.text = session?.takeIf { it.authenticated }?.let { "Баланс: ${it.balance} токенов" } ?: "Баланс: —"
                // The id is used only when the session is authenticated and the id is not blank.
                // Otherwise it is null.
                val sessionUserId = session?.takeIf { it.authenticated }?.userId?.ifBlank { null }
                // A reset happens on the first resume after a sign-in (null to id), on a sign-out
                // (id to null) and on a switch of account. When the user stays the same, the open
                // chat and any attachment are kept.
                if (sessionUserId != activeUserId) {
                    currentChatId = UUID.randomUUID().toString()
                    history = JSONArray()
                    selectedFileUri = null
                    findViewById<View>(R.id.attachmentPanel).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.messagesContainer).removeAllViews()
                    findViewById<EditText>(R.id.messageInput).text.clear()
                    activeUserId = sessionUserId
                    if (sessionUserId != null) {
                        val preferences = getSharedPreferences("welrelia_native_chat_state", MODE_PRIVATE)
                        // The last chat id is read from the same preferences key that
                        // rememberCurrentChat writes.
                        val lastChatId = preferences.getString("last:$sessionUserId", null)
                        if (!lastChatId.isNullOrBlank()) {
                            val restoredChat =
                                runCatching {
                                    // The user's chats are loaded and searched for that id. If
                                    // there is no match, nothing is restored. A store exception is
                                    // only logged and leaves the screen empty.
                                    NativeChatStore.load(this, sessionUserId)
                                        .let { saved ->
                                            (0 until saved.length()).mapNotNull { saved.optJSONObject(it) }
                                        }
                                        .firstOrNull { it.optString("id") == lastChatId }
                                }
                            restoredChat.onSuccess { it?.let { chat -> restoreSavedChat(chat) } }
                            restoredChat.exceptionOrNull()?.let {
                                Log.e("WELRELIA", "Ошибка восстановления чата", it)
                            }
                        }
                    }
                }
                isAuthenticated = sessionUserId != null
                // Buttons are re-enabled here only if no send is running. Otherwise the send's
                // final callback re-enables them.
                findViewById<Button>(R.id.sendButton).isEnabled = isAuthenticated && !isSending
                findViewById<Button>(R.id.newChatButton).isEnabled = isAuthenticated && !isSending
                findViewById<Button>(R.id.chatHistoryButton).isEnabled = isAuthenticated && !isSending
                status.text = when {
                    result.isFailure -> "Не удалось проверить авторизацию"
                    // This branch is reached only when the fetch succeeded.
                    session!!.authenticated -> "Пользователь: ${session.name}"
                    else -> "Войдите через Яндекс"
                }
                // The status line is hidden once a user is signed in, because the balance and the
                // chat are enough.
                status.visibility = if (isAuthenticated) View.GONE else View.VISIBLE
            }
        }.start()
    }

    /**
     * Splits the reply into fenced code blocks and prose. Code gets a monospace font and a dark
     * background; prose goes through formatNativeProse. The fence lines themselves are dropped.
     * Example: "Hi\n```kt\nval x\n```\nBye" gives prose "Hi\n", code "val x\n" and prose "Bye".
     */
    private fun formatNativeReply(raw: String): CharSequence {
        val result = SpannableStringBuilder()
        val prose = StringBuilder()
        val code = StringBuilder()
        var insideFence = false
        // An opening fence allows up to three leading spaces or tabs and an info string without
        // backticks, such as "```kotlin".
        val openingFence = Regex("^[ \\t]{0,3}```[^`\\r\\n]*$")
        // A closing fence must be bare backticks with only trailing whitespace.
        val closingFence = Regex("^[ \\t]{0,3}```[ \\t]*$")

        fun flushProse() {
            if (prose.isNotEmpty()) {
                result.append(formatNativeProse(prose.toString()))
                prose.setLength(0)
            }
        }

        fun flushCode() {
            if (code.isEmpty()) return
            val start = result.length
            result.append(code.toString())
            result.setSpan(TypefaceSpan("monospace"), start, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(BackgroundColorSpan(Color.parseColor("#343943")), start, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            code.setLength(0)
        }

        val lines = raw.split('\n')
        lines.forEachIndexed { index, line ->
            val normalized = "$line${if (index < lines.lastIndex) "\n" else ""}"
            when {
                // Inside a fence only a bare closing fence ends it. A line such as "```kt" inside
                // a block is kept as code, because the opening branch requires being outside a
                // fence.
                insideFence && closingFence.matches(line) -> {
                    insideFence = false
                    flushCode()
                }
                !insideFence && openingFence.matches(line) -> {
                    insideFence = true
                    flushProse()
                }
                insideFence -> code.append(normalized)
                else -> prose.append(normalized)
            }
        }
        // At most one buffer is non-empty here, because prose is flushed when a fence opens and
        // code when it closes. An unclosed fence therefore ends the text as code.
        flushCode()
        flushProse()
        return result
    }

    /**
     * Formats markdown-like prose in three passes on the same text: "* " bullets, then **bold**
     * runs, then # headings. It is also passed to NativeRichReply, which applies it to prose.
     */
    fun formatNativeProse(raw: String): CharSequence {
        // A line starting with optional indent, a star and spaces becomes a bullet with the same
        // indent: "  * item" gives "  • item". "**bold" is not matched, because the first star is
        // followed by a star rather than a space.
        val bulletFormatted = Regex("(?m)^([ \\t]*)\\* +")
            .replace(raw) { "${it.groupValues[1]}• " }
        val bolded = SpannableStringBuilder()
        var cursor = 0
        // The match is non-greedy and may span lines. "a **b** c" becomes "a ", a bold "b" and "
        // c".
        Regex("\\*\\*(.*?)\\*\\*", RegexOption.DOT_MATCHES_ALL)
            .findAll(bulletFormatted)
            .forEach { match ->
                bolded.append(bulletFormatted.substring(cursor, match.range.first))
                val start = bolded.length
                bolded.append(match.groupValues[1])
                // An empty pair "****" adds nothing and gets no span.
                if (bolded.length > start) {
                    bolded.setSpan(StyleSpan(Typeface.BOLD), start, bolded.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    bolded.setSpan(RelativeSizeSpan(1.2f), start, bolded.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                cursor = match.range.last + 1
            }
        // Unpaired markers are stripped only in the tail after the last match, so "x **y" becomes
        // "x y".
        bolded.append(bulletFormatted.substring(cursor).replace("**", ""))

        // Headings are processed from the end so earlier offsets stay valid after deletions.
        val headings = Regex("(?m)^[ \\t]{0,3}(#{1,6})[ \\t]+")
        // Matches are found on a snapshot of the text after the bold pass. Spans that are already
        // set move with the text when markers are deleted.
        headings.findAll(bolded.toString()).toList().asReversed().forEach { heading ->
            val level = heading.groupValues[1].length
            val start = heading.range.first
            bolded.delete(start, heading.range.last + 1)
            // The heading runs to the next newline in the current text, or to the end of the text.
            val lineEnd = bolded.toString().indexOf('\n', start).let { if (it < 0) bolded.length else it }
            // A heading marker with nothing after it on its line gets no span.
            if (lineEnd > start) {
                bolded.setSpan(StyleSpan(Typeface.BOLD), start, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val scale = when {
                    // Levels 1 and 2 are scaled by 1.25; levels 3 to 6 are scaled by 1.12.
                    level <= 2 -> 1.25f
                    else -> 1.12f
                }
                bolded.setSpan(RelativeSizeSpan(scale), start, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return bolded
    }

    /**
     * Sizes are given in dp and converted with the display density: at density 2.0, 14 dp of
     * padding is 28 px. The bubble is at most 86% of the screen width and holds its plain text in
     * tag. mine selects the colour and right alignment.
     */
    private fun createChatBubble(content: String, mine: Boolean): TextView {
        val density = resources.displayMetrics.density
        val horizontal = (14 * density).toInt()
        val vertical = (10 * density).toInt()

        return TextView(this).apply {
            text = content
            tag = content
            setTextIsSelectable(true)
            textSize = 16f
            setTextColor(Color.WHITE)
            setPadding(horizontal, vertical, horizontal, vertical)
            maxWidth = (resources.displayMetrics.widthPixels * 0.86f).toInt()
            background = GradientDrawable().apply {
                setColor(Color.parseColor(if (mine) "#234875" else "#252833"))
                cornerRadius = 16 * density
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = if (mine) Gravity.END else Gravity.START
                bottomMargin = (12 * density).toInt()
            }
        }
    }

    /**
     * Writes the key that onResume reads to restore the chat. It does nothing when signed out.
     * apply() saves in the background.
     */
    private fun rememberCurrentChat() {
        val userId = activeUserId ?: return
        getSharedPreferences("welrelia_native_chat_state", MODE_PRIVATE)
            .edit()
            .putString("last:$userId", currentChatId)
            .apply()
    }

    /**
     * Does nothing unless the chat has a messages array and a non-blank id. history is replaced by
     * a copy parsed from text, so later appends do not change the chat object the caller passed.
     * Only user and assistant entries are drawn.
     */
    private fun restoreSavedChat(chat: JSONObject) {
        val messages = chat.optJSONArray("messages") ?: return
        val chatId = chat.optString("id").ifBlank { return }
        currentChatId = chatId
        rememberCurrentChat()
        history = JSONArray(messages.toString())
        selectedFileUri = null
        findViewById<View>(R.id.attachmentPanel).visibility = View.GONE
        val container = findViewById<LinearLayout>(R.id.messagesContainer)
        container.removeAllViews()
        for (index in 0 until history.length()) {
            val message = history.optJSONObject(index) ?: continue
            val role = message.optString("role")
            if (role != "user" && role != "assistant") continue
            val content = message.optString("content")
            if (role == "assistant") {
                container.addView(NativeRichReply.create(this, content, ::formatNativeProse))
            } else {
                // A user bubble shows displayContent, with the file icon line, and falls back to
                // content for entries that lack it.
                val displayContent = message.optString("displayContent", content)
                val bubble = createChatBubble(displayContent, mine = true)
                bubble.tag = displayContent
                container.addView(bubble)
            }
        }
        val scroll = findViewById<ScrollView>(R.id.messagesScroll)
        // Posted so the scroll runs after the new views are laid out.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Called after show(), because an AlertDialog's buttons do not exist before it is shown.
     */
    private fun styleNativeDialog(dialog: AlertDialog) {
        dialog.window?.apply {
            setBackgroundDrawableResource(R.drawable.bg_dialog_modern)
            setLayout((resources.displayMetrics.widthPixels * 0.9f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            val accent = Color.parseColor("#40D99B")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(accent)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(accent)
        }
    }

    /**
     * Lists the user's chats newest first. A chat without updatedAt sorts as 0, so it comes last.
     * A tap restores a chat; a long press asks to delete it.
     */
    private fun openSavedChats() {
        val userId = activeUserId ?: return
        if (!isAuthenticated || isSending) return

        val result = runCatching {
            val chats = NativeChatStore.load(this, userId)
            (0 until chats.length()).mapNotNull { chats.optJSONObject(it) }
                .sortedByDescending { it.optLong("updatedAt") }
        }
        if (result.isFailure) {
            Toast.makeText(this, "Не удалось загрузить историю", Toast.LENGTH_LONG).show()
            return
        }
        val chats = result.getOrThrow()
        if (chats.isEmpty()) {
            Toast.makeText(this, "Сохранённых чатов пока нет", Toast.LENGTH_SHORT).show()
            return
        }

        val titles = chats.map { it.optString("title").ifBlank { "Новый чат" } }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
            .setTitle("История чатов")
            .setItems(titles) { _, index ->
                if (!isSending && activeUserId == userId) restoreSavedChat(chats[index])
            }
            .setNegativeButton("Отмена", null)
            .create()
        dialog.show()
        styleNativeDialog(dialog)
        // Returning true consumes the long press, so the item's click, which would restore the
        // chat, is not also delivered.
        dialog.listView.setOnItemLongClickListener { _, _, index, _ ->
            if (!isSending && activeUserId == userId && index in chats.indices) {
                dialog.dismiss()
                confirmDeleteChat(chats[index], userId)
            }
            true
        }
    }

    /**
     * Does nothing for a chat without an id. The positive button rechecks state, because the user
     * or the sending flag may change while the dialog is open.
     */
    private fun confirmDeleteChat(chat: JSONObject, userId: String) {
        val chatId = chat.optString("id").ifBlank { return }
        val title = chat.optString("title").ifBlank { "Новый чат" }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Удалить чат?")
            .setMessage("Переписка «$title» будет удалена без возможности восстановления.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                if (isSending || !isAuthenticated || activeUserId != userId) return@setPositiveButton
                // The stored list is rewritten without the chat while image file names are
                // gathered from every message. Entries that are not objects are skipped and so are
                // dropped from the saved list.
                val result = runCatching {
                    val chats = NativeChatStore.load(this, userId)
                    val remaining = JSONArray()
                    val deletedImages = mutableSetOf<String>()
                    val retainedImages = mutableSetOf<String>()
                    for (index in 0 until chats.length()) {
                        val savedChat = chats.optJSONObject(index) ?: continue
                        val isDeletedChat = savedChat.optString("id") == chatId
                        val messages = savedChat.optJSONArray("messages")
                        if (messages != null) {
                            for (messageIndex in 0 until messages.length()) {
                                val image = messages.optJSONObject(messageIndex)?.optString("imageFile").orEmpty()
                                if (image.isNotBlank()) {
                                    if (isDeletedChat) deletedImages += image else retainedImages += image
                                }
                            }
                        }
                        if (!isDeletedChat) remaining.put(savedChat)
                    }
                    // If this save throws, no image is deleted and the failure branch below runs.
                    NativeChatStore.save(this, userId, remaining)
                    // Images still referenced by other chats are kept.
                    deletedImages - retainedImages
                }
                if (result.isSuccess) {
                    // Example: the deleted chat references a.jpg and b.jpg, and another chat
                    // references b.jpg, so only a.jpg is deleted. A failure on one image is logged
                    // and does not stop the others.
                    result.getOrThrow().forEach { image ->
                        runCatching { NativeImageStore.delete(this, userId, image) }
                            .onFailure { Log.w("WELRELIA", "Не удалось удалить изображение", it) }
                    }
                    // If the open chat was deleted, the screen switches to a fresh unsaved id,
                    // which is also recorded as the last chat.
                    if (currentChatId == chatId) {
                        currentChatId = UUID.randomUUID().toString()
                        history = JSONArray()
                        rememberCurrentChat()
                        findViewById<LinearLayout>(R.id.messagesContainer).removeAllViews()
                        findViewById<EditText>(R.id.messageInput).text.clear()
                    }
                    Toast.makeText(this, "Чат удалён", Toast.LENGTH_SHORT).show()
                }
                result.exceptionOrNull()?.let {
                    Log.e("WELRELIA", "Ошибка удаления чата", it)
                    Toast.makeText(this, "Не удалось удалить чат", Toast.LENGTH_SHORT).show()
                }
            }
            .create()
        dialog.show()
        styleNativeDialog(dialog)
    }

    /**
     * Upserts the current chat under currentChatId. It does nothing when signed out or when
     * history is empty. Store exceptions reach the caller.
     */
    private fun saveCurrentChat() {
        val userId = activeUserId ?: return
        if (history.length() == 0) return
        val chats = NativeChatStore.load(this, userId)
        // The title comes from the first entry's displayContent, or from its content if
        // displayContent is missing, cut to 60 characters.
        val firstVisiblePrompt = history.optJSONObject(0)?.let {
            it.optString("displayContent", it.optString("content"))
        }.orEmpty()
        val title = firstVisiblePrompt.take(60)
        val updated = JSONObject()
            .put("id", currentChatId)
            .put("title", title)
            .put("messages", JSONArray(history.toString()))
            .put("updatedAt", System.currentTimeMillis())

        var replaced = false
        // An existing entry is replaced in place, so it keeps its position. Only the first match
        // is replaced.
        for (index in 0 until chats.length()) {
            if (chats.optJSONObject(index)?.optString("id") == currentChatId) {
                chats.put(index, updated)
                replaced = true
                break
            }
        }
        // If no entry matched, the chat is appended as a new one.
        if (!replaced) chats.put(updated)
        NativeChatStore.save(this, userId, chats)
        rememberCurrentChat()
    }

    private fun sendNativeMessage() {
        val input = findViewById<EditText>(R.id.messageInput)
        val sendButton = findViewById<Button>(R.id.sendButton)
        val attachButton = findViewById<Button>(R.id.attachButton)
        val removeAttachmentButton = findViewById<Button>(R.id.removeAttachmentButton)
        val container = findViewById<LinearLayout>(R.id.messagesContainer)
        val scroll = findViewById<ScrollView>(R.id.messagesScroll)
        val message = input.text.toString().trim()
        // Ignored for a blank message, while sending or while the button is disabled, for example
        // before authentication.
        if (message.isEmpty() || !sendButton.isEnabled || isSending) return
        val userId = activeUserId ?: return

        val attachmentUri = selectedFileUri
        // If the name cannot be read, it is null, the extension is "", and an attached file is
        // rejected just below.
        val fileName = attachmentUri?.let {
            runCatching { NativeDocumentClient.getDocumentName(this, it) }.getOrNull()
        }
        val extension = fileName.orEmpty().substringAfterLast('.', "").lowercase()
        val isImage = extension in setOf("jpg", "jpeg", "png", "webp")
        val isDocument = extension in setOf("pdf", "docx")
        // Only images, pdf and docx can be sent. The rejection happens before any UI change, so
        // the typed text and the attachment stay.
        if (attachmentUri != null && !isImage && !isDocument) {
            Toast.makeText(this, "Поддерживаются JPG, JPEG, PNG, WEBP, PDF и DOCX.", Toast.LENGTH_LONG).show()
            return
        }
        // The shown message gets an extra line with an icon and the file name.
        val visibleMessage = if (fileName != null) {
            "$message\n${if (isImage) "🖼️" else "📄"} $fileName"
        } else message

        // The UI is locked before the worker starts. The worker's final UI callback unlocks it on
        // every path.
        isSending = true
        sendButton.isEnabled = false
        attachButton.isEnabled = false
        removeAttachmentButton.isEnabled = false
        findViewById<Button>(R.id.newChatButton).isEnabled = false
        findViewById<Button>(R.id.chatHistoryButton).isEnabled = false
        // The input is cleared now. On failure the message is put back.
        input.text.clear()
        if (attachmentUri != null) findViewById<View>(R.id.attachmentPanel).visibility = View.GONE

        val userBubble = createChatBubble(visibleMessage, true)
        val statusText = when {
            isImage -> "Обрабатываем изображение..."
            isDocument -> "Обрабатываем документ..."
            else -> ""
        }
        // This bubble shows a status text for attachments, or is empty, until the first chunk
        // replaces its text.
        val assistantBubble = createChatBubble(statusText, false)
        container.addView(userBubble)
        container.addView(assistantBubble)
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }

        Thread {
            val fullReply = StringBuilder()
            // This content goes both to the API and into history: the plain message, or the
            // message followed by the extracted document text. An image is kept as a file name,
            // not inlined.
            var apiContent: Any = message
            // The name of the stored copy of the image. It is deleted on failure, on an empty
            // reply, after a user change or when the activity is gone, and kept only when the
            // exchange is saved.
            var persistedImageFile: String? = null
            // Marks whether the API call started, so the error text can tell a preparation failure
            // from an interrupted reply.
            var requestWasSent = false
            val result = runCatching {
                // The image is read into a data URL and stored before the request, so a failure in
                // either step means no request is sent.
                val imageDataUrl = if (isImage && attachmentUri != null && fileName != null) {
                    NativeImageClient.readAsDataUrl(this, attachmentUri, fileName).also {
                        persistedImageFile = NativeImageStore.save(this, userId, it)
                    }
                } else null
                if (isDocument && attachmentUri != null && fileName != null) {
                    val documentText = NativeDocumentClient.extractDocument(this, attachmentUri, fileName)
                    apiContent = message + "\n\n" + NativeDocumentClient.buildFileContext(fileName, documentText)
                }

                // Prior user and assistant turns are converted by NativeImageStore.toApiMessage,
                // then the new user message is added last.
                val messages = JSONArray()
                for (index in 0 until history.length()) {
                    val item = history.optJSONObject(index) ?: continue
                    val role = item.optString("role")
                    if (role == "user" || role == "assistant") {
                        messages.put(NativeImageStore.toApiMessage(this, userId, item))
                    }
                }
                val currentContent = if (imageDataUrl != null) {
                    NativeImageClient.createContent(message, imageDataUrl)
                } else apiContent
                messages.put(JSONObject().put("role", "user").put("content", currentContent))
                requestWasSent = true
                NativeChatApi.send(messages, applicationContext) { chunk ->
                    fullReply.append(chunk)
                    // The whole accumulated reply is reformatted on the worker thread for each
                    // chunk, so an unclosed fence renders as code while it streams. The UI thread
                    // gets this copy, since the worker goes on appending to fullReply.
                    val replyText = fullReply.toString()
                    val formatted = formatNativeReply(replyText)
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        assistantBubble.text = formatted
                        assistantBubble.tag = replyText
                        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                    }
                }
            }
            // The stored image is removed right away when the reply failed or came back empty.
            if (result.isFailure || fullReply.isEmpty()) {
                persistedImageFile?.let { runCatching { NativeImageStore.delete(this, userId, it) } }
            }
            // The balance is refetched only after a successful call. A failed fetch leaves the
            // shown balance unchanged.
            val updatedSession = if (result.isSuccess) {
                runCatching { NativeSessionClient.fetchSession() }.getOrNull()
            } else null

            runOnUiThread {
                // If the activity is gone, the result is dropped and the stored image removed.
                if (isFinishing || isDestroyed) {
                    persistedImageFile?.let { runCatching { NativeImageStore.delete(this, userId, it) } }
                    return@runOnUiThread
                }
                // If the account changed during the request, onResume has already cleared the
                // screen, so the reply is discarded and the controls are unlocked.
                if (activeUserId != userId) {
                    persistedImageFile?.let { runCatching { NativeImageStore.delete(this, userId, it) } }
                    isSending = false
                    sendButton.isEnabled = isAuthenticated
                    attachButton.isEnabled = true
                    removeAttachmentButton.isEnabled = true
                    findViewById<Button>(R.id.newChatButton).isEnabled = isAuthenticated
                    findViewById<Button>(R.id.chatHistoryButton).isEnabled = isAuthenticated
                    return@runOnUiThread
                }
                updatedSession?.takeIf { it.authenticated }?.let {
                    findViewById<TextView>(R.id.chatBalance).text = "Баланс: ${it.balance} токенов"
                }
                // A reply that ends without any text counts as a failure too.
                if (result.isFailure || fullReply.isEmpty()) {
                    val exception = result.exceptionOrNull()
                    val error = exception?.message?.trim().orEmpty()
                    // Order of reasons: a timeout, then no exception (an empty reply), then the
                    // exception message cut to 250 characters, then a generic text.
                    val reason = when {
                        exception is SocketTimeoutException -> "Превышено время ожидания ответа."
                        exception == null -> "Модель вернула пустой ответ."
                        error.isNotEmpty() -> error.take(250)
                        else -> "Соединение с моделью прервалось."
                    }
                    // The user bubble is removed and the text returned to the input for a retry.
                    // The assistant bubble stays and shows the error.
                    container.removeView(userBubble)
                    input.setText(message)
                    input.setSelection(input.text.length)
                    assistantBubble.text = if (!requestWasSent) {
                        "Не удалось обработать " + when {
                            isImage -> "изображение"
                            isDocument -> "документ"
                            else -> "запрос"
                        } + ".\n" + reason
                    } else {
                        "Ответ модели не завершён.\n$reason\nМожно повторить запрос."
                    }
                    scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                } else if (result.isSuccess && fullReply.isNotEmpty() && activeUserId == userId) {
                    // Both turns are added only after a complete reply. In org.json, putting a
                    // null imageFile leaves the key out.
                    history.put(JSONObject()
                        .put("role", "user")
                        .put("content", apiContent)
                        .put("displayContent", visibleMessage)
                        .put("imageFile", persistedImageFile))
                    history.put(JSONObject().put("role", "assistant").put("content", fullReply.toString()))
                    // A save failure is only logged. The exchange stays in history and is written
                    // on the next successful save.
                    runCatching { saveCurrentChat() }
                        .onFailure { Log.e("WELRELIA", "Ошибка сохранения чата", it) }
                    // The streamed bubble is swapped at the same index for the rich view built
                    // from the full reply.
                    val streamedBubbleIndex = container.indexOfChild(assistantBubble)
                    if (streamedBubbleIndex >= 0) {
                        val richReply = NativeRichReply.create(this, fullReply.toString(), ::formatNativeProse)
                        container.removeViewAt(streamedBubbleIndex)
                        container.addView(richReply, streamedBubbleIndex)
                        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                    }
                    // The attachment is cleared only after success.
                    if (attachmentUri != null) {
                        selectedFileUri = null
                        findViewById<View>(R.id.attachmentPanel).visibility = View.GONE
                    }
                }
                // The attachment stays selected after a failure or an empty reply so it can be
                // resent. The panel is shown again only if that same file is still selected.
                if ((result.isFailure || fullReply.isEmpty()) && attachmentUri != null && selectedFileUri == attachmentUri) {
                    findViewById<View>(R.id.attachmentPanel).visibility = View.VISIBLE
                }
                // Controls are unlocked on both the success and the failure path. Sending and chat
                // buttons follow isAuthenticated as it is now.
                isSending = false
                sendButton.isEnabled = isAuthenticated
                attachButton.isEnabled = true
                removeAttachmentButton.isEnabled = true
                findViewById<Button>(R.id.newChatButton).isEnabled = isAuthenticated
                findViewById<Button>(R.id.chatHistoryButton).isEnabled = isAuthenticated
            }
        }.start()
    }
}
