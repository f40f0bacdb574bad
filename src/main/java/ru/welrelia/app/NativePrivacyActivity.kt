/*
 * Shows the privacy policy as native views built from a bundled HTML asset. onCreate builds a
 * fixed header with a back button, a title and a subtitle. Below it is a scrolling column with an
 * optional metadata line, followed by one rounded card per doc-section div. Each card is split
 * into its h2 heading and the remaining body HTML. Start-up fails unless exactly eight sections
 * are found.
 */
package ru.welrelia.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

class NativePrivacyActivity : ComponentActivity() {
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 18 dp at density
     * 2.75 gives 49.5 + 0.5, which is 50 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Shared background for the button and the cards: the given fill, 18 dp corners and a 1 dp
     * border.
     */
    private fun rounded(color: String) = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = dp(18).toFloat()
        setStroke(dp(1), Color.parseColor("#293647"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#141820")
        window.navigationBarColor = Color.parseColor("#141820")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#141820"))
            setPadding(dp(18), dp(12), dp(18), 0)
        }

        root.addView(Button(this).apply {
            text = "← В профиль"
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.WHITE)
            background = rounded("#1C2532")
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(145), dp(48)))

        root.addView(TextView(this).apply {
            text = "Конфиденциальность"
            textSize = 25f
            setTextColor(Color.WHITE)
            setPadding(0, dp(22), 0, dp(8))
        })

        root.addView(TextView(this).apply {
            text = "Политика обработки персональных данных Sampleapp"
            textSize = 14f
            setTextColor(Color.parseColor("#AEB8C9"))
            setPadding(0, 0, 0, dp(14))
        })

        val scroll = ScrollView(this).apply {
            // Lets content scroll through the 20 dp bottom padding instead of being clipped at it.
            clipToPadding = false
            setPadding(0, 0, 0, dp(20))
        }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // The regexes below match against this raw text and do not parse the HTML.
        val html = assets.open("privacy_policy.html").bufferedReader().use { it.readText() }
        // The lazy match ends at the first </div> after the opening tag. If there is no meta
        // block, no line is added.
        Regex("""(?s)<div class="doc-meta">(.*?)</div>""").find(html)?.groupValues?.get(1)?.let { meta ->
            content.addView(TextView(this).apply {
                text = Html.fromHtml(meta, Html.FROM_HTML_MODE_COMPACT)
                textSize = 12f
                setTextColor(Color.parseColor("#96A6BA"))
                setPadding(dp(8), dp(6), dp(8), dp(12))
            })
        }

        // findAll yields sections in document order, with surrounding whitespace trimmed from each
        // capture.
        val sections = Regex("""(?s)<div class="doc-section">\s*(.*?)\s*</div>""")
            .findAll(html)
            .map { it.groupValues[1] }
            .toList()
        // check throws IllegalStateException inside onCreate, so a count other than eight crashes
        // the screen instead of showing part of the policy.
        check(sections.size == 8) { "Ожидалось 8 разделов политики, найдено: ${sections.size}" }

        sections.forEach { sectionHtml ->
            val heading = Regex("""(?s)<h2[^>]*>(.*?)</h2>""").find(sectionHtml)?.groupValues?.get(1).orEmpty()
            // Only the first h2 is removed, so the heading is not shown twice. Any later h2 stays
            // in the body.
            val body = sectionHtml.replaceFirst(Regex("""(?s)<h2[^>]*>.*?</h2>"""), "")
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded("#1C2532")
                setPadding(dp(16), dp(16), dp(16), dp(16))
                addView(TextView(this@NativePrivacyActivity).apply {
                    // Converting to plain text and trimming drops inline markup and whitespace at
                    // the edges.
                    text = Html.fromHtml(heading, Html.FROM_HTML_MODE_COMPACT).toString().trim()
                    textSize = 18f
                    setTextColor(Color.parseColor("#40D99B"))
                    setPadding(0, 0, 0, dp(10))
                })
                addView(TextView(this@NativePrivacyActivity).apply {
                    text = Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT)
                    textSize = 14f
                    setTextColor(Color.parseColor("#DCE5F0"))
                    setLinkTextColor(Color.parseColor("#40D99B"))
                    // Without this, links in the body would be coloured but could not be tapped.
                    movementMethod = LinkMovementMethod.getInstance()
                    // Adds 4 dp to each line's normal spacing, with the multiplier kept at 1.
                    setLineSpacing(dp(4).toFloat(), 1f)
                })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(12)
            })
        }

        scroll.addView(content)
        // A height of 0 with weight 1 gives the scroll view the space left under the header, so
        // the header stays put while the policy scrolls.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }
}
