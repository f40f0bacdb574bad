/*
 * Turns a raw Markdown-like chat reply into a rounded panel view, and also builds a plain-text
 * version of it for the clipboard. create walks the reply line by line and sorts each line into
 * prose or fenced code by lines that start with three backticks. Prose runs go through a formatter
 * that the caller supplies. Each code run becomes its own horizontally scrolling block with a copy
 * link. A top link copies the whole reply after plainTextForCopy strips the Markdown markers.
 */
package ru.welrelia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** Builds a chat reply view made of prose blocks and copyable code blocks. */
object NativeRichReply {
    /**
     * Unlike the activity's helper, this one truncates without rounding: 14 dp at density 2.75 is
     * 38.5, which becomes 38.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
    private fun withoutSearchFooter(raw: String) = raw.replace(
        Regex(""), ""
    ).trimEnd()

    /**
     * The fence state is toggled the same way as in create, so copied text and displayed blocks
     * agree on what is code.
     */
    private fun plainTextForCopy(raw: String): String {
        val result = mutableListOf<String>()
        var inFence = false
        for (line in raw.lines()) {
            // A fence is up to three spaces or tabs of indent, then three backticks and an
            // optional info string with no backticks; the fence line itself is never copied.
            if (line.matches(Regex("^[ \\t]{0,3}```[^`\\r\\n]*$"))) {
                inFence = !inFence
                continue
            }
            if (inFence) {
                result += line
                continue
            }
            // Strips heading hashes, bullets at any indent and a quote marker, then unwraps bold,
            // underscore bold, strike and single-marker emphasis. For example "## **Итог**"
            // becomes "Итог". Underscore emphasis needs non-word characters around it, so
            // my_var_name is left as it is.
            var value = line
                .replace(Regex("^[ \\t]{0,3}#{1,6}[ \\t]+"), "")
                .replace(Regex("^[ \\t]*[-*+][ \\t]+"), "")
                .replace(Regex("^[ \\t]{0,3}>[ \\t]?"), "")
                .replace(Regex("(?<!\\\\)\\*\\*(.+?)\\*\\*"), "$1")
                .replace(Regex("(?<!\\\\)__(.+?)__"), "$1")
                .replace(Regex("(?<!\\\\)~~(.+?)~~"), "$1")
                .replace(Regex("(?<![\\\\*])\\*([^*]+)\\*"), "$1")
                .replace(Regex("(?<![\\\\\\w])_([^_]+)_(?!\\w)"), "$1")
            // A link keeps its label and puts its http or https target in parentheses after it,
            // since the clipboard cannot carry the link itself.
            value = value.replace(Regex("\\[([^\\]]+)\\]\\((https?://[^)\\s]+)\\)")) { match ->
                "${match.groupValues[1]} (${match.groupValues[2]})"
            }
            // Inline code spans lose their backticks last, after the emphasis passes have run.
            value = value.replace(Regex("`([^`]+)`"), "$1")
            result += value
        }
        // Lines are joined with \n and trailing whitespace is dropped.
        return result.joinToString("\n").trimEnd()
    }
    private fun copy(context: Context, content: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("WELRELIA", content))
    }

    /**
     * Returns the finished panel; formatProse is called once for each prose run, never for code.
     */
    fun create(context: Context, raw: String, formatProse: (String) -> CharSequence): View {
        // Caps the bubble at 86% of the screen width, e.g. 1080 px gives 928.
        val maxWidth = (context.resources.displayMetrics.widthPixels * 0.86f).toInt()
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#252833"))
                cornerRadius = dp(context, 16).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.START
                bottomMargin = dp(context, 12)
            }
        }
        // Both the copy-all action and the block parsing below start from this same text.
        val copyAll = withoutSearchFooter(raw)
        panel.addView(TextView(context).apply {
            text = "Скопировать весь ответ"
            textSize = 12f
            setTextColor(Color.parseColor("#40D99B"))
            gravity = Gravity.END
            setPadding(0, 0, 0, dp(context, 8))
            setOnClickListener { copy(context, plainTextForCopy(copyAll)) }
        })
        val prose = StringBuilder(); val code = StringBuilder()
        // Flushes the collected prose as one selectable TextView and resets the buffer; an empty
        // buffer adds nothing.
        fun addProse() {
            if (prose.isEmpty()) return
            panel.addView(TextView(context).apply {
                text = formatProse(prose.toString())
                textSize = 16f
                setTextColor(Color.WHITE)
                setTextIsSelectable(true)
            })
            prose.setLength(0)
        }
        // Trailing newlines are trimmed from the code, and the buffer is reset before the empty
        // check, so an empty fence leaves neither a block nor leftover text.
        fun addCode() {
            val content = code.toString().trimEnd('\n')
            code.setLength(0)
            if (content.isEmpty()) return
            val block = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#343943"))
                    cornerRadius = dp(context, 8).toFloat()
                }
            }
            block.addView(TextView(context).apply {
                text = "Скопировать код"
                textSize = 12f
                setTextColor(Color.parseColor("#40D99B"))
                gravity = Gravity.END
                setPadding(0, 0, 0, dp(context, 8))
                setOnClickListener { copy(context, content) }
            })
            // The code view scrolls sideways inside its block, while the block itself is as wide
            // as the panel.
            block.addView(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = true
                isFillViewport = false
                addView(TextView(context).apply {
                    text = content
                    textSize = 14f
                    typeface = Typeface.MONOSPACE
                    setTextColor(Color.parseColor("#DCE5F0"))
                    // Long code lines stay on one line instead of wrapping, which is why the
                    // horizontal scroll is needed.
                    setHorizontallyScrolling(true)
                    setTextIsSelectable(true)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            })
            panel.addView(block, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(context, 8) })
        }
        var inFence = false
        val fence = Regex("^[ \\t]{0,3}```[^`\\r\\n]*$")
        // For "Hi\n```\ncode\n```" the lines are Hi, a fence, code and a fence. The prose becomes
        // "Hi\n" and the code becomes "code\n", which is then trimmed to "code".
        val lines = copyAll.split('\n')
        lines.forEachIndexed { index, line ->
            if (line.matches(fence)) {
                // An opening fence flushes pending prose; a closing fence flushes the code
                // collected so far.
                if (inFence) addCode() else addProse()
                inFence = !inFence
            } else {
                (if (inFence) code else prose).apply {
                    append(line)
                    // A newline is added after every line except the last, so joining does not
                    // create an extra trailing line.
                    if (index < lines.lastIndex) append('\n')
                }
            }
        }
        // An unclosed fence at the end still shows its content as code.
        if (inFence) addCode()
        addProse()
        return panel
    }
}
