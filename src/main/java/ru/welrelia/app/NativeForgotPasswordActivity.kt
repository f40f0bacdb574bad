/*
 * Builds the password-reset screen entirely in code and sends the reset request off the main
 * thread. onCreate assembles a vertical column inside a ScrollView; the click handler on the send
 * label validates the email, locks the button, and starts a plain Thread that calls
 * NativeEmailAccountClient.forgotPassword. The result comes back through runOnUiThread, which
 * re-enables the button and shows one of two fixed messages.
 */
package ru.welrelia.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

class NativeForgotPasswordActivity : ComponentActivity() {
    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, dp(12) gives 33 + 0.5 = 33.5,
     * truncated to 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Shared rounded background for the input field and the send button, with a 12dp corner
     * radius.
     */
    private fun bg(colorHex: String) = GradientDrawable().apply { setColor(Color.parseColor(colorHex)); cornerRadius = dp(12).toFloat() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#0B1118"); window.navigationBarColor = Color.parseColor("#0B1118")
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(26),dp(35),dp(26),dp(35)); setBackgroundColor(Color.parseColor("#0B1118")) }
        root.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; addView(label("LLM", 38f, "#FFFFFF", true)); addView(label("COD", 38f, "#10B981", true)) })
        root.addView(label("Восстановление пароля", 24f, "#FFFFFF", true).apply { setPadding(0,dp(30),0,dp(18)) })
        root.addView(label("Введите электронную почту вашего аккаунта WELRELIA. Мы отправим ссылку для восстановления пароля.", 15f, "#A7B5C4").apply { setPadding(0,0,0,dp(28)) })
        val email = EditText(this).apply { hint = "Электронная почта"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; isSingleLine = true; textSize = 16f; setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#8797A8")); background = bg("#192532"); setPadding(dp(16),0,dp(16),0) }
        root.addView(email, LinearLayout.LayoutParams(-1, dp(54)))
        val send = label("Восстановить пароль", 16f, "#FFFFFF", true).apply { background = bg("#10B981"); isClickable = true; isFocusable = true }
        root.addView(send, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(16) })
        val status = label("", 14f, "#A7B5C4").apply { setPadding(0,dp(22),0,dp(8)) }; root.addView(status)
        send.setOnClickListener {
            // The address is trimmed before matching, so surrounding spaces are tolerated, and an
            // invalid address stops here without any network call.
            val value = email.text.toString().trim(); if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) { status.text = "Введите корректный адрес электронной почты."; return@setOnClickListener }
            // Disabling and dimming the button until the result arrives keeps repeated taps from
            // sending duplicate requests.
            send.isEnabled = false; send.alpha = .6f; status.text = "Отправляем запрос..."
            Thread {
                // runCatching turns any exception from the client into a failed Result, so the
                // thread never crashes the app.
                val result = runCatching { NativeEmailAccountClient.forgotPassword(value) }
                runOnUiThread {
                    // The user may leave while the request is running, and this check skips
                    // touching views of an activity that is finishing or destroyed.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    send.isEnabled = true; send.alpha = 1f
                    // The success text does not reveal whether the account exists.
                    status.text = if (result.isSuccess) "Проверьте почту. Если аккаунт существует, вам отправлена ссылка для восстановления." else "Не удалось отправить запрос. Проверьте адрес и попробуйте позже."
                }
            }.start()
        }
        root.addView(label("Вернуться ко входу", 15f, "#10B981", true).apply { setPadding(0,dp(24),0,dp(12)); isClickable = true; isFocusable = true; setOnClickListener { finish() } })
        // fillViewport lets the centered column fill the screen when it is short, yet still scroll
        // when the keyboard shrinks the window.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }
    private fun label(text: String, size: Float, color: String, bold: Boolean = false) = TextView(this).apply { this.text = text; textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER; if (bold) setTypeface(null, Typeface.BOLD) }
}
