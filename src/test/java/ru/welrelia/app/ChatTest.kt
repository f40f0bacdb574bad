/*
 * Robolectric tests for the chat screen: streamed replies, server errors, attachments, document
 * text, history and copying. PickedFiles and pick feed a file into the attach flow the way a
 * document picker result would. send types a prompt, taps send and waits until the button is
 * enabled again. reply reads the texts of the last message view.
 */
package ru.welrelia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTest() {
    /** Stands in for the system document picker's provider: serves the files a test puts here. */
    class PickedFiles : ContentProvider() {
        companion object {
            /**
             * Kept in the companion, so the sizes persist for every provider instance and across
             * tests in the same process.
             */
            val sizes = mutableMapOf<String, Long>()
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                // The size is null for a name that pick never registered.
                addRow(arrayOf(uri.lastPathSegment, sizes[uri.lastPathSegment]))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * 4 + 96 = 100 bytes, the size the reply later reports.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + ByteArray(96) { it.toByte() }

    /**
     * The send button is enabled only after the screen has loaded, so each test starts from a
     * ready chat.
     */
    private fun chat(): NativeChatActivity = open(NativeChatActivity::class.java).also { chat ->
        waitFor { chat.findViewById<Button>(R.id.sendButton).isEnabled }
    }

    private fun Activity.send(prompt: String) {
        findViewById<EditText>(R.id.messageInput).setText(prompt)
        findViewById<Button>(R.id.sendButton).performClick()
        waitFor { findViewById<Button>(R.id.sendButton).isEnabled }
    }

    /**
     * Registers the provider and a stream for the URI, taps attach, then returns the URI as the
     * picker's result.
     */
    private fun Activity.pick(name: String, bytes: ByteArray, size: Long? = null) {
        val uri = Uri.parse("content://ru.welrelia.test.files/$name")
        // A given size overrides the real length: the 10 bytes of big.png are reported as 3 MiB.
        PickedFiles.sizes[name] = size ?: bytes.size.toLong()
        Robolectric.setupContentProvider(PickedFiles::class.java, uri.authority)
        shadowOf(contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        findViewById<Button>(R.id.attachButton).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun Activity.messages() = findViewById<LinearLayout>(R.id.messagesContainer)

    private fun View.allTexts(): List<TextView> = withDescendants().filterIsInstance<TextView>()

    /**
     * The last child of the message list is the newest bubble; all of its texts are joined with
     * newlines.
     */
    private fun Activity.reply(): String = messages().getChildAt(messages().childCount - 1).allTexts().joinToString("\n") { it.text.toString() }

    private fun balance(chat: Activity) = chat.findViewById<TextView>(R.id.chatBalance).text.toString()

    @Test
    fun aStreamedReplyBecomesARichReplyAndTheBalanceDrops() {
        signIn()
        val chat = chat()
        assertEquals("Баланс: 5000 токенов", balance(chat))
        chat.send("Первый абзац\n\nВторой абзац\n```kotlin\nval x = 1\n```")
        // Child 0 is the prompt and child 1 is the reply.
        val reply = chat.messages().getChildAt(1).allTexts().map { it.text.toString() }
        // One fenced block gives exactly one copy-code button.
        assertEquals(1, reply.count { it == "Скопировать код" })
        assertTrue("val x = 1" in reply)
        assertTrue(reply.any { "Первый абзац\n\nВторой абзац" in it })
        // The balance is parsed back to a number and must have dropped after the reply.
        assertTrue(balance(chat).removePrefix("Баланс: ").removeSuffix(" токенов").toInt() < 5000)
    }

    @Test
    fun aServerErrorPutsThePromptBack() {
        // With a zero balance the server refuses the request.
        signIn(balance = 0)
        val chat = chat()
        chat.send("Привет")
        assertTrue(chat.reply().startsWith("Ответ модели не завершён.\nОшибка сервера модели: Недостаточно токенов на балансе"))
        // The failed prompt is put back in the input.
        assertEquals("Привет", chat.findViewById<EditText>(R.id.messageInput).text.toString())
        // Its bubble is removed; only the error notice is left.
        assertEquals(1, chat.messages().childCount)
    }

    @Test
    fun aPickedImageIsSentAndKeptWithTheChat() {
        val email = signIn()
        val chat = chat()
        // The gif is refused with a toast.
        chat.pick("anim.gif", ByteArray(10))
        assertEquals("Неподдерживаемый формат или превышен размер файла", ShadowToast.getTextOfLatestToast())
        // 3 × 1024 × 1024 = 3145728 bytes claimed; the attachment panel stays hidden.
        chat.pick("big.png", ByteArray(10), size = 3L * 1024 * 1024)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.attachmentPanel).visibility)
        chat.pick("photo.jpg", jpeg)
        // The 100-byte file is shown with its size as "1 КБ".
        assertEquals("photo.jpg (1 КБ)", chat.findViewById<TextView>(R.id.attachmentInfo).text.toString())
        // Makes the next reply for this user come back empty.
        standIn("POST", "/stand-in/empty-reply?email=$email")
        chat.send("Что на фото?")
        assertEquals("Ответ модели не завершён.\nМодель вернула пустой ответ.\nМожно повторить запрос.", chat.reply())
        assertEquals("Что на фото?", chat.findViewById<EditText>(R.id.messageInput).text.toString())
        // The attachment survives the failed send, so the retry sends it again.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.attachmentPanel).visibility)
        chat.send("Что на фото?")
        assertHas(chat.reply(), "Изображение image/jpeg, 100 байт")
        // Exactly one image file is stored, and the saved chat file refers to it by its name.
        val images = File(chat.filesDir, "native_images").walk().filter { it.isFile }.toList()
        assertEquals(1, images.size)
        assertTrue(chat.filesDir.listFiles()!!.first { it.name.startsWith("native-chats-") }.readText().contains("\"imageFile\":\"${images[0].name}\""))
    }

    @Test
    fun aDocumentsTextGoesToTheModel() {
        signIn()
        val chat = chat()
        // PDFBox needs its resources loaded before a document is built here.
        PDFBoxResourceLoader.init(chat)
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { document ->
                val page = PDPage().also(document::addPage)
                PDPageContentStream(document, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                    it.showText("Quarterly report 42"); it.endText()
                }
                document.save(out)
            }
        }.toByteArray()
        chat.pick("report.pdf", pdf)
        chat.send("Кратко")
        // The prompt is followed by a blank line and then the block made by buildFileContext.
        assertHas(chat.reply(), "Кратко\n\nФайл: report.pdf\n\nQuarterly report 42")
        val docx = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("word/document.xml"))
                // The first paragraph has two runs; the second paragraph has one.
                it.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" +
                    "<w:p><w:r><w:t>Первая </w:t></w:r><w:r><w:t>строка</w:t></w:r></w:p><w:p><w:r><w:t>Вторая</w:t></w:r></w:p>" +
                    "</w:body></w:document>").toByteArray())
            }
        }.toByteArray()
        chat.pick("notes.docx", docx)
        chat.send("А это?")
        assertHas(chat.reply(), "Файл: notes.docx\n\nПервая строка\nВторая")
    }

    @Test
    fun historyListsOpensDeletesAndRestoresChats() {
        signIn()
        val chat = chat()
        chat.send("Первый чат")
        // A new chat starts with an empty message list.
        chat.findViewById<Button>(R.id.newChatButton).performClick()
        assertEquals(0, chat.messages().childCount)
        chat.send("Второй чат")
        chat.findViewById<Button>(R.id.chatHistoryButton).performClick()
        val history = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val list = history.listView
        // The newest chat is listed first.
        assertEquals(listOf("Второй чат", "Первый чат"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        shadowOf(list).performItemClick(1)
        assertEquals("Первый чат", chat.messages().getChildAt(0).allTexts()[0].text.toString())
        chat.findViewById<Button>(R.id.chatHistoryButton).performClick()
        val again = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView
        // A long press on item 0, then confirming, deletes "Второй чат"; the list left afterwards
        // holds one chat.
        again.onItemLongClickListener.onItemLongClick(again, null, 0, 0)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Чат удалён", ShadowToast.getTextOfLatestToast())
        // A fresh activity restores the remaining chat: its prompt and its reply.
        val reopened = chat()
        waitFor { reopened.messages().childCount == 2 }
        assertEquals("Первый чат", reopened.messages().getChildAt(0).allTexts()[0].text.toString())
        reopened.findViewById<Button>(R.id.chatHistoryButton).performClick()
        assertEquals(1, (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.adapter.count)
    }

    @Test
    fun deletingAChatKeepsAnImageThatAnotherChatUses() {
        signIn()
        val chat = chat()
        val userId = NativeSessionClient.fetchSession().userId
        // The image is saved once and referred to by both chats.
        val image = NativeImageStore.save(chat, userId, "data:image/jpeg;base64," + android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP))
        fun saved(id: String, time: Long) = JSONObject().put("id", id).put("title", id).put("updatedAt", time)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", id).put("imageFile", image)))
        // A has the larger updatedAt, so it is item 0 and is deleted first.
        NativeChatStore.save(chat, userId, JSONArray().put(saved("A", 2)).put(saved("B", 1)))
        val file = File(chat.filesDir, "native_images").walk().first { it.name == image }
        repeat(2) { deleted ->
            chat.findViewById<Button>(R.id.chatHistoryButton).performClick()
            val list = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView
            list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            // The file survives the first deletion because B still uses it, and is removed with
            // the second.
            assertEquals(deleted == 0, file.exists())
        }
    }

    @Test
    fun copyingGivesPlainTextAndJustTheCode() {
        signIn()
        val chat = chat()
        // One line per markdown form: heading, emphasis, strike, inline code, list item, quote,
        // link and a fenced block.
        chat.send("# Заголовок\n**жирный**, __тоже__, *курсив*, _наклон_, ~~зачёркнуто~~ и `код`\n- пункт\n> цитата\n" +
            "[сайт](https://welrelia.ru)\n```\nline()\n```")
        val clipboard = chat.getSystemService(ClipboardManager::class.java)
        chat.label("Скопировать весь ответ").performClick()
        // Markers are stripped, the link becomes "text (address)", and a count of earlier messages
        // closes the copied text.
        assertEquals("Заголовок\nжирный, тоже, курсив, наклон, зачёркнуто и код\nпункт\nцитата\nсайт (https://welrelia.ru)\nline()\n\n" +
            "Предыдущих сообщений: 0", clipboard.primaryClip!!.getItemAt(0).text.toString())
        chat.label("Скопировать код").performClick()
        // Copy code copies only the block's content, without the fences.
        assertEquals("line()", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
