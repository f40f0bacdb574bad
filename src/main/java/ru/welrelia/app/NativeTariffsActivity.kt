/*
 * Shows the tariff screen: it checks the session, shows the token balance, and turns each plan
 * button into a confirmation dialog that leads to a payment page. On every resume, onResume clears
 * teamSlug and fetches the session on a background thread; only an authenticated session with a
 * team slug sets it again. The purchase buttons stay enabled only while teamSlug is set and
 * paymentBusy is false, and updatePurchaseButtons is called after each change to either value.
 * Confirming a plan calls startPayment, which creates the payment off the UI thread and opens the
 * returned URL in an external viewer.
 */
package ru.welrelia.app

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity

class NativeTariffsActivity : ComponentActivity() {
    /**
     * Null until the latest session fetch finds a team; purchases are blocked while it is null or
     * blank.
     */
    private var teamSlug: String? = null
    /**
     * True while a payment request is in flight, so repeated taps cannot start a second one.
     */
    private var paymentBusy = false
    private var autoRenewEnabled = false
    /**
     * Each entry holds the button id, the plan code sent to createPayment, and the title shown in
     * the dialog.
     */
    private val purchases = listOf(
        Triple(R.id.buy_1m, "1m", "Старт — 199 ₽"),
        Triple(R.id.buy_3m, "3m", "Базовый — 490 ₽"),
        Triple(R.id.buy_10m, "10m", "Профи — 1 490 ₽"),
        Triple(R.id.buy_starter, "starter", "Старт — 390 ₽/мес"),
        Triple(R.id.buy_basic, "basic", "Базовый — 1 190 ₽/мес"),
        Triple(R.id.buy_pro, "pro", "Профи — 2 990 ₽/мес")
    )
    /**
     * Holds the same ids as purchases; a button missing here would never be disabled while busy or
     * logged out.
     */
    private val planButtons = listOf(
        R.id.buy_1m, R.id.buy_3m, R.id.buy_10m,
        R.id.buy_starter, R.id.buy_basic, R.id.buy_pro
    )

    private fun updatePurchaseButtons() {
        val enabled = !teamSlug.isNullOrBlank() && !paymentBusy
        planButtons.forEach { id -> findViewById<Button>(id).isEnabled = enabled }
    }

