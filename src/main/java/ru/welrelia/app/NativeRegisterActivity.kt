/*
 * Runs a native sign-up screen built entirely in code, with no layout XML. It collects a name,
 * email and password, checks them locally and then calls NativeEmailAccountClient.register on a
 * background thread. The result comes back to the UI thread and is shown as one status line. A
 * random slug is generated for every attempt and sent with the request. Server error texts are
 * matched by substring and turned into localized messages.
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

import java.util.UUID

class NativeRegisterActivity : ComponentActivity() {
    /**
     * Converts dp to pixels and rounds to the nearest pixel: at density 2.75, 12 dp gives 33 + 0.5
     * = 33.5, which truncates to 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Gives fields and the submit button a filled shape with 12 dp rounded corners.
     */
    private fun bg(color: String) = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = dp(12).toFloat()
    }

    /**
     * Creates a centered label; the title, status line, submit button and back link are all built
     * with it.
     */
    private fun makeText(text: String, size: Float, color: String, bold: Boolean = false) = TextView(this).apply {
        setText(text)
        textSize = size
        setTextColor(Color.parseColor(color))
        gravity = Gravity.CENTER
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    /**
     * The new field adds itself to the given layout at full width (-1 is MATCH_PARENT) and 54 dp
     * high, with a 12 dp gap below. Because isSaveEnabled is false, its text is not restored when
     * the activity is recreated.
     */
    private fun makeField(layout: LinearLayout, hint: String, type: Int) = EditText(this).apply {
        this.hint = hint
        inputType = type
        textSize = 16f
        setSingleLine(true)
        setTextColor(Color.WHITE)
        setHintTextColor(Color.parseColor("#8797A8"))
        background = bg("#192532")
        setPadding(dp(16), 0, dp(16), 0)
        isSaveEnabled = false
        layout.addView(this, LinearLayout.LayoutParams(-1, dp(54)).apply { bottomMargin = dp(12) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#0B1118")
        window.navigationBarColor = Color.parseColor("#0B1118")
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(26), dp(35), dp(26), dp(35))
            setBackgroundColor(Color.parseColor("#0B1118"))
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(makeText("WEL", 38f, "#FFFFFF", true))
            addView(makeText("RELIA", 38f, "#10B981", true))
        })
        root.addView(makeText("Создать аккаунт", 24f, "#FFFFFF", true).apply { setPadding(0, dp(28), 0, dp(12)) })
        root.addView(makeText("Зарегистрируйтесь в WELRELIA и подтвердите email", 14f, "#A7B5C4").apply { setPadding(0, 0, 0, dp(24)) })
        // Each input type combines TYPE_CLASS_TEXT with a variation, so the password field masks
        // its input and the email field gets an email keyboard.
        val nameField = makeField(root, "Ваше имя", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        val emailField = makeField(root, "Электронная почта", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val passwordField = makeField(root, "Пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Starts empty and is reused for validation errors, the progress notice and the final
        // result.
        val errorText = makeText("", 14f, "#A7B5C4").apply { setPadding(0, dp(14), 0, dp(14)) }
        val submitButton = makeText("Зарегистрироваться", 16f, "#FFFFFF", true).apply {
            gravity = Gravity.CENTER
            background = bg("#10B981")
            isClickable = true
            isFocusable = true
        }
        // The button goes in before errorText, so status messages appear below it.
        root.addView(submitButton, LinearLayout.LayoutParams(-1, dp(54)))
        root.addView(errorText)
        submitButton.setOnClickListener {
            val name = nameField.text.toString().trim()
            // A new slug is made on every valid or invalid click, so a retry after a slug clash
            // sends a different one.
            val slug = "welrelia-${UUID.randomUUID()}"
            val email = emailField.text.toString().trim()
            // The password is not trimmed, so leading and trailing spaces count toward the
            // 8-character minimum.
            val password = passwordField.text.toString()
            // Only the first failing check is reported, in the order name, email format, password
            // length.
            when {
                name.isBlank() -> errorText.text = "Укажите ваше имя."
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> errorText.text = "Введите корректный адрес электронной почты."
                password.length < 8 -> errorText.text = "Пароль должен содержать не менее 8 символов."
                else -> {
                    // The button is disabled while a request is in flight, so repeated taps cannot
                    // start parallel registrations.
                    submitButton.isEnabled = false
                    submitButton.alpha = 0.6f
                    errorText.text = "Отправляем запрос на регистрацию..."
                    Thread {
                        // runCatching turns any exception from the network call into a failed
                        // Result, which the fold below maps to a message.
                        val result = runCatching { NativeEmailAccountClient.register(name, slug, email, password) }
                        runOnUiThread {
                            // The activity may have closed while the request ran, so views are
                            // left alone in that case.
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            submitButton.isEnabled = true
                            submitButton.alpha = 1f
                            // The password is cleared after both success and failure.
                            passwordField.text.clear()
                            // On success the Boolean picks between the "check your email" text and
                            // the "account created" text.
                            errorText.text = result.fold(
                                onSuccess = { requiresConfirmation ->
                                    if (requiresConfirmation) "Проверьте почту $email и перейдите по ссылке подтверждения."
                                    else "Аккаунт создан. Теперь можно войти."
                                },
                                onFailure = { throwable ->
                                    val message = throwable.message.orEmpty()
                                    when {
                                        // Matching ignores case and looks for substrings of the
                                        // server's English error text; any other failure gets the
                                        // generic message.
                                        message.contains("A team with this slug already exists", true) ->
                                            "Такое название команды уже используется. Попробуйте ещё раз."
                                        message.contains("An user with this email already exists", true) ->
                                            "Аккаунт с такой электронной почтой уже существует."
                                        else -> "Ошибка регистрации. Проверьте данные и попробуйте ещё раз."
                                    }
                                },
                            )
                        }
                    }.start()
                }
            }
        }
        // This link only finishes this activity and starts no other screen.
        root.addView(makeText("Вернуться ко входу", 15f, "#10B981", true).apply {
            setPadding(0, dp(20), 0, dp(10))
            isClickable = true
            setOnClickListener { finish() }
        })
        // fillViewport stretches the form to at least the screen height, and the ScrollView lets
        // it scroll when the form is taller than the screen.
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            addView(root)
        })
    }
}
