/*
 * Turns a picked PDF or DOCX content URI into plain text that can be sent with a chat prompt.
 * getDocumentName reads the provider's display name, and extractDocument picks a parser from that
 * name's extension. buildFileContext then puts the file name in front of the extracted text. The
 * checks in this object throw IllegalStateException or IllegalArgumentException with a Russian
 * message. Errors raised inside PDFBox or the XML parser propagate unchanged. All reads block, so
 * calls belong on a worker thread.
 */
package ru.welrelia.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

object NativeDocumentClient {
    private const val WORD = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

    /**
     * A null cursor, an empty cursor and a blank name all end in the same IllegalStateException.
     * The cursor is closed by use before the name is checked.
     */
    fun getDocumentName(context: Context, uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Не удалось определить имя файла")

    fun extractDocument(context: Context, uri: Uri, fileName: String): String {
        // The default of "" means a name without a dot yields "" and is rejected on the next line.
        // Locale.ROOT keeps lowercasing independent of the device language, so "Notes.DOCX" always
        // becomes "docx".
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (extension != "pdf" && extension != "docx") throw IllegalStateException("Неподдерживаемый формат документа")
        val text = (context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Не удалось открыть документ"))
            .use { input ->
                if (extension == "pdf") {
                    // PDFBox reads its fonts and glyph lists from the app's assets.
                    PDFBoxResourceLoader.init(context.applicationContext)
                    // getText returns the text of every page; the document is closed by use, and
                    // the input stream is closed by the outer use.
                    PDDocument.load(input).use { PDFTextStripper().getText(it) }
                } else {
                    // readDocx reads from this same stream, so the outer use also closes the zip
                    // data it parses.
                    readDocx(input)
                }
            }
        // Whitespace-only output is rejected as well, and this case throws
        // IllegalArgumentException rather than IllegalStateException.
        return text.trim().ifEmpty { throw IllegalArgumentException("В документе нет текста") }
    }

    /**
     * Example: "report.pdf" and "Quarterly report 42" give "Файл: report.pdf", a blank line, then
     * the text.
     */
    fun buildFileContext(fileName: String, documentText: String): String =
        "Файл: $fileName\n\n$documentText"

    /** One line per paragraph of word/document.xml. */
    private fun readDocx(input: InputStream): String {
        val zip = ZipInputStream(input)
        // Entries are skipped until word/document.xml; if the archive ends first, the DOCX counts
        // as damaged. After the loop the zip stream is positioned at that entry's data, so the
        // parser sees only that entry.
        do {
            val entry = zip.nextEntry ?: throw IllegalStateException("Файл DOCX повреждён")
        } while (entry.name != "word/document.xml")
        val parser = Xml.newPullParser()
        // With namespaces on, parser.name is the local name and parser.namespace is the URI, so
        // elements match whatever prefix the document uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(zip, "UTF-8")
        val lines = mutableListOf<String>()
        val paragraph = StringBuilder()
        var inText = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            val word = parser.namespace == WORD
            when {
                // Only text inside a t element is kept; text events elsewhere, such as whitespace
                // between tags, are dropped.
                event == XmlPullParser.TEXT && inText -> paragraph.append(parser.text)
                event == XmlPullParser.START_TAG && word && parser.name == "t" -> inText = true
                event == XmlPullParser.END_TAG && word && parser.name == "t" -> inText = false
                // Each paragraph end flushes the buffer, so an empty paragraph still adds an empty
                // line. Runs inside one paragraph join with no separator: "Первая " + "строка"
                // gives "Первая строка".
                event == XmlPullParser.END_TAG && word && parser.name == "p" -> {
                    lines += paragraph.toString()
                    paragraph.setLength(0)
                }
            }
            event = parser.next()
        }
        return lines.joinToString("\n")
    }
}