    private fun confirmPurchase(plan: String, title: String) {
        // Returns silently if the slug is missing or blank or a payment is running, since a
        // disabled button could still be tapped.
        val slug = teamSlug ?: return
        if (slug.isBlank() || paymentBusy) return
        val density = resources.displayMetrics.density
        // Converts dp to pixels, rounded to the nearest pixel
        fun Int.dp() = (this * density + 0.5f).toInt()
        fun text(value: String, size: Float, color: String, bold: Boolean = false) =
            TextView(this).apply {
                text = value
                textSize = size
                setTextColor(Color.parseColor(color))
                if (bold) setTypeface(null, Typeface.BOLD)
            }
        fun rounded(color: String, radius: Int) =
            GradientDrawable().apply { setColor(Color.parseColor(color)); cornerRadius = radius.dp().toFloat() }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp(), 25.dp(), 24.dp(), 22.dp())
            background = rounded("#1B222D", 22).apply { setStroke(1.dp(), Color.parseColor("#344253")) }
        }
        root.addView(text("WELRELIA  /  ПОПОЛНЕНИЕ", 12f, "#42DCA5", bold = true))
        root.addView(text("Подтвердить покупку", 23f, "#F2F4F8", bold = true).apply {
            setPadding(0, 17.dp(), 0, 0)
        })
        root.addView(text(title, 21f, "#42DCA5", bold = true).apply { setPadding(0, 20.dp(), 0, 0) })
        root.addView(text(
            "После подтверждения откроется защищённая страница ЮKassa для оплаты.",
            15f, "#B9C5D5"
        ).apply { setPadding(0, 13.dp(), 0, 25.dp()) })
        // Only subscription plans offer auto-renewal
        val subscriptionAmount = if (autoRenewEnabled) when (plan) {
            "starter" -> "390"; "basic" -> "1 190"; "pro" -> "2 990"; else -> null
        } else null
        var autoRenewCheckbox: CheckBox? = null
        if (subscriptionAmount != null) {
            autoRenewCheckbox = CheckBox(this).apply {
                text = "Автоматически продлевать подписку"
                textSize = 15f
                setTextColor(Color.parseColor("#F2F4F8"))
                buttonTintList = ColorStateList.valueOf(Color.parseColor("#10B981"))
                isChecked = false
                setPadding(0, 0, 0, 5.dp())
            }
            root.addView(autoRenewCheckbox)
            root.addView(text(
                "При включении способ оплаты будет сохранён для повторного списания $subscriptionAmount ₽ каждые 30 дней. Автопродление можно отключить в личном кабинете.",
                13f, "#AEB8C9"
            ).apply { setLineSpacing(3.dp().toFloat(), 1f); setPadding(0, 4.dp(), 0, 23.dp()) })
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // The dialog is created before the buttons so their click listeners can dismiss it. Views
        // added to root later still appear, because the dialog holds that same root.
        val dialog = AlertDialog.Builder(this).setView(root).create()
        buttons.apply {
            addView(text("Отмена", 15f, "#E1E8F2").apply {
                gravity = Gravity.CENTER
                background = rounded("#303B4B", 13)
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(0, 52.dp(), 1f).apply { marginEnd = 10.dp() })
            addView(text("К оплате", 15f, "#FFFFFF", bold = true).apply {
                gravity = Gravity.CENTER
                background = rounded("#087E5D", 13)
                setOnClickListener {
                    dialog.dismiss()
                    // Saving the payment method needs both the feature flag and a ticked box. A
                    // missing checkbox (one-off plans) gives false.
                    startPayment(plan, savePaymentMethod = autoRenewEnabled && autoRenewCheckbox?.isChecked == true)
                }
            }, LinearLayout.LayoutParams(0, 52.dp(), 1f))
        }
        root.addView(buttons)
        dialog.show()
        // These window settings are applied after show().
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // Width is 90% of the screen, capped at 420dp. For example, at 1080px and density 2.75
            // this gives min(972, 1155) = 972px.
            setLayout(minOf((resources.displayMetrics.widthPixels * 0.9f).toInt(), 420.dp()), ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.68f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    private fun startPayment(plan: String, savePaymentMethod: Boolean = false) {
        // The slug is read once here, so a session refresh during the request does not change the
        // team that is charged.
        val slug = teamSlug ?: return
        if (paymentBusy) return
        // Marked busy before the thread starts, so the buttons are already disabled when a second
        // tap could arrive.
        paymentBusy = true
        updatePurchaseButtons()
        findViewById<TextView>(R.id.tariffsBalance).text = "Создаём платёж..."
        Thread {
            // runCatching turns any network or parsing exception into a Result, which is handled
            // on the UI thread.
            val result = runCatching { NativePaymentClient.createPayment(plan, slug, savePaymentMethod) }
            runOnUiThread {
                // Skips UI updates once the activity is closing, because the views and toasts
                // would belong to a dead activity.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Busy is cleared on both success and failure, so the buttons re-enable whenever a
                // slug is still present.
                paymentBusy = false
                updatePurchaseButtons()
                result.onSuccess { url ->
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        .onFailure {
                            Toast.makeText(this, "Не удалось открыть страницу оплаты", Toast.LENGTH_LONG).show()
                        }
                }
                result.exceptionOrNull()?.let {
                    // Shows the exception's own message, or a generic text when the message is
                    // null.
                    Toast.makeText(this, it.message ?: "Ошибка создания платежа", Toast.LENGTH_LONG).show()
                }
                // The balance is not refreshed here; a new check happens only when onResume runs
                // again.
                findViewById<TextView>(R.id.tariffsBalance).text = "Обновите экран для проверки баланса"
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_tariffs)
        findViewById<TextView>(R.id.tariffsTitle).text =
            SpannableString("Тарифы WELRELIA").apply {
                // Only the "RELIA" suffix is coloured, as in the chat title; here start is 10, so
                // the span covers 10 until 15.
                val start = indexOf("RELIA")
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#10B981")),
                    start, start + "RELIA".length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        findViewById<Button>(R.id.tariffsBackButton).setOnClickListener { finish() }

        purchases.forEach { (id, plan, title) ->
            findViewById<Button>(id).setOnClickListener { confirmPurchase(plan, title) }
        }
        updatePurchaseButtons()
    }

    override fun onResume() {
        super.onResume()
        val balance = findViewById<TextView>(R.id.tariffsBalance)
        balance.text = "Проверяем авторизацию..."
        // Clearing the slug disables purchases until this fetch confirms the session, so a stale
        // team is never charged after returning from the payment page.
        teamSlug = null
        updatePurchaseButtons()
        Thread {
            val result = runCatching { NativeSessionClient.fetchSession() }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                val session = result.getOrNull()
                // The branches are checked in order: fetch failure, then logged in with a team
                // (the only case that sets teamSlug), then logged in without a team, then not
                // logged in.
                balance.text = when {
                    result.isFailure -> "Не удалось получить баланс"
                    session != null && session.authenticated && !session.teamSlug.isNullOrBlank() -> {
                        teamSlug = session.teamSlug
                        "Баланс: ${session.balance} токенов"
                    }
                    session != null && session.authenticated ->
                        "Баланс: ${session.balance} токенов. Команда не найдена."
                    else -> "Для покупки необходимо войти в аккаунт"
                }
                // Runs after every outcome, so buttons become enabled only in the branch that set
                // teamSlug.
                updatePurchaseButtons()
            }
        }.start()
    }
}
