/*
 * Builds the email sign-in screen entirely in code, with no layout resource. The form is checked
 * locally first, then NativeCredentialsClient.signIn runs on a plain background thread and its
 * result is posted back with runOnUiThread. Success opens NativeChatActivity and finishes this
 * screen. Failure re-enables the button and shows the exception's message in the status line.
 * Three other controls only start activities: MainActivity with the LOGIN_MODE extra, registration
 * and password recovery.
 */
package ru.welrelia.app

import android.content.Intent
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

class NativeLoginActivity : ComponentActivity() {
    /**
     * Rounds to the nearest pixel: 35 dp at density 1.5 is 52.5 + 0.5 = 53 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Each call creates a new drawable, so views never share one background instance.
     */
    private fun bg(colorHex: String) = GradientDrawable().apply { setColor(Color.parseColor(colorHex)); cornerRadius = dp(12).toFloat() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#0B1118"); window.navigationBarColor = Color.parseColor("#0B1118")
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(26),dp(35),dp(26),dp(35)); setBackgroundColor(Color.parseColor("#0B1118")) }
        root.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; addView(label("WEL", 38f, "#FFFFFF", true)); addView(label("RELIA", 38f, "#10B981", true)) })
        root.addView(label("Вход в аккаунт", 24f, "#FFFFFF", true).apply { setPadding(0,dp(30),0,dp(18)) })
        val email = field("Электронная почта", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Width -1 is MATCH_PARENT, so the fields span the padded root.
        root.addView(email, LinearLayout.LayoutParams(-1, dp(54)))
        val password = field("Пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        root.addView(password, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(12) })
        // A bold TextView acts as the button; clickable and focusable let it take taps and
        // keyboard focus.
        val signIn = label("Войти", 16f, "#FFFFFF", true).apply { background = bg("#10B981"); isClickable = true; isFocusable = true }
        root.addView(signIn, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(16) })
        val yandex = label("Войти через Яндекс", 16f, "#FFFFFF", true).apply { background = bg("#192532"); isClickable = true; isFocusable = true }
        root.addView(yandex, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(12) })
        // This one line shows validation hints, the progress text and server errors in turn.
        val status = label("", 14f, "#A7B5C4").apply { setPadding(0,dp(22),0,dp(8)) }; root.addView(status)
        signIn.setOnClickListener {
            // Nothing is sent until both fields pass; the button stays enabled.
            val value = email.text.toString().trim(); val secret = password.text.toString()
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) { status.text = "Введите корректный адрес электронной почты."; return@setOnClickListener }
            if (secret.isEmpty()) { status.text = "Введите пароль."; return@setOnClickListener }
            // Disabling the button keeps a second tap from starting another request while this one
            // runs.
            signIn.isEnabled = false; signIn.alpha = .6f; status.text = "Входим..."
            Thread {
                // runCatching keeps any exception from the network call off the worker thread, so
                // it can be shown on the UI thread.
                val result = runCatching { NativeCredentialsClient.signIn(value, secret) }
                runOnUiThread {
                    // The activity may be closed while the request runs; its views are then left
                    // alone.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // finish removes the login screen, so Back from the chat does not return here.
                    if (result.isSuccess) { startActivity(Intent(this, NativeChatActivity::class.java)); finish(); return@runOnUiThread }
                    signIn.isEnabled = true; signIn.alpha = 1f
                    // Falls back to a generic text when the exception has no message.
                    status.text = result.exceptionOrNull()?.message ?: "Не удалось войти в аккаунт."
                }
            }.start()
        }
        yandex.setOnClickListener { startActivity(Intent(this, MainActivity::class.java).putExtra("ru.welrelia.app.LOGIN_MODE", true)) }
        root.addView(link("Создать аккаунт") { startActivity(Intent(this, NativeRegisterActivity::class.java)) })
        root.addView(link("Забыли пароль?") { startActivity(Intent(this, NativeForgotPasswordActivity::class.java)) })
        // With fillViewport the centered column fills the screen when it is short and scrolls when
        // space shrinks, for example while the keyboard is open.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }
    private fun field(hint: String, type: Int) = EditText(this).apply { this.hint = hint; inputType = type; isSingleLine = true; textSize = 16f; setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#8797A8")); background = bg("#192532"); setPadding(dp(16),0,dp(16),0) }
    /**
     * Links reuse label styling with extra top padding and run the given action on tap.
     */
    private fun link(text: String, open: () -> Unit) = label(text, 15f, "#10B981", true).apply { setPadding(0,dp(16),0,dp(4)); isClickable = true; isFocusable = true; setOnClickListener { open() } }
    /**
     * bold defaults to false, so the status line uses the normal weight.
     */
    private fun label(text: String, size: Float, color: String, bold: Boolean = false) = TextView(this).apply { this.text = text; textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER; if (bold) setTypeface(null, Typeface.BOLD) }
}
